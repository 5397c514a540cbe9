package com.qualevik.fido.client.sdk.uaf.asm;

import android.content.Intent;

import com.qualevik.fido.client.sdk.model.AsmRequest;
import com.google.gson.Gson;

/**
 * An ASM request of any type (GetInfo, Register, Authenticate, Deregister, GetRegistrations) and
 * the intent that carries it to an ASM (FIDO UAF ASM API, Android intent binding).
 */
public class AsmDeregisterRequest {

    private final AsmRequest request;

    public AsmDeregisterRequest(AsmRequest request) {
        this.request = request;
    }

    public AsmRequest build() {
        return request;
    }

    /**
     * @return an intent with the FIDO operation action, the ASM MIME type and the request as JSON
     * in the "message" extra; the sender addresses it to one ASM.
     */
    public Intent buildIntent() {
        Intent intent = new Intent("org.fidoalliance.intent.FIDO_OPERATION");
        intent.setType("application/fido.uaf_asm+json");
        intent.putExtra("message", new Gson().toJson(request));
        return intent;
    }
}
