package com.qualevik.fido.client.sdk.asn1;

import com.qualevik.fido.client.sdk.util.Arrays;

import java.io.IOException;
import java.math.BigInteger;

/**
 * Subclass of the {@link ASN1Primitive} class.
 * Implementation of the ASN1 integer type.
 */
public class ASN1Integer extends ASN1Primitive
{
    private final byte[] bytes;

    /**
     * Constructor. Use this to create an instance of this class.
     * @param value to create the class with.
     */
    public ASN1Integer(BigInteger value)
    {
        // Holds the minimal two's-complement bytes, so 128 is stored as 0x00 0x80 and -1 as 0xFF.
        // These bytes are written unchanged as the content.
        this.bytes = value.toByteArray();
    }

    /**
     * Get the asn1 integer as the big integer value.
     * @return the asn1 big integer.
     */
    public BigInteger getValue()
    {
        return new BigInteger(bytes);
    }

    /**
     * Counts the tag byte, the length bytes and the content. For example, the value 128 has 2
     * content bytes, so 1 + 1 + 2 = 4.
     */
    @Override
    int encodedLength()
    {
        return 1 + ASN1Length.getLengthSize(bytes.length) + bytes.length;
    }

    @Override
    void encode(ASN1OutputStream out) throws IOException
    {
        // universal INTEGER tag
        out.writeEncoded(2, bytes);
    }

    /**
     * Get the hash of this object.
     * @return the hash code of the object.
     */
    public int hashCode(){
        int value = 0;

        // Equal byte arrays always give equal hashes, which keeps this consistent with asn1Equals.
        for (int i = 0; i != this.bytes.length; i++)
        {
            value ^= (this.bytes[i] & 0xff) << (i % 4);
        }

        return value;
    }

    @Override
    boolean asn1Equals(ASN1Primitive o)
    {
        if (!(o instanceof ASN1Integer))
        {
            return false;
        }

        ASN1Integer other = (ASN1Integer)o;

        // Two integers are equal exactly when their minimal two's-complement bytes match.
        return Arrays.areEqual(this.bytes, other.bytes);
    }

    /**
     * Get the string value of the asn1 integer.
     * @return String of the integer.
     */
    public String toString()
    {
        return getValue().toString();
    }
}
