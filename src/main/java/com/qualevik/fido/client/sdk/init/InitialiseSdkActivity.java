package com.qualevik.fido.client.sdk.init;

import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Parcelable;

import com.qualevik.fido.client.sdk.authenticator.AsmAuthenticatorRegistrar;
import com.qualevik.fido.client.sdk.authenticator.ClientDiscovery;
import com.qualevik.fido.client.sdk.authenticator.DiscoveryOperation;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.log.Logger;
import com.qualevik.fido.client.sdk.uaf.BaseUafActivity;

/**
 * Started by the initialisation when FIDO ASM or client apps are installed ("asmList",
 * "clientList"): asks each ASM for its authenticators, then each client, registers what they
 * offer, and completes the initialisation. A failing app is logged and skipped.
 */
public class InitialiseSdkActivity extends BaseUafActivity implements DiscoveryOperation.DiscoveryCallback {

    private DiscoveryOperation asmDiscovery;
    private DiscoveryOperation clientDiscovery;
    private DiscoveryOperation current;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        asmDiscovery = new AsmAuthenticatorRegistrar(resolveInfos("asmList"));
        clientDiscovery = new ClientDiscovery(resolveInfos("clientList"));
        current = asmDiscovery;
        current.start(this, this);
    }

    private ResolveInfo[] resolveInfos(String extra) {
        Parcelable[] list = getIntent().getParcelableArrayExtra(extra);
        ResolveInfo[] result = new ResolveInfo[list == null ? 0 : list.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = (ResolveInfo) list[i];
        }
        return result;
    }

    @Override
    protected void onUafAppCommsComplete(int requestId, String response, Error error) {
        current.onDiscoveryResult(response, error);
    }

    /**
     * Both discoveries end here: with no message when done, with a message when they failed.
     */
    @Override
    public void onFailure(int priority, String message, Throwable t) {
        if (message != null) {
            Logger.warn(message + (t != null ? ": " + t.getMessage() : ""));
        }
        if (current == asmDiscovery) {
            current = clientDiscovery;
            current.start(this, this);
        } else {
            InitialiseCallbackRegistry.getInstance().notifyComplete();
            finish();
        }
    }
}
