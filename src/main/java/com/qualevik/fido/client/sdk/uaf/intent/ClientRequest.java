package com.qualevik.fido.client.sdk.uaf.intent;

import android.content.Intent;

import com.qualevik.fido.client.sdk.model.UAFMessage;
import com.google.gson.Gson;

/**
 * A request to a FIDO UAF client and the intent that carries it. Only the values its operation
 * uses are set; the others are null and left out of the intent.
 */
public class ClientRequest {

    private final ClientOperation operation;
    private final UAFMessage message;
    private final String origin;
    private final String channelBindings;
    private final Short responseCode;
    private final String statusChannelBindings;

    /**
     * @param statusChannelBindings the channel bindings sent with a completion status.
     */
    public ClientRequest(ClientOperation operation, UAFMessage message, String origin, String channelBindings,
                         Short responseCode, String statusChannelBindings) {
        this.operation = operation;
        this.message = message;
        this.origin = origin;
        this.channelBindings = channelBindings;
        this.responseCode = responseCode;
        this.statusChannelBindings = statusChannelBindings;
    }

    /**
     * @return an intent with the FIDO operation action and the UAF client MIME type; the sender
     * addresses it to one client.
     */
    public Intent toIntent() {
        Intent intent = new Intent("org.fidoalliance.intent.FIDO_OPERATION");
        intent.setType("application/fido.uaf_client+json");
        intent.putExtra("UAFIntentType", operation.name());
        if (message != null) {
            intent.putExtra("message", new Gson().toJson(message));
        }
        if (origin != null) {
            intent.putExtra("origin", origin);
        }
        String bindings = channelBindings != null ? channelBindings : statusChannelBindings;
        if (bindings != null) {
            intent.putExtra("channelBindings", bindings);
        }
        if (responseCode != null) {
            intent.putExtra("responseCode", responseCode.shortValue());
        }
        return intent;
    }
}
