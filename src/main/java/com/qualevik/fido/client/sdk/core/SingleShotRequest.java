package com.qualevik.fido.client.sdk.core;

/**
 * An abstract class defining a single re-usable object which is then used to add optional features to a SingleShot FIDO operation.
 */
@SuppressWarnings("rawtypes")
public abstract class SingleShotRequest<T extends OfflineRequest> {

	private T offlineRequest;

	protected T getOfflineRequest() {
		return offlineRequest;
	}

	protected void setOfflineRequest(T offlineRequest) {
		this.offlineRequest = offlineRequest;
	}

	/**
	 * setOfflineRequest must have been called first, or this throws NullPointerException. Returns
	 * this so calls can be chained.
	 */
	public SingleShotRequest addExtension(String data, String id) {
		offlineRequest.addExtension(data, id);
		return this;
	}

	// The boolean flag is ignored; the extension is added as with the two-argument form.
	public SingleShotRequest addExtension(String data, String id, boolean createEmptyList) {
		offlineRequest.addExtension(data, id);
		return this;
	}

	@Override
	public String toString() {
		// Also throws NullPointerException if no offline request has been set.
		return offlineRequest.toString();
	}

}
