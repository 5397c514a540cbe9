package com.qualevik.fido.client.sdk.uaf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.qualevik.fido.client.sdk.authenticator.AsmAuthenticatorManager;
import com.qualevik.fido.client.sdk.authenticator.ClientRegistry;
import com.qualevik.fido.client.sdk.authenticator.IntentClient;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.log.Logger;
import com.qualevik.fido.client.sdk.model.AsmRequest;
import com.qualevik.fido.client.sdk.model.AsmResponse;
import com.qualevik.fido.client.sdk.uaf.asm.AsmLogger;
import com.qualevik.fido.client.sdk.uaf.asm.ErrorMapper;
import com.qualevik.fido.client.sdk.uaf.intent.OperationType;
import com.qualevik.fido.client.sdk.uaf.intent.UafIntents;
import com.qualevik.fidosdklib.R;
import com.google.gson.Gson;

/**
 * Base Activity which sends intents to a UAF Client or an ASM
 * and processes the results they return.
 * <p/>
 * Subclasses receive the outcome of each exchange through
 * {@link #onUafAppCommsComplete(int, String, Error)}.
 */

public abstract class BaseUafActivity extends Activity {

    /**
     * Used only to read the status code out of an ASM response; the raw JSON string is what
     * reaches subclasses.
     */
    Gson gson = new Gson();
    /**
     * The last UAF request in operation.
     */
    private OperationType pendingUafRequest;
    /**
     * Kept only so the ASM result can be logged with the operation type that started it.
     */
    private AsmRequest.Type asmRequestType;

    /**
     * Sends the intent to the UAF Client registered under the given id.
     * <p/>
     *
     * @param requestId The request type which initiated the operation. See {@link OperationType}.
     * @param clientId  The id of the UAF Client.
     * @param intent    The intent to send.
     * @throws UafProcessingException If no UAF Client is registered under the given id.
     */
    @SuppressWarnings("unused")
    protected void sendUafClientIntent(OperationType requestId, Intent intent, String clientId) throws UafProcessingException {

        // A null lookup means nothing is registered under this id.
        IntentClient client = (IntentClient) ClientRegistry.getInstance().getClient(clientId);
        if (client == null) {
            throw new UafProcessingException(Error.FIDO_UAF_CLIENT_NOT_FOUND);
        }

        sendUafClientIntent(requestId, intent, client.getResolveInfo());

    }

    /**
     * Sends the intent to the UAF Client activity described by the given ResolveInfo.
     * <p/>
     *
     * @param requestId       The request type which initiated the operation. See {@link OperationType}.
     * @param clientResolveInfo The ResolveInfo of a UAF client.
     * @param intent          The intent to send.
     * @throws UafProcessingException If the intent cannot be sent.
     */
    @SuppressWarnings("unused")
    public void sendUafClientIntent(OperationType requestId, Intent intent, ResolveInfo clientResolveInfo) throws UafProcessingException {

        // Recorded before launch so the result can be parsed for the right operation. Only one
        // request is tracked, so a second send before the result returns overwrites it.
        pendingUafRequest = requestId;
        // An explicit component sends the intent to exactly this activity instead of letting the
        // system resolve it.
        intent.setComponent(new ComponentName(clientResolveInfo.activityInfo.packageName, clientResolveInfo.activityInfo.name));
        // Request code 1 marks UAF Client results in onActivityResult. It must stay distinct from
        // the ASM code 2.
        startActivityForResult(intent, 1);
    }

    /**
     * Sends the intent to the ASM registered under the given id.
     * <p/>
     *
     * @param requestType The request type which initiated the operation. See {@link AsmRequest.Type}.
     * @param intent      The intent to send.
     * @throws UafProcessingException If no ASM is registered under the given id.
     */
    @SuppressWarnings("unused")
    protected void sendUafAsmIntent(AsmRequest.Type requestType, Intent intent, String authenticatorId) throws UafProcessingException {

        AsmAuthenticatorManager authenticatorManager = (AsmAuthenticatorManager) ClientRegistry.getInstance().getClient(authenticatorId);
        if (authenticatorManager == null) {
            throw new UafProcessingException(Error.FIDO_UAF_CLIENT_NOT_FOUND);
        }

        sendUafAsmIntent(requestType, intent, authenticatorManager.getResolveInfo());

    }

    /**
     * Sends the intent to the ASM activity described by the given ResolveInfo.
     * <p/>
     *
     * @param requestType The request type which initiated the operation. See {@link AsmRequest.Type}.
     * @param intent      The intent to send.
     * @throws UafProcessingException If the intent cannot be sent.
     */
    @SuppressWarnings("unused")
    public void sendUafAsmIntent(AsmRequest.Type requestType, Intent intent, ResolveInfo asmResolveInfo) throws UafProcessingException {

        // Set before launch so getUafAsmResponse can log the result with its operation type.
        asmRequestType = requestType;
        intent.setComponent(new ComponentName(asmResolveInfo.activityInfo.packageName, asmResolveInfo.activityInfo.name));
        // Request code 2 routes the result to onUafAsmActivityResult.
        startActivityForResult(intent, 2);

    }

    /**
     * Process result from UAF Client and ASM activity.
     * <p/>
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Every failure is turned into one onUafAppCommsComplete call with a null response. This
        // covers ASM error statuses and unparsable or missing messages, so subclasses see each
        // outcome through the same callback.
        try {
            super.onActivityResult(requestCode, resultCode, intent);
            Logger.debug("********************************");
            Logger.debug("***** onActivityResult. requestCode = " + requestCode + ". resultCode = " + resultCode + " *********");
            Logger.debug("********************************");
            // Request codes other than 1 and 2 fall through, and no callback is made.
            switch (requestCode) {

                case 1:
                    onUafClientActivityResult(requestCode, resultCode, intent);
                    break;
                case 2:
                    onUafAsmActivityResult(requestCode, resultCode, intent);
                    break;
            }
        } catch (UafProcessingException pe) {
            Logger.error("UAF Client Error. Code: " + pe.getError().getCode() + ", Message: " + pe.getError().getMessage());
            onUafAppCommsComplete(requestCode, null, pe.getError());
        } catch (Throwable t) {
            Logger.error("UAF Client Activity Error: " + t.getMessage());
            // Any other throwable is reported as UNEXPECTED_ERROR carrying that throwable's own
            // message.
            onUafAppCommsComplete(requestCode, null, new Error(Error.UNEXPECTED_ERROR.getCode(), t.getLocalizedMessage()));
        }
    }

    /**
     * Process ASM response.
     */
    protected void onUafAsmActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (resultCode) {
            case RESULT_OK:
                Logger.debug("ASM RESULT_OK");
                onUafAppCommsComplete(requestCode, getUafAsmResponse(intent), Error.NO_ERROR);
                break;
            // A cancelled result that still carries an intent is treated as a response. The ASM
            // status inside it decides success, and getUafAsmResponse throws for a non-zero
            // status.
            case RESULT_CANCELED:
                Logger.debug("ASM RESULT_CANCELLED");
                if (intent == null) {
                    /**
                     * Failed to get back result from activity, ASM operation failed.
                     */
                    Logger.error("ASM No intent returned");
                    // The cast requires the resource to be a plain, unstyled string.
                    onUafAppCommsComplete(requestCode, null, new Error(Error.UNEXPECTED_ERROR.getCode(), (String) getText(R.string.os_operation_cancelled)));
                } else {
                    Logger.debug("ASM Intent returned, process it.");
                    onUafAppCommsComplete(requestCode, getUafAsmResponse(intent), Error.NO_ERROR);
                }
                break;
            default:
                /**
                 * Unrecognized activity result code.
                 */
                Logger.error("ASM Unexpected activity result code: " + resultCode);
                // The code is appended straight after the resource text, so result code 5 adds "5"
                // to the end.
                onUafAppCommsComplete(requestCode, null, new Error(Error.UNEXPECTED_ERROR.getCode(), getText(R.string.activity_result_error) + Integer.toString(resultCode)));
        }
    }

    /**
     * Process UAF Client Response.
     */
    protected void onUafClientActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (resultCode) {
            case RESULT_OK:
                /*
                 * The operation completed; the returned intent holds the UAF Client response.
                 */
                Logger.debug("CLIENT RESULT_OK");
                // Parsed for the operation recorded in sendUafClientIntent, not for the request
                // code.
                onUafAppCommsComplete(requestCode, UafIntents.getUafClientResponse(pendingUafRequest, intent), Error.NO_ERROR);
                break;
            case RESULT_CANCELED:
                Logger.debug("CLIENT RESULT_CANCELLED");
                if (intent == null) {
                    /**
                     * Failed to get back result from activity, the UAF Client operation failed.
                     */
                    Logger.error("No intent returned");
                    onUafAppCommsComplete(requestCode, null, new Error(Error.UNEXPECTED_ERROR.getCode(), (String) getText(R.string.os_operation_cancelled)));
                } else {
                    Logger.debug("Client Intent returned, process it.");
                    UafIntents.checkSamsungFingerCancel(intent);
                    onUafAppCommsComplete(requestCode, UafIntents.getUafClientResponse(pendingUafRequest, intent), Error.NO_ERROR);
                }
                break;
            default:
                /**
                 * Unrecognized activity result code.
                 */
                Logger.error("Client Unexpected activity result code: " + resultCode);
                onUafAppCommsComplete(requestCode, null, new Error(Error.UNEXPECTED_ERROR.getCode(), getText(R.string.activity_result_error) + Integer.toString(resultCode)));
        }
    }

    /**
     * @param intent returned from the ASM activity
     * @return the message extra from the intent
     * @throws UafProcessingException if the ASM response reports an error status
     */
    protected String getUafAsmResponse(Intent intent) throws UafProcessingException {
        Logger.debug("getUafAsmResponse called.");

        // Logged before validation, so the raw result shows up even when it is missing, unparsable
        // or reports an error.
        AsmLogger.logOperationResult(intent, asmRequestType);

        String message = intent.getStringExtra("message");
        // A missing extra raises a RuntimeException, which onActivityResult reports as
        // UNEXPECTED_ERROR with this text.
        if (message == null) {
            throw new RuntimeException("UAF ASM response intent is missing the message extra");
        }

        AsmResponse response;
        try {
            // Any parse failure is replaced by a generic message; the cause is not kept.
            response = gson.fromJson(message, AsmResponse.class);
        } catch (Exception ex) {
            throw new RuntimeException("Failed to parse ASM response.");
        }

        // A non-zero status becomes an exception via ErrorMapper, and unknown codes map to
        // UNEXPECTED_ERROR. On zero, the original JSON is returned unchanged.
        if (response.statusCode != Error.NO_ERROR.getCode()) {
            Error error = ErrorMapper.getError(response.statusCode);
            throw new UafProcessingException(error);
        }

        return message;
    }

    /**
     * Called once communication with the UAF Client or the ASM is complete.
     * <p/>
     * Override this method to process the response.
     * <p/>
     * If an error occurs during processing, the response is null and an
     * appropriate error is set in the error parameter.
     * <p/>
     *
     * @param requestId The request code of the activity that returned.
     * @param response  The response returned by the UAF Client or ASM.
     * @param error     {@link Error#NO_ERROR} on success, otherwise the error that occurred.
     */
    protected void onUafAppCommsComplete(int requestId, String response, Error error) {
    }
}
