package com.qualevik.fido.client.sdk.model;

/**
 * Transaction content to be shown to the user and confirmed.
 */
public class Transaction {

    /** MIME content type of the content, e.g. "text/plain" or "image/png". */
    public String contentType;

    /** base64url encoded transaction content. */
    public String content;

    /** Characteristics of a PNG content's image. */
    public DisplayPNGCharacteristicsDescriptor tcDisplayPNGCharacteristics;
}
