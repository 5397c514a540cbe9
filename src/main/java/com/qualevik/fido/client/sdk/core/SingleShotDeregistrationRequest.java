package com.qualevik.fido.client.sdk.core;

import com.qualevik.fido.client.sdk.core.error.SdkState;
import com.qualevik.fido.client.sdk.keys.KeyRecord;
import com.qualevik.fido.client.sdk.exception.ClientException;
import com.qualevik.fido.client.sdk.model.DeregisterAuthenticator;
import com.qualevik.fido.client.sdk.model.DeregistrationRequest;
import com.qualevik.fido.client.sdk.model.Extension;
import com.qualevik.fido.client.sdk.model.Operation;
import com.qualevik.fido.client.sdk.model.OperationHeader;
import com.qualevik.fido.client.sdk.model.Version;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Single-shot deregistration allows an authenticator to be deregistered for all or a specific user.
 * This object should be re-instantiated for every usage.
 *
 */
public class SingleShotDeregistrationRequest {

    /**
     * Always exactly one request, built in the constructor. toString serialises the whole array,
     * so the JSON is a one-element array.
     */
    private DeregistrationRequest[] requests;
    /**
     * Stays null until the first extension is added.
     */
    private List<Extension> extensions;
    private Gson gson;

    /**
     * Construct a single-shot Deregistration for deregistering the specified authenticator for all
     * user accounts registered against the specified application ID.
     * @param appID the application ID / FacetID
     * @param aaid the Authenticator AAID
     * @throws Exception if a match for the specified authenticator for the specified application ID cannot be found
     */
    public SingleShotDeregistrationRequest(String appID, String aaid) throws Exception {

        //Check input parameters
        if (aaid == null) {
            // Rejected before any appID resolution or store lookup takes place.
            throw new IllegalArgumentException("aaid is null.");
        }
        
        //Set appId to be used
        String appIdToUse;
        
        // If appID is null or empty then determine the appID automatically
        if ((appID == null) || (appID.length() == 0)) {
            // A null or empty appID falls back to the facet ID of the app context. An explicit
            // value is used as given.
            appIdToUse = UafMessageUtils.getFacetId(SdkState.getInstance().getContext());
        } else {
            appIdToUse = appID;
        }
        
        requests = new DeregistrationRequest[1];
        requests[0] = new DeregistrationRequest();
        requests[0].header = createHeader(appID);
        // Throws ClientException when nothing matches, so a constructed instance always carries at
        // least one authenticator.
        requests[0].authenticators = findAuthenticators(appIdToUse, aaid);
    }

    /**
     * Construct a single-shot deregistration for deregistering the specified authenticator for the user account with
     * the specified application ID and username.
     * @param appID the application ID / FacetID
     * @param username the username
     * @param aaid the Authenticator AAID
     * @throws Exception if a match for the specified authenticator for the specified username and application ID cannot be found
     */
    public SingleShotDeregistrationRequest(String appID, String username, String aaid) throws Exception {

        //Check input parameters
        if (aaid == null) {
            throw new IllegalArgumentException("aaid is null.");
        }
        
        // Only the per-user form requires a username. The all-accounts form takes every user
        // registered under the appID and AAID.
        if (username == null) {
            throw new IllegalArgumentException("username is null.");
        }

        //Set appId to be used
        String appIdToUse;

        // If appID is null or empty then determine the appID automatically
        if ((appID == null) || (appID.length() == 0)) {
            appIdToUse = UafMessageUtils.getFacetId(SdkState.getInstance().getContext());
        } else {
            appIdToUse = appID;
        }

        requests = new DeregistrationRequest[1];
        requests[0] = new DeregistrationRequest();
        requests[0].header = createHeader(appID);
        requests[0].authenticators = findAuthenticatorsForUser(appIdToUse, username, aaid);
    }

    /**
     * Deregister the specified authenticator for all usernames associated with the specified appID
     * @param appID the application ID / Facet ID
     * @param aaid the AAID
     * @return the SingeShotDeregistrationRequest
     * @throws Exception if a match for the specified authenticator for the specified application ID cannot be found
     */
    public static SingleShotDeregistrationRequest createWithAuthenticatorForAllAccounts(String appID, String aaid)
            throws Exception {
        return new SingleShotDeregistrationRequest(appID, aaid);
    }

    /**
     * Deregister the specified authenticator for the specified username and appID
     * @param appID the application ID / Facet ID
     * @param username the username
     * @param aaid the AAID
     * @return the SingeShotDeregistrationRequest
     * @throws Exception if a match for the specified authenticator cannot be found
     */
    public static SingleShotDeregistrationRequest createWithAuthenticatorForSingleAccount(String appID, String username,
            String aaid) throws Exception {
        return new SingleShotDeregistrationRequest(appID, username, aaid);
    }

    /**
     * Add an extension which will be passed to the FIDO server as part of the deregistration request.
     * @param id the name/id of the extension
     * @param data the data as a string
     * @return this instance
     */
    public SingleShotDeregistrationRequest addExtension(String id, String data) {
        return addExtension(id, data, false);
    }

    /**
     * Add an extension which will be passed to the FIDO server as part of the deregistration request.
     * @param id the name/id of the extension
     * @param data the data as a string
     * @param fail_if_unknown should failure be returned by the FIDO server if it does not recognise the extension. If unsure set to false.
     * @return this instance
     */
    public SingleShotDeregistrationRequest addExtension(String id, String data, boolean fail_if_unknown) {
        
        if (id == null) {
            throw new IllegalArgumentException("id is null.");
        }
        
        if (data == null) {
            throw new IllegalArgumentException("data is null.");
        }
        
        // Created lazily. Extensions are appended in call order, and duplicate ids are kept rather
        // than merged.
        if (extensions == null) {
            extensions = new ArrayList<Extension>();
        }
        
        Extension ext = new Extension();
        ext.id = id;
        ext.data = data;
        ext.fail_if_unknown = fail_if_unknown;
        extensions.add(ext);
        
        return this;
    }
    
	@Override
	public String toString() {

        //Add the extensions to the deregistration request
        if (extensions != null) {
            // Overwrites the header extensions on every call. Repeated calls give the same output,
            // and extensions added afterwards appear in the next call.
            requests[0].header.exts = extensions.toArray(new Extension[extensions.size()]);
        }

		return getGson().toJson(requests);
	}

    private DeregisterAuthenticator[] findAuthenticators(String appID, String aaid) throws ClientException {
        KeyRecord[] r = SdkState.getInstance().getSettings().findByAaidAndAppId(aaid, appID);
        // A null result and an empty result from the store are treated alike.
        if ((r == null) || (r.length == 0)){
            throw new ClientException("No registrations found for AAID: " + aaid + " and appID: " + appID);
        } else {
            return toDeregisterAuthenticators(r);
        }
    }

    private DeregisterAuthenticator[] findAuthenticatorsForUser(String appID, String username, String aaid)
    		throws ClientException {
        KeyRecord[] r = SdkState.getInstance().getSettings().findByAaidAppIdAndUsername(aaid, appID, username);
        if ((r == null) || (r.length == 0)){
            throw new ClientException("No registrations found for AAID: " + aaid + ", appID: " + appID + " and username: " + username);
        } else {
            return toDeregisterAuthenticators(r);
        }
    }

    /**
     * Produces one entry per record, in store order, carrying only the AAID and key ID.
     */
    private DeregisterAuthenticator[] toDeregisterAuthenticators(KeyRecord[] records) {
        List<DeregisterAuthenticator> dereg = new ArrayList<DeregisterAuthenticator>();
        for (KeyRecord r : records) {
            DeregisterAuthenticator d = new DeregisterAuthenticator();
            d.aaid = r.getAaid();
            d.keyID = r.getKeyId();
            dereg.add(d);
        }
        return dereg.toArray(new DeregisterAuthenticator[dereg.size()]);
    }

    private OperationHeader createHeader(String appID) {
        OperationHeader header = new OperationHeader();
        header.op = Operation.Dereg;
        // Deregistration messages are always built as UAF protocol version 1.0.
        header.upv = new Version(1, 0);
        header.appID  = appID;
        return header;
    }

    private Gson getGson() {
        if (gson == null) {
            gson = new GsonBuilder().disableHtmlEscaping().create();
        }
        return gson;
    }
}
