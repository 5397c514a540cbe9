package com.qualevik.sdk.authenticator.capture;

import com.qualevik.sdk.authenticator.otp.OtpProvider;

/**
 * Offline OTP capture shown when "otpTransactionUI" is set: shows the transaction, computes its OTP
 * and completes with the OTP values in the result.
 */
public class OOTPFragment extends CaptureFragment {

    @Override
    protected void start() {
        String transactionData = getExtension("transactionData", null);
        showMessage(transactionData, false);
        try {
            getInfoExtensions().putAll(new OtpProvider().generateOtpForTransaction(getContext(), getAuthenticatorID(), getExtensions(), transactionData));
            completeCaptureAndRegisterKeys(Delay.DEFAULT);
        } catch (Exception e) {
            captureFailed(2001, e.getLocalizedMessage(), DELAY_MILLIS);
        }
    }
}
