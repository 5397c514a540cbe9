/*
 * An Android scanner activity that reads connection settings from its launching intent, hands them
 * to a hybrid OCR session manager, and turns the manager's scan callbacks into UI changes and
 * activity exits. onCreate builds the manager and runs init. init reads the extras through
 * setClientConfigurations, starts logging, copies the settings into the manager and then defers to
 * the base init. A screen-off receiver and an orientation listener then feed back into the exit
 * path or the manager. Card detection callbacks are posted to the main thread and switch the scan
 * frame color, instruction text and background, and the moving scan line among three states: in
 * bounds, out of bounds and not found. Success and completion go to the registered scan observer;
 * without one, or on failure or cancel, the activity exits with an abort reason.
 */
package nornemex.control.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;

import io.socket.client.IO;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import nornemex.control.activities.basescanner.view.AbstractScannerActivity;
import nornemex.control.models.SNHybridOCRAbortReason;
import nornemex.control.models.SNUrlValidity;
import nornemex.ocr.common.SNLogger;
import nornemex.ocr.common.SNScanListener;
import nornemex.ocr.common.SNUtils;
import nornemex.ocr.hybridocr.SNHybridOCRManager;
import nornemex.ocr.hybridocr.SNHybridOCRUICustomization;
import nornemex.ocr.hybridocr.network.SNHybridOCRService;
import nornemex.ocr.hybridocr.network.SNSocketOptionsManager;
import nornemex.ocr.snscanresults.SNScanObserversManager;

public class SNHybridOCRActivity extends AbstractScannerActivity {
    private static String TAG = SNHybridOCRActivity.class.getCanonicalName();
    /**
     * These settings are filled from intent extras in setClientConfigurations and copied into the
     * session manager by init. When the intent has no extras or the URL is invalid, they keep
     * their Java defaults of null or false.
     */
    private String clientToken;
    private boolean devMode;
    private SNHybridOCRService snHybridOCRService;
    private boolean isSecure;
    private String caseId;
    private boolean forcePolling;

    private OrientationEventListener orientationListener = null;
    /**
     * Set true by cardInBounds only when it switches the frame to the in-bounds color, and cleared
     * by cardOutOfBounds and cardNotFound. A delayed fade scheduled while the card was in bounds
     * is therefore skipped if the card leaves before it fires.
     */
    private boolean needToHideInstruction = false;
    /**
     * so that scan line will only be set once
     */
    private boolean isAnimatedLineViewSet = false;
    /**
     * On ACTION_SCREEN_OFF, aborts with AppGoesToBackground unless the app is still reported as in
     * the foreground.
     */
    private BroadcastReceiver screenOffBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            exitActivityIfAppIsInBackground(SNUtils.getCurrentMethodName());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        abstractSessionManager = new SNHybridOCRManager();
        // init assigns its argument to abstractSessionManager, so the instance passed here
        // replaces the one created on the previous line and is the one that gets configured.
        init(new SNHybridOCRManager());
        SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "");

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenOffBroadcast, intentFilter);
        // Checked once right away as well, so a launch that happens while the app is not in the
        // foreground aborts immediately instead of waiting for a screen-off event.
        exitActivityIfAppIsInBackground(SNUtils.getCurrentMethodName());

        // rotate the session whenever the device orientation changes
        orientationListener = new OrientationEventListener(this,
                SensorManager.SENSOR_DELAY_NORMAL) {

            @Override
            public void onOrientationChanged(int orientation) {
                // Runs for each angle the sensor reports, not only when the screen rotation
                // changes, so rotate is called repeatedly while the device moves.
                abstractSessionManager.rotate();
            }
        };
        orientationListener.enable();


        // Feeds the current configuration through the same handler, so an activity that starts in
        // landscape calls rotate once without waiting for a configuration change.
        onConfigurationChanged(getResources().getConfiguration());

        moveToLandscapeAlertImageViewAnimation.start();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only landscape triggers rotate; a change to portrait leaves the session untouched here.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            abstractSessionManager.rotate();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "");
    }

    @Override
    public void exitActivityWithResults(int resultCode, Map<String, Object> data) {
        super.exitActivityWithResults(resultCode, data);
    }

    @Override
    protected void onDestroy() {
        SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "");

        // Resets the shared socket options singleton to a fresh IO.Options, so options set for
        // this session are not reused by the next one.
        SNSocketOptionsManager.getInstance().setOptions(new IO.Options());

        // Unregisters only when an observer is present.
        if (SNScanObserversManager.getInstance().isObserverAvailable()) {
            // unregister the observer from the scan observers manager
            SNScanObserversManager.getInstance().unregisterObserver();
        }
        // unregister the screen broadcast
        unregisterReceiver(screenOffBroadcast);

        // stop listening to orientation changes
        orientationListener.disable();
        // The base teardown runs last, after the receiver, the observer and the orientation
        // listener have been released.
        super.onDestroy();
    }

    /**
     * Order matters here. setClientConfigurations must run first, because it is the only place the
     * fields are read. Logging starts with the URL string, or an empty string when no URL was
     * given. The fields are then copied into the manager, and super.init runs last, once the
     * manager is fully configured. Only the CARD_DETECTOR service forces processed image quality
     * to 100; any other service, including a null one, keeps the manager's default.
     */
    public void init(SNHybridOCRManager abstractSessionManager) {
        this.abstractSessionManager = abstractSessionManager;

        setClientConfigurations(this.getIntent());

        if (null != clientUrl) {
            startLogging(clientUrl.toString(), clientToken, caseId);
        } else {
            startLogging("", clientToken, caseId);
        }

        SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "setting ocr abstractSessionManager custom members");
        abstractSessionManager.setForcePolling(forcePolling);
        abstractSessionManager.setClientToken(clientToken);
        abstractSessionManager.setCaseId(caseId);
        abstractSessionManager.setDevMode(devMode);
        if (snHybridOCRService == SNHybridOCRService.CARD_DETECTOR) {
            int desiredQuality = 100;
            abstractSessionManager.setProcessImageQuality(desiredQuality);
            SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "setting processed images quality to: " + desiredQuality);
        }
        abstractSessionManager.setClientUrl(clientUrl);

        abstractSessionManager.setSecure(isSecure);
        abstractSessionManager.setSNHybridOCRService(snHybridOCRService);

        super.init(abstractSessionManager);
    }

    /**
     * The base class reads its own extras first. With no extras, the method returns and every
     * field keeps its default.
     */
    @Override
    public void setClientConfigurations(Intent callerIntent) {
        super.setClientConfigurations(callerIntent);

        Bundle extras = callerIntent.getExtras();

        //check if something else is send along the activity
        if (extras == null) {
            return;
        }

        // The URL comes in as a Serializable extra. If it fails validation, the activity exits
        // with ConnectionError and the remaining extras are never read.
        clientUrl = (URL) extras.getSerializable("SN_KEY_WEB_SERVICE_URL");
        SNUrlValidity urlValidity = SNUtils.inferUrlValidity(clientUrl);
        if (!urlValidity.isValid()) {
            Log.e(TAG, "invalid url. " + urlValidity.getInvalidityDescription());
            exitActivityWithAbortReason(SNHybridOCRAbortReason.ConnectionError, null, "Invalid url input");
            return;
        }

        clientToken = extras.getString("SN_KEY_WEB_TOKEN");

        caseId = extras.getString("SN_KEY_WEB_CASE_ID");

        // isSecure defaults to true when the key is absent; devMode, saveLogsToFile and
        // forcePolling default to false.
        isSecure = extras.getBoolean("SN_KEY_WEB_IS_SECURE", true);

        devMode = extras.getBoolean("SN_KEY_DEV_MODE", false);

        saveLogsToFile = extras.getBoolean("SN_KEY_SAVE_LOGS_TO_FILE", false);

        forcePolling = extras.getBoolean("SN_KEY_FORCE_POLLING", false);

        // Yields null when the key is absent, in which case the CARD_DETECTOR branch in init is
        // not taken.
        snHybridOCRService = (SNHybridOCRService) callerIntent.getExtras().getSerializable("SN_KEY_WEB_SN_SERVICE");
    }

    private void exitActivityIfAppIsInBackground(String operationName) {
        if (SNUtils.isAppInForeground(this, operationName)) {
            return;
        }

        exitActivityWithAbortReason(SNHybridOCRAbortReason.AppGoesToBackground);
    }

    /**
     * Runs at most once per activity because of isAnimatedLineViewSet. The line height spans the
     * scan frame, and the width keeps the custom image's aspect ratio. For a 600 px frame and a
     * 20x400 image, the width is 600*(20/400)=30. Without an image, or with a zero-height image,
     * integer division gives 600/60=10. The line is placed at the frame's top-right corner with
     * alpha 0, so it stays invisible until cardInBounds raises it.
     */
    private void setAnimatedLineView() {
        if (!isAnimatedLineViewSet) {
            isAnimatedLineViewSet = true;
            snMovingScannerLineIV.setAlpha(0f);
            snMovingScannerLineIV.setVisibility(View.VISIBLE);
            registerToFindMovingViewWidth(snMovingScannerLineIV);
            // size the line to the scan frame height, keeping the image aspect ratio
            ConstraintLayout.LayoutParams cl = (ConstraintLayout.LayoutParams) snMovingScannerLineIV.getLayoutParams();
            cl.height = (int) Math.abs(scanFrameView.getScanFrameBottom() - scanFrameView.getScanFrameTop());
            SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "moving line height: " + cl.height);
            // The height check keeps the aspect ratio division from dividing by zero.
            if (hybridOCRUICustomization.getLineAnimationImage() != null && (hybridOCRUICustomization.getLineAnimationImage()).getHeight() > 0) {
                cl.width = (int) ((cl.height) * ((float) (hybridOCRUICustomization.getLineAnimationImage()).getWidth() / ((float) (hybridOCRUICustomization.getLineAnimationImage()).getHeight())));
            } else {
                cl.width = cl.height / 60;
            }
            snMovingScannerLineIV.requestLayout();
            snMovingScannerLineIV.setLayoutParams(cl);
            snMovingScannerLineIV.setY(scanFrameView.getScanFrameTop());
            snMovingScannerLineIV.setX(scanFrameView.getScanFrameRight());

            requestAnimateMovingView(scanFrameView);
        }
    }

    /**
     * Shows the in-bounds state. The scan line becomes visible, the instruction text is updated,
     * and the frame color and instruction background are rebuilt only when the color actually
     * differs. A fade-out of the instructions is then scheduled.
     */
    private void cardInBounds() {

        if (hybridOCRUICustomization.isShowLineAnimation()) {
            setAnimatedLineView();
            // Alpha is raised only when it is below 0.4: to 0.4 with a custom line image, or to 1
            // with the default line.
            if (snMovingScannerLineIV.getAlpha() < 0.4) {
                float alpha = 0.4f;
                if (hybridOCRUICustomization.getLineAnimationImage() == null) {
                    alpha = 1f;
                }
                snMovingScannerLineIV.setAlpha(alpha);
            }
        }

        if (hybridOCRUICustomization.getScanInstructionsTextForCardInBounds() != null) {
            snScanFadingInstructionsTV.setText(hybridOCRUICustomization.getScanInstructionsTextForCardInBounds());
        } else {
            snScanFadingInstructionsTV.setText("");
        }

        if (scanFrameView.getScanFrameColorRes() != hybridOCRUICustomization.getScanFrameColorForCardInBounds()) {
            scanFrameView.setScanFrameColorRes(hybridOCRUICustomization.getScanFrameColorForCardInBounds());
            scanFrameView.invalidate();

            GradientDrawable gd = new GradientDrawable();
            gd.setColor(SNUtils.getAbsoluteColorFromResource(getResources(), hybridOCRUICustomization.getScanInstructionBackgroundColorForCardInBounds())); // Changes this drawbale to use a single color instead of a gradient
            // Only the RECTANGLE frame type rounds the instruction background, converting the
            // configured radius from dp to pixels; every other type gets square corners.
            if (hybridOCRUICustomization.getScanFrameType() == SNHybridOCRUICustomization.ScanFrameType.RECTANGLE) {
                gd.setCornerRadius(SNUtils.convertDpToPixel(this, hybridOCRUICustomization.getScanFrameCornerRadius()));
            } else {
                gd.setCornerRadius(0.0f);
            }

            snScanFadingInstructionsTV.setBackground(gd);

            needToHideInstruction = true;

        }

        // The fade is scheduled only when a positive delay in milliseconds is configured, the
        // instructions are still visible, and the move-to-landscape prompt is hidden. The check at
        // run time lets a later out-of-bounds or not-found state cancel the fade.
        if (hybridOCRUICustomization.getScanInstructionsFadeAfter() > 0 && snScanFadingInstructionsTV.getAlpha() > 0.0f && moveToLandscapeView.getVisibility() == View.INVISIBLE) {
            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (needToHideInstruction) {
                        snScanFadingInstructionsTV.animate().alpha(0).setDuration(500L);
                    }
                }
            }, hybridOCRUICustomization.getScanInstructionsFadeAfter());
        }
    }

    /**
     * Shows the out-of-bounds state. It cancels any pending instruction fade, restores the
     * instructions to full opacity and hides the scan line, recoloring the frame only when the
     * color differs.
     */
    private void cardOutOfBounds() {
        needToHideInstruction = false;
        if (hybridOCRUICustomization.getScanInstructionsTextForCardOutOfBounds() != null) {
            snScanFadingInstructionsTV.setText(hybridOCRUICustomization.getScanInstructionsTextForCardOutOfBounds());
        } else {
            snScanFadingInstructionsTV.setText("");
        }

        if (scanFrameView.getScanFrameColorRes() != hybridOCRUICustomization.getScanFrameColorForCardOutOfBounds()) {
            scanFrameView.setScanFrameColorRes(hybridOCRUICustomization.getScanFrameColorForCardOutOfBounds());
            scanFrameView.invalidate();

            GradientDrawable gd = new GradientDrawable();
            gd.setColor(SNUtils.getAbsoluteColorFromResource(getResources(), hybridOCRUICustomization.getScanInstructionBackgroundColorForCardOutOfBounds())); // Changes this drawbale to use a single color instead of a gradient
            if (hybridOCRUICustomization.getScanFrameType() == SNHybridOCRUICustomization.ScanFrameType.RECTANGLE) {
                gd.setCornerRadius(SNUtils.convertDpToPixel(this, hybridOCRUICustomization.getScanFrameCornerRadius()));
            } else {
                gd.setCornerRadius(0.0f);
            }

            snScanFadingInstructionsTV.setBackground(gd);
        }

        if (snScanFadingInstructionsTV.getAlpha() < 1) {
            snScanFadingInstructionsTV.setAlpha(1f);
        }

        if (hybridOCRUICustomization.isShowLineAnimation() && snMovingScannerLineIV.getAlpha() > 0.0f) {
            snMovingScannerLineIV.setAlpha(0.0f);
        }

    }

    /**
     * Same steps as cardOutOfBounds, using the not-found text and colors.
     */
    private void cardNotFound() {
        needToHideInstruction = false;
        if (hybridOCRUICustomization.getScanInstructionsTextForCardNotFound() != null) {
            snScanFadingInstructionsTV.setText(hybridOCRUICustomization.getScanInstructionsTextForCardNotFound());
        } else {
            snScanFadingInstructionsTV.setText("");
        }

        if (scanFrameView.getScanFrameColorRes() != hybridOCRUICustomization.getScanFrameColorForCardNotFound()) {
            scanFrameView.setScanFrameColorRes(hybridOCRUICustomization.getScanFrameColorForCardNotFound());
            scanFrameView.invalidate();

            GradientDrawable gd = new GradientDrawable();
            gd.setColor(SNUtils.getAbsoluteColorFromResource(getResources(), hybridOCRUICustomization.getScanInstructionBackgroundColorForCardNotFound())); // Changes this drawbale to use a single color instead of a gradient
            if (hybridOCRUICustomization.getScanFrameType() == SNHybridOCRUICustomization.ScanFrameType.RECTANGLE) {
                gd.setCornerRadius(SNUtils.convertDpToPixel(this, hybridOCRUICustomization.getScanFrameCornerRadius()));
            } else {
                gd.setCornerRadius(0.0f);
            }

            snScanFadingInstructionsTV.setBackground(gd);
        }


        if (snScanFadingInstructionsTV.getAlpha() < 1) {
            snScanFadingInstructionsTV.setAlpha(1f);
        }


        if (hybridOCRUICustomization.isShowLineAnimation() && snMovingScannerLineIV.getAlpha() > 0.0f) {
            snMovingScannerLineIV.setAlpha(0.0f);
        }

    }

    /**
     * Wires the manager's scan events to this activity: detection results drive the three UI
     * states, and terminal events end the activity.
     */
    @Override
    protected void setScanListener() {
        abstractSessionManager.setScanListener(new SNScanListener() {
            @Override
            public void onScanStart() {
                if (snLoaderFragment != null) {
                    snLoaderFragment.getView().setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onScanCardDetection(Boolean cardFound, Boolean cardInBounds) {
                // Detection results are posted to the main looper because the handlers they reach
                // change views. A found card picks in-bounds or out-of-bounds; otherwise the
                // not-found state is shown.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (cardFound) {
                            if (cardInBounds) {
                                cardInBounds();
                            } else {
                                cardOutOfBounds();
                            }
                        } else {
                            cardNotFound();
                        }
                    }
                });
            }

            @Override
            public void onProcessingFinished() {
                SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "");
                snScanFadingInstructionsTV.animate().alpha(0).setDuration(500L);

                if (snLoaderFragment != null) {
                    snLoaderFragment.getView().setAlpha(0f);
                    snLoaderFragment.getView().setVisibility(View.VISIBLE);
                    snLoaderFragment.getView().animate().alpha(1f).setDuration(500L);
                }

                if (snMovingScannerLineIV != null) {
                    // Clearing the listener and start delay keeps settings left on the line's view
                    // animator by earlier animations from affecting this fade.
                    snMovingScannerLineIV.animate().alpha(0).setDuration(500L).setListener(null).setStartDelay(0);
                }
            }

            @Override
            public void onScanSuccess(HashMap<String, Object> resultObject) {
                SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "");
                // The JSON results are taken from the result map under this key and passed to the
                // observer.
                JSONObject results = (JSONObject) resultObject.get("SN_RESULT_KEY_HYBRID_OCR_MANAGER_JSON_RESULTS");

                // The scan is marked as having a status, and native and web components are
                // released, before the observer is notified.
                scanHasStatus = true;
                freeNativeComponents();
                abstractSessionManager.freeWebComponents();

                // With an observer, results go to it and the activity finishes; without one, the
                // activity exits with SystemError.
                if (SNScanObserversManager.getInstance().isObserverAvailable()) {
                    // notify the observer and finish the activity
                    SNScanObserversManager.getInstance().onSuccess(SNHybridOCRActivity.this, results);
                    finish();
                } else {
                    exitActivityWithAbortReason(SNHybridOCRAbortReason.SystemError);
                }
            }

            @Override
            public void onScanFailed(HashMap<String, Object> resultObject) {
                SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "");
                // Any failure is reported as SystemError; the result map is not used.
                exitActivityWithAbortReason(SNHybridOCRAbortReason.SystemError);
            }

            @Override
            public void onScanCanceled(SNHybridOCRAbortReason abortReason, @Nullable JSONObject jsonObject, @Nullable String errorMessage) {
                SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "");
                scanHasStatus = true;
                // The manager's abort reason, JSON payload and message are passed through
                // unchanged.
                exitActivityWithAbortReason(abortReason, jsonObject, errorMessage);
            }

            @Override
            public void onScanCompleted() {
                SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "");
                scanHasStatus = true;
                // Completion without a registered observer is treated as a SystemError exit.
                if (SNScanObserversManager.getInstance().isObserverAvailable()) {
                    SNScanObserversManager.getInstance().onCompleted(SNHybridOCRActivity.this);
                    finish();
                } else {
                    exitActivityWithAbortReason(SNHybridOCRAbortReason.SystemError);
                }
            }
        });
    }
}
