package com.qualevik.fido.client.sdk.asn1;

import java.io.IOException;

/**
 * Subclass extended to implement all the primitive asn1 objects.
 */
public abstract class ASN1Primitive extends ASN1Object
{
    /**
     * The package-private constructor keeps every primitive type inside this package.
     */
    ASN1Primitive()
    {
    }

    /**
     * Get the hash of this object.
     * @return the hash code of the object.
     */
    public abstract int hashCode();

    /**
     * Determine if this object is equal to the other one.
     * @param o the object to test equality with
     * @return true if they are equal false otherwise
     *
     * Note: Do not override.
     */
    public final boolean equals(Object o)
    {
        // This method is final, so every primitive compares through asn1Equals on the other side's
        // primitive form; null or a non-ASN1 object gives false.
        if (this == o)
        {
            return true;
        }

        return (o instanceof ASN1Encodable) && asn1Equals(((ASN1Encodable)o).toASN1Primitive());
    }

    /**
     * Get the object from the given parameter.
     * @return this object.
     */
    public ASN1Primitive toASN1Primitive()
    {
        // A primitive is its own primitive form.
        return this;
    }

    /**
     * Write the tag and length prior to the objects content (Tag-Length-Value).
     * @param out the {@link ASN1OutputStream} to write to.
     * @throws IOException if there is an error writing.
     */
    abstract void encode(ASN1OutputStream out) throws IOException;

    /**
     * Determine if this object is equal to the other one.
     * @param o the object to test equality with
     * @return true if they are equal false otherwise
     */
    abstract boolean asn1Equals(ASN1Primitive o);

    /**
     * Get the length of the encoding of the object.
     * @return the length of the encoding
     */
    abstract int encodedLength() throws IOException;

    /**
     * Get the der encoded version of this object.
     * @return the ASN1Primitive that is der encoded.
     */
    ASN1Primitive toDERObject()
    {
        // By default a primitive is already in DER form; sequences override this to rewrap their
        // elements.
        return this;
    }

    /**
     * Get the dl encoded version of this object.
     * @return the ASN1Primitive that is dl encoded.
     */
    ASN1Primitive toDLObject()
    {
        // By default a primitive is already in DL form; sequences override this to rewrap their
        // elements.
        return this;
    }
}
