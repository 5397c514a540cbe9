/*
 * Matches the assertions of a client registration response to the registered authenticator records
 * by AAID. processRecords first adds the header's extensions to the shared settings. It then
 * decodes each base64url assertion as TLV and indexes it by its AAID tag. A second pass looks up
 * each record's AAID, attaches the assertion and the KEYID tag value as key handle, and stores the
 * AAID-to-client-id mapping in a preference-backed key-value store.
 */
package com.qualevik.fido.client.sdk.reg;

import androidx.annotation.NonNull;

import com.qualevik.fido.client.sdk.authenticator.AuthenticatorWrapper;
import com.qualevik.fido.client.sdk.authenticator.KeyValueStore;
import com.qualevik.fido.client.sdk.authenticator.MidPreferenceStore;
import com.qualevik.fido.client.sdk.extension.SettingsHolder;
import com.qualevik.fido.client.sdk.tlv.TlvDocument;
import com.qualevik.fido.client.sdk.tlv.TlvInput;
import com.qualevik.fido.client.sdk.tlv.TlvParser;
import com.qualevik.fido.client.sdk.tlv.TlvTag;
import com.qualevik.fido.client.sdk.tlv.TlvValue;
import com.qualevik.fido.client.sdk.log.Logger;
import com.qualevik.fido.client.sdk.model.AuthenticatorRegistrationAssertion;
import com.qualevik.fido.client.sdk.model.RegistrationResponse;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ClientRegistrationBinder implements RecordProcessor<AuthenticatorWrapper> {

    private RegistrationResponse response;
    private KeyValueStore store = new MidPreferenceStore();


    /**
     * Keeps an assertion together with its parsed TLV tags, so the KEYID can be read in the second
     * pass without decoding again.
     */
    private class AssertionEntry {
        private AuthenticatorRegistrationAssertion assertion;
        private Map<Integer, TlvValue> tlvMap;

        AssertionEntry(AuthenticatorRegistrationAssertion assertion, Map<Integer, TlvValue> tlvMap) {
            this.assertion = assertion;
            this.tlvMap = tlvMap;
        }

        public AuthenticatorRegistrationAssertion getAssertion() {
            return assertion;
        }

        public Map<Integer, TlvValue> getTlvMap() {
            return tlvMap;
        }
    }

    ClientRegistrationBinder(@NonNull RegistrationResponse response) {
        this.response = response;
    }

    @Override
    public void processRecords(Collection<RegisteredAuthenticator<AuthenticatorWrapper>> results) throws Exception {
        SettingsHolder.getSettings().addCustomExtensions(response.header.exts);

        TlvParser tlvParser = new TlvParser();
        Map<String, AssertionEntry> assertionMap = new HashMap<>();
        // Used only to number the assertions in the debug log.
        int i = 0;

        for(AuthenticatorRegistrationAssertion assertion : response.assertions) {
            Logger.debug("Parse registration assertion index ("+i+"): "+assertion.assertion);
            TlvDocument tlvDocument = tlvParser.parse(new TlvInput(UafMessageUtils.decodeBase64URL(assertion.assertion)), true);
            // The AAID bytes become a String with the platform default charset so they can be
            // compared with getAaid(); if two assertions carry the same AAID, the later one
            // replaces the earlier one in the map.
            assertionMap.put(new String(tlvDocument.getTags().get(TlvTag.TAG_AAID.value).value), new AssertionEntry(assertion, tlvDocument.getTags()));
            i++;
        }

        for (RegisteredAuthenticator<AuthenticatorWrapper> registeredAuthenticator : results) {
            // Each record's AAID must appear among the parsed assertions; otherwise entry is null,
            // the next line throws, and the records after this one stay unbound.
            AssertionEntry entry = assertionMap.get(registeredAuthenticator.binding.getAuthenticator().getAuthenticator().getAaid());
            registeredAuthenticator.assertion = entry.getAssertion();
            registeredAuthenticator.keyHandle = entry.getTlvMap().get(TlvTag.TAG_KEYID.value).value;
            Logger.debug("Bind client authenticator on reg: "+
                    registeredAuthenticator.binding.getAuthenticator().getAuthenticator().getAaid()+
                    " to manager: "+
                    registeredAuthenticator.binding.getClient().getId());
            store.putValue(registeredAuthenticator.binding.getAuthenticator().getAuthenticator().getAaid(), registeredAuthenticator.binding.getClient().getId());
        }
    }
}
