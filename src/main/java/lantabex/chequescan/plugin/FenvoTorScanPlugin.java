/*
 * Exposes a native cheque-scanning SDK to JavaScript through Cordova. execute matches the action
 * string; setter actions write into three long-lived UI customization objects that are read only
 * when a scan or manual-entry screen is next started. Scan actions create a new SNCheque.OCR
 * session and pass through the camera permission check, and onRequestPermissionResult when asked,
 * before startScanChequeActivity applies the customizations and starts it with ocrCallback.
 * ocrCallback and manualEntryCallback turn each outcome into a JSON object, with images as Base64
 * JPEG, and send it with keep-callback set through the callbackContext stored by the latest
 * execute call.
 */
package lantabex.chequescan.plugin;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import androidx.annotation.NonNull;
import android.util.Base64;

import com.TelvaDor.nh.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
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
import fenvotor.control.models.uicustomization.SNChequeBackButtonViewUICustomization;
import fenvotor.control.models.uicustomization.SNChequePopupUICustomization;
import fenvotor.control.models.uicustomization.SNChequeUICustomization;
import fenvotor.control.models.uicustomization.SNManualEntryUICustomization;
import fenvotor.ocr.cheque.SNCharacter;
import fenvotor.ocr.cheque.SNCharacterList;

/**
 * A Cordova plugin for FenvoTor SDK integration.
 * This Cordova plugin provides access to FenvoTor SDK features by exposing the SDK's public API.
 * A new SNCheque.OCR instance is initialized on each scan call.
 */
public class FenvoTorScanPlugin extends CordovaPlugin {

    /**
     * Keys of the JSON objects sent to JavaScript. The cheque-front keys are also read back by
     * convertChequeFrontResultJSONToObj, so a name changed here changes both directions of the
     * startManualEntry round trip at once.
     */
    private static final String kStatus = "status";
    private static final String kCharacter = "character";
    private static final String kCorrelation = "correlation";
    private static final String kChequeFrontInputImage = "chequeFrontInputImage";
    private static final String kChequeFrontCroppedImage = "chequeFrontCroppedImage";
    private static final String kChequeFrontResult = "chequeFrontResult";
    private static final String kChequeBackCroppedImage = "chequeBackCroppedImage";
    private static final String kChequeBackInputImage = "chequeBackInputImage";
    private static final String kAbortReason = "abortReason";
    private static final String kAbortCode = "abortCode";
    private static final String kFinished = "finished";
    private static final String kChequeFrontNumberLineImage = "chequeFrontNumberLineImage";
    private static final String kChequeNumberLineArray = "chequeNumberLineArray";
    private static final String kChequeNumberLineCharacterArray = "chequeNumberLineCharacterArray";
    private static final String kChequeNumber = "chequeNumber";
    private static final String kBankNumber = "bankNumber";
    private static final String kBranchNumber = "branchNumber";
    private static final String kAccountNumber = "accountNumber";
    private static final String kMinimumCorrelation = "minimumCorrelation";
    private static final String kAverageCorrelation = "averageCorrelation";
    private static final String kRequiredMinimumCorrelation = "requiredMinimumCorrelation";
    /**
     * The value under this key is kManualEntry or kOCR when written by
     * convertChequeFrontResultObjToJSON, and only these two strings are mapped back when parsing.
     */
    private static final String kResultsSource = "resultsSource";
    private static final String kManualEntry = "manualEntry";
    private static final String kOCR = "OCR";

    /**
     * Values of the "status" key. Each one names the callback that produced the object: front
     * success, back success, front OCR failure, manual-entry approval, or one of the aborts.
     */
    private static final String kScanFrontSucceeded = "scanFrontSucceeded";
    private static final String kScanBackSucceeded = "scanBackSucceeded";
    private static final String kScanFrontOCRFailed = "scanFrontOCRFailed";
    private static final String kUserTapApproveAndScanChequeBackButton = "userTapApproveAndScanChequeBackButton";
    private static final String kAborted = "aborted";
    private static final String kUserCanceledDuringScan = "userCanceledDuringScan";
    private static final String kUserCanceledAfterFailure = "userCanceledAfterFailure";
    /**
     * Values of the "abortReason" key. Every abort object pairs one of these with the matching
     * code below, for example kBankNotSupported with iBankNotSupported.
     */
    private static final String kBankNotSupported = "bankNotSupported";
    private static final String kCannotOpenCamera = "cannotOpenCamera";
    private static final String kAppGoesToBackground = "appGoesToBackground";
    private static final String kCannotLoadLicense = "cannotLoadLicense";
    private static final String kUserCanceled = "userCanceled";
    private static final String kUserTapRetryButton = "userTapRetryButton";

    /**
     * Values of the "abortCode" key, sent beside the reason string so JavaScript can branch on a
     * number. kCannotOpenCamera/iCannotOpenCamera is used for both a denied permission and an SDK
     * camera failure, so callers cannot tell the two apart.
     */
    private static final int iUserCanceledDuringScan = 501;
    private static final int iUserCanceledAfterFailure = 502;
    private static final int iBankNotSupported = 503;
    private static final int iCannotOpenCamera = 504;
    private static final int iAppGoesToBackground = 505;
    private static final int iCannotLoadLicense = 506;
    private static final int iUserCanceled = 507;
    private static final int iUserTapRetryButton = 508;

    private static final String CAMERA = Manifest.permission.CAMERA;

    /**
     * Passed to cordova.requestPermission. onRequestPermissionResult does not compare it, so any
     * permission result delivered to this plugin is treated as the camera answer.
     */
    private static final int CAMERA_REQ_CODE = 1001;
    /**
     * Replaced by every execute call, setters included. Scan, permission and manual-entry results
     * always go to whichever call came last, so a setter called while a scan is open receives that
     * scan's later results.
     */
    private CallbackContext callbackContext;
    /**
     * Set just before stopScanCheque finishes the stored activity, so an APP_GOES_TO_BACKGROUND
     * cancellation arriving after that deliberate close is dropped instead of reported.
     * startScanChequeActivity resets it to false for each new scan.
     */
    private Boolean ignoreAppGoesToBG = false;

    /**
     * Replaced by each of the four scan actions before the permission check.
     * startScanChequeActivity dereferences it, so it must be assigned before any path reaches that
     * method.
     */
    private SNCheque.OCR chequeOCR; // a SDK core instance

    /**
     * These three objects are created once per plugin instance and never reset. Every setter
     * change persists across later scans until overwritten, and JavaScript must call the setters
     * before starting the scan they should affect.
     */
    private SNChequeUICustomization chequeUICustomization = new SNChequeUICustomization();
    private SNManualEntryUICustomization meUICustomization = new SNManualEntryUICustomization();
    private SNChequePopupUICustomization popupUICustomization = new SNChequePopupUICustomization();
    /**
     * Holds the scan activity only while it stays open after a front-side result that was not
     * approved. It is cleared at each scan start, and stopScanCheque uses it to close that screen.
     */
    private Activity chequeActivity;

    /**
     * Plugin execution method.
     * Override from abstract class.
     *
     * @param action - command executed by the client from a javascript interface.
     * @param args - JSONArray object of input arguments.
     * @param callbackContext - CallbackContext for returning and message passing back to the client.
     * @return - Boolean indicating whether the command was recognized.
     * @throws JSONException - in case of json parsing errors.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Stored before matching the action, so even an unrecognized action replaces the context
        // that pending callbacks will use.
        this.callbackContext = callbackContext;

        // The four scan actions differ only in the session type given to the new SNCheque.OCR.
        // Each one returns true at once; the scan result arrives later and asynchronously through
        // ocrCallback, not from this return value.
        if (action.equals("startScanChequeFrontAndBack")) {
            chequeOCR = new SNCheque.OCR(cordova.getActivity(), SNChequeSessionType.FRONT_AND_BACK);
            // May start the activity immediately or only after the user answers the permission
            // dialog; both paths end in startScanChequeActivity.
            this.checkCameraPermissionForPresentChequeActivity();

            return true;
        } else if (action.equals("startScanChequeFrontAndBackWithoutManualEntry")) {
            // Same flow as FRONT_AND_BACK, but with the session type that excludes manual entry.
            chequeOCR = new SNCheque.OCR(cordova.getActivity(), SNChequeSessionType.FRONT_AND_BACK_WITHOUT_MANUAL_ENTRY);
            this.checkCameraPermissionForPresentChequeActivity();

            return true;
        } else if (action.equals("startScanChequeFront")) {
            chequeOCR = new SNCheque.OCR(cordova.getActivity(), SNChequeSessionType.FRONT);
            this.checkCameraPermissionForPresentChequeActivity();

            return true;
        } else if (action.equals("startScanChequeBack")) {
            chequeOCR = new SNCheque.OCR(cordova.getActivity(), SNChequeSessionType.BACK);
            this.checkCameraPermissionForPresentChequeActivity();

            return true;
        } else if (action.equals("stopScanCheque")) {
            if (chequeActivity != null) {
                // Must be set before finish(), so that a background cancellation fired by this
                // close finds the flag already set.
                ignoreAppGoesToBG = true;
                chequeActivity.finish();
            }

            return true;
        } else if (action.equals("startManualEntry")) {
            // Without exactly one argument, or when that argument is not a JSON object, manual
            // entry starts from this empty result. getJSONObject throws JSONException for a
            // non-object argument, and that propagates out of execute.
            SNChequeFrontScanResult chequeFrontScanResult = new SNChequeFrontScanResult();

            if (args != null && args.length() == 1) {
                JSONObject jsonResult = args.getJSONObject(0);
                if (jsonResult != null) {
                    // Rebuilds images, number-line data and fields from the JSON a previous front
                    // scan produced, so the manual-entry screen can show and prefill them.
                    chequeFrontScanResult = this.convertChequeFrontResultJSONToObj(jsonResult);
                }
            }

            // Uses only the manual-entry and popup customizations. chequeOCR is not involved, so
            // this works without a prior scan, and results come back through manualEntryCallback.
            new SNCheque.ManualEntry(cordova.getActivity(), chequeFrontScanResult)
                    .manualEntryUICustomization(this.meUICustomization)
                    .popupUICustomization(this.popupUICustomization)
                    .start(manualEntryCallback);

            return true;
        } else if (action.equals("setChequeBackButtonViewSideToLeft")) {
            // The back button customization is held inside chequeUICustomization, so this affects
            // the scan screen only. The manual-entry screen has its own copy set by the
            // setManualEntryBackButton actions.
            chequeUICustomization.getBackButtonViewUICustomization().setSide(SNChequeBackButtonViewUICustomization.SNSide.LEFT);

            return true;
        } else if (action.equals("setChequeBackButtonViewShapeToHeadAndTail")) {
            chequeUICustomization.getBackButtonViewUICustomization().setShape(SNChequeBackButtonViewUICustomization.SNShape.ARROW_HEAD_AND_TAIL);

            return true;
        } else if (action.equals("setChequeBackButtonViewShapeToX")) {
            chequeUICustomization.getBackButtonViewUICustomization().setShape(SNChequeBackButtonViewUICustomization.SNShape.X);

            return true;
        } else if (action.equals("setChequeBackButtonViewColor")) {
            // Every setter that takes an argument acts only when exactly one argument is given.
            // Any other count is silently ignored, and in all cases no result is sent back, so the
            // JavaScript callbacks of setters never fire.
            if (args != null && args.length() == 1) {
                // Color.parseColor accepts "#RRGGBB", "#AARRGGBB" or a supported colour name, for
                // example "#FF0000" becomes opaque red. Any other string throws
                // IllegalArgumentException, which is not caught here.
                chequeUICustomization.getBackButtonViewUICustomization().setColor(Color.parseColor(args.getString(0)));
            }

            return true;
        } else if (action.equals("setFrameShapeTypeToCorners")) {
            chequeUICustomization.setFrameShapeType(SNChequeUICustomization.SNFrameShapeType.CORNERS);

            return true;
        } else if (action.equals("setFrameLineWidth")) {
            if (args != null && args.length() == 1) {
                // The double is converted to float through BigDecimal.valueOf, which uses the
                // double's shortest decimal form, so 2.5 arrives as 2.5f. getDouble also accepts
                // numeric strings, for example "3" gives 3.0f.
                chequeUICustomization.setFrameLineWidth(BigDecimal.valueOf(args.getDouble(0)).floatValue());
            }

            return true;
        } else if (action.equals("setFrameCornerRadius")) {
            if (args != null && args.length() == 1) {
                chequeUICustomization.setFrameCornerRadius(BigDecimal.valueOf(args.getDouble(0)).floatValue());
            }

            return true;
        } else if (action.equals("setFrameLineLength")) {
            if (args != null && args.length() == 1) {
                chequeUICustomization.setFrameLineLength(BigDecimal.valueOf(args.getDouble(0)).floatValue());
            }

            return true;
        } else if (action.equals("setFrameLineJoinToMiter")) {
            chequeUICustomization.setFrameLineJoin(Paint.Join.MITER);

            return true;
        } else if (action.equals("setFrameLineJoinToBevel")) {
            chequeUICustomization.setFrameLineJoin(Paint.Join.BEVEL);

            return true;
        } else if (action.equals("setFrameLineCapToButt")) {
            chequeUICustomization.setFrameLineCap(Paint.Cap.BUTT);

            return true;
        } else if (action.equals("setFrameLineCapToSquare")) {
            chequeUICustomization.setFrameLineCap(Paint.Cap.SQUARE);

            return true;
        } else if (action.equals("setFrameColorForChequeMissing")) {
            if (args != null && args.length() == 1) {
                chequeUICustomization.setFrameColorForChequeMissing(Color.parseColor(args.getString(0)));
            }

            return true;
        } else if (action.equals("setFrameColorForChequeFound")) {
            if (args != null && args.length() == 1) {
                chequeUICustomization.setFrameColorForChequeFound(Color.parseColor(args.getString(0)));
            }

            return true;
        } else if (action.equals("setFrameColorForChequeOCRSucceeded")) {
            if (args != null && args.length() == 1) {
                chequeUICustomization.setFrameColorForChequeOCRSucceeded(Color.parseColor(args.getString(0)));
            }

            return true;
        } else if (action.equals("setFrontInstructionsText")) {
            if (args != null && args.length() == 1) {
                chequeUICustomization.setFrontInstructionsText(args.getString(0));
            }

            return true;
        } else if (action.equals("setBackInstructionsText")) {
            if (args != null && args.length() == 1) {
                chequeUICustomization.setBackInstructionsText(args.getString(0));
            }

            return true;
        } else if (action.equals("setDeviceTiltTooLargeText")) {
            if (args != null && args.length() == 1) {
                chequeUICustomization.setDeviceTiltTooLargeText(args.getString(0));
            }
            return true;
        } else if (action.equals("setChequeOutOfFocusText")) {
            if (args != null && args.length() == 1) {
                chequeUICustomization.setChequeOutOfFocusText(args.getString(0));
            }
            return true;
        } else if (action.equals("setLowContrastText")) {
            if (args != null && args.length() == 1) {
                chequeUICustomization.setLowContrastText(args.getString(0));
            }
            return true;
        } else if (action.equals("setChequeNotFoundText")) {
            if (args != null && args.length() == 1) {
                chequeUICustomization.setChequeNotFoundText(args.getString(0));
            }
            return true;
        } else if (action.equals("setChequeSizeTooSmallText")) {
            if (args != null && args.length() == 1) {
                chequeUICustomization.setChequeSizeTooSmallText(args.getString(0));
            }

            return true;
        } else if (action.equals("setChequeRotationTooLargeText")) {
            if (args != null && args.length() == 1) {
                chequeUICustomization.setChequeRotationTooLargeText(args.getString(0));
            }

            return true;
        } else if (action.equals("setChequePlacedOnBrightSurfaceText")) {
            if (args != null && args.length() == 1) {
                chequeUICustomization.setChequePlacedOnBrightSurfaceText(args.getString(0));
            }

            return true;
        } else if (action.equals("setRealTimeErrorBackgroundColor")) {
            if (args != null && args.length() == 1) {
                chequeUICustomization.setRealTimeErrorBackgroundColor(Color.parseColor(args.getString(0)));
            }

            return true;
        } else if (action.equals("setChequeFrontSuccessShowApproveView")) {
            // Takes no argument and only ever sets true. No action turns the approve view off
            // again for the life of the plugin.
            chequeUICustomization.setChequeFrontSuccessShowApproveView(true);

            return true;
        } else if (action.equals("setChequeFrontSuccessPopupTitleText")) {
            // The popup and fail-message text setters store the given string as is. An empty
            // string is stored like any other value.
            if (args != null && args.length() == 1) {
                chequeUICustomization.setChequeFrontSuccessPopupTitleText(args.getString(0));
            }
            return true;
        } else if (action.equals("setChequeFrontSuccessScanBackButtonText")) {
            if (args != null && args.length() == 1) {
                chequeUICustomization.setChequeFrontSuccessScanBackButtonText(args.getString(0));
            }
            return true;
        } else if (action.equals("setChequeBackSuccessPopupTitleText")) {
            if (args != null && args.length() == 1) {
                chequeUICustomization.setChequeBackSuccessPopupTitleText(args.getString(0));
            }
            return true;
        } else if (action.equals("setChequeBackSuccessPopupExitButtonText")) {
            if (args != null && args.length() == 1) {
                chequeUICustomization.setChequeBackSuccessPopupExitButtonText(args.getString(0));
            }
            return true;
        } else if (action.equals("setChequeOCRFailPopupTitleText")) {
            if (args != null && args.length() == 1) {
                chequeUICustomization.setChequeOCRFailPopupTitleText(args.getString(0));
            }
            return true;
        } else if (action.equals("setChequeOCRFailWithManualEntryPopupMessageText")) {
            if (args != null && args.length() == 1) {
                chequeUICustomization.setChequeOCRFailWithManualEntryPopupMessageText(args.getString(0));
            }
            return true;
        } else if (action.equals("setChequeOCRFailWithoutManualEntryPopupMessageText")) {
            if (args != null && args.length() == 1) {
                chequeUICustomization.setChequeOCRFailWithoutManualEntryPopupMessageText(args.getString(0));
            }
            return true;
        } else if (action.equals("setChequeOCRFailPopupRetryButtonText")) {
            if (args != null && args.length() == 1) {
                chequeUICustomization.setChequeOCRFailPopupRetryButtonText(args.getString(0));
            }
            return true;
        } else if (action.equals("setChequeOCRFailPopupPresentManualEntryButtonText")) {
            if (args != null && args.length() == 1) {
                chequeUICustomization.setChequeOCRFailPopupPresentManualEntryButtonText(args.getString(0));
            }
            return true;
        } else if (action.equals("setChequeOCRFailPopupExitButtonText")) {
            if (args != null && args.length() == 1) {
                chequeUICustomization.setChequeOCRFailPopupExitButtonText(args.getString(0));
            }
            return true;
        } else if (action.equals("setChequeBankNotSupportedPopupTitleText")) {
            if (args != null && args.length() == 1) {
                chequeUICustomization.setChequeBankNotSupportedPopupTitleText(args.getString(0));
            }
            return true;
        } else if (action.equals("setChequeBankNotSupportedPopupMessageText")) {
            if (args != null && args.length() == 1) {
                chequeUICustomization.setChequeBankNotSupportedPopupMessageText(args.getString(0));
            }
            return true;
        } else if (action.equals("setChequeBankNotSupportedPopupExitButtonText")) {
            if (args != null && args.length() == 1) {
                chequeUICustomization.setChequeBankNotSupportedPopupExitButtonText(args.getString(0));
            }
            return true;
        } else if (action.equals("setManualEntryBackgroundColor")) {
            // From here the setters write to meUICustomization, which both the scan activity and
            // the standalone manual-entry screen receive.
            if (args != null && args.length() == 1) {
                meUICustomization.setBackgroundColor(Color.parseColor(args.getString(0)));
            }
            return true;
        } else if (action.equals("setManualEntryBackButtonViewSideToLeft")) {
            this.meUICustomization.getBackButtonViewUICustomization().setSide(SNChequeBackButtonViewUICustomization.SNSide.LEFT);

            return true;
        } else if (action.equals("setManualEntryBackButtonViewShapeToHeadAndTail")) {
            this.meUICustomization.getBackButtonViewUICustomization().setShape(SNChequeBackButtonViewUICustomization.SNShape.ARROW_HEAD_AND_TAIL);

            return true;
        } else if (action.equals("setManualEntryBackButtonViewShapeToHead")) {
            // ARROW_HEAD is offered only for the manual-entry back button; the scan back button
            // actions offer ARROW_HEAD_AND_TAIL and X.
            this.meUICustomization.getBackButtonViewUICustomization().setShape(SNChequeBackButtonViewUICustomization.SNShape.ARROW_HEAD);

            return true;
        } else if (action.equals("setManualEntryBackButtonViewColor")) {
            if (args != null && args.length() == 1) {
                this.meUICustomization.getBackButtonViewUICustomization().setColor(Color.parseColor(args.getString(0)));
            }

            return true;
        } else if (action.equals("setManualEntryTitleText")) {
            if (args != null && args.length() == 1) {
                meUICustomization.setTitleText(args.getString(0));
            }
            return true;
        } else if (action.equals("setManualEntryApproveTitleText")) {
            if (args != null && args.length() == 1) {
                meUICustomization.setApproveTitleText(args.getString(0));
            }
            return true;
        } else if (action.equals("setManualEntryTitleTextColor")) {
            if (args != null && args.length() == 1) {
                meUICustomization.setTitleTextColor(Color.parseColor(args.getString(0)));
            }
            return true;
        } else if (action.equals("setManualEntryTitleBackgroundColor")) {
            if (args != null && args.length() == 1) {
                meUICustomization.setTitleBackgroundColor(Color.parseColor(args.getString(0)));
            }
            return true;
        } else if (action.equals("setManualEntryMessageText")) {
            if (args != null && args.length() == 1) {
                meUICustomization.setMessageText(args.getString(0));
            }
            return true;
        } else if (action.equals("setManualEntryApproveMessageText")) {
            if (args != null && args.length() == 1) {
                meUICustomization.setApproveMessageText(args.getString(0));
            }
            return true;
        } else if (action.equals("setManualEntryMessageTextColor")) {
            if (args != null && args.length() == 1) {
                meUICustomization.setMessageTextColor(Color.parseColor(args.getString(0)));
            }
            return true;
        } else if (action.equals("setManualEntryUserInputTextColor")) {
            if (args != null && args.length() == 1) {
                meUICustomization.setUserInputTextColor(Color.parseColor(args.getString(0)));
            }
            return true;
        } else if (action.equals("setManualEntryUserInputUnderlineColor")) {
            if (args != null && args.length() == 1) {
                meUICustomization.setUserInputUnderlineColor(Color.parseColor(args.getString(0)));
            }
            return true;
        } else if (action.equals("setManualEntryUserInputTitlesTextColor")) {
            if (args != null && args.length() == 1) {
                meUICustomization.setUserInputTitlesTextColor(Color.parseColor(args.getString(0)));
            }
            return true;
        } else if (action.equals("setManualEntryUserInputAccountNumberTitleText")) {
            if (args != null && args.length() == 1) {
                meUICustomization.setUserInputAccountNumberTitleText(args.getString(0));
            }
            return true;
        } else if (action.equals("setManualEntryUserInputBranchNumberTitleText")) {
            if (args != null && args.length() == 1) {
                meUICustomization.setUserInputBranchNumberTitleText(args.getString(0));
            }
            return true;
        } else if (action.equals("setManualEntryUserInputBankNumberTitleText")) {
            if (args != null && args.length() == 1) {
                meUICustomization.setUserInputBankNumberTitleText(args.getString(0));
            }
            return true;
        } else if (action.equals("setManualEntryUserInputChequeNumberTitleText")) {
            if (args != null && args.length() == 1) {
                meUICustomization.setUserInputChequeNumberTitleText(args.getString(0));
            }
            return true;
        } else if (action.equals("setManualEntryImageBorderColor")) {
            if (args != null && args.length() == 1) {
                meUICustomization.setImageBorderColor(Color.parseColor(args.getString(0)));
            }
            return true;
        } else if (action.equals("setManualEntryButtonsContainerBackgroundColor")) {
            if (args != null && args.length() == 1) {
                meUICustomization.setButtonsContainerBackgroundColor(Color.parseColor(args.getString(0)));
            }
            return true;
        } else if (action.equals("setManualEntryRetryButtonText")) {
            if (args != null && args.length() == 1) {
                meUICustomization.setRetryButtonText(args.getString(0));
            }
            return true;
        } else if (action.equals("setManualEntryApproveAndScanBackButtonText")) {
            if (args != null && args.length() == 1) {
                meUICustomization.setApproveAndScanBackButtonText(args.getString(0));
            }
            return true;
        } else if (action.equals("setManualEntryRetryButtonCornerRadius")) {
            if (args != null && args.length() == 1) {
                // The retry and approve-and-scan-back buttons each have their own nested
                // customization object, so each property must be set separately for both buttons.
                meUICustomization.getRetryButtonUICustomization().setCornerRadius(BigDecimal.valueOf(args.getDouble(0)).floatValue());
            }
            return true;
        } else if (action.equals("setManualEntryRetryButtonTextColor")) {
            if (args != null && args.length() == 1) {
                meUICustomization.getRetryButtonUICustomization().setTextColor(Color.parseColor(args.getString(0)));
            }
            return true;
        } else if (action.equals("setManualEntryRetryButtonBackgroundColor")) {
            if (args != null && args.length() == 1) {
                meUICustomization.getRetryButtonUICustomization().setBackgroundColor(Color.parseColor(args.getString(0)));
            }
            return true;
        } else if (action.equals("setManualEntryRetryButtonBorderColor")) {
            if (args != null && args.length() == 1) {
                meUICustomization.getRetryButtonUICustomization().setBorderColor(Color.parseColor(args.getString(0)));
            }
            return true;
        } else if (action.equals("setManualEntryRetryButtonBorderWidth")) {
            if (args != null && args.length() == 1) {
                // Border widths go through float and are then cast to int, which truncates toward
                // zero, so 2.9 becomes 2 and -0.5 becomes 0.
                meUICustomization.getRetryButtonUICustomization().setBorderWidth((int) BigDecimal.valueOf(args.getDouble(0)).floatValue());
            }
            return true;
        } else if (action.equals("setManualEntryApproveAndScanBackButtonCornerRadius")) {
            if (args != null && args.length() == 1) {
                meUICustomization.getApproveAndScanBackButtonUICustomization().setCornerRadius(BigDecimal.valueOf(args.getDouble(0)).floatValue());
            }
            return true;
        } else if (action.equals("setManualEntryApproveAndScanBackButtonBackgroundColor")) {
            if (args != null && args.length() == 1) {
                meUICustomization.getApproveAndScanBackButtonUICustomization().setBackgroundColor(Color.parseColor(args.getString(0)));
            }
            return true;
        } else if (action.equals("setManualEntryApproveAndScanBackButtonTextColor")) {
            if (args != null && args.length() == 1) {
                meUICustomization.getApproveAndScanBackButtonUICustomization().setTextColor(Color.parseColor(args.getString(0)));
            }
            return true;
        } else if (action.equals("setManualEntryApproveAndScanBackButtonBorderColor")) {
            if (args != null && args.length() == 1) {
                meUICustomization.getApproveAndScanBackButtonUICustomization().setBorderColor(Color.parseColor(args.getString(0)));
            }
            return true;
        } else if (action.equals("setManualEntryApproveAndScanBackButtonBorderWidth")) {
            if (args != null && args.length() == 1) {
                meUICustomization.getApproveAndScanBackButtonUICustomization().setBorderWidth((int) BigDecimal.valueOf(args.getDouble(0)).floatValue());
            }
            return true;
        } else if (action.equals("setManualEntryValidationFailPopupTitleText")) {
            if (args != null && args.length() == 1) {
                meUICustomization.setValidationFailPopupTitleText(args.getString(0));
            }
            return true;
        } else if (action.equals("setManualEntryInvalidCharacterInChequeNumberText")) {
            if (args != null && args.length() == 1) {
                meUICustomization.setInvalidCharacterInChequeNumberText(args.getString(0));
            }
            return true;
        } else if (action.equals("setManualEntryInvalidCharacterInBankNumberText")) {
            if (args != null && args.length() == 1) {
                meUICustomization.setInvalidCharacterInBankNumberText(args.getString(0));
            }
            return true;
        } else if (action.equals("setManualEntryInvalidCharacterInBranchNumberText")) {
            if (args != null && args.length() == 1) {
                meUICustomization.setInvalidCharacterInBranchNumberText(args.getString(0));
            }
            return true;
        } else if (action.equals("setManualEntryInvalidCharacterInAccountNumberText")) {
            if (args != null && args.length() == 1) {
                meUICustomization.setInvalidCharacterInAccountNumberText(args.getString(0));
            }
            return true;
        } else if (action.equals("setManualEntryChequeNumberTooShortText")) {
            if (args != null && args.length() == 1) {
                meUICustomization.setChequeNumberTooShortText(args.getString(0));
            }
            return true;
        } else if (action.equals("setManualEntryBunkNumberTooShortText")) {
            // The action string is matched exactly as spelled here, while the setter it calls is
            // setBankNumberTooShortText.
            if (args != null && args.length() == 1) {
                meUICustomization.setBankNumberTooShortText(args.getString(0));
            }
            return true;
        } else if (action.equals("setManualEntryBunkNotSupportedText")) {
            // Also matched exactly as spelled; it calls setBankNotSupportedText, the manual-entry
            // message, not the scan popup texts set above.
            if (args != null && args.length() == 1) {
                meUICustomization.setBankNotSupportedText(args.getString(0));
            }
            return true;
        } else if (action.equals("setManualEntryBranchNumberTooShortText")) {
            if (args != null && args.length() == 1) {
                meUICustomization.setBranchNumberTooShortText(args.getString(0));
            }
            return true;
        } else if (action.equals("setManualEntryAccountNumberTooShortText")) {
            if (args != null && args.length() == 1) {
                meUICustomization.setAccountNumberTooShortText(args.getString(0));
            }
            return true;
        } else if (action.equals("setManualEntryValidationFailPopupButtonText")) {
            if (args != null && args.length() == 1) {
                meUICustomization.setValidationFailPopupButtonText(args.getString(0));
            }
            return true;
        } else if (action.equals("setPopupCornerRadius")) {
            if (args != null && args.length() == 1) {
                // The popup customization is shared by the scan activity and the manual-entry
                // screen.
                popupUICustomization.setCornerRadius(BigDecimal.valueOf(args.getDouble(0)).floatValue());
            }
            return true;
        } else if (action.equals("setPopupTitleTextColor")) {
            if (args != null && args.length() == 1) {
                popupUICustomization.setTitleTextColor(Color.parseColor(args.getString(0)));
            }
            return true;
        } else if (action.equals("setPopupMessageTextColor")) {
            if (args != null && args.length() == 1) {
                popupUICustomization.setMessageTextColor(Color.parseColor(args.getString(0)));
            }
            return true;
        } else if (action.equals("setPopupButtonTextColor")) {
            if (args != null && args.length() == 1) {
                popupUICustomization.setButtonTextColor(Color.parseColor(args.getString(0)));
            }
            return true;
        } else if (action.equals("setPopupBackgroundColor")) {
            if (args != null && args.length() == 1) {
                popupUICustomization.setBackgroundColor(Color.parseColor(args.getString(0)));
            }
            return true;
        } else if (action.equals("setPopupSuccessSignColor")) {
            if (args != null && args.length() == 1) {
                popupUICustomization.setSuccessSignColor(Color.parseColor(args.getString(0)));
            }
            return true;
        } else if (action.equals("setPopupSuccessSignBackgroundColor")) {
            if (args != null && args.length() == 1) {
                popupUICustomization.setSuccessSignBackgroundColor(Color.parseColor(args.getString(0)));
            }
            return true;
        } else if (action.equals("setPopupButtonBackgroundColor")) {
            if (args != null && args.length() == 1) {
                popupUICustomization.setButtonBackgroundColor(Color.parseColor(args.getString(0)));
            }
            return true;
        } else if (action.equals("setPopupButtonTopEdgeColor")) {
            if (args != null && args.length() == 1) {
                popupUICustomization.setButtonTopEdgeColor(Color.parseColor(args.getString(0)));
            }
            return true;
        } else if (action.equals("clearAppCache"))
        {
            // Runs on the thread that called execute, and success is sent even when deletion
            // stopped early, because clearAppCache swallows every exception.
            this.clearAppCache();
            callbackContext.success();

            return true;
        }

        // Cordova treats a false return as an unrecognized action.
        return false;
    }

    /**
     * Camera permission check.
     * Validate if permission for camera access has been granted by the user.
     * This is part of a pair of methods for getting runtime permission from a user to use the camera.
     * It is called before each scan is started.
     * Camera permission is implicitly required before triggering the scanning activity.
     */
    private void checkCameraPermissionForPresentChequeActivity() {
        // Checked before every scan, so permission revoked between scans is requested again.
        if (cordova.hasPermission(CAMERA)) {
            this.startScanChequeActivity();
        } else {
            // The scan now waits for onRequestPermissionResult; nothing is sent to JavaScript
            // until the user answers.
            this.getCameraPermission();
        }
    }

    /**
     * Get a runtime permission to use the camera.
     * This is part of a pair of methods for getting runtime permission from a user to use the camera.
     */
    private void getCameraPermission() {
        cordova.requestPermission(this, CAMERA_REQ_CODE, Manifest.permission.CAMERA);
    }

    /**
     * Camera permission request callback.
     * In case camera access permission was denied an 'abortReason':'cannotOpenCamera' result is sent.
     * Otherwise start ScanActivity.
     *
     * @param requestCode - the code to be used in a call to 'requestPermission'.
     * @param permissions - the requested permission.
     * @param grantResults - the permission request result.
     * @throws JSONException - in case of json parsing errors.
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // A single denied permission aborts with the same reason and code (504) as an SDK camera
        // failure. requestCode is not checked. An empty grantResults array (a cancelled request)
        // counts as denied.
        for(int r : grantResults.length == 0 ? new int[] {PackageManager.PERMISSION_DENIED} : grantResults) {
            // The first denied entry sends the abort and returns, so later entries are not looked
            // at.
            if (r == PackageManager.PERMISSION_DENIED) {
                JSONObject finishObject = new JSONObject();

                try {
                    finishObject.put(kFinished, true);
                    finishObject.put(kStatus, kAborted);
                    finishObject.put(kAbortReason, kCannotOpenCamera);
                    finishObject.put(kAbortCode, iCannotOpenCamera);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Sent as ERROR with keep-callback set, in the same shape that
                // ocrCallback.onCancel produces, so JavaScript handles both through one abort
                // path.
                PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, finishObject);
                pluginResult.setKeepCallback(true);
                callbackContext.sendPluginResult(pluginResult);

                return;
            }
        }
        // Reached only when every entry in grantResults was granted.
        this.startScanChequeActivity();
    }

    /**
     * Start Framework activity for scan and OCR.
     * Starts the SDK scanning activity for the given mode of scan.
     * Scanning will be done for front side, back side or both sides in a single session.
     */
    private void startScanChequeActivity() {
        // Cleared before starting, so a screen kept open by an earlier scan cannot be closed by a
        // later stopScanCheque.
        chequeActivity = null;
        ignoreAppGoesToBG = false;

        // Call the '.chequeUICustomization' public method to apply your UI modifications.
        // Call the '.start' public method to run the Framework activity. The scan process will be initiated using your UI configuration. Once finished the Framework activity will send a callback with the scan results.
        chequeOCR
                .chequeUICustomization(this.chequeUICustomization)
                .manualEntryUICustomization(this.meUICustomization)
                .popupUICustomization(this.popupUICustomization)
                .start(ocrCallback);
    }

    /**
     * Framework callback object.
     * After Framework activity is done a callback method will be fired.
     * This object handles every possible callback type:
     * - Front side scan with successful OCR.
     * - Front side scan without full OCR data.
     * - Back side scan successful.
     * - User cancelled scan.
     * - Bank not supported.
     * - Camera cannot be opened.
     * - App goes to background while scanning.
     * - Invalid license.
     */
    private SNChequeScanCallback ocrCallback = new SNChequeScanCallback() {
        // onCancel callback is triggered by the framework.
        @Override
        public void onCancel(SNChequeScanActivity activity, SNCancellationRationale rationale) {
            // A rationale without a case below keeps these initial values, and the abort is still
            // sent with code 0.
            String abortReason = "";
            int abortCode = 0;

            switch (rationale) {
                case USER_CANCELED_DURING_SCAN:
                    abortReason = kUserCanceledDuringScan;
                    abortCode = iUserCanceledDuringScan;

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
                // Reason and code are assigned before the flag check, but the return skips
                // building the object, finishing the activity and sending anything, so a
                // stopScanCheque-initiated close reports nothing.
                case APP_GOES_TO_BACKGROUND:
                    abortReason = kAppGoesToBackground;
                    abortCode = iAppGoesToBackground;

                    if (ignoreAppGoesToBG) {
                        return;
                    }
                    break;
                case INVALID_LICENSE:
                    abortReason = kCannotLoadLicense;
                    abortCode = iCannotLoadLicense;

                    break;
                default:
                    break;
            }

            JSONObject finishObject = new JSONObject();

            try {
                // Every SDK cancellation is reported as finished true with status kAborted and
                // ERROR status, so the JavaScript error callback receives it.
                finishObject.put(kFinished, true);
                finishObject.put(kStatus, kAborted);
                finishObject.put(kAbortReason, abortReason);
                finishObject.put(kAbortCode, abortCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, finishObject);
            pluginResult.setKeepCallback(true);

            // The activity is closed before the result is sent, so the web view is back in front
            // when JavaScript handles the abort.
            activity.finish();

            callbackContext.sendPluginResult(pluginResult);
        }

        // onSuccessFrontSide callback is triggered by the framework.
        // In case front side scan was successful, all OCR data were collected, and front image cropped from the original image is available assign it to the result object.
        @Override
        public void onSuccessFrontSide(SNChequeScanActivity activity, @NonNull SNChequeFrontScanResult chequeScanResult, boolean approved) {
            JSONObject successObject = new JSONObject();

            try {
                // finished mirrors approved. With approved true the session ends here; with false
                // the scan screen stays open, presumably for the back side, and JavaScript should
                // expect more results on the same callback.
                successObject.put(kFinished, approved);
                successObject.put(kStatus, kScanFrontSucceeded);
                // The conversion watermarks and recycles the SDK's cheque image, so
                // chequeScanResult's cheque image must not be used after this line.
                successObject.put(kChequeFrontResult, convertChequeFrontResultObjToJSON(chequeScanResult));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, successObject);
            pluginResult.setKeepCallback(true);

            // Only an unapproved result keeps the activity and records it, which is what makes
            // stopScanCheque able to close it later.
            if (approved) {
                activity.finish();
            } else {
                chequeActivity = activity;
            }

            callbackContext.sendPluginResult(pluginResult);
        }

        // onSuccessBackSide callback is triggered by the framework.
        // In case back side scan was successful and back image is available assign it to the result object.
        @Override
        public void onSuccessBackSide(SNChequeScanActivity activity, Bitmap croppedImage, Bitmap inputImage) {
            // The input image is encoded without a watermark; only the cropped image below is
            // watermarked. Both are JPEG at quality 90, then Base64 with DEFAULT flags, which
            // inserts line breaks.
            ByteArrayOutputStream inputImageStream = new ByteArrayOutputStream();
            inputImage.compress(Bitmap.CompressFormat.JPEG, 90, inputImageStream);
            String inputImageEncodedStr = Base64.encodeToString(inputImageStream.toByteArray(), Base64.DEFAULT);

            ByteArrayOutputStream mStream = new ByteArrayOutputStream();
            // Replaces the local reference with the watermarked copy. The SDK's original cropped
            // bitmap is not recycled here, unlike in convertChequeFrontResultObjToJSON.
            croppedImage = addWaterMarkToBitmap(croppedImage);
            croppedImage.compress(Bitmap.CompressFormat.JPEG, 90, mStream);
            String croppedImageEncodedStr = Base64.encodeToString(mStream.toByteArray(), Base64.DEFAULT);

            JSONObject successObject = new JSONObject();

            try {
                // A back-side success always ends the session, so finished is true and the
                // activity is closed before sending.
                successObject.put(kFinished, true);
                successObject.put(kStatus, kScanBackSucceeded);
                successObject.put(kChequeBackInputImage, inputImageEncodedStr);
                successObject.put(kChequeBackCroppedImage, croppedImageEncodedStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, successObject);
            pluginResult.setKeepCallback(true);

            activity.finish();

            callbackContext.sendPluginResult(pluginResult);
        }

        // onFailure callback is triggered by the framework.
        // In case front side scan was successful yet the needed OCR data are unavailable assign the partial result to the result object if available.
        @Override
        public void onFailure(SNChequeScanActivity activity, SNChequeFrontScanResult chequeScanResult, boolean approved) {
            JSONObject failObject = new JSONObject();

            try {
                // Same shape as a front success, but with status kScanFrontOCRFailed and ERROR
                // status, so partial OCR data reaches the JavaScript error callback.
                failObject.put(kFinished, approved);
                failObject.put(kStatus, kScanFrontOCRFailed);
                failObject.put(kChequeFrontResult, convertChequeFrontResultObjToJSON(chequeScanResult));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // JavaScript distinguishes this from an abort by status, not by plugin result status;
            // both arrive as ERROR.
            PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, failObject);
            pluginResult.setKeepCallback(true);

            // As in onSuccessFrontSide, an unapproved failure leaves the screen open and stored
            // for stopScanCheque.
            if (approved) {
                activity.finish();
            } else {
                chequeActivity = activity;
            }

            callbackContext.sendPluginResult(pluginResult);
        }
    };

    /**
     * Manual entry callback object.
     * Handles the user's actions on the manual entry screen:
     * approve and scan back, cancel, retry and an invalid license error.
     */
    private SNChequeManualEntryCallback manualEntryCallback = new SNChequeManualEntryCallback() {
        // The manual-entry screen is not closed by this plugin in any of these four callbacks;
        // each only sends a result through the stored callbackContext.
        @Override
        public void onApproveAndScanChequeBackClick(@NonNull SNChequeFrontScanResult chequeScanResult) {
            JSONObject successObject = new JSONObject();

            try {
                // Approval sends the user-edited front result as OK with finished true; scanning
                // the back side has to be started by JavaScript with a new scan action.
                successObject.put(kFinished, true);
                successObject.put(kStatus, kUserTapApproveAndScanChequeBackButton);
                successObject.put(kChequeFrontResult, convertChequeFrontResultObjToJSON(chequeScanResult));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, successObject);
            pluginResult.setKeepCallback(true);

            callbackContext.sendPluginResult(pluginResult);
        }

        @Override
        public void onCancelClick() {
            JSONObject abortObject = new JSONObject();

            try {
                abortObject.put(kFinished, true);
                abortObject.put(kStatus, kAborted);
                abortObject.put(kAbortReason, kUserCanceled);
                abortObject.put(kAbortCode, iUserCanceled);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, abortObject);
            pluginResult.setKeepCallback(true);

            callbackContext.sendPluginResult(pluginResult);
        }

        @Override
        public void onRetryClick() {
            JSONObject abortObject = new JSONObject();

            try {
                abortObject.put(kFinished, true);
                abortObject.put(kStatus, kAborted);
                abortObject.put(kAbortReason, kUserTapRetryButton);
                abortObject.put(kAbortCode, iUserTapRetryButton);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, abortObject);
            pluginResult.setKeepCallback(true);

            callbackContext.sendPluginResult(pluginResult);
        }

        @Override
        public void onErrorInvalidLicense() {
            JSONObject abortObject = new JSONObject();

            try {
                abortObject.put(kFinished, true);
                abortObject.put(kStatus, kAborted);
                abortObject.put(kAbortReason, kCannotLoadLicense);
                abortObject.put(kAbortCode, iCannotLoadLicense);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, abortObject);
            pluginResult.setKeepCallback(true);

            callbackContext.sendPluginResult(pluginResult);
        }
    };

    /**
     * SNChequeFrontScanResult data object conversion from JSON.
     * Convert JSON object returned from a JavaScript call into SNChequeFrontScanResult object for processing by native code methods.
     *
     * @param object - JSON raw object representing extracted image, OCR data and metadata ot a cheque scan.
     * @return SNChequeFrontScanResult Java object instance.
     */
    private SNChequeFrontScanResult convertChequeFrontResultJSONToObj(JSONObject object) {
        // Each key is optional, and a missing key leaves the result's default. A JSONException
        // from a wrongly typed value is caught below, so parsing stops at that key and the partly
        // filled object is still returned.
        SNChequeFrontScanResult snChequeFrontScanResult = new SNChequeFrontScanResult();

        try {
            if (object.has(kChequeFrontCroppedImage)) {
                // Images are expected as Base64 JPEG strings as produced by
                // parseBitmapToBase64ImageString. A string that does not decode as an image yields
                // a null bitmap rather than an exception.
                snChequeFrontScanResult.setChequeImage(parseBase64ImageStringToBitmap(object.getString(kChequeFrontCroppedImage)));
            }

            if (object.has(kChequeFrontInputImage)) {
                snChequeFrontScanResult.setInputImage(parseBase64ImageStringToBitmap(object.getString(kChequeFrontInputImage)));
            }

            if (object.has(kChequeFrontNumberLineImage)) {
                snChequeFrontScanResult.setChequeNumberLineImage(parseBase64ImageStringToBitmap(object.getString(kChequeFrontNumberLineImage)));
            }

            // Expected as a JSON array of strings, one per number-line entry, in the same order
            // convertChequeFrontResultObjToJSON wrote them.
            if (object.has(kChequeNumberLineArray)) {
                JSONArray chequeNumberLineArrayJSON = object.getJSONArray(kChequeNumberLineArray);
                List<String> chequeNumberLineArray = new ArrayList<String>();

                for (int i = 0; i < chequeNumberLineArrayJSON.length(); i++) {
                    chequeNumberLineArray.add(chequeNumberLineArrayJSON.getString(i));
                }

                snChequeFrontScanResult.setChequeNumberLineArray(chequeNumberLineArray);
            }

            // Expected as an array of arrays: the outer level holds one entry per number line, the
            // inner level holds character objects with "character" and "correlation" keys.
            if (object.has(kChequeNumberLineCharacterArray)) {
                JSONArray chequeNumberLineCharacterArraysJSON = object.getJSONArray(kChequeNumberLineCharacterArray);
                List<JSONArray> chequeNumberLineCharacterArraysJAY = new ArrayList<JSONArray>();
                List<SNCharacterList> chequeNumberLineCharacterArrays = new ArrayList<SNCharacterList>();

                // Collecting every inner array first means a non-array element throws before any
                // SNCharacterList is built.
                for (int i = 0; i < chequeNumberLineCharacterArraysJSON.length(); i++) {
                    chequeNumberLineCharacterArraysJAY.add(chequeNumberLineCharacterArraysJSON.getJSONArray(i));
                }

                for (JSONArray chequeNumberLineCharacterArrayJAY : chequeNumberLineCharacterArraysJAY) {
                    SNCharacterList chequeNumberLineCharacterArray = new SNCharacterList();
                    List<JSONObject> chequeNumberLineCharacterArrayJSON = new ArrayList<JSONObject>();

                    for (int i = 0; i < chequeNumberLineCharacterArrayJAY.length(); i++) {
                        chequeNumberLineCharacterArrayJSON.add(chequeNumberLineCharacterArrayJAY.getJSONObject(i));
                    }

                    for (JSONObject characterJSON : chequeNumberLineCharacterArrayJSON) {
                        // A character object lacking either key is skipped, so a line can end up
                        // shorter than its JSON array or empty, but its list is still added to
                        // keep line positions.
                        if (characterJSON.has(kCharacter) && characterJSON.has(kCorrelation)) {
                            // Only the first character of the string is used, so "7x" becomes '7'.
                            // The correlation double is narrowed to float as in the setters.
                            SNCharacter character = new SNCharacter(
                                    characterJSON.getString(kCharacter).charAt(0),
                                    BigDecimal.valueOf(characterJSON.getDouble(kCorrelation)).floatValue()
                            );
                            chequeNumberLineCharacterArray.add(character);
                        }
                    }

                    // Each JSON line becomes one SNCharacterList, so an input of
                    // [[{...},{...}],[]] yields two lists, the second empty.
                    chequeNumberLineCharacterArrays.add(chequeNumberLineCharacterArray);
                }

                snChequeFrontScanResult.setChequeNumberLineCharactersArray(chequeNumberLineCharacterArrays);
            }

            if (object.has(kChequeNumber)) {
                snChequeFrontScanResult.setChequeNumber(object.getString(kChequeNumber));
            }

            if (object.has(kBankNumber)) {
                snChequeFrontScanResult.setBankNumber(object.getString(kBankNumber));
            }

            if (object.has(kBranchNumber)) {
                snChequeFrontScanResult.setBranchNumber(object.getString(kBranchNumber));
            }

            if (object.has(kAccountNumber)) {
                snChequeFrontScanResult.setAccountNumber(object.getString(kAccountNumber));
            }

            // The three correlation values are always written by
            // convertChequeFrontResultObjToJSON, so a round trip restores them even when no OCR
            // data was found.
            if (object.has(kMinimumCorrelation)) {
                snChequeFrontScanResult.setMinimumCorrelation(BigDecimal.valueOf(object.getDouble(kMinimumCorrelation)).floatValue());
            }

            if (object.has(kAverageCorrelation)) {
                snChequeFrontScanResult.setAverageCorrelation(BigDecimal.valueOf(object.getDouble(kAverageCorrelation)).floatValue());
            }

            if (object.has(kRequiredMinimumCorrelation)) {
                snChequeFrontScanResult.setRequiredMinimumCorrelation(BigDecimal.valueOf(object.getDouble(kRequiredMinimumCorrelation)).floatValue());
            }

            // Only the exact strings kManualEntry ("manualEntry") and kOCR ("OCR") are recognized;
            // any other value leaves the default results source unchanged.
            if (object.has(kResultsSource)) {
                if (object.getString(kResultsSource).equals(kManualEntry)) {
                    snChequeFrontScanResult.setChequeResultsSource(SNChequeScanActivity.SNChequeResultsSource.MANUAL_ENTRY);
                }
                if (object.getString(kResultsSource).equals(kOCR)) {
                    snChequeFrontScanResult.setChequeResultsSource(SNChequeScanActivity.SNChequeResultsSource.OCR);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return snChequeFrontScanResult;
    }

    /**
     * SNChequeFrontScanResult data object conversion into JSON object.
     *
     * @param scanResult - object containing scan into and meta data.
     * @return JSON object for scan result.
     */
    private JSONObject convertChequeFrontResultObjToJSON(SNChequeFrontScanResult scanResult) {
        JSONObject object = new JSONObject();

        try {
            if (scanResult.getChequeImage() != null) {
                // The watermark is drawn on a mutable copy, and the SDK's original bitmap is
                // recycled right after. The result object's cheque image is unusable once this
                // method has run, and the method cannot be run twice on the same result.
                Bitmap frontAndBackScannedCheque = addWaterMarkToBitmap(scanResult.getChequeImage());
                scanResult.getChequeImage().recycle();
                object.put(kChequeFrontCroppedImage, parseBitmapToBase64ImageString(frontAndBackScannedCheque));
            }

            if (scanResult.getInputImage() != null) {
                // The input and number-line images are encoded without a watermark.
                object.put(kChequeFrontInputImage, parseBitmapToBase64ImageString(scanResult.getInputImage()));
            }

            if (scanResult.getChequeNumberLineImage() != null) {
                object.put(kChequeFrontNumberLineImage, parseBitmapToBase64ImageString(scanResult.getChequeNumberLineImage()));
            }

            if (scanResult.getChequeNumberLineArray() != null) {
                // The JSONArray(Collection) constructor copies the list's strings in order.
                object.put(kChequeNumberLineArray, new JSONArray(scanResult.getChequeNumberLineArray()));
            }

            if (scanResult.getChequeNumberLineCharactersArray() != null) {
                JSONArray chequeNumberLineCharacterArray = new JSONArray();
                // Written as one JSON array per number line with objects holding the character as
                // a one-character string and its correlation. This is the shape
                // convertChequeFrontResultJSONToObj reads back.
                for (SNCharacterList chequeNumberLine: scanResult.getChequeNumberLineCharactersArray()) {
                    JSONArray characters = new JSONArray();
                    for (SNCharacter character : chequeNumberLine) {
                        JSONObject characterObj = new JSONObject();
                        characterObj.put(kCharacter, String.valueOf(character.getCharacter()));
                        characterObj.put(kCorrelation, character.getCorrelation());
                        characters.put(characterObj);
                    }
                    chequeNumberLineCharacterArray.put(characters);
                }

                object.put(kChequeNumberLineCharacterArray, chequeNumberLineCharacterArray);
            }

            // Text fields are omitted when null, so JavaScript must treat missing keys as unknown
            // values.
            if (scanResult.getChequeNumber() != null) {
                object.put(kChequeNumber, scanResult.getChequeNumber());
            }

            if (scanResult.getBankNumber() != null) {
                object.put(kBankNumber, scanResult.getBankNumber());
            }

            if (scanResult.getBranchNumber() != null) {
                object.put(kBranchNumber, scanResult.getBranchNumber());
            }

            if (scanResult.getAccountNumber() != null) {
                object.put(kAccountNumber, scanResult.getAccountNumber());
            }

            // Written unconditionally, unlike the fields above, because they are primitive floats.
            object.put(kMinimumCorrelation, scanResult.getMinimumCorrelation());
            object.put(kAverageCorrelation, scanResult.getAverageCorrelation());
            object.put(kRequiredMinimumCorrelation, scanResult.getRequiredMinimumCorrelation());

            String resultsSourceStr = "";
            switch (scanResult.getSnChequeResultsSource()) {
                case OCR:
                    resultsSourceStr = kOCR;
                    break;
                // The missing break falls through only into default, which does nothing, so
                // MANUAL_ENTRY still yields kManualEntry. A source matching neither case writes
                // the initial value.
                case MANUAL_ENTRY:
                    resultsSourceStr = kManualEntry;
                default:
                    break;
            }
            object.put(kResultsSource, resultsSourceStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object;
    }

    /**
     * Bitmap image object conversion into Base64 String.
     *
     * @param bitmap - the bitmap image object to be converted into a base64 string.
     * @return String containing the base64 representation of the bitmap image.
     */
    private static String parseBitmapToBase64ImageString(@NonNull Bitmap bitmap) {
        // Always JPEG at quality 90, so transparency is lost and decoding gives a lossy copy.
        // Base64.DEFAULT adds line breaks every 76 characters, which Base64.decode in the reverse
        // method accepts.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Base64 String conversion into Bitmap image object.
     *
     * @param base64ImageString - base64 string containing the image.
     * @return Bitmap image object.
     */
    private static Bitmap parseBase64ImageStringToBitmap(@NonNull String base64ImageString) {
        // Base64.decode throws IllegalArgumentException on malformed input, which
        // convertChequeFrontResultJSONToObj does not catch. BitmapFactory.decodeByteArray returns
        // null when the bytes are not a decodable image.
        byte[] decodedImageArray = Base64.decode(base64ImageString, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedImageArray, 0, decodedImageArray.length);
    }

    /**
     * Returns a new mutable ARGB_8888 copy with the watermark drawn near the bottom-right corner,
     * and leaves the input bitmap untouched. Callers decide whether to recycle the input.
     */
    private Bitmap addWaterMarkToBitmap(Bitmap inputBitmap){
        Context context = cordova.getActivity().getApplicationContext();
        // Decoded from resources on every call, so each watermarked image costs one decode and one
        // scale.
        Bitmap waterMarkLogo = BitmapFactory.decodeResource(context.getResources(), R.drawable.watermark);

        Point padding = new Point();

        // Fixed padding from the bottom-right corner
        padding.set(280,300);

        // Scaled to a fixed 180 by 75 px with filtering. The size does not follow the input
        // image's resolution.
        Bitmap scaledWaterMark = Bitmap.createScaledBitmap(waterMarkLogo, 180, 75, true);
        // The width terms cancel, so right is width minus padding.x and bottom is height minus
        // padding.y. For a 2000 by 900 image: left 2000-180-280=1540, top 900-75-300=525, right
        // 1720, bottom 600. An image narrower than 460 or shorter than 375 px gives negative
        // coordinates, and the mark is partly or wholly clipped.
        Rect dest = new Rect(inputBitmap.getWidth() - scaledWaterMark.getWidth() - padding.x,
                inputBitmap.getHeight() - scaledWaterMark.getHeight() - padding.y,
                inputBitmap.getWidth() - scaledWaterMark.getWidth() + scaledWaterMark.getWidth() - padding.x,
                inputBitmap.getHeight() - scaledWaterMark.getHeight() + scaledWaterMark.getHeight() - padding.y);
        Rect src = new Rect(0, 0, scaledWaterMark.getWidth(), scaledWaterMark.getHeight());

        // Copying to ARGB_8888 with mutable true is what lets the Canvas draw on the result, since
        // SDK bitmaps may be immutable.
        Bitmap resultBitmap = inputBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(scaledWaterMark, src, dest, null);
        // Only the scaled copy is recycled; the decoded waterMarkLogo bitmap is left to garbage
        // collection.
        scaledWaterMark.recycle();
        return resultBitmap;
    }

    /**
     * This deletes the cache, internal files and external files directories, including the
     * directories themselves. A false return from deleteDir does not stop the next directory. An
     * exception does stop the rest, and it is swallowed; the action answers success either way.
     */
    private void clearAppCache() {
        try {
            // Each of the three directories is checked for existence and type separately, so a
            // missing one is skipped without affecting the others.
            File dir = this.cordova.getActivity().getCacheDir();
            if (dir != null && dir.isDirectory()) {
                this.deleteDir(dir);
            }

            dir = this.cordova.getActivity().getFilesDir();
            if (dir != null && dir.isDirectory()) {
                this.deleteDir(dir);
            }

            // getExternalFilesDir(null) returns null when shared storage is unavailable; the null
            // check skips it then.
            dir = this.cordova.getActivity().getExternalFilesDir(null);
            if (dir != null && dir.isDirectory()) {
                this.deleteDir(dir);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Deletes depth-first: every child must be removed before the directory itself can be deleted.
     * The first child that fails to delete stops the walk and returns false, leaving the remaining
     * siblings and the parent in place.
     */
    private boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = this.deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        // A plain file skips the loop and is deleted here. A null argument counts as success, so a
        // caller's loop continues.
        return dir == null || dir.delete();
    }

}
