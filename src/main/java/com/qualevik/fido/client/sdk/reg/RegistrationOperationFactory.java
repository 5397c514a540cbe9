/*
 * Picks the registration flow from the SDK's chooser setting: the standard UI gets
 * RegistrationProcessor, and any other setting gets PagedRegistrationOperation.
 */
package com.qualevik.fido.client.sdk.reg;

import com.qualevik.fido.client.sdk.core.IFidoSdk;
import com.qualevik.fido.client.sdk.core.error.SdkState;

public class RegistrationOperationFactory {

    public static RegistrationStarter create() {

        if (SdkState.getInstance().getAuthenticatorChoiceUi() == IFidoSdk.AuthenticatorChoiceUI.Standard) {
            return new RegistrationProcessor();
        }
        return new PagedRegistrationOperation();
    }
}
