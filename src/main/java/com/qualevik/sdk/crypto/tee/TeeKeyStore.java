/*
 * Manages named asymmetric key pairs held by the external trust library, letting callers create
 * them, look them up, sign with them, fetch their public keys and remove them. The constructor
 * requires ExternalCryptoManager to have initialized successfully, then reads the logging flag and
 * the key algorithm and curve from extras. buildParamSpec turns a key name plus that configuration
 * into the EC or RSA spec taken by the generate, sign and public-key commands. Secret keys,
 * verification, encryption, decryption, Signature objects and dates throw
 * UnsupportedOperationException, and attestation data is null.
 */
package com.qualevik.sdk.crypto.tee;

import android.os.Bundle;
import android.util.Log;

import com.qualevik.sdk.crypto.SecureKeyStore;
import com.qualevik.sdk.crypto.exception.CryptoImplementationNotAvailableException;
import com.qualevik.sdk.crypto.exception.TrustedOperationException;
import com.qualevik.sdk.crypto.external.ExternalCryptoManager;
import com.hypr.crypto.ParamSpec;
import com.hypr.crypto.ParamSpecEC;
import com.hypr.crypto.ParamSpecRSA;
import com.hypr.crypto.TrustedCommandException;

import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Date;

import javax.crypto.SecretKey;

/**
 * TEE based keystore accessed using the external crypto library.
 * 
 */
public class TeeKeyStore implements SecureKeyStore {

	// Default algorithm and curve
	private String algorithm = "EC";
	private String curve = "secp256r1";
	/**
	 * The numeric id passed to ParamSpecEC; setAlgorithmAndCurve keeps it in step with curve
	 * through curveIdOf.
	 */
	private int curveId = 1;

	private boolean loggingEnabled;

	public TeeKeyStore(Bundle extras) throws CryptoImplementationNotAvailableException, NoSuchAlgorithmException {

		if(!ExternalCryptoManager.getInstance().isInitStarted()) {
			throw new CryptoImplementationNotAvailableException("The external crypto Framework has not been initialized.");
		}

		if(!ExternalCryptoManager.getInstance().isInitialized()) {
			throw new CryptoImplementationNotAvailableException("This device is not compatible with the external crypto Framework.");
		}


		loadSettings(extras);
	}

	private void debugLog(String message) {
		if(loggingEnabled) Log.d(ExternalCryptoManager.logTag, message);
	}

	protected void loadSettings(Bundle extras) throws NoSuchAlgorithmException {
		loggingEnabled = ExternalCryptoManager.getInstance().isDebugEnabled();
		// With null extras the EC and secp256r1 defaults stay. With any extras both properties are
		// read, each defaulting to EC and secp256r1, so an unsupported value makes the constructor
		// throw NoSuchAlgorithmException.
		if(extras != null) {
			if(!loggingEnabled) loggingEnabled = extras.getBoolean(ExternalCryptoManager.debugBundleKey, false);

			setAlgorithmAndCurve(
					extras.getString("key.property.algorithm", "EC"),
					extras.getString("key.property.curve", "secp256r1"));
		}
	}

	private int curveIdOf(String curve) throws NoSuchAlgorithmException {
		// Only secp256r1 is mapped, to id 1; any other name throws.
		switch(curve) {
			case "secp256r1": return 1;
			default: throw new NoSuchAlgorithmException("Unknown EC curve: " + curve);
		}
	}

	private void setAlgorithmAndCurve(String algorithm, String curve) throws NoSuchAlgorithmException {
		switch(algorithm) {
			case "EC":
				this.curve = curve;
				this.curveId = curveIdOf(curve);
				break;
			// RSA leaves curve and curveId untouched; buildParamSpec ignores them and asks for
			// 2048-bit keys.
			case "RSA":
				// Do nothing
				break;
			default:
				throw new NoSuchAlgorithmException("Algorithm not supported: " + algorithm);
		}
		// Assigned after the switch, so an unsupported algorithm leaves the previous value in
		// place.
		this.algorithm = algorithm;

	}

	@Override
	public PublicKey getPublicKey(String name) throws Exception {
		debugLog("getPublicKey: keyname: " + name);
		PublicKey publicKey = null;
		// A TrustedCommandException is logged and turned into a null return, so callers must
		// handle null; other exceptions propagate.
		try {
			publicKey = ExternalCryptoManager.getInstance().getTrustCommands().getPublicKey(buildParamSpec(name));
		} catch(TrustedCommandException e) {
			debugLog("Failed to get TEE public key: " + e.getMessage());
		}

		return publicKey;
	}

	@Override
	public SecretKey getSecretKey(String name) throws Exception {
		throw new UnsupportedOperationException("The external crypto library does not support the SecureKeyStore.getSecretKey operation");
	}

	@Override
	public void createSecretKey(String name, Bundle options) throws Exception {
		throw new UnsupportedOperationException("The external crypto library does not support the SecureKeyStore.createSecretKey operation");
	}

	@Override
	public void createKeyPair(String name, Bundle options) throws Exception {
		debugLog("createKeyPair: keyname: " + name);
		// An existing key is kept: calling again with the same name does nothing, even if the
		// algorithm or curve has changed since, and options is not read.
		if (!hasKey(name)) {
			debugLog("Keystore: Algorithm: " + algorithm);
			if(algorithm.equals("EC")) debugLog("Curve: " + curveId);
			ExternalCryptoManager.getInstance().getTrustCommands().generateKeyPair(buildParamSpec(name));
		}		
	}

	/**
	 * Builds a fresh spec from the current algorithm on each call; for example, name "k" under the
	 * defaults yields ParamSpecEC("k", 1), and under RSA yields ParamSpecRSA("k", 2048).
	 */
	private ParamSpec buildParamSpec(String name) throws NoSuchAlgorithmException {
		ParamSpec keySpec;
		switch(algorithm) {
			case "EC":
				keySpec = new ParamSpecEC(name, this.curveId);
				break;
			case "RSA":
				keySpec = new ParamSpecRSA(name, 2048);
				break;
			default:
				throw new NoSuchAlgorithmException("Algorithm not supported: " + algorithm);
		}
		return keySpec;
	}

	@Override
	public Signature getSignature(String name) throws Exception {
		throw new UnsupportedOperationException("The external crypto library does not support the SecureKeyStore.getSignature operation");
	}

	@Override
	public byte[] sign(String name, byte[] data) throws Exception {
		debugLog("sign: keyname: " + name);
		return ExternalCryptoManager.getInstance().getTrustCommands().sign(buildParamSpec(name), data);
	}

	@Override
	public boolean verify(String name, byte[] signData, byte[] originalHash) throws Exception {
		throw new UnsupportedOperationException("The external crypto library does not support the SecureKeyStore.verify operation");
	}

	@Override
	public byte[] encrypt(String name, byte[] data) throws Exception {
		throw new UnsupportedOperationException("The external crypto library does not support the SecureKeyStore.encrypt operation");

	}

	@Override
	public byte[] decrypt(String name, byte[] data) throws Exception {
		throw new UnsupportedOperationException("The external crypto library does not support SecureKeyStore.decrypt operation");
	}

	@Override
	public boolean removeKey(String name) throws Exception {
		debugLog("removeKey: keyname: " + name);
		return ExternalCryptoManager.getInstance().getTrustCommands().delete(name);
	}

	@Override
	public boolean hasKey(String name) throws Exception {
		debugLog("hasKey: keyname: " + name);
		return ExternalCryptoManager.getInstance().getTrustCommands().exists(name);
	}

	@Override
	public boolean isStoredInHardware(String name) throws Exception {
		debugLog("isStoredInHardware: keyname: " + name);
		// Never returns false: a present key is reported as held in hardware, and a missing one
		// throws TrustedOperationException.
		if (hasKey(name)) {
			return true;
		} else {
			throw new TrustedOperationException("Key not found: " + name);
		}
	}

	@Override
	public Date getDate(String name) throws Exception {
		throw new UnsupportedOperationException("The external crypto library does not support the SecureKeyStore.getDate operation");
	}

	@Override
	public String getKeyAttestationData(String name) throws Exception {
		return null;
	}

	@Override
	public String getType() {
		return "TEE";
	}
}
