package com.qualevik.fido.client.sdk.extension;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.authenticator.UafSession;

/**
 * Provides additional data to a UAF request.
 * <p>
 * The returned bundle holds additional Extension information for the request,
 * or is <code>null</code> if there is none.
 */
public interface ExtensionProvider {

	/**
	 * The providers in this package return null when their setting is not "true".
	 */
	Bundle provideBundle(UafSession session);

}
