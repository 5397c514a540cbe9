package com.qualevik.fido.client.sdk.core;

import com.qualevik.fido.client.sdk.model.RegistrationRequest;

/**
 * A registration request that the client makes itself (its challenge is made when it is
 * processed), or a server's registration request taken as the base of one.
 */
public class OfflineRegistrationRequest extends OfflineRequest<RegistrationRequest> {

    /**
     * @param request a server's registration request message.
     */
    public OfflineRegistrationRequest(String request) {
        super(request, true);
    }

    public OfflineRegistrationRequest(String appId, String username, String aaid) {
        this(appId, username, new String[] { aaid });
    }

    /**
     * @param aaids the accepted authenticators; none gives an open policy.
     */
    public OfflineRegistrationRequest(String appId, String username, String[] aaids) {
        RegistrationRequest[] requests = { new RegistrationRequest() };
        requests[0].header = getOperationHeader(true, appId);
        requests[0].username = username;
        if ((aaids == null) || (aaids.length == 0) || (aaids[0] == null)) {
            try {
                // Without a username the open policy needs no stored registration, so this
                // cannot fail.
                requests[0].policy = getOpenPolicy(appId, null);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        } else {
            requests[0].policy = getPolicy(aaids);
        }
        setRequest(requests);
    }
}
