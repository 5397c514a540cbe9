/*
 * Reports an attempt count and offers a reset.
 */
package com.qualevik.fido.client.sdk.auth;

public interface AuthenticationTask {
    int getAttemptCount();

    void reset();
}
