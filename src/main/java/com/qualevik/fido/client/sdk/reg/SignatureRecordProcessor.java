/*
 * Completes each registered record by storing its authenticator's extensions, building key
 * registration data and signing it with the authenticator, then attaching the resulting assertion
 * to the record.
 */
package com.qualevik.fido.client.sdk.reg;

import androidx.annotation.NonNull;

import com.qualevik.fido.client.sdk.authenticator.SdkAuthenticatorWrapper;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.extension.SettingsHolder;
import com.qualevik.fido.client.sdk.log.Logger;
import com.qualevik.fido.client.sdk.model.Extension;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;

import java.util.Collection;

public class SignatureRecordProcessor implements RecordProcessor<SdkAuthenticatorWrapper> {
	
	/**
	 * Encoded into the key registration data; AuthenticatorRegistration passes the session id
	 * here.
	 */
	private String appId;
	
	SignatureRecordProcessor(@NonNull String appId) {
		
		this.appId = appId;
	}
	
	@Override
	public void processRecords(Collection<RegisteredAuthenticator<SdkAuthenticatorWrapper>> records) throws Exception {
		
		byte[] krd, signature;
		
		for (RegisteredAuthenticator<SdkAuthenticatorWrapper> record:records) {
			
			SdkAuthenticatorWrapper wrapper = record.binding.getAuthenticator();

			// Extensions are stored under the AAID and encoded key id, and are read back by AAID
			// when the assertion is built.
			SettingsHolder.getSettings().storeAuthExtensions(
					wrapper.getAuthenticator().getAaid(),
					UafMessageUtils.uafEncodeKeyId(record.keyHandle),
					wrapper.getSdkAuthenticator().getExtensions());

			// The keyStoreType extension supplies the authenticator id that both the KRD and the
			// signing call use.
			record.authenticatorId = wrapper.getSdkAuthenticator().getExtensions().
					getString("keyStoreType");

			krd = RegistrationAssertionEncoder.encodeKrd(wrapper, appId, new String(record.keyHandle),
					record.authenticatorId);
			try {
				signature = wrapper.getSdkAuthenticator().sign(new String(record.keyHandle),
						record.authenticatorId, krd);
			} catch (Exception e) {
				// With extendedErrorCodes on (default off), a signing failure becomes
				// AUTHENTICATOR_ACCESS_DENIED carrying the original message; otherwise the
				// exception is rethrown unchanged. Either way, the loop stops at that record.
				if (Boolean.parseBoolean(SettingsHolder.getSettings().getStringOrDefault("com.qualevik.sdk.extendedErrorCodes",
						"false"))) {
					Logger.error("Failed to sign assertion");
					Logger.error(Logger.stackTraceToString(e));
					throw new UafProcessingException(new Error(Error.AUTHENTICATOR_ACCESS_DENIED.getCode(), e.getMessage()));
				}
				throw e;
			}
			Extension[] extensions = SettingsHolder.getSettings().getAuthExtensions(wrapper.getAuthenticator().getAaid());
			record.assertion = RegistrationAssertionEncoder.buildRegistrationAssertion(krd, signature, null, extensions);
		}
	}
}
