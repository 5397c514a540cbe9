package com.qualevik.fido.client.sdk.tlv;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The tags of a parsed assertion, those inside composite tags included, by tag number.
 */
public class TlvDocument {

    private final Map<Integer, TlvValue> tags = new LinkedHashMap<>();

    void add(TlvValue value) {
        tags.put(value.tag, value);
    }

    public Map<Integer, TlvValue> getTags() {
        return tags;
    }
}
