/*
 * Callback pair that reports either the obtained token or an error message.
 */
package io.sysatix.capacitorjs.plugins.firebase.messaging;

public interface GetTokenResultCallback {
    void success(final String token);
    void error(final String message);
}
