package com.qualevik.fido.client.ixuaf;

import com.qualevik.fido.client.sdk.core.INotifyUafResultCallback;
import com.qualevik.fido.client.sdk.model.Authenticator;

/**
 * Interface that provides listener methods for the status of a UAF
 * registration.
 */
public interface IXUAFRegisterEventListener {

    /*
     Callback message to indicate that the registration has completed
     successfully.
    */
    void onRegistrationComplete();

    /*
     Callback message to indicate that the registration failed.
     @param error Error object containing the error details.
    */
    void onRegistrationFailed(com.qualevik.fido.client.sdk.core.Error error);

    /*
     Callback message to indicate that one or more of the authenticators are
     new or have expired.
     @param expiryWarningArr Array containing objects describing the
     authenticators
    */
    void onExpiryWarning(INotifyUafResultCallback.ExpiryWarning[] expiryWarningArr);

    /*
    Callback message to indicate that the list of authenticators to use for the
    registration is available.
    @param authenticatorsList List of lists containing the authenticators
    */
    void onAuthListAvailable(Authenticator[][] authenticatorsList);
}
