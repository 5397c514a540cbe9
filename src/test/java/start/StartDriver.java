package start;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;

/**
 * The start command as the tests drive it: lines go in as a user or the web side types them, and what
 * it printed comes back, with the answers the web side got. The Cordova calls go to one plugin. As a
 * test's rule it launches before each test and closes after it.
 */
public class StartDriver extends ExternalResource {

    private final String service;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final Start start = new Start();

    public StartDriver() {
        this(null);
    }

    /** @param service the Cordova plugin that {@link #cordova} calls */
    public StartDriver(String service) {
        this.service = service;
    }

    public void launch() throws Exception {
        start.launch(new PrintStream(printed, true, "UTF-8"));
    }

    @Override
    protected void before() throws Exception {
        launch();
    }

    public void line(String line) throws Exception {
        start.line(line);
    }

    public void close() {
        start.close();
    }

    @Override
    protected void after() {
        close();
    }

    /** All that the start command printed so far. */
    public String out() throws Exception {
        return printed.toString("UTF-8");
    }

    /** Calls an action of the plugin as the web side does. */
    public void cordova(String callbackId, String action, String args) throws Exception {
        line(new JSONObject().put("type", "cordova").put("callbackId", callbackId)
                .put("service", service).put("action", action).put("actionArgs", args).toString());
    }

    /** The URL of the stand-in server started last. */
    public String url() throws Exception {
        String out = out();
        int at = out.lastIndexOf("stand-in server: ") + "stand-in server: ".length();
        return out.substring(at, out.indexOf('\n', at));
    }

    /** The last answer sent to the web side for that Cordova call, with its status; runs the given lines until it comes. */
    public JSONObject cordovaAnswer(String callbackId, boolean ok, String... lines) throws Exception {
        String head = "js: cordova.callbackFromNative('" + callbackId + "'," + ok + ",";
        for (int i = 0; i < 100 && lines.length > 0 && !out().contains(head); i++) {
            for (String line : lines) line(line);
        }
        String out = out();
        int at = out.lastIndexOf(head);
        assertTrue(out, at >= 0);
        int from = out.indexOf('[', at) + 1;
        return new JSONObject(out.substring(from, out.lastIndexOf("],", out.indexOf('\n', at))));
    }
}
