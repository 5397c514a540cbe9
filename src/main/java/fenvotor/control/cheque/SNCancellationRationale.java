package fenvotor.control.cheque;

import androidx.annotation.Keep;

/**
 * Cancel Reason ENUM
 *
 * Info : Reason for cancellation
 *
 */
@Keep
public enum SNCancellationRationale {
    /**
     * Passed to SNChequeScanCallback.onCancel. The manager forwards at most one cancel per
     * registration.
     */
    USER_CANCELED_DURING_SCAN,
    USER_CANCELED_AFTER_FAILURE,
    BANK_NOT_SUPPORTED,
    CANNOT_OPEN_CAMERA,
    APP_GOES_TO_BACKGROUND,
    INVALID_LICENSE,
    SCAN_EXCEPTION
}
