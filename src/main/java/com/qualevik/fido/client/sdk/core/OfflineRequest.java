/*
 * Builds offline UAF authentication or registration request messages and serialises them to JSON.
 * A subclass either parses an existing request through the string constructor, or builds one from
 * getOperationHeader plus getPolicy or getOpenPolicy and passes it to setRequest. Extensions added
 * later are attached to the first message's header only when toString runs. The messages array is
 * shared across these steps, so setRequest or the parsing constructor must run before toString.
 */
package com.qualevik.fido.client.sdk.core;

import com.qualevik.fido.client.sdk.core.error.SdkState;
import com.qualevik.fido.client.sdk.deregistration.DeregistrationException;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.keys.KeyRecord;
import com.qualevik.fido.client.sdk.log.Logger;
import com.qualevik.fido.client.sdk.model.Extension;
import com.qualevik.fido.client.sdk.model.MatchCriteria;
import com.qualevik.fido.client.sdk.model.Operation;
import com.qualevik.fido.client.sdk.model.OperationHeader;
import com.qualevik.fido.client.sdk.model.Policy;
import com.qualevik.fido.client.sdk.model.UafProtocolMessageBase;
import com.qualevik.fido.client.sdk.model.UafRequestWithPolicy;
import com.qualevik.fido.client.sdk.model.Version;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class implementing offline authentication and registration request messages
 *
 * @param <T>
 *            UafRequestWithPolicy
 */
public abstract class OfflineRequest<T extends UafRequestWithPolicy> {

    /**
     * Holds the request messages; the constructor and toString change only the message at index 0.
     */
    private T[] messages;
    private Gson gson;
    /**
     * Created lazily by the first addExtension; while it stays null, toString leaves the header's
     * existing exts as they are.
     */
    private List<Extension> extensions;

    /**
     * Default constructor
     */
    public OfflineRequest() {
    }

    /**
     * Validates the given request message as a registration or authentication request.
     * 
     * @param request
     *            The request to examine.
     * @param isRegistration
     *            Whether this is a registration request.
     */
    public OfflineRequest(String request, boolean isRegistration) {
        Operation expected = (isRegistration ? Operation.Reg : Operation.Auth);
        // The validator checks the message direction and the expected operation; any result other
        // than exactly one message is rejected with PROTOCOL_ERROR.
        UafProtocolMessageBase[] messages = UafMessageUtils.validateUafMessage(request,
                UafMessageUtils.OpDirection.Request, expected, true);
        if (messages.length != 1) {
            Logger.error("Invalid number of UAF messages in the request.");
            throw new UafProcessingException(Error.PROTOCOL_ERROR);
        }
        else {
            // Unchecked cast, so the array is assumed to hold T. The challenge is cleared, so the
            // serialised offline request carries none.
            this.messages = (T[]) messages;
            this.messages[0].challenge = null;
        }
    }

    /**
     * Add an extension to the request.
     * 
     * @param id
     *            ID of the extension.
     * @param data
     *            The data to be given to the processor of the extension.
     * @return this
     */
    public OfflineRequest addExtension(String id, String data) {
        return addExtension(id, data, false);
    }

    /**
     * Add an extension to the request.
     * 
     * @param id
     *            ID of the extension.
     * @param data
     *            The data to be given to the processor of the extension.
     * @param fail_if_unknown
     *            Whether it should fail if the extension ID is not known to the authenticator.
     * @return this
     */
    public OfflineRequest addExtension(String id, String data, boolean fail_if_unknown) {
        if (id == null) {
            throw new IllegalArgumentException("id is null.");
        }
        if (data == null) {
            throw new IllegalArgumentException("data is null.");
        }

        if (extensions == null) {
            extensions = new ArrayList<Extension>();
        }
        Extension ext = new Extension();
        ext.id = id;
        ext.data = data;
        ext.fail_if_unknown = fail_if_unknown;
        // Extensions accumulate in call order, and a repeated id is kept as a separate entry.
        extensions.add(ext);

        return this;
    }

    /**
     * Return the request as JSON.
     * 
     * @return The JSON request.
     */
    @Override
    public String toString() {
        if (extensions != null) {
            // The exts array is rebuilt from the list on every call and replaces any exts the
            // parsed header had, so repeated toString calls give the same output.
            messages[0].header.exts = extensions.toArray(new Extension[extensions.size()]);
        }
        return getGson().toJson(messages);
    }

    protected void setRequest(T[] request) {
        messages = request;
    }

    protected OperationHeader getOperationHeader(boolean isRegistration, String appId) {
        OperationHeader header = new OperationHeader();
        header.op = isRegistration ? Operation.Reg : Operation.Auth;
        // Every built header gets protocol version 1.0.
        header.upv = new Version(1, 0);
        header.appID = appId;

        return header;
    }

    protected Policy getPolicy(String[] aaids) {
        Policy policy = new Policy();
        // Gives one alternative per AAID, each with a single criterion: {"A","B"} gives accepted
        // [[{aaid:[A]}],[{aaid:[B]}]], so matching either alternative satisfies the policy. A null
        // array throws NullPointerException here.
        policy.accepted = new MatchCriteria[aaids.length][];
        int index = 0;
        for (String aaid : aaids) {
            policy.accepted[index] = new MatchCriteria[1];
            policy.accepted[index][0] = new MatchCriteria();
            policy.accepted[index][0].aaid = new String[1];
            policy.accepted[index][0].aaid[0] = aaid;
            index += 1;
        }
        return policy;
    }

    protected Policy getOpenPolicy(String appId, String username) throws Exception {
        Policy policy = new Policy();
        // Without a username the policy is a single broad criterion built from the literal values
        // below and tied to no stored key. An empty username is not null, so it takes the lookup
        // branch.
        if (username == null) {
            policy.accepted = new MatchCriteria[1][];
            policy.accepted[0] = new MatchCriteria[1];
            policy.accepted[0][0] = new MatchCriteria();
            policy.accepted[0][0].assertionSchemes = new String[] { "UAFV1TLV" };
            policy.accepted[0][0].authenticationAlgorithms = new Integer[] { 1, 2, 3, 4, 5, 6, 7, 8, 9 };
            policy.accepted[0][0].userVerification = 1023L;
        }
        else {

            // Fall back to the facet ID when no app ID is given.
        	String appID = ((appId == null) || (appId.length() == 0)) ? UafMessageUtils.getFacetId(SdkState.getInstance().getContext()) : appId; 
            // Throws DeregistrationException when the user has no stored registration for this app
            // ID.
            KeyRecord[] records = SdkState.getInstance().getSettings().findByAppIdAndUsername(
                appID, username);
            if ((records == null) || (records.length == 0)) {
                throw new DeregistrationException("No registrations found for user: " + username);
            }
            // Groups key IDs by AAID: records (A,k1),(A,k2),(B,k3) become two criteria, A with
            // keyIDs [k1,k2] and B with [k3]. HashMap iteration order means the order of
            // alternatives in accepted is not fixed.
            Map<String, List<String>> keyIdsByAaid = new HashMap<String, List<String>>();
            for (KeyRecord record : records) {
                addKeyIdsByAaid(record, keyIdsByAaid);
            }
            policy.accepted = new MatchCriteria[keyIdsByAaid.size()][];
            int index = 0;
            for (Map.Entry<String, List<String>> entry : keyIdsByAaid.entrySet()) {
                policy.accepted[index] = new MatchCriteria[1];
                policy.accepted[index][0] = new MatchCriteria();
                policy.accepted[index][0].aaid = new String[] { entry.getKey() };
                policy.accepted[index][0].keyIDs = entry.getValue().toArray(new String[entry.getValue().size()]);
                index += 1;
            }
        }
        return policy;
    }

    private void addKeyIdsByAaid(KeyRecord record, Map<String, List<String>> keyIdsByAaid) {
        // The first record for an AAID creates its list; each later record appends its key ID,
        // duplicates included.
        List<String> keyIds = keyIdsByAaid.get(record.getAaid());
        if (keyIds == null) {
            keyIds = new ArrayList<String>();
            keyIdsByAaid.put(record.getAaid(), keyIds);
        }
        keyIds.add(record.getKeyId());
    }

    private Gson getGson() {
        if (gson == null) {
            // HTML escaping is off, so characters such as '=' and '<' are written literally
            // instead of as unicode escapes.
            gson = (new GsonBuilder()).disableHtmlEscaping().create();
        }
        return gson;
    }
}
