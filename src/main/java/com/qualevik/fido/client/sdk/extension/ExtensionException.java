/*
 * Unchecked error that ExtensionManager treats as critical, stopping extension generation.
 */
package com.qualevik.fido.client.sdk.extension;

public class ExtensionException extends RuntimeException {
	
	public ExtensionException() {
		
	}
	
	public ExtensionException(String message, Throwable t) {
		super(message, t);
	}
}
