package fenvotor.ocr.cheque;

import android.graphics.Bitmap;

import fenvotor.control.cheque.SNChequeFrontScanResult;

/**
 * Interface definition for a callback to be invoked when SN cheque OCR SDK has result.
 */

public interface SNChequeOCRListener
{
    /**
     * Method is called when scanning front side of cheque succeeds.
     *
     * @param scanResult
     *              Cheque front scan result.
     */
    void chequeScanFrontSucceededWithData(SNChequeFrontScanResult scanResult);


    /**
     * Method is called when scanning front side of cheque encounters an error.
     *
     * @param scanResult
     *              cheque front scan result, which contains error.
     */
    void chequeScanOCRFailedWithData(SNChequeFrontScanResult scanResult);

    /**
     * Method reports whether angle on which cheque is placed is good for camera
     * to recognize the cheque.
     *
     * @param profile
     *              Angle profile.
     */
    void chequeScanIsAngleGoodForAcceleration(boolean isAngleGoodForAcceleration,
                                              float[] profile);


    /**
     * Method is triggered when scanning back side of cheque succeeds.
     *
     * @param chequeImage
     *              Image of cheque.
     *
     * @param chequeNumberImage
     *              Image of cheque number line.
     */
    void chequeScanBackSucceededWithCroppedChequeImage(Bitmap chequeImage,
                                                              Bitmap chequeNumberImage);

    /**
     * Method is triggered when scanning of cheque is canceled.
     *
     */
    void chequeScanCanceled();

    /**
     * Reports an error as an SNChequeOCRManager.SNChequeScanError value. This is separate from
     * chequeScanOCRFailedWithData, which carries a scan result.
     */
    void chequeScanOCRError(SNChequeOCRManager.SNChequeScanError error);

    /**
     * Tells the listener whether a frame should be displayed.
     */
    void chequeScanShouldDisplayFrame(boolean shouldDisplayFrame);
}// end of interface
