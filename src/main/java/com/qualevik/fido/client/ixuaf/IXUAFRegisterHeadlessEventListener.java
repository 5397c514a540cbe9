package com.qualevik.fido.client.ixuaf;

import com.qualevik.fido.client.sdk.core.INotifyUafResultCallback;

/**
 * Interface that provides listener methods for the status of a UAF
 * registration for a headless UI driven approach.
 */
public interface IXUAFRegisterHeadlessEventListener {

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
    Callback message to indicate that the authenticators for the headless authentication are available.
    @param options The group of authenticators to use in your headless authentication flow.
    */
    void onReadyToAuthenticate(AuthenticatorChoiceGroup options);
}
