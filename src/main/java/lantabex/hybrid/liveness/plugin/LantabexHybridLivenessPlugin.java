/*
 * Bridges JavaScript calls to a face liveness session. execute checks the start arguments and asks
 * for camera permission when it is missing; otherwise it launches the session through
 * SNLiveness.Builder with LIVENESS_REQ_CODE. Configuration actions sent before the start call are
 * held in fields and in a lazily created SNLivenessUICustomization, which startScanActivity reads:
 * dev mode, log-to-file, and the text and layout setters. The outcome comes back through
 * onActivityResult or onRequestPermissionResult and is sent as a JSON object on the
 * callbackContext saved by the last start call, each time with keep-callback set. Every result
 * sent also drops the UI customization, so setters must be sent again before the next session.
 */
package lantabex.hybrid.liveness.plugin;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Base64;

import java.net.URL;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sydedor.control.activities.SNLivenessActivity;
import sydedor.control.models.SNLiveness;
import sydedor.control.views.snarrow.SNSide;
import sydedor.core.common.SNFont;
import sydedor.core.liveness.SNLivenessUICustomization;

public class LantabexHybridLivenessPlugin extends CordovaPlugin {

    /**
     * LIVENESS_REQ_CODE is given to the builder and is the only request code onActivityResult acts
     * on; CAMERA_REQ_CODE tags the permission request and selects the start branch in
     * onRequestPermissionResult.
     */
    private static final int CAMERA_REQ_CODE = 1001;
    private static final int LIVENESS_REQ_CODE = 2323;
    private static final String CAMERA = Manifest.permission.CAMERA;

    /**
     * Replaced by each startLivness call and used by every later result, so results after a second
     * start go to the newer callback.
     */
    private CallbackContext callbackContext;
    /**
     * Start arguments from the JavaScript array (index 0 URL, 1 secure flag, 2 token, 3 case ID),
     * kept so startScanActivity can run later from the permission callback.
     */
    private String urlString;
    private String token;
    private String strCaseID;
    /**
     * Stored only by the startLivness branch, so once a start has been requested it holds that
     * action name.
     */
    private String currentAction;
    private boolean isSessionSecure;
    /**
     * Switched on by the devMode and logToFile actions and reset only by pluginInitialize, so once
     * set they apply to every later session.
     */
    private boolean devMode;
    private boolean logToFile;
    /**
     * Created on first use by a setter or by startScanActivity and set to null after each result,
     * so customizations last for one session only.
     */
    private SNLivenessUICustomization livenessUICustomization;

    // Results keys
    private static final String kStatus = "status";
    /**
     * Values of the status key; aborted results also carry description and code, and may carry
     * error_description or a Base64 inputImage.
     */
    private static final String kStatus_aborted = "aborted";
    private static final String kStatus_succeeded = "succeeded";
    private static final String kStatus_process_completed = "process_completed";
    private static final String kDescription = "description";
    private static final String kErrorDescription = "error_description";
    private static final String kCode = "code";
    private static final String kFaceImage = "faceImage";
    private static final String kInputImage = "inputImage";

    // Results values
    private static final String kCannotOpenCamera = "cannot_open_camera";
    private static final String kUserCanceled = "user_canceled";
    private static final String kWrongArgs = "wrong_args";
    private static final String kLivenessTimeout = "liveness_timeout";
    private static final String kServerError = "server_error";
    private static final String kConnectionError = "connection_error";
    private static final String kLivenessFailed = "liveness_failed";
    private static final String kAppGoesToBackground = "app_goes_to_background";

    // Plugin codes
    private static final int iCannotOpenCamera = 	511;
    /**
     * Numeric codes sent under code next to the matching description string: 510 for wrong_args,
     * and 511 to 517 for camera, background, cancel, timeout, server, connection and liveness
     * failures.
     */
    private static final int iAppGoesToBackground = 512;
    private static final int iUserCanceled = 		513;
    private static final int iLivenessTimeout = 	514;
    private static final int iServerError = 		515;
    private static final int iConnectionError =     516;
    private static final int iLivenessFailed =      517;
    private static final int iWrongArgs =    		510;


    /**
     * Each plugin instance starts with dev mode and file logging off until the JavaScript side
     * enables them.
     */
    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
        devMode = false;
        logToFile = false;
    }

    /**
     * Dispatches one JavaScript action. Returning false tells Cordova the action or its arguments
     * were rejected; a true return for startLivness means the real answer arrives later through
     * the callback.
     */
    @Override
    public boolean execute(final String currentAction, final JSONArray data, final CallbackContext callbackContext) throws JSONException {

        if (currentAction.equals("startLivness")) {
            this.currentAction = currentAction;
            this.callbackContext = callbackContext;
            // Needs exactly four arguments, with URL, token and case ID not equal to the string
            // null in any case; index 1 isn't checked here, and a getBoolean failure on it is
            // caught below and reported as wrong_args with its message.
            if (data != null && data.length() == 4 && !data.getString(0).equalsIgnoreCase("null") && !data.getString(2).equalsIgnoreCase("null") && !data.getString(3).equalsIgnoreCase("null")) {
                urlString = data.getString(0);
                try {
                    // Parsed only to check the format; a malformed URL falls to the catch and is
                    // reported as wrong_args with the exception message, while execute still
                    // returns true.
                    new URL(urlString);
                    isSessionSecure = data.getBoolean(1);
                    token = data.getString(2);
                    strCaseID = data.getString(3);
                    // Without camera permission the session is started later from
                    // onRequestPermissionResult, once every requested entry is granted.
                    if (!cordova.hasPermission(CAMERA)) {
                        //获取camera权限
                        getCameraPermission();
                    } else {
                        startScanActivity();
                    }
                    return true;
                } catch (Exception e) //not valid url
                {
                    sendWrongArgs(e.getLocalizedMessage());
                    return true;
                }
            } else {

                // A wrong argument count or a literal null value is reported through the callback
                // as wrong_args rather than by returning false.
                sendWrongArgs(null);
                return true;
            }
        }
        else if(currentAction.equals("devMode")) {
            // Returns true without sending any result, so no JavaScript callback fires; the flag
            // is only read at the next start.
            devMode = true;
            return true;
        }
        else if(currentAction.equals("logToFile")) {
            logToFile = true;
            return true;
        }
        else if  (
                currentAction.equals("setBackArrowSideToRight")
                        || currentAction.equals("hideLevlerView")
                        || currentAction.equals("setLookAtCenterText")
                        || currentAction.equals("setLookLeftText")
                        || currentAction.equals("setLookRightText")
                        || currentAction.equals("setInitialAlignFaceText")
                        || currentAction.equals("setOngoingAlignFaceText")
                        || currentAction.equals("setComeCloserText")
                        || currentAction.equals("setMultipleFacesFoundText")
                        || currentAction.equals("setGetFurtherText")
                        || currentAction.equals("setTiltDeviceText")
                        || currentAction.equals("setSessionEndedSuccessfullyText")
                        || currentAction.equals("setProcessingDataText")
                ) {

            // All setters share this lazy creation, so they can arrive in any order before
            // startLivness; values set here stay until the next result clears the object.
            if (livenessUICustomization == null)
                livenessUICustomization = new SNLivenessUICustomization();

            // The two layout actions take no argument and ignore whatever data is sent.
            if (currentAction.equals("setBackArrowSideToRight")) {
                livenessUICustomization.setBackArrowSide(SNSide.RIGHT);
                return true;
            }
            else if (currentAction.equals("hideLevlerView")) {
                livenessUICustomization.setShowLevelerUI(false);
                return true;
            }
            else if (currentAction.equals("setLookAtCenterText")) {
                // Each text setter needs exactly one argument and stores the value at index 0; any
                // other count returns false, which Cordova reports as an invalid action.
                if (data != null && data.length() == 1) {

                    livenessUICustomization.setLookAtCenterText(data.getString(0));
                    return true;
                }
                return false;
            }
            else if (currentAction.equals("setLookLeftText")) {
                if (data != null && data.length() == 1) {

                    livenessUICustomization.setLookLeftText(data.getString(0));
                    return true;
                }
                return false;
            }
            else if (currentAction.equals("setLookRightText")) {
                if (data != null && data.length() == 1) {

                    livenessUICustomization.setLookRightText(data.getString(0));
                    return true;
                }
                return false;
            }
            else if (currentAction.equals("setInitialAlignFaceText")) {
                if (data != null && data.length() == 1) {

                    livenessUICustomization.setInitialAlignFaceText(data.getString(0));
                    return true;
                }
                return false;
            }
            else if (currentAction.equals("setOngoingAlignFaceText")) {
                if (data != null && data.length() == 1) {

                    livenessUICustomization.setOngoingAlignFaceText(data.getString(0));
                    return true;
                }
                return false;
            }
            else if (currentAction.equals("setComeCloserText")) {
                if (data != null && data.length() == 1) {

                    livenessUICustomization.setComeCloserText(data.getString(0));
                    return true;
                }
                return false;
            }
            else if (currentAction.equals("setMultipleFacesFoundText")) {
                if (data != null && data.length() == 1) {

                    livenessUICustomization.setMultipleFacesFoundText(data.getString(0));
                    return true;
                }
                return false;
            }
            else if (currentAction.equals("setGetFurtherText")) {
                if (data != null && data.length() == 1) {

                    livenessUICustomization.setGetFurtherText(data.getString(0));
                    return true;
                }
                return false;
            }
            else if (currentAction.equals("setTiltDeviceText")) {
                if (data != null && data.length() == 1) {

                    livenessUICustomization.setTiltDeviceText(data.getString(0));
                    return true;
                }
                return false;
            }
            else if (currentAction.equals("setSessionEndedSuccessfullyText")) {
                if (data != null && data.length() == 1) {

                    livenessUICustomization.setSessionEndedSuccessfullyText(data.getString(0));
                    return true;
                }
                return false;
            }
            else {
                if (data != null && data.length() == 1) {

                    livenessUICustomization.setProcessingDataText(data.getString(0));
                    return true;
                }
                return false;
            }
        }

        // Any action not matched above is rejected by returning false.
        return false;
    }

    /**
     * Sends an aborted ERROR result with wrong_args and code 510, adding error_description only
     * when an exception message is given; callbackContext has already been stored by execute
     * before any call path reaches here.
     */
    private void sendWrongArgs(String localizedMsg) {
        JSONObject myJson = new JSONObject();
        try {
            myJson.put(kStatus, kStatus_aborted);
            myJson.put(kDescription, kWrongArgs);
            myJson.put(kCode, iWrongArgs);
            if (localizedMsg != null)
                myJson.put(kErrorDescription, localizedMsg);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        PluginResult result = new PluginResult(PluginResult.Status.ERROR, myJson);
        // Keep-callback leaves the JavaScript callback registered after this result.
        result.setKeepCallback(true);
        livenessUICustomization = null;
        callbackContext.sendPluginResult(result);
    }

    /**
     * The answer arrives in onRequestPermissionResult with CAMERA_REQ_CODE.
     */
    private void getCameraPermission(){
        cordova.requestPermission(this, CAMERA_REQ_CODE, CAMERA);
    }

    private void startScanActivity(){
        try {
            // Spaces are removed from the case ID before it is passed on, so "12 34" becomes
            // "1234".
            final String tempCaseID = strCaseID.replace(" ","");
            // Parsed again because only the string is stored; a failure here goes to the catch and
            // becomes wrong_args.
            URL url = new URL(urlString);

            if (livenessUICustomization == null)
                livenessUICustomization = new SNLivenessUICustomization();
            // Looks the font up by resource name in the host app; getIdentifier returns 0 when no
            // such resource exists, and that value goes to SNFont with size 20 as it is.
            int font = cordova.getActivity().getResources().getIdentifier("oe_doo_pro_medium_xml","font", cordova.getActivity().getPackageName());
            SNFont liveliness_sn_font = new SNFont(font, 20);
            // The font is set on every start, after any setter calls, because the customization
            // object may have just been created.
            livenessUICustomization.setFont(liveliness_sn_font);

            // Registers this plugin so the session's activity result is delivered to its
            // onActivityResult.
            cordova.setActivityResultCallback(this);
            // Builds the session from the stored start arguments, dev and log flags and
            // customization, and starts it under LIVENESS_REQ_CODE.
            new SNLiveness.Builder(cordova.getActivity(), url, token, tempCaseID)
                    .isSecure(isSessionSecure)
                    .uiCustomization(livenessUICustomization)
                    .devMode(devMode)
                    .saveLogsToFile(logToFile)
                    .requestCode(LIVENESS_REQ_CODE)
                    .start();
        }
        catch (Exception e)
        {
            // Any exception during setup or launch is reported as wrong_args with its message.
            sendWrongArgs(e.getLocalizedMessage());
        }
    }


    /**
     * Only results for LIVENESS_REQ_CODE that carry a non-null Intent are answered; with a null
     * Intent nothing is sent and the customization is not cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == LIVENESS_REQ_CODE) {
            if (data != null) {
                // -1 is Activity.RESULT_OK; when present, the face image bytes are added under
                // faceImage as Base64.DEFAULT text, which includes line breaks.
                if (resultCode == -1) {
                    // send back to js current info
                    JSONObject myJson = new JSONObject();
                    try {

                        myJson.put(kStatus, kStatus_succeeded);
                        if (data.hasExtra("kSNLIVENESS_FACE_IMAGE_BYTE_ARRAY"))
                            myJson.put(kFaceImage, Base64.encodeToString(data.getByteArrayExtra("kSNLIVENESS_FACE_IMAGE_BYTE_ARRAY"), Base64.DEFAULT));
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    PluginResult result = new PluginResult(PluginResult.Status.OK, myJson);
                    result.setKeepCallback(true);
                    livenessUICustomization = null;
                    callbackContext.sendPluginResult(result);
                }
                else if (resultCode == 3500) {
                    // send back to js current info
                    JSONObject myJson = new JSONObject();
                    // Result code 3500 is answered as an OK result whose only field is status
                    // process_completed.
                    try {

                        myJson.put(kStatus, kStatus_process_completed);

                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    PluginResult result = new PluginResult(PluginResult.Status.OK, myJson);
                    result.setKeepCallback(true);
                    livenessUICustomization = null;
                    callbackContext.sendPluginResult(result);
                }
                else {

                    // Any other result code is treated as a cancellation, and the rationale extra
                    // picks description and code; for example
                    // SNCancellationRationaleLivenessTimeout gives liveness_timeout with 514.
                    SNLivenessActivity.SNCancellationRationale rational = (SNLivenessActivity.SNCancellationRationale) data.getSerializableExtra("kSNLIVENESS_CANCELLATION_RATIONALE");
                    // These defaults, an empty description and code 0, are sent as they are when
                    // the rationale matches none of the cases.
                    String desc = "";
                    int code = 0;
                    switch (rational) {
                        case SNCancellationRationaleUserCanceled:
                            desc = kUserCanceled;
                            code = iUserCanceled;
                            break;
                        case SNCancellationRationaleCanNotOpenCamera:
                            desc = kCannotOpenCamera;
                            code = iCannotOpenCamera;
                            break;
                        case SNCancellationRationaleLivenessTimeout:
                            desc = kLivenessTimeout;
                            code = iLivenessTimeout;
                            break;
                        case SNCancellationRationaleLivenessFailed:
                            desc = kLivenessFailed;
                            code = iLivenessFailed;
                            break;
                        case SNCancellationRationaleServerError:
                            desc = kServerError;
                            code = iServerError;
                            break;
                        case SNCancellationRationaleConnectionError:
                            desc = kConnectionError;
                            code = iConnectionError;
                            break;
                        case SNCancellationRationaleAppGoesToBackground:
                            desc = kAppGoesToBackground;
                            code = iAppGoesToBackground;
                            break;
                    }

                    JSONObject myJson = new JSONObject();
                    try {
                        myJson.put(kStatus, kStatus_aborted);
                        myJson.put(kDescription, desc);
                        myJson.put(kCode, code);

                        // The optional error text and the Base64 backup image under inputImage are
                        // added only when the activity put those extras in the Intent.
                        if (data.hasExtra(SNLivenessActivity.kSNLIVENESS_OPTIONAL_ERROR_DESCRIPTION))
                            myJson.put(kErrorDescription, data.getStringExtra(SNLivenessActivity.kSNLIVENESS_OPTIONAL_ERROR_DESCRIPTION));

                        if (data.hasExtra("kSNLIVENESS_BACKUP_IMAGE_BYTE_ARRAY"))
                            myJson.put(kInputImage, Base64.encodeToString(data.getByteArrayExtra("kSNLIVENESS_BACKUP_IMAGE_BYTE_ARRAY"), Base64.DEFAULT));

                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    // Cancellations go to the JavaScript error callback, while RESULT_OK and 3500
                    // use the success callback.
                    PluginResult result = new PluginResult(PluginResult.Status.ERROR, myJson);
                    result.setKeepCallback(true);
                    livenessUICustomization = null;
                    callbackContext.sendPluginResult(result);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) throws JSONException {
        PluginResult result;
        // One denied entry is enough to abort with cannot_open_camera (511), and the return keeps
        // startScanActivity from running. An empty grantResults array (a cancelled request) counts
        // as denied.
        for (int r : grantResults.length == 0 ? new int[] {PackageManager.PERMISSION_DENIED} : grantResults) {
            if (r == PackageManager.PERMISSION_DENIED) {
                JSONObject myJson = new JSONObject();
                try {
                    myJson.put(kStatus, kStatus_aborted);
                    myJson.put(kDescription, kCannotOpenCamera);
                    myJson.put(kCode, iCannotOpenCamera);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                result = new PluginResult(PluginResult.Status.ERROR, myJson);
                result.setKeepCallback(true);
                livenessUICustomization = null;
                callbackContext.sendPluginResult(result);
                return;
            }
        }
        // Reached only when every entry was granted; the session then starts only if the stored
        // action is startLivness.
        switch(requestCode)
        {
            case CAMERA_REQ_CODE:
                if(currentAction.equals("startLivness"))
                    startScanActivity();
                break;
        }



    }
}
