package com.qualevik.fido.client.sdk.extension;

import android.os.Bundle;

/**
 * A callback that provides the result of a request or an error.
 */
public interface ResultCallback {

    /**
     * To be invoked when the  process has completed OK.
     * @param data the data that is the result of the process.
     */
    void onSuccess(Bundle data);

    /**
     * To be invoked when the process has failed.
     *
     * @param e the exception as a result of the process failure.
     */
    void onError(Exception e);
}
