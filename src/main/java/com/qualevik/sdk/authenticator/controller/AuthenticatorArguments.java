/*
 * Holds string keys for authenticator arguments as interface constants, which Java makes
 * implicitly public, static and final for any class to reference.
 */
package com.qualevik.sdk.authenticator.controller;

public interface AuthenticatorArguments {
    // Common args
    String EXTRA_TYPE = "extra.type";
    String EXTRA_ENROL = "extra.enrol";
    String EXTRA_ID = "extra.id";
    String EXTRA_FACTOR = "extra.factor";
    String EXTRA_KEY = "extra.key";
    String EXTRA_KEY_LIST = "extra.keys";
    String EXTRA_REGISTRATION = "extra.registration";
    String EXTRA_EXTENSIONS = "extra.extensions";

    // Fragment args
    String EXTRA_FRAGMENT = "extra.fragment";


}
