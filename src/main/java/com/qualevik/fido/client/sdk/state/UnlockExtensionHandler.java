/*
 * Processes server-sent unlock extensions during an authentication request. provideBundle selects
 * matching entries from the shared extension registry, parses each ID into an AAID and a key ID,
 * and passes the entry's string value as the unlock random to processUnlockRequest. setForceUnlock
 * switches between two modes. Plain unlock acts only on locked authenticators and bumps the key's
 * unlock counter. Force unlock acts regardless of lock state and adds the AAID to the request's
 * denied IDs. No bundle is produced; the work is done through side effects.
 */
package com.qualevik.fido.client.sdk.state;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.authenticator.AuthenticationRequestParams;
import com.qualevik.fido.client.sdk.authenticator.AuthenticatorSet;
import com.qualevik.fido.client.sdk.authenticator.SdkAuthenticatorWrapper;
import com.qualevik.fido.client.sdk.authenticator.UafClient;
import com.qualevik.fido.client.sdk.authenticator.UafSession;
import com.qualevik.fido.client.sdk.config.AuthenticatorStore;
import com.qualevik.fido.client.sdk.core.IFidoSdk;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.error.SdkState;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.extension.ExtensionProvider;
import com.qualevik.fido.client.sdk.extension.ExtensionRegistry;
import com.qualevik.fido.client.sdk.extension.SettingsHolder;
import com.qualevik.fido.client.sdk.keys.KeyRecord;
import com.qualevik.fido.client.sdk.log.Logger;
import com.qualevik.sdk.authenticator.Authenticator;

public class UnlockExtensionHandler implements ExtensionProvider {

    private ExtensionRegistry extensionStore = SettingsHolder.getSettings();
    private String unlockKeyword = "unlock";
    private boolean forceUnlock = false;
    
    /**
     * The keyword chooses which extension IDs the next provideBundle call matches, so set this
     * beforehand; it stays in effect for later calls.
     */
    public void setForceUnlock(boolean forceUnlock) {
    	this.forceUnlock  = forceUnlock;
    	if (forceUnlock) {
    	    unlockKeyword = "forceUnlock";
    	} else {
    	    unlockKeyword = "unlock";
    	}    	
    }

    @Override
    public Bundle provideBundle(UafSession UafSession) {
        // Extract unlock extensions from the extension store and process them
        String vendor = "com.qualevik".replace(".", "\\.");
        String extensionId;
        String aaid;
        String keyId;
        String random;

        // unlock server extension ID format: com.qualevik.AAID.KEYID.<unlock keyword>
        // Match unlock extensions which have the correct format
        String pattern = "^" + vendor + "\\..*\\..*\\." + unlockKeyword;
        Bundle extensions = extensionStore.getMatchingBundle(pattern);

        for(String key : extensions.keySet()) {
            extensionId = key;
            // Example: com.qualevik.ABCD#0001.k1.unlock splits into five tokens, giving AAID
            // ABCD#0001 and key ID k1. An AAID or key ID containing a dot yields more tokens and
            // fails the whole request with a protocol error.
            String[] tokens = extensionId.split("\\.");
            if (tokens.length != 5) {
                Logger.error("Invalid unlock extension ID: " + extensionId);
                throw new UafProcessingException(Error.PROTOCOL_ERROR);
            }
            aaid = tokens[2];
            keyId = tokens[3];
            random = extensions.getString(extensionId);
            // The cast requires the session to be AuthenticationRequestParams. An exception for
            // one entry stops the loop, but unlocks already done for earlier entries stay in
            // place.
            processUnlockRequest(aaid, keyId, random, (AuthenticationRequestParams) UafSession);
        }
        return null;
    }

    private void processUnlockRequest(String aaid, String keyId, String random, AuthenticationRequestParams authArgs) {
        
        Logger.debug("Process unlock request. AAID: " + aaid + ", Key ID: " + keyId + ", Random: " + random + ", Force unlock: " + forceUnlock);

        // Verify authenticator is non-ADoS embedded.
        UafClient.ClientType authenticatorType = AuthenticatorStore.getInstance().getAuthenticatorType(aaid);
        if (authenticatorType == null) {
            Logger.error("Authenticator corresponding to server unlock extension not found. AAID: " + aaid + ". Key ID: " + keyId);
            throw new UafProcessingException(Error.UNEXPECTED_ERROR);
        }
        if (authenticatorType != UafClient.ClientType.Embedded) {
            Logger.error("Authenticator corresponding to server unlock extension must be a non-ADoS embedded authenticator. AAID: " + aaid + ". Key ID: " + keyId);
            throw new UafProcessingException(Error.UNEXPECTED_ERROR);
        }
        
        // When UI is operating in Standard mode, suppress forceUnlock for Authenticators that are not used
        if (forceUnlock && (SdkState.getInstance().getAuthenticatorChoiceUi() == IFidoSdk.AuthenticatorChoiceUI.Standard)) {
        	boolean matchFound = false;
        	if (authArgs.authenticatorSets != null) {
        		for (AuthenticatorSet authenticatorSet : authArgs.authenticatorSets) {
        			String[] aaids = authenticatorSet.getAaids();
        			for (String a : aaids) {
        				if (a.equals(aaid)) {
        					matchFound = true;
        				}
        			}
        		}
        	}
        	if (!matchFound) {
        		return;
        	}        		        		
        }

        SdkAuthenticatorWrapper authenticator = (SdkAuthenticatorWrapper) AuthenticatorStore.getInstance().getRecord(aaid);

        // Don't process unlock requests for authenticators which are not locked
        if ((!forceUnlock) && (authenticator.getSdkAuthenticator().getLockState() == Authenticator.Lock.UNLOCKED)) {
            Logger.debug("Authenticator with AAID: " + aaid + " is not locked. Unlock request ignored.");
            return;
        }

        // Lookup server registration to make sure unlock request is for a valid user
        KeyRecord searchResult = SdkState.getInstance().getSettings().findByKeyIdAndAaid(aaid, keyId);
        // A missing key aborts with an error in both modes.
        if (searchResult == null) {
            Logger.error("Key corresponding to server unlock extension not found. AAID: " + aaid + ". Key ID: " + keyId);
            throw new UafProcessingException(Error.UNEXPECTED_ERROR);
        }
        KeyRecord registration = searchResult;

        boolean unlockSuccessful = false;
        try {
            unlockSuccessful = authenticator.getSdkAuthenticator().unlock(random);
        } catch (Exception e) {
            Logger.error("Failed to unlock authenticator with AAID: " + aaid + ".");
            Logger.error(Logger.stackTraceToString(e));
            throw new UafProcessingException(Error.UNEXPECTED_ERROR);
        }

        // Check if request was duplicate random value
        if (! unlockSuccessful) {
            Logger.debug("Duplicate unlock request made for : " + aaid + ". Unlock request ignored.");
            return;
        }

        // Forced unlocks leave the counter untouched and instead mark the AAID as denied for this
        // request; deniedIds must already be non-null.
        if (!forceUnlock) {
            // update usage counters
            registration.setUnlockCounter(registration.getUnlockCounter() + 1);
            SdkState.getInstance().getSettings().update(registration);
            Logger.debug("Unlock counter updated.");
        } else {
        	// For forceUnlock, add this aaid to the request's denied IDs collection.
        	authArgs.deniedIds.add(aaid);
        }

        Logger.debug("Unlock request succeeded.");
    }

}
