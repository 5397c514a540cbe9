package com.qualevik.fido.client.sdk.core;

/**
 * A running SDK operation, as the SDK's calls return it.
 */
public interface IUafClientOperation {
}
