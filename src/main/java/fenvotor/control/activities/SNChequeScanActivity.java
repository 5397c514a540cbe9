/*
 * Runs a landscape camera screen that scans the front and/or back of a cheque through
 * SNChequeOCRManager and reports each outcome to the callback held by
 * SNChequeScanObserversManager. Setup runs once per instance, from onCreate when the screen is
 * already landscape or from onConfigurationChanged. It reads customization from the launching
 * Intent, probes the camera, initialises the OCR manager and attaches one listener, and then
 * startScan begins a front or back pass according to the shared SNChequeData singleton. That
 * listener drives the rest of the screen: frame colours, the tilt ball, a short error banner,
 * success and failure popups, and the hand-off to SNManuallyEntryActivity, whose answers return
 * through manualEntryCallback. Flags in SNChequeData (start required, front required, go to manual
 * entry) and the activity's own booleans (isScanStarting, isScanStatusDetermined, isCameraOpen)
 * decide which lifecycle calls start, cancel or clear a scan.
 */
package fenvotor.control.activities;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import fenvotor.control.cheque.SNCancellationRationale;
import fenvotor.control.cheque.SNChequeFrontScanResult;
import fenvotor.control.cheque.SNChequeScanObserversManager;
import fenvotor.control.cheque.manualentry.SNChequeManualEntryCallback;
import fenvotor.control.cheque.manualentry.SNChequeManualEntryObserversManager;
import fenvotor.control.fragments.SNChequeBackButtonViewFragment;
import fenvotor.control.models.uicustomization.SNChequePopupUICustomization;
import fenvotor.control.models.uicustomization.SNChequeUICustomization;
import fenvotor.control.models.uicustomization.SNManualEntryUICustomization;
import fenvotor.control.views.dialogs.SNChequeScanFailDualButtonPopup;
import fenvotor.control.views.dialogs.SNChequeScanFailSingleButtonPopup;
import fenvotor.control.views.dialogs.SNChequeScanSuccessSingleButtonPopup;
import fenvotor.control.views.scanframe.SNOCRScanFrameDrawer;
import fenvotor.control.views.scanframe.SNOCRScanFrameView;
import fenvotor.ocr.cheque.SNChequeData;
import fenvotor.ocr.cheque.SNChequeOCRListener;
import fenvotor.ocr.cheque.SNChequeOCRManager;
import fenvotor.ocr.common.SNLogger;
import fenvotor.ocr.common.SNUtils;
import fenvotor.ocr.common.screenoffbroadcast.SNOnScreenOffListener;
import fenvotor.ocr.common.screenoffbroadcast.SNScreenStateBroadcastReceiver;
import fenvotor.scanovateimaging.R;

/**
 * The lint suppression covers the fixed-orientation requests made in setupActivity, onResume and
 * onPause.
 */
@SuppressLint("SourceLockedOrientationActivity")
public class SNChequeScanActivity extends AppCompatActivity {

    static final String TAG = SNChequeScanActivity.class.getName();

    /**
     * Milliseconds between showing the success frame colour and acting on a front or back success,
     * so the colour stays visible for one second.
     */
    private static final long DELAY_TIME_AFTER_SCAN_SUCCESS = 1000;

    // region intents extra keys
    public static final String CHANGE_TO_PORTRAIT_BEFORE_FINISH = "CHANGE_TO_PORTRAIT_BEFORE_FINISH";
    /**
     * The two customization keys carry Parcelable objects read in inferMutableConfigurations. The
     * side and manual-entry keys below are read there and in setupActivity as booleans, with the
     * defaults given where they are read.
     */
    public static final String KEY_UI_CUSTOMIZATION = "KEY_CHEQUE_OCR_UI_CUSTOMIZATION";
    /**
     * Both flags default to false. When both are false, a front success leads to a back pass in
     * the same session.
     */
    public static final String KEY_FRONT_SIDE_ONLY = "KEY_FRONT_SIDE_ONLY";
    public static final String KEY_BACK_SIDE_ONLY = "KEY_BACK_SIDE_ONLY";
    public static final String KEY_POPUP_UI_CUSTOMIZATION = "KEY_CHEQUE_OCR_SUCCESS_POPUP_UI_CUSTOMIZATION";
    /**
     * Defaults to true and selects the side of the first pass. The value is stored in
     * SNChequeData, not in a field.
     */
    public static final String KEY_IS_FRONT = "KEY_IS_FRONT";
    /**
     * Copied into SNChequeData by inferMutableConfigurations. chequeScanOCRFailedWithData reads it
     * back to choose between the retry/exit dialog and the manual-entry/retry dialog.
     */
    public static final String KEY_DISABLE_MANUAL_ENTRY_ACTIVITY = "KEY_DISABLE_MANUAL_ENTRY_ACTIVITY";
    public static final String KEY_MAX_RETRY_SCAN = "KEY_MAX_RETRY_SCAN";
    // endregion

    private TextView titleTextView;

    //region accelerometer
    private ImageView accelerometerBBImageView;
    /**
     * Looked up only inside the runnable posted by configAccelerometerOverlay, so it stays null
     * until the overlay has been laid out. The ball and angle methods check it for null before
     * using it.
     */
    private ImageView accelerometerBallImageView;
    /**
     * Decoded in setImages from resource ids in ocrUICustomization. preformGoodAngele and
     * preformBadAngele swap between the good and bad pairs.
     */
    private Bitmap accelerometerBallGood, accelerometerBallBad;
    private Bitmap accelerometerBackgroundGood, accelerometerBackgroundBad;
    /**
     * Alpha is 0 while the screen is being prepared. It fades to 1 when a pass starts or the tilt
     * turns bad, and to 0 after a sustained good tilt.
     */
    private ConstraintLayout accelerometerOverlay;
    /**
     * Measured sizes in pixels, filled by configAccelerometerOverlay after layout. While they are
     * still zero, setBallPositionForAcceleration computes a target of (0,0) for every reading.
     */
    private int accelerometerOverlayWidth = 0;
    private int accelerometerOverlayHeight = 0;
    private int accelerometerBallWidth = 0;
    private int accelerometerBallHeight = 0;
    //endregion

    //region OCR
    private SNChequeOCRManager chequeOCRManager;
    /**
     * Set true only after the start calls in startScan return without throwing, and reset in
     * onStop. startActivityFromNewOrientationConfigListener rebuilds the screen only while it is
     * false.
     */
    private boolean isCameraOpen;
    private SNOCRScanFrameView scanFrameView;
    private FrameLayout cameraLayout;
    /**
     * Singleton cached in setupActivity and null before then. onStop and onScanException check it
     * for null; exitActivityWithCancellationRationale does not.
     */
    private SNChequeScanObserversManager chequeScanObserversManager;
    /**
     * Created in setupActivity and filled by manualEntryCallback with the values the user approved
     * or typed. It is then reported as the front result.
     */
    private SNChequeFrontScanResult mutableFrontResult;
    private TextView toastTextView;
    /**
     * Keeps startScan from starting a second pass while one is running. onStop, retryScan,
     * chequeScanCanceled and the dialog buttons clear it, so the next startScan call can proceed.
     */
    private boolean isScanStarting;
    //endregion

    //region mutable configurations
    private SNChequeUICustomization ocrUICustomization;
    private boolean backSideOnly;
    private boolean frontSideOnly;
    /**
     * Colour values passed to setScanFrameColorRes. The failure colour is used when no cheque is
     * framed or the tilt is bad, the found colour when the manager asks for the frame, and the
     * success colour on an OCR success.
     */
    private int failureFrameColor;
    private int successFrameColor;
    private int foundFrameColor;
    private SNChequePopupUICustomization popupUICustomization;
    /**
     * Read once in setupActivity. onPause requests portrait only when this is true.
     */
    private boolean changeToPortraitBeforeFinish;
    //endregion

    private boolean isAlertON;
    /**
     * True when manual entry was opened as an approve view after an OCR success, and false when it
     * was opened from the failure dialog. manualEntryCallback uses it to pick the result source
     * and the cancel rationale, then resets it.
     */
    private boolean isManualEntryIsApproveView = false;

    /**
     * True once the current pass has an outcome: success, cancel, failure choice or exception.
     * onStop sends a background cancel only while this is false, and retryScan acts only while it
     * is true.
     */
    private boolean isScanStatusDetermined;
    /**
     * Makes setupActivity run once per instance. startScan returns while it is false, and
     * onDestroy resets it.
     */
    private boolean isSetupCalled;

    /**
     * Kept as a field so manualEntryCallback can register the receiver again with the same filter.
     */
    private IntentFilter screenOffFilter;

    /**
     * Makes onBackPressed request cancellation only once per pass. retryScan resets it.
     */
    private boolean onBackPressedCalled;

    /**
     * Tilt state shared by preformGoodAngele and preformBadAngele. The two timestamps are
     * System.currentTimeMillis values: angeleGoodTime is set when the angle turns bad, and
     * angeleBadTime when it turns good again.
     */
    private boolean isAngeleGood;
    private double angeleGoodTime;
    private double angeleBadTime;
    /**
     * Tracks whether the tilt overlay has been faded in, so the fade animations are not restarted
     * on every reading.
     */
    private boolean accelerometerViewON;
    /**
     * Set by manualEntryCallback when the user returns to scanning and cleared in onStop. While it
     * is set, onConfigurationChanged delays setup by 100 ms.
     */
    private boolean restartedFromManualEntryScreen;
    /**
     * Ball moves are dropped while a 33 ms move is still running, so readings are sampled rather
     * than queued.
     */
    private boolean isBallAnimationRunning;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the orientation check, so a portrait start that only requests
        // landscape is covered too. unregisterScreenOffReceiver tolerates a second unregistration.
        screenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenOffBroadcast, screenOffFilter);
        // Set up only if the screen is already landscape. In portrait, onResume requests landscape
        // and setup follows from the resulting configuration change.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setupActivity();
            // The camera probe runs after setupActivity so that the observers manager used by
            // exitActivityWithCancellationRationale is already cached.
            if (isCameraUsedByApp()){
                exitActivityWithCancellationRationale(SNCancellationRationale.CANNOT_OPEN_CAMERA);
                return;
            }
            // The manager must exist before setScanListener, which calls into it directly.
            initChequeOCRManager();
            setScanListener();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Refreshes the instructions and hides the camera and overlay each time the screen becomes
        // visible, but only while SNChequeData still expects a scan to start.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE &&
                SNChequeData.getInstance().isStartRequired()){
            prepareScanScreen();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // startScan also returns early before setup, while manual entry is pending, or when no
            // start is required.
            if (!isScanStarting){
                startScan();
            }
        } else {
          // In portrait the screen is forced to landscape, and nothing else runs until the
          // configuration changes.
          setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "orientation: " + newConfig.orientation);
        // On return from manual entry with a result object in place, setup waits 100 ms on a new
        // Handler. Otherwise it runs at once.
        if (mutableFrontResult != null && restartedFromManualEntryScreen){
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivityFromNewOrientationConfigListener();
                }
            },100);
        }
        else {
            startActivityFromNewOrientationConfigListener();
        }
    }

    /**
     * Public entry to run another pass after an outcome; it is ignored while a pass is still
     * undetermined. It clears onBackPressedCalled so back can cancel the new pass, and clears
     * isScanStarting so startScan does not skip.
     */
    public void retryScan(){
        if (isScanStatusDetermined) {
            onBackPressedCalled = false;
            isScanStarting = false;
            startScan();
            isScanStatusDetermined = false;
        }
    }

    private void startActivityFromNewOrientationConfigListener(){
        // isCameraOpen keeps a configuration change during a running scan from rebuilding the
        // screen. Unlike onCreate, this path does not check orientation and starts the scan
        // itself.
        if (!isCameraOpen) {
            setupActivity();
            if (isCameraUsedByApp()){
                exitActivityWithCancellationRationale(SNCancellationRationale.CANNOT_OPEN_CAMERA);
                return;
            }
            initChequeOCRManager();
            setScanListener();
            startScan();
        }
    }

    private void setupActivity(){
        // Runs once per instance. onCreate and the configuration path can both reach it, and the
        // flag keeps the views, the result object and the SNChequeData flags from being reset
        // twice.
        if (!isSetupCalled){
            isSetupCalled = true;
            setVisualComponents();
            chequeScanObserversManager = SNChequeScanObserversManager.getInstance();
            mutableFrontResult = new SNChequeFrontScanResult();
            // The first side lives in the SNChequeData singleton, where prepareScanScreen and
            // startScan read it. setStartRequired(true) lets startScan proceed.
            SNChequeData.getInstance().setScanFrontRequired(getIntent().getBooleanExtra(KEY_IS_FRONT, true));
            SNChequeData.getInstance().setStartRequired(true);
            changeToPortraitBeforeFinish = shouldChangeToPortraitBeforeFinish();
            // Landscape is requested here only on API 27 and later. onResume requests it on every
            // version when the screen is portrait.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }

    }

    private void setVisualComponents(){
        Window window = getWindow();
        // Fullscreen is set before setContentView, so the layout is measured without the status
        // bar.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.sn_cheque_scan_activity);
        // Views must be found before setMutableConfigurations and setBackArrowFragment, because
        // both style views found here.
        findAndConfigViews();
        setMutableConfigurations();
        setBackArrowFragment();
        int flags = View.SYSTEM_UI_FLAG_LOW_PROFILE;
        window.getDecorView().setSystemUiVisibility(flags);
        // getActionBar is the framework action bar, not the support one. It is hidden only when
        // present.
        if (getActionBar() != null)
            getActionBar().hide();
    }

    private void initChequeOCRManager(){
        try {
            chequeOCRManager = new SNChequeOCRManager();
            // init is given cameraLayout as the host for the camera preview. A false return is
            // reported as INVALID_LICENSE, while a thrown exception goes to onScanException and is
            // reported as SCAN_EXCEPTION.
            boolean isSDKInit = chequeOCRManager.init(cameraLayout,this);
            if (!isSDKInit)
                exitActivityWithCancellationRationale(SNCancellationRationale.INVALID_LICENSE);
        } catch (Exception e){
            onScanException(e);
        }
    }

    /**
     * Created by the field initializer, so it exists before onCreate registers it. A screen-off
     * event reports APP_GOES_TO_BACKGROUND through exitActivityWithCancellationRationale.
     */
    private SNScreenStateBroadcastReceiver screenOffBroadcast = new SNScreenStateBroadcastReceiver(new SNOnScreenOffListener() {
        @Override
        public void onScreenOff() {
            SNLogger.getInstance().d(TAG,SNUtils.getCurrentMethodName(),"Screen is off, going to background");
            exitActivityWithCancellationRationale(SNCancellationRationale.APP_GOES_TO_BACKGROUND);
        }
    });

    /**
     * Attaches the one listener through which the OCR manager reports every scan event. Each
     * branch updates the frame, tilt or dialogs and reports to the observer callback. The method
     * ends by checking whether the app has already left the foreground.
     */
    private void setScanListener(){
        chequeOCRManager.setScanListener(new SNChequeOCRListener() {
            @Override
            public void chequeScanFrontSucceededWithData(final SNChequeFrontScanResult result) {
                // The success colour is shown at once. The outcome is handled only after
                // DELAY_TIME_AFTER_SCAN_SUCCESS.
                scanFrameView.setScanFrameColorRes(successFrameColor);
                scanFrameView.invalidate();
                // A success counts as a good angle, so the tilt state returns to good and the
                // overlay can fade.
                preformGoodAngele();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A front-only session ends here. The result goes to the callback with
                            // the flag true, and nothing is stored in SNChequeData.
                            if (frontSideOnly){
                                isScanStatusDetermined = true;
                                chequeScanObserversManager.getCallback().onSuccessFrontSide(SNChequeScanActivity.this, result, true);
                            }
                            else {
                                SNChequeData snChequeData = SNChequeData.getInstance();
                                // Mutable copies with the same config go into SNChequeData, so the
                                // manual entry screen and later steps hold bitmaps separate from
                                // the result's.
                                snChequeData.setChequeFrontCroppedImage(result.getChequeImage().copy(result.getChequeImage().getConfig(), true));
                                snChequeData.setChequeNumberLineImage(result.getChequeNumberLineImage().copy(result.getChequeNumberLineImage().getConfig(), true));
                                // The flag false tells the callback that more steps follow in this
                                // session.
                                chequeScanObserversManager.getCallback().onSuccessFrontSide(SNChequeScanActivity.this, result,false);
                                // Approve-view hand-off. The OCR manager is freed, and
                                // setGoToManuallyEntry(true) makes startScan return early and
                                // makes onPause and onStop skip their portrait request and
                                // background cancel until an answer arrives.
                                if (ocrUICustomization.isChequeFrontSuccessShowApproveView()) {
                                    isManualEntryIsApproveView = true;
                                    chequeOCRManager.free();
                                    isScanStarting = false;
                                    isScanStatusDetermined = true;
                                    SNChequeData.getInstance().setGoToManuallyEntry(true);
                                    snChequeData.setBlocksCharacterArray(result.getChequeNumberLineCharactersArray());
                                    snChequeData.setInputImage(result.getInputImage());
                                    snChequeData.setMinimumCorrelation(result.getMinimumCorrelation());
                                    snChequeData.setAverageCorrelation(result.getAverageCorrelation());
                                    snChequeData.setRequiredMinimumCorrelation(result.getRequiredMinimumCorrelation());
                                    // Registers the callback that receives the user's answer. The
                                    // screen-off receiver is unregistered before the new activity
                                    // starts and is registered again in
                                    // onApproveAndScanChequeBackClick or onRetryClick.
                                    SNChequeManualEntryObserversManager.getInstance().register(manualEntryCallback);
                                    Intent ocrCheckIntent = new Intent(SNChequeScanActivity.this,SNManuallyEntryActivity.class);
                                    // Manual entry customization is passed on as received from the
                                    // launching Intent, under a literal key.
                                    ocrCheckIntent.putExtra("KEY_MANUAL_ENTRY_UI_CUSTOMIZATION", (SNManualEntryUICustomization) getIntent().getParcelableExtra("KEY_MANUAL_ENTRY_UI_CUSTOMIZATION"));
                                    ocrCheckIntent.putExtra("KEY_MANUAL_ENTRY_FAILURE_DIALOG_UI_CUSTOMIZATION", popupUICustomization);
                                    ocrCheckIntent.putExtra("KEY_IS_APPROVE_VIEW", true);
                                    // FLAG_ACTIVITY_FORWARD_RESULT hands this activity's result
                                    // target on to the manual entry activity.
                                    ocrCheckIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                                    unregisterScreenOffReceiver();
                                    startActivity(ocrCheckIntent);
                                }
                                else {
                                    // Two-sided flow without an approve view. A popup confirms the
                                    // front, and its button switches to the back side in the same
                                    // OCR manager.
                                    final SNChequeScanSuccessSingleButtonPopup successDialog = new SNChequeScanSuccessSingleButtonPopup(SNChequeScanActivity.this);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            successDialog.setUiCustomization(popupUICustomization);
                                            successDialog.showPopup(ocrUICustomization.getChequeFrontSuccessPopupTitleText(),
                                                    ocrUICustomization.getChequeFrontSuccessScanBackButtonText());
                                            successDialog.btnListener = new SNChequeScanSuccessSingleButtonPopup.SNChequeScanSuccessDialogButtonListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // Clearing isScanStarting first lets startScan begin
                                                    // the back pass. startScan then sets
                                                    // isScanStatusDetermined back to false.
                                                    isScanStarting = false;
                                                    isScanStatusDetermined = true;
                                                    // Must come before prepareScanScreen and startScan,
                                                    // which both read the side from SNChequeData to pick
                                                    // the back instructions and startScanChequeBack.
                                                    SNChequeData.getInstance().setScanFrontRequired(false);
                                                    prepareScanScreen();
                                                    startScan();
                                                    successDialog.dismiss();
                                                }
                                            };
                                        }
                                    });
                                }
                            }
                        }catch (Exception e){
                            onScanException(e);
                        }
                    }
                },DELAY_TIME_AFTER_SCAN_SUCCESS);
            }

            @Override
            public void chequeScanBackSucceededWithCroppedChequeImage(final Bitmap croppedChequeImage,final Bitmap inputImage) {
                scanFrameView.setScanFrameColorRes(successFrameColor);
                scanFrameView.invalidate();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Copies are taken inside the delayed run, so the bitmaps passed to the
                        // callback are separate from those the OCR manager supplied.
                        final Bitmap finalCroppedChequeImage = croppedChequeImage.copy(croppedChequeImage.getConfig(), true);
                        final Bitmap finalInputImage = inputImage.copy(inputImage.getConfig(), true);
                        final SNChequeScanSuccessSingleButtonPopup successDialog = new SNChequeScanSuccessSingleButtonPopup(SNChequeScanActivity.this);
                        try {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A back-only session reports at once with no popup.
                                    // SNChequeData is cleared before the callback runs.
                                    if (backSideOnly) {
                                        isScanStatusDetermined = true;
                                        SNChequeData.getInstance().clear();
                                        chequeScanObserversManager.getCallback().onSuccessBackSide(SNChequeScanActivity.this, finalCroppedChequeImage, finalInputImage);
                                    }
                                    else {
                                        SNChequeData.getInstance().setChequeFrontCroppedImage(croppedChequeImage);
                                        // In a two-sided session the callback,
                                        // setResult(RESULT_OK) and the clearing of SNChequeData
                                        // wait until the popup button is pressed.
                                        successDialog.setUiCustomization(popupUICustomization);
                                        successDialog.showPopup(ocrUICustomization.getChequeBackSuccessPopupTitleText(),
                                                ocrUICustomization.getChequeBackSuccessPopupExitButtonText());
                                        successDialog.btnListener = new SNChequeScanSuccessSingleButtonPopup.SNChequeScanSuccessDialogButtonListener() {
                                            @Override
                                            public void onClick(View v) {
                                                isScanStarting = false;
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        isScanStatusDetermined = true;
                                                        successDialog.dismiss();
                                                        SNChequeScanObserversManager.getInstance().getCallback().onSuccessBackSide(SNChequeScanActivity.this, finalCroppedChequeImage, finalInputImage);
                                                        // The result reaches the caller only when the
                                                        // activity finishes. No finish call is made here.
                                                        setResult(RESULT_OK, new Intent());
                                                        SNChequeData.getInstance().clear();
                                                    }
                                                });
                                            }
                                        };
                                    }
                                }
                            });
                        } catch (Exception e){
                            onScanException(e);
                        }
                    }
                },DELAY_TIME_AFTER_SCAN_SUCCESS);
            }

            @Override
            public void chequeScanCanceled() {
                // Clearing isScanStarting lets a later retryScan start again. With the status
                // determined, onStop will not also report a background cancel.
                isScanStarting = false;
                isScanStatusDetermined = true;
                try{
                    exitActivityWithCancellationRationale(SNCancellationRationale.USER_CANCELED_DURING_SCAN);
                }
                catch (Exception e){
                    onScanException(e);
                }
            }

            @Override
            public void chequeScanOCRFailedWithData(final SNChequeFrontScanResult result) {
                try {
                    // Outside front-only sessions, the failure is reported with flag false and a
                    // dialog is offered. Manual entry disabled gives retry/exit; otherwise it
                    // gives manual entry/retry.
                    if (!(frontSideOnly)){
                        chequeScanObserversManager.getCallback().onFailure(SNChequeScanActivity.this, result, false);
                        if(SNChequeData.getInstance().isManualEntryDisabled()){
                            showFailDialogWithExitSessionOption();
                        }
                        else {
                            showFailDialogWithGoToManualEntry(result);
                        }
                    }
                    else{
                        // A front-only session reports the failure with flag true and shows no
                        // dialog.
                        isScanStatusDetermined = true;
                        chequeScanObserversManager.getCallback().onFailure(SNChequeScanActivity.this, result,true);
                    }
                }
                catch (Exception e){
                    onScanException(e);
                }
            }

            // Main button retries in place, and the optional button ends the session with
            // USER_CANCELED_AFTER_FAILURE.
            private void showFailDialogWithExitSessionOption() {
                final SNChequeScanFailDualButtonPopup alertDialog = new SNChequeScanFailDualButtonPopup(SNChequeScanActivity.this);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        alertDialog.setUiCustomization(popupUICustomization);
                        alertDialog.show(ocrUICustomization.getChequeOCRFailPopupTitleText(), ocrUICustomization.getChequeOCRFailWithoutManualEntryPopupMessageText(),
                                ocrUICustomization.getChequeOCRFailPopupRetryButtonText(),
                                ocrUICustomization.getChequeOCRFailPopupExitButtonText());
                        alertDialog.btnListener = new SNChequeScanFailDualButtonPopup.SNChequeScanFailDialogButtonListener() {
                            @Override
                            public void onMainButtonClick(View v) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // isScanStarting must be cleared first, or startScan
                                        // ignores the call.
                                        isScanStarting = false;
                                        startScan();
                                    }
                                });
                            }

                            @Override
                            public void onOptionalButtonClick(View v) {
                                isScanStatusDetermined = true;
                                exitActivityWithCancellationRationale(SNCancellationRationale.USER_CANCELED_AFTER_FAILURE);
                            }
                        };
                    }
                });
            }

            // Main button opens manual entry with the failed result's data, and the optional
            // button retries. The hand-off matches the approve-view path but omits
            // KEY_IS_APPROVE_VIEW, so the answer is tagged MANUAL_ENTRY.
            private void showFailDialogWithGoToManualEntry(final SNChequeFrontScanResult result) {
                final SNChequeScanFailDualButtonPopup alertDialog = new SNChequeScanFailDualButtonPopup(SNChequeScanActivity.this);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        alertDialog.setUiCustomization(popupUICustomization);
                        alertDialog.show(ocrUICustomization.getChequeOCRFailPopupTitleText(), ocrUICustomization.getChequeOCRFailWithManualEntryPopupMessageText(),
                                ocrUICustomization.getChequeOCRFailPopupPresentManualEntryButtonText(),
                                ocrUICustomization.getChequeOCRFailPopupRetryButtonText());
                        alertDialog.btnListener = new SNChequeScanFailDualButtonPopup.SNChequeScanFailDialogButtonListener() {
                            @Override
                            public void onMainButtonClick(View v) {
                                // The OCR manager is freed before manual entry starts, and the
                                // go-to-manual-entry flag keeps startScan and onStop from acting
                                // meanwhile.
                                chequeOCRManager.free();
                                isScanStarting = false;
                                isScanStatusDetermined = true;
                                SNChequeData.getInstance().setGoToManuallyEntry(true);
                                SNChequeData snChequeData = SNChequeData.getInstance();
                                snChequeData.setBlocksCharacterArray(result.getChequeNumberLineCharactersArray());
                                snChequeData.setChequeFrontCroppedImage(result.getChequeImage().copy(result.getChequeImage().getConfig(), true));
                                snChequeData.setChequeNumberLineImage(result.getChequeNumberLineImage().copy(result.getChequeNumberLineImage().getConfig(), true));
                                // Unlike the cropped and number-line images, the input image is
                                // stored without a copy.
                                snChequeData.setInputImage(result.getInputImage());
                                snChequeData.setMinimumCorrelation(result.getMinimumCorrelation());
                                snChequeData.setAverageCorrelation(result.getAverageCorrelation());
                                snChequeData.setRequiredMinimumCorrelation(result.getRequiredMinimumCorrelation());
                                SNChequeManualEntryObserversManager.getInstance().register(manualEntryCallback);
                                Intent ocrCheckIntent = new Intent(SNChequeScanActivity.this,SNManuallyEntryActivity.class);
                                ocrCheckIntent.putExtra("KEY_MANUAL_ENTRY_UI_CUSTOMIZATION", (SNManualEntryUICustomization) getIntent().getParcelableExtra("KEY_MANUAL_ENTRY_UI_CUSTOMIZATION"));
                                ocrCheckIntent.putExtra("KEY_MANUAL_ENTRY_FAILURE_DIALOG_UI_CUSTOMIZATION", popupUICustomization);
                                ocrCheckIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                                unregisterScreenOffReceiver();
                                startActivity(ocrCheckIntent);
                            }

                            @Override
                            public void onOptionalButtonClick(View v) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        isScanStarting = false;
                                        startScan();
                                    }
                                });
                            }
                        };
                    }
                });
            }

            @Override
            public void chequeScanShouldDisplayFrame(final boolean shouldDisplayFrame) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (shouldDisplayFrame){
                            scanFrameView.setScanFrameColorRes(foundFrameColor);
                            scanFrameView.invalidate();
                        }
                        else{
                            scanFrameView.setScanFrameColorRes(failureFrameColor);
                            scanFrameView.invalidate();
                        }
                    }
                });
            }

            @Override
            public void chequeScanOCRError(SNChequeOCRManager.SNChequeScanError e) {
                if (e == SNChequeOCRManager.SNChequeScanError.CHEQUE_SCAN_ERROR_NO_FOCUS){
                    showToastWithMessage(ocrUICustomization.getChequeOutOfFocusText());
                }
                else if (e == SNChequeOCRManager.SNChequeScanError.CHEQUE_SCAN_ERROR_NO_CONTRAST){
                    showToastWithMessage(ocrUICustomization.getLowContrastText());

                }
                else if(e == SNChequeOCRManager.SNChequeScanError.CHEQUE_SCAN_ERROR_CHEQUE_NOT_FOUND){
                    showToastWithMessage(ocrUICustomization.getChequeNotFoundText());

                }
                else if (e == SNChequeOCRManager.SNChequeScanError.CHEQUE_SCAN_ERROR_CHEQUE_SIZE_TOO_SMALL){
                    showToastWithMessage(ocrUICustomization.getChequeSizeTooSmallText());
                }
                else if (e == SNChequeOCRManager.SNChequeScanError.CHEQUE_SCAN_ERROR_CHEQUE_ROTATION_TOO_LARGE){
                    showToastWithMessage(ocrUICustomization.getChequeRotationTooLargeText());
                }
                else if (e == SNChequeOCRManager.SNChequeScanError.CHEQUE_SCAN_ERROR_BRIGHT_FRAME_BORDER_FAIL){
                    showToastWithMessage(ocrUICustomization.getChequePlacedOnBrightSurfaceText());
                }
                else if (e == SNChequeOCRManager.SNChequeScanError.CHEQUE_SCAN_ERROR_OCR_BANK_NOT_SUPPORTED){
                    // In a two-sided session a single-button popup explains that the bank is not
                    // supported before exiting. A front-only session exits immediately with
                    // BANK_NOT_SUPPORTED.
                    if (!frontSideOnly){
                        final SNChequeScanFailSingleButtonPopup alertDialog = new SNChequeScanFailSingleButtonPopup(SNChequeScanActivity.this);
                        try{
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    alertDialog.setUiCustomization(popupUICustomization);
                                    alertDialog.show(ocrUICustomization.getChequeBankNotSupportedPopupTitleText(), ocrUICustomization.getChequeBankNotSupportedPopupMessageText(),
                                            ocrUICustomization.getChequeBankNotSupportedPopupExitButtonText());
                                    alertDialog.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    exitActivityWithCancellationRationale(SNCancellationRationale.BANK_NOT_SUPPORTED);
                                                }
                                            });

                                        }
                                    });
                                }
                            });
                        }catch (Exception cheqeScanOCRErrorException){
                            onScanException(cheqeScanOCRErrorException);
                        }
                    }
                    else{
                        exitActivityWithCancellationRationale(SNCancellationRationale.BANK_NOT_SUPPORTED);
                    }
                }
            }

            @Override
            public void chequeScanIsAngleGoodForAcceleration(final boolean isAngleGood, final float[] accelerationData) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setBallPositionForAcceleration(accelerationData);
                        if (isAngleGood){
                            preformGoodAngele();
                        }
                        else{
                            preformBadAngele();
                        }
                    }
                });
            }
        });
        // Checked after the listener is attached, so a setup that runs while the app is not in the
        // foreground is reported as APP_GOES_TO_BACKGROUND.
        exitActivityIfAppIsInBackground(SNUtils.getCurrentMethodName());
    }

    // Core

    private void setMutableConfigurations(){
        // Must run first, because it fills ocrUICustomization, replacing null with defaults, and
        // every line below reads from it.
        inferMutableConfigurations();
        SNOCRScanFrameDrawer frameView = scanFrameView;
        // The customization holds a colour resource, which is resolved to an absolute colour for
        // the banner background.
        toastTextView.setBackgroundColor(SNUtils.getAbsoluteColorFromResource(getResources(),ocrUICustomization.getRealTimeErrorBackgroundColor()));
        foundFrameColor = ocrUICustomization.getFrameColorForChequeFound();
        successFrameColor = ocrUICustomization.getFrameColorForChequeOCRSucceeded();
        failureFrameColor = ocrUICustomization.getFrameColorForChequeMissing();
        // Bitmaps must be decoded here, before the runnables posted by configAccelerometerOverlay
        // apply the good images after layout.
        setImages();
        frameView.setFrameShapeType(ocrUICustomization.getFrameShapeType());
        frameView.setLineLength(ocrUICustomization.getFrameLineLength());
        frameView.setStrokeWidth(ocrUICustomization.getFrameLineWidth());
        frameView.setCornerRadius(ocrUICustomization.getFrameCornerRadius());
        frameView.setFrameStrokeJoin(ocrUICustomization.getFrameLineJoin());
        frameView.setFrameStrokeCap(ocrUICustomization.getFrameLineCap());
        frameView.invalidate();

    }

    private void setBackArrowFragment(){
        // The back-arrow fragment is declared in the layout and found by id. Its button goes
        // through cancelScanListener to onBackPressed.
        SNChequeBackButtonViewFragment SNChequeBackButtonViewFragment =  (SNChequeBackButtonViewFragment)getSupportFragmentManager().findFragmentById(R.id.snChequeOCREntryBackArrowFragment);
        SNChequeBackButtonViewFragment.drawBackButtonView(ocrUICustomization.getBackButtonViewUICustomization());
        SNChequeBackButtonViewFragment.setOnBackBtnClickListener(cancelScanListener);
    }

    private View.OnClickListener cancelScanListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    /**
     * No extras at all gives true. Extras without the key give false, and otherwise the boolean is
     * used as passed.
     */
    private boolean shouldChangeToPortraitBeforeFinish() {
        return (getIntent().getExtras() != null ?
                getIntent().getExtras().getBoolean(SNChequeScanActivity.CHANGE_TO_PORTRAIT_BEFORE_FINISH, false) : true);
    }

    private void inferMutableConfigurations(){
        frontSideOnly = getIntent().getBooleanExtra(KEY_FRONT_SIDE_ONLY,false);
        backSideOnly = getIntent().getBooleanExtra(KEY_BACK_SIDE_ONLY,false);
        boolean isManualEntryDisabled = getIntent().getBooleanExtra(KEY_DISABLE_MANUAL_ENTRY_ACTIVITY,false);
        // Stored in the singleton rather than a field, so the failure handler reads it from
        // SNChequeData.
        SNChequeData.getInstance().setManualEntryDisabled(isManualEntryDisabled);
        popupUICustomization = getIntent().getParcelableExtra(KEY_POPUP_UI_CUSTOMIZATION);
        ocrUICustomization = getIntent().getParcelableExtra(KEY_UI_CUSTOMIZATION);
        // Fonts come from the customization or fall back to the bundled asset paths. A missing
        // customization is replaced with a default instance.
        if (ocrUICustomization != null){
            SNUtils.applyFontAndSizeForTextView(this, ocrUICustomization.getInstructionsFont(), "fonts/Assistant-Bold.ttf", titleTextView);
            SNUtils.applyFontAndSizeForTextView(this, ocrUICustomization.getRealTimeErrorFont(), "fonts/Assistant-Regular.ttf", toastTextView);
        }
        else{
            ocrUICustomization = new SNChequeUICustomization();
            SNUtils.applyFontAndSizeForTextView(this, null, "fonts/Assistant-Bold.ttf", titleTextView);
            SNUtils.applyFontAndSizeForTextView(this, null, "fonts/Assistant-Regular.ttf", toastTextView);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Portrait is requested when leaving a landscape scan that is not heading to manual entry,
        // only if the flag is set and only on API 27 and later.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE &&
                !SNChequeData.getInstance().goToManuallyEntryRequired() && changeToPortraitBeforeFinish) {

            if (android.os.Build.VERSION.SDK_INT  >= android.os.Build.VERSION_CODES.O_MR1){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // These resets let the next configuration change rebuild the screen and the next onResume
        // start a fresh pass.
        isCameraOpen = false;
        restartedFromManualEntryScreen = false;
        isScanStarting = false;
        // A stop in landscape with no outcome and no pending manual entry counts as going to the
        // background. Data is cleared and the callback, when present, gets APP_GOES_TO_BACKGROUND.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE &&
                !SNChequeData.getInstance().goToManuallyEntryRequired() && !isScanStatusDetermined){
            SNChequeData.getInstance().clear();
            if (chequeScanObserversManager != null && chequeScanObserversManager.getCallback() != null){
                chequeScanObserversManager.getCallback().onCancel(this,SNCancellationRationale.APP_GOES_TO_BACKGROUND);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Only the first press per pass asks the manager to cancel, and super.onBackPressed is
        // never called, so back does not close the screen directly.
        if (!onBackPressedCalled){
            onBackPressedCalled = true;
            try {
                chequeOCRManager.cancelScan();
            } catch (Exception e){
                onScanException(e);
            }
        }
    }

    /**
     * Resets the screen for a pass. It sets the instructions for the side, hides the camera and
     * overlay, collapses the banner, marks the angle good with both timestamps at now, and reopens
     * the banner gate.
     */
    private void prepareScanScreen(){
        if (SNChequeData.getInstance().isScanFrontRequired()){
            titleTextView.setText(ocrUICustomization.getFrontInstructionsText());
        }
        else{
            titleTextView.setText(ocrUICustomization.getBackInstructionsText());
        }
        cameraLayout.setAlpha(0);
        collapse(toastTextView,100,0);
        accelerometerOverlay.setAlpha(0);
        accelerometerViewON = false;
        isAngeleGood = true;
        angeleGoodTime = System.currentTimeMillis();
        angeleBadTime = System.currentTimeMillis();
        isAlertON = false;
    }

    /**
     * Camera.open throws RuntimeException when the camera cannot be opened, which counts as in
     * use. The finally block releases a camera that did open, leaving it free for the OCR manager.
     */
    private boolean isCameraUsedByApp(){
        Camera camera = null;
        try {
            camera = Camera.open();
        }
        catch (RuntimeException e){
            return true;
        }
        finally {
            if (camera != null)
                camera.release();
        }
        return false;
    }

    /**
     * Starts a pass only after setup, with no manual entry pending and a start required. Each
     * early return is logged and leaves every flag untouched.
     */
    private void startScan() {
        if (!isSetupCalled)
            return;

        if (SNChequeData.getInstance().goToManuallyEntryRequired()) {
            SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "Cheque data getToManualEntry is true");
            return;
        }
        if (!SNChequeData.getInstance().isStartRequired()) {
            SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "Cheque data isStartRequired is false");
            return;
        }
        SNChequeData.getInstance().setGoToManuallyEntry(false);
        // Cleared here, so a later onStop during this pass reports a background cancel.
        isScanStatusDetermined = false;

        if (!isScanStarting) {
            isScanStarting = true;
            // The frame colour reset is posted to the UI thread and skipped if the view does not
            // exist yet.
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (scanFrameView != null) {
                        scanFrameView.setScanFrameColorRes(failureFrameColor);
                        scanFrameView.invalidate();
                    }
                }
            });
            try {
                // The camera stays transparent while the pass starts, then fades to full opacity
                // over 300 ms together with the tilt overlay.
                cameraLayout.setAlpha(0);
                prepareScanScreen();
                if (SNChequeData.getInstance().isScanFrontRequired()) {
                    chequeOCRManager.startScanChequeFront();
                }
                else {
                    chequeOCRManager.startScanChequeBack();
                }
                cameraLayout.animate().alpha(1).setDuration(300).start();
                accelerometerOverlay.animate().alpha(1).setDuration(300).start();
                // Reached only if the start call did not throw. After an exception, isCameraOpen
                // stays false and onScanException reports SCAN_EXCEPTION.
                isCameraOpen = true;
            } catch (Exception e) {
                onScanException(e);
            }
        }
    }

    /**
     * Marks the pass determined and clears SNChequeData before reporting, so onStop does not send
     * a second cancel. The callback is skipped when setup never cached the manager.
     */
    private void onScanException(Exception e){
        isScanStatusDetermined = true;
        SNChequeData.getInstance().clear();
        SNLogger.getInstance().e(TAG,SNUtils.getCurrentMethodName(),e);

        if (chequeScanObserversManager != null)
            chequeScanObserversManager.getCallback().onCancel(this,SNCancellationRationale.SCAN_EXCEPTION);
    }

    /**
     * Receives the manual entry screen's answer. Only the approve and retry paths register the
     * screen-off receiver again, since it was unregistered before the hand-off.
     */
    private SNChequeManualEntryCallback manualEntryCallback = new SNChequeManualEntryCallback() {
        @Override
        public void onApproveAndScanChequeBackClick(@NonNull SNChequeFrontScanResult data) {
            restartedFromManualEntryScreen = true;
            registerReceiver(screenOffBroadcast, screenOffFilter);
            SNLogger.getInstance().i(TAG,SNUtils.getCurrentMethodName(),"");
            mutableFrontResult.setChequeNumberLineArray(data.getChequeNumberLineArray());
            mutableFrontResult.setChequeNumberLineCharactersArray(data.getChequeNumberLineCharactersArray());
            // An approved OCR result keeps source OCR, while values reached through the failure
            // dialog are tagged MANUAL_ENTRY.
            if (isManualEntryIsApproveView) {
                mutableFrontResult.setChequeResultsSource(SNChequeResultsSource.OCR);
            }
            else {
                mutableFrontResult.setChequeResultsSource(SNChequeResultsSource.MANUAL_ENTRY);
            }
            isManualEntryIsApproveView = false;
            mutableFrontResult.setChequeNumber(data.getChequeNumber());
            mutableFrontResult.setBankNumber(data.getBankNumber());
            mutableFrontResult.setBranchNumber(data.getBranchNumber());
            mutableFrontResult.setAccountNumber(data.getAccountNumber());
            mutableFrontResult.setMinimumCorrelation(data.getMinimumCorrelation());
            mutableFrontResult.setAverageCorrelation(data.getAverageCorrelation());
            mutableFrontResult.setRequiredMinimumCorrelation(data.getRequiredMinimumCorrelation());
            // All three bitmaps are copied as mutable bitmaps with their own config before being
            // stored in mutableFrontResult.
            mutableFrontResult.setChequeImage(data.getChequeImage().copy(data.getChequeImage().getConfig(), true));
            mutableFrontResult.setChequeNumberLineImage(data.getChequeNumberLineImage().copy(data.getChequeNumberLineImage().getConfig(), true));
            mutableFrontResult.setInputImage(data.getInputImage().copy(data.getInputImage().getConfig(), true));
            // Reported with flag false so the caller knows the session continues. Clearing the
            // manual entry flag afterwards lets startScan run again.
            chequeScanObserversManager.getCallback().onSuccessFrontSide(SNChequeScanActivity.this, mutableFrontResult, false);
            SNChequeData.getInstance().setGoToManuallyEntry(false);
        }

        @Override
        public void onCancelClick() {
            SNLogger.getInstance().i(TAG,SNUtils.getCurrentMethodName(),"");
            SNChequeData.getInstance().setGoToManuallyEntry(false);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isManualEntryIsApproveView){
                        exitActivityWithCancellationRationale(SNCancellationRationale.USER_CANCELED_DURING_SCAN);
                    }
                    else {
                        exitActivityWithCancellationRationale(SNCancellationRationale.USER_CANCELED_AFTER_FAILURE);
                    }
                    isManualEntryIsApproveView = false;
                }
            });
        }

        @Override
        public void onRetryClick() {
            isManualEntryIsApproveView = false;
            restartedFromManualEntryScreen = true;
            registerReceiver(screenOffBroadcast, screenOffFilter);
            SNLogger.getInstance().i(TAG,SNUtils.getCurrentMethodName(),"");
        }

        @Override
        public void onErrorInvalidLicense() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    exitActivityWithCancellationRationale(SNCancellationRationale.INVALID_LICENSE);
                }
            });
        }
    };

    /**
     * Maps the first two acceleration values to a ball position inside the overlay circle.
     * Example: overlay 200x300, ball 40, reading (0.3, -0.8) becomes x=60, y=-150 and a distance
     * of 161.6, capped at 80. The result is y1≈5.7 and x1≈109.7, applied as x=5.7, y=109.7.
     */
    private void setBallPositionForAcceleration(float[] accelerationData){
        float x = accelerationData[0];
        float y = accelerationData[1];

        // Readings are clamped to ±0.5. Magnitudes up to 0.05 snap to 0.001, so the ball sits near
        // the centre for small tilts.
        if (x>0.5)
            x = (float) 0.5;
        else if (x<-0.5)
            x = (float) -0.5;
        else if (!(Math.abs(x)>0.05))
            x = (float) 0.001;

        if (y>0.5)
            y = (float) 0.5;
        else if (y<-0.5)
            y = (float) -0.5;
        else if (!(Math.abs(y)>0.05))
            y = (float) 0.001;

        // The first axis is scaled by overlay height and the second by overlay width, giving pixel
        // offsets.
        x = x * accelerometerOverlayHeight;
        y = y * accelerometerOverlayWidth;
        double distance = Math.sqrt(x * x + y * y);
        final double angle = Math.atan2(x, y);
        final double finalDistance;


        // The distance is capped at half the overlay height minus half the ball height, keeping
        // the ball inside the circle.
        if (distance > (double)accelerometerOverlayHeight / 2 - (double)accelerometerBallHeight / 2){
            finalDistance = (double)accelerometerOverlayHeight / 2 - (double)accelerometerBallHeight / 2;
        }
        else{
            finalDistance = distance;
        }


        if (accelerometerBallImageView != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Both centre offsets use overlay height, and the int divisions truncate, so
                    // with height 200 and ball 40 the offset is 80 for each axis.
                    final float y1 = (float) (finalDistance * Math.cos(angle) + accelerometerOverlayHeight / 2 - accelerometerBallHeight / 2);
                    final float x1 = (float) (finalDistance * Math.sin(angle) + accelerometerOverlayHeight / 2 - accelerometerBallHeight / 2);

                    // The move is dropped while a previous 33 ms animation is still running.
                    if (accelerometerBallImageView != null && !isBallAnimationRunning) {
                        isBallAnimationRunning = true;
                        // x1 is applied as the view's y and y1 as its x, matching the swapped
                        // atan2 arguments above.
                        accelerometerBallImageView.animate().y(x1).x(y1).setDuration(33).withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                isBallAnimationRunning  = false;
                            }
                        }).start();
                    }
                }
            });
        }
    }

    /**
     * If the angle was already good, the overlay fades out once more than one second has passed
     * since the angle last turned bad. For example, bad at 10000 ms and good at 11500 ms gives 1.5
     * > 1. Otherwise the angle turns good, the time is recorded, and the good images are shown.
     */
    private void preformGoodAngele(){
        SNLogger.getInstance().d(TAG,SNUtils.getCurrentMethodName(),"preformGoodAngele");
        if (isAngeleGood){
            SNLogger.getInstance().d(TAG,SNUtils.getCurrentMethodName(),"isAngleGood activity? " + isAngeleGood);
            if ((System.currentTimeMillis() - angeleGoodTime)/1000 > 1) {
                if (accelerometerViewON && accelerometerOverlay != null){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            accelerometerOverlay.animate().alpha(0).setDuration(500).start();
                        }
                    });
                    accelerometerViewON = false;
                }
            }
        }
        else{
            angeleBadTime = System.currentTimeMillis();
            if(accelerometerBallImageView != null && accelerometerBBImageView != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SNLogger.getInstance().d(TAG,"preformGoodAngele","Setting images for good angle. isAngleGood activity? " + isAngeleGood);
                        accelerometerBallImageView.setImageBitmap(accelerometerBallGood);
                        accelerometerBBImageView.setImageBitmap(accelerometerBackgroundGood);
                    }
                });
            }
            isAngeleGood = true;
        }
    }

    /**
     * The whole body runs on the UI thread. The frame always switches to the failure colour.
     */
    private void preformBadAngele(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SNLogger.getInstance().d(TAG,"preformBadAngele","");
                scanFrameView.setScanFrameColorRes(failureFrameColor);
                scanFrameView.invalidate();
                // When the angle turns bad, the time is recorded, the bad images are swapped in
                // through a Handler post, the overlay fades in, and the tilt banner is shown.
                if (isAngeleGood){
                    isAngeleGood = false;
                    angeleGoodTime = System.currentTimeMillis();
                    if(accelerometerBallImageView != null && accelerometerBBImageView != null) {
                        Handler handler = new Handler();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                accelerometerBallImageView.setImageBitmap(accelerometerBallBad);
                                accelerometerBBImageView.setImageBitmap(accelerometerBackgroundBad);
                            }
                        });
                     }
                    if (!accelerometerViewON) {
                     if (accelerometerOverlay != null) {
                         runOnUiThread(new Runnable() {
                             @Override
                             public void run() {
                                 accelerometerOverlay.animate().alpha(1).setDuration(100).start();
                             }
                         });
                     }
                    accelerometerViewON = true;
                    }
                    showToastWithMessage(ocrUICustomization.getDeviceTiltTooLargeText());
                } else if ((System.currentTimeMillis() - angeleBadTime)/1000 > 1 && accelerometerOverlay.getAlpha() == 1){
                    showToastWithMessage(ocrUICustomization.getDeviceTiltTooLargeText());
                }
            }
        });
    }

    /**
     * isAlertON keeps one banner on screen at a time; a call made while it is set is dropped, not
     * queued.
     */
    private void showToastWithMessage(final String message){
        if (isAlertON)
            return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isAlertON = true;
                toastTextView.setVisibility(View.VISIBLE);
                // Text and accessibility announcement change only when the message differs from
                // the one already shown.
                if (!message.equals(toastTextView.getText().toString())) {
                    toastTextView.setText(message);
                    SNUtils.focusOnViewForAccessibility(toastTextView);
                    toastTextView.announceForAccessibility(message);
                }
                // A height of 40 dp converts to pixels with the screen density, for example 80 px
                // at density 2.0.
                float scale = getResources().getDisplayMetrics().density;
                int dpAsPixels = (int) (scale * 40);
                expand(toastTextView, 100, dpAsPixels);

                // A background thread waits 2500 ms, then collapses the banner on the UI thread
                // and reopens the gate.
                new Thread(){
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(2500);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            throw new RuntimeException(e);
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                 collapse(toastTextView,100,0);
                                 isAlertON = false;
                            }
                        });
                    }
                }.start();
            }
        });
    }

    /**
     * Animates the layout height from the current height to targetHeight with deceleration,
     * requesting layout on each frame. For example, 0 to 80 px over 100 ms.
     */
    public static void expand(final View v, int duration, int targetHeight) {

        int prevHeight  = v.getHeight();

        v.setVisibility(View.VISIBLE);
        ValueAnimator valueAnimator = ValueAnimator.ofInt(prevHeight, targetHeight);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                v.getLayoutParams().height = (int) animation.getAnimatedValue();
                v.requestLayout();
            }
        });
        valueAnimator.setInterpolator(new android.view.animation.DecelerateInterpolator());
        valueAnimator.setDuration(duration);
        valueAnimator.start();
    }

    /**
     * Animates the height from the current value down to targetHeight; the callers pass 0. The
     * view stays VISIBLE at zero height.
     */
    public static void collapse(final View v, int duration, int targetHeight) {
        ValueAnimator valueAnimator = ValueAnimator.ofInt(v.getHeight(), targetHeight);
        valueAnimator.setInterpolator(new android.view.animation.DecelerateInterpolator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                v.getLayoutParams().height = value;
                v.requestLayout();
            }
        });
        valueAnimator.setInterpolator(new android.view.animation.DecelerateInterpolator());
        valueAnimator.setDuration(duration);
        valueAnimator.start();
    }

    /**
     * Decodes the four tilt bitmaps from resource ids in ocrUICustomization. These ids must name
     * decodable images.
     */
    private void setImages(){
        accelerometerBallGood = BitmapFactory.decodeResource(getResources(), ocrUICustomization.getGyroGoodAngleBallImage());
        accelerometerBallBad = BitmapFactory.decodeResource(getResources(), ocrUICustomization.getGyroBadAngleBallImage());
        accelerometerBackgroundBad = BitmapFactory.decodeResource(getResources(), ocrUICustomization.getGyroBadAngleBackgroundImage());
        accelerometerBackgroundGood = BitmapFactory.decodeResource(getResources(), ocrUICustomization.getGyroGoodAngleBackgroundImage());
    }

    private void findAndConfigViews(){
        View rootLayout = findViewById(R.id.snChequeScanCC);
        // Forcing left-to-right layout stops the frame and ball positions from mirroring under
        // right-to-left locales.
        ViewCompat.setLayoutDirection(rootLayout, ViewCompat.LAYOUT_DIRECTION_LTR);
        cameraLayout = (FrameLayout) findViewById(R.id.snCameraView);
        scanFrameView = (SNOCRScanFrameView) findViewById(R.id.snScanFrameView);
        accelerometerBBImageView = (ImageView) findViewById(R.id.snCSScanAccelerometerIv);
        configTitleTextView();
        configAccelerometerOverlay();
        toastTextView = (TextView) findViewById(R.id.snToastTv);
        // A font that fails to load is printed and ignored, leaving the default typeface.
        try {
            toastTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Assistant-Regular.ttf"));
        }catch(RuntimeException e) {
            e.printStackTrace();
        }

    }

    private void configTitleTextView(){
        titleTextView = (TextView) findViewById(R.id.snInstructionsTv);
        try {
            titleTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Assistant-Bold.ttf"));
        }catch(RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sizes are read in runnables posted after layout, since getHeight and getWidth return 0
     * before then. The nested post measures the ball after the overlay, centres it, and applies
     * the good images and the failure frame colour.
     */
    private void configAccelerometerOverlay(){
        accelerometerOverlay = (ConstraintLayout) findViewById(R.id.snCSScanAccelerometerOverlay);
        accelerometerOverlay.post(new Runnable() {
            @Override
            public void run() {
                accelerometerOverlayHeight = accelerometerOverlay.getHeight();
                accelerometerOverlayWidth = accelerometerOverlay.getWidth();
                accelerometerBallImageView = (ImageView) findViewById(R.id.snCSScanAccelerometerBall);
                accelerometerBallImageView.post(new Runnable() {
                    @Override
                    public void run() {
                        accelerometerBallHeight = accelerometerBallImageView.getHeight();
                        accelerometerBallWidth = accelerometerBallImageView.getWidth();
                        accelerometerBallImageView.setX((float) accelerometerOverlayWidth / 2 - (float) accelerometerBallWidth / 2);
                        accelerometerBallImageView.setY((float) accelerometerOverlayHeight / 2 - (float) accelerometerBallHeight / 2);
                        accelerometerBallImageView.invalidate();
                        accelerometerBallImageView.setImageBitmap(accelerometerBallGood);
                        accelerometerBBImageView.setImageBitmap(accelerometerBackgroundGood);
                        scanFrameView.setScanFrameColorRes(failureFrameColor);
                        scanFrameView.invalidate();
                    }
                });
            }
        });
        }

    /**
     * Marks the pass determined, clears SNChequeData and reports the rationale to the callback. No
     * finish call is made here.
     */
    private void exitActivityWithCancellationRationale(SNCancellationRationale rationale){
        isScanStatusDetermined = true;
        SNChequeData.getInstance().clear();
        chequeScanObserversManager.getCallback().onCancel(this,rationale);
    }

    private void exitActivityIfAppIsInBackground(String methodName){
        // Leaves with APP_GOES_TO_BACKGROUND when SNUtils reports the app is not in the
        // foreground.
        if (!SNUtils.isAppInForeground(this,methodName)){
            exitActivityWithCancellationRationale(SNCancellationRationale.APP_GOES_TO_BACKGROUND);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // If setup never created the manager, the null call ends up in this catch and is printed.
        try {
            chequeOCRManager.free();
        } catch (Exception e) {
            e.printStackTrace();
        }
        unregisterScreenOffReceiver();
        // Reset after releasing the camera and the receiver, so a later setupActivity call on this
        // instance would run again.
        isSetupCalled = false;

    }

    private void unregisterScreenOffReceiver(){
        try{
            // The receiver may already be unregistered, before manual entry or in an earlier
            // onDestroy. The resulting IllegalArgumentException is logged and ignored.
            unregisterReceiver(screenOffBroadcast);
        } catch (IllegalArgumentException e) {
            SNLogger.getInstance().d(TAG,SNUtils.getCurrentMethodName(),"Screen off broadcast reciver unregister failed because it was unregistered, probably before starting manual entry activity");
        }
    }

    /**
     * Tags where a front result's values came from: OCR for an approved scan, MANUAL_ENTRY for
     * values reached through the failure dialog. It is parcelled by ordinal.
     */
    public enum SNChequeResultsSource implements Parcelable {

        MANUAL_ENTRY,
        OCR;

        public static SNChequeResultsSource getDefaultValue() {
            return OCR;
        }

        public static final Creator<SNChequeResultsSource> CREATOR = new Creator<SNChequeResultsSource>() {
            @Override
            public SNChequeResultsSource createFromParcel(Parcel in) {
                // Reads back the ordinal written by writeToParcel, so reordering the constants
                // changes what a stored int decodes to. An out-of-range int throws
                // ArrayIndexOutOfBoundsException.
                return values()[in.readInt()];
            }

            @Override
            public SNChequeResultsSource[] newArray(int size) {
                return new SNChequeResultsSource[size];
            }
        };

        @Override
        public int describeContents() {
            // No file descriptors are written, so the content flags are 0.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int i) {
            // Only the ordinal is written, a single int per value.
            dest.writeInt(ordinal());
        }

    }

}
