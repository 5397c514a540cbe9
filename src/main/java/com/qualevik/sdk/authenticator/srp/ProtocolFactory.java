/*
 * Maps an authenticator ID to a protocol: one ID gives SrpProtocol, another gives PlainProtocol,
 * and any other ID gives null.
 */
package com.qualevik.sdk.authenticator.srp;

public class ProtocolFactory {

    public static Protocol create(String id) {

        switch (id) {

            case "c2a5f125-9c4e-48ac-8b39-afe948c0e251":
                return new SrpProtocol();

            case "7f9e554e-1898-4d60-804e-e4980c7c6794":
                return new PlainProtocol();

            default:
                return null;
        }
    }
}
