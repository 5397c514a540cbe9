package com.qualevik.fido.client.sdk.asn1;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Subclass extending the {@link ASN1OutputStream} which helps in der encoding objects for writing to the stream.
 */
public class DEROutputStream
        extends ASN1OutputStream
{
    /**
     * Constructor.
     * @param stream the underlying stream to write to.
     */
    public DEROutputStream(
            OutputStream stream)
    {
        super(stream);
    }

    public void writeObject(
            ASN1Encodable obj)
            throws IOException
    {
        if (obj == null)
        {
            throw new IOException("null object detected");
        }

        // Converts every object to its DER form before encoding, so nested sequences are written
        // as DERSequence.
        obj.toASN1Primitive().toDERObject().encode(this);
    }

    /**
     * This writer is already DER, so nested content reuses it.
     */
    ASN1OutputStream getDERSubStream()
    {
        return this;
    }

    /**
     * DL requests also stay DER here, so a DER encoding never switches back to DL.
     */
    ASN1OutputStream getDLSubStream()
    {
        return this;
    }
}
