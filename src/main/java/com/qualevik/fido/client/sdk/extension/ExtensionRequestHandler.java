package com.qualevik.fido.client.sdk.extension;

import com.qualevik.fido.client.sdk.authenticator.UafSession;

/**
 * handle returns nothing, so success or failure reaches the caller only through resultCallback.
 */
public interface ExtensionRequestHandler {
	
	/**
	 * Handles a request for the given session and reports the outcome
	 * through the given callback.
	 */

	void handle(UafSession session, ResultCallback resultCallback);

}
