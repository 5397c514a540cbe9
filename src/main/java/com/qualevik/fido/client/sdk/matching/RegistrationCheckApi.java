/*
 * Registration lookup for a policy, user and app ID: flat or grouped records, an asynchronous
 * variant with a callback, a per-AAID registered check and an enabled check.
 */
package com.qualevik.fido.client.sdk.matching;

import com.qualevik.fido.client.sdk.core.IUafCheckForRegistrationsCallback;
import com.qualevik.fido.client.sdk.model.AuthenticatorReg;

public interface RegistrationCheckApi {
    AuthenticatorReg[] getRegistrations(String registrationPolicy, String username, String appId);
    AuthenticatorReg[][] getRegistrationSets(String registrationPolicy, String username, String appId);
    void checkForRegistrations(String registrationPolicy, String username, String appId, IUafCheckForRegistrationsCallback callback);
    boolean isRegistered2(String aaid, String username, String appId);
    boolean isAuthenticatorEnabled(String aaid);
}
