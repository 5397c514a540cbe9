package lantabex.webview.plugin;

/**
 * Class for interaction between WebView and plugin
 */
public class LantabexData {

    /**
     * Result or error text passed from the activity to the plugin; null until set.
     */
    String dataString;

    // Method to get instance of class
    public static LantabexData getInstance() {
        return instance;
    }

    // Instance holder
    private final static LantabexData instance = new LantabexData();

    // For prevent create directly from other class
    private LantabexData() {
    }
}
