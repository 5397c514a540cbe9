/*
 * Holds one process-wide SNHybridOCRClientConfigsAdjuster in an eagerly created singleton. The
 * first non-null adjuster passed to init is kept, later calls are only logged, and getAdjuster
 * returns null until then.
 */
package nornemex.ocr.hybridocr;

import nornemex.ocr.common.SNLogger;
import nornemex.ocr.common.SNUtils;

public class SNHybridOCRViewAdjusterProvider {
    private static final String TAG = SNHybridOCRViewAdjusterProvider.class.getName();
    private static final SNHybridOCRViewAdjusterProvider instance = new SNHybridOCRViewAdjusterProvider();
    private SNHybridOCRClientConfigsAdjuster adjuster;

    private SNHybridOCRViewAdjusterProvider() {}

    public static SNHybridOCRViewAdjusterProvider getInstance() {
        return instance;
    }

    public SNHybridOCRClientConfigsAdjuster getAdjuster() {
        return adjuster;
    }

    public void init(SNHybridOCRClientConfigsAdjuster adjuster) {
        SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(),
                "initializing adjuster provider. adjuster: " + adjuster);
        if (this.adjuster != null) {
            // ignore if already initialized
            return;
        }
        this.adjuster = adjuster;
    }
}
