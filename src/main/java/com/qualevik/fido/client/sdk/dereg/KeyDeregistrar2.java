/*
 * Takes a deregistration request string and reports its outcome through the given callback.
 */
package com.qualevik.fido.client.sdk.dereg;

import com.qualevik.fido.client.sdk.core.IUafDeregistrationCallback;

public interface KeyDeregistrar2 {
	
	void deregisterKey(String deregRequest, IUafDeregistrationCallback callback);

}
