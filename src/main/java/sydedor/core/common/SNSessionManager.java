/*
 * Base for scan sessions: a subclass sets up on a host FrameLayout and activity with init, runs
 * with start, stops with cancelScan and releases everything with free. It reports through the
 * scanListener set here.
 */
package sydedor.core.common;

import android.app.Activity;
import androidx.annotation.Keep;
import android.widget.FrameLayout;

public abstract class  SNSessionManager extends SNAbstractSessionManager {
    /**
     * Shared with subclasses; it stays null until setScanListener is called.
     */
    protected SNScanListener scanListener;

    @Keep
    public abstract void free() throws Exception;

    @Keep
    public void setScanListener(SNScanListener scanListener) {
        this.scanListener = scanListener;
    }
    @Keep
    public abstract void init(FrameLayout userView, Activity activity) throws Exception;

    @Keep
    public abstract void cancelScan() throws Exception;

    public abstract void start() throws Exception;


}
