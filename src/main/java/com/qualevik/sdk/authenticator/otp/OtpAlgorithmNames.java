/*
 * Maps the OTP algorithm identifier to the curve, HMAC and digest names the JCA factories take;
 * only "OOTPSha256" is recognised, mapping to secp256r1, HmacSHA256 and SHA-256, and any other
 * value throws NoSuchAlgorithmException.
 */
package com.qualevik.sdk.authenticator.otp;

import java.security.NoSuchAlgorithmException;

public class OtpAlgorithmNames {
	
	public static String getEcCurveName(String algorithm) throws NoSuchAlgorithmException {
		// A switch on a String matches with equals, so the identifier is case-sensitive.
		switch (algorithm) {
		case "OOTPSha256":
			return "secp256r1";
		default:
			throw new NoSuchAlgorithmException("No such algorithm: " + algorithm);
		}
	}
	
	public static String getHmacAlgorithmName(String algorithm) throws NoSuchAlgorithmException {
		switch (algorithm) {
		case "OOTPSha256":
			return "HmacSHA256";
		default:
			throw new NoSuchAlgorithmException("No such algorithm: " + algorithm);
		}
	}
		
	public static String getDigestAlgorithmName(String algorithm) throws NoSuchAlgorithmException {
		switch (algorithm) {
		case "OOTPSha256":
			return "SHA-256";
		default:
			throw new NoSuchAlgorithmException("No such algorithm: " + algorithm);
		}
	}

}
