/*
 * Callbacks a scan reports to: a cancel with its reason, or a success or failure with a frame
 * result map.
 */
package sydedor.core.common;

import androidx.annotation.Keep;

import java.util.HashMap;

import sydedor.control.models.SNAbortReason;

@Keep
public interface SNScanListener {
    void onScanCanceled(SNAbortReason abortReason);
    void onScanSuccess(HashMap<String, Object> frame);
    void onScanFailed(HashMap<String, Object> frame);
}
