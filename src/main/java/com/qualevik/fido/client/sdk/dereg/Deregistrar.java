/*
 * Entry points for deregistering the keys of a facet and app, or all of them, with the outcome
 * delivered to a callback.
 */
package com.qualevik.fido.client.sdk.dereg;

import androidx.annotation.NonNull;

import com.qualevik.fido.client.sdk.core.IUafDeregistrationCallback;

public interface Deregistrar {
	
	void deregister(String facetId, String appId, @NonNull IUafDeregistrationCallback callback);
    void deregisterAll(@NonNull IUafDeregistrationCallback callback);

}
