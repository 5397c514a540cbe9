package com.qualevik.sdk.crypto.codec;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encodes text to a stream and decodes it back.
 */
public abstract class TextCodec {

    public abstract void encode(String clearText, OutputStream os) throws CodecException;

    public abstract String decode(InputStream is) throws CodecException;

    /**
     * The app's master key for the algorithm: made once with the platform's key generator and kept
     * in the app's private files ("master.<algorithm>").
     */
    public static SecretKey create(Context context, String algorithm) {
        File file = new File(context.getFilesDir(), "master." + algorithm);
        try {
            synchronized (TextCodec.class) {
                if (!file.exists()) {
                    SecretKey key = KeyGenerator.getInstance(algorithm).generateKey();
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        out.write(key.getEncoded());
                    }
                }
                byte[] encoded = new byte[(int) file.length()];
                try (FileInputStream in = new FileInputStream(file)) {
                    in.read(encoded);
                }
                return new SecretKeySpec(encoded, algorithm);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Master key for " + algorithm + " unavailable", e);
        }
    }
}
