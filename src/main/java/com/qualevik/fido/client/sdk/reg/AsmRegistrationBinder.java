/*
 * Binds an ASM registration response to the registered authenticator records the caller passes in.
 * For each record, it decodes the response's base64url assertion as TLV and takes the KEYID tag's
 * value as the record's key handle. It then wraps the response's assertion, scheme and extensions
 * in a new AuthenticatorRegistrationAssertion. Finally, it records in a preference-backed
 * key-value store which client id the authenticator's AAID was bound to.
 */
package com.qualevik.fido.client.sdk.reg;

import com.qualevik.fido.client.sdk.authenticator.AuthenticatorWrapper;
import com.qualevik.fido.client.sdk.authenticator.KeyValueStore;
import com.qualevik.fido.client.sdk.authenticator.MidPreferenceStore;
import com.qualevik.fido.client.sdk.tlv.TlvDocument;
import com.qualevik.fido.client.sdk.tlv.TlvInput;
import com.qualevik.fido.client.sdk.tlv.TlvParser;
import com.qualevik.fido.client.sdk.tlv.TlvTag;
import com.qualevik.fido.client.sdk.tlv.TlvValue;
import com.qualevik.fido.client.sdk.log.Logger;
import com.qualevik.fido.client.sdk.model.AuthenticatorRegistrationAssertion;
import com.qualevik.fido.client.sdk.model.RegisterAsmResponse;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;

import java.util.Collection;

public class AsmRegistrationBinder implements RecordProcessor<AuthenticatorWrapper> {

    /**
     * Each binder creates its own store instance, and entries are written with the AAID as key and
     * the client id as value.
     */
    private KeyValueStore store = new MidPreferenceStore();
    private RegisterAsmResponse response;

    AsmRegistrationBinder(RegisterAsmResponse response) {
        this.response = response;
    }

    @Override
    public void processRecords(Collection<RegisteredAuthenticator<AuthenticatorWrapper>> results) throws Exception {
        for (RegisteredAuthenticator<AuthenticatorWrapper> registeredAuthenticator : results) {
            TlvParser tlvParser = new TlvParser();
            // The same single response is decoded on every pass, so every record in the collection
            // gets the same key handle and equal assertion fields; an empty collection writes
            // nothing.
            TlvDocument tlvDocument = tlvParser.parse(new TlvInput(UafMessageUtils.decodeBase64URL(response.responseData.assertion)), true);
            TlvValue tlvValue = tlvDocument.getTags().get(TlvTag.TAG_KEYID.value);
            registeredAuthenticator.keyHandle = tlvValue.value;

            AuthenticatorRegistrationAssertion assertion = new AuthenticatorRegistrationAssertion();
            assertion.assertion = response.responseData.assertion;
            assertion.assertionScheme = response.responseData.assertionScheme;
            assertion.exts = response.exts;
            registeredAuthenticator.assertion = assertion;
            Logger.debug("Bind ASM authenticator on reg: "+
                    registeredAuthenticator.binding.getAuthenticator().getAuthenticator().getAaid()+
                    " to manager: "+
                    registeredAuthenticator.binding.getClient().getId());
            store.putValue(registeredAuthenticator.binding.getAuthenticator().getAuthenticator().getAaid(), registeredAuthenticator.binding.getClient().getId());
        }

    }
}
