package com.qualevik.fido.client.sdk.util;

/**
 * An object whose elements can be iterated over.
 */
public interface Iterable<T> extends java.lang.Iterable<T> {
}
