/*
 * Contract for a scan-result hub that holds one registered SNHybridOCRScanResultCallback. Success,
 * abort and completion are each reported together with the Activity that delivers them.
 */
package nornemex.ocr.snscanresults;

import android.app.Activity;
import androidx.annotation.Nullable;

import org.json.JSONObject;

import nornemex.control.models.SNHybridOCRAbortReason;

public interface SNScanObservable {

    void onCompleted(Activity activity);

    void onSuccess(Activity activity, JSONObject successResult);

    void onAbort(Activity activity, SNHybridOCRAbortReason reason, @Nullable JSONObject scanResult,
                 @Nullable String description);

    boolean isObserverAvailable();

    <E extends SNHybridOCRScanResultCallback> void registerObserver(E observer);

    void unregisterObserver();
}
