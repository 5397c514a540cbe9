/*
 * Keeps one process-wide map from AAID to the binding of an authenticator and the client that
 * hosts it, shared through getInstance. addEntry fills the map and creates it on first use; every
 * lookup goes through getEntry or the map's values. So after clear, or before any add, all of them
 * return null rather than an empty result. Query methods unwrap a binding to its authenticator
 * record, its Authenticator model or its client type, and isBuiltIn treats Embedded and ADoS
 * clients alike.
 */
package com.qualevik.fido.client.sdk.config;

import com.qualevik.fido.client.sdk.authenticator.AuthenticatorWrapper;
import com.qualevik.fido.client.sdk.authenticator.ClientAuthenticatorBinding;
import com.qualevik.fido.client.sdk.authenticator.UafClient;
import com.qualevik.fido.client.sdk.model.Authenticator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthenticatorStore {
	
	private static AuthenticatorStore instance = new AuthenticatorStore();
	/**
	 * Keyed by the AAID of the binding's authenticator, so each AAID holds at most one binding.
	 */
	private Map<String, ClientAuthenticatorBinding> entriesByAaid = null;

	private AuthenticatorStore() {
	}
	
	public static AuthenticatorStore getInstance() {

		if (instance == null) {
			synchronized (AuthenticatorStore.class) {
				if (instance == null) {
					instance = new AuthenticatorStore();
				}
			}
		}
		return instance;
	}

	public void clear() {
		entriesByAaid = null;
	}

	/**
	 * Returns null, not an empty array, when the map is null; otherwise one element per binding,
	 * in the map's iteration order, which HashMap leaves unspecified.
	 */
	public Authenticator[] getAuthenticators() {
		Authenticator[] auths = null;
		if (entriesByAaid != null) {
			Collection<ClientAuthenticatorBinding> listOfBindings = entriesByAaid.values();
			auths =  new Authenticator[listOfBindings.size()];
			int i = 0;
			for (ClientAuthenticatorBinding entry : listOfBindings) {
				auths[i] = entry.getAuthenticator().getAuthenticator();
				i++;
			}
		}
		return auths;
	}

	public Authenticator getAuthenticator(String aaid) {
		ClientAuthenticatorBinding entry = getEntry(aaid);
		return entry == null ? null : entry.getAuthenticator().getAuthenticator();
	}

	public ClientAuthenticatorBinding[] getAllEntries() {
		return getEntriesByType(null);
	}

	/**
	 * A null type returns every binding; otherwise only bindings whose client type is that same
	 * enum constant, which may give an empty array, while a null map gives null.
	 */
	public ClientAuthenticatorBinding[] getEntriesByType(UafClient.ClientType type) {
		ClientAuthenticatorBinding[] entries = null;

		if (entriesByAaid != null) {
			Collection<ClientAuthenticatorBinding> listOfBindings = entriesByAaid.values();
			if (type == null) {
				entries = listOfBindings.toArray(new ClientAuthenticatorBinding[listOfBindings.size()]);
			} else {
				List<ClientAuthenticatorBinding> ret = new ArrayList<ClientAuthenticatorBinding>();
				for (ClientAuthenticatorBinding binding : listOfBindings) {
					if (binding.getClient().getType() == type) {
						ret.add(binding);
					}
				}
				entries = ret.toArray(new ClientAuthenticatorBinding[ret.size()]);
			}
		}
		return entries;
	}

	public ClientAuthenticatorBinding getEntry(String aaid) {
		ClientAuthenticatorBinding entry = null;

		if (entriesByAaid != null) {
			entry = entriesByAaid.get(aaid);
		}
		return entry;
	}

	public ClientAuthenticatorBinding getEntryFor(Authenticator auth) {
		return getEntry(auth.getAaid());
	}

	public AuthenticatorWrapper getRecord(String aaid) {
		ClientAuthenticatorBinding entry = getEntry(aaid);
		return entry == null ? null : entry.getAuthenticator();
	}

	public UafClient.ClientType getAuthenticatorType(String aaid) {
		ClientAuthenticatorBinding entry = getEntry(aaid);
		return entry == null ? null : entry.getClient().getType();
	}

	public UafClient.ClientType getAuthenticatorTypeFor(Authenticator auth) {
		return getAuthenticatorType(auth.getAaid());
	}

	public void addEntry(ClientAuthenticatorBinding entry) {
		if (entriesByAaid == null) {
			entriesByAaid = new HashMap<String, ClientAuthenticatorBinding>();
		}
		// A second entry with the same AAID replaces the first, since put overwrites the key.
		entriesByAaid.put(entry.getAuthenticator().getAuthenticator().getAaid(), entry);
	}

	/**
	 * An unknown AAID yields a null type and so false; an AAID bound to an Embedded or an ADoS
	 * client gives true.
	 */
	public boolean isBuiltIn(String aaid) {
		UafClient.ClientType type = getAuthenticatorType(aaid);
		return type == UafClient.ClientType.Embedded || type == UafClient.ClientType.ADoS;
	}

	public boolean isBuiltInFor(Authenticator auth) {
		return isBuiltIn(auth.getAaid());
	}
}
