/*
 * The authentication request string is passed through unparsed, unlike the ASM activities. It goes
 * into an Authentication intent built by UafIntents. That intent is sent with sendUafClientIntent
 * to the client named in the extras. Completion or failure reaches callers through
 * UafAuthenticationNotifier after the activity finishes.
 */
package com.qualevik.fido.client.sdk.auth;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.log.Logger;
import com.qualevik.fido.client.sdk.uaf.BaseUafActivity;
import com.qualevik.fido.client.sdk.uaf.intent.OperationType;
import com.qualevik.fido.client.sdk.uaf.intent.UafIntents;
import com.qualevik.fidosdklib.R;

/*
 * Launches the UAF client app to perform a UAF authentication operation.
 */
public class UafClientAuthenticateActivity extends BaseUafActivity {

    // Extra key constants
    public static String EXTRA_AUTHENTICATION_REQUEST = "AuthenticationRequest";
    /**
     * Must match the extra name the launcher uses for the target client's identifier.
     */
    public static String EXTRA_UAF_CLIENT_IDENTIFIER = "UafClientIdentifier";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_uaf_client_authenticate);
        // Full screen while the client app handles the request.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Missing extras throw a NullPointerException that the Throwable branch reports as
        // UNEXPECTED_ERROR.
        try {

            // Get the authentication operation parameters
            Bundle bundle = getIntent().getExtras();
            String authenticationRequest = bundle.getString(EXTRA_AUTHENTICATION_REQUEST);
            String uafClientIdentifier = bundle.getString(EXTRA_UAF_CLIENT_IDENTIFIER);

            // Build the intent object
            Intent intent = UafIntents.createIntent(OperationType.Authentication, authenticationRequest);

            // Send the intent
            sendUafClientIntent(OperationType.Authentication, intent, uafClientIdentifier);

        } catch (UafProcessingException e) {

            // Unlike the generic branch, this one logs the SDK error's code and message.
            Logger.error("Failed to send UAF authentication client intent. Error Code: " +
                         e.getError().getCode() + ", Message: " + e.getError().getMessage());

            // The activity closes before listeners hear about the failure.
            finish();
            UafAuthenticationNotifier.getInstance().notifyAuthenticationFailed(e.getError());

        } catch (Throwable t) {

            Logger.error("Failed to send UAF authentication client intent");
            Logger.error(Logger.stackTraceToString(t));
            finish();
            UafAuthenticationNotifier.getInstance().notifyAuthenticationFailed(Error.UNEXPECTED_ERROR);
        }
    }

    /**
     * Called by the base class when the client app returns. The parameter name suggests an ASM
     * response, but here it carries the client's reply.
     */
    @Override
    protected void onUafAppCommsComplete(int resultCode, String asmResponse, Error error) {

        finish();

        // Send result to caller
        if (error.getCode() == Error.NO_ERROR.getCode()) {
            // The reply goes to listeners unchanged when the error code matches NO_ERROR.
            UafAuthenticationNotifier.getInstance().notifyAuthenticationComplete(asmResponse);
        } else {
            UafAuthenticationNotifier.getInstance().notifyAuthenticationFailed(error);
        }
    }
}
