/*
 * Holds one shared socket.io IO.Options in an eagerly created singleton; options stay null until
 * setOptions, and each later call replaces the previous value.
 */
package nornemex.ocr.hybridocr.network;

import io.socket.client.IO;

public class SNSocketOptionsManager {

    private IO.Options options;

    private static final SNSocketOptionsManager instance = new SNSocketOptionsManager();

    public static SNSocketOptionsManager getInstance() {
        return instance;
    }

    private SNSocketOptionsManager() {

    }

    public IO.Options getOptions() {
        return options;
    }

    public void setOptions(IO.Options options) {
        this.options = options;
    }
}
