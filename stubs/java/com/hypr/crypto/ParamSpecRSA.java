/*
 * Device stand-in: the external TEE library (not served). This device has no TEE: Trust.install reports
 * an install error, so the SDK uses its other security methods. Only the members the SDK calls.
 */
package com.hypr.crypto;

public class ParamSpecRSA extends ParamSpec {

    private final int keySize;

    public ParamSpecRSA(String name, int keySize) {
        super(name);
        this.keySize = keySize;
    }
}
