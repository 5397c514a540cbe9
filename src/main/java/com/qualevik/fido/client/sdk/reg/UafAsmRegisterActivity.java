/*
 * Full-screen activity that reads a JSON register request and an ASM identifier from its intent
 * extras when it is created. It builds an ASM intent from the parsed request and sends it through
 * the base activity as a Register request. A send failure, or the later comms result, goes to the
 * RegistrationCallbackDispatcher singleton after the activity finishes itself.
 */
package com.qualevik.fido.client.sdk.reg;

import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.Nullable;
import android.view.WindowManager;

import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.log.Logger;
import com.qualevik.fido.client.sdk.model.AsmRequest;
import com.qualevik.fido.client.sdk.model.RegisterAsmRequest;
import com.qualevik.fido.client.sdk.uaf.BaseUafActivity;
import com.qualevik.fido.client.sdk.uaf.asm.AsmDeregisterRequest;
import com.qualevik.fidosdklib.R;
import com.google.gson.Gson;

public class UafAsmRegisterActivity extends BaseUafActivity {

    public static String EXTRA_REGISTER_ASM_REQUEST         = "RegisterAsmRequest";
    public static String EXTRA_UAF_ASM_IDENTIFIER           = "UafAsmIdentifier";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_uaf_asm_register);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        try {

            // getExtras returns null when the intent carries no extras; the NullPointerException
            // that follows is caught below and reported as UNEXPECTED_ERROR.
            Bundle extras = getIntent().getExtras();

            String registerAsmRequestJson = extras.getString(UafAsmRegisterActivity.EXTRA_REGISTER_ASM_REQUEST);
            String uafAsmIdentifierString = extras.getString(UafAsmRegisterActivity.EXTRA_UAF_ASM_IDENTIFIER);

            RegisterAsmRequest registerAsmRequest = new Gson().fromJson(registerAsmRequestJson, RegisterAsmRequest.class);

            AsmDeregisterRequest asmRequest = new AsmDeregisterRequest(registerAsmRequest);
            Intent intent = asmRequest.buildIntent();
            sendUafAsmIntent(AsmRequest.Type.Register, intent, uafAsmIdentifierString);
        } catch (UafProcessingException e) {
            Logger.error("Failed to send UAF registration ASM intent");
            this.finish();
            RegistrationCallbackDispatcher.getInstance().sendFailed(e.getError());
        } catch (Throwable t) {
            Logger.error("Failed to send UAF registration ASM intent");
            Logger.error(Logger.stackTraceToString(t));
            this.finish();
            RegistrationCallbackDispatcher.getInstance().sendFailed(com.qualevik.fido.client.sdk.core.Error.UNEXPECTED_ERROR);
        }
    }

    @Override
    protected void onUafAppCommsComplete(int resultCode, String result, com.qualevik.fido.client.sdk.core.Error error) {

        // The activity finishes before the result is dispatched; success is judged by comparing
        // the code with NO_ERROR's code, and the result string is passed on as received.
        this.finish();

        if (error.getCode() == com.qualevik.fido.client.sdk.core.Error.NO_ERROR.getCode()) {
            // success
            RegistrationCallbackDispatcher.getInstance().sendComplete(result);
        } else {
            // failed
            RegistrationCallbackDispatcher.getInstance().sendFailed(error);
        }
    }

}
