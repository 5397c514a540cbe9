package com.qualevik.fido.client.sdk.state;

/**
 * A key identified by its AAID and key ID, together with its validity.
 */
public class Key {

    private String aaid;
    private String keyId;
    private boolean valid;

    /**
     * Package-private, so only classes in this package create keys. The fields have no setters, so
     * a Key cannot change after construction.
     */
    Key(final String aaid, final String keyId, final boolean valid) {

        this.aaid = aaid;
        this.keyId = keyId;
        this.valid = valid;
    }

    /**
     * Gets the AAID of the key
     * @return The AAID of the key
     */
    public String getAaid() {

        return aaid;
    }

    /**
     * Gets the encoded key ID.
     * @return The key ID.
     */
    public String getKeyId() {

        return keyId;
    }

    /**
     * Determines if a key is valid.
     * @return A boolean value indicating if the key is valid or not.
     */
    public boolean isValid() {

        return valid;
    }

    /**
     * Used for logging. It prints all three fields, e.g. "AAID: a, Key ID: k, Valid: true".
     */
    @Override
    public String toString() {

        final StringBuilder sb = new StringBuilder();

        sb.append("AAID: ");
        sb.append(aaid);
        sb.append(", Key ID: ");
        sb.append(keyId);
        sb.append(", Valid: ");
        sb.append(valid);

        return sb.toString();
    }
}
