package com.qualevik.fido.client.sdk.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Subclass extends this class to implement asn1 primitive or asn1 sequence objects.
 */
public abstract class ASN1Object
    implements ASN1Encodable
{
    /**
     * Overriden by the concrete classes extending ASN1Object.
     * @return the equivalent asn1 primitive.
     */
    public abstract ASN1Primitive toASN1Primitive();

    /**
     * Get the equivalent ber encoded asn1 byte array.
     * @return the ber encoded byte array.
     * @throws IOException if there is a problem writing the encoding.
     */
    public byte[] getEncoded()
        throws IOException
    {
        // Writes through a plain ASN1OutputStream, so each primitive's own encode decides the form
        // and no DER or DL conversion is applied.
        ByteArrayOutputStream   bOut = new ByteArrayOutputStream();
        ASN1OutputStream        aOut = new ASN1OutputStream(bOut);

        aOut.writeObject(this);

        return bOut.toByteArray();
    }

    /**
     * Get the equivalent asn1 byte array in the requested encoding scheme.
     * @param encoding the scheme to use for creating the asn1 byte array.
     * @return the encoded asn1 byte array.
     * @throws IOException if there is a problem writing the encoding.
     */
    public byte[] getEncoded(String encoding)
        throws IOException
    {
        // Only the exact strings "DER" and "DL" select a conversion. Any other value, including
        // lower case, falls back to getEncoded(), and a null encoding throws NullPointerException.
        if (encoding.equals("DER"))
        {
            ByteArrayOutputStream   bOut = new ByteArrayOutputStream();
            DEROutputStream         dOut = new DEROutputStream(bOut);

            dOut.writeObject(this);

            return bOut.toByteArray();
        }
        else if (encoding.equals("DL"))
        {
            ByteArrayOutputStream   bOut = new ByteArrayOutputStream();
            DLOutputStream          dOut = new DLOutputStream(bOut);

            dOut.writeObject(this);

            return bOut.toByteArray();
        }

        return getEncoded();
    }

    /**
     * Get the hash of this object.
     * @return the hash code of the object.
     */
    public int hashCode()
    {
        // Hashing and equality both go through toASN1Primitive, so a wrapper and the primitive it
        // builds hash alike and compare equal.
        return this.toASN1Primitive().hashCode();
    }

    /**
     * Determine if this object is equal to the other one.
     * @param o the object to test equality with
     * @return true if they are equal false otherwise
     */
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }

        // Anything that is not ASN1Encodable, including null, is never equal.
        if (!(o instanceof ASN1Encodable))
        {
            return false;
        }

        ASN1Encodable other = (ASN1Encodable)o;

        return this.toASN1Primitive().equals(other.toASN1Primitive());
    }
}
