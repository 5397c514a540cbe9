/*
 * Builds deregistration request JSON. addAuthenticator appends AAID and key ID entries to a list.
 * toRequestJson copies appID, serverData and upv from a message header into a new request marked
 * as Dereg and serializes it as a JSON array holding that one request. buildRequestForAppId
 * supplies a minimal header for toRequestJson.
 */
package com.qualevik.fido.client.sdk.dereg;

import com.qualevik.fido.client.sdk.model.DeregisterAuthenticator;
import com.qualevik.fido.client.sdk.model.DeregistrationRequest;
import com.qualevik.fido.client.sdk.model.Operation;
import com.qualevik.fido.client.sdk.model.OperationHeader;
import com.qualevik.fido.client.sdk.model.UafProtocolMessageBase;
import com.qualevik.fido.client.sdk.model.Version;
import com.google.gson.Gson;

import java.util.List;

public class DeregistrationRequests {

    public static void addAuthenticator(List<DeregisterAuthenticator> list, String aaid, String keyId) {
        DeregisterAuthenticator auth = new DeregisterAuthenticator();
        auth.aaid = aaid;
        auth.keyID = keyId;
        list.add(auth);
    }

    public static String buildRequestForAppId(List<DeregisterAuthenticator> list, String appId) {
        UafProtocolMessageBase message = new UafProtocolMessageBase();
        message.header = new OperationHeader();
        message.header.appID = appId;
        // The protocol version is fixed at 1.0 here, and serverData stays unset.
        message.header.upv = new Version(1,0);
        return toRequestJson(list, message);
    }

    public static String toRequestJson(List<DeregisterAuthenticator> list, UafProtocolMessageBase message) {
        DeregistrationRequest request = new DeregistrationRequest();
        request.header = new OperationHeader();
        request.header.appID = message.header.appID;
        request.header.serverData = message.header.serverData;
        request.header.upv = message.header.upv;
        request.header.op = Operation.Dereg;
        request.authenticators = list.toArray(new DeregisterAuthenticator[list.size()]);
        // The result is wrapped in an array, so the JSON is a list with a single request.
        DeregistrationRequest[] result = { request };
        return new Gson().toJson(result);
    }
}
