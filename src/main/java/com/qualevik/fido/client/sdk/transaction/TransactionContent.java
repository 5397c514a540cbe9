/*
 * Carries one decoded transaction item, which is either text or an image, or else an error message
 * explaining why decoding failed.
 */
package com.qualevik.fido.client.sdk.transaction;

import android.graphics.Bitmap;

public class TransactionContent {

    public enum Type {
        Unknown,
        Text,
        PngImage
    };

    private Type type;
    private String errorMessage;

    private String text;
    private Bitmap image;

    /**
     * Error form: text and image stay null, and isValid reports false because the message is set.
     */
    TransactionContent(Type type, String errorMessage) {
        this.type = type;
        this.errorMessage = errorMessage;
    }

    TransactionContent(String text) {
        this.type = Type.Text;
        this.text = text;
    }

    TransactionContent(Type type, Bitmap image) {
        this.type = type;
        this.image = image;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isValid() {
        return errorMessage == null;
    }

    public String getText() {
        return text;
    }

    public Bitmap getImage() {
        return image;
    }

    public Type getType() {
        return type;
    }
}
