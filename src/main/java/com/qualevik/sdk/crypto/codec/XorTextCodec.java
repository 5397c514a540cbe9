/*
 * Encodes text by XOR with an internal key and hides each resulting byte among random bytes, then
 * decodes that stream back. The output is the version marker, a random count byte followed by that
 * many random bytes, and then each data byte spread over eight carrier bytes. Each carrier holds
 * one data bit in its low bit and is followed by random filler, whose length is the carrier
 * rotated right by the bit's position. Decoding checks the version, skips the prefix, rebuilds
 * key-length bytes and XORs them again. initRandom must run before encode, and both methods close
 * the stream they are given.
 */
package com.qualevik.sdk.crypto.codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Codec that encodes given cleartext data using a XOR-expression with the cleartext input and an
 * own internal coded key.
 */
public class XorTextCodec extends TextCodec {

    /**
     * Written as single bytes at the start of each encoding and compared byte by byte in
     * checkVersion.
     */
    protected final String version = "1.0";
    private SecureRandom random;

    /**
     * randomBytes uses this field, so encode without a prior call fails, and the error is wrapped
     * in a CodecException.
     */
    public void initRandom() throws Exception {
        if (random == null) {
            random = new SecureRandom();
        }
    }

    @Override
    public void encode(String clearText, OutputStream os) throws CodecException {

        // An empty string is rejected as well, because a BigInteger cannot be built from zero
        // bytes.
        if (clearText == null || clearText.length() == 0)
            throw new IllegalArgumentException("Cannot encode null data");
        if (os == null)
            throw new IllegalArgumentException("Cannot encode to null output stream");

        try {
            //Write version and random initialization byte
            for (int i = 0; i < version.length(); i++) {
                os.write((byte) version.charAt(i));
            }
            // Read unsigned, the first random byte gives 0 to 255 filler bytes; decode reads the
            // same byte and skips that many.
            byte[] initbyte = randomBytes(1);
            os.write(initbyte[0]);
            int init = (int) (initbyte[0] & 0xFF);
            //write as many random bytes as the initialization byte says
            writeBytes(os, init);
            byte[] xorData = xorWithKey(clearText.getBytes());
            for (int i = 0; i < xorData.length; i++) {
                writeByte(os, xorData[i]);
            }
            os.flush();
        } catch (CodecException e) {
            throw e;
        } catch (Exception e) {
            throw new CodecException("Failed to encode clear text. Message: " + e.getMessage(), e);
        } finally {
            // The stream is closed on success and on failure, and any error from closing is
            // ignored.
            if (os != null) {
                try {
                    os.flush();
                    os.close();
                } catch (IOException e) {
                }
            }
        }
    }

    @Override
    public String decode(InputStream is) throws CodecException {

        if (is == null)
            throw new IllegalArgumentException("Cannot decode null inputstream");

        byte[] clearDataToReturn = null;
        // Decoding always rebuilds exactly as many bytes as the key has, 20.
        byte[] xorData = new byte[getKeyBytes().length];
        try {
            //check version
            checkVersion(is);
            int initValue = (int) (is.read() & 0xFF);
            // The returned bytes are discarded; the call only moves the stream past the filler.
            readBytes(is, initValue); //Put some of the bits on the floor...

            for (int i = 0; i < xorData.length; i++) {
                xorData[i] = readObfuscatedByte(is);
            }
            clearDataToReturn = xorWithKey(xorData);
        } catch (CodecException e) {
            throw e;
        } catch (Exception e) {
            throw new CodecException("Failed to decode obfuscated data. Message: " + e.getMessage(), e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }

        return new String(clearDataToReturn);
    }

    /**
     * XORs the given bytes with the internal key.
     */
    protected byte[] xorWithKey(byte[] in) {
        // Both operands are read as signed big-endian numbers, and toByteArray returns the
        // shortest two's-complement form, so the output length can differ from the input length.
        return getKey().xor(new BigInteger(in)).toByteArray();
    }

    protected BigInteger getKey() {
        return new BigInteger(getKeyBytes());
    }

    protected byte[] getKeyBytes() {
        // placeholder for the 20-byte obfuscation key
        byte[] generatedKey = new byte[20];
        return generatedKey;
    }

    /**
     * Rebuilds one byte least significant bit first from eight carriers, which is the order
     * writeByte uses.
     */
    private byte readObfuscatedByte(InputStream is) throws IOException {
        int output = 0;
        for (int i = 0; i < 8; i++) {
            output = output | (readBit(is, i) << i);
        }
        return (byte) output;
    }

    /**
     * For example, carrier 0x05 at position 1 yields bit 1, and rotating 0x05 right once gives 2 |
     * 0x80 = 130 filler bytes to skip.
     */
    private int readBit(InputStream is, int pos) throws IOException {
        int bit = (int) (is.read() & 0xFF);
        int mask1 = bit & 0x01;

        int mask2 = bit & 0xFF;
        for (int i = 0; i < pos; i++) {
            mask2 = mask2 >> 1 | (mask2 & 1) << 7;
        }

        readBytes(is, mask2);
        return mask1;
    }

    private byte[] readBytes(InputStream is, int numToRead) throws IOException {
        byte[] holder = new byte[numToRead];
        for (int i = 0; i < numToRead; i++) {
            holder[i] = (byte) is.read();
        }
        return holder;
    }

    private void checkVersion(InputStream is) throws CodecException {
        byte[] versionTest = new byte[version.length()];
        try {
            for (int i = 0; i < version.length(); i++) {
                versionTest[i] = (byte) is.read();
            }
        } catch (IOException e) {
            throw new CodecException("There was a error reading from the file.  Message: " + e.getMessage(), e);
        }
        if (!Arrays.equals(version.getBytes(), versionTest)) {
            throw new CodecException("The version marked in the file and the version in the code are not consistent.");
        }
    }

    /**
     * Shifting the random byte left frees bit 0 for the data bit, and the mask drops the bit
     * shifted out. For example, random 0x41 with bit 1 gives 0x83, so at position 0 there are 131
     * filler bytes.
     */
    private void writeBit(OutputStream os, int fromByte, int rotate) throws IOException, CodecException {
        byte[] rnd = randomBytes(1);
        int output = (int) ((rnd[0] << 1) | fromByte);
        output = output & 0xFF;
        os.write((byte) output);
        for (int i = 0; i < rotate; i++) {
            output = output >> 1 | (output & 1) << 7;
        }
        writeBytes(os, output);
    }

    /**
     * Only the low eight bits are ever taken, so the sign-extending shift of a negative byte does
     * not affect the output.
     */
    private void writeByte(OutputStream os, byte toWrite) throws IOException, CodecException {
        int writeInt = (int) (toWrite);
        for (int i = 0; i < 8; i++) {
            writeBit(os, writeInt & 0x01, i);
            writeInt = (int) writeInt >> 1;
        }
    }

    private void writeBytes(OutputStream os, int numToRead) throws IOException, CodecException {
        byte[] rnd = randomBytes(numToRead);
        for (int i = 0; i < rnd.length; i++) {
            os.write(rnd[i]);
        }
    }

    /**
     * The count can be 0, which yields an empty array and writes no filler.
     */
    private byte[] randomBytes(int numRand) {
        byte[] rndbytes = new byte[numRand];
        random.nextBytes(rndbytes);
        return rndbytes;
    }
}
