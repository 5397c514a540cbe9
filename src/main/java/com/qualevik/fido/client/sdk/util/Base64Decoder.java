/*
 * Strips at most two trailing '=' characters and checks the length. It then maps each character to
 * its 6-bit value and writes a byte each time 8 bits have gathered.
 */
package com.qualevik.fido.client.sdk.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Decodes base64url text (padding optional) and rejects anything else.
 */
public class Base64Decoder {

    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";

    /**
     * Decodes data into out.
     * @throws IOException if data is not base64url.
     */
    public void decode(String data, OutputStream out) throws IOException {
        int end = data.length();
        // The length test stops the stripping after two '=' characters.
        while (end > 0 && data.length() - end < 2 && data.charAt(end - 1) == '=') {
            end--;
        }
        // A remainder of 1 cannot hold a whole byte. When padding was given, the full length must
        // be a multiple of 4, so "QQ" passes but "QQ=" fails.
        if (end % 4 == 1 || (end < data.length() && data.length() % 4 != 0)) {
            throw new IOException("Invalid base64 length");
        }
        int bits = 0;
        int bitCount = 0;
        for (int i = 0; i < end; i++) {
            // '=' left inside the text is not in the alphabet and is rejected.
            int digit = ALPHABET.indexOf(data.charAt(i));
            if (digit < 0) {
                throw new IOException("Invalid base64 character at " + i);
            }
            bits = (bits << 6) | digit;
            bitCount += 6;
            // Only the bits left over after a byte are kept. For example, "QQ" gives 16 then 1040
            // over 12 bits, writes 1040 >> 4 = 65, and drops the 4 remaining bits.
            if (bitCount >= 8) {
                bitCount -= 8;
                out.write(bits >> bitCount);
                bits &= (1 << bitCount) - 1;
            }
        }
    }
}
