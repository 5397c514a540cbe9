package com.qualevik.fido.client.sdk.uaf.intent;

/**
 * The UAFIntentType of a request to a FIDO UAF client (FIDO UAF Client API, Android intents).
 */
public enum ClientOperation {
    DISCOVER, UAF_OPERATION, UAF_OPERATION_COMPLETION_STATUS
}
