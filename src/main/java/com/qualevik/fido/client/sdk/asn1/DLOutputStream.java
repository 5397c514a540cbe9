package com.qualevik.fido.client.sdk.asn1;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Subclass extending the {@link ASN1OutputStream} which helps in dl encoding objects for writing to the stream.
 */
public class DLOutputStream extends ASN1OutputStream
{
    /**
     * Constructor.
     * @param stream the underlying stream to write to.
     */
    public DLOutputStream(OutputStream stream)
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

        // Converts every object to its DL form before encoding. The inherited getDERSubStream
        // still lets nested DER sequences write DER.
        obj.toASN1Primitive().toDLObject().encode(this);
    }
}
