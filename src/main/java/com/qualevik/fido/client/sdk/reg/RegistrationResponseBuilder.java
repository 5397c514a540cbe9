package com.qualevik.fido.client.sdk.reg;

import com.qualevik.fido.client.sdk.extension.SettingsHolder;
import com.qualevik.fido.client.sdk.model.AuthenticatorRegistrationAssertion;
import com.qualevik.fido.client.sdk.model.OperationHeader;
import com.qualevik.fido.client.sdk.model.RegistrationRequest;
import com.qualevik.fido.client.sdk.model.RegistrationResponse;

import java.util.List;

/**
 * Utility class to generate the response for a registration operation.
 */
public class RegistrationResponseBuilder {


    /**
     * Build the registration response carrying all of the given assertions. The header's op,
     * appID, serverData and upv are copied from the request, while the header extensions come from
     * the SDK settings, not from the request. An empty list gives an empty assertions array.
     */
    public static RegistrationResponse buildRegistrationResponse(RegistrationRequest request, String fcParams, List<AuthenticatorRegistrationAssertion> assertions) {

        RegistrationResponse response = new RegistrationResponse();

        response.header = new OperationHeader();
        response.header.op = request.header.op;
        response.header.appID = request.header.appID;
        response.header.serverData = request.header.serverData;
        response.header.upv = request.header.upv;
        response.header.exts = SettingsHolder.getSettings().getAllExtensions();
        response.fcParams = fcParams;
        // toArray fills the presized array when it is large enough, so the result has exactly
        // assertions.size() entries.
        response.assertions = new AuthenticatorRegistrationAssertion[assertions.size()];
        response.assertions = assertions.toArray(response.assertions);

        return response;
    }

    /**
     * Build the registration response for a single assertion.
     * @param request The registration request that this is a response to.
     * @param fcParams The fcParams object.
     * @param assertion The assertion that was generated.
     * @return The generated registration response.
     * @throws Exception Exceptions thrown during creation.
     */
    public static RegistrationResponse buildSingleRegistrationResponse(RegistrationRequest request, String fcParams, AuthenticatorRegistrationAssertion assertion) throws Exception {

        // The header is built the same way as in buildRegistrationResponse, so the two methods
        // must be changed together.
        RegistrationResponse response = new RegistrationResponse();

        response.header = new OperationHeader();
        response.header.op = request.header.op;
        response.header.appID = request.header.appID;
        response.header.serverData = request.header.serverData;
        response.header.upv = request.header.upv;
        response.header.exts = SettingsHolder.getSettings().getAllExtensions();
        response.fcParams = fcParams;
        response.assertions = new AuthenticatorRegistrationAssertion[1];
        response.assertions[0] = assertion;

        return response;
    }
}
