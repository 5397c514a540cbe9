/*
 * Receives a scan outcome: success or failure with a map, or cancellation.
 */
package fenvotor.ocr.common;

import java.util.HashMap;

public interface ScanListener {
    void onScanSuccess(HashMap<String,Object> default_result);

    void onScanCanceled();

    void onScanFailed(HashMap<String,Object> result);
    }
