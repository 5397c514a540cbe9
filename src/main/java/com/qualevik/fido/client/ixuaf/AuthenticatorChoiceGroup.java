package com.qualevik.fido.client.ixuaf;

/**
 * The group of authenticators that a headless registration hands on for the headless authentication
 * flow ({@link IXUAFRegisterHeadlessEventListener#onReadyToAuthenticate}). Its lookups belong to the
 * headless part that stays out of the build (ControllerAccessor, HeadlessAuthenticator).
 */
public class AuthenticatorChoiceGroup {
}
