/*
 * Always returns a new bundle holding the fixed SDK version string, whatever the session.
 */
package com.qualevik.fido.client.sdk.extension;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.authenticator.UafSession;

public class VersionHandler implements ExtensionProvider {

    @Override
    public Bundle provideBundle(UafSession session) {
        Bundle b = new Bundle();
        b.putString("com.qualevik.sdk.version", "3.0.10");
        return b;
    }
}
