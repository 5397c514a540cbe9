/*
 * Stores named byte blobs through the external trust library's store, retrieve, delete and exists
 * commands. encrypt and decrypt use the injected Cryptography and key on byte arrays without
 * involving the TEE. The constructor refuses to build unless ExternalCryptoManager's initialize
 * has been called and its install succeeded, so every later command can fetch the installed
 * command interface from the shared manager.
 */
package com.qualevik.sdk.crypto.storage;

import android.os.Bundle;
import android.util.Log;

import com.qualevik.sdk.crypto.Cryptography;
import com.qualevik.sdk.crypto.SecureStorage;
import com.qualevik.sdk.crypto.exception.CryptoImplementationNotAvailableException;
import com.qualevik.sdk.crypto.external.ExternalCryptoManager;

import javax.crypto.SecretKey;

/**
 * TEE based secure data storage using the external crypto library
 * 
 */
public class TeeSecureStorage implements SecureStorage {

	private Cryptography cryptography;
	private SecretKey key;
	private boolean loggingEnabled;

	public TeeSecureStorage(Cryptography cryptography, SecretKey key, Bundle extras) throws CryptoImplementationNotAvailableException {
		this.cryptography = cryptography;
		this.key = key;

		// Checked first so that a missing initialize call is reported separately from a failed
		// install.
		if(!ExternalCryptoManager.getInstance().isInitStarted()) {
			throw new CryptoImplementationNotAvailableException("The external crypto framework has not been initialized.");
		}

		if(!ExternalCryptoManager.getInstance().isInitialized()) {
			throw new CryptoImplementationNotAvailableException("This device is not compatible with the external crypto framework.");
		}

		// The debug flag set at initialize wins; extras can only switch logging on, never off.
		loggingEnabled = ExternalCryptoManager.getInstance().isDebugEnabled();
		if(extras != null && !loggingEnabled) {
			loggingEnabled = extras.getBoolean(ExternalCryptoManager.debugBundleKey, false);
		}
	}

	private void debugLog(String message) {
		if(loggingEnabled) Log.d(ExternalCryptoManager.logTag, message);
	}

	@Override
	public byte[] read(String name) throws Exception {
		debugLog("read: name: " + name);

		return ExternalCryptoManager.getInstance().getTrustCommands().retrieve(name);
	}

	@Override
	public void write(String name, byte[] raw) throws Exception {
		// Only the name is logged; the raw bytes go straight to the trust store.
		debugLog("write: name: " + name);

		ExternalCryptoManager.getInstance().getTrustCommands().store(name, raw);
	}

	@Override
	public boolean remove(String name) throws Exception {
		debugLog("remove: name: " + name);

		return ExternalCryptoManager.getInstance().getTrustCommands().delete(name);
	}

	@Override
	public boolean exists(String name) throws Exception {
		debugLog("exists: name: " + name);

		return ExternalCryptoManager.getInstance().getTrustCommands().exists(name);
	}

	@Override
	public String getType() {
		return "TEE";
	}

	@Override
	public byte[] encrypt(byte[] data) throws Exception {
		return cryptography.encrypt(data, key);
	}

	@Override
	public byte[] decrypt(byte[] data) throws Exception {
		return cryptography.decrypt(data, key);
	}

}
