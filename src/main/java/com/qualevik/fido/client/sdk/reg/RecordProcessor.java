/*
 * Contract for post-processing registered authenticator records, which may fail with any
 * exception.
 */
package com.qualevik.fido.client.sdk.reg;

import com.qualevik.fido.client.sdk.authenticator.AuthenticatorWrapper;

import java.util.Collection;

public interface RecordProcessor<T extends AuthenticatorWrapper> {
	
	public void processRecords(Collection<RegisteredAuthenticator<T>> records) throws Exception;
}
