/*
 * Lets the user pick one authenticator set. With a single set it answers at once; otherwise it
 * sends the sets as JSON AAID arrays to ChooseAuthenticatorActivity and keeps the callback. The
 * host must forward onActivityResult to processActivityResult, which turns the chosen AAIDs back
 * into metadata, reports the outcome and then drops the callback.
 */
package com.qualevik.fido.client.sdk.ui;

import com.qualevik.fido.client.sdk.config.AuthenticatorStore;

import android.app.Activity;
import android.content.Intent;

import com.qualevik.fido.client.sdk.core.IChooseAuthenticator;
import com.qualevik.fido.client.sdk.core.IChooseAuthenticatorCallback;
import com.qualevik.fido.client.sdk.core.error.SdkState;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fidosdklib.R;
import com.google.gson.Gson;

public class AuthenticatorChooser extends AbstractFidoSdkUI implements IChooseAuthenticator {
	
	private Gson gson = new Gson();
	IChooseAuthenticatorCallback callback;
	
	public AuthenticatorChooser(Activity activity, int requestCode) {
		
		super(activity, requestCode);
		
	}
	
	/**
	 * Keeps the nesting, e.g. sets [[A,B],[C]] become [[aaidA,aaidB],[aaidC]].
	 */
	private String[][] toAaidSets(Authenticator[][] authenticatorSets) {
		String[][] aaidSets = new String[authenticatorSets.length][];
		for (int i=0; i<authenticatorSets.length; i++) {
			aaidSets[i] = new String[authenticatorSets[i].length];
            for (int j=0; j<authenticatorSets[i].length; j++) {
            	aaidSets[i][j] = authenticatorSets[i][j].getAaid();
            }
		}
		return aaidSets;
	}
	
	/**
	 * Resolves each AAID through AuthenticatorStore, keeping the order.
	 */
	private Authenticator[] toAuthenticators(String[] aaidSet) {
		Authenticator[] authenticators = new Authenticator[aaidSet.length];
		for (int i=0; i<aaidSet.length; i++) {
			authenticators[i] = AuthenticatorStore.getInstance().getAuthenticator(aaidSet[i]);
		}
		return authenticators;
	}

	@Override
	public void chooseAuthenticator(Authenticator[][] authenticatorSets, IChooseAuthenticatorCallback callback) {
		
		// Returns without calling the callback, so the caller gets no answer.
		if (!isInitialised()) {
			return;
		}
		
		// A single set needs no choice, so no screen is shown; an empty array is not special-cased
		// and still opens the chooser.
		if (authenticatorSets.length == 1) {
			Authenticator[] authenticatorSet = authenticatorSets[0];
			callback.onChooseAuthenticatorComplete(authenticatorSet);
			return;
		}
		//Start activity with a list view showing the registered user authenticator set
		Intent intent = new Intent(getActivity(), ChooseAuthenticatorActivity.class);
		
		String[][] aaidSets = toAaidSets(authenticatorSets);
		 intent.putExtra("authenticatorSets", gson.toJson(aaidSets));
	    getActivity().startActivityForResult(intent, getRequestCode());
	    
	    // Kept for processActivityResult, which delivers the user's choice.
	    this.callback = callback;
	}

	@Override
	public void processActivityResult(int requestCode, int resultCode, Intent data) {
		
		// No choice is pending.
		if (callback == null) {
			return;
		}
		
		// Results for other request codes are ignored and the callback stays pending.
		if (requestCode == getRequestCode()) {
			switch (resultCode) {
			
			case Activity.RESULT_OK: {
				String[] aaidSet = data.getStringArrayExtra("chosenAuthenticatorSet");
				if (aaidSet == null) {
					callback.onChooseAuthenticatorComplete((Authenticator[])null);
				} else {
					callback.onChooseAuthenticatorComplete(toAuthenticators(aaidSet));
				}
				// Cleared so the callback fires at most once per chooseAuthenticator call.
				callback = null;
				break;
			}
			
			case Activity.RESULT_CANCELED: {
				if (callback != null) {
					callback.onChooseAuthenticatorFailed(SdkState.getInstance().getContext().getString(R.string.ui_activity_unexpected_cancel));
				}
				callback = null;
				break;
			}
			
			// Other result codes drop the callback without notifying it.
			default: {
				callback = null;
				break;
			}
			
			}
		}
	}

	/**
	 * Intentionally does nothing in this chooser.
	 */
	@Override
	public void onPagedUIAuthenticatorsReady(PagedUIAuthenticators pagedUIAuthenticators) {

	}
}
