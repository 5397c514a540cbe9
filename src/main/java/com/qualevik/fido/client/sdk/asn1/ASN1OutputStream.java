package com.qualevik.fido.client.sdk.asn1;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Class to help asn1 encode an object.
 */
public class ASN1OutputStream
{
    private OutputStream stream;

    /**
     * Constructor only exists to create the helper class.
     * @param stream to write to.
     */
    public ASN1OutputStream(
            OutputStream stream)
    {
        this.stream = stream;
    }

    /**
     * Writes a definite length: one byte for 0..127, otherwise 0x80 ORed with the byte count, then
     * that many big-endian bytes. For example, 300 gives 0x82 0x01 0x2C.
     */
    void writeLength(
            int length)
            throws IOException
    {
        if (length > 127)
        {
            int size = 1;
            int val = length;

            // The unsigned shift counts the bytes needed to hold the length.
            while ((val >>>= 8) != 0)
            {
                size++;
            }

            writeByte((byte)(size | 0x80));

            for (int i = (size - 1) * 8; i >= 0; i -= 8)
            {
                writeByte((byte)(length >> i));
            }
        }
        else
        {
            writeByte((byte)length);
        }
    }

    void writeByte(
            int b)
            throws IOException
    {
        stream.write(b);
    }

    void writeBytes(
            byte[] bytes)
            throws IOException
    {
        stream.write(bytes);
    }

    void writeEncoded(
            int tag,
            byte[] bytes)
            throws IOException
    {
        // Tag, then length, then content; the order must not change.
        writeByte(tag);
        writeLength(bytes.length);
        writeBytes(bytes);
    }

    /**
     * Write the byte array representation of an object to the stream.
     * @param object that needs converting to a byte array.
     * @throws IOException if writing error occurs.
     */
    public void writeObject(
            ASN1Encodable object)
            throws IOException
    {
        // A null object is rejected with an IOException before anything is written.
        if (object == null)
        {
            throw new IOException("null object detected");
        }

        object.toASN1Primitive().encode(this);
    }

    /**
     * Nested sequences get a DER writer over the same underlying stream, so their children are
     * converted to DER form.
     */
    ASN1OutputStream getDERSubStream()
    {
        return new DEROutputStream(stream);
    }

    ASN1OutputStream getDLSubStream()
    {
        return new DLOutputStream(stream);
    }
}
