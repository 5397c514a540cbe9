/*
 * Computes how many bytes the length field of an encoding takes, counting the same bytes that
 * ASN1OutputStream.writeLength writes.
 */
package com.qualevik.fido.client.sdk.asn1;

class ASN1Length
{
    private static final long maxMemory = Runtime.getRuntime().maxMemory();

    /**
     * Number of bytes needed to write the given content length.
     */
    static int getLengthSize(int uLen)
    {
        int length = 1;

        // Lengths above 127 take one count byte plus one byte per significant value byte; for
        // example, 300 gives 3.
        if (uLen > 127)
        {
            int size = 1;
            int val = uLen;

            while ((val >>>= 8) != 0)
            {
                size++;
            }

            for (int i = (size - 1) * 8; i >= 0; i -= 8)
            {
                length++;
            }
        }

        return length;
    }
}
