/*
 * Wraps one authenticator metadata record and exposes its AAID, plus a factor and a server-based
 * flag, both derived through UIHelper.
 */
package com.qualevik.fido.client.sdk.ui;

import com.qualevik.fido.client.sdk.model.Authenticator;

public class AuthenticatorDescriptor {
	private final Authenticator authenticator;
	
	public AuthenticatorDescriptor(Authenticator authenticator) {
		this.authenticator = authenticator;
	}
	
	public String getAaid() {
		return authenticator.getAaid();
	}
	
	public com.qualevik.sdk.authenticator.Authenticator.Factor getFactor() {
		return UIHelper.getFactor(authenticator);
	}
	
	/**
	 * True when UIHelper.isAdosCompatible accepts the metadata.
	 */
	public boolean isServerBased() {
		return UIHelper.isAdosCompatible(authenticator);
	}

	public Authenticator getMetadata() {
		return authenticator;
	}

}
