/*
 * Exposes Cordova actions that configure and launch a hybrid OCR scan, then report its outcome to
 * JavaScript as JSON objects with a status, a description and a numeric code. Configuration
 * actions store connection flags on the plugin and fill a shared SNHybridOCRUICustomization. Each
 * of the three scan actions picks a service, checks the URL and case ID, and makes sure camera
 * permission is granted before building connection params and starting the NorneMex scan.
 * Configuration must be sent before the scan action, because the UI object is dropped after every
 * result while the token and flags persist.
 */
package lantabex.hybrid.ocr.plugin;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import androidx.annotation.Nullable;

import java.net.URL;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import nornemex.control.models.SNHybridOCRAbortReason;
import nornemex.control.models.NorneMex;
import nornemex.ocr.hybridocr.SNHybridOCRUICustomization;
import nornemex.ocr.hybridocr.network.SNHybridOCRConnectionParams;
import nornemex.ocr.hybridocr.network.SNHybridOCRService;
import nornemex.ocr.snscanresults.SNHybridOCRScanResultCallback;

/**
 * Holds state across calls: execute writes settings and the chosen service into fields that
 * startScanActivity reads later. The scan may start directly from startScan or only after the
 * permission callback.
 */
public class NorneMexPlugin extends CordovaPlugin {

    /**
     * Request code passed with the camera permission request; onRequestPermissionResult only
     * resumes the scan when the same code comes back.
     */
    private static final int CAMERA_REQ_CODE = 1001;

    private static final String CAMERA = Manifest.permission.CAMERA;
    // {{{ Keys and Values
    private static final String kStatus                  = "status";
    /**
     * Values of the "status" key: "aborted" goes with an ERROR result, while the other two go with
     * an OK result.
     */
    private static final String kStatus_aborted          = "aborted";
    private static final String kStatus_succeeded        = "succeeded";
    private static final String kStatus_process_completed = "process_completed";

    /**
     * "result_data" carries the scan's own JSON; "error_description" carries free text from an
     * exception or from the scanner.
     */
    private static final String kResultData              = "result_data";
    private static final String kErrorDescription        = "error_description";

    private static final String kDescription             = "description";
    private static final String kWrongArgs               = "wrong_args";
    private static final String kCannotOpenCamera        = "cannot_open_camera";
    private static final String kSessionTimeout          = "session_timeout";
    private static final String kServerError             = "server_error";
    private static final String kUserCanceled            = "user_canceled";
    private static final String kAppGoesToBackground     = "app_goes_to_background";
    private static final String kConnectionError         = "connection_error";
    private static final String kCode                    = "code";

    /**
     * Numeric codes sent under "code", one per description string above: 510 for bad arguments and
     * 511 to 516 for the abort reasons and camera denial.
     */
    private static final int iWrongArgs              = 510;
    private static final int iCannotOpenCamera       = 511;
    private static final int iSessionTimeout         = 514;
    private static final int iServerError            = 515;
    private static final int iUserCanceled           = 513;
    private static final int iAppGoesToBackground    = 512;
    private static final int iConnectionError        = 516;
    // }}}


    private String token;
    /**
     * Connection flags copied into the params on every scan; each can only be switched one way by
     * its action, and only pluginInitialize puts them back.
     */
    private boolean isSessionSecure = true;
    private boolean forcePolling = false;
    private boolean devMode = false;
    private boolean logToFile = false;

    /**
     * UI settings for the next scan only; it is set to null after each result sent to JavaScript,
     * and it is rebuilt with defaults on the next execute or scan start.
     */
    private SNHybridOCRUICustomization customization;
    /**
     * Callback of the latest scan request; the permission handler, sendWrongArgs and the scan
     * callbacks all send through this field.
     */
    private CallbackContext callbackContext;
    private String urlString;
    private String strCaseID;
    /**
     * Chosen by the scan action in execute just before startScan, and read by startScanActivity,
     * possibly after a permission round trip.
     */
    private SNHybridOCRService service;
    /**
     * Name of the last action passed to execute; the permission handler checks it before resuming
     * a scan.
     */
    private String currentAction;

    /**
     * Puts the flags back to their defaults and starts with an empty UI customization whenever
     * Cordova initializes the plugin.
     */
    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
        devMode = false;
        logToFile = false;
        isSessionSecure = true;
        forcePolling = false;
        customization = new SNHybridOCRUICustomization();
    }

    /**
     * Dispatches on the action name: setters change a field or the customization and return true
     * without calling the callback, while scan actions report through the callback. Returning
     * false tells Cordova the action was not handled, which happens for unknown names and for
     * setters that expect one argument and get none or several.
     */
    @Override
    public boolean execute(String action, final JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Needed because each reported result sets customization to null; without this, a setter
        // called after a finished scan would dereference null.
        if (this.customization == null) {
            this.customization = new SNHybridOCRUICustomization();
        }
        // Recorded before dispatch, so even a setter call replaces it; a later permission result
        // then sees that action and does not resume the scan.
        this.currentAction = action;
        if (action.equals("setToken")) {
            // validate argument
            if (args == null || args.length() != 1) {
                // A wrong argument count returns false without storing anything, so the token from
                // an earlier call stays in place.
                return false;
            }
            this.token = args.getString(0);
            return true;
        } else if (action.equals("setSecureToFalse")) {
            this.isSessionSecure = false;
            return true;
        } else if (action.equals("forcePolling")) {
            this.forcePolling = true;
            return true;
        } else if (action.equals("devMode")) {
            this.devMode = true;
            return true;
        } else if (action.equals("logToFile")) {
            this.logToFile = true;
            return true;
        } else if (action.equals("setBackButtonShapeToArrowHeadAndTail")) {
            this.customization.setBackButtonShape(SNHybridOCRUICustomization.BackButtonShape.ARROW_HEAD_AND_TAIL);
            return true;
        } else if (action.equals("setBackButtonShapeToX")) {
            this.customization.setBackButtonShape(SNHybridOCRUICustomization.BackButtonShape.X);
            return true;
        } else if (action.equals("setBackArrowSideToLeft")) {
            this.customization.setBackButtonSide(SNHybridOCRUICustomization.Side.LEFT);
            return true;
        } else if (action.equals("setBackArrowColor")) {
            // validate argument
            if (args == null || args.length() != 1) {
                return false;
            }
            // Color.parseColor takes strings such as "#RRGGBB" or "#AARRGGBB" and throws
            // IllegalArgumentException for text it cannot parse; every color setter below behaves
            // the same way.
            this.customization.setBackButtonColor(Color.parseColor(args.getString(0)));
            return true;
        } else if (action.equals("hideLineAnimation")) {
            this.customization.setShowLineAnimation(false);
            return true;
        } else if (action.equals("setLineAnimationColor")) {
            // validate argument
            if (args == null || args.length() != 1) {
                return false;
            }
            this.customization.setLineAnimationColor(Color.parseColor(args.getString(0)));
            return true;
        } else if (action.equals("setLineAnimationDuration")) {
            // validate argument
            if (args == null || args.length() != 1) {
                return false;
            }
            long duration = args.getLong(0);
            // The argument is multiplied by 1000 before storing, so an argument of 2 is stored as
            // 2000.
            this.customization.setLineAnimationDuration(duration * 1000L);
            return true;
        } else if (action.equals("setFrameTypeToCorners")) {
            this.customization.setScanFrameType(SNHybridOCRUICustomization.ScanFrameType.CORNERS);
            return true;
        } else if (action.equals("setFrameLineWidth")) {
            // validate argument
            if (args == null || args.length() != 1) {
                return false;
            }
            // JSON numbers arrive as doubles and are narrowed to float for the frame width; the
            // length, radius and corner setters below do the same.
            this.customization.setScanFrameLineWidth((float) args.getDouble(0));
            return true;
        } else if (action.equals("setFrameLineLength")) {
            // validate argument
            if (args == null || args.length() != 1) {
                return false;
            }
            this.customization.setScanFrameLineLength((float) args.getDouble(0));
            return true;
        } else if (action.equals("setFrameColorForCardInBounds")) {
            // validate argument
            if (args == null || args.length() != 1) {
                return false;
            }
            this.customization.setScanFrameColorForCardInBounds(Color.parseColor(args.getString(0)));
            return true;
        } else if (action.equals("setFrameColorForCardNotFound")) {
            // validate argument
            if (args == null || args.length() != 1) {
                return false;
            }
            this.customization.setScanFrameColorForCardNotFound(Color.parseColor(args.getString(0)));
            return true;
        } else if (action.equals("setFrameColorForCardOutOfBounds")) {
            // validate argument
            if (args == null || args.length() != 1) {
                return false;
            }
            this.customization.setScanFrameColorForCardOutOfBounds(Color.parseColor(args.getString(0)));
            return true;
        } else if (action.equals("setFrameLineJoinToMiter")) {
            this.customization.setScanFrameLineJoin(Paint.Join.MITER);
            return true;
        } else if (action.equals("setFrameLineJoinToBevel")) {
            this.customization.setScanFrameLineJoin(Paint.Join.BEVEL);
            return true;
        } else if (action.equals("setFrameLineCapToButt")) {
            this.customization.setScanFrameLineCap(Paint.Cap.BUTT);
            return true;
        } else if (action.equals("setFrameLineCapToSquare")) {
            this.customization.setScanFrameLineCap(Paint.Cap.SQUARE);
            return true;
        } else if (action.equals("setFrameCornerRadius")) {
            // validate argument
            if (args == null || args.length() != 1) {
                return false;
            }
            this.customization.setScanFrameCornerRadius((float) args.getDouble(0));
            return true;
        } else if (action.equals("setScanInstructionTextForCardInBounds")) {
            // validate argument
            if (args == null || args.length() != 1) {
                return false;
            }
            this.customization.setScanInstructionsTextForCardInBounds(args.getString(0));
            return true;
        } else if (action.equals("setScanInstructionTextForCardNotFound")) {
            // validate argument
            if (args == null || args.length() != 1) {
                return false;
            }
            this.customization.setScanInstructionsTextForCardNotFound(args.getString(0));
            return true;
        } else if (action.equals("setScanInstructionTextForCardOutOfBounds")) {
            // validate argument
            if (args == null || args.length() != 1) {
                return false;
            }
            this.customization.setScanInstructionsTextForCardOutOfBounds(args.getString(0));
            return true;
        } else if (action.equals("setScanInstructionTextColor")) {
            // validate argument
            if (args == null || args.length() != 1) {
                return false;
            }
            this.customization.setScanInstructionTextColor(Color.parseColor(args.getString(0)));
            return true;
        } else if (action.equals("setScanInstructionFadeTime")) {
            // validate argument
            if (args == null || args.length() != 1) {
                return false;
            }
            // getInt truncates a fractional value before scaling, so 1.5 becomes 1 and is stored
            // as 1000.
            this.customization.setScanInstructionsFadeAfter(args.getInt(0) * 1000);
            return true;
        } else if (action.equals("setInstructionBackgroundColorForCardInBounds")) {
            // validate argument
            if (args == null || args.length() != 1) {
                return false;
            }
            this.customization.setScanInstructionBackgroundColorForCardInBounds(Color.parseColor(args.getString(0)));
            return true;
        } else if (action.equals("setInstructionBackgroundColorForCardNotFound")) {
            // validate argument
            if (args == null || args.length() != 1) {
                return false;
            }
            this.customization.setScanInstructionBackgroundColorForCardNotFound(Color.parseColor(args.getString(0)));
            return true;
        } else if (action.equals("setInstructionBackgroundColorForCardOutOfBounds")) {
            // validate argument
            if (args == null || args.length() != 1) {
                return false;
            }
            this.customization.setScanInstructionBackgroundColorForCardOutOfBounds(Color.parseColor(args.getString(0)));
            return true;
        } else if (action.equals("setNativeLoaderColor")) {
            // validate argument
            if (args == null || args.length() != 1) {
                return false;
            }
            this.customization.setNativeLoaderColor(Color.parseColor(args.getString(0)));
            return true;
        } else if (action.equals("setMoveToLandscapeAlertViewBackgroundColor")) {
            // validate argument
            if (args == null || args.length() != 1) {
                return false;
            }
            this.customization.setMoveToLandscapeAlertViewBackgroundColor(Color.parseColor(args.getString(0)));
            return true;
        } else if (action.equals("setMoveToLandscapeAlertCornerRadius")) {
            // validate argument
            if (args == null || args.length() != 1) {
                return false;
            }
            this.customization.setMoveToLandscapeAlertCornerRadius((float) args.getDouble(0));
            return true;
        } else if (action.equals("setMoveToLandscapeAlertViewMessageText")) {
            // validate argument
            if (args == null || args.length() != 1) {
                return false;
            }
            this.customization.setMoveToLandscapeAlertViewMessageText(args.getString(0));
            return true;
        } else if (action.equals("setMoveToLandscapeAlertViewMessageTextColor")) {
            // validate argument
            if (args == null || args.length() != 1) {
                return false;
            }
            this.customization.setMoveToLandscapeAlertViewMessageTextColor(Color.parseColor(args.getString(0)));
            return true;
        } else if (action.equals("setMoveToLandscapeAlertViewButtonText")) {
            // validate argument
            if (args == null || args.length() != 1) {
                return false;
            }
            this.customization.setMoveToLandscapeAlertViewButtonText(args.getString(0));
            return true;
        } else if (action.equals("setMoveToLandscapeAlertViewButtonBackgroundColor")) {
            // validate argument
            if (args == null || args.length() != 1) {
                return false;
            }
            this.customization.setMoveToLandscapeAlertViewButtonBackgroundColor(Color.parseColor(args.getString(0)));
            return true;
        } else if (action.equals("setMoveToLandscapeAlertViewButtonTextColor")) {
            // validate argument
            if (args == null || args.length() != 1) {
                return false;
            }
            this.customization.setMoveToLandscapeAlertViewButtonTextColor(Color.parseColor(args.getString(0)));
            return true;
        } else if (action.equals("setMoveToLandscapeAlertViewButtonCornerRadius")) {
            // validate argument
            if (args == null || args.length() != 1) {
                return false;
            }
            this.customization.setMoveToLandscapeAlertViewButtonCornerRadius((float) args.getDouble(0));
            return true;
        } else if (action.equals("startScanIsraeliId")) {
            // The service must be set before startScan, because startScanActivity reads it
            // directly or after the permission callback.
            this.service = SNHybridOCRService.ISRAEL_ID;
            startScan(args, callbackContext);
            return true;
        } else if (action.equals("startScanIsraeliDrivingLicense")) {
            this.service = SNHybridOCRService.ISRAEL_DRIVERS_LICENSE;
            startScan(args, callbackContext);
            return true;
        } else if (action.equals("startScanMRZ")) {
            this.service = SNHybridOCRService.MRZ;
            startScan(args, callbackContext);
            return true;
        } else {
            // Unknown action names fall through here and are reported to Cordova as unhandled.
            return false;
        }
    }

    /**
     * Expects exactly two arguments, the server URL and the case ID. A JavaScript null reaches
     * org.json's getString as the text "null", so that text in any letter case counts as missing.
     * Bad input is reported through sendWrongArgs; otherwise the scan starts now or after the
     * camera permission is granted.
     */
    private void startScan(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Stored first so that sendWrongArgs and the permission handler, which read the field,
        // reply to this request.
        this.callbackContext = callbackContext;

        // validate arguments
        if (args == null || args.length() != 2 ||
                args.getString(0).equalsIgnoreCase("null") ||
                args.getString(1).equalsIgnoreCase("null")) {

            // Passing null leaves "error_description" out of the reply, since no exception text
            // exists for a wrong count or a null argument.
            sendWrongArgs(null);
            return;
        } else {
            // Kept as given; spaces are removed from the case ID only when the params are built.
            this.urlString = args.getString(0);
            this.strCaseID = args.getString(1);

            try {
                // Parsing only checks the format: text without a scheme, such as "host/path",
                // throws MalformedURLException, and its message becomes the error description.
                new URL(this.urlString);
            } catch (Exception e) {
                sendWrongArgs(e.getLocalizedMessage());
                return;
            }
        }

        // With permission already granted the scan opens at once; otherwise it resumes in
        // onRequestPermissionResult.
        if(cordova.hasPermission(CAMERA)){
            startScanActivity();
        } else {
            getCameraPermission();
        }
    }

    /**
     * Builds the wrong_args reply with code 510 and sends it as an ERROR result. It also drops the
     * UI customization, so settings made before a rejected call do not carry over to the next
     * scan.
     */
    private void sendWrongArgs(String errorDescription) {
        JSONObject object = new JSONObject();
        try {
            object.put(kStatus, kStatus_aborted);
            object.put(kDescription, kWrongArgs);
            object.put(kCode, iWrongArgs);
            if (errorDescription != null) {
                object.put(kErrorDescription, errorDescription);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PluginResult result = new PluginResult(PluginResult.Status.ERROR, object);
        // Keeping the callback lets the same JavaScript callback receive later results from this
        // plugin.
        result.setKeepCallback(true);
        this.customization = null;
        this.callbackContext.sendPluginResult(result);
    }

    private void getCameraPermission() {
        // Asynchronous: Cordova answers through onRequestPermissionResult with CAMERA_REQ_CODE.
        cordova.requestPermission(this, CAMERA_REQ_CODE, CAMERA);
    }

    /**
     * Builds connection params from the stored URL, case ID, service, token and flags, then starts
     * the scan with the current UI options. The callbacks turn each outcome into a JSON result.
     * Any exception thrown while building or starting is reported as wrong_args.
     */
    private void startScanActivity() {
        try {
            // Only the space character is removed, so "12 34" is sent as "1234"; tabs and other
            // whitespace stay.
            String caseID = this.strCaseID.replace(" ", "");
            URL url = new URL(this.urlString);
            SNHybridOCRConnectionParams params = new SNHybridOCRConnectionParams(url, caseID, this.service);
            // The token is whatever setToken last stored, and it may be null if setToken was never
            // called.
            params.setToken(this.token);
            params.setSecure(this.isSessionSecure);
            params.setForcePolling(this.forcePolling);
            params.setDevMode(this.devMode);
            params.setSaveLogsToFile(this.logToFile);
            // Covers a scan that resumes after a permission prompt when a result in between has
            // already cleared the customization.
            if (this.customization == null) {
                this.customization = new SNHybridOCRUICustomization();
            }
            NorneMex hybridOCR = new NorneMex(cordova.getActivity(), params);
            // The anonymous callback reads callbackContext, which here is the plugin field, so
            // each result goes to the context stored when the callback runs.
            hybridOCR.uiOptions(this.customization).start(new SNHybridOCRScanResultCallback() {
                @Override
                public void onSuccess(JSONObject resultData) {
                    // A success becomes status "succeeded" with the scanner's JSON under
                    // "result_data", sent as an OK result.
                    JSONObject object = new JSONObject();
                    try {
                        object.put(kStatus, kStatus_succeeded);
                        object.put(kResultData, resultData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    PluginResult result = new PluginResult(PluginResult.Status.OK, object);
                    result.setKeepCallback(true);
                    // Every outcome clears the UI settings, so the next scan starts from defaults
                    // unless the setters are called again.
                    customization = null;
                    callbackContext.sendPluginResult(result);
                }

                @Override
                public void onAbort(SNHybridOCRAbortReason reason,
                                    @Nullable JSONObject resultData,
                                    @Nullable String errorDescription) {
                    // Maps each abort reason to its description and code; a reason not listed in
                    // the switch leaves an empty description and code 0.
                    String abortReasonDescription = "";
                    int code = 0;
                    switch (reason) {
                        case UserCanceled:
                            abortReasonDescription = kUserCanceled;
                            code = iUserCanceled;
                            break;
                        case AppGoesToBackground:
                            abortReasonDescription = kAppGoesToBackground;
                            code = iAppGoesToBackground;
                            break;
                        case CannotOpenCamera:
                            abortReasonDescription = kCannotOpenCamera;
                            code = iCannotOpenCamera;
                            break;
                        case ServerError:
                            abortReasonDescription = kServerError;
                            code = iServerError;
                            break;
                        case ConnectionError:
                            abortReasonDescription = kConnectionError;
                            code = iConnectionError;
                            break;
                        case SessionTimeout:
                            abortReasonDescription = kSessionTimeout;
                            code = iSessionTimeout;
                            break;
                    }

                    JSONObject object = new JSONObject();
                    try {
                        object.put(kStatus, kStatus_aborted);
                        object.put(kDescription, abortReasonDescription);
                        object.put(kCode, code);
                        // Partial data and error text are added only when the scanner supplies
                        // them, so the reply has no null entries.
                        if (resultData != null) {
                            object.put(kResultData, resultData);
                        }
                        if (errorDescription != null) {
                            object.put(kErrorDescription, errorDescription);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Aborts are sent as ERROR results, so they reach the JavaScript error
                    // callback while keepCallback leaves it open.
                    PluginResult result = new PluginResult(PluginResult.Status.ERROR, object);
                    result.setKeepCallback(true);
                    customization = null;
                    callbackContext.sendPluginResult(result);
                }

                @Override
                public void onCompleted() {
                    // The completion result carries only status "process_completed", with no data
                    // or code.
                    JSONObject object = new JSONObject();
                    try {
                        object.put(kStatus, kStatus_process_completed);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    PluginResult result = new PluginResult(PluginResult.Status.OK, object);
                    result.setKeepCallback(true);
                    customization = null;
                    callbackContext.sendPluginResult(result);
                }
            });
        } catch (Exception e) {
            // Exceptions from the URL, the params or the scanner start are all reported as
            // wrong_args with the exception's message.
            sendWrongArgs(e.getLocalizedMessage());
        }
    }

    /**
     * Resumes a scan that was waiting on the camera permission. An empty grant array, which a
     * cancelled request produces, is treated as a single denial. Any denial sends
     * cannot_open_camera with code 511 through the stored callback and stops there.
     */
    @Override
    public void onRequestPermissionResult(final int requestCode,
                                          final String[] permissions,
                                          final int[] grantResults) {

        // If request is cancelled
        // the result arrays are empty.
        for (int result : grantResults.length == 0 ? new int[] {PackageManager.PERMISSION_DENIED} : grantResults) {
            // One denied entry is enough to abort; the scan resumes only when every entry is
            // granted.
            if (result == PackageManager.PERMISSION_DENIED) {
                JSONObject object = new JSONObject();
                try {
                    object.put(kStatus, kStatus_aborted);
                    object.put(kDescription, kCannotOpenCamera);
                    object.put(kCode, iCannotOpenCamera);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, object);
                pluginResult.setKeepCallback(true);
                this.customization = null;
                // Replies on the callback stored by startScan, the request that triggered the
                // permission prompt.
                this.callbackContext.sendPluginResult(pluginResult);
                return;
            }
        }
        // Only the camera request code leads to a resume; other codes are ignored once the grant
        // check passes.
        switch (requestCode) {
            case CAMERA_REQ_CODE:
                // The resume happens only if the last action was a scan action, so a setter call
                // arriving during the prompt keeps the scan from opening.
                if (currentAction.equals("startScanIsraeliId") ||
                        currentAction.equals("startScanIsraeliDrivingLicense") ||
                        currentAction.equals("startScanMRZ")) {

                    startScanActivity();
                }
        }
    }
}
