package com.qualevik.sdk.authenticator.controller;

/**
 * Defines the operations that must be performed by all capture controllers which are executed on the client.
 */
public interface ClientCaptureControllerProtocol extends ClientLockingProtocol, CaptureControllerProtocol {

}
