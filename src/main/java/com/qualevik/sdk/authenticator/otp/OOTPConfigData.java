package com.qualevik.sdk.authenticator.otp;

/**
 * Offline OTP configuration kept as JSON in "daon.otp.data": a our ECDH public key (Base64), b its
 * format, c the shared secret (Base64), d the server's public key (Base64), e the OTP algorithm,
 * f the time step in seconds, g the OTP length.
 */
public class OOTPConfigData {
    public String a;
    public String b;
    public String c;
    public String d;
    public String e;
    public int f;
    public int g;
}
