/*
 * Encodes a SEQUENCE as tag 48, the content length, then each element in turn. The content length
 * is summed from each element's DL form and cached after the first calculation, so encodedLength
 * and encode agree on the header they report and write.
 */
package com.qualevik.fido.client.sdk.asn1;

import java.io.IOException;
import java.util.Enumeration;

/**
 * Subclass of the {@link ASN1Sequence} class.
 * Implementation of the asn1 sequence type as DL.
 */
public class DLSequence extends ASN1Sequence
{
    /**
     * -1 marks the content length as not yet computed; calculateLength fills it once and reuses it
     * afterwards.
     */
    private int length = -1;

    public DLSequence()
    {

    }

    private int calculateLength() throws IOException
    {
        int len = this.length;

        if (len < 0)
        {
            len = 0;
            Enumeration e = this.getObjects();
            while (e.hasMoreElements())
            {
                Object o = e.nextElement();

                len += ((ASN1Encodable)o).toASN1Primitive().toDLObject().encodedLength();
            }

            this.length = len;
        }

        return len;
    }

    @Override
    int encodedLength() throws IOException
    {
        int len = calculateLength();

        return 1 + ASN1Length.getLengthSize(len) + len;
    }

    @Override
    void encode(ASN1OutputStream out) throws IOException
    {
        // The header goes to out directly, while children go through the sub-stream that out
        // supplies, whose writeObject converts each child before encoding it.
        ASN1OutputStream dos = out.getDLSubStream();

        int len = calculateLength();

        // constructed SEQUENCE tag
        out.writeByte(48);
        out.writeLength(len);

        Enumeration e = getObjects();
        while (e.hasMoreElements())
        {
            dos.writeObject((ASN1Encodable)e.nextElement());
        }
    }
}
