/*
 * Encodes a registration assertion with the test's tlv and concat helpers, in the nesting the
 * registration encoder uses. It then parses the bytes with TlvParser in registration mode and
 * reads values back from the document's tag map. The same bytes must also fail to parse when
 * registration mode is off, and when the last byte is cut off.
 */
package com.qualevik.fido.client.sdk.tlv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * A registration assertion encoded with the TLV classes, as the registration encoder writes it,
 * and parsed back.
 */
public class TlvParserTest {

    @Test
    public void registrationAssertionIsEncodedAndParsed() throws Exception {
        // keyId is kept so the parsed KEYID value can be compared with it byte for byte.
        byte[] keyId = { 1, 2, 3, 4 };
        // The key registration data in order: AAID, assertion info, a 32-byte zero challenge hash,
        // key ID, two 4-byte counters, and a 65-byte zero public key.
        byte[] krd = concat(
                tlv(TlvTag.TAG_AAID, "D409#0102".getBytes("UTF-8")),
                tlv(TlvTag.TAG_ASSERTION_INFO, new byte[] { 2, 0, 1, 2, 0, 0, 1 }),
                tlv(TlvTag.TAG_FINAL_CHALLENGE_HASH, new byte[32]),
                tlv(TlvTag.TAG_KEYID, keyId),
                tlv(TlvTag.TAG_COUNTERS, concat(TlvUtils.toIntBytes(1), TlvUtils.toIntBytes(0x01020304))),
                tlv(TlvTag.TAG_PUB_KEY, new byte[65]));
        // A 70-byte zero signature. Only its length is checked later.
        byte[] attestation = tlv(TlvTag.TAG_SIGNATURE, new byte[70]);
        // The outer registration assertion contains the KRD and then the attestation, each as a
        // complete TLV.
        byte[] assertion = tlv(TlvTag.TAG_UAFV1_REG_ASSERTION, concat(tlv(TlvTag.TAG_UAFV1_KRD, krd),
                tlv(TlvTag.TAG_ATTESTATION_BASIC_SURROGATE, attestation)));

        // Tag 0x3E01 and the length are written little-endian, as UAF requires.
        assertEquals(0x01, assertion[0]);
        // The tlv helper writes the tag first, so the first two bytes of the array are the outer
        // tag.
        assertEquals(0x3E, assertion[1]);

        // The true argument selects registration parsing. AAID is read straight from getTags()
        // although it sits two levels down, so nested tags end up in one map keyed by tag value.
        TlvDocument document = new TlvParser().parse(new TlvInput(assertion), true);

        assertEquals("D409#0102", new String(document.getTags().get(TlvTag.TAG_AAID.value).value, "UTF-8"));
        assertArrayEquals(keyId, document.getTags().get(TlvTag.TAG_KEYID.value).value);
        // toIntBytes(1) gives 1,0,0,0 and toIntBytes(0x01020304) gives 4,3,2,1, so the counters
        // value is the two little-endian ints side by side.
        assertArrayEquals(new byte[] { 1, 0, 0, 0, 4, 3, 2, 1 }, document.getTags().get(TlvTag.TAG_COUNTERS.value).value);
        // The KRD, which the attestation signs, stays whole under its own tag.
        assertArrayEquals(krd, document.getTags().get(TlvTag.TAG_UAFV1_KRD.value).value);
        assertEquals(70, document.getTags().get(TlvTag.TAG_SIGNATURE.value).value.length);

        // The same bytes, read as a non-registration assertion, must raise IOException.
        assertParseFails(assertion, false);
        // Dropping the final byte cuts into the signature value, so its declared length runs past
        // the end of the input.
        byte[] truncated = new byte[assertion.length - 1];
        System.arraycopy(assertion, 0, truncated, 0, truncated.length);
        assertParseFails(truncated, true);
    }

    /**
     * Passes only if parse throws IOException. A normal return reaches fail, and any other
     * exception propagates out of the test.
     */
    private static void assertParseFails(byte[] bytes, boolean registration) {
        try {
            new TlvParser().parse(new TlvInput(bytes), registration);
            fail("parsed");
        } catch (IOException expected) {
            // not an assertion of that kind, or cut short
        }
    }

    /**
     * Builds a TLV as tag bytes, then length bytes, then the value. The same toBytes call writes
     * both the tag and the length.
     */
    private static byte[] tlv(TlvTag tag, byte[] value) throws IOException {
        return concat(TlvUtils.toBytes(tag.value), TlvUtils.toBytes(value.length), value);
    }

    /**
     * The loop calls OutputStream.write(byte[]), which is declared to throw IOException, so concat
     * declares it too.
     */
    private static byte[] concat(byte[]... parts) throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            stream.write(part);
        }
        return stream.toByteArray();
    }
}
