/*
 * Activity that asks an ASM for its registrations. It deserialises a generic AsmRequest from the
 * JSON extra and wraps it into an intent through AsmDeregisterRequest. It then sends it via
 * sendUafAsmIntent as GetRegistrations to the ASM named in the extras. Results and errors go to
 * the MessageDispatcher singleton instead of the authentication notifier.
 */
package com.qualevik.fido.client.sdk.auth;

import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.Nullable;
import android.view.WindowManager;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.log.Logger;
import com.qualevik.fido.client.sdk.model.AsmRequest;
import com.qualevik.fido.client.sdk.uaf.BaseUafActivity;
import com.qualevik.fido.client.sdk.uaf.asm.AsmDeregisterRequest;
import com.qualevik.fidosdklib.R;
import com.google.gson.Gson;

public class UafAsmGetRegistrationsActivity extends BaseUafActivity {

    // Extra key constants
    public static String EXTRA_GET_REGISTRATIONS_ASM_REQUEST = "GetRegistrationsAsmRequest";
    /**
     * Must match the extra name the launcher uses for the target ASM's identifier.
     */
    public static String EXTRA_UAF_ASM_IDENTIFIER = "UafAsmIdentifier";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_uaf_asm_get_registrations);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        try {

            // Get the get registrations operation parameters
            Bundle bundle = getIntent().getExtras();
            String asmRequestJson = bundle.getString(EXTRA_GET_REGISTRATIONS_ASM_REQUEST);
            String uafAsmIdentifier = bundle.getString(EXTRA_UAF_ASM_IDENTIFIER);
            // The plain AsmRequest type is used because a get-registrations request carries no
            // operation-specific arguments here.
            AsmRequest getRegistrationsAsmRequest = new Gson().fromJson(asmRequestJson, AsmRequest.class);

            // Build the intent object
            AsmDeregisterRequest asmDeregister = new AsmDeregisterRequest(getRegistrationsAsmRequest);
            Intent intent = asmDeregister.buildIntent();

            // Send the intent
            sendUafAsmIntent(AsmRequest.Type.GetRegistrations, intent, uafAsmIdentifier);

        } catch (UafProcessingException e) {

            Logger.error("Failed to send UAF get registrations ASM intent");
            // Finishing first and then posting means the dispatcher's receivers run after the
            // activity is already closing.
            finish();
            MessageDispatcher.getInstance().postError(e.getError());

        } catch (Throwable t) {

            Logger.error("Failed to send UAF get registrations ASM intent");
            Logger.error(Logger.stackTraceToString(t));
            finish();
            // Any other failure, including absent extras, is reported as UNEXPECTED_ERROR.
            MessageDispatcher.getInstance().postError(Error.UNEXPECTED_ERROR);
        }
    }

    /**
     * Invoked by the base class after the ASM answers. The response is posted only when the error
     * code equals NO_ERROR's code.
     */
    @Override
    protected void onUafAppCommsComplete(int resultCode, String asmResponse, Error error) {

        finish();

        // Send result to caller
        if (error.getCode() == Error.NO_ERROR.getCode()) {
            MessageDispatcher.getInstance().postMessage(asmResponse);
        } else {
            MessageDispatcher.getInstance().postError(error);
        }
    }
}
