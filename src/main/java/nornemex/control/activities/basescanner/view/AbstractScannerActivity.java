/*
 * Base activity that runs a camera scan session through an `SNSessionManager` and returns its
 * outcome to the calling activity as an activity result. `onCreate` inflates the layout, finds the
 * views and registers a screen-off receiver. A subclass must then call `init` with a session
 * manager, which checks the camera, attaches the scan listener and styles the views from intent
 * extras; when `clientUrl` is set, it also starts a background chain that fetches a cookie,
 * initializes the manager and calls `startScan`. Listener callbacks, back presses, `onStop` and
 * screen-off all end in one of the exit methods, which set the result and finish. Flags such as
 * `scanHasStatus`, `backButtonPressed`, `freeManagerCalled` and `isExitActivityCalled` keep
 * repeated events from acting twice.
 */
package nornemex.control.activities.basescanner.view;

import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.core.view.ViewCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

import nornemex.control.models.SNDimensionsRatio;
import nornemex.control.models.SNHybridOCRAbortReason;
import nornemex.control.views.animateddrawable.SNAnimatedDrawable;
import nornemex.control.views.scanframe.SNOCRCardDetectionView;
import nornemex.control.views.scanframe.SNOCRScanFrameView;
import nornemex.control.views.snbackbutton.SNBackButton;
import nornemex.control.views.snbackbutton.SNBackButtonDrawer;
import nornemex.control.views.snloader.SNLoaderFragment;
import nornemex.control.views.snloader.SNProgressBar;
import nornemex.hybridocr.R;
import nornemex.ocr.common.SNLogger;
import nornemex.ocr.common.SNScanListener;
import nornemex.ocr.common.SNSessionManager;
import nornemex.ocr.common.SNUtils;
import nornemex.ocr.hybridocr.SNHybridOCRUICustomization;
import nornemex.ocr.hybridocr.network.SNUrlHeaderCookieFetcher;
import nornemex.ocr.snscanresults.SNScanObserversManager;

/**
 * Base class for scan activities.
 */
public abstract class AbstractScannerActivity extends FragmentActivity implements ScannerView {
    /**
     * Log tag for every logger call in this class, including those made from the nested tasks.
     */
    private static final String TAG = AbstractScannerActivity.class.getName();
    /**
     * Fade time in milliseconds, shared by the instruction text fades and the landscape-overlay
     * fade-out.
     */
    public static final long FADE_ANIMATION_DURATION = 500L;
    protected ConstraintLayout scanRootConstraintLayout;
    /**
     * Set to true when the listener reports an outcome, or when `init` or `initManager` fails;
     * `stopSession` reads it to choose between aborting with `AppGoesToBackground` and plain
     * cleanup.
     */
    protected boolean scanHasStatus;
    /**
     * When it is non-null at `init` time, its string form is the cookie-fetch URL, and fetching it
     * starts the manager initialization chain; when it is null, `init` does not start that chain.
     */
    protected URL clientUrl;
    /**
     * Reset to an empty map by `init`, then replaced by whichever map the scan listener receives.
     */
    protected HashMap<String, Object> resultValues;
    /**
     * Read only by `startLogging`, where it chooses between starting a file log session and
     * disabling the logger.
     */
    protected boolean saveLogsToFile;
    protected TextView snScanFadingInstructionsTV;
    protected TextView snUpperScanInstructionsTV;
    protected SNLoaderFragment snLoaderFragment;
    protected SNOCRScanFrameView scanFrameView;
    protected SNOCRCardDetectionView scanCardDetectorView;
    private ConstraintLayout snCameraContainerConstraintLayout;
    protected ConstraintLayout snGlareInstructionsConstraintLayout;
    protected ImageView snMovingScannerLineIV;
    /**
     * Filled by `setClientConfigurations`, and dereferenced without checks by `adjustView` (run
     * from `onStart`), `showLoader` and the line animation, so it must be assigned before
     * `onStart`.
     */
    protected SNHybridOCRUICustomization hybridOCRUICustomization;
    /**
     * Supplied through `init`; `stopSession`, `setScanListener` and `startScan` dereference it
     * directly, while `cancelScan` and `onDestroy` check it for null.
     */
    protected SNSessionManager abstractSessionManager;
    private SNBackButton snBackArrowLeftSide, snBackArrowRightSide;
    /**
     * The back-arrow drawer that `adjustView` styles: the left one by default, or the right one
     * after `setBackArrowToRightSide`.
     */
    private SNBackButtonDrawer snChosenBackArrow;
    private FrameLayout snScanFrameLayout;
    /**
     * The container button that actually holds `cancelScanListener`; the arrow images themselves
     * are not clickable.
     */
    private Button snBackArrowContainerBtnLeft, snBackArrowContainerBtnRight, snChosenBackArrowContainerBtn;
    /**
     * Shared by `onBackPressed` and `cancelScanListener`, so that only the first cancel attempt
     * acts; `onStart` clears it again.
     */
    private boolean backButtonPressed;
    protected ConstraintLayout moveToLandscapeView;
    protected ConstraintLayout moveToLandscapeAlertView;
    protected TextView moveToLandscapeAlertLabel;
    protected ImageView moveToLandscapeAlertImageView;
    protected AnimationDrawable moveToLandscapeAlertImageViewAnimation;
    protected Button moveToLandscapeAlertButton;
    /**
     * Makes the manager release in `freeNativeComponents` happen at most once; it is set only
     * after a release that did not throw.
     */
    private boolean freeManagerCalled = false;
    /**
     * Set by `InitManagerAsync` once `initManager` has run. `init` checks it to skip the cookie
     * chain, and the task checks it again under its lock.
     */
    private boolean isMangerInitialized = false;
    /**
     * Stays 0 until the global-layout callback measures the line view; `requestAnimateMovingView`
     * keeps waiting while it is 0.
     */
    private int movingViewWidth = 0;
    /**
     * Set after the first successful `requestAnimateMovingView`, so the ping-pong animation is not
     * started twice.
     */
    private boolean movingAnimationCalled;
    /**
     * Makes the first `exitActivityWithAbortReason` call the only one that sets the result,
     * notifies observers and finishes.
     */
    private boolean isExitActivityCalled;

    /**
     * Registered in `onCreate` and unregistered in `onDestroy`; it turns a screen-off event into
     * the same `stopSession` path that `onStop` uses.
     */
    private BroadcastReceiver screenOffBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            /* stop the session when the screen turns off while the activity is still running */
            if (!isFinishing()) {
                SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "Screen off broadcast message called on lantabex receiver. App is going to background");
                // `stopSession` can also run from `onStop`, so it may run twice; the release in
                // `freeNativeComponents` and the abort exit are both guarded by flags against
                // repeats.
                stopSession();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window flags are set before `initViews` calls `setContentView`, so the first layout pass
        // is already full screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Every field that refers to a view is assigned here; any method that touches views
        // depends on this having run.
        initViews(R.layout.sn_activity_base_scanner);

        /* allows to know if scanning activity has been minimized*/
        IntentFilter screenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        // This registration must be matched by the `unregisterReceiver` call in `onDestroy`.
        registerReceiver(screenOffBroadcast, screenOffFilter);
    }

    /**
     * Forwards the cancel request to the manager, and does nothing while no manager is set. If the
     * manager throws, the activity exits at once with `UserCanceled`; otherwise the exit depends
     * on the manager reporting back through the listener.
     */
    public void cancelScan() {
        try {
            if (abstractSessionManager != null) {
                abstractSessionManager.cancelScan();
            }
        } catch (Exception e) {
            SNLogger.getInstance().e(TAG, SNUtils.getCurrentMethodName(), e);
            exitActivityWithAbortReason(SNHybridOCRAbortReason.UserCanceled);
        }
    }

    /**
     * Initiate activity views
     *
     * @param id - view layout resource
     */
    protected void initViews(final int id) {
        // The content view must be set before `findViews`, because `findViewById` searches the
        // current content.
        setContentView(id);
        findViews();

        // Forcing left-to-right keeps the layout from being mirrored in right-to-left locales, so
        // the left and right back-arrow views stay on the sides their names give.
        ViewCompat.setLayoutDirection(scanRootConstraintLayout, ViewCompat.LAYOUT_DIRECTION_LTR);
        //Buttons surrounded by image with click radius - we do not allow cancel by pressing the image. Only the button.
        snChosenBackArrow = snBackArrowLeftSide;
        // The left container button is the default cancel target; `setBackArrowToRightSide` can
        // switch it later.
        snChosenBackArrowContainerBtn = snBackArrowContainerBtnLeft;
        snChosenBackArrowContainerBtn.setOnClickListener(cancelScanListener);
        // The landscape alert button only fades out and hides its overlay; it does not start the
        // scan itself.
        moveToLandscapeAlertButton.setOnClickListener(startScanListerner);

    }

    /**
     * Resolves every view reference from the current content view; on success, `findViewById`
     * returns null for any id that is missing from the layout.
     */
    private void findViews() {
        snScanFrameLayout = findViewById(R.id.snScanFrameLayout);
        snScanFadingInstructionsTV = findViewById(R.id.snScanFadingHintTV);
        snBackArrowContainerBtnLeft = findViewById(R.id.snBackImageContainerInFrameLayoutLeftBtn);
        snBackArrowContainerBtnRight = findViewById(R.id.snBackImageContainerInFrameLayoutRightBtn);
        snUpperScanInstructionsTV = findViewById(R.id.snUpperScanInstructionsTV);
        snCameraContainerConstraintLayout = findViewById(R.id.snCameraContainerConstraintLayout);
        scanRootConstraintLayout = findViewById(R.id.scanRootConstraintLayout);
        scanFrameView = findViewById(R.id.snScanFrameView);
        scanCardDetectorView = findViewById(R.id.snCardDetectorView);
        snBackArrowLeftSide = findViewById(R.id.snBackButtonLeftSide);
        snBackArrowRightSide = findViewById(R.id.snBackButtonRightSide);
        snGlareInstructionsConstraintLayout = findViewById(R.id.snGlareInstructionsConstraintLayout);
        snMovingScannerLineIV = findViewById(R.id.snMovingScannerLineIV);
        // The loader is a fragment, so it is looked up through the fragment manager; `stopSession`
        // and `showLoader` then call `getView()` on it.
        snLoaderFragment = (SNLoaderFragment) getSupportFragmentManager().findFragmentById(R.id.snLoaderFragment);
        moveToLandscapeView = findViewById(R.id.snMoveToLandscapeView);
        moveToLandscapeAlertView = findViewById(R.id.snMoveToLandscapeAlertView);
        moveToLandscapeAlertLabel = findViewById(R.id.snMoveToLandscapeAlertLabel);
        moveToLandscapeAlertImageView = findViewById(R.id.snMoveToLandscapeAlertImageView);
        moveToLandscapeAlertButton = findViewById(R.id.snMoveToLandscapeAlertButton);

        // The background must be set before it is read back on the next line; the cast holds only
        // if `sn_rotate` is an animation-list drawable.
        moveToLandscapeAlertImageView.setBackgroundResource(R.drawable.sn_rotate);
        // `startScanListerner` stops this animation when the overlay finishes fading out.
        moveToLandscapeAlertImageViewAnimation = (AnimationDrawable) moveToLandscapeAlertImageView.getBackground();
    }

    //  call all functions which are deal with setting the View
    @Override
    protected void onStart() {
        // Runs on every return to the foreground, so the views are restyled and the loader is
        // shown again each time.
        super.onStart();
        adjustView();
        // Re-enables cancelling after the activity comes back into view.
        backButtonPressed = false;
    }

    /**
     * Adjust Activity view from user supplied configuration
     */
    public void adjustView() {
        // connect frame type
        scanFrameView.setScanFrameType(hybridOCRUICustomization.getScanFrameType());
        // connect frame color
        scanFrameView.setScanFrameColorRes(hybridOCRUICustomization.getScanFrameColorForCardNotFound());
        // Line length, stroke width, join and cap come straight from the customization object;
        // only the corner radius goes through a dp-to-pixel conversion.
        scanFrameView.setLineLength(hybridOCRUICustomization.getScanFrameLineLength());
        scanFrameView.setStrokeWidth(hybridOCRUICustomization.getScanFrameLineWidth());
        // The radius is stored in dp, so it is converted to pixels here;
        // `requestAnimateMovingView` reads this pixel value back to inset the line.
        scanFrameView.setCornerRadius(SNUtils.convertDpToPixel(this, hybridOCRUICustomization.getScanFrameCornerRadius()));
        scanFrameView.setFrameStrokeJoin(hybridOCRUICustomization.getScanFrameLineJoin());
        scanFrameView.setFrameStrokeCap(hybridOCRUICustomization.getScanFrameLineCap());
        // Forces a redraw so the new frame settings show up without waiting for another layout
        // pass.
        scanFrameView.invalidate();

        // connect back button view
        SNBackButtonDrawer backButton = snChosenBackArrow;
        // Styles whichever arrow `setClientConfigurations` left as the chosen one, so this must
        // run after the side has been picked.
        backButton.setColor(hybridOCRUICustomization.getBackButtonColor());
        backButton.setSide(hybridOCRUICustomization.getBackButtonSide());
        backButton.setShape(hybridOCRUICustomization.getBackButtonShape());
        backButton.invalidate();

        // The loader is shown last, once the frame and the back button are styled.
        showLoader();
    }

    @Override
    protected void onStop() {
        // After the framework's stop, the session is torn down; the camera and other resources are
        // released each time the activity leaves the screen.
        super.onStop();
        //since we have to release the objects we're using like camera resources
        //they should be cancelled.
        // This function will also be called when pressing 'Home' button or receiving a Call
        stopSession();
    }

    private void stopSession() {
        // Hides the loader first, so it does not stay on screen while the session is torn down.
        snLoaderFragment.getView().setVisibility(View.INVISIBLE);

        try {
            // With no outcome yet, leaving the screen counts as an abort: the web side is told
            // why, the scan is cancelled, native parts are freed and the activity exits with
            // `AppGoesToBackground`. Each place shown that sets `scanHasStatus` also calls an exit
            // method, so the other branch only releases resources.
            if (!scanHasStatus) {
                final SNHybridOCRAbortReason reason = SNHybridOCRAbortReason.AppGoesToBackground;
                abstractSessionManager.onWebSessionFailure(reason.getDescription());
                cancelScan();
                freeNativeComponents();
                exitActivityWithAbortReason(reason);
            } else {
                cancelScan();
                freeNativeComponents();
                abstractSessionManager.freeWebComponents();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure during teardown turns into a `SystemError` abort, which is ignored if an
            // abort exit has already run.
            exitActivityWithAbortReason(SNHybridOCRAbortReason.SystemError);
        }
    }


    /**
     * returns the final result to client's activity
     *
     * @param resultCode  final result code
     * @param resultsData data to be transferred
     */
    @Override
    public void exitActivityWithResults(final int resultCode, Map<String, Object> resultsData) {
        // The result map is copied into the intent before `setResult`. `parseMapToIntent` also
        // removes unsupported entries from the caller's map. Unlike the abort exit, this path has
        // no repeat guard.
        Intent intent = new Intent();
        parseMapToIntent(resultsData, intent);
        setResult(resultCode, intent);
        finish();
    }

    /**
     * Fades the instruction text in over 500 ms. When the customization's fade-after value is
     * positive, a fade-out is posted that many milliseconds later; for example, with 3000 the
     * fade-out starts about three seconds after this call. With zero or a negative value, the text
     * stays visible.
     */
    protected void showInstructionsTextemp() {
        snScanFadingInstructionsTV.animate().alpha(1.0f).setDuration(FADE_ANIMATION_DURATION);
        if (hybridOCRUICustomization.getScanInstructionsFadeAfter() > 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The listener has no effect, since all four callbacks are empty.
                    snScanFadingInstructionsTV.animate().alpha(0.0f).setDuration(FADE_ANIMATION_DURATION).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                }
            }, hybridOCRUICustomization.getScanInstructionsFadeAfter());
        }
    }

    /**
     * returns scan error to client's activity
     *
     * @param abortReason SNHybridOCRAbortReason representing the reason for failure
     */

    @Override
    public void exitActivityWithAbortReason(final SNHybridOCRAbortReason abortReason, @Nullable JSONObject additionalInfo, @Nullable String threatCategory) {

        // Only the first abort exit acts: it sets result code -3003 with the reason under
        // `SCAN_RESULT_ABORT_REASON`, notifies observers and finishes.
        if (!isExitActivityCalled) {

            Intent intent = new Intent();
            intent.putExtra("SCAN_RESULT_ABORT_REASON", abortReason);
            SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), abortReason.toString());
            setResult(-3003, intent);

            // Observers are told about the abort only when one is registered; the additional info
            // and threat category are passed through only here.
            if (SNScanObserversManager.getInstance().isObserverAvailable()) {
                SNScanObserversManager.getInstance().onAbort(AbstractScannerActivity.this, abortReason, additionalInfo, threatCategory);
            }

            finish();
        }

        // Set outside the check, so every later abort call, from teardown, failures or the
        // listener, is ignored.
        isExitActivityCalled = true;


    }

    /**
     * returns scan error to client's activity
     *
     * @param abortReason SNHybridOCRAbortReason representing the reason for failure
     */

    @Override
    public void exitActivityWithAbortReason(final SNHybridOCRAbortReason abortReason) {
        // Shorthand for an abort with no extra info and no threat category.
        exitActivityWithAbortReason(abortReason, null, null);
    }

    /**
     * change the ratio of the camera layout, from ConstraintLayout, using java code.
     *
     * @param ratioType dimensions ratio to apply to the camera container
     */
    public void changeLayoutRatio(final SNDimensionsRatio ratioType) {
        //changing the ConstraintLayout's ratio of the camera container
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) snCameraContainerConstraintLayout.getLayoutParams();
        // The ratio string from `ratioType` replaces the container's dimension ratio; passing the
        // params back through `setLayoutParams` triggers a new layout with the new aspect.
        params.dimensionRatio = ratioType.getValue();
        snCameraContainerConstraintLayout.setLayoutParams(params);
    }

    @Override
    protected void onDestroy() {
        // Detaches the listener so that late manager callbacks cannot reach a destroyed activity.
        super.onDestroy();

        if (abstractSessionManager != null) {
            abstractSessionManager.setScanListener(null);
        }

        // Matches the registration in `onCreate`.
        unregisterReceiver(screenOffBroadcast);
        SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "");
    }

    @Override
    public void onBackPressed() {
        // The first press cancels the scan and then lets the default back handling finish the
        // activity; later presses are only logged until `onStart` clears the flag.
        if (!backButtonPressed) {
            backButtonPressed = true;
            SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "exiting after back pressed");
            cancelScan();
            super.onBackPressed();
        } else {
            SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "inbuilt back button pressed more than once");
        }
    }

    @Override
    public void setBackArrowToRightSide() {
        // Moves the cancel listener and the styled arrow to the right side and hides the left
        // side. Each view is null-checked because `findViewById` gives null when an id is missing
        // from the layout.
        snChosenBackArrowContainerBtn = snBackArrowContainerBtnRight;

        if (snChosenBackArrowContainerBtn != null) {
            snChosenBackArrowContainerBtn.setOnClickListener(cancelScanListener);
            snChosenBackArrowContainerBtn.setVisibility(View.VISIBLE);
        }

        if (snBackArrowRightSide != null) {
            snChosenBackArrow = snBackArrowRightSide;
            snBackArrowRightSide.setVisibility(View.VISIBLE);
        }

        if (snBackArrowLeftSide != null) {
            snBackArrowLeftSide.setVisibility(View.INVISIBLE);
        }

        if (snBackArrowContainerBtnLeft != null) {
            snBackArrowContainerBtnLeft.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Probes the camera by opening it and releasing it right away, so the session can open it
     * later; `false` only when `Camera.open` throws.
     */
    public boolean isCameraAvailable() {
        Camera c = null;
        try {
            //this will throw a RuntimeException if camera is unavailable and will be caught below
            c = Camera.open();
        } catch (RuntimeException e) {
            return false;
        } finally {
            if (c != null) {
                c.release();
            }
        }
        return true;
    }


    /*
     * Verify and apply API configurations received from the client.
     * */
    public void setClientConfigurations(Intent intent) {

        // With no extras no customization is read, and hybridOCRUICustomization keeps whatever
        // value it already held, or gets the default below.
        if (intent.getExtras() != null && intent.getExtras().containsKey("SN_KEY_OCR_UI_OPTIONS")) {
            // An extra of another type, or a stored null, leaves a null here, which the default
            // branch below replaces.
            hybridOCRUICustomization = intent.getExtras().getParcelable("SN_KEY_OCR_UI_OPTIONS");
        }

        // if something went wrong and object wasn't received using default
        if (hybridOCRUICustomization == null) {
            SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "UI configuration object was not received from client and will be created in its default mode");
            hybridOCRUICustomization = new SNHybridOCRUICustomization();
        }

        // The side must be settled here, before `adjustView` styles `snChosenBackArrow` in
        // `onStart`.
        if (hybridOCRUICustomization.getBackButtonSide() == SNHybridOCRUICustomization.Side.RIGHT) {
            setBackArrowToRightSide();
        }

        //line animation color
        if (snMovingScannerLineIV != null) {
            // A custom line image takes priority; only without one is the line painted with the
            // configured color.
            if (hybridOCRUICustomization.getLineAnimationImage() != null) {
                snMovingScannerLineIV.setImageBitmap(hybridOCRUICustomization.getLineAnimationImage());
            } else {
                snMovingScannerLineIV.setBackgroundColor(SNUtils.getAbsoluteColorFromResource(getResources(), hybridOCRUICustomization.getLineAnimationColor()));
            }
        }

        //scanInstruction-text
        if (hybridOCRUICustomization.getScanInstructionsTextForCardNotFound() != null) {
            // Without configured text, the label is cleared, so no text from the layout remains.
            snScanFadingInstructionsTV.setText(hybridOCRUICustomization.getScanInstructionsTextForCardNotFound());
        } else {
            snScanFadingInstructionsTV.setText("");
        }

        //set scanInstruction-font
        if (hybridOCRUICustomization.getScanInstructionsFont() != null) {
            try {
                // Font loading failures are only printed; the view keeps its current typeface.
                SNUtils.setFontResInTV(AbstractScannerActivity.this, hybridOCRUICustomization.getScanInstructionsFont(), snScanFadingInstructionsTV);
            } catch (RuntimeException re) {
                re.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            // The value is first treated as a color resource id. If the lookup throws, the same
            // int is used as a literal color instead, so either a resource id or a packed ARGB
            // value works.
            snScanFadingInstructionsTV.setTextColor(getResources().getColor(hybridOCRUICustomization.getScanInstructionTextColor()));
        } catch (Exception ex) {
            try {
                snScanFadingInstructionsTV.setTextColor(hybridOCRUICustomization.getScanInstructionTextColor());
            } catch (Exception e) {
                ex.printStackTrace();
                e.printStackTrace();
            }

        }

        //set scanInstruction-background
        GradientDrawable gradientDrawable = new GradientDrawable();
        // The background color is built in code, so the rounded shape can follow the frame type
        // below.
        gradientDrawable.setColor(SNUtils.getAbsoluteColorFromResource(getResources(), hybridOCRUICustomization.getScanInstructionBackgroundColorForCardNotFound()));
        // Only the rectangle frame has rounded corners, so only then does the instruction
        // background copy its pixel radius; other frame types get square corners.
        if (hybridOCRUICustomization.getScanFrameType() == SNHybridOCRUICustomization.ScanFrameType.RECTANGLE) {
            gradientDrawable.setCornerRadius(SNUtils.convertDpToPixel(this, hybridOCRUICustomization.getScanFrameCornerRadius()));//return the corner radius to that of the rectangular frame
        } else {
            gradientDrawable.setCornerRadius(0);//make the scan instructions background rectangular for other frame types
        }
        snScanFadingInstructionsTV.setBackground(gradientDrawable);


        // *** Move to landscape alert ***

        // set background
        GradientDrawable alertBackground = new GradientDrawable();
        // The landscape alert reuses the scan frame's corner radius rather than a radius of its
        // own.
        alertBackground.setColor(SNUtils.getAbsoluteColorFromResource(getResources(), hybridOCRUICustomization.getMoveToLandscapeAlertViewBackgroundColor()));
        alertBackground.setCornerRadius(SNUtils.convertDpToPixel(this, hybridOCRUICustomization.getScanFrameCornerRadius()));
        moveToLandscapeAlertView.setBackground(alertBackground);

        // set text
        if (hybridOCRUICustomization.getMoveToLandscapeAlertViewMessageText() != null) {
            // Same null-to-empty rule as the instruction text.
            moveToLandscapeAlertLabel.setText(hybridOCRUICustomization.getMoveToLandscapeAlertViewMessageText());
        } else {
            moveToLandscapeAlertLabel.setText("");
        }

        // set text color
        moveToLandscapeAlertLabel.setTextColor(SNUtils.getAbsoluteColorFromResource(getResources(), hybridOCRUICustomization.getMoveToLandscapeAlertViewMessageTextColor()));

        // set text font
        if (hybridOCRUICustomization.getMoveToLandscapeAlertViewMessageFont() != null) {
            try {
                // As with the instruction font, failures are printed and otherwise ignored.
                SNUtils.setFontResInTV(AbstractScannerActivity.this, hybridOCRUICustomization.getMoveToLandscapeAlertViewMessageFont(), moveToLandscapeAlertLabel);
            } catch (RuntimeException re) {
                re.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // set button text
        if (hybridOCRUICustomization.getMoveToLandscapeAlertViewButtonText() != null) {
            // Without configured text, the button label is cleared.
            moveToLandscapeAlertButton.setText(hybridOCRUICustomization.getMoveToLandscapeAlertViewButtonText());
        } else {
            moveToLandscapeAlertButton.setText("");
        }

        // set button background
        GradientDrawable buttonBackground = new GradientDrawable();
        buttonBackground.setColor(SNUtils.getAbsoluteColorFromResource(getResources(), hybridOCRUICustomization.getMoveToLandscapeAlertViewButtonBackgroundColor()));
        // The button has its own radius setting, converted from dp like the frame radius.
        buttonBackground.setCornerRadius(SNUtils.convertDpToPixel(this, hybridOCRUICustomization.getMoveToLandscapeAlertViewButtonCornerRadius()));
        moveToLandscapeAlertButton.setBackground(buttonBackground);

        // set button text color
        moveToLandscapeAlertButton.setTextColor(SNUtils.getAbsoluteColorFromResource(getResources(), hybridOCRUICustomization.getMoveToLandscapeAlertViewButtonTextColor()));

        // set button text font
        if (hybridOCRUICustomization.getMoveToLandscapeAlertViewButtonFont() != null) {
            try {
                // Font failures are printed and otherwise ignored.
                SNUtils.setFontResInTV(AbstractScannerActivity.this, hybridOCRUICustomization.getMoveToLandscapeAlertViewButtonFont(), moveToLandscapeAlertButton);
            } catch (RuntimeException re) {
                re.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    private void showLoader() {
        // A non-zero layout id selects the custom image loader; zero selects the native spinner.
        if (hybridOCRUICustomization.getCustomLoaderImagesLayout() != 0) {
            SNAnimatedDrawable drawable = new SNAnimatedDrawable(this);
            drawable.setDrawableRes(hybridOCRUICustomization.getCustomLoaderImagesLayout());
            //adjust size:
            int w = drawable.getFirstImageWidth();
            int h = drawable.getFirstImageHeight();
            //set with pixels calculated from dp
            //set size:
            ViewGroup.LayoutParams loaderFragmentRootLayoutParams = snLoaderFragment.getView().getLayoutParams();
            // Height comes from the configured dp value, and width keeps the first image's aspect
            // ratio. For example, for a 200×100 image and 60 dp at density 2, the height is 120 px
            // and the width is 240 px.
            loaderFragmentRootLayoutParams.height = (int) SNUtils.convertDpToPixel(this, hybridOCRUICustomization.getCustomLoaderImagesHeight());
            // A zero image height would divide by zero, so in that case the width from the layout
            // is kept.
            if (h != 0) {
                loaderFragmentRootLayoutParams.width = (int) (loaderFragmentRootLayoutParams.height * ((float) w / h));
            }

            snLoaderFragment.getView().setLayoutParams(loaderFragmentRootLayoutParams);
            //start loader:
            snLoaderFragment.show(drawable);
        } else {
            // The native spinner is colored and then scaled evenly on both axes by the configured
            // factor; the scale is applied to the fragment view after `show`.
            SNProgressBar nativeSpinner = new SNProgressBar(this);
            nativeSpinner.setColorRes(SNUtils.getAbsoluteColorFromResource(getResources(), hybridOCRUICustomization.getNativeLoaderColor()));
            //start loader:
            snLoaderFragment.show(nativeSpinner);
            snLoaderFragment.getView().setScaleX(hybridOCRUICustomization.getNativeLoaderTransformScale());
            snLoaderFragment.getView().setScaleY(hybridOCRUICustomization.getNativeLoaderTransformScale());
        }
    }


    /**
     * Fades the landscape overlay to transparent over 500 ms. Only when the fade ends are the
     * rotation animation stopped and the overlay made invisible.
     */
    private View.OnClickListener startScanListerner = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            moveToLandscapeView.animate().alpha(0.0f).setDuration(FADE_ANIMATION_DURATION).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    moveToLandscapeAlertImageViewAnimation.stop();
                    moveToLandscapeView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        }
    };

    private View.OnClickListener cancelScanListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            // The first click disables the button and cancels; the activity then waits for the
            // manager's listener, or for the exception path in `cancelScan`, to exit.
            if (!backButtonPressed) {
                backButtonPressed = true;
                v.setClickable(false);
                SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "cancel scan button clicked.");

                cancelScan();
            } else {
                SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "cancel button pressed more than once");
            }
        }
    };

    /**
     * Saves Logs to text file
     */
    protected void startLogging(final String environment, final String apiKey, final String customerId) {
        // With file logging on, a log session is started under the customer id; empty or null
        // environment and API key values are logged as errors but do not stop the flow.
        if (saveLogsToFile) {
            SNLogger.getInstance().startSession(customerId);
            SNLogger.getInstance().i(TAG, SNUtils.getCurrentMethodName(), "");

            if (null == environment || environment.isEmpty()) {
                SNLogger.getInstance().e(TAG, SNUtils.getCurrentMethodName(), "Empty url");
            }

            if (null == apiKey || apiKey.isEmpty()) {
                SNLogger.getInstance().e(TAG, SNUtils.getCurrentMethodName(), "Empty token");
            }
        } else {
            Log.d(TAG, "Lantabex logs will not be saved to external file");
            // With file logging off, only this one platform log line is written, and the shared
            // logger is disabled.
            SNLogger.getInstance().disable();
        }
    }


    /**
     * This function will init  scan
     *
     */
    public void init(SNSessionManager localAbstractSessionManager) {
        // The order matters: camera check, then manager, then listener (which needs the manager),
        // then view configuration, then the background initialization chain.
        resultValues = new HashMap<>();

        // make sure a camera access is good before starting a session
        if (!isCameraAvailable()) {
            // Marking a status before the abort makes later teardown take the cleanup branch
            // instead of reporting a background abort.
            scanHasStatus = true;
            exitActivityWithAbortReason(SNHybridOCRAbortReason.CannotOpenCamera);
            return;
        }

        // keep the session manager
        abstractSessionManager = localAbstractSessionManager;

        setScanListener();

        setClientConfigurations(getIntent());

        // When the manager is already initialized, or no client URL is set, nothing here starts
        // `startScan`.
        if (!isMangerInitialized && clientUrl != null) {
            new FetchCookieAsync(this, clientUrl.toString()).execute();
        }

    }

    /**
     * prepare manager web and native components
     */
    protected void initManager(SNSessionManager abstractSessionManager) {

        // Called from `InitManagerAsync.doInBackground`, so it runs on a worker thread. The
        // manager gets the scan frame container and this activity. A failure marks a status and
        // exits with `SystemError`, and that finish keeps `startScan` from running.
        SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "initializing HybridOCRManager");
        try {
            abstractSessionManager.init(snScanFrameLayout, this);
        } catch (Exception e) {
            SNLogger.getInstance().e(TAG, SNUtils.getCurrentMethodName(), e);
            scanHasStatus = true;
            exitActivityWithAbortReason(SNHybridOCRAbortReason.SystemError);
        }
    }

    // Fetches the server sticky cookie, then starts the manager initialization.
    static class FetchCookieAsync extends AsyncTask<Void, Void, Void> {

        /**
         * A weak reference keeps the pending task from holding a finished activity in memory.
         */
        private final WeakReference<AbstractScannerActivity> activity;
        private final String url;

        FetchCookieAsync(AbstractScannerActivity activity, String url) {
            this.activity = new WeakReference<>(activity);
            this.url = url;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            SNLogger.getInstance().i(FetchCookieAsync.class.getName(), "onPostExecute", "initializing manager ");
            AbstractScannerActivity scannerActivity = this.activity.get();
            if (scannerActivity != null) {
                // Runs on the main thread after the fetch, whether or not a cookie was found, and
                // moves on to manager initialization.
                new InitManagerAsync(scannerActivity).execute();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {

            SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "fetching server sticky cookie ");
            SNUrlHeaderCookieFetcher snUrlHeaderCookieFetcher = new SNUrlHeaderCookieFetcher();
            // Only non-empty cookie strings are parsed and stored; otherwise the task just moves
            // on to initialization.
            String cookieString = snUrlHeaderCookieFetcher.fetch(url);
            SNLogger.getInstance().d(FetchCookieAsync.class.getName(), "doInBackground", "cookie: " + cookieString);
            if (cookieString != null && !cookieString.isEmpty()) {
                List<HttpCookie> cookie = null;
                cookie = HttpCookie.parse(cookieString);

                // If no default handler exists yet, one that accepts all cookies is installed, so
                // later `HttpURLConnection` requests in the process send the stored cookie.
                if (null == CookieManager.getDefault()) {
                    CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
                }
                // Each parsed cookie is stored under the client URL's URI; a cookie that fails is
                // logged, and the loop moves on to the rest.
                for (HttpCookie c : cookie) {
                    try {
                        ((CookieManager) CookieManager.getDefault())
                                .getCookieStore().add(new URL(url).toURI(), c);
                    } catch (Exception e) {
                        SNLogger.getInstance().w(TAG, SNUtils.getCurrentMethodName(), "FetchCookieAsync: Exception" + e.toString());
                    }
                }
            }
            return null;
        }
    }


    // Initializes the session manager in the background, then starts the scan.
    static class InitManagerAsync extends AsyncTask<Void, Void, Void> {
        /**
         * A static lock shared by all instances, so two tasks cannot run `initManager` at the same
         * time.
         */
        static final ReentrantLock locker = new ReentrantLock();
        private final WeakReference<AbstractScannerActivity> activity;

        InitManagerAsync(AbstractScannerActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            AbstractScannerActivity scannerActivity = activity.get();
            // The scan starts only while the activity exists and is not finishing; a failed
            // `initManager` has already called `finish`, so no scan starts then.
            if (scannerActivity != null && !scannerActivity.isFinishing()) {
                scannerActivity.startScan();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            AbstractScannerActivity scannerActivity = activity.get();
            // The initialization flag is checked both before and after taking the lock, so a task
            // that was waiting does not initialize a second time.
            if (scannerActivity != null && !scannerActivity.isMangerInitialized) {
                try {
                    // The task waits at most 20 ms for the lock; if it does not get it, this task
                    // skips initialization.
                    if (locker.tryLock(20, TimeUnit.MILLISECONDS)) {
                        if (!scannerActivity.isMangerInitialized) {
                            scannerActivity.initManager(scannerActivity.abstractSessionManager);
                            scannerActivity.isMangerInitialized = true;
                        }
                    }
                } catch (InterruptedException e) {
                    SNLogger.getInstance().e(TAG, SNUtils.getCurrentMethodName(), e);
                } catch (Exception e) {
                    SNLogger.getInstance().e(TAG, SNUtils.getCurrentMethodName(), e);
                } finally {
                    locker.unlock();
                }
            }
            return null;
        }
    }

    /*
     *  Attach listener to receive scan results and errors.
     * */
    protected void setScanListener() {

        // Routes outcomes to exits: success returns code -1001 with the results; failure frees
        // native and web parts, then returns -2002; cancel goes through the abort exit; completion
        // returns -4004 with an empty map.
        abstractSessionManager.setScanListener(new SNScanListener() {
            @Override
            public void onScanSuccess(HashMap<String, Object> resultValues) {

                // Setting the status before exiting makes the `onStop` that follows `finish`
                // release resources instead of reporting a background abort.
                scanHasStatus = true;
                AbstractScannerActivity.this.resultValues = resultValues;
                exitActivityWithResults(-1001, resultValues);
            }

            @Override
            public void onScanFailed(HashMap<String, Object> resultValues) {
                AbstractScannerActivity.this.resultValues = resultValues;
                Intent intent = new Intent();
                parseMapToIntent(resultValues, intent);

                scanHasStatus = true;
                // Native and web parts are freed before the exit here; on success, the same
                // release happens later through `onStop`.
                freeNativeComponents();
                abstractSessionManager.freeWebComponents();
                exitActivityWithResults(-2002, resultValues);
            }

            @Override
            public void onScanCanceled(SNHybridOCRAbortReason abortReason, @Nullable JSONObject additionalInfo, @Nullable String threatCategory) {
                scanHasStatus = true;
                // Extra info and threat category from the manager are passed on to the abort
                // observers.
                exitActivityWithAbortReason(abortReason, additionalInfo, threatCategory);
            }

            @Override
            public void onScanCompleted() {
                scanHasStatus = true;
                exitActivityWithResults(-4004, new HashMap<String, Object>());
            }

            @Override
            public void onScanStart() {

            }

            @Override
            public void onProcessingFinished() {
            }

            @Override
            public void onScanCardDetection(Boolean oldCardDetected, Boolean newCardDetected) {

            }
        });
    }


    /**
     * Allows to extract data from the Map returned from the session manager
     *
     * @param map    Map containing results returned from the session manager
     * @param intent ActivityResult Intent
     */
    public void parseMapToIntent(Map<String, Object> map, Intent intent) {
        // A raw iterator is used so that unsupported entries can be removed during the loop.
        Iterator iterator = map.entrySet().iterator();

        Log.d(TAG, "Results received from scanner. begin parsing into intent");
        while (iterator.hasNext()) {
            Map.Entry pair = (Map.Entry) iterator.next();
            // The order of checks matters. `Bitmap` is itself `Parcelable`, so it is tested first
            // and sent as JPEG bytes at quality 90. `Parcelable` is tested before `Serializable`,
            // so a value that is both goes through the `Parcelable` overload.
            if (pair.getValue() instanceof Integer) {
                intent.putExtra(String.valueOf(pair.getKey()), (int) pair.getValue());
                System.out.println(pair.getValue() + " was inserted to intent as int");
            } else if (pair.getValue() instanceof String) {
                intent.putExtra(String.valueOf(pair.getKey()), (String) pair.getValue());
                System.out.println(pair.getValue() + " was inserted to intent as String");
            } else if (pair.getValue() instanceof HashMap) {
                intent.putExtra(String.valueOf(pair.getKey()), (HashMap) pair.getValue());
                System.out.println(pair.getValue() + " was inserted to intent as Map");
            } else if (pair.getValue() instanceof Bitmap) {
                byte[] byteArray = SNUtils.bitmapToJPEGByteArray((Bitmap) pair.getValue(), 90);
                intent.putExtra(String.valueOf(pair.getKey()), byteArray);
                System.out.println(pair.getValue() + " was inserted to intent as JPEG byte array");
            } else if (pair.getValue() instanceof Parcelable) {
                intent.putExtra(String.valueOf(pair.getKey()), (Parcelable) pair.getValue());
                System.out.println(pair.getValue() + " was inserted to intent as Parcelable");
            } else if (pair.getValue() instanceof Serializable) {
                intent.putExtra(String.valueOf(pair.getKey()), (Serializable) pair.getValue());
                System.out.println(pair.getValue() + " was inserted to intent as Serializable");
            } else {
                // Null values and values of any other type are removed from the caller's map, so
                // the map given to `exitActivityWithResults` loses them as well.
                iterator.remove();
            }
        }
    }


    /**
     * will begin scan process. should be started the first moment the activity is on screen.
     */
    public void startScan() {
        try {
            // A throwing start ends the activity with a `SystemError` abort.
            abstractSessionManager.startScan();
        } catch (Exception e) {
            SNLogger.getInstance().e(TAG, SNUtils.getCurrentMethodName(), e);
            exitActivityWithAbortReason(SNHybridOCRAbortReason.SystemError);
        }
    }


    /**
     * Free libraries
     */
    public void freeNativeComponents() {
        try {
            // The listener is detached before the release, so no callbacks arrive during it. The
            // flag is set only after a successful release, so a call that threw can be retried; a
            // null manager throws and ends in a `SystemError` abort.
            if (!freeManagerCalled) {

                abstractSessionManager.setScanListener(null);
                abstractSessionManager.freeNativeComponents();
                freeManagerCalled = true;
            } else {
                Log.i(TAG, "Tried to free scan abstractSessionManager twice. Ignoring second attempt. This is normal when process succeeds.");
            }
        } catch (Exception e) {
            SNLogger.getInstance().e(TAG, SNUtils.getCurrentMethodName(), e);
            exitActivityWithAbortReason(SNHybridOCRAbortReason.SystemError);
        }
    }

    @Override
    public void animateMovingView(final View movingView, final float targetXPosition, final float onAnimFinishedNewTargetXPosition) {
        // Moves the view to an absolute x over the configured line duration. When the move ends,
        // the method calls itself with the two targets swapped. For example, with left 100 and
        // right 500 the view goes 100→500→100 and so on, until the activity is finishing.
        movingView.animate().x(targetXPosition).setDuration(hybridOCRUICustomization.getLineAnimationDuration()).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                //repeat the animation infinitely:
                if (!isFinishing()) {
                    animateMovingView(movingView, onAnimFinishedNewTargetXPosition, targetXPosition);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }


    /**
     * will start registering to get the update of the moving animation width once is available
     * so it can be used in the animation later
     *
     * @param movingView view whose width is measured
     */
    protected void registerToFindMovingViewWidth(final View movingView) {
        //register to view width callback
        ViewTreeObserver vto = movingView.getViewTreeObserver();
        // The listener removes itself on the first layout, so the width is read once; a view that
        // is laid out with no width leaves the value at 0.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                movingView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                movingViewWidth = movingView.getWidth();
                Log.i(TAG, "Moving width available: " + movingViewWidth);
            }
        });
    }


    /**
     * Will call the line animation once all conditions are met:
     * Moving Width View has been set
     * Scan Frame View has been set.
     *
     * @param frameView scan frame the line moves within
     */
    protected void requestAnimateMovingView(final SNOCRScanFrameView frameView) {
        // The animation starts only when a frame is given, it has not started yet, and the line
        // width is known; otherwise the check runs again after 300 ms.
        if (frameView != null && !movingAnimationCalled && movingViewWidth > 0) {
            Log.i(TAG, "call moving view animation. moving width: " + movingViewWidth);

            float scanFrameLeft = frameView.getScanFrameLeft();
            // The line width is subtracted so that the line's right edge, not its left edge, stops
            // at the frame's right side.
            float scanFrameRight = frameView.getScanFrameRight() - movingViewWidth;
            //keep the line away from the rounded corners of a rectangle frame:
            if (hybridOCRUICustomization.getScanFrameType() == SNHybridOCRUICustomization.ScanFrameType.RECTANGLE) {
                // For a rectangle, each end is inset by the corner radius divided by 1.5. For
                // example, with frame bounds 100 and 700, width 10 and radius 30, the line moves
                // between 120 and 670. The radius is read from `scanFrameView`, not from the
                // `frameView` argument.
                scanFrameLeft = (float) (frameView.getScanFrameLeft() + scanFrameView.getCornerRadius() / 1.5);
                scanFrameRight = (float) (frameView.getScanFrameRight() - movingViewWidth - scanFrameView.getCornerRadius() / 1.5);
            }

            // The line starts at its current x and moves to the left bound first, then keeps
            // swapping between the two bounds.
            animateMovingView(snMovingScannerLineIV, scanFrameLeft, scanFrameRight);
            movingAnimationCalled = true;

        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestAnimateMovingView(frameView);
                }
            }, 300);
        }
    }


}
