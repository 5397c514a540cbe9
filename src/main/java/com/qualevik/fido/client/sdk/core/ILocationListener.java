package com.qualevik.fido.client.sdk.core;

/**
 * Told when the location service delivers locations.
 */
public interface ILocationListener {

    void onLocationServiceLive();
}
