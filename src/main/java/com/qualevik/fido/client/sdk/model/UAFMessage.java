package com.qualevik.fido.client.sdk.model;

/**
 * The message passed to and from a FIDO UAF client: the UAF protocol message and optional
 * additional data.
 */
public class UAFMessage {

    /** The UAF protocol message, a JSON string. */
    private String uafProtocolMessage;

    /** Additional data for the client. Optional. */
    private Object additionalData;

    public UAFMessage(String uafProtocolMessage, Object additionalData) {
        this.uafProtocolMessage = uafProtocolMessage;
        this.additionalData = additionalData;
    }

    public String getUafProtocolMessage() {
        return uafProtocolMessage;
    }
}
