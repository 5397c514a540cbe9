/*
 * Holds an unchangeable integer error code with an optional message, and toString renders both as
 * one line of text.
 */
package com.qualevik.sdk.authenticator.controller;

public class AuthenticatorError {

	private final int code;
	private final String message;

	/**
	 * Leaves the message null, so toString prints "Message: null".
	 */
	public AuthenticatorError(int errorCode) {
		this(errorCode, null);
	}

	public AuthenticatorError(int errorCode, String errorMessage) {
		this.code = errorCode;
		this.message = errorMessage;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {

		String errorString = "Code: " + this.code + ", Message: " + this.message;

		return errorString;
	}

}
