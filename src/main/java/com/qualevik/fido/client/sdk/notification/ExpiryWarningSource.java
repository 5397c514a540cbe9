/*
 * Supplies expiry warnings for a notify result as an array, or fails with UafProcessingException.
 */
package com.qualevik.fido.client.sdk.notification;

import com.qualevik.fido.client.sdk.core.INotifyUafResultCallback;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;

public interface ExpiryWarningSource {
    INotifyUafResultCallback.ExpiryWarning[] getExpiryWarnings() throws UafProcessingException;
}
