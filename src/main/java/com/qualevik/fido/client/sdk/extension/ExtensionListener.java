package com.qualevik.fido.client.sdk.extension;

import com.qualevik.fido.client.sdk.authenticator.AuthenticationRequestParams;
import com.qualevik.fido.client.sdk.authenticator.UafSession;
import com.qualevik.fido.client.sdk.model.Extension;

/**
 * Listens to Extensions
 * <p>
 * This interface defines a number of methods that can use the Extension data supplied by the SDK.
 * This is different to the {@link ExtensionProvider} which actually <em>provides</em> the data
 * to the SDK to be included on the request.
 */
public interface ExtensionListener {

    /**
     * Called for a UAF request.
     *
     * @param session the session object associated with the request.
     * @param exceptionListener a listener to report any exceptions that have occurred.
     */
    void onRequest(UafSession session, final ExceptionListener exceptionListener);

    /**
     * Called with the result of a UAF request.
     *
     * @param requestParams the parameters that give access to the request and the response.
     */
    void onResult(AuthenticationRequestParams requestParams);

    /**
     * Process Extension data.
     *
     * @param extensions the extensions to process.
     * @return the processed extensions.
     */
    Extension[] processExtensions(Extension[] extensions);
}
