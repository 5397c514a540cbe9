package com.qualevik.fido.client.sdk.core;

import com.qualevik.fido.client.sdk.model.Authenticator;

import java.util.Date;

/**
 * Receives the warnings of keys that expire soon, found when a result is notified.
 */
public interface INotifyUafResultCallback {

    void onExpiryWarning(ExpiryWarning[] expiryWarnings);

    /**
     * A key of an authenticator that expires at the given date.
     */
    class ExpiryWarning {

        public final Authenticator authenticator;
        public final Date expiryDate;

        public ExpiryWarning(Authenticator authenticator, Date expiryDate) {
            this.authenticator = authenticator;
            this.expiryDate = expiryDate;
        }
    }
}
