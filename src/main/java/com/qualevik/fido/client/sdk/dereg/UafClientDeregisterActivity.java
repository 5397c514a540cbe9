/*
 * Sends one deregistration request JSON to each client ID from the intent in turn, sending the
 * next request after each reply. clientIndex is shared between the sending and reply methods and
 * counts requests already sent. After the reply to the last client, the activity finishes and
 * reports that reply's result through the DeregistrationNotifier singleton. Any exception while
 * sending finishes the activity and reports a failure at once.
 */
package com.qualevik.fido.client.sdk.dereg;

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

public class UafClientDeregisterActivity extends BaseUafActivity {

    public static String EXTRA_DEREGISTRATION_REQUEST = "DeregistrationRequest";
    public static String EXTRA_UAF_CLIENT_IDENTIFIERS = "UafClientIdentifiers";

    private String deregistrationRequest;
    private String[] clientIds;
    /**
     * clientIndex is advanced right after each ID is used, so it always equals the number of
     * requests sent.
     */
    private int clientIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uaf_client_deregister);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        sendDeregistrationRequestToClient();

    }

    /**
     * Handles the response (success or failure) to an intent sent to a
     * 3rd party UAF client.
     */
    @Override
    protected void onUafAppCommsComplete(int appCommsTransactionId, String response, Error error) {

        // Equality means this reply is for the last client. Only that reply decides the outcome,
        // and an error from an earlier client leads on to the next one. For example, with IDs [X,
        // Y]: sending to X makes the index 1, and X's reply (1 != 2) triggers sending to Y. That
        // makes the index 2, and Y's reply (2 == 2) is reported.
        if (clientIndex == clientIds.length) {

            finish();

            if (error.getCode() == Error.NO_ERROR.getCode()) {
                DeregistrationNotifier.getInstance().notifyComplete();
            } else {
                DeregistrationNotifier.getInstance().notifyFailed(error);
            }

        } else {
            sendDeregistrationRequestToClient();
        }

    }

    protected void sendDeregistrationRequestToClient() {

        try {

            //Get the incoming request.
            Bundle b = getIntent().getExtras();
            // The extras are read again on every send. They carry the same request and ID array
            // each time.
            deregistrationRequest = b.getString(UafClientDeregisterActivity.EXTRA_DEREGISTRATION_REQUEST);
            clientIds = b.getStringArray(UafClientDeregisterActivity.EXTRA_UAF_CLIENT_IDENTIFIERS);

            //Get the next client to send the request to.
            Logger.debug("Sending deregistration request to client with ID: " + clientIds[clientIndex].toString());

            //Create and send the intent
            Intent intent = UafIntents.createIntent(OperationType.Deregistration, deregistrationRequest);
            // The post-increment sends to the current ID and then advances the index for the next
            // reply.
            sendUafClientIntent(OperationType.Deregistration, intent, clientIds[clientIndex++]);

        } catch (UafProcessingException e) {

            Logger.error("Failed to send UAF client intent. Error Code: " + e.getError().getCode() + ", Message: " + e.getError().getMessage());
            finish();
            // A send failure ends the whole sequence, and any remaining clients are not contacted.
            DeregistrationNotifier.getInstance().notifyFailed(e.getError());

        } catch (Throwable e) {

            Logger.error("Failed to send UAF client intent");
            Logger.error(Logger.stackTraceToString(e));
            finish();
            DeregistrationNotifier.getInstance().notifyFailed(Error.UNEXPECTED_ERROR);

        }

    }

}
