/*
 * Checks a UAF request's policy asynchronously, reporting the outcome through the given callback.
 */
package com.qualevik.fido.client.sdk.matching;

import com.qualevik.fido.client.sdk.core.IFidoSdk;
import com.qualevik.fido.client.sdk.core.IUafCheckPolicyCallback;

public interface PolicyCheckApi {
    void checkPolicy(String uafRequest, IFidoSdk.AuthenticatorFilter filter, IUafCheckPolicyCallback checkPolicyCallback);
}
