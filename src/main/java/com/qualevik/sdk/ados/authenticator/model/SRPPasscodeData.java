package com.qualevik.sdk.ados.authenticator.model;

/**
 * SRP passcode payload sent to the server as JSON: the verifier v at enrolment, the proof m1 and
 * the client value a at verification (Base64).
 */
public class SRPPasscodeData {
    public String v;
    public String m1;
    public String a;
}
