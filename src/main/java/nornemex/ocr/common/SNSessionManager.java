/*
 * Public base for scan session managers: it stores the SNScanListener that subclasses call back on
 * and declares the lifecycle they must provide, which covers setup with a parent layout and
 * activity, starting, cancelling, rotating, and freeing native and web parts.
 */
package nornemex.ocr.common;

import android.app.Activity;
import androidx.annotation.Keep;
import android.widget.FrameLayout;

public abstract class SNSessionManager extends SNAbstractSessionManager {
    protected SNScanListener scanListener;

    @Keep
    public void setScanListener(SNScanListener listener) {
        this.scanListener = listener;
    }

    @Keep
    public abstract void init(FrameLayout parentLayout, Activity activity) throws Exception;

    @Keep
    public abstract void cancelScan() throws Exception;
    @Keep
    public abstract void rotate();

    @Keep
    public abstract void onWebSessionFailure(String message);

    @Keep
    public abstract void freeNativeComponents() throws Exception;

    @Keep
    public abstract void freeWebComponents();

    public abstract void startScan() throws Exception;
}
