package com.qualevik.fido.client.sdk.uaf.intent;

import java.security.KeyPair;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The data that is stored across a user authentication session when using the UAF intent interface.
 */
public class SessionData {

	/**
	 * A single instance, created eagerly and shared by every caller. It is reset only through
	 * clear().
	 */
	private static SessionData instance = new SessionData();

	private Map<String, String> values = new HashMap<>();
    private KeyPair keyPair;

    /**
	 * Clears all session data.
	 */
	public void clear() {
		// Clears both the map and the key pair, so nothing from a previous session carries over.
		values.clear();
		keyPair = null;
	}

	/**
	 * Puts the specified key-value pair into the session data.
	 *
	 * @param key The attribute's key.
	 * @param value The attribute's value.
	 */
	public void put(String key, String value) {
		// An existing key has its value replaced. HashMap also accepts null keys and values.
		values.put(key, value);
	}

	/**
	 * Returns all the entries in the session data.
	 *
	 * @return The entries as a set of String Map entries.
	 */
	public Set<Map.Entry<String, String>> entries() {
		// This is the map's live entry set, so setValue on an entry writes straight into the
		// session data.
		return values.entrySet();
	}

	/**
	 * Gets the transient key pair when one has been generated for a UAF operation.
	 * @return a KeyPair, or null if one does not exist.
	 */
	public KeyPair getKeyPair() {
		return keyPair;
	}

	/**
	 * Sets the transient key pair.
	 * @param keyPair The transient key pair.
	 */
	public void setKeyPair(KeyPair keyPair) {
		this.keyPair = keyPair;
	}

	/**
	 * Gets the current session data
	 *
	 * @return the SessionData instance.
	 */
	public static SessionData getInstance() {
		return instance;
	}

	/**
	 * Creates an instance of the SessionData class.
	 */
	private SessionData() {
	}
}
