/*
 * Callbacks the OCR session fires: library init, card detection, success details, abort reason
 * with optional retry details or internal error, completion and processing end.
 */
package nornemex.ocr.hybridocr.network;

import androidx.annotation.Nullable;

import org.json.JSONObject;

import nornemex.control.models.SNHybridOCRAbortReason;

public interface SNOCRWebEventsListener {
    void onInitLibrary();

    void onCompleted();

    void onSuccess(JSONObject ocrDetails);

    void onAbort(SNHybridOCRAbortReason abortReason,
                 @Nullable JSONObject retryDetails,
                 @Nullable String internalError);

    void onCardDetection(JSONObject cardDetectionEventData);

    void onProcessingFinished();
}
