package com.qualevik.fido.client.sdk.core;

/**
 * Single-shot authentication allows a fully authenticated and initialised operation to take place.
 * This object should be re-instantiated for every usage.
 */
public class SingleShotAuthenticationRequest extends SingleShotRequest<OfflineAuthenticationRequest> {

    /**
     * Private so instances come only from the factories below, each wrapping one freshly built
     * offline request.
     */
    private SingleShotAuthenticationRequest(OfflineAuthenticationRequest offlineRequest) {
        setOfflineRequest(offlineRequest);
    }

    /**
     * Create a single-shot authentication request object using the request received from the server.
     * @param serverRequest the authentication request received from the FIDO server.
     * @return a single-shot authentication request object ready for execution.
     */
    public static SingleShotAuthenticationRequest createFromServerRequest(String serverRequest) {
        // Unlike the login factories, this does not catch anything, so an exception from parsing
        // the server request reaches the caller as thrown.
        OfflineAuthenticationRequest offlineRequest = new OfflineAuthenticationRequest(serverRequest);
        SingleShotAuthenticationRequest request = new SingleShotAuthenticationRequest(offlineRequest);
        return request;
    }

    /**
     * Create a single-shot authentication request using the request received from the server. The offline request
     * will include an open policy.
     * @param serverRequest the authentication request received from the FIDO server.
     * @return a single-shot authentication request object ready for execution.
     */
    public static SingleShotAuthenticationRequest createLoginWithOpenPolicy(String serverRequest) {
        try {
            // The empty AAID array is what selects the open policy. Any failure, checked or not,
            // is rethrown unchecked, with its message appended and the original kept as the cause.
            OfflineAuthenticationRequest offlineRequest = new OfflineAuthenticationRequest(serverRequest, new String[] {});
            SingleShotAuthenticationRequest request = new SingleShotAuthenticationRequest(offlineRequest);
            return request;
        } catch (Exception e){
            throw new RuntimeException("Failed to create single-shot login with open policy: " + e.getMessage(), e);
        }
    }

    /**
     * Create a single-shot authentication request using the request received from the server, limited to the
     * supplied authenticator.
     * @param serverRequest the authentication request received from the FIDO server.
     * @param authenticatorMap the authenticator that will be offered if available.
     * @return a single-shot authentication request ready for execution.
     */
    public static SingleShotAuthenticationRequest createLoginWithAuthenticator(String serverRequest, String authenticatorMap) {
        try {
            // A single AAID string is passed, so only that authenticator can be offered. Failures
            // are wrapped the same way as in the open-policy factory.
            OfflineAuthenticationRequest offlineRequest = new OfflineAuthenticationRequest(serverRequest, authenticatorMap);
            SingleShotAuthenticationRequest request = new SingleShotAuthenticationRequest(offlineRequest);
            return request;
        } catch (Exception e){
            throw new RuntimeException("Failed to create single-shot login with authenticator: " + e.getMessage(), e);
        }
    }

    /**
     * Create a single-shot authentication request using the request received from the server, limited to the
     * supplied authenticators.
     * @param serverRequest the authentication request received from the FIDO server.
     * @param authenticatorMap the authenticators that will be offered if available.
     * @return a single-shot authentication request ready for execution.
     */
    public static SingleShotAuthenticationRequest createLoginWithAuthenticators(String serverRequest, String[] authenticatorMap) {
        try {
            // The array is handed on as given, so how null or empty arrays are handled is up to
            // the offline request. Failures are wrapped as above.
            OfflineAuthenticationRequest offlineRequest = new OfflineAuthenticationRequest(serverRequest, authenticatorMap);
            SingleShotAuthenticationRequest request = new SingleShotAuthenticationRequest(offlineRequest);
            return request;
        } catch (Exception e){
            throw new RuntimeException("Failed to create single-shot login with authenticators: " + e.getMessage(), e);
        }
    }

    /**
     * Create a single-shot authentication request for the user's account with the given application ID,
     * using all registered authenticators.
     * @param appID the application ID.
     * @param username the username for the user's account.
     * @return a single-shot authentication request ready for execution.
     */
    public static SingleShotAuthenticationRequest createUserAuthWithAllRegisteredAuthenticators(String appID, String username)
        throws Exception {
        // Here the empty array stands for all registered authenticators. These appID/username
        // factories declare Exception and pass failures through unwrapped.
        OfflineAuthenticationRequest offlineRequest = new OfflineAuthenticationRequest(appID, username, new String[] {});
        SingleShotAuthenticationRequest request = new SingleShotAuthenticationRequest(offlineRequest);
        return request;
    }

    /**
     * Create a single-shot authentication request for the user's account with the given application ID,
     * using the specified authenticator.
     * @param appID the application ID.
     * @param username the username for the user's account.
     * @param aaid the accepted authenticator.
     * @return a single-shot authentication request ready for execution.
     */
    public static SingleShotAuthenticationRequest createUserAuthWithAuthenticator(String appID, String username, String aaid)
            throws Exception {
        OfflineAuthenticationRequest offlineRequest = new OfflineAuthenticationRequest(appID, username, aaid);
        SingleShotAuthenticationRequest request = new SingleShotAuthenticationRequest(offlineRequest);
        return request;
    }

    /**
     * Create a single-shot authentication request for the user's account with the given application ID,
     * using the specified authenticators.
     * @param appID the application ID.
     * @param username the username for the user's account.
     * @param aaids the List of accepted authenticators.
     * @return a single-shot authentication request ready for execution.
     */
    public static SingleShotAuthenticationRequest createUserAuthWithAuthenticators(String appID, String username, String[] aaids)
            throws Exception {
        OfflineAuthenticationRequest offlineRequest = new OfflineAuthenticationRequest(appID, username, aaids);
        SingleShotAuthenticationRequest request = new SingleShotAuthenticationRequest(offlineRequest);
        return request;
    }

}
