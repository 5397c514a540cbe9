/*
 * Derives a secret through an ECDH exchange with a peer key taken from a certificate chain, stores
 * it with OTP settings as JSON in the enrolment's storage, and computes time-based codes from it.
 * Each public method first reloads the stored configuration into the configData field, which the
 * private helpers then read and replace, so calls on one instance share state. An exchange
 * generates a new key pair only when the peer key differs from the stored one; otherwise it just
 * rewrites the settings. Code generation mixes a digest of the transaction data and device-state
 * bits into the stored secret before running TOTP on the time from TrustedTimeUtils.
 */
package com.qualevik.sdk.authenticator.otp;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.util.Base64;

import com.qualevik.sdk.authenticator.data.Storage;
import com.qualevik.sdk.authenticator.data.StorageUtils;
import com.qualevik.sdk.authenticator.time.TimeInfo;
import com.qualevik.sdk.authenticator.time.TrustedTimeUtils;
import com.qualevik.sdk.authenticator.util.BundleUtils;
import com.qualevik.sdk.crypto.otp.TOTPGenerator;
import com.google.gson.Gson;
import com.scottyab.rootbeer.RootBeer;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.crypto.KeyAgreement;
import javax.crypto.spec.SecretKeySpec;

public class OtpProvider {

	/**
	 * Created by getGson on first use and reused for every save and load.
	 */
	private Gson gson;
	/**
	 * Replaced on each public call by loadConfig and again by buildAndStoreConfig; null when
	 * nothing is stored for the enrolment.
	 */
	private OOTPConfigData configData;
	
	/**
	 * Performs or refreshes the ECDH key exchange used for OTP generation.
	 * 
	 * @param context Context of caller.
	 * @param enrolmentId Enrolment ID for which to generate the OTP for.
	 * @param params Bundle with OTP parameters.
	 * @return Bundle containing:
	 * "otp.ecdhPubKey" ECDH public key for exchange, base64-encoded.
	 * "otp.ecdhPubKeyFormat" Format identifier of the public key. 
	 * @throws Exception If the operation fails.
	 */
	public Bundle generateOtp(Context context, String enrolmentId, Bundle params) throws Exception {
		configData = loadConfig(context, enrolmentId);
		// Falls back to the stored algorithm, or to OOTPSha256 when no configuration exists yet.
		String algorithm = BundleUtils.getString(params, "ootpAlgorithm", 
				configData == null ? "OOTPSha256" : configData.e);
		return performEcdhExchange(context, enrolmentId, params, algorithm, true);
	}
		
	/**
	 * Generates a new OTP code for the specified transaction, or performs the key exchange
	 * when a key chain is supplied.
	 * 
	 * @param context Context of caller.
	 * @param enrolmentId Enrolment ID for which to generate the OTP for.
	 * @param params Bundle with OTP parameters.
	 * @param transactionData Transaction data to sign, may be null.
	 * @return Bundle containing zero or more of the following:
	 * "otpValue" The generated OTP code.
	 * "transactionData" The transaction data passed in.
	 * "otp.ecdhPubKey" ECDH public key for exchange, base64-encoded.
	 * "otp.ecdhPubKeyFormat" Format identifier of the public key. 
	 * @throws Exception If the operation fails.
	 */
	public Bundle generateOtpForTransaction(Context context, String enrolmentId, Bundle params, String transactionData) throws Exception {
		configData = loadConfig(context, enrolmentId);
		String keyChain = BundleUtils.getString(params, "ootpKeyChain", null);
		// A supplied key chain turns this call into a key exchange; without one, computeOtp needs
		// a stored configuration.
		if (keyChain != null) {
			String algorithm = BundleUtils.getString(params, "ootpAlgorithm", 
					configData == null ? "OOTPSha256" : configData.e);
			return performEcdhExchange(context, enrolmentId, params, algorithm, false);
		} else {
			return computeOtp(context, enrolmentId, transactionData, params, configData.e);
		}
	}
	
	private Bundle computeOtp(Context context, String enrolmentId, String transactionData, 
			Bundle params, String algorithm) throws Exception {
		TimeInfo timeInfo = TrustedTimeUtils.getCurrentTime();
		
		byte[] transactionDataBytes = transactionData == null ? null : transactionData.getBytes();
		
		// A fresh copy of the stored secret is decoded on each call, so the in-place XOR and
		// masking below never change the persisted value.
		byte[] key = Base64.decode(configData.c, Base64.DEFAULT);
		// Mutates key in place; with no transaction data the key stays unchanged.
		xorWithDigest(key, transactionDataBytes, algorithm);
		// The device-state bits alter the key's last byte, so one secret yields different codes on
		// rooted, debuggable or emulated devices.
		maskWithDeviceFlags(context, key);
		
		SecretKeySpec hmacKeySpec = new SecretKeySpec(key, OtpAlgorithmNames.getHmacAlgorithmName(algorithm));
		
		TOTPGenerator totpGenerator = new TOTPGenerator(configData.f, TimeUnit.SECONDS, configData.g, 
				OtpAlgorithmNames.getHmacAlgorithmName(algorithm));
		
		int otp = totpGenerator.generateOneTimePassword(hmacKeySpec, timeInfo.getTime());
		
		Bundle result = new Bundle();
		// Left-pads with zeros, e.g. 1234 padded to 8 digits becomes "00001234".
		result.putString("otpValue", padLeft(Integer.valueOf(otp).toString(), configData.g));

		if (transactionData != null) {
			result.putString("transactionData", transactionData);
		}
		
		return result;
	}
	
	private String padLeft(String value, int size) {
		if (value == null) {
			return null;
		}
		
		// Values already at or over size are returned unchanged, never truncated.
		if (value.length() >= size) {
			return value;
		} else {
			StringBuilder builder = new StringBuilder(size);
			for (int idx = 0; idx < ((size) - value.length()); idx++) {
				builder.append("0");
			}
			return builder.append(value).toString();
		}
	}
	
	private byte[] xorWithDigest(byte[] key, byte[] msg, String algorithm) throws Exception {
		if (msg == null) {
			return null;
		}
		MessageDigest digest = MessageDigest.getInstance(OtpAlgorithmNames.getDigestAlgorithmName(algorithm));
		byte[] hash = digest.digest(msg);
		// Only the overlapping prefix is mixed: a 32-byte SHA-256 hash against a 32-byte secp256r1
		// secret covers every byte, while a longer key keeps its tail.
		for (int idx = 0; idx < key.length && idx < hash.length; idx++) {
			key[idx] ^= hash[idx];
		}
		return hash;
	}
	
	private void maskWithDeviceFlags(Context context, byte[] key) {
		RootBeer rootBeer = new RootBeer(context);
		
		// Bits: 4 rooted, 2 debuggable, 1 emulator; e.g. a rooted emulator gives 5, which is XORed
		// into the last key byte.
		byte mask = 0;
		if (rootBeer.isRooted()) {
			mask |= 4;
		}
		if (isDebuggable(context)) {
			mask |= 2;
		}
		if (isEmulator()) {
			mask |= 1;
		}
		key[key.length - 1] ^= mask;
	}
	
	private static boolean isEmulator() {
		boolean result = false;
		// Any exception, such as a failed reflective lookup or a null property, makes the device
		// count as not an emulator.
		try {
			String hardware = getSystemProperty("ro.hardware");
			boolean goldfish = hardware.contains("goldfish");
			boolean emu1 = getSystemProperty("ro.kernel.qemu").equals("1");
			boolean sdk = getSystemProperty("ro.product.model").equals("sdk");
			if (emu1 || goldfish || sdk) {
				result = true;
			}
		} catch (Exception e) {
		}
		return result;
	}

	private static String getSystemProperty(String name) throws Exception {
		Class<?> systemPropertyClazz = Class.forName("android.os.SystemProperties");
		// SystemProperties is not in the public SDK, so it is reached by reflection; for the
		// static get method the receiver argument is ignored.
		return (String) systemPropertyClazz.getMethod("get", new Class[] { String.class }).invoke(systemPropertyClazz,
				new Object[] { name });
	}

	private static boolean isDebuggable(Context context) {
		// Reads the calling app's manifest flag, not a device-wide setting.
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}
		
	private Bundle performEcdhExchange(Context context, String enrolmentId, Bundle params, 
			String algorithm, boolean includeOtpInResponse) throws Exception {
		Bundle result = new Bundle();
		
		OtpCertificateValidator certificateValidator = new OtpCertificateValidator();
		
		PublicKey publicKey = certificateValidator.extractPublicKey(params);
		
		// Reached when the parameters carry no key chain, since extractPublicKey then returns
		// null.
		if (publicKey == null) {
			throw new RuntimeException("No ECDH key supplied");
		}
		
		// A match with the peer key from the last exchange keeps the existing secret and local key
		// pair and only rewrites the settings.
		byte[] storedPublicKeyBytes = getStoredPublicKeyBytes();
		
		if (storedPublicKeyBytes == null || !Arrays.equals(storedPublicKeyBytes, publicKey.getEncoded())) {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
			generator.initialize(new ECGenParameterSpec(OtpAlgorithmNames.getEcCurveName(algorithm)));
			KeyPair keyPair = generator.generateKeyPair();
			
			// The private key exists only for this agreement; afterwards only the derived secret
			// and the two public keys are stored.
			KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
			agreement.init(keyPair.getPrivate());
			agreement.doPhase(publicKey, true);
			
			byte[] key = agreement.generateSecret();
			
			// Replaces configData so later calls on this instance use the new secret without
			// reloading.
			configData = buildAndStoreConfig(context, enrolmentId, key, keyPair.getPublic(), publicKey, params);
			
			result.putString("otp.ecdhPubKey", configData.a);
			result.putString("otp.ecdhPubKeyFormat", configData.b);
		} else{
			updateStoredConfig(context, enrolmentId, params);
			// generateOtp passes true and always gets the local public key back;
			// generateOtpForTransaction passes false and gets an empty bundle when the peer key is
			// unchanged.
			if (includeOtpInResponse) {
				result.putString("otp.ecdhPubKey", configData.a);
				result.putString("otp.ecdhPubKeyFormat", configData.b);
			}
		}
		return result;
	}
	
	private OOTPConfigData buildAndStoreConfig(Context context, String enrolmentId, 
			byte[] key, PublicKey myPublicKey, PublicKey theirPublicKey, 
			Bundle params) throws Exception{
		OOTPConfigData result = new OOTPConfigData();
		result.a = Base64.encodeToString(myPublicKey.getEncoded(), Base64.NO_WRAP);
		result.b = "257";
		result.c = Base64.encodeToString(key, Base64.NO_WRAP);
		result.d = Base64.encodeToString(theirPublicKey.getEncoded(), Base64.NO_WRAP);
		result.e = BundleUtils.getString(params, "ootpAlgorithm",
				"OOTPSha256");
		// Defaults of OOTPSha256, 30 and 8 apply when the parameters omit these values.
		result.f = BundleUtils.getInt(params, "ootpTimeStep", 30);
		result.g = BundleUtils.getInt(params, "ootpLength", 8);
		Storage storage = StorageUtils.getEnrolmentStorage(context, enrolmentId);
		storage.write("daon.otp.data", getGson().toJson(result));
		return result;
	}
	
	private void updateStoredConfig(Context context, String enrolmentId, Bundle params) throws Exception {
		// Copies the key material from configData but takes the algorithm and settings afresh from
		// params, so omitted parameters reset to their defaults; configData itself keeps the old
		// settings until the next load.
		OOTPConfigData updated = new OOTPConfigData();
		updated.c = configData.c;
		updated.d = configData.d;
		updated.a = configData.a;
		updated.b = configData.b;
		updated.e = BundleUtils.getString(params, "ootpAlgorithm",
				"OOTPSha256");
		updated.f = BundleUtils.getInt(params, "ootpTimeStep", 30);
		updated.g = BundleUtils.getInt(params, "ootpLength", 8);
		Storage storage = StorageUtils.getEnrolmentStorage(context, enrolmentId);
		storage.write("daon.otp.data", getGson().toJson(updated));
	}
	
	private byte[] getStoredPublicKeyBytes() throws Exception {
		if (configData == null) {
			return null;
		} else {
			// Decoded with the default alphabet, which accepts the NO_WRAP standard encoding used
			// when saving.
			return Base64.decode(configData.d, Base64.DEFAULT);
		}
	}
	
	private Gson getGson() {
		if (gson == null) {
			gson = new Gson();
		}
		return gson;
	}
	
	private OOTPConfigData loadConfig(Context context, String enrolmentId) throws Exception {
		Storage storage = StorageUtils.getEnrolmentStorage(context, enrolmentId);
		// A missing entry yields null, which generateOtp and the exchange treat as having no prior
		// peer key, while computeOtp needs it present.
		if (!storage.exists("daon.otp.data")) {
			return null;
		}
		String json = storage.read("daon.otp.data");
		return getGson().fromJson(json, OOTPConfigData.class);
	}
}
