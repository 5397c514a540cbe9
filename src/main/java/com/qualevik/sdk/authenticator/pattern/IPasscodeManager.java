package com.qualevik.sdk.authenticator.pattern;

/**
 * Keeps and checks the pattern that PatternCollect captures.
 */
public interface IPasscodeManager {

    void store(String pattern);

    boolean validate(String pattern);
}
