package com.qualevik.fido.client.sdk.core;

import android.content.Context;

import com.qualevik.fido.client.sdk.core.error.FidoSdkImpl;

/**
 * Gives the app the FIDO SDK.
 */
public class FidoSdkFactory {

    /**
     * @param context the app's context, kept for the SDK's use.
     * @return the SDK.
     */
    public static IFidoSdk getFidoSdk(Context context) {
        return new FidoSdkImpl(context);
    }
}
