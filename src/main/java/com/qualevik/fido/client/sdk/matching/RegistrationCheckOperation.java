/*
 * Finds, for a user and app ID, the registration records of the authenticators a registration
 * policy selects, either synchronously or on a background task. buildAuthenticatorSets parses the
 * policy, replaces an empty app ID with the facet ID, asks the session's selector for matching
 * groups and maps them with matchSets into registration records. getRegistrations flattens those
 * sets to one record per AAID, and checkForRegistrations runs it on an AsyncTask, storing the
 * array in a field that reportResult hands to the callback on the main thread. The synchronous
 * methods throw UafProcessingException, which is unchecked, when the SDK is inactive or an
 * authenticator is absent.
 */
package com.qualevik.fido.client.sdk.matching;

import android.os.AsyncTask;

import com.qualevik.fido.client.sdk.config.AuthenticatorStore;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IUafCheckForRegistrationsCallback;
import com.qualevik.fido.client.sdk.core.IUafClientOperation;
import com.qualevik.fido.client.sdk.core.error.SdkState;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.extension.SettingsHolder;
import com.qualevik.fido.client.sdk.log.Logger;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.AuthenticatorReg;
import com.qualevik.fido.client.sdk.model.Policy;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RegistrationCheckOperation implements IUafClientOperation, RegistrationCheckApi {

    /**
     * Guards against overlapping checks; set when a task starts and cleared when it reports or is
     * cancelled.
     */
    private boolean checkRunning = false;
    private RegistrationCheckTask task;
    private IUafCheckForRegistrationsCallback callback;
    /**
     * Written by the worker thread in runCheck and read by reportResult after the task completes.
     */
    private AuthenticatorReg[] registrations;

    protected class RegistrationCheckTask extends AsyncTask<Void, Void, Error> {

        private final String policy;
        private final String username;
        private String appId;

        RegistrationCheckTask(String policy, String username, String appId) {
            this.policy = policy;
            this.username = username;
            this.appId = appId;
        }

        @Override
        protected Error doInBackground(Void... params) {
            return runCheck(params);
        }

        protected Error runCheck(Void... params) {
            try {
                // Reuses the synchronous path, so SDK-state and selection errors arrive here as
                // exceptions and are turned into error codes below.
                registrations = getRegistrations(policy, username, appId);
            }
            catch (UafProcessingException e) {
                Logger.error("Check UAF policy failed. Error: [" + e.getError() + "]");
                return e.getError();
            }
            catch (Throwable th) {
                Logger.error("Exception thrown during check UAF policy");
                Logger.error(Logger.stackTraceToString(th));
                return Error.UNEXPECTED_ERROR;
            }
            return Error.NO_ERROR;
        }

        @Override
        protected void onPostExecute(Error result) {
            reportResult(result);
        }

        protected void reportResult(Error result) {
            // Cleared first so the callback may start another check.
            checkRunning = false;
            Logger.debug("Check for registrations post execute");
            if (result.getCode() == 0) {
                Logger.debug("***********************************");
                Logger.debug("SDK CHECK FOR REGISTRATION COMPLETE");
                Logger.debug("***********************************");
                // A zero code counts as success and hands over the array stored by runCheck.
                callback.onUafCheckForRegistrationsComplete(registrations);
            } else {
                Logger.error("Check for registrations error. Code: " + result.getCode() + ". Message: " + result
                        .getMessage());
                callback.onUafCheckForRegistrationsFailed(result.getCode(), result.getMessage());
            }
        }

        @Override
        protected void onCancelled() {
            // Cancellation resets the task and flag without calling either callback method.
            task = null;
            checkRunning = false;
        }
    }

    @Override
    public void checkForRegistrations(String policy, String username, String appId,
            IUafCheckForRegistrationsCallback callback) {
        Logger.debug("********************************");
        Logger.debug("SDK CHECK FOR REGISTRATION START");
        Logger.debug("********************************");

        // While a task runs, further calls are ignored and their callbacks are never invoked.
        if (!checkRunning) {
            Logger.debug("Async task not running, go ahead...");
            // A null callback throws; a null policy, null username or empty username fails through
            // the callback. A null app ID is accepted and later replaced by the facet ID.
            if (!validateCheckArgs(policy, username, appId, callback)) {
                return;
            }

            if (!SdkState.getInstance().isActive()) {
                callback.onUafCheckForRegistrationsFailed(Error.SDK_NOT_INITIALISED.getCode(),
                        Error.SDK_NOT_INITIALISED.getMessage());
                return;
            }

            checkRunning = true;
            this.callback = callback;

            task = new RegistrationCheckTask(policy, username, appId);
            task.execute();
        } else {
            Logger.debug("Async task running, do nothing.");
        }
    }

    @Override
    public AuthenticatorReg[] getRegistrations(String policy, String username, String appId) {
        if (!SdkState.getInstance().isActive()) {
            throw new UafProcessingException(Error.SDK_NOT_INITIALISED);
        }
        // Settings are initialised without request extensions, since this path has no UAF request
        // header.
        SettingsHolder.initialize(null);
        AuthenticatorReg[][] sets = buildAuthenticatorSets(policy, username, appId);
        List<AuthenticatorReg> uniqueRegistrations = deduplicateByAaid(sets);
        // HashMap values have no defined order, so the result order does not follow the policy's
        // group order.
        return uniqueRegistrations.toArray(new AuthenticatorReg[uniqueRegistrations.size()]);
    }

    @Override
    public boolean isRegistered2(String aaid, String username, String appId) {
        if (!SdkState.getInstance().isActive()) {
            throw new UafProcessingException(Error.SDK_NOT_INITIALISED);
        }

        // Only the store entry for this AAID is looked up; no policy selection takes part.
        Authenticator authenticator = AuthenticatorStore.getInstance().getAuthenticator(aaid);
        if (authenticator == null) {
            Logger.error("Authenticator with AAID: " + aaid + " is not present on the device");
            throw new UafProcessingException(Error.NO_SUITABLE_AUTHENTICATOR);
        }

        // A single set holding a single authenticator lets matchSets serve one lookup; the answer
        // is read back from position [0][0].
        Authenticator[][] authenticatorSets = new Authenticator[1][1];
        authenticatorSets[0][0] = authenticator;

        if (appId == null || appId.length() == 0) {
            appId = UafMessageUtils.getFacetId(SdkState.getInstance().getContext());
            Logger.debug("appId is null. Set to facet ID: " + appId);
        }

        AuthenticatorReg[][] result = SdkState.getInstance().getSession().matchSets(authenticatorSets, username, appId);
        return result[0][0].isRegistered();
    }

    @Override
    public AuthenticatorReg[][] getRegistrationSets(String policy, String username, String appId) {
        if (!SdkState.getInstance().isActive()) {
            throw new UafProcessingException(Error.SDK_NOT_INITIALISED);
        }
        SettingsHolder.initialize(null);
        // Same as getRegistrations but returns the sets grouped as matched, keeping any repeated
        // AAIDs.
        return buildAuthenticatorSets(policy, username, appId);
    }

    @Override
    public boolean isAuthenticatorEnabled(String aaid) {
        if (!SdkState.getInstance().isActive()) {
            throw new UafProcessingException(Error.SDK_NOT_INITIALISED);
        }

        // An AAID unknown to the store is an error rather than false; a known one counts as
        // enabled only when the store marks it built in.
        if (AuthenticatorStore.getInstance().getEntry(aaid) == null) {
            Logger.error("Authenticator with AAID: " + aaid + " is not present on the device");
            throw new UafProcessingException(Error.NO_SUITABLE_AUTHENTICATOR);
        }
        return AuthenticatorStore.getInstance().isBuiltIn(aaid);
    }

    private boolean validateCheckArgs(String policy, String username, String appId,
            IUafCheckForRegistrationsCallback callback) {
        // Checks run in order, so only the first problem is reported; a null callback cannot be
        // reported to and throws instead.
        if (callback == null) {
            throw new NullPointerException("checkForRegistrationsCallback is null");
        }

        if (policy == null) {
            callback.onUafCheckForRegistrationsFailed(Error.UNEXPECTED_ERROR.getCode(),
                    "registrationPolicy is null.");
            return false;
        }

        if (username == null) {
            callback.onUafCheckForRegistrationsFailed(Error.UNEXPECTED_ERROR.getCode(),
                    "username is null.");
            return false;
        }

        if (username.length() == 0) {
            callback.onUafCheckForRegistrationsFailed(Error.UNEXPECTED_ERROR.getCode(),
                    "username is empty.");
            return false;
        }
        return true;
    }

    protected AuthenticatorReg[][] buildAuthenticatorSets(String policy, String username, String appId) {

        Logger.debug("Get authenticator sets. Policy: " + policy + ". Username: " + username + ". AppID: " + appId);

        Policy parsedPolicy = UafMessageUtils.validateUafPolicy(policy);

        if (appId == null || appId.length() == 0) {
            appId = UafMessageUtils.getFacetId(SdkState.getInstance().getContext());
            Logger.debug("appId is null. Set to facet ID: " + appId);
        }
        AuthenticatorSelector authSelector = SdkState.getInstance().getSession();
        // No authenticator filter or context is passed here, unlike the policy check, which
        // forwards the caller's filter.
        PolicyMatches matches = authSelector.selectAuthenticators(AuthenticatorStore.getInstance().getAuthenticators(),
                parsedPolicy, appId, null, null);

        // Each inner array is one group from the matches, and matchSets receives the groups as
        // they are.
        Authenticator[][] filteredMatches = matches.getAuthenticatorsByMatch();
        AuthenticatorReg[][] regsets = authSelector.matchSets(filteredMatches, username, appId);

        return regsets;
    }

    /**
     * Keeps the first record seen per AAID, scanning sets in order: for sets [[A1, B], [A2, C]]
     * where A1 and A2 share AAID A, the result holds A1, B and C in unspecified order. An empty
     * input gives an empty list.
     */
    protected List<AuthenticatorReg> deduplicateByAaid(AuthenticatorReg[][] authenticatorSets) {
        Map<String, AuthenticatorReg> uniqueRegistrationByAaid = new HashMap<>();

        for (AuthenticatorReg[] set : authenticatorSets) {
            for (AuthenticatorReg reg : set) {
                if (!uniqueRegistrationByAaid.containsKey(reg.getAaid())) {
                    uniqueRegistrationByAaid.put(reg.getAaid(), reg);
                }
            }
        }

        return new ArrayList<>(uniqueRegistrationByAaid.values());
    }
}
