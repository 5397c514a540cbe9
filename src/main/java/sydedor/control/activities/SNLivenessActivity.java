/*
 * Runs a face liveness session on screen and returns its outcome to the caller as an activity
 * result. onCreate reads the intent extras, binds the layout and maps each liveness target to a UI
 * callback. onResume then starts a chain of two background tasks: one stores a server cookie and
 * the next builds the liveness manager, after which the session starts. The manager reports
 * through an events listener, whose handlers update shared flags, run fade animations and set
 * status text on the UI thread. The session ends through the presenter, which frees the manager
 * and finishes with a cancellation rationale or another result.
 */
package sydedor.control.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import lantabex.hybridliveness.R;

import sydedor.control.livenessstrategies.LivenessPresenter;
import sydedor.control.livenessstrategies.OnLivenessProcessEnd;
import sydedor.control.livenessstrategies.OnLivenessProcessEndImpl;
import sydedor.control.views.SNAnimatedDrawable;
import sydedor.control.views.SNCircle;
import sydedor.control.views.snarrow.SNArrowDrawer;
import sydedor.control.views.snarrow.SNBackArrowView;
import sydedor.control.views.snarrow.SNSide;
import sydedor.core.common.SNFont;
import sydedor.core.common.SNKey;
import sydedor.core.common.SNLogger;
import sydedor.core.common.SNUtils;
import sydedor.core.common.server.SNUrlHeaderCookieFetcher;
import sydedor.core.liveness.SNLivenessEventsListener;
import sydedor.core.liveness.SNLivenessManager;
import sydedor.core.liveness.SNLivenessProcessorWebImpl;
import sydedor.core.liveness.SNLivenessUICustomization;

/**
 * Many boolean fields follow a Shown/Animating pair pattern: a show or hide call acts only when
 * its Animating flag is false, and the flag is cleared in the fade's end action, so repeated calls
 * during a fade are dropped.
 */
public class SNLivenessActivity extends FragmentActivity {
    /**
     * Custom result code, separate from RESULT_OK and RESULT_CANCELED, that callers can compare
     * against.
     */
    public static final int RESULT_COMPLETED = 3500;
    
    @Keep
    public static final String kSNLIVENESS_FACE_IMAGE_BYTE_ARRAY = "kSNLIVENESS_FACE_IMAGE_BYTE_ARRAY";
    @Keep
    public static final String kSNLIVENESS_BACKUP_IMAGE_BYTE_ARRAY = "kSNLIVENESS_BACKUP_IMAGE_BYTE_ARRAY";
    
    @Keep
    public static final String kSNLIVENESS_CANCELLATION_RATIONALE = "kSNLIVENESS_CANCELLATION_RATIONALE";
    @Keep
    public static final String kSNLIVENESS_EXCEPTION_STRING = "kSNLIVENESS_EXCEPTION_STRING";
    @Keep
    public static String kSNLIVENESS_OPTIONAL_ERROR_DESCRIPTION = "kSNLIVENESS_OPTIONAL_ERROR_DESCRIPTION";

    /**
     * Animation durations in milliseconds; MIDDLE_DURATION is also used as the vibration length.
     */
    private static final int LONG_FADE_DURATION = 500;
    private static final int MIDDLE_DURATION = 350;
    private static final int SHORT_FADE_DURATION = 100;
    private static final String TAG = SNLivenessActivity.class.getCanonicalName();
    @Keep
    public static final int kSNLIVENESS_REQUEST_CODE = 4948;
    /**
     * Last waitProgress received for the center target, from 0 to 1.
     */
    public float centerTargetWaitProgress;
    /**
     * Set by the success sound's completion listener; the left and right target callbacks do
     * nothing visible until it is true, so side targets appear only after the first success sound
     * has finished.
     */
    boolean anySuccessSoundCompleted;
    boolean centerTargetHasShown;
    /**
     * True while the manager reports the device angle as acceptable;
     * updateStatusMessageWhileInProcess only changes the status text while it is true.
     */
    boolean inProcess;
    boolean isCenterTargetAnimating;
    boolean isCenterTargetShown;
    boolean isCenterVImageAnimating;
    boolean isCenterVImageShown;
    boolean isFailed;
    boolean isLeftTargetAnimating;
    boolean isLeftTargetShown;
    boolean isLeftVImageAnimating;
    boolean isLeftVImageShown;
    boolean isLevelViewAnimating;
    boolean isLevelViewShown;
    /**
     * Set by InitManagerAsync after initManager returns; onResume checks it so a resume does not
     * build a second manager.
     */
    boolean isMangerInitialized;
    boolean isRightTargetAnimating;
    boolean isRightTargetShown;
    boolean isRightVImageAnimating;
    boolean isRightVImageShown;
    /**
     * Plays the success sound; released and set to null by freeManagerAndClearUI and onDestroy.
     */
    MediaPlayer mp;
    
    Vibrator vibrator;
    /**
     * Start empty and are replaced by the intent extras; inferExtras turns a null URL back into an
     * empty string.
     */
    String webServiceURL = "";
    String token = "";
    String caseId = "";
    private float levelCircleIVStartingCenterY;
    private ConstraintLayout levelCL;
    private ImageView levelCircleIV;
    private TextView toastTitleTV;
    private ImageView rightVIV;
    private ImageView centerIV;
    private ImageView leftVIV;
    private ImageView maskIV;
    private ImageView directingArrowLeftIV;
    private ImageView directingArrowToCenterFromLeftIV;
    private ImageView directingArrowRightIV;
    private ImageView directingArrowToCenterFromRightIV;
    private ImageView directingArrowToCenterFromUpIV;
    private ImageView failXIV;
    private ImageView snLivenessMaskStartingProgressImageIV;
    private ImageView levelViewUpArrowIV;
    private ImageView levelViewDownArrowIV;
    private Button doneBtn;
    /**
     * Views that fadeAllArrows fades together when the center target shows or hides; the last
     * entry carries the end action that updates the center flags.
     */
    private List<View> arrowsList;
    private SNCircle snLivenessMaskProgressImage;
    private View underLine;
    private FrameLayout cameraView;
    
    private ConstraintLayout snLivenessRootCL;
    private ConstraintLayout snLivenessToastCL;
    private ConstraintLayout snLivenessInnerCL;
    private ConstraintLayout snLivenessFailDialogCL;
    private ConstraintLayout snLivenessBlackBgCL;
    
    private TextView snSingleButtonFailDialogTitleTV;
    private TextView snSingleButtonFailDialogMessageTV;
    
    private SNBackArrowView snBackArrowLeftSide;
    private SNBackArrowView snBackArrowRightSide;
    private SNArrowDrawer snChosenBackArrow;
    private Button snChosenBackArrowContainerBtn;
    private Button snLivenessLeftSideBackContainerBtn;
    private Button snLivenessRightSideBackContainerBtn;
    
    /**
     * Defaults to false unless the intent has extras; inferExtras then defaults it to true when
     * the key is missing.
     */
    private boolean isSecure;
    private OnLivenessProcessEnd onLivenessProcessEnd;
    /**
     * Visibility applied to the level layout in setLevelCL; 0 is View.VISIBLE.
     */
    private int levelCLVisibilityClientConfig;
    private Bitmap faceBackupImage;
    private SNLivenessManager livenessManager;
    private Bitmap faceImage;
    private boolean saveLogsToFile;
    /**
     * Set when the passive check starts; while true, onAngleChanged no longer brings back the
     * level view or hides the targets.
     */
    private boolean isPassiveProgressCheckRunning;
    private SNAnimatedDrawable snLoader;
    private boolean devMode;
    /**
     * Views faded to alpha 0 during the passive check; null entries are skipped by the loops that
     * read it.
     */
    private Set<View> viewsToFadeUponPassiveCheckStart;
    private SNLivenessUICustomization uiCustomization;
    private SNLivenessEventsListener livenessEventsListener;
    /**
     * Routes each target from onNewProgressAndDirection to its UI callback; a target with no entry
     * is ignored.
     */
    private Map<SNLivenessManager.LIVENESS_TARGET, LivenessProgressAndDirectionCallback> progressAndDirectionCallbacks;
    /**
     * Shared by both back button containers, so the left and right back arrows both cancel the
     * scan.
     */
    private View.OnClickListener cancelSessionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SNLogger.getInstance().i(TAG, "snLivenessLeftSideBackContainerBtn onClick", "Back Button Clicked");
            cancelScan();
        }
    };
    
    /**
     * Center target handler: shows the arrows pointing at the center and fills the mask ring to
     * waitProgress.
     */
    private LivenessProgressAndDirectionCallback processTargetCenterCallback = new LivenessProgressAndDirectionCallback() {
        @Override
        public void onNewData(final float waitProgress) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    centerTargetWaitProgress = waitProgress;
                    showCenterDirectingArrows();
                    updateCenterTargetProgress(waitProgress);
                    centerTargetHasShown = true;
                    // Exactly 1.0 marks the center as held long enough: the loader is dismissed
                    // and the success V, sound and vibration run.
                    if (waitProgress == 1.0f) {
                        snLoader.dismiss();
                        onCenterTargetProgressCompleted();
                    }
                    // isCenterTargetShown is set right away by showCenterDirectingArrows, so the
                    // look-at-center text is shown from the first update onward.
                    if (isCenterTargetShown) {
                        updateStatusMessageWhileInProcess(uiCustomization.getLookAtCenterText());
                    }
                }
            });
        }
        
    };
    
    /**
     * Used only during the passive check: it writes the processing text directly, without the
     * inProcess gate, and moves the ring without showing the arrows.
     */
    private LivenessProgressAndDirectionCallback processPassiveCheckCenterCallback = new LivenessProgressAndDirectionCallback() {
        @Override
        public void onNewData(final float waitProgress) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Sets the text directly rather than through
                    // updateStatusMessageWhileInProcess, so it appears even when inProcess is
                    // false.
                    toastTitleTV.setText(uiCustomization.getProcessingDataText());
                    centerTargetWaitProgress = waitProgress;
                    updateCenterTargetProgress(waitProgress);
                    centerTargetHasShown = true;
                }
            });
        }
        
    };
    
    /**
     * Left target handler; the arrow shows only when neither the center nor the right target is on
     * screen and a success sound has finished.
     */
    private LivenessProgressAndDirectionCallback targetLeftCallback = new LivenessProgressAndDirectionCallback() {
        @Override
        public void onNewData(final float waitProgress) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    
                    // Worked case: after the center succeeds, the center arrows keep
                    // isCenterTargetShown true until their fade-out ends, so left updates arriving
                    // before then show nothing.
                    if (!isCenterTargetShown && !isRightTargetShown && anySuccessSoundCompleted) {
                        showLeftTarget();
                        // If the call that first shows the arrow already reports 1.0,
                        // hideLeftTarget does nothing because the fade-in is still marked
                        // animating, but the sound and vibration still run.
                        if (waitProgress == 1.0f) {
                            hideLeftTarget(true);
                            playSuccessSound();
                            vibratePhone(MIDDLE_DURATION);
                        }
                    }
                    if (isLeftTargetShown) {
                        updateStatusMessageWhileInProcess(uiCustomization.getLookLeftText());
                    }
                    
                }
            });
        }
    };
    /**
     * Mirror of the left handler for the right arrow; it needs the center and left targets to be
     * hidden.
     */
    private LivenessProgressAndDirectionCallback targetRightCallback = new LivenessProgressAndDirectionCallback() {
        @Override
        public void onNewData(final float waitProgress) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isCenterTargetShown && !isLeftTargetShown && anySuccessSoundCompleted) {
                        showRightTarget();
                        if (waitProgress == 1.0f) {
                            hideRightTarget(true);
                            playSuccessSound();
                            vibratePhone(MIDDLE_DURATION);
                        }
                    }
                    if (isRightTargetShown) {
                        updateStatusMessageWhileInProcess(uiCustomization.getLookRightText());
                    }
                    
                }
            });
        }
    };
    /**
     * Gives the process-end handler (OnLivenessProcessEndImpl) access to the views, the result and
     * the finish calls of this activity.
     */
    LivenessPresenter livenessPresenter = new LivenessPresenter() {
        @Override
        public void freeManagerAndClearUI() {
            snLivenessInnerCL.setVisibility(View.INVISIBLE);
            snChosenBackArrow.setVisibility(View.INVISIBLE);
            try {
                livenessManager.free();
                if (mp != null) {
                    mp.release();
                    mp = null;
                }
            } catch (Exception e) {
                SNLogger.getInstance().e(TAG, SNUtils.getCurrentMethodName(), e);
            }
        }
        
        @Override
        public String getSuccessMsg() {
            return uiCustomization.getSessionEndedSuccessfullyText();
        }
        
        @Override
        public TextView getToastTitleTV() {
            return toastTitleTV;
        }
        
        @Override
        public ConstraintLayout getLevelCL() {
            return levelCL;
        }
        
        @Override
        public void setActivityResult(int resultcode, Intent i) {
            setResult(resultcode, i);
        }
        
        @Override
        public void exitActivityWithCancelRational(final SNCancellationRationale rationale) {
            // Returns at once when finishing, so a second exit after finish() does not overwrite
            // the result.
            if(isFinishing())
                return;
            SNLivenessActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent i = new Intent();
                    // The backup image is sent as JPEG bytes at quality 90 and the bitmap is
                    // recycled afterwards, so it must not be drawn again after this call.
                    if (faceBackupImage != null) {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        faceBackupImage.compress(Bitmap.CompressFormat.JPEG, 90, stream);
                        byte[] byteArray = stream.toByteArray();
                        faceBackupImage.recycle();
                        i.putExtra(kSNLIVENESS_BACKUP_IMAGE_BYTE_ARRAY, byteArray);
                    }
                    
                    // The rationale is an enum and travels in the intent as a Serializable extra.
                    i.putExtra(kSNLIVENESS_CANCELLATION_RATIONALE, rationale);
                    setResult(RESULT_CANCELED, i);
                    finish();
                }
            });
        }
        
        @Override
        public void runOnMainUiThread(Runnable runnable) {
            runOnUiThread(runnable);
        }
        
        @Override
        public boolean isFinishing() {
            return SNLivenessActivity.this.isFinishing();
        }
        
        // Stored here so that a later exitActivityWithCancelRational can attach it to the result.
        @Override
        public void setFaceBackupImage(Bitmap bitmap) {
            faceBackupImage = bitmap;
        }
        
        @Override
        public void setIsFailed(boolean f) {
            isFailed = f;
        }
        
        @Override
        public void finishActivity() {
            finish();
        }
        
        @Override
        public void onCenterTargetProgressCompleted() {
            SNLivenessActivity.this.onCenterTargetProgressCompleted();
        }
        
        @Override
        public SNAnimatedDrawable getLoader() {
            return snLoader;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run first: startLogging reads saveLogsToFile, and the setContents helpers read
        // uiCustomization and levelCLVisibilityClientConfig.
        inferExtras();
        startLogging(webServiceURL, token, caseId);
        SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // Runs before any view is bound; on failure the exit runs at once because onCreate is on
        // the UI thread, but onCreate keeps setting up the views after finish() is requested.
        exitIfCameraIsNotAvailable();
        // Binds every view field; the calls below use those fields.
        setContents();
        // The loader stays on screen until the center reaches 1.0 or InitManagerAsync finishes.
        snLoader.show(R.drawable.sn_loader_animated_drawable);
        toastTitleTV.setText(uiCustomization.getTiltDeviceText());
        updateCenterTargetProgress(0);
        // Must come before the manager exists, because onNewProgressAndDirection reads this map.
        configProcessCallbacks();
        initArrowsAndCenterCircleList();
        setOnClickListeners();
        // The player is created once here and reused by every success sound.
        mp = MediaPlayer.create(this, R.raw.sn_liveness_success_sound);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        onLivenessProcessEnd = new OnLivenessProcessEndImpl(livenessPresenter);
        // Reads snChosenBackArrow, which setContents selects, so it has to run after setContents.
        setViewsToFadeUponPassiveCheckStart();
    }
    
    /**
     * When logging to file, a session is started under the case id and an empty URL or token is
     * logged as an error; otherwise the logger is disabled for the session.
     */
    private void startLogging(String url, String token, String caseId) {
        if (saveLogsToFile) {
            SNLogger.getInstance().startSession(caseId);
            SNLogger.getInstance().i(TAG, SNUtils.getCurrentMethodName(), "");
            if (url == null || url.isEmpty()) {
                SNLogger.getInstance().e(TAG, SNUtils.getCurrentMethodName(), "Empty url");
            }
            if (token == null || token.isEmpty()) {
                SNLogger.getInstance().e(TAG, SNUtils.getCurrentMethodName(), "Empty token");
            }
        } else {
            Log.d(TAG, "Lantabex logs will not be saved to external file");
            SNLogger.getInstance().disable();
            SNLogger.getInstance().disable();
        }
    }
    
    /**
     * Every setting except the URL and UI customization defaults is assigned only when the intent has extras.
     * levelCLVisibilityClientConfig otherwise stays 0, which is View.VISIBLE.
     */
    private void inferExtras() {
        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            webServiceURL = extras.getString("SN_KEY_WEB_SERVICE_URL");
            token = extras.getString("SN_KEY_WEB_TOKEN");
            caseId = extras.getString("SN_KEY_WEB_CASE_ID");
            // Missing keys fall back to their defaults: secure true, dev mode false and file
            // logging true.
            isSecure = extras.getBoolean("SN_KEY_WEB_SERVICE_IS_SECURE", true);
            devMode = extras.getBoolean("SN_KEY_DEV_MODE", false);
            saveLogsToFile = extras.getBoolean("SN_KEY_SAVE_LOGS_TO_FILE", true);
            // A parcelable customization replaces the defaults; a null value is replaced by a
            // fresh default object below.
            if (getIntent().hasExtra("SN_KEY_LIVENESS_UI_CUSTOMIZATION")) {
                uiCustomization = extras.getParcelable("SN_KEY_LIVENESS_UI_CUSTOMIZATION");
            }
            if (uiCustomization == null)
                uiCustomization = new SNLivenessUICustomization();
            // The leveler setting is turned into a visibility here; without extras this line is
            // skipped.
            levelCLVisibilityClientConfig = uiCustomization.isShowLevelerUI() ? View.VISIBLE : View.INVISIBLE;
        }
        // Makes sure uiCustomization is never null, since most views and status texts read it.
        if (uiCustomization == null)
            uiCustomization = new SNLivenessUICustomization();
        if (webServiceURL == null)
            webServiceURL = "";
    }
    
    /**
     * One callback per liveness target; waitProgress runs from 0 to 1, where 1 means the target is
     * done.
     */
    private interface LivenessProgressAndDirectionCallback {
        void onNewData(final float waitProgress);
    }
    
    /**
     * Returns the intent's string for key when the key is present, otherwise the given string
     * resource.
     */
    private String inferSessionSingleText(@SNKey String key, @StringRes int defaultStringRes) {
        String defaultText = getResources().getString(defaultStringRes);
        Bundle extras = this.getIntent().getExtras();
        // hasExtra checks the key only, so a key present with a null value returns null and not
        // the default.
        if (extras != null && getIntent().hasExtra(key)) {
            return extras.getString(key);
        }
        return defaultText;
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "");
        // Each resume without a manager starts the cookie fetch, which then chains to
        // InitManagerAsync.
        if (!isMangerInitialized) {
            new FetchCookieAsync(this, webServiceURL).execute();
        }
    }
    
    /**
     * Recalculates the rest position of the level ball after each layout pass.
     */
    private void setLevelCircleSizesObserver() {
        levelCircleIV.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Top offset that centers the ball in its layout, using int division: for a 300 px
                // layout and 41 px ball, 150 − 20 = 130.
                levelCircleIVStartingCenterY = levelCL.getHeight() / 2 -
                    levelCircleIV.getHeight() / 2;
            }
        });
    }
    
    /**
     * Done sits on the fail dialog and ends with LivenessFailed when isFailed is set, otherwise
     * with LivenessTimeout.
     */
    private void setOnClickListeners() {
        View.OnClickListener doneListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SNLogger.getInstance().i(TAG, "onDoneClicked", " Done Button Clicked ");
                livenessPresenter.freeManagerAndClearUI();
                if (isFailed) {
                    livenessPresenter.exitActivityWithCancelRational(SNCancellationRationale.SNCancellationRationaleLivenessFailed);
                } else {
                    livenessPresenter.exitActivityWithCancelRational(SNCancellationRationale.SNCancellationRationaleLivenessTimeout);
                }
            }
        };
        // setOnClickListener makes a view clickable, so setClickable(false) must come after it to
        // keep Done inactive at start.
        doneBtn.setOnClickListener(doneListener);
        // Done ignores taps until something calls setClickable(true) on it.
        doneBtn.setClickable(false);
        // Only the left container is wired here; setBackArrow wires the right one when the right
        // side is chosen.
        snLivenessLeftSideBackContainerBtn.setOnClickListener(cancelSessionListener);
    }
    
    /**
     * The order matters: fadeAllArrows puts its end action on the last entry, the starting
     * progress image.
     */
    private void initArrowsAndCenterCircleList() {
        arrowsList = new ArrayList<>();
        arrowsList.add(directingArrowToCenterFromLeftIV);
        arrowsList.add(directingArrowToCenterFromRightIV);
        arrowsList.add(directingArrowToCenterFromUpIV);
        arrowsList.add(snLivenessMaskProgressImage);
        arrowsList.add(snLivenessMaskStartingProgressImageIV);
    }
    
    /**
     * An open failure is treated as the camera being busy, and the activity exits with the
     * can-not-open-camera rationale.
     */
    private void exitIfCameraIsNotAvailable() {
        if (isCameraUsedByApp()) {
            livenessPresenter.exitActivityWithCancelRational(SNCancellationRationale.SNCancellationRationaleCanNotOpenCamera);
        }
    }
   
    /**
     * Builds the web processor and the manager and links them both ways: the processor sends
     * events to the listener and status to the manager.
     */
    public void initManager() {
        try {
            SNLivenessProcessorWebImpl snLivenessProcessorWeb = new SNLivenessProcessorWebImpl(webServiceURL, token, caseId, isSecure);
            snLivenessProcessorWeb.setUserAgent(SNUtils.getUserAgent(this));
            // init runs before setDevMode, so dev mode is set only after the processor is
            // initialized.
            snLivenessProcessorWeb.init();
            snLivenessProcessorWeb.setDevMode(devMode);
            livenessManager = new SNLivenessManager(snLivenessProcessorWeb);
            // Has to follow the manager's creation, since initLivenessEventsListener registers the
            // listener on livenessManager.
            initLivenessEventsListener();
            snLivenessProcessorWeb.setEventsListener(livenessEventsListener);
            snLivenessProcessorWeb.setOnStatusCallback(livenessManager);
            // Attaches the camera preview to cameraView; this runs on the background thread of
            // InitManagerAsync.
            livenessManager.init(cameraView, this);
        } catch (Exception e) {
            SNLogger.getInstance().e(TAG, SNUtils.getCurrentMethodName(), e);
            livenessPresenter.exitActivityWithCancelRational(SNCancellationRationale.SNCancellationRationaleException);
        }
       
    }
    
    /**
     * Maps each target to its UI callback; the passive check callback is not in the map and is
     * called directly.
     */
    private void configProcessCallbacks() {
        progressAndDirectionCallbacks = new HashMap<>();
        progressAndDirectionCallbacks.put(SNLivenessManager.LIVENESS_TARGET.LIVENESS_TARGET_CENTER, processTargetCenterCallback);
        progressAndDirectionCallbacks.put(SNLivenessManager.LIVENESS_TARGET.LIVENESS_TARGET_LEFT, targetLeftCallback);
        progressAndDirectionCallbacks.put(SNLivenessManager.LIVENESS_TARGET.LIVENESS_TARGET_RIGHT, targetRightCallback);
    }
    
    /**
     * Success feedback for the center target: the V sign, the sound and a 350 ms vibration.
     */
    private void onCenterTargetProgressCompleted() {
        showCenterVTarget();
        playSuccessSound();
        vibratePhone(MIDDLE_DURATION);
    }
    
    /**
     * From API 26 a one-shot VibrationEffect at default amplitude is used, and the older call
     * takes only the duration; a SecurityException from a missing vibrate permission is logged and
     * ignored.
     */
    private void vibratePhone(int duration){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                if(vibrator != null)
                    vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
            } catch (SecurityException e ) {
                SNLogger.getInstance().e(TAG, SNUtils.getCurrentMethodName(), e);
            }
        } else{
            try {
                if(vibrator != null)
                     vibrator.vibrate(duration);
            } catch (SecurityException e ) {
                SNLogger.getInstance().e(TAG, SNUtils.getCurrentMethodName(), e);
            }
        }
    }
    
    /**
     * The completion listener sets anySuccessSoundCompleted, which lets the side targets appear.
     */
    private void playSuccessSound() {
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                anySuccessSoundCompleted = true;
            }
        });
        mp.start();
    }
    
    private void initLivenessEventsListener() {
        livenessEventsListener = new SNLivenessEventsListener() {
            // Runs on the UI thread: frees the manager and returns RESULT_CANCELED with the
            // rationale. The server error case falls through to the connection case, so both put
            // the optional description, and any other rationale returns without it.
            @Override
            public void onProcessEndWithCancellationRationale(final SNCancellationRationale rationale, @Nullable final String optionalErrorDescription) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        livenessPresenter.freeManagerAndClearUI();
                        Intent i = new Intent();
                        i.putExtra(kSNLIVENESS_CANCELLATION_RATIONALE, rationale);
                        switch (rationale) {
                            case SNCancellationRationaleServerError:
                                i.putExtra(kSNLIVENESS_OPTIONAL_ERROR_DESCRIPTION, optionalErrorDescription);
                            case SNCancellationRationaleConnectionError:
                                i.putExtra(kSNLIVENESS_OPTIONAL_ERROR_DESCRIPTION, optionalErrorDescription);
                            default:
                                break;
                        }
                        setResult(RESULT_CANCELED, i);
                        finish();
                    }
                });
            }
            
            // Success, failure, timeout and completion are passed to the OnLivenessProcessEnd
            // handler, which works through livenessPresenter.
            @Override
            public void onProcessSuccess(Bitmap faceImage) {
                onLivenessProcessEnd.onSuccess(faceImage);
            }
            
            @Override
            public void onProcessFail(Bitmap faceBackupImage) {
                onLivenessProcessEnd.onFailed(faceBackupImage);
            }
            
            @Override
            public void onProcessTimeout(Bitmap defectiveBackupImage) {
                
                onLivenessProcessEnd.onTimeout(defectiveBackupImage);
            }
            
            @Override
            public void onProcessCompleted() {
                onLivenessProcessEnd.onCompletion();
            }
            
            @Override
            public void onProcessError(SNLivenessManager.SNLIVENESS_ERROR error) {
                handelErrorMessage(error);
            }
            
            // Every progress update marks the angle as acceptable, swaps the align-face text for
            // its ongoing form, and passes waitProgress to the target's callback; the progress
            // argument is not used.
            @Override
            public void onNewProgressAndDirection(SNLivenessManager.LIVENESS_TARGET target, float progress, float waitProgress) {
                inProcess = true;
                uiCustomization.setInitialAlignFaceText(uiCustomization.getOngoingAlignFaceText());
                LivenessProgressAndDirectionCallback livenessProgressAndDirectionCallback = progressAndDirectionCallbacks.get(target);
                if (livenessProgressAndDirectionCallback != null) {
                    livenessProgressAndDirectionCallback.onNewData(waitProgress);
                }
            }
            
            // Moves the level ball on every angle update. An acceptable angle hides the leveler;
            // an unacceptable one shows it and hides every target, unless the passive check is
            // running.
            @Override
            public void onAngleChanged(boolean isInProgress, double nateGravityZAccuracy) {
                updateLevelCircleYPositionAndColor(nateGravityZAccuracy);
                if (isInProgress) {
                    hideLevelView();
                } else {
                    if (!isPassiveProgressCheckRunning) {
                        showLevelView(nateGravityZAccuracy);
                        // inProcess still holds the previous value here, so the tilt text is shown
                        // only when the angle has just become bad.
                        if (inProcess) {
                            toastTitleTV.setText(uiCustomization.getTiltDeviceText());
                        }
                        hideArrowsDirectingToCenter();
                        hideLeftTarget(false);
                        hideRightTarget(false);
                    }
                }
                // Set last, so the branch above can tell a change from a repeated bad angle.
                inProcess = isInProgress;
            }
            
            // Sensors are unregistered at once, so no angle updates move the leveler or targets
            // during the passive check.
            @Override
            public void onPassiveCheckProgress(final float passiveCheckProgress) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (livenessManager != null) {
                            livenessManager.unregisterSensorManager();
                        }
                        processPassiveCheckCenterCallback.onNewData(passiveCheckProgress);
                        // Fades the listed views again on each progress update, in case the fade
                        // posted by onStartPassiveCheck has not run yet.
                        for (View viewsToFadeUponPassiveCheckStart : viewsToFadeUponPassiveCheckStart) {
                            if (viewsToFadeUponPassiveCheckStart != null) {
                                setViewAlpha(viewsToFadeUponPassiveCheckStart, 0);
                            }
                        }
                        // Hides the back button container, so the back arrow cannot be tapped
                        // during the passive check.
                        snChosenBackArrowContainerBtn.setVisibility(View.INVISIBLE);
                    }
                });
                
            }
            
            @Override
            public void onStartPassiveCheck() {
                // Set first, so angle updates that arrive later leave the leveler hidden.
                isPassiveProgressCheckRunning = true;
                updateCenterTargetProgress(0);
                // The black background is made opaque at once; the other views fade out after a
                // 300 ms delay.
                snLivenessBlackBgCL.setAlpha(1);
                snLoader.show(R.drawable.sn_loader_animated_drawable);
                updateStatusMessageWhileInProcess(uiCustomization.getProcessingDataText());
                // new Handler() binds to the looper of the calling thread, so the fade runs on
                // whatever thread called onStartPassiveCheck.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        for (View viewsToFadeUponPassiveCheckStart : viewsToFadeUponPassiveCheckStart) {
                            if (viewsToFadeUponPassiveCheckStart != null) {
                                setViewAlpha(viewsToFadeUponPassiveCheckStart, 0);
                            }
                        }
                    }
                }, 300);
            }
        };
        livenessManager.setLivenessEventsListener(livenessEventsListener);
    }
    
    /**
     * Must run after setContents, because the set holds the bound views, including the chosen back
     * arrow.
     */
    private void setViewsToFadeUponPassiveCheckStart() {
        viewsToFadeUponPassiveCheckStart = new HashSet<>();
        viewsToFadeUponPassiveCheckStart.add(cameraView);
        viewsToFadeUponPassiveCheckStart.add(maskIV);
        viewsToFadeUponPassiveCheckStart.add(directingArrowToCenterFromUpIV);
        viewsToFadeUponPassiveCheckStart.add(directingArrowToCenterFromLeftIV);
        viewsToFadeUponPassiveCheckStart.add(directingArrowToCenterFromRightIV);
        viewsToFadeUponPassiveCheckStart.add(directingArrowLeftIV);
        viewsToFadeUponPassiveCheckStart.add(directingArrowRightIV);
        viewsToFadeUponPassiveCheckStart.add(levelCircleIV);
        viewsToFadeUponPassiveCheckStart.add(snLivenessMaskStartingProgressImageIV);
        viewsToFadeUponPassiveCheckStart.add(snLivenessMaskProgressImage);
        viewsToFadeUponPassiveCheckStart.add(levelViewUpArrowIV);
        viewsToFadeUponPassiveCheckStart.add(levelViewDownArrowIV);
        viewsToFadeUponPassiveCheckStart.add(levelCL);
        // Whichever back arrow setBackArrow chose; only that side fades during the passive check.
        viewsToFadeUponPassiveCheckStart.add(snChosenBackArrow.getView());
    }
    
    /**
     * Turns face detection errors into status text through updateStatusMessageWhileInProcess, so
     * they show only while inProcess is true; any error not matched by a case is ignored.
     */
    private void handelErrorMessage(SNLivenessManager.SNLIVENESS_ERROR errorCode) {
        switch (errorCode) {
            case SNLIVENESS_ERROR_ALIGN_FACE:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (inProcess) {
                            updateStatusMessageWhileInProcess(uiCustomization.getInitialAlignFaceText());
                        }
                    }
                });
                break;
            case SNLIVENESS_ERROR_FACE_TOO_SMALL:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateStatusMessageWhileInProcess(uiCustomization.getComeCloserText());
                    }
                });
                break;
            case SNLIVENESS_ERROR_FACE_TOO_LARGE:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateStatusMessageWhileInProcess(uiCustomization.getGetFurtherText());
                    }
                });
                break;
            // Shows the same come-closer text as a face that is too small.
            case SNLIVENESS_ERROR_FACE_TOO_FAR_FROM_CENTER:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateStatusMessageWhileInProcess(uiCustomization.getComeCloserText());
                    }
                });
                break;
            case SNLIVENESS_ERROR_TOO_MANY_FACES:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateStatusMessageWhileInProcess(uiCustomization.getMultipleFacesFoundText());
                    }
                });
                break;
            // The only error that ends the session, with the can-not-open-camera rationale.
            case SNLIVENESS_ERROR_CAMERA:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        livenessPresenter.exitActivityWithCancelRational(SNCancellationRationale.SNCancellationRationaleCanNotOpenCamera);
                    }
                });
                break;
        }
    }
    
    /**
     * Builds the manager off the UI thread, then starts the session or exits in onPostExecute.
     */
    static class InitManagerAsync extends AsyncTask<Void, Void, Void> {

        /**
         * Static, so it is shared by every instance; it keeps two tasks, such as those from quick
         * resumes, from running initManager at the same time.
         */
        static final ReentrantLock locker = new ReentrantLock();
        private final WeakReference<SNLivenessActivity> activity;
        
        InitManagerAsync(SNLivenessActivity activity) {
            this.activity = new WeakReference<>(activity);
        }
        
        /**
         * Dismisses the loader and starts the session only while the activity is at least STARTED;
         * otherwise it exits with the app-goes-to-background rationale.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            SNLivenessActivity a = activity.get();
            if (a == null)
                return;
            a.snLoader.dismiss();
            // Covers a stop or finish that happened while doInBackground was running.
            if (a.isFinishing() || !a.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                a.livenessPresenter.freeManagerAndClearUI();
                a.livenessPresenter.exitActivityWithCancelRational(SNCancellationRationale.SNCancellationRationaleAppGoesToBackground);
                return;
            }
            a.startLivenessProcess();
        }
        
        /**
         * The flag is checked before the lock and again after it, so a task that waited for the
         * lock does not build a second manager.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            if (activity.get().isMangerInitialized) // check to avoid init manager multiple times
                return null;

            try {
                // Waits at most 20 ms for the lock; if it is not acquired, initialization is
                // skipped in this task.
                if( locker.tryLock(20, TimeUnit.MILLISECONDS) && ! activity.get().isMangerInitialized ){
                    activity.get().initManager();
                    activity.get().isMangerInitialized = true;
                }
            } catch (InterruptedException e) {
                SNLogger.getInstance().e(TAG, SNUtils.getCurrentMethodName(), e);
            } catch (Exception e) {
                SNLogger.getInstance().e(TAG, SNUtils.getCurrentMethodName(), e);
            }finally {
                // tryLock may have failed, so only release a lock actually held
                if (locker.isHeldByCurrentThread()) {
                    locker.unlock();
                }
            }



            return null;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
    
    /**
     * The helpers run in order: setBackArrow reads the buttons set by setButtons, and setTextViews
     * reads the font from uiCustomization.
     */
    private void setContents() {
        setContentView(R.layout.sn_activity_liveness);
        ViewCompat.setLayoutDirection(findViewById(R.id.snLivenessRootCL),
            ViewCompat.LAYOUT_DIRECTION_LTR);
        cameraView = findViewById(R.id.snLivenessCameraFL);
        snLoader = findViewById(R.id.snLoaderAnimatedDrawable);
        snBackArrowLeftSide = findViewById(R.id.snBackArrowLeftSide);
        snBackArrowRightSide = findViewById(R.id.snBackArrowRightSide);
        // Binds the level layout and applies levelCLVisibilityClientConfig from inferExtras.
        setConstraintLayouts();
        setProcessFailureViews();
        setProgressCircle();
        setButtons();
        // Must follow setButtons, because it picks a container button from those fields.
        setBackArrow();
        // The toast title uses the customization font when it has one, otherwise the bundled asset
        // font.
        setTextViews();
        setImageViews();
        setToastMessagesLayout();
    }
    
    /**
     * The left side is the default; the right side is used only when the customization asks for
     * SNSide.RIGHT.
     */
    private void setBackArrow() {
        snChosenBackArrow = snBackArrowLeftSide;// set left as default
        snChosenBackArrowContainerBtn = snLivenessLeftSideBackContainerBtn; //set left as default
        if (uiCustomization.getBackArrowSide() == SNSide.RIGHT){
            setBackArrowToRightSide();
        }
        // The drawer is told its side so that it can draw for that side.
        snChosenBackArrow.setSide(uiCustomization.getBackArrowSide());
        snChosenBackArrow.invalidate();
    }
    
    /**
     * Switches the chosen arrow and container to the right side, wires the cancel listener, and
     * hides both left views.
     */
    public void setBackArrowToRightSide() {
        snChosenBackArrowContainerBtn = snLivenessRightSideBackContainerBtn;
        // After the assignment above, this checks the right container button, which is then made
        // visible.
        if (snChosenBackArrowContainerBtn != null) {
            snLivenessRightSideBackContainerBtn.setVisibility(View.VISIBLE);
            snLivenessRightSideBackContainerBtn.setOnClickListener(cancelSessionListener);
        }
        if (snBackArrowRightSide != null) {
            snChosenBackArrow = snBackArrowRightSide;
            snBackArrowRightSide.setVisibility(View.VISIBLE);
        }
        if (snBackArrowLeftSide != null) {
            snBackArrowLeftSide.setVisibility(View.INVISIBLE);
            snLivenessLeftSideBackContainerBtn.setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * Binds the status text view and the fail dialog texts, and sets the status font.
     */
    private void setTextViews() {
        toastTitleTV = findViewById(R.id.snLivenessToastTV);
        setFontResInTV(uiCustomization.getFont(), "fonts/Assistant-SemiBold.ttf", toastTitleTV);
        snSingleButtonFailDialogMessageTV = findViewById(R.id.snSingleButtonFailDialogMessageTV);
        snSingleButtonFailDialogTitleTV = findViewById(R.id.snSingleButtonFailDialogTitleTV);
    }
    
    private void setConstraintLayouts() {
        snLivenessRootCL = findViewById(R.id.snLivenessRootCL);
        snLivenessInnerCL = findViewById(R.id.snLivenessInnerCL);
        snLivenessFailDialogCL = findViewById(R.id.snLivenessFailDialogCL);
        snLivenessToastCL = findViewById(R.id.snLivenessToastCL);
        snLivenessBlackBgCL = findViewById(R.id.snLivenessBlackBgCL);
        setLevelCL();
    }
    
    private void setToastMessagesLayout() {
        underLine = findViewById(R.id.snUnderlineIV);
    }
    
    private void setProcessFailureViews() {
        failXIV = findViewById(R.id.snLivenessFailXIV);
    }
    
    private void setImageViews() {
        levelViewUpArrowIV = findViewById(R.id.snLivenessLevelPointingUpArrow);
        levelViewDownArrowIV = findViewById(R.id.snLivenessLevelPointingDownArrow);
        snLivenessMaskStartingProgressImageIV = findViewById(R.id.snLivenessMaskStartingProgressImage);
        maskIV = findViewById(R.id.snLivenessMaskView);
        snLoader = findViewById(R.id.snLoaderAnimatedDrawable);
        setSuccessVSymbols();
        setDirectingArrows();
    }
    
    private void setButtons() {
        snLivenessLeftSideBackContainerBtn = findViewById(R.id.snLivenessLeftSideBackContainerBtn);
        snLivenessRightSideBackContainerBtn =  findViewById(R.id.snLivenessRightSideBackContainerBtn);
        doneBtn = findViewById(R.id.snSingleButtonDialogFailConfirmBtn);
    }
    
    private void setSuccessVSymbols() {
        rightVIV = findViewById(R.id.snLivenessRightSuccessIV);
        centerIV = findViewById(R.id.snLivenessCenterSuccessIV);
        leftVIV = findViewById(R.id.snLivenessLeftSuccessIV);
    }
    
    /**
     * Binds the circular progress ring around the mask.
     */
    private void setProgressCircle() {
        snLivenessMaskProgressImage = findViewById(R.id.snLivenessMaskProgressImage);
        // Paint alpha is on the 0 to 255 scale, so 155 draws the ring partly see-through.
        snLivenessMaskProgressImage.setPaintAlpha(155);
    }
    
    private void setDirectingArrows() {
        directingArrowLeftIV = findViewById(R.id.snLivenessDirectingArrowLeftIV);
        directingArrowRightIV = findViewById(R.id.snLivenessDirectingArrowRightIV);
        directingArrowToCenterFromLeftIV = findViewById(R.id.snDirectingArrowToCenterFromLeftIV);
        directingArrowToCenterFromRightIV = findViewById(R.id.snDirectingArrowToCenterFromRightIV);
        directingArrowToCenterFromUpIV = findViewById(R.id.snDirectingArrowToCenterFromUpIV);
    }
    
    /**
     * Binds the level layout and ball, applies the visibility set in inferExtras, and starts the
     * layout observer for the ball.
     */
    private void setLevelCL() {
        levelCL = this.findViewById(R.id.snLivenessLevelCL);
        levelCircleIV = findViewById(R.id.snLivenessLevelMovingCircleIV);
        levelCL.setVisibility(levelCLVisibilityClientConfig);
        setLevelCircleSizesObserver();
    }
    
    /**
     * Runs on the UI thread from InitManagerAsync; if start throws, the activity exits with the
     * exception rationale.
     */
    void startLivenessProcess() {
        try {
            // The left back button is enabled here, once the session is starting.
            snLivenessLeftSideBackContainerBtn.setEnabled(true);
            livenessManager.start();
        } catch (Exception e) {
            SNLogger.getInstance().e(TAG, SNUtils.getCurrentMethodName(), e);
            livenessPresenter.exitActivityWithCancelRational(SNCancellationRationale.SNCancellationRationaleException);
        }
    }
    
    /**
     * Leaving the screen ends the session: unless it is already finishing, the manager is freed
     * and the result is set to the app-goes-to-background rationale.
     */
    @Override
    protected void onStop() {
        super.onStop();
        snLoader.dismiss();
        if (livenessManager != null) {
            try {
                // Skipped when already finishing, so an exit already under way is not replaced.
                if (!isFinishing()) {
                    livenessPresenter.freeManagerAndClearUI();
                    livenessPresenter.exitActivityWithCancelRational(SNCancellationRationale.SNCancellationRationaleAppGoesToBackground);
                }
            } catch (Exception e) {
                SNLogger.getInstance().e(TAG, SNUtils.getCurrentMethodName(), e);
                // Cleared only on failure, so later calls skip a manager left in an unknown state.
                livenessManager = null;
            }
        }
        
    }
    
    /**
     * Releases the player in case freeManagerAndClearUI did not run.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mp != null) {
            mp.release();
            mp = null;
        }
    }
    
    /**
     * Fade with SHORT_FADE_DURATION and no end action, used where no flag has to change when the
     * fade ends.
     */
    private void setViewAlpha(View view, int alpha) {
        view.animate().alpha(alpha).setDuration(SHORT_FADE_DURATION);
    }

    /**
     * Fade whose end action clears the flags; withEndAction runs on the UI thread when the fade
     * finishes.
     */
    private void setViewAlpha(View view, int alpha, int duration, Runnable action) {
        view.animate().alpha(alpha).setDuration(duration).withEndAction(action).start();
    }
    
    /**
     * Asks the manager to cancel; the result is then set by the manager's events. If the call
     * throws, including when no manager exists yet, the activity returns the exception rationale
     * and the exception text.
     */
    public void cancelScan() {
        try {
            livenessManager.cancelScan();
        } catch (Exception e) {
            SNLogger.getInstance().e(TAG, SNUtils.getCurrentMethodName(), e);
            Intent i = new Intent();
            i.putExtra(kSNLIVENESS_CANCELLATION_RATIONALE, SNCancellationRationale.SNCancellationRationaleException);
            i.putExtra(kSNLIVENESS_EXCEPTION_STRING, e.toString());
            setResult(RESULT_CANCELED, i);
            finish();
        }
    }
    
    /**
     * Tests the camera by opening it with the old Camera API and releasing it at once; a
     * RuntimeException from open returns true.
     */
    private boolean isCameraUsedByApp() {
        Camera camera = null;
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            SNLogger.getInstance().e(TAG, SNUtils.getCurrentMethodName(), e);
            return true;
        } finally {
            // Releases in finally so the probe never keeps the camera that the manager opens
            // later.
            if (camera != null) {
                camera.release();
            }
        }
        return false;
    }
    
    /**
     * Back cancels the scan instead of the default finish, so a rationale is returned.
     */
    @Override
    public void onBackPressed() {
        cancelScan();
    }
    
    /**
     * The first call fades the level layout in; later calls while it is shown or fading only
     * switch the up and down arrows.
     */
    private void showLevelView(final double nateGravityZAccuracy) {
        // The shown flag is set at the start of the fade, so calls during the fade-in go to the
        // else branch.
        if (!isLevelViewShown && !isLevelViewAnimating) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isLevelViewAnimating = true;
                    isLevelViewShown = true;
                    setViewAlpha(levelCL, 1, LONG_FADE_DURATION,
                        new Runnable() {
                            @Override
                            public void run() {
                                isLevelViewAnimating = false;
                            }
                        });
                }
            });
        } else {
            showLevelViewDirectingArrow(nateGravityZAccuracy);
        }
    }
    
    /**
     * A positive reading shows the up arrow; zero or a negative reading shows the down arrow.
     */
    private void showLevelViewDirectingArrow(double nateGravityZAccuracy) {
        if (nateGravityZAccuracy > 0) {
            levelViewUpArrowIV.setVisibility(View.VISIBLE);
            levelViewDownArrowIV.setVisibility(View.INVISIBLE);
            return;
        }
        levelViewDownArrowIV.setVisibility(View.VISIBLE);
        levelViewUpArrowIV.setVisibility(View.INVISIBLE);
    }
    
    /**
     * isLevelViewShown stays true until the fade-out ends, so showLevelView still only switches
     * arrows during the fade.
     */
    private void hideLevelView() {
        if (isLevelViewShown && !isLevelViewAnimating) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isLevelViewAnimating = true;
                    setViewAlpha(levelCL, 0, LONG_FADE_DURATION,
                        new Runnable() {
                            @Override
                            public void run() {
                                isLevelViewAnimating = false;
                                isLevelViewShown = false;
                            }
                        });
                }
            });
        }
        
    }
    
    /**
     * Colours the ball from the manager's good-angle counter and moves it along Y in proportion to
     * the gravity reading.
     */
    private void updateLevelCircleYPositionAndColor(final double nateGravityZAccuracy) {
        // 75 dp in pixels is the offset for a reading of 1.0; at 320 dpi this is 150 px.
        final double targetToCenterAxisLength = convertDpToPixel(75);
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               // Skipped once the manager is gone, for example after onStop cleared it on failure.
               if(livenessManager != null) {
                   Drawable circleColor;
                   if (livenessManager.getAngleGoodCounter()) {
                       circleColor = getResources().getDrawable(R.drawable.sn_liveness_level_ball_good);

                   } else {
                       circleColor = getResources().getDrawable(R.drawable.sn_liveness_level_ball_bad);
                   }
                   levelCircleIV.setImageDrawable(circleColor);
                   levelCircleIV.setVisibility(View.VISIBLE);
                   // Worked case: a rest offset of 130 px and a reading of −0.5 at 150 px give
                   // setY(55), so the ball moves up.
                   float newCircleCenter = (float) (levelCircleIVStartingCenterY + nateGravityZAccuracy * targetToCenterAxisLength);
                   levelCircleIV.setY(newCircleCenter);
               }
            }
        });
    }
    
    /**
     * Converts dp to pixels using the screen density in dots per inch.
     */
    private float convertDpToPixel(float dp) {
        
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // 160 dpi is the baseline density: 75 dp at 480 dpi gives 75 × 3 = 225 px.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }
    
    /**
     * Posts the text change, and it applies only while inProcess is true and the success text is
     * not already shown, so the success message is never replaced.
     */
    private void updateStatusMessageWhileInProcess(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (inProcess &&
                    !toastTitleTV.getText().equals(uiCustomization.getSessionEndedSuccessfullyText())) {
                    toastTitleTV.setText(message);
                }
            }
        });
        
    }
    
    /**
     * Fades in the left arrow; the shown flag is set before the fade, so the side callbacks see it
     * at once.
     */
    private void showLeftTarget() {
        if (!isLeftTargetShown && !isLeftTargetAnimating) {
            isLeftTargetShown = true;
            isLeftTargetAnimating = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setViewAlpha(directingArrowLeftIV, 1, SHORT_FADE_DURATION,
                        new Runnable() {
                            @Override
                            public void run() {
                                isLeftTargetAnimating = false;
                            }
                        });
                }
            });
        }
    }
    
    /**
     * Fades out the left arrow; with withSuccessSign, the left V blinks once the arrow is hidden.
     */
    private void hideLeftTarget(final boolean withSuccessSign) {
        if (isLeftTargetShown && !isLeftTargetAnimating) {
            isLeftTargetAnimating = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setViewAlpha(directingArrowLeftIV, 0, SHORT_FADE_DURATION,
                        new Runnable() {
                            @Override
                            public void run() {
                                isLeftTargetAnimating = false;
                                isLeftTargetShown = false;
                                // The V blink waits for the fade end so the arrow and the V are
                                // not shown together.
                                if (withSuccessSign)
                                    blinkLeftVImage();
                            }
                        });
                }
            });
        }
    }
    
    /**
     * Mirror of showLeftTarget for the right arrow.
     */
    private void showRightTarget() {
        if (!isRightTargetShown && !isRightTargetAnimating) {
            isRightTargetShown = true;
            isRightTargetAnimating = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setViewAlpha(directingArrowRightIV, 1, SHORT_FADE_DURATION,
                        new Runnable() {
                            @Override
                            public void run() {
                                isRightTargetAnimating = false;
                            }
                        });
                }
            });
        }
    }
    
    /**
     * Mirror of hideLeftTarget; the right V blinks after the fade when asked.
     */
    private void hideRightTarget(final boolean withSuccessSign) {
        if (isRightTargetShown && !isRightTargetAnimating) {
            isRightTargetAnimating = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setViewAlpha(directingArrowRightIV, 0, SHORT_FADE_DURATION,
                        new Runnable() {
                            @Override
                            public void run() {
                                isRightTargetAnimating = false;
                                isRightTargetShown = false;
                                if (withSuccessSign)
                                    blinkRightVImage();
                            }
                        });
                }
            });
        }
    }
    
    /**
     * Fades the right V in and then out, 500 ms each, so one blink takes about a second; calls
     * during a blink are ignored.
     */
    private void blinkRightVImage() {
        if (!isRightVImageShown && !isRightVImageAnimating) {
            isRightVImageShown = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isRightVImageAnimating = true;
                    setViewAlpha(rightVIV, 1, LONG_FADE_DURATION,
                        new Runnable() {
                            @Override
                            public void run() {
                                setViewAlpha(rightVIV, 0, LONG_FADE_DURATION,
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            isRightVImageAnimating = false;
                                            isRightVImageShown = false;
                                        }
                                    });
                            }
                        });
                }
            });
        }
    }
    
    /**
     * Same blink as blinkRightVImage, on the left V.
     */
    private void blinkLeftVImage() {
        if (!isLeftVImageShown && !isLeftVImageAnimating) {
            isLeftVImageShown = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isLeftVImageAnimating = true;
                    setViewAlpha(leftVIV, 1, LONG_FADE_DURATION,
                        new Runnable() {
                            @Override
                            public void run() {
                                setViewAlpha(leftVIV, 0, LONG_FADE_DURATION,
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            isLeftVImageAnimating = false;
                                            isLeftVImageShown = false;
                                        }
                                    });
                            }
                        });
                }
            });
        }
    }
    
    /**
     * Sets both center flags at once and fades in every view in arrowsList; the last view's end
     * action clears the animating flag.
     */
    private void showCenterDirectingArrows() {
        if (!isCenterTargetShown && !isCenterTargetAnimating) {
            isCenterTargetShown = true;
            isCenterTargetAnimating = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fadeAllArrows(1, true);
                }
            });
        }
    }
    
    /**
     * Fades the center views out; isCenterTargetShown stays true until that fade ends.
     */
    private void hideArrowsDirectingToCenter() {
        if (isCenterTargetShown && !isCenterTargetAnimating) {
            isCenterTargetAnimating = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fadeAllArrows(0, false);
                }
            });
        }
    }
    
    /**
     * Each view but the last gets a plain short fade; only the last carries the end action, so the
     * flags change when the fades end together.
     */
    private void fadeAllArrows(final int alpha, final boolean isCenterTargetShown) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < arrowsList.size(); i++) {
                    // Worked case: arrowsList holds 5 views, so indexes 0 to 3 get a plain fade
                    // and index 4 gets the end action.
                    if (i == arrowsList.size() - 1) {
                        setViewAlpha(arrowsList.get(i), alpha, SHORT_FADE_DURATION,
                            new Runnable() {
                                @Override
                                public void run() {
                                    // The parameter hides the field, so the field is written
                                    // through SNLivenessActivity.this.
                                    SNLivenessActivity.this.isCenterTargetShown = isCenterTargetShown;
                                    isCenterTargetAnimating = false;
                                }
                            });
                        break;
                    } else {
                        setViewAlpha(arrowsList.get(i), alpha);
                    }
                }
            }
        });
    }
    
    /**
     * Center success sequence: the V fades in, then hideCenterTarget fades it out and hides the
     * arrows pointing at the center.
     */
    private void showCenterVTarget() {
        if (!isCenterVImageShown && !isCenterVImageAnimating) {
            isCenterVImageShown = true;
            isCenterVImageAnimating = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    
                    setViewAlpha(centerIV, 1, LONG_FADE_DURATION,
                        new Runnable() {
                            @Override
                            public void run() {
                                isCenterVImageAnimating = false;
                                // The animating flag is cleared first because hideCenterTarget
                                // acts only when it is false.
                                hideCenterTarget();
                            }
                        });
                }
            });
        }
    }
    
    /**
     * Fades out the center V; at the end it sets the V drawable again and hides the center arrows,
     * which lets the side targets show.
     */
    private void hideCenterTarget() {
        if (isCenterVImageShown && !isCenterVImageAnimating) {
            isCenterVImageAnimating = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setViewAlpha(centerIV, 0, LONG_FADE_DURATION,
                        new Runnable() {
                            @Override
                            public void run() {
                                isCenterVImageAnimating = false;
                                isCenterVImageShown = false;
                                // Sets the V drawable on centerIV, so the next center success
                                // shows the same image.
                                centerIV.setImageDrawable(getResources().getDrawable(R.drawable.sn_correct_direction_looking_success_v));
                                hideArrowsDirectingToCenter();
                            }
                        });
                }
            });
        }
    }
    
    /**
     * Sets the mask ring fill from 0 to 1 on the UI thread and redraws it.
     */
    private void updateCenterTargetProgress(final float progress) {
        SNLivenessActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                snLivenessMaskProgressImage.setPercentage(progress);
                snLivenessMaskProgressImage.invalidate();
            }
        });
    }
    
    /**
     * True when a service URL was given; inferExtras ensures the URL is never null.
     */
    public boolean isWebService() {
        return webServiceURL != null && !webServiceURL.isEmpty();
    }
    
    /**
     * Returns true only when the font resource was applied; a positive text size is applied even
     * if loading the font then fails.
     */
    private boolean setFontResInTV(SNFont font, @NonNull TextView tv) {
        if (font == null)
            return false;
        int textSize = font.getTextSize();
        // A size of 0 or less leaves the layout's text size unchanged.
        if (textSize > 0) {
            tv.setTextSize(textSize);
        }
        int fontFaceRes = font.getFontRes();
        // A resource id of 0 means no font resource, so the method returns false and the caller
        // uses the asset font.
        if (fontFaceRes != 0) {
            try {
                Typeface newFont = ResourcesCompat.getFont(this, fontFaceRes);
                SNUtils.setFontInTv(newFont, tv);
                return true;
            } catch (RuntimeException e) {
                e.printStackTrace();
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }
    
    /**
     * Tries the customization font first and loads the font at assetPath only when that returns
     * false.
     */
    private void setFontResInTV(SNFont font, String assetPath, @NonNull TextView tv) {
        if (!setFontResInTV(font, tv)) {
            SNUtils.setFontInTv(assetPath, tv, getAssets());
        }
    }
    
    /**
     * Fetches the server cookie in the background and adds it to the process-wide cookie store
     * before the manager is created.
     */
    static class FetchCookieAsync extends AsyncTask<Void, Void, Void> {
        
        private final WeakReference<SNLivenessActivity> activity;
        private final String url;
        
        FetchCookieAsync(SNLivenessActivity activity, String url) {
            this.activity = new WeakReference<>(activity);
            this.url = url;
        }
        
        /**
         * Does not start InitManagerAsync if the activity is gone or finishing, so no manager is
         * built for a closing screen.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            SNLivenessActivity a = activity.get();
            // The weak reference lets the activity be collected while the fetch runs; a null here
            // means it was.
            if (a == null || a.isFinishing())
                return;
            SNLogger.getInstance().i(FetchCookieAsync.class.getName(), "onPostExecute", "initializing manager ");
            new SNLivenessActivity.InitManagerAsync(a).execute();
        }
        
        /**
         * The fetched header is split into cookies and each is stored under the service URL, so
         * later java.net requests in this process can send them back.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "fetching server sticky cookie ");
            String theCookie = new SNUrlHeaderCookieFetcher().fetch(url);
            // The log shows only whether a cookie arrived and never its value.
            SNLogger.getInstance().d(FetchCookieAsync.class.getName(), "doInBackground", "cookie: " + (theCookie == null ? "none" : "***"));
            // A null or empty header leaves the cookie store as it was.
            if (theCookie != null && !theCookie.isEmpty()) {
                List<HttpCookie> cookies = HttpCookie.parse(theCookie);
                // Installs a CookieManager that accepts every cookie only when no process-wide
                // handler is set, so an existing handler is kept.
                if (CookieManager.getDefault() == null)
                    CookieHandler.setDefault(new java.net.CookieManager(null, CookiePolicy.ACCEPT_ALL));
                // Each cookie is added on its own; a bad URL, or a default handler that is not a
                // CookieManager, makes that add throw, and it is logged as a warning.
                for (HttpCookie cookie : cookies) {
                    try {
                        ((java.net.CookieManager) CookieManager.getDefault()).getCookieStore().add(new java.net.URL(url).toURI(), cookie);
                    } catch (Exception e) {
                        SNLogger.getInstance().w(TAG, SNUtils.getCurrentMethodName(), "FetchCookieAsync: Exception" + e.toString());
                    }
                }
            }
            return null;
        }
    }
    
    @Keep
    public enum SNCancellationRationale {
        SNCancellationRationaleUserCanceled,
        SNCancellationRationaleLivenessFailed,
        SNCancellationRationaleLivenessTimeout,
        SNCancellationRationaleException,
        SNCancellationRationaleCanNotOpenCamera,
        SNCancellationRationaleAppGoesToBackground,
        SNCancellationRationaleConnectionError,
        SNCancellationRationaleServerError
    }
}
