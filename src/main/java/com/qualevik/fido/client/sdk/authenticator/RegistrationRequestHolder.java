/*
 * Registration session state that also carries the CallbackDelegate through which results reach
 * the app.
 */
package com.qualevik.fido.client.sdk.authenticator;

import com.qualevik.fido.client.sdk.model.RegistrationRequest;
import com.qualevik.fido.client.sdk.reg.RegisteredAuthenticator;

public class RegistrationRequestHolder extends
    UafSession<RegisteredAuthenticator, RegistrationRequest> {
    
    public CallbackDelegate delegate;

    public RegistrationRequestHolder() {

    }

    public RegistrationRequestHolder(RegistrationRequestHolder holder) {
        super(holder);
        // The copy shares the same delegate object rather than a new one.
        this.delegate = holder.delegate;
    }

}
