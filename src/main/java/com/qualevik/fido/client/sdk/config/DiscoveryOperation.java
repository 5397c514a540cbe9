package com.qualevik.fido.client.sdk.config;

import com.qualevik.fido.client.sdk.core.IUafDiscoverCallback;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.model.DiscoveryData;

/**
 * discover() runs on the calling thread and throws on failure. discoverAsync reports the result or
 * the failure through the callback instead.
 */
public interface DiscoveryOperation {

	/**
	 * The discover method detects any available authenticators.
	 * The details of any available authenticators are returned in
	 * a DiscoveryData object.
	 * @return The discovery data with the available authenticators
	 */
	DiscoveryData discover() throws UafProcessingException;

	/**
	 * The discover method detects any available authenticators.
	 * The details of any available authenticators are returned in
	 * a DiscoveryData object.
	 * @param discoverCallback the UAF discover callback.
	 * The user defined discoverCallback will be called when discovery has completed successfully. The method onUafDiscoverComplete will be called with a DiscoveryData containing the available authenticators.
	 * If an error occurs, the method onUafDiscoverFailed will be called with the appropriate error code and description.
	 */
	void discoverAsync(IUafDiscoverCallback discoverCallback);
	
}
