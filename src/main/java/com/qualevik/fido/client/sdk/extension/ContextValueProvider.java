package com.qualevik.fido.client.sdk.extension;

import android.content.Context;

/**
 * The SDK client implements this. The returned String has no format fixed here.
 */
public interface ContextValueProvider {

    /**
     * Provide a context value.
     * <p>
     * Some context data can be supplied by the SDK client. This interface provides a
     * mechanism for the client to give the data to the SDK.
     *
     * @param context the context to supply the value for.
     *
     * @return the data associated with the context.
     */
    String provideValue(Context context);
}
