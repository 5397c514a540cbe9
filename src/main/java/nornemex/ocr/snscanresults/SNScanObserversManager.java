/*
 * Process-wide singleton that holds at most one scan-result callback and forwards success, abort
 * and completion to it on the UI thread of the Activity passed with each event. Registering
 * replaces any earlier callback, and unregistering clears it. With no callback set, events are
 * dropped without error. Each event method copies the field into a local before posting, so the
 * callback seen at post time is the one invoked, even if it is unregistered before the Runnable
 * runs.
 */
package nornemex.ocr.snscanresults;

import android.app.Activity;
import androidx.annotation.Nullable;

import org.json.JSONObject;

import nornemex.control.models.SNHybridOCRAbortReason;

public class SNScanObserversManager implements SNScanObservable {

    private SNHybridOCRScanResultCallback observer;
    private static SNScanObserversManager instance;

    private SNScanObserversManager() {
        // private constructor
    }

    /**
     * Created lazily on first call; later calls return the same instance.
     */
    public static SNScanObserversManager getInstance() {
        if (instance == null)
            instance = new SNScanObserversManager();
        return instance;
    }

    @Override
    public void unregisterObserver() {
        observer = null;
    }

    @Override
    public <E extends SNHybridOCRScanResultCallback> void registerObserver(E observer) {
        this.observer = observer;
    }

    @Override
    public void onSuccess(Activity activity, final JSONObject successResult) {
        final SNHybridOCRScanResultCallback current = observer;
        if (current != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    current.onSuccess(successResult);
                }
            });
        }
    }

    @Override
    public void onAbort(Activity activity, final SNHybridOCRAbortReason reason, @Nullable final JSONObject scanResult,
                        @Nullable final String description) {
        final SNHybridOCRScanResultCallback current = observer;
        if (current != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    current.onAbort(reason, scanResult, description);
                }
            });
        }
    }

    @Override
    public boolean isObserverAvailable() {
        // This only reports whether a callback is set now; events already posted still run after
        // it turns false.
        return observer != null;
    }

    @Override
    public void onCompleted(Activity activity) {
        final SNHybridOCRScanResultCallback current = observer;
        if (current != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    current.onCompleted();
                }
            });
        }
    }
}
