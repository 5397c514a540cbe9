/*
 * Declares four manual cheque-entry events a client receives: approve with a front scan result,
 * cancel, retry and invalid license.
 */
package fenvotor.control.cheque.manualentry;

import fenvotor.control.cheque.SNChequeFrontScanResult;

public interface SNChequeManualEntryCallback {

    void onApproveAndScanChequeBackClick(SNChequeFrontScanResult aChequeFrontScanResultFromManualEntry);

    void onCancelClick();

    void onRetryClick();

    void onErrorInvalidLicense();
}
