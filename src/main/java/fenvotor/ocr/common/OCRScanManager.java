package fenvotor.ocr.common;

import android.app.Activity;
import android.widget.FrameLayout;

/**
 * Abstract base class for the OCR managers that run a scan session and report to a scan listener.
 */

public abstract class OCRScanManager extends OCRManager {
    /**
     * The Scan listener.
     */
    protected ScanListener scanListener;

    /**
     * Cancel scan.
     *
     * @throws Exception the exception
     */
    public abstract void cancelScan() throws Exception;

    /**
     * Free.
     *
     * @throws Exception the exception
     */
    public abstract void free() throws Exception;

    /**
     * Init.
     *
     * @param frame    the frame
     * @param activity the activity
     * @throws Exception the exception
     */
    public abstract void init(FrameLayout frame, Activity activity) throws Exception;
    /**
     * Start scan.
     *
     * @throws Exception the exception
     */
    public abstract void startScan() throws Exception;


    /**
     * Sets scan listener.
     *
     * @param scanListener the scan listener
     */
    public void setScanListener(ScanListener scanListener) {
        // Replaces any earlier listener; only one listener is held at a time.
        this.scanListener = scanListener;
    }
    /**
     * Gets service.
     *
     * @return the service
     */
    public SNService getService() {
        // Default for managers that do not name a service; subclasses override this to report
        // theirs.
        return SNService.NOT_SPECIFIED;
    }
}
