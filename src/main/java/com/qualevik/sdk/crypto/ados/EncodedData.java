/*
 * A value that hands back its encoded form as bytes.
 */
package com.qualevik.sdk.crypto.ados;

public interface EncodedData {

    byte[] getEncoded();
}
