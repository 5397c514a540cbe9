package com.qualevik.fido.client.sdk.ui;

import com.qualevik.fido.client.sdk.config.AuthenticatorStore;

import com.qualevik.sdk.authenticator.Authenticator;

import java.util.ArrayList;
import java.util.List;

public class AuthenticatorSet  {
	
	final String[] aaids;
	
	/**
	 * aaids may be null; every accessor then treats the set as empty: zero factors, no
	 * descriptors, no matches.
	 */
	AuthenticatorSet(String[] aaids) {
		this.aaids = aaids;
	}

	public List<AuthenticatorDescriptor> getAuthenticatorInfoList() {
		List<AuthenticatorDescriptor> authenticatorInfoList = new ArrayList<>();
		if (aaids != null) {
			for (int authIndex = 0; authIndex < getNumberOfFactors(); authIndex++) {
				authenticatorInfoList.add(getAuthenticatorInfo(authIndex));
			}
		}
		return authenticatorInfoList;
	}

	public boolean isMultiFactor() {
		return aaids != null && aaids.length > 1;
	}

	public boolean containsAaid(String aaid) {
		if (aaids != null) {
			for (int authIndex = 0; authIndex < getNumberOfFactors(); authIndex++) {
				// equals is called on the argument, so aaid must be non-null whenever the set has
				// entries.
				if (aaid.equals(aaids[authIndex])) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean containsFactor(Authenticator.Factor factor) {
		if (aaids != null) {
			for (int authIndex = 0; authIndex < getNumberOfFactors(); authIndex++) {
				// Each pass builds a new descriptor from the registry; factors are compared by
				// identity.
				if (factor == getAuthenticatorInfo(authIndex).getFactor()) {
					return true;
				}
			}
		}
		return false;
	}

	public int getNumberOfFactors() {

		if (aaids == null) {
			return 0;
		}

		return aaids.length;
	}

	/**
	 * Returns the authenticator information object for the ith authenticator,
	 * or null if the set holds no AAIDs.
	 * <p>
	 * Throws
	 * {@link IndexOutOfBoundsException IndexOutOfBoundsException}
	 * if index is negative and {@link ArrayIndexOutOfBoundsException ArrayIndexOutOfBoundsException}
	 * if index is not less than the number of authenticators returned by {@link #getNumberOfFactors() getNumberOfFactors()}.
	 *
	 * @param index  the instance index (zero based)
	 * @return the i'th authenticator information object
	 * @throws IndexOutOfBoundsException
	 * @throws ArrayIndexOutOfBoundsException
	 */
	public AuthenticatorDescriptor getAuthenticatorInfo(int index) {

		if (aaids == null) {
			return null;
		}

		if (index < 0) {
			throw new IndexOutOfBoundsException("negative authenticator index value: " + index);
		}

		if ((index >= aaids.length) || (index < 0)) {
			throw new ArrayIndexOutOfBoundsException("Authenticator index out of bounds. Supplied value: " + index + ". Number of authenticators in group: " + aaids.length);
		}

		// A new descriptor is made on every call, wrapping whatever the registry returns for this
		// AAID.
		return new AuthenticatorDescriptor(AuthenticatorStore.getInstance().getAuthenticator(aaids[index]));
	}

}
