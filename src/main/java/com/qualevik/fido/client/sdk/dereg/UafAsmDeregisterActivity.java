/*
 * Started by AsmDeregistrar to send one deregistration request to an ASM. It reads the request
 * JSON and the ASM identifier from the intent extras, parses the JSON into a DeregisterAsmRequest
 * and sends it through sendUafAsmIntent. The ASM's reply arrives in onUafAppCommsComplete. Each
 * exit path finishes the activity and reports through the DeregistrationNotifier singleton, whose
 * callback the sender registered beforehand.
 */
package com.qualevik.fido.client.sdk.dereg;

import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.Nullable;
import android.view.WindowManager;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.log.Logger;
import com.qualevik.fido.client.sdk.model.AsmRequest;
import com.qualevik.fido.client.sdk.model.DeregisterAsmRequest;
import com.qualevik.fido.client.sdk.uaf.BaseUafActivity;
import com.qualevik.fido.client.sdk.uaf.asm.AsmDeregisterRequest;
import com.qualevik.fidosdklib.R;
import com.google.gson.Gson;

public class UafAsmDeregisterActivity extends BaseUafActivity {

    /**
     * These extra keys must match the names used by AsmDeregistrar.sendRequest when it fills the
     * intent.
     */
    public static String EXTRA_DEREGISTER_ASM_REQUEST = "DeregisterAsmRequest";
    public static String EXTRA_UAF_ASM_IDENTIFIER = "UafAsmIdentifier";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uaf_asm_deregister);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        try {

            //Get the incoming request.
            Bundle b = getIntent().getExtras();
            String deregisterAsmRequest = b.getString(EXTRA_DEREGISTER_ASM_REQUEST);
            String uafAsmIdentifier = b.getString(EXTRA_UAF_ASM_IDENTIFIER);

            //Create a deregistration request from the JSON.
            Gson gson = new Gson();
            // Parses the JSON that AsmDeregistrar.sendRequest produced with Gson from the same
            // class.
            DeregisterAsmRequest request = gson.fromJson(deregisterAsmRequest, DeregisterAsmRequest.class);
            AsmDeregisterRequest waitRequest = new AsmDeregisterRequest(request);

            //Send an intent to the ASM requesting deregistration of a key.
            sendUafAsmIntent(AsmRequest.Type.Deregister, waitRequest.buildIntent(), uafAsmIdentifier);

        } catch (UafProcessingException e) {

            Logger.error("Failed to send UAF deregistration ASM intent");
            // A failure while parsing or sending is reported as a failed deregistration, so the
            // waiting deregistrar ends its walk.
            finish();
            DeregistrationNotifier.getInstance().notifyFailed(e.getError());

        } catch (Throwable t) {

            Logger.error("Failed to send UAF deregistration ASM intent");
            Logger.error(Logger.stackTraceToString(t));
            finish();
            // Any other exception, including missing extras, is reported as UNEXPECTED_ERROR.
            DeregistrationNotifier.getInstance().notifyFailed(Error.UNEXPECTED_ERROR);

        }

    }

    /**
     * Handles the response (success or failure) to an intent sent to a
     * 3rd party UAF ASM.
     * @param appCommsTransactionId The ASM request ID.
     * @param response The ASM request response.
     * @param error Error data.
     */
    @Override
    protected void onUafAppCommsComplete(int appCommsTransactionId, String response, Error error) {

        finish();

        // Success is decided by comparing error codes with NO_ERROR, not by object identity.
        if(error.getCode() == Error.NO_ERROR.getCode()) {
            DeregistrationNotifier.getInstance().notifyComplete();
        } else {
            DeregistrationNotifier.getInstance().notifyFailed(error);
        }

    }

}
