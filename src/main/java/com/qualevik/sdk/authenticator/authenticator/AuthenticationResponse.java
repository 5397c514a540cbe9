/*
 * Holds the key strings and extension Bundle from an authentication and returns the same
 * references given to the constructor, without copying them.
 */
package com.qualevik.sdk.authenticator.authenticator;

import android.os.Bundle;

public class AuthenticationResponse {
	
	private String[] keys;
	private Bundle extensions;
	
	public AuthenticationResponse (String[] keys, Bundle extensions) {
		this.keys = keys;
		this.extensions = extensions;
	}
	
	public String[] getKeys() {
		return this.keys;
	}
	
	public Bundle getExtensions() {
		return this.extensions;
	}
}
