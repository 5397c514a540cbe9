/*
 * Extracts a peer public key from a JSON array of URL-safe Base64 certificates supplied in the OTP
 * parameters and, when a root certificate is configured in the SDK parameters, validates the chain
 * against it. extractPublicKey lazily creates the validator, then getPublicKeyFromChain decodes
 * the chain, takes the key from its first certificate and runs validation. Without the key chain
 * parameter the result is null; without a configured root the key is still returned and only a
 * warning is logged.
 */
package com.qualevik.sdk.authenticator.otp;

import android.os.Bundle;
import androidx.annotation.NonNull;
import android.util.Base64;
import android.util.Log;

import com.qualevik.sdk.authenticator.AuthenticatorSdk;
import com.qualevik.sdk.authenticator.util.BundleUtils;
import com.qualevik.sdk.crypto.cert.CertificateValidator;
import com.qualevik.sdk.crypto.cert.ICertificateValidator;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class OtpCertificateValidator {

	/**
	 * Created on the first extractPublicKey call, which must come before getPublicKeyFromChain
	 * because that method uses it without a null check.
	 */
	private ICertificateValidator certificateValidator;
	
	public PublicKey extractPublicKey(Bundle params) throws Exception {
		
		PublicKey result = null;
		
		if (certificateValidator == null) {
			CertificateValidator val = new CertificateValidator();
			val.setCertIdParamName("com.qualevik.sdk.otp.spkId");
			certificateValidator = val;
		}
		
		String keyChain = BundleUtils.getString(params, "ootpKeyChain", null);
		
		if (keyChain != null) {
			result = getPublicKeyFromChain(keyChain);
		}
		
		return result;
	}
	
	private PublicKey getPublicKeyFromChain(String keyChain) throws Exception {
		byte[][] chainBytes = parseCertChain(keyChain);
		PublicKey result = parseX509PublicKey(chainBytes);
		
		byte[][] rootCerts = getRootCertificates();
		if (rootCerts != null) {
			certificateValidator.validateCertificateChain(chainBytes, rootCerts, AuthenticatorSdk.getInstance().getParameters());
		} else {
			Log.w("DAON", "No OOTP root certificate supplied.");
		}

		return result;
	}
	
	private PublicKey parseX509PublicKey(@NonNull byte[][] cbytes) throws Exception {
		CertificateFactory certificateFactory = CertificateFactory
				.getInstance("X.509");
		// The first chain entry supplies the returned key, so the chain must be non-empty; the
		// whole chain still goes to validation.
		Certificate certificate = certificateFactory
				.generateCertificate(new ByteArrayInputStream(cbytes[0]));
		PublicKey result = ((X509Certificate) certificate).getPublicKey();
		return result;
	}
	
	private byte[][] parseCertChain(@NonNull String chain) {
		Gson gson = new Gson();
		String[] datachain = gson.fromJson(chain, String[].class);
		byte[][] cbytes = new byte[datachain.length][];
		int i = 0;
		for (String line : datachain) {
			// Chain entries use the URL-safe alphabet, whereas the root certificate is decoded
			// with the default one.
			cbytes[i++] = Base64.decode(line, Base64.URL_SAFE);
		}
		return cbytes;
	}
	
	private byte[][] getRootCertificates() {
		byte[][] rootCertData = null;
		String rootCert = BundleUtils.getString(AuthenticatorSdk.getInstance().getParameters(), 
				"com.qualevik.sdk.ootp.rootCert", null);
		if (rootCert != null) {
			// Wrapped as a one-element array so the validator receives exactly one root.
			rootCertData = new byte[][] { Base64.decode(rootCert, Base64.DEFAULT) };
		}
		return rootCertData;
	}
}
