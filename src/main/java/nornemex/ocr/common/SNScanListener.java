/*
 * Callbacks a scan session sends: start, success or failure with a result map, card-detection and
 * stability flags, end of processing, completion, and cancellation with an abort reason plus
 * optional data and a message.
 */
package nornemex.ocr.common;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import java.util.HashMap;

import org.json.JSONObject;

import nornemex.control.models.SNHybridOCRAbortReason;

@Keep
public interface SNScanListener {
    void onScanStart();

    void onScanSuccess(HashMap<String, Object> result);

    void onScanFailed(HashMap<String, Object> result);

    void onScanCardDetection(Boolean isRectangleDetected, Boolean isDataStable);

    void onProcessingFinished();

    void onScanCompleted();

    void onScanCanceled(SNHybridOCRAbortReason errorCode,@Nullable JSONObject additionalData,@Nullable String message);

}
