/*
 * Callback a host implements to receive a scan outcome: a success JSON, or an abort with a reason
 * and an optional JSON and text, or completion.
 */
package nornemex.ocr.snscanresults;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import org.json.JSONObject;

import nornemex.control.models.SNHybridOCRAbortReason;

@Keep
public interface SNHybridOCRScanResultCallback {
    void onSuccess(JSONObject scanResult);

    void onAbort(SNHybridOCRAbortReason reason, @Nullable JSONObject scanResult, @Nullable String description);

    void onCompleted();
}
