/*
 * Builds a UAF authentication response from a request. The op, appID, serverData and upv values
 * are copied from the request header, extensions come from the current settings, and the caller
 * supplies fcParams and the assertions. The two methods differ only in whether the assertions
 * arrive as a list or as a single one.
 */
package com.qualevik.fido.client.sdk.auth;

import com.qualevik.fido.client.sdk.extension.SettingsHolder;
import com.qualevik.fido.client.sdk.model.AuthenticationRequest;
import com.qualevik.fido.client.sdk.model.AuthenticationResponse;
import com.qualevik.fido.client.sdk.model.AuthenticatorSignAssertion;
import com.qualevik.fido.client.sdk.model.OperationHeader;

import java.util.List;

public class AuthenticationResponseBuilder {

    /**
     * The list is copied into an array of the same size, so an empty list gives an empty
     * assertions array.
     */
    public static AuthenticationResponse buildAuthenticationResponse(AuthenticationRequest authenticationRequest,
                                                                     String fcParams, List<AuthenticatorSignAssertion> signedDataList) {
        AuthenticationResponse response = new AuthenticationResponse();
        response.header = new OperationHeader();
        response.header.op = authenticationRequest.header.op;
        response.header.appID = authenticationRequest.header.appID;
        response.header.serverData = authenticationRequest.header.serverData;
        response.header.upv = authenticationRequest.header.upv;
        response.header.exts = SettingsHolder.getSettings().getAllExtensions();
        response.fcParams = fcParams;
        response.assertions = signedDataList.toArray(new AuthenticatorSignAssertion[signedDataList.size()]);
        return response;
    }

    /**
     * Wraps the single assertion in a one-element array; a null assertion still yields that array,
     * holding null.
     */
    public static AuthenticationResponse buildSingleAssertionResponse(AuthenticationRequest authenticationRequest,
           String fcParams, AuthenticatorSignAssertion signedData) throws Exception {
        AuthenticationResponse response = new AuthenticationResponse();
        response.header = new OperationHeader();
        response.header.op = authenticationRequest.header.op;
        response.header.appID = authenticationRequest.header.appID;
        response.header.serverData = authenticationRequest.header.serverData;
        response.header.upv = authenticationRequest.header.upv;
        response.header.exts = SettingsHolder.getSettings().getAllExtensions();
        response.fcParams = fcParams;
        response.assertions = new AuthenticatorSignAssertion[1];
        response.assertions[0] = signedData;
        return response;
    }

}
