/*
 * Computes a numeric one-time password from a key and a moment in time. The HMAC of the time-step
 * counter is cut to a 31-bit number, which is then reduced modulo 10 to the power of the password
 * length.
 */
package com.qualevik.sdk.crypto.otp;

import java.nio.ByteBuffer;
import java.security.Key;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;

/**
 * Time-based one-time passwords (RFC 6238): the HMAC of the time step counter, dynamically
 * truncated (RFC 4226) to the password length.
 */
public class TOTPGenerator {

    private final long timeStepMillis;
    private final int passwordLength;
    private final String algorithm;

    public TOTPGenerator(long timeStep, TimeUnit timeStepUnit, int passwordLength, String algorithm) {
        // The step is stored in milliseconds; for example, 30 SECONDS gives 30000.
        this.timeStepMillis = timeStepUnit.toMillis(timeStep);
        this.passwordLength = passwordLength;
        this.algorithm = algorithm;
    }

    public int generateOneTimePassword(Key key, Date timestamp) throws Exception {
        Mac mac = Mac.getInstance(algorithm);
        mac.init(key);
        // The counter is the big-endian 8-byte step number; 90000 ms with 30000 ms steps gives a
        // counter of 3.
        byte[] hmac = mac.doFinal(ByteBuffer.allocate(8).putLong(timestamp.getTime() / timeStepMillis).array());
        // The low 4 bits of the last byte pick an offset from 0 to 15. The four bytes read from
        // there fit within a 20-byte or longer HMAC.
        int offset = hmac[hmac.length - 1] & 0x0f;
        // Masking the top byte with 0x7f clears the sign bit, so the result is never negative.
        int binary = ((hmac[offset] & 0x7f) << 24) | ((hmac[offset + 1] & 0xff) << 16)
                | ((hmac[offset + 2] & 0xff) << 8) | (hmac[offset + 3] & 0xff);
        int modulus = 1;
        for (int i = 0; i < passwordLength; i++) {
            modulus *= 10;
        }
        // Leading zeros are lost in the int; a result of 123 with length 6 reads as 000123 once
        // padded.
        return binary % modulus;
    }
}
