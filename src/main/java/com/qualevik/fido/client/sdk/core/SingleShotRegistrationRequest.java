package com.qualevik.fido.client.sdk.core;

/**
 * Single-shot registration allows a fully authenticated and initialised operation to take place.
 * This object should be re-instantiated for every usage.
 */
public class SingleShotRegistrationRequest extends SingleShotRequest<OfflineRegistrationRequest>{

	/**
	 * Private so instances come only from the factories below, each wrapping a new offline
	 * request.
	 */
	private SingleShotRegistrationRequest(OfflineRegistrationRequest offlineRequest) {
        setOfflineRequest(offlineRequest);
    }

    /**
     * Create a single-shot registration request for the specified user and app ID using the specified authenticator.
     * @param appID the application or facet ID
     * @param username the username
     * @param aaid the authenticator AAID
     * @return the SingleShotRegistrationRequest
     */
    public static SingleShotRegistrationRequest createWithAuthenticator(String appID, String username, String aaid) {

        OfflineRegistrationRequest offlineRequest = new OfflineRegistrationRequest(appID, username, aaid);
        SingleShotRegistrationRequest request = new SingleShotRegistrationRequest(offlineRequest);
        return request;
    }

    /**
     * Create a single-shot registration request with an open policy.
     * @param appID the application or facet ID
     * @param username the username
     * @return the SingleShotRegistrationRequest
     */
    public static SingleShotRegistrationRequest createWithOpenPolicy(String appID, String username) {

        // The empty AAID array is what gives the open policy.
        OfflineRegistrationRequest offlineRequest = new OfflineRegistrationRequest(appID, username, new String[] {});
        SingleShotRegistrationRequest request = new SingleShotRegistrationRequest(offlineRequest);
        return request;
    }

    /**
     * Create a single-shot registration request with the list of accepted authenticators for the app ID and username provided.
     * @param appID the application or facet ID
     * @param username the username
     * @param aaids the list of accepted authenticators
     * @return the SingleShotRegistrationRequest
     */
    public static SingleShotRegistrationRequest createWithAuthenticators(String appID, String username, String[] aaids) {

        // The array is passed through as given. None of these registration factories catch
        // exceptions, unlike the authentication login factories.
        OfflineRegistrationRequest offlineRequest = new OfflineRegistrationRequest(appID, username, aaids);
        SingleShotRegistrationRequest request = new SingleShotRegistrationRequest(offlineRequest);
        return request;
    }

    /**
     * Create a single-shot registration request using the request received from the server.
     * @param serverRequest the registration request received from the server
     * @return  the SingleShotRegistrationRequest
     */
    public static SingleShotRegistrationRequest createFromServerRequest(String serverRequest) {

        // Exceptions from parsing the server request propagate unchanged.
        OfflineRegistrationRequest offlineRequest = new OfflineRegistrationRequest(serverRequest);
        SingleShotRegistrationRequest request = new SingleShotRegistrationRequest(offlineRequest);
        return request;
    }

}
