package fenvotor.control.cheque;

import android.graphics.Bitmap;
import androidx.annotation.Keep;

import fenvotor.control.activities.SNChequeScanActivity;

/**
 * SN cheque scan callback.
 *
 * Info : Interface callback
 *
 */
@Keep
public interface SNChequeScanCallback {
    /**
     * Callback that will be invoked after a successful front side cheque scan.
     *
     * @param activity              The {@link SNChequeScanActivity} which was used to scan
     *                              and provided the result.
     * @param chequeFrontScanResult The result of the scan.
     * @param isSessionFinished     Determines whether the scanning session is finished or
     *                              not.
     */
    void onSuccessFrontSide(
            SNChequeScanActivity activity,
            SNChequeFrontScanResult chequeFrontScanResult,
            boolean isSessionFinished);
    
    /**
     * Callback that will be invoked after a successful back side cheque scan.
     */
    void onSuccessBackSide(
            SNChequeScanActivity activity,
            Bitmap chequeImage,
            Bitmap chequeNumberLineImage);
    
    /**
     * Callback that will be invoked after a failed cheque scan.
     *
     * @param activity The {@link SNChequeScanActivity} which was used to scan and provided the
     *                 result.
     * @param chequeFrontScanResult The result of the scan. Note that you can access the input
     *                          image from this parameter.
     * @param isSessionFinished Determines whether the scanning session is finished or not.
     */
    void onFailure(
            SNChequeScanActivity activity,
            SNChequeFrontScanResult chequeFrontScanResult,
            boolean isSessionFinished);
    
    /**
     * Callback that will be invoked whenever a cheque scan is canceled.
     *
     * @param activity    The {@link SNChequeScanActivity} from which the session was canceled.
     * @param cancellationRationale The reason for cancellation.
     */
    void onCancel(
            SNChequeScanActivity activity,
            SNCancellationRationale cancellationRationale);
}
