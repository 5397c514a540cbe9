package com.qualevik.fido.client.sdk.asn1.ecdsa;

import com.qualevik.fido.client.sdk.asn1.ASN1EncodableVector;
import com.qualevik.fido.client.sdk.asn1.ASN1Integer;
import com.qualevik.fido.client.sdk.asn1.ASN1Object;
import com.qualevik.fido.client.sdk.asn1.ASN1Primitive;
import com.qualevik.fido.client.sdk.asn1.DERSequence;

import java.math.BigInteger;

/**
 * Wrapper class to hold a signature in ECDSA.
 */
public class ECDSASignature extends ASN1Object
{
    /**
     * Encoded as a DER SEQUENCE of INTEGER r then INTEGER s. A null component throws
     * NullPointerException when encoded.
     */
    private BigInteger r;
    private BigInteger s;

    /**
     * Constructor.
     * @param r is part of the signature.
     * @param s is part of the signature.
     */
    public ECDSASignature(BigInteger r, BigInteger s)
    {
        this.r = r;
        this.s = s;
    }

    /**
     * Retrieve the r component of a signature.
     * @return The r component of a signature.
     */
    public BigInteger getR()
    {
        return r;
    }

    /**
     * Retrieve the s component of a signature.
     * @return The s component of a signature.
     */
    public BigInteger getS()
    {
        return s;
    }

    public ASN1Primitive toASN1Primitive()
    {
        // The structure is rebuilt on each call, so hashCode, equals and getEncoded always use the
        // current r and s.
        ASN1EncodableVector v = new ASN1EncodableVector();

        // The order is fixed: r first, then s.
        v.add(new ASN1Integer(getR()));
        v.add(new ASN1Integer(getS()));

        return new DERSequence(v);
    }
}
