package com.qualevik.fido.client.sdk.core;

import com.qualevik.fido.client.sdk.core.error.SdkState;
import com.qualevik.fido.client.sdk.deregistration.DeregistrationException;
import com.qualevik.fido.client.sdk.keys.KeyRecord;
import com.qualevik.fido.client.sdk.model.AuthenticationRequest;
import com.qualevik.fido.client.sdk.model.MatchCriteria;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;

public class OfflineAuthenticationRequest extends OfflineRequest<AuthenticationRequest> {

    /**
     * An authentication request.
     * 
     * @param request
     *            Offline authentication request message.
     */
    public OfflineAuthenticationRequest(String request) {
        // Validates the message as an authentication request; registration messages are rejected.
        super(request, false);
    }

    /**
     * Constructor used when the application ID is known and there is no username.
     *
     * @see OfflineAuthenticationRequest
     * 
     * @param appId
     *            The app ID such as https://app.example/appID
     * @param aaid
     *            The authenticator AAID.
     */
    public OfflineAuthenticationRequest(String appId, String aaid) throws Exception {
        this(appId, null, new String[] { aaid });
    }

    /**
     * Constructor used when the application ID is known and there is no username.
     *
     * @see OfflineAuthenticationRequest
     * 
     * @param appId
     *            The app ID such as https://app.example/appID
     * @param aaids
     *            The authenticator AAIDs.
     */
    public OfflineAuthenticationRequest(String appId, String[] aaids) throws Exception {
        this(appId, null, aaids);
    }

    /**
     * Constructor used when the application ID and the username are known. When the username is set the
     * policy is updated with the key IDs for this user.
     *
     * @see OfflineAuthenticationRequest
     * 
     * @param appId
     *            The app ID such as https://app.example/appID
     * @param username
     *            Username this offline request is for.
     * @param aaid
     *            The authenticator AAID.
     */
    public OfflineAuthenticationRequest(String appId, String username, String aaid) throws Exception {
        this(appId, username, new String[] { aaid });
    }   

    /**
     * Constructor used when the application ID and the username are known. When the username is set the
     * policy is updated with the key IDs for this user.
     *
     * @param appId
     *            The app ID such as https://app.example/appID
     * @param username
     *            Username this offline request is for.
     * @param aaids
     *            The authenticator AAIDs. If none is given an open policy is used.
     * @see OfflineAuthenticationRequest
     */
    public OfflineAuthenticationRequest(String appId, String username, String[] aaids) throws Exception {
        // Only the first element is checked. An array such as {aaid, null} builds a specific
        // policy that includes a null AAID.
        boolean openPolicy = ((aaids == null) || (aaids.length == 0) || (aaids[0] == null));
        AuthenticationRequest[] requests = { new AuthenticationRequest() };
        requests[0].header = getOperationHeader(false, appId);
        // With a username, the open policy already lists every key ID per AAID.
        // applyRegisteredKeyIds then cuts each entry down to one key ID. An empty username still
        // takes the open-policy lookup path but skips that cut.
        requests[0].policy = (openPolicy ? getOpenPolicy(appId, username) : getPolicy(aaids));
        if ((username != null) && (username.length() > 0)) {
            applyRegisteredKeyIds(requests[0], username);
        }
        setRequest(requests);

    }

    /**
     * Each accepted entry must name an AAID with at least one stored registration for this app and
     * user. The first one without a registration throws DeregistrationException, and no partial
     * request is set.
     */
    private void applyRegisteredKeyIds(AuthenticationRequest request, String username) throws Exception {

        for (MatchCriteria[] temp : request.policy.accepted) {
            // An empty or null app ID in the header falls back to the facet ID for the lookup, but
            // the header itself keeps the value it was given.
            String appId = (request.header.appID != null) && (request.header.appID.length() != 0)
                    ? request.header.appID
                    : UafMessageUtils.getFacetId(SdkState.getInstance().getContext());
            KeyRecord[] records =
                    SdkState.getInstance().getSettings()
                            .findByAaidAppIdAndUsername(temp[0].aaid[0], appId, username);
            if ((records == null) || (records.length == 0)) {
                throw new DeregistrationException("No registration found for AAID: " + temp[0].aaid[0]
                        + ", appID: " + request.header.appID + " and username: " + username);
            }

            // Only the key ID of the first matching registration is used.
            temp[0].keyIDs = new String[1];
            temp[0].keyIDs[0] = records[0].getKeyId();
        }
    }
}
