/*
 * Validates a data encryption certificate chain taken from the extension settings and stores the
 * chain, its key id and the chain's public key in DekStore. The constructor reads the settings
 * once. provideBundle then runs the steps in order: validate, persist, extract the key. The chain
 * is checked against an optional root certificate that is read from the SDK bundle. Any failure is
 * logged and raised as an ExtensionException.
 */
package com.qualevik.fido.client.sdk.ados;

import android.os.Bundle;
import android.util.Base64;

import com.qualevik.fido.client.sdk.authenticator.UafSession;
import com.qualevik.fido.client.sdk.core.error.SdkState;
import com.qualevik.fido.client.sdk.crypto.CryptoUtils;
import com.qualevik.fido.client.sdk.extension.ExtensionException;
import com.qualevik.fido.client.sdk.extension.ExtensionProvider;
import com.qualevik.fido.client.sdk.extension.ExtensionRegistry;
import com.qualevik.fido.client.sdk.extension.SettingsHolder;
import com.qualevik.fido.client.sdk.log.Logger;
import com.qualevik.sdk.crypto.cert.CertificateValidator;
import com.qualevik.sdk.crypto.cert.ICertificateValidator;

import java.security.PublicKey;

public class DekChainHandler implements ExtensionProvider {

	/**
	 * Settings read once in the constructor; later changes to SettingsHolder are not seen by this
	 * instance.
	 */
	private ExtensionRegistry configStore;
	private ICertificateValidator certValidator;
	
	public DekChainHandler() {
		configStore = SettingsHolder.getSettings();
		certValidator = new CertificateValidator();
	}
	@Override
	public Bundle provideBundle(UafSession session) {
		// The constructor always sets a validator, so this swaps it for one configured with the
		// certificate id parameter name before validation runs.
		if (certValidator != null) {
			CertificateValidator cv = new CertificateValidator();
			cv.setCertIdParamName("com.qualevik.sdk.ados.decId");
			certValidator = cv;
		}
		
		// When no chain is configured, nothing is validated or stored and the method falls through
		// to return null.
		String dekChain = configStore.getStringOrDefault("com.qualevik.sdk.ados.decChain", null);
		if (dekChain != null) {
			// Validation comes first because validateChain throws on failure, so a rejected chain
			// never reaches DekStore.
			validateChain(dekChain);
			DekStore.saveDecChain(dekChain);
			// A missing dekId setting is stored as null.
			DekStore.saveDekId(configStore.getStringOrDefault("com.qualevik.sdk.ados.dekId", null));
			try {
				// A failure here is raised after the chain and id have already been saved, so the
				// store can hold a chain without a key.
				PublicKey pk = CryptoUtils.publicKeyFromCertChain(dekChain);
				DekStore.saveDek(pk.getEncoded());				
			} catch (Exception e) {
				String msg = "Failed to get DEK from DEC chain. " + e.getMessage();
				Logger.error(msg);
				throw new ExtensionException(msg, e);
			}
		}
		
		// Contributes no bundle to the session in every case; the work is the side effect on
		// DekStore.
		return null;
	}

	/**
	 * Decodes the Base64 chain into DER byte arrays and validates it against the root. Without a
	 * root it only logs a warning and accepts the chain. Decoding and validation errors alike
	 * become an ExtensionException.
	 */
	private void validateChain(String encDekChain) {
		try {
			byte[][] decDekChainBytes = CryptoUtils.decodeBase64Chain(encDekChain);			
			byte[][] rootCerts = getRootCerts();
			if (rootCerts != null) {
				certValidator.validateCertificateChain(decDekChainBytes, rootCerts, SdkState.getInstance().getBundle());
			} else {
				Logger.warn("No ADoS root certificate supplied.");
			}
		} catch (Exception e) {
			String msg = "Failed to validate data encryption certificate. " + e.getMessage();
			Logger.error(msg);
			throw new ExtensionException(msg, e);
		}
	}	

	/**
	 * Returns a one-element array with the decoded root certificate, or null when the SDK bundle
	 * has none. Bad Base64 throws inside validateChain's try block.
	 */
	private byte[][] getRootCerts() {
		byte[][] rootCerts = null;
		String encRootCert = SdkState.getInstance().getBundle().getString("com.qualevik.sdk.ados.rootCert", null);
		if (encRootCert != null) {			
			rootCerts = new byte[1][];
			rootCerts[0] = Base64.decode(encRootCert, Base64.DEFAULT);		
		}
		return rootCerts;
	}
}
