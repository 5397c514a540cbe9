/*
 * Device stand-in: the external TEE library (not served). This device has no TEE: Trust.install reports
 * an install error, so the SDK uses its other security methods. Only the members the SDK calls.
 */
package com.hypr.crypto;

import java.security.PublicKey;

public interface TrustCommandInterface {

    void generateKeyPair(ParamSpec spec) throws TrustedCommandException;

    PublicKey getPublicKey(ParamSpec spec) throws TrustedCommandException;

    byte[] sign(ParamSpec spec, byte[] data) throws TrustedCommandException;

    boolean exists(String name) throws TrustedCommandException;

    boolean delete(String name) throws TrustedCommandException;

    byte[] retrieve(String name) throws TrustedCommandException;

    void store(String name, byte[] data) throws TrustedCommandException;
}
