package com.qualevik.fido.client.sdk.asn1;

import java.io.IOException;
import java.util.Enumeration;

/**
 * Subclass of the {@link ASN1Sequence} class.
 * Implementation of the asn1 sequence type as DER.
 */
public class DERSequence extends ASN1Sequence
{
    /**
     * A value of -1 marks the content length as not yet computed; calculateLength caches it on
     * first use.
     */
    private int length = -1;

    /**
     * Constructor.
     */
    public DERSequence()
    {

    }

    /**
     * Constructor from an ASN1EncodableVector.
     *
     * @param vector the vector to be encoded in the sequence.
     */
    public DERSequence(
            ASN1EncodableVector vector)
    {
        super(vector);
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

                // Sums each child's full DER encoding. This sum must match what encode writes,
                // because it becomes the sequence's length field.
                len += ((ASN1Encodable)o).toASN1Primitive().toDERObject().encodedLength();
            }

            this.length = len;
        }

        return len;
    }

    @Override
    int encodedLength() throws IOException
    {
        int len = calculateLength();

        // Counts the tag, the length bytes and the content. For example, 70 content bytes give 1 +
        // 1 + 70 = 72.
        return 1 + ASN1Length.getLengthSize(len) + len;
    }

    @Override
    void encode(ASN1OutputStream out) throws IOException
    {
        // Children go through a DER sub stream.
        ASN1OutputStream dos = out.getDERSubStream();

        int len = calculateLength();

        // constructed SEQUENCE tag
        out.writeByte(48);
        // The length is written before the children, so it has to come from calculateLength and
        // not from the bytes written.
        out.writeLength(len);

        Enumeration e = getObjects();
        while (e.hasMoreElements())
        {
            dos.writeObject((ASN1Encodable)e.nextElement());
        }
    }
}
