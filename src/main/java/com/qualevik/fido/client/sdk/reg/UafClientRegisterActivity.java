/*
 * Full-screen activity that takes a JSON registration request and a client identifier string from
 * its intent extras when it is created. It wraps the request in a UAF Registration intent and
 * sends it to a UAF client through the base activity. A send failure, or the comms result when it
 * arrives, goes to the RegistrationCallbackDispatcher singleton after the activity finishes.
 */
package com.qualevik.fido.client.sdk.reg;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.log.Logger;
import com.qualevik.fido.client.sdk.uaf.BaseUafActivity;
import com.qualevik.fido.client.sdk.uaf.intent.OperationType;
import com.qualevik.fido.client.sdk.uaf.intent.UafIntents;
import com.qualevik.fidosdklib.R;

public class UafClientRegisterActivity extends BaseUafActivity {

    public static String EXTRA_REGISTRATION_REQUEST         = "RegistrationRequest";
    public static String EXTRA_UAF_CLIENT_IDENTIFIER        = "UafClientIdentifier";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_uaf_client_register);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        try {

            Bundle extras = getIntent().getExtras();

            // The request JSON is passed on as text and is not parsed here; a missing extras
            // bundle throws and ends in the UNEXPECTED_ERROR branch.
            String registrationRequestJson = extras.getString(UafClientRegisterActivity.EXTRA_REGISTRATION_REQUEST);
            String uafClientIdentifierString = extras.getString(UafClientRegisterActivity.EXTRA_UAF_CLIENT_IDENTIFIER);

            Intent intent = UafIntents.createIntent(OperationType.Registration, registrationRequestJson);
            sendUafClientIntent(OperationType.Registration, intent, uafClientIdentifierString);
        } catch (UafProcessingException e) {
            Logger.error("Failed to send UAF registration client intent");
            this.finish();
            RegistrationCallbackDispatcher.getInstance().sendFailed(e.getError());
        } catch (Throwable t) {
            Logger.error("Failed to send UAF registration client intent");
            Logger.error(Logger.stackTraceToString(t));
            this.finish();
            RegistrationCallbackDispatcher.getInstance().sendFailed(com.qualevik.fido.client.sdk.core.Error.UNEXPECTED_ERROR);
        }
    }

    @Override
    protected void onUafAppCommsComplete(int resultCode, String result, com.qualevik.fido.client.sdk.core.Error error) {

        this.finish();

        // A code equal to NO_ERROR's code forwards the client's result string; any other code
        // forwards the error itself.
        if (error.getCode() == com.qualevik.fido.client.sdk.core.Error.NO_ERROR.getCode()) {
            // success
            RegistrationCallbackDispatcher.getInstance().sendComplete(result);
        } else {
            // failed
            RegistrationCallbackDispatcher.getInstance().sendFailed(error);
        }
    }
}
