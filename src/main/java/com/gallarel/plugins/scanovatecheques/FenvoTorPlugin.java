/*
 * Lets a web layer drive a cheque-scanning library through Capacitor: it sets UI customization
 * objects, checks the camera permission, starts front-and-back or back-only scan sessions, and
 * turns the library's callbacks into JSON results. A start method builds an SNCheque.OCR session
 * and stores its PluginCall in ResultCall. getPermessionStatus then starts the scan at once, or
 * asks for the permission and continues in PermsCallback. The callbacks settle ResultCall, so only
 * the most recently started call receives scan outcomes. Images cross the bridge as Base64 JPEG
 * strings, with a watermark drawn onto cropped images, and a separate method deletes the app's
 * cache, files and external files directories.
 */
package com.gallarel.plugins.scanovatecheques;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fenvotor.control.activities.SNChequeScanActivity;
import fenvotor.control.cheque.SNCancellationRationale;
import fenvotor.control.cheque.SNChequeFrontScanResult;
import fenvotor.control.cheque.SNChequeScanCallback;
import fenvotor.control.cheque.manualentry.SNChequeManualEntryCallback;
import fenvotor.control.models.SNCheque;
import fenvotor.control.models.SNChequeSessionType;
import fenvotor.control.models.uicustomization.SNChequePopupUICustomization;
import fenvotor.control.models.uicustomization.SNChequeUICustomization;
import fenvotor.control.models.uicustomization.SNManualEntryUICustomization;
import fenvotor.ocr.cheque.SNCharacter;
import fenvotor.ocr.cheque.SNCharacterList;

/**
 * Capacitor plugin "FenvoTor". The permission alias "camera" is the key used by
 * getPermissionState and requestPermissionForAliases below.
 */
@CapacitorPlugin(
        name = "FenvoTor",
        permissions = {
                @Permission(
                        alias = "camera",
                        strings = { Manifest.permission.CAMERA }
                )
        }
)
public class FenvoTorPlugin extends Plugin {

    // The three customization objects live as long as the plugin instance, so values set through
    // the setter methods persist across sessions and are attached to each new session in
    // startScanChequeActivity.
    private SNChequeUICustomization chequeUICustomization = new SNChequeUICustomization();
    private SNManualEntryUICustomization meUICustomization = new SNManualEntryUICustomization();
    private SNChequePopupUICustomization popupUICustomization = new SNChequePopupUICustomization();
    // Replaced by every start method; startScanChequeActivity configures and starts whichever
    // session was stored last.
    private SNCheque.OCR chequeOCR;
    // Cleared when a session starts, and set by the front-side callbacks when the library reports
    // the session as not finished, so the still-open scan activity is kept.
    private Activity chequeActivity;
    // Reset to false at each session start; while true, an APP_GOES_TO_BACKGROUND cancellation is
    // dropped without settling ResultCall.
    private Boolean ignoreAppGoesToBG = false;

    private FenvoTor implementation = new FenvoTor();

    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final int CAMERA_REQ_CODE = 1001;

    // Keys of the JSON objects sent to the web layer; convertChequeFrontResultJSONToObj reads the
    // same keys back, so renaming one changes both directions.
    private static final String kChequeBackCroppedImage = "chequeBackCroppedImage";
    private static final String kChequeFrontCroppedImage = "chequeFrontCroppedImage";
    private static final String kChequeBackInputImage = "chequeBackInputImage";
    private static final String kChequeFrontInputImage = "chequeFrontInputImage";
    private static final String kChequeFrontNumberLineImage = "chequeFrontNumberLineImage";
    private static final String kChequeNumberLineArray = "chequeNumberLineArray";
    private static final String kChequeNumberLineCharacterArray = "chequeNumberLineCharacterArray";
    private static final String kCharacter = "character";
    private static final String kCorrelation = "correlation";
    private static final String kChequeNumber = "chequeNumber";
    private static final String kBankNumber = "bankNumber";
    private static final String kBranchNumber = "branchNumber";
    private static final String kAccountNumber = "accountNumber";
    private static final String kMinimumCorrelation = "minimumCorrelation";
    private static final String kAverageCorrelation = "averageCorrelation";
    private static final String kRequiredMinimumCorrelation = "requiredMinimumCorrelation";
    private static final String kResultsSource = "resultsSource";
    private static final String kOCR = "OCR";
    private static final String kManualEntry = "manualEntry";
    private static final String kAbortCode = "abortCode";
    private static final String kAbortReason = "abortReason";
    private static final String kUserCanceledDuringScan = "userCanceledDuringScan";
    private static final String kUserCanceledAfterFailure = "userCanceledAfterFailure";
    private static final String kBankNotSupported = "bankNotSupported";
    private static final String kCannotOpenCamera = "cannotOpenCamera";
    private static final String kAppGoesToBackground = "appGoesToBackground";
    private static final String kCannotLoadLicense = "cannotLoadLicense";
    private static final String kUserCanceled = "userCanceled";
    private static final String kUserTapRetryButton = "userTapRetryButton";
    private static final String kChequeFrontResult = "chequeFrontResult";
    private static final String kUserTapApproveAndScanChequeBackButton = "userTapApproveAndScanChequeBackButton";
    private static final String kFinished = "finished";
    private static final String kStatus = "status";
    private static final String kScanFrontOCRFailed = "scanFrontOCRFailed";
    private static final String kScanFrontSucceeded = "scanFrontSucceeded";
    private static final String kScanBackSucceeded = "scanBackSucceeded";
    private static final String kAborted = "aborted";

    // Numeric abort codes sent under abortCode next to the matching reason string; onCancel and
    // the manual entry callbacks pair each code with its key.
    private static final int iBankNotSupported = 503;
    private static final int iUserCanceledAfterFailure = 502;
    private static final int iUserCanceledDuringScan = 501;
    private static final int iCannotOpenCamera = 504;
    private static final int iAppGoesToBackground = 505;
    private static final int iCannotLoadLicense = 506;
    private static final int iUserCanceled = 507;
    private static final int iUserTapRetryButton = 508;

    // The pending call that every scan and manual entry callback resolves or rejects; each start
    // method overwrites it, and the permission request hands it on to PermsCallback.
    private PluginCall ResultCall;

    @PluginMethod
    public void clearAppCache(PluginCall call) {
        try {
            File dir = getActivity().getCacheDir();
            JSObject ret = new JSObject();
            Boolean deleted = true;
            if (dir != null && dir.isDirectory()) {
                // deleteDir runs before the && so each directory is still attempted after an
                // earlier one failed; deleted ends up true only if every existing directory was
                // removed, the directory itself included, not just its contents.
                deleted = deleteDir(dir) && deleted;
            }
            dir = getActivity().getFilesDir();
            if (dir != null && dir.isDirectory()) {
                deleted = deleteDir(dir) && deleted;
            }
            // getExternalFilesDir can return null when external storage is not available, which
            // the null check covers.
            dir = getActivity().getExternalFilesDir(null);
            if (dir != null && dir.isDirectory()) {
                deleted = deleteDir(dir) && deleted;
            }
            ret.put("clear", deleted);
            call.resolve(ret);
        } catch (Exception e) {
            // An exception from any step rejects the call with its message; directories already
            // deleted stay deleted.
            call.reject("clearAppCache :: Error ", e.getMessage());
        }
    }

    @PluginMethod
    public void setChequeFrontSuccessScanBackButtonText(PluginCall call) {
        // An absent or empty text rejects the call and leaves the customization unchanged.
        String text = call.getString("text");
        if (text == null || text.length() == 0) {
            call.reject("params:: setChequeFrontSuccessScanBackButtonText NULL");
        } else {
            chequeUICustomization.setChequeFrontSuccessScanBackButtonText(text);
            call.resolve();
        }
    }

    @PluginMethod
    public void setFrameColorForChequeMissing(PluginCall call) {
        String color = call.getString("color");
        if (color == null || color.length() == 0) {
            call.reject("params:: setFrameColorForChequeMissing NULL");
        } else {
            // Color.parseColor takes strings such as "#FF0000" or "#80FF0000" (alpha first) as
            // well as a set of color names; the parsed int is applied when the next session
            // starts.
            chequeUICustomization.setFrameColorForChequeMissing(Color.parseColor(color));
            call.resolve();
        }
    }

    @PluginMethod
    public void startScanChequeFrontAndBackWithoutManualEntry(PluginCall call) {
        // Front and back in one session with manual entry disabled; the session is only created
        // here and starts once the camera permission is granted.
        chequeOCR = new SNCheque.OCR(
                this.getActivity(),
                SNChequeSessionType.FRONT_AND_BACK_WITHOUT_MANUAL_ENTRY);

        ResultCall = call;
        getPermessionStatus();
    }

    @PluginMethod
    public void startScanChequeBack(PluginCall call) {
        // Back-only session; its result arrives in onSuccessBackSide.
        chequeOCR = new SNCheque.OCR(this.getActivity(), SNChequeSessionType.BACK);

        ResultCall = call;
        getPermessionStatus();
    }

    private void startScanChequeActivity() {
        // Clearing these first keeps a stale activity or ignore flag from an earlier session from
        // affecting the new one.
        chequeActivity = null;
        ignoreAppGoesToBG = false;
        // Customizations are attached on each start, so changes made between sessions take effect;
        // ocrCallback receives every scan outcome.
        chequeOCR
                .chequeUICustomization(chequeUICustomization)
                .manualEntryUICustomization(meUICustomization)
                .popupUICustomization(popupUICustomization)
                .start(ocrCallback);
    }

    //region SNChequeScanCallback

    private SNChequeScanCallback ocrCallback = new SNChequeScanCallback() {
        // b is the library's finished flag: when true the scan activity is closed here, otherwise
        // it is kept in the outer field. Listeners get the event, and the pending call is resolved
        // with the same object, which carries the front result JSON.
        @Override
        public void onSuccessFrontSide(SNChequeScanActivity chequeActivity, SNChequeFrontScanResult chequeFrontScanResult, boolean b) {
            JSObject result = new JSObject();
            result.put(kFinished, b);
            result.put(kStatus, kScanFrontSucceeded);

            // The conversion watermarks the cropped image and recycles the library's original
            // bitmap, so the cheque image of chequeFrontScanResult must not be used after this
            // line.
            JSONObject jSONObject = convertChequeFrontResultObjToJSON(chequeFrontScanResult);
            result.put(kChequeFrontResult, jSONObject);

            if (b) {
                chequeActivity.finish();
            } else {
                FenvoTorPlugin.this.chequeActivity = chequeActivity;
            }
            FenvoTorPlugin.this.notifyListeners("ChequeFrontScan_event", result);
            ResultCall.resolve(result);
        }

        // Encodes the uncropped input image unchanged and the cropped image with a watermark, both
        // as Base64 JPEG at quality 90. It then notifies listeners, resolves the pending call and
        // closes the activity; finished is always true here.
        @Override
        public void onSuccessBackSide(SNChequeScanActivity chequeActivityImp, Bitmap chequeBackCroppedImage, Bitmap chequeBackInputImage) {
            ByteArrayOutputStream stream1 = new ByteArrayOutputStream();
            chequeBackInputImage.compress(Bitmap.CompressFormat.JPEG, 90, stream1);
            String chequeBackInputImageStr = Base64.encodeToString(stream1.toByteArray(), Base64.DEFAULT);

            ByteArrayOutputStream stream2 = new ByteArrayOutputStream();
            // addWaterMarkToBitmap returns a mutable copy, and unlike the front-side path the
            // library's cropped bitmap is not recycled.
            Bitmap wmBmp = addWaterMarkToBitmap(chequeBackCroppedImage);
            wmBmp.compress(Bitmap.CompressFormat.JPEG, 90, stream2);
            String chequeBackCroppedImageStr = Base64.encodeToString(stream2.toByteArray(), Base64.DEFAULT);

            JSObject result = new JSObject();
            result.put(kFinished, true);
            result.put(kStatus, kScanBackSucceeded);
            result.put(kChequeBackInputImage, chequeBackInputImageStr);
            result.put(kChequeBackCroppedImage, chequeBackCroppedImageStr);

            FenvoTorPlugin.this.notifyListeners("ChequeBackScan_event", result);
            ResultCall.resolve(result);

            chequeActivityImp.finish();
        }

        // Same shape as the front success, but with status scanFrontOCRFailed and a rejection
        // carrying the result as data; no listener event is sent for failures.
        @Override
        public void onFailure(SNChequeScanActivity chequeActivity, SNChequeFrontScanResult chequeFrontScanResult, boolean b) {
            JSObject result = new JSObject();
            result.put(kFinished, b);
            result.put(kStatus, kScanFrontOCRFailed);

            JSONObject jSONObject = convertChequeFrontResultObjToJSON(chequeFrontScanResult);
            result.put(kChequeFrontResult, jSONObject);

            if (b) {
                chequeActivity.finish();
            } else {
                FenvoTorPlugin.this.chequeActivity = chequeActivity;
            }
            ResultCall.reject("error", result);
        }

        // Maps the library's cancellation reason to a reason key and a numeric code, closes the
        // scan activity and rejects the pending call. A reason outside the listed cases leaves
        // abortReason empty and abortCode 0, giving {finished: true, status: "aborted",
        // abortReason: "", abortCode: 0}.
        @Override
        public void onCancel(SNChequeScanActivity chequeActivity, SNCancellationRationale cancellationRationale) {

            String abortReason = "";
            int abortCode = 0;

            SNCancellationRationale reason = cancellationRationale;

            switch (reason) {
                case USER_CANCELED_DURING_SCAN:
                    abortReason = FenvoTorPlugin.kUserCanceledDuringScan;
                    abortCode = FenvoTorPlugin.iUserCanceledDuringScan;
                    break;
                case USER_CANCELED_AFTER_FAILURE:
                    abortReason = kUserCanceledAfterFailure;
                    abortCode = iUserCanceledAfterFailure;
                    break;
                case BANK_NOT_SUPPORTED:
                    abortReason = kBankNotSupported;
                    abortCode = iBankNotSupported;
                    break;
                case CANNOT_OPEN_CAMERA:
                    abortReason = kCannotOpenCamera;
                    abortCode = iCannotOpenCamera;
                    break;
                case APP_GOES_TO_BACKGROUND:
                    // Returning here skips both finish() and the rejection, so the activity stays
                    // open and ResultCall stays pending.
                    if (ignoreAppGoesToBG) {
                        return;
                    } else {
                        abortReason = kAppGoesToBackground;
                        abortCode = iAppGoesToBackground;
                    }
                    break;
                case INVALID_LICENSE:
                    abortReason = kCannotLoadLicense;
                    abortCode = iCannotLoadLicense;
                    break;
                default:
                    break;
            }

            JSObject result = new JSObject();
            result.put(kFinished, true);
            result.put(kStatus, kAborted);
            result.put(kAbortReason, abortReason);
            result.put(kAbortCode, abortCode);

            chequeActivity.finish();
            ResultCall.reject("error", result);
        }
    };

    //endregion

    //region SNChequeManualEntryCallback

    private SNChequeManualEntryCallback manualEntryCallback = new SNChequeManualEntryCallback() {
        // Called when the user approves the manual entry form; resolves with the entered front
        // result and no listener event.
        @Override
        public void onApproveAndScanChequeBackClick(SNChequeFrontScanResult chequeFrontScanRes) {
            JSObject result = new JSObject();
            result.put(kFinished, true);
            result.put(kStatus, kUserTapApproveAndScanChequeBackButton);

            JSONObject jSONObject = convertChequeFrontResultObjToJSON(chequeFrontScanRes);
            result.put(kChequeFrontResult, jSONObject);

            ResultCall.resolve(result);
        }

        // This and the two callbacks below each reject with finished true, status aborted and a
        // fixed pair: userCanceled 507, userTapRetryButton 508, cannotLoadLicense 506.
        @Override
        public void onCancelClick() {
            JSObject result = new JSObject();
            result.put(kFinished, true);
            result.put(kStatus, kAborted);
            result.put(kAbortReason, kUserCanceled);
            result.put(kAbortCode, iUserCanceled);

            ResultCall.reject("error", result);
        }

        @Override
        public void onRetryClick() {
            JSObject result = new JSObject();
            result.put(kFinished, true);
            result.put(kStatus, kAborted);
            result.put(kAbortReason, kUserTapRetryButton);
            result.put(kAbortCode, iUserTapRetryButton);

            ResultCall.reject("error", result);
        }

        @Override
        public void onErrorInvalidLicense() {
            JSObject result = new JSObject();
            result.put(kFinished, true);
            result.put(kStatus, kAborted);
            result.put(kAbortReason, kCannotLoadLicense);
            result.put(kAbortCode, iCannotLoadLicense);
            ResultCall.reject("error", result);
        }
    };

    //endregion

    //region Helper Functions

    private SNChequeFrontScanResult convertChequeFrontResultJSONToObj(JSONObject obj) {
        // Rebuilds a front result from the JSON shape that convertChequeFrontResultObjToJSON
        // writes; each key is optional, and an absent key leaves that field at the result's
        // default. A JSONException stops parsing, and the partly filled result is still returned.
        SNChequeFrontScanResult result = new SNChequeFrontScanResult();
        try {

            if (obj.has(kChequeFrontCroppedImage)) {
                // Base64.DEFAULT decoding accepts the line breaks the encoder inserts;
                // BitmapFactory returns null for bytes it cannot read as an image.
                Bitmap bmp = parseBase64ImageStringToBitmap(obj.getString(kChequeFrontCroppedImage));
                result.setChequeImage(bmp);
            }

            if (obj.has(kChequeFrontInputImage)) {
                Bitmap bmp = parseBase64ImageStringToBitmap(obj.getString(kChequeFrontInputImage));
                result.setInputImage(bmp);
            }

            if (obj.has(kChequeFrontNumberLineImage)) {
                Bitmap bmp = parseBase64ImageStringToBitmap(obj.getString(kChequeFrontNumberLineImage));
                result.setChequeNumberLineImage(bmp);
            }

            if (obj.has(kChequeNumberLineArray)) {
                JSONArray arr = obj.getJSONArray(kChequeNumberLineArray);
                List<String> stringList = new ArrayList<String>();
                for (int i = 0; i < arr.length(); i++) {
                    stringList.add(arr.getString(i));
                }
                result.setChequeNumberLineArray(stringList);
            }

            if (obj.has(kChequeNumberLineCharacterArray)) {
                JSONArray arr = obj.getJSONArray(kChequeNumberLineCharacterArray);
                // The character array is a list of lines, each a JSON array of {character,
                // correlation} objects. For example, [[{"character":"1","correlation":0.93}]]
                // becomes one SNCharacterList holding '1' with 0.93.
                List<JSONArray> listNumberLineArray = new ArrayList<JSONArray>();
                for (int i = 0; i < arr.length(); i++) {
                    listNumberLineArray.add(arr.getJSONArray(i));
                }

                List<SNCharacterList> snCharacterLists = new ArrayList<SNCharacterList>();
                for (JSONArray item : listNumberLineArray) {
                    SNCharacterList snCharacterList = new SNCharacterList();

                    List<JSONObject> jSONObjects = new ArrayList<JSONObject>();
                    for (int i = 0; i < item.length(); i++) {
                        jSONObjects.add(item.getJSONObject(i));
                    }

                    for (JSONObject characterObj : jSONObjects) {
                        // An entry lacking either key is skipped, so a line can hold fewer
                        // characters than its JSON array; only the first char of the character
                        // string is used.
                        if (characterObj.has(kCharacter) && characterObj.has(kCorrelation)) {
                            SNCharacter snchar = new SNCharacter(
                                    characterObj.getString(kCharacter).charAt(0),
                                    BigDecimal.valueOf(characterObj.getDouble(kCorrelation)).floatValue());
                            snCharacterList.add(snchar);
                        }
                    }
                    snCharacterLists.add(snCharacterList);
                }
                result.setChequeNumberLineCharactersArray(snCharacterLists);
            }

            if (obj.has(kChequeNumber)) {
                result.setChequeNumber(obj.getString(kChequeNumber));
            }

            if (obj.has(kBankNumber)) {
                result.setBankNumber(obj.getString(kBankNumber));
            }

            if (obj.has(kBranchNumber)) {
                result.setBranchNumber(obj.getString(kBranchNumber));
            }

            if (obj.has(kAccountNumber)) {
                result.setAccountNumber(obj.getString(kAccountNumber));
            }

            if (obj.has(kMinimumCorrelation)) {
                result.setMinimumCorrelation(BigDecimal.valueOf(obj.getDouble(kMinimumCorrelation)).floatValue());
            }

            if (obj.has(kAverageCorrelation)) {
                result.setAverageCorrelation(BigDecimal.valueOf(obj.getDouble(kAverageCorrelation)).floatValue());
            }

            if (obj.has(kRequiredMinimumCorrelation)) {
                result.setRequiredMinimumCorrelation(BigDecimal.valueOf(obj.getDouble(kRequiredMinimumCorrelation)).floatValue());
            }

            if (obj.has(kResultsSource)) {

                // Only "manualEntry" and "OCR" set the source; any other string, including the
                // empty string written for an unmapped source, leaves it unset.
                if (obj.getString(kResultsSource).equals(kManualEntry)) {
                    result.setChequeResultsSource(SNChequeScanActivity.SNChequeResultsSource.MANUAL_ENTRY);
                }
                if (obj.getString(kResultsSource).equals(kOCR)) {
                    result.setChequeResultsSource(SNChequeScanActivity.SNChequeResultsSource.OCR);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    // Serializes a front result for the web layer: images become Base64 JPEG strings and the
    // number line data becomes nested arrays. String fields are written only when non-null, while
    // the three correlations and resultsSource are always written. A JSONException stops the
    // conversion, and the object filled so far is returned.
    private JSONObject convertChequeFrontResultObjToJSON(SNChequeFrontScanResult chequeFrontScanResult) {
        SNChequeFrontScanResult snRes = chequeFrontScanResult;
        JSONObject jSONObject = new JSONObject();
        try {

            if (snRes.getChequeImage() != null) {
                // The watermark is drawn on a copy and the library's bitmap is recycled right
                // after, so only the watermarked copy is encoded; the input and number line images
                // are encoded without a mark.
                Bitmap wmBmp = addWaterMarkToBitmap(snRes.getChequeImage());
                snRes.getChequeImage().recycle();
                String str = parseBitmapToBase64ImageString(wmBmp);
                jSONObject.put(kChequeFrontCroppedImage, str);
            }

            if (snRes.getInputImage() != null) {
                String str = parseBitmapToBase64ImageString(snRes.getInputImage());
                jSONObject.put(kChequeFrontInputImage, str);
            }

            if (snRes.getChequeNumberLineImage() != null) {
                String str = parseBitmapToBase64ImageString(snRes.getChequeNumberLineImage());
                jSONObject.put(kChequeFrontNumberLineImage, str);
            }

            if (snRes.getChequeNumberLineArray() != null) {
                // A JSONArray built from the string list holds one JSON string per number line
                // entry.
                jSONObject.put(kChequeNumberLineArray, new JSONArray(snRes.getChequeNumberLineArray()));
            }

            if (snRes.getChequeNumberLineCharactersArray() != null) {
                JSONArray chequeNumberLineCharactersArray = new JSONArray();

                for (SNCharacterList characters : snRes.getChequeNumberLineCharactersArray()) {
                    JSONArray arr = new JSONArray();
                    for (SNCharacter c : characters) {
                        JSONObject charObj = new JSONObject();
                        charObj.put(kCharacter, String.valueOf(c.getCharacter()));
                        // The float correlation widens to double, so 0.9f is written as
                        // 0.8999999761581421; the parse path narrows it back to 0.9f.
                        charObj.put(kCorrelation, c.getCorrelation());
                        arr.put(charObj);
                    }
                    chequeNumberLineCharactersArray.put(arr);
                }
                jSONObject.put(kChequeNumberLineCharacterArray, chequeNumberLineCharactersArray);
            }

            if (snRes.getChequeNumber() != null) {
                jSONObject.put(kChequeNumber, snRes.getChequeNumber());
            }

            if (snRes.getBankNumber() != null) {
                jSONObject.put(kBankNumber, snRes.getBankNumber());
            }

            if (snRes.getBranchNumber() != null) {
                jSONObject.put(kBranchNumber, snRes.getBranchNumber());
            }

            if (snRes.getAccountNumber() != null) {
                jSONObject.put(kAccountNumber, snRes.getAccountNumber());
            }

            jSONObject.put(kMinimumCorrelation, snRes.getMinimumCorrelation());
            jSONObject.put(kAverageCorrelation, snRes.getAverageCorrelation());
            jSONObject.put(kRequiredMinimumCorrelation, snRes.getRequiredMinimumCorrelation());

            // Stays empty when the source is neither MANUAL_ENTRY nor OCR.
            String resultsSource = "";
            switch (snRes.getSnChequeResultsSource()) {
                case MANUAL_ENTRY:
                    resultsSource = kManualEntry;
                    break;
                case OCR:
                    resultsSource = kOCR;
                    break;
                default:
                    break;
            }
            jSONObject.put(kResultsSource, resultsSource);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jSONObject;
    }

    // JPEG at quality 90 drops any alpha channel, and Base64.DEFAULT wraps the output with line
    // breaks.
    private static String parseBitmapToBase64ImageString(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
    }

    // Inverse of parseBitmapToBase64ImageString; the result is null when the decoded bytes are not
    // an image BitmapFactory can read.
    private static Bitmap parseBase64ImageStringToBitmap(String base64ImageString) {
        byte[] decodedString = Base64.decode(base64ImageString, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    }

    // Any failure, including a missing asset, yields null; the stream is closed in every case, and
    // errors from close are ignored.
    public Bitmap loadBitmapFromAssets(Context context, String name) {
        InputStream is = null;
        try {
            is = context.getAssets().open(name);
            return BitmapFactory.decodeStream(is);
        } catch (final Exception e) {
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (final Exception e) {
                }
            }
        }
    }

    private Bitmap addWaterMarkToBitmap(Bitmap bmp) {
        // The watermark asset is read from disk again on every call.
        Bitmap wmBmp = loadBitmapFromAssets(this.getActivity().getApplicationContext(), "snlicense/watermark.png");
        Point padding = new Point();
        padding.set(280, 300);
        // The watermark is scaled to 180 by 75 whatever its source size.
        Bitmap scaledWmBitmap = Bitmap.createScaledBitmap(wmBmp, 180, 75, true);
        // The width and height terms cancel in the right and bottom values, so the rectangle keeps
        // the scaled size, its right edge 280 px in from the image's right edge and its bottom 300
        // px above the image's bottom. For a 1000 by 500 image: left 1000−180−280=540, top
        // 500−75−300=125, right 720, bottom 200.
        Rect toWmRect = new Rect(
                bmp.getWidth() - scaledWmBitmap.getWidth() - padding.x,
                bmp.getHeight() - scaledWmBitmap.getHeight() - padding.y,
                bmp.getWidth() - scaledWmBitmap.getWidth() + scaledWmBitmap.getWidth() - padding.x,
                bmp.getHeight() - scaledWmBitmap.getHeight() + scaledWmBitmap.getHeight() - padding.y);

        Rect fromWmRect = new Rect(0, 0, scaledWmBitmap.getWidth(), scaledWmBitmap.getHeight());

        // A Canvas needs a mutable bitmap, so the drawing goes onto an ARGB_8888 copy and the
        // caller's bitmap is left unmarked.
        Bitmap ret = bmp.copy(Bitmap.Config.ARGB_8888, true);

        Canvas canvas = new Canvas(ret);
        canvas.drawBitmap(scaledWmBitmap, fromWmRect, toWmRect, null);

        // Only the scaled watermark is recycled here; the loaded asset bitmap is not.
        scaledWmBitmap.recycle();

        return ret;
    }

    // Deletes the children depth-first, then the file or directory itself; returns false as soon
    // as one child can't be deleted. A null directory counts as deleted.
    private boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir == null || dir.delete();
    }

    //endregion

    //region Permissions

    private void getPermessionStatus() {
        // requestPermissionForAliases saves ResultCall, and once the user answers Capacitor
        // invokes the method named by the string, so "PermsCallback" must match the method name
        // exactly.
        if (getPermissionState("camera") != PermissionState.GRANTED) {
            requestPermissionForAliases(new String[]{"camera"}, ResultCall, "PermsCallback");
        } else {
            startScanChequeActivity();
        }
    }

    // The state is checked again because the user may have denied the request; a denial rejects
    // the saved call passed back here.
    @PermissionCallback
    private void PermsCallback(PluginCall call) {
        if (getPermissionState("camera") == PermissionState.GRANTED) {
            startScanChequeActivity();
        } else {
            call.reject("Permission is required");
        }
    }

    //endregion

}
