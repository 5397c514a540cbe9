package com.qualevik.fido.client.sdk.tlv;

import java.io.IOException;

/**
 * Parses a UAF assertion (tag, length, value; little-endian 16-bit tag and length) into a
 * TlvDocument, descending into composite tags.
 */
public class TlvParser {

    /**
     * @param input the assertion bytes.
     * @param registration true for a registration assertion (TAG_UAFV1_REG_ASSERTION), false for an
     *                     authentication assertion (TAG_UAFV1_AUTH_ASSERTION).
     * @return every tag of the assertion.
     * @throws IOException if the bytes are not such an assertion.
     */
    public TlvDocument parse(TlvInput input, boolean registration) throws IOException {
        TlvDocument document = new TlvDocument();
        parse(input, document);
        TlvTag expected = registration ? TlvTag.TAG_UAFV1_REG_ASSERTION : TlvTag.TAG_UAFV1_AUTH_ASSERTION;
        if (!document.getTags().containsKey(expected.value)) {
            throw new IOException("Not a " + expected + " assertion");
        }
        return document;
    }

    private void parse(TlvInput input, TlvDocument document) throws IOException {
        while (input.hasMore()) {
            int tag = input.readShort();
            byte[] value = input.read(input.readShort());
            document.add(new TlvValue(tag, value));
            if ((tag & 0x1000) != 0) {
                parse(new TlvInput(value), document);
            }
        }
    }
}
