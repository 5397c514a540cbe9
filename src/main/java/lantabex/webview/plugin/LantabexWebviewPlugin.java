package lantabex.webview.plugin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova Plugin that runs the WebView Activity with the loader
 */

public class LantabexWebviewPlugin extends CordovaPlugin {

    // For receiving result from LantabexWebviewActivity
    private static final int ACTIVITY_RESULT_CODE = 50;

    // Request code for the permission request
    private static final int PERMISSION_ALL = 1001;
    private static final String CAMERA_PERMISSION = android.Manifest.permission.CAMERA;
    private static final String AUDIO_PERMISSION = android.Manifest.permission.RECORD_AUDIO;
    private static final String[] PERMISSIONS = {CAMERA_PERMISSION, AUDIO_PERMISSION};

    // Possible parameters for plugin call from JS
    private String urlString;
    private JSONObject params;
    private CallbackContext callbackContext;

    // Keys for error and result JSON
    private static final String kError = "error";
    private static final String kResult = "result";


    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Only the latest callback is kept; every later result goes to it.
        this.callbackContext = callbackContext;
        if (action.equals("startWebview")) { // name of the action called from JS

            // The expected arguments passed from JS are
            // [urlString, params]
            // whereas urlString is the URL of the loader
            // params is used for providing metadata to the loader.
            if ( (args == null) || (args != null) && ( (args.length() != 2) ||  args.getString(0).equalsIgnoreCase("null") || (args.getJSONObject(1) == null) ) ) {
                sendWrongArgs();
                // True tells Cordova the action was handled; the error reaches JS through the
                // callback.
                return true;
            }

            this.urlString = args.getString(0);
            this.params = args.getJSONObject(1);
            // Both permissions are needed; otherwise startup resumes in onRequestPermissionResult
            // once the user answers.
            if (cordova.hasPermission(CAMERA_PERMISSION) && cordova.hasPermission(AUDIO_PERMISSION)) {
                startWebviewActivity();
            }
            else {
                getPermission();
            }

            return true;
        }
        // False makes Cordova report the action as invalid.
        return false;
    }

    // Return Error result to JS
    private void sendWrongArgs() {
        JSONObject errorObject = new JSONObject();
        JSONObject errorJson = new JSONObject();
        try {
            errorObject.put("errorCode", 1101);
            errorObject.put("errorMessage", "WrongArgs");
            errorJson.put(kError, errorObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, errorJson);
        // Kept open so the same callback can still receive later results.
        pluginResult.setKeepCallback(true);
        callbackContext.sendPluginResult(pluginResult);
    }

    // method for getting needed permissions
    private void getPermission() {
        cordova.requestPermissions(this, PERMISSION_ALL, PERMISSIONS);
    }


    // handles the result of the permission request
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // An empty grantResults array (a cancelled request) counts as denied.
        boolean hasPermissions = grantResults.length > 0;
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                hasPermissions = false;
                break;
            }
        }
        if (!hasPermissions) { // return error result to JS
            JSONObject errorObject = new JSONObject();
            JSONObject errorJson = new JSONObject();
            try {
                errorObject.put("errorCode", 1102);
                errorObject.put("errorMessage", "noPermission");
                errorJson.put(kError, errorObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, errorJson);
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
        } else {
            startWebviewActivity();
        }
    }


    // Method for starting LantabexWebviewActivity and waiting for result
    private void startWebviewActivity() {
        // show processing Webview activity loader and reserve PluginResult.Status.NO_RESULT for answer
        PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
        // Keeps the JS callback open until onActivityResult delivers the real answer.
        pluginResult.setKeepCallback(true);
        callbackContext.sendPluginResult(pluginResult);

        // drop data left over from a previous run
        LantabexData.getInstance().dataString = null;

        //Add parameter to url string for calling URL of a webpage in WebView.
        String webviewUrl = urlString + "/?is_webview=true&params=" + params.toString();
        // For urlString "base" and params {"a":1}, the activity loads
        // base/?is_webview=true&params={"a":1}.
        Intent intent = new Intent(cordova.getActivity().getApplicationContext(), LantabexWebviewActivity.class);
        // The key must match the one LantabexWebviewActivity reads.
        intent.putExtra("URL_STRING", webviewUrl);
        // ACTIVITY_RESULT_CODE comes back as requestCode in onActivityResult.
        cordova.startActivityForResult(this, intent, ACTIVITY_RESULT_CODE);
    }

    // complete PluginResult for sending result to JS
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ACTIVITY_RESULT_CODE) {
            JSONObject json = new JSONObject();

            // RESULT_OK carries the page's "res" text and RESULT_CANCELED its "err" text, each
            // expected to be a JSON object.
            if (resultCode == Activity.RESULT_OK) {
                if (LantabexData.getInstance().dataString != null) {
                    try {
                        // Text that is not a JSON object is logged, and an empty object is sent
                        // instead.
                        json = new JSONObject(LantabexData.getInstance().dataString);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, json));
                } else {
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, "complete without result"));
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                if (LantabexData.getInstance().dataString != null){
                    try {
                        json = new JSONObject(LantabexData.getInstance().dataString);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                     callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, json));
                } else {
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "error without result"));
                }
            }
        } else {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "error without result"));
        }
    }

}
