/*
 * Single-method callback that receives a `UafClient` in `onResponse`.
 */
package com.qualevik.fido.client.sdk.auth;

import com.qualevik.fido.client.sdk.authenticator.UafClient;

public interface AuthenticationResponseHandler {
	void onResponse(UafClient client);
}
