package com.qualevik.fido.client.sdk.asn1;

/**
 * All asn1 classes implement this interface.
 */
public interface ASN1Encodable
{
    /**
     * Implemented in all classes extending ASN1Encodable.
     * @return the ASN1Primitive the object represents
     */
    ASN1Primitive toASN1Primitive();
}
