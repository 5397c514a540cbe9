/*
 * Runs a landscape screen where the user enters or corrects the cheque, bank, branch and account
 * numbers read from a cheque's number line. onCreate first gathers configuration from intent
 * extras, falling back to defaults and the SNChequeData singleton. It then builds the views, which
 * read that configuration, and prefills the fields from the recognised characters, marking weak
 * ones in red. Approve validates the fields, checks the bank with SNChequeOCRManager and hands the
 * filled front scan result to the manual entry callback; retry and back report to the same
 * callback and finish. While the user edits, the title shrinks when the keyboard shows and the
 * number-line image slides up, returning on Done, the back key or stop.
 */
package fenvotor.control.activities;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.appcompat.app.AppCompatActivity;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import fenvotor.control.cheque.SNChequeFrontScanResult;
import fenvotor.control.cheque.manualentry.SNChequeManualEntryCallback;
import fenvotor.control.cheque.manualentry.SNChequeManualEntryObserversManager;
import fenvotor.control.fragments.SNChequeBackButtonViewFragment;
import fenvotor.control.models.uicustomization.SNChequePopupUICustomization;
import fenvotor.control.models.uicustomization.SNManualEntryUICustomization;
import fenvotor.control.views.dialogs.SNChequeScanFailSingleButtonPopup;
import fenvotor.control.views.edittexts.SNEditText;
import fenvotor.control.views.edittexts.SNEditTextKeyboardClickListener;
import fenvotor.ocr.cheque.SNCharacter;
import fenvotor.ocr.cheque.SNCharacterList;
import fenvotor.ocr.cheque.SNChequeData;
import fenvotor.ocr.cheque.SNChequeOCRManager;
import fenvotor.ocr.common.SNClientConfiguration;
import fenvotor.ocr.common.SNKeyboardVisibilityListener;
import fenvotor.ocr.common.SNLogger;
import fenvotor.ocr.common.SNUtils;
import fenvotor.scanovateimaging.R;

/**
 * Class representing the ChequeManualEntryActivity.
 */
@SuppressLint("SourceLockedOrientationActivity")
public class SNManuallyEntryActivity extends AppCompatActivity implements View.OnTouchListener, View.OnFocusChangeListener {
    /**
     * The Key for UI customization.
     */
    public final static String KEY_UI_CUSTOMIZATION = "KEY_MANUAL_ENTRY_UI_CUSTOMIZATION";

    /**
     * The Key for SNChequePopupUICustomization.
     */
    public final static String KEY_POPUP_UI_CUSTOMIZATION = "KEY_MANUAL_ENTRY_FAILURE_DIALOG_UI_CUSTOMIZATION";

    /**
     * Intent extra read in inferExtraConfigs, false when absent. When true the screen shows the
     * approve title and message, disables all four fields, and approve skips every check before
     * sending the result.
     */
    public final static String KEY_IS_APPROVE_VIEW = "KEY_IS_APPROVE_VIEW";

    /**
     * Tag passed to every SNLogger call in this class.
     */
    static final String TAG = SNManuallyEntryActivity.class.getCanonicalName();

    /**
     * Font asset paths passed with the customization's fonts to
     * SNUtils.applyFontAndSizeForTextView; the error logs name the path when applying a font
     * throws.
     */
    static final String FONT_PATH_REGULAR = "fonts/Assistant-Regular.ttf";
    static final String FONT_PATH_BOLD = "fonts/Assistant-Bold.ttf";
    static final String FONT_PATH_SEMIBOLD = "fonts/Assistant-SemiBold.ttf";

    @SNClientConfiguration
    private SNManualEntryUICustomization uiCustomization;
    @SNClientConfiguration
    private SNChequePopupUICustomization popupUICustomization;

    /**
     * The four input fields, looked up in initEditTexts; every method that reads them runs after
     * setContents has called it.
     */
    private SNEditText chequeNumberET;
    private SNEditText bankNumberET;
    private SNEditText branchNumberET;
    private SNEditText accountNumberET;


    /**
     * Same four fields as a set, so the shared touch, colour, key and editor setup runs in one
     * loop; set iteration order is unspecified, which does not matter because each field gets
     * identical setup.
     */
    Set<SNEditText> allEditTexts;

    /**
     * The four field titles, filled in initUserInputTitlesTextViews and styled there in one loop.
     */
    Set<TextView> allUserInputTitlesTextViews;

    /**
     * Checks if the back button was pressed.
     */
    private boolean onBackPressedCalled;

    /**
     * ChequeManualEntryCallback used to inform the client of user interaction with the manual entry screen.
     */
    @SNClientConfiguration
    private SNChequeManualEntryCallback manualEntryCallback;

    /**
     * ChequeBackButtonViewFragment representing the activity back button.
     */
    SNChequeBackButtonViewFragment backArrowFragment;

    /**
     * Result handed to the callback on approve. It is taken from the intent or built from
     * SNChequeData in inferExtraConfigs, and its number-line fields are overwritten in
     * sendApproveAndScanChequeBack.
     */
    @SNClientConfiguration
    private SNChequeFrontScanResult frontScanResult;

    /**
     * Given to the back arrow fragment so its button goes through onBackPressed and its
     * single-call guard.
     */
    private View.OnClickListener onBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    /**
     * Reset to false in onCreate and then set from KEY_IS_APPROVE_VIEW; setContents reads it, so
     * inferExtraConfigs must run first.
     */
    private boolean showAsApproveView;

    private TextView titleTv;

    /**
     * Translation of the number-line image container, captured in onCreate after the layout is
     * inflated; moveNumberLineImageToOriginalPosition animates back to it.
     */
    private float originalChequeNumberLineTranslationY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the first touch on a field slide the number-line image up; onFocusChange clears it
        // and moveNumberLineImageToOriginalPosition sets it again.
        isMovingUpNumberLineImageAllowed = true;
        showAsApproveView = false;
        SNChequeData.getInstance().setGoToManuallyEntry(false);
        // Must precede setContents, because setContents reads uiCustomization, frontScanResult and
        // showAsApproveView.
        inferExtraConfigs();
        // Full-screen window with the system bars in low-profile mode.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        // The callback comes from the observers manager rather than the intent; onDestroy
        // unregisters it there.
        manualEntryCallback = SNChequeManualEntryObserversManager.getInstance().getObserver();
        setContents();

        // numberLineImageCL is only set by setContents, so these reads must stay after it.
        ConstraintLayout.LayoutParams numberLineLayoutParams = (ConstraintLayout.LayoutParams) numberLineImageCL.getLayoutParams();
        float originalChequeNumberLineMarginTop = numberLineLayoutParams.topMargin;
        originalChequeNumberLineTranslationY = numberLineImageCL.getTranslationY();
        // Target translation for the image when the keyboard opens: the current translation minus
        // the top margin, so the image rises by its margin. Example: translationY 0 and topMargin
        // 48 give -48, lifting it 48 px.
        softKeyboardPositionAdjustmentChequeNumberLine = originalChequeNumberLineTranslationY - originalChequeNumberLineMarginTop;

        // On API 27 and above the screen is held to either landscape direction by the sensor;
        // onResume and onPause request the same again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        // Refills the fields from the scan; setContents already did this once after clearing them,
        // so this writes the same text again.
        updateEditTexts();

        // Only logs keyboard changes; the title and image react through the layout listener and
        // the touch and key listeners instead.
        SNUtils.setKeyboardVisibilityListener(this, new SNKeyboardVisibilityListener() {
            @Override
            public void onKeyboardVisibilityChanged(boolean keyboardVisible) {
                if (keyboardVisible) {
                    SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "Keyboard visible");
                } else {
                    SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "Keyboard hidden");
                }
            }
        });
    }

    /**
     * Reads the three parcelable extras and the approve flag. A missing UI customization becomes a
     * default instance, and a missing front result is assembled from the SNChequeData singleton's
     * number-line characters, images and correlation values, so later code reads both fields
     * without null checks.
     */
    private void inferExtraConfigs() {
        popupUICustomization = getIntent().getParcelableExtra(KEY_POPUP_UI_CUSTOMIZATION);

        this.uiCustomization = getIntent().getParcelableExtra(KEY_UI_CUSTOMIZATION);
        if (this.uiCustomization == null) {
            this.uiCustomization = new SNManualEntryUICustomization();
        }

        frontScanResult = getIntent().getParcelableExtra("SN_KEY_CHEQUE_FRONT_RESULT");
        if (frontScanResult == null) {
            frontScanResult = new SNChequeFrontScanResult();

            // The character array is copied only when present; when it stays null, updateEditTexts
            // skips prefilling.
            if (SNChequeData.getInstance().getBlocksCharacterArray() != null) {
                frontScanResult.setChequeNumberLineCharactersArray(SNChequeData.getInstance().getBlocksCharacterArray());
            }

            frontScanResult.setChequeNumberLineImage(SNChequeData.getInstance().getChequeNumberLineImage());
            frontScanResult.setMinimumCorrelation(SNChequeData.getInstance().getMinimumCorrelation());
            frontScanResult.setAverageCorrelation(SNChequeData.getInstance().getAverageCorrelation());
            frontScanResult.setRequiredMinimumCorrelation(SNChequeData.getInstance().getRequiredMinimumCorrelation());
            frontScanResult.setChequeImage(SNChequeData.getInstance().getChequeFrontCroppedImage());
            frontScanResult.setInputImage(SNChequeData.getInstance().getInputImage());
        }

        showAsApproveView = getIntent().getBooleanExtra(KEY_IS_APPROVE_VIEW, false);
    }

    /**
     * Initializes all the content views for this class.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setContents() {
        // The layout must be set before any findViewById below; the back arrow fragment is found
        // in it too.
        setContentView(R.layout.sn_manually_entry_activity);
        setBackArrowFragment();

        centralCl = findViewById(R.id.snManualEntryCentralCl);
        titleTv = findViewById(R.id.snManualEntryTitleTv);

        numberLineImageCL = findViewById(R.id.numberLineImageCL);

        // Colours come from the customization through SNUtils.getAbsoluteColorFromResource, as for
        // every other view here.
        centralCl.setBackgroundColor(SNUtils.getAbsoluteColorFromResource(getResources(), uiCustomization.getBackgroundColor()));

        View buttonsContainerView = findViewById(R.id.snManualEntryButtonsContainerView);
        buttonsContainerView.setBackgroundColor(SNUtils.getAbsoluteColorFromResource(getResources(), uiCustomization.getButtonsContainerBackgroundColor()));

        // Each styling block has its own try, so a RuntimeException only leaves that view partly
        // styled and setup continues; the calls after the failing one in the same block, such as
        // text and colour, are skipped.
        try {
            SNUtils.applyFontAndSizeForTextView(this, uiCustomization.getTitleFont(), FONT_PATH_BOLD, titleTv);
            // Approve view and entry view use different title and message texts from the same
            // customization.
            if (showAsApproveView) {
                titleTv.setText(uiCustomization.getApproveTitleText());
            } else {
                titleTv.setText(uiCustomization.getTitleText());
            }
            int titleTextColor = SNUtils.getAbsoluteColorFromResource(getResources(), uiCustomization.getTitleTextColor());
            titleTv.setTextColor(titleTextColor);
        } catch (RuntimeException e) {
            SNLogger.getInstance().e(TAG, SNUtils.getCurrentMethodName(), e);
            SNLogger.getInstance().e(TAG, SNUtils.getCurrentMethodName(), "Error assigning fontPath with path: " + FONT_PATH_BOLD + " leaving it with default font");
        }

        TextView messageTv = findViewById(R.id.snManualEntryMessageTv);
        try {
            SNUtils.applyFontAndSizeForTextView(this, uiCustomization.getMessageFont(), FONT_PATH_REGULAR, messageTv);
            if (showAsApproveView) {
                messageTv.setText(uiCustomization.getApproveMessageText());
            } else {
                messageTv.setText(uiCustomization.getMessageText());
            }
            messageTv.setTextColor(SNUtils.getAbsoluteColorFromResource(getResources(), uiCustomization.getMessageTextColor()));
        } catch (RuntimeException e) {
            SNLogger.getInstance().e(TAG, SNUtils.getCurrentMethodName(), e);
            SNLogger.getInstance().e(TAG, SNUtils.getCurrentMethodName(), "Error assigning fontPath with path: " + FONT_PATH_REGULAR + " leaving it with default font");
        }

        // Order matters: initEditTexts empties the fields, updateEditTexts must follow to prefill
        // them, and the edit texts must exist before the listeners below are attached.
        initUserInputTitlesTextViews();

        initEditTexts();
        updateEditTexts();

        initGapingTextViews();

        initUnderlineViews();

        ImageView snManualEntryChequeNumberLineIv = findViewById(R.id.snManualEntryChequeNumberLineIv);
        // The scanned number-line image is shown with a 2 px border when the scan produced one;
        // without it the view keeps its layout content.
        if (frontScanResult.getChequeNumberLineImage() != null) {
            int borderColor = SNUtils.getAbsoluteColorFromResource(getResources(), uiCustomization.getImageBorderColor());
            snManualEntryChequeNumberLineIv.setImageBitmap(addBorderToBitmap(frontScanResult.getChequeNumberLineImage(), 2, borderColor));
        }

        final Button approveBtn;
        approveBtn = findViewById(R.id.snManualEntryApproveBtn);
        try {
            SNUtils.applyFontAndSizeForTextView(this, uiCustomization.getButtonFont(), FONT_PATH_BOLD, approveBtn);

            approveBtn.setText(uiCustomization.getApproveAndScanBackButtonText());
            approveBtn.setTextColor(SNUtils.getAbsoluteColorFromResource(getResources(), uiCustomization.getApproveAndScanBackButtonUICustomization().getTextColor()));
            approveBtn.setBackground(SNUtils.newDrawableWithBackgroundAndRadius(getResources(), uiCustomization.getApproveAndScanBackButtonUICustomization()));

            SNUtils.applyFontAndSizeForTextView(this, uiCustomization.getButtonFont(), FONT_PATH_BOLD, approveBtn);
        } catch (RuntimeException e) {
            e.printStackTrace();
            SNLogger.getInstance().e(TAG, SNUtils.getCurrentMethodName(), "Error assigning fontPath with path: " + FONT_PATH_BOLD + " leaving it with default font");
        }

        approveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blocks repeat clicks while this click is handled; it is made clickable again at
                // the end, except on the license error, which returns first.
                approveBtn.setClickable(false);
                // In entry mode the checks run in a fixed order and only the first failure is
                // shown: non-numeric text in cheque, bank, branch, account order, then minimum
                // lengths 5, 2, 5 and 5. Empty fields skip the numeric check but fail the length
                // check. Example: cheque 12345, bank 1, branch 12345 and account 12345 pass the
                // numeric checks and stop at bank too short.
                if (!showAsApproveView) {
                    if (chequeNumberET.getText().length() > 0 && !isNumeric(chequeNumberET.getText().toString())) {
                        showValidationError(uiCustomization.getInvalidCharacterInChequeNumberText());
                    } else if (bankNumberET.getText().length() > 0 && !isNumeric(bankNumberET.getText().toString())) {
                        showValidationError(uiCustomization.getInvalidCharacterInBankNumberText());
                    } else if (branchNumberET.getText().length() > 0 && !isNumeric(branchNumberET.getText().toString())) {
                        showValidationError(uiCustomization.getInvalidCharacterInBranchNumberText());
                    } else if (accountNumberET.getText().length() > 0 && !isNumeric(accountNumberET.getText().toString())) {
                        showValidationError(uiCustomization.getInvalidCharacterInAccountNumberText());
                    } else if (chequeNumberET.getText().length() < 5) {
                        showValidationError(uiCustomization.getChequeNumberTooShortText());
                    } else if (bankNumberET.getText().length() < 2) {
                        showValidationError(uiCustomization.getBankNumberTooShortText());
                    } else if (branchNumberET.getText().length() < 5) {
                        showValidationError(uiCustomization.getBranchNumberTooShortText());
                    } else if (accountNumberET.getText().length() < 5) {
                        showValidationError(uiCustomization.getAccountNumberTooShortText());
                    } else {
                        // Reached only when all four lengths pass, so the bank text has at least
                        // two characters. The result is matched case-insensitively against two
                        // fixed strings; anything else, including the parse-failure string, shows
                        // the bank-not-supported message.
                        String bankIdResult = inferBankIdValidation();
                        if (bankIdResult.equalsIgnoreCase("Could not load license")) {
                            SNLogger.getInstance().e(TAG, SNUtils.getCurrentMethodName(), "Exiting session because cheque license could not be loaded");
                            manualEntryCallback.onErrorInvalidLicense();
                            return;
                        } else if (bankIdResult.equalsIgnoreCase("Bank Supported")) {
                            sendApproveAndScanChequeBack();
                        } else {
                            showValidationError(uiCustomization.getBankNotSupportedText());
                        }
                    }
                } else {
                    // Approve view sends the prefilled values without any check.
                    sendApproveAndScanChequeBack();
                }
                approveBtn.setClickable(true);
            }
        });

        final Button retryBtn;
        retryBtn = findViewById(R.id.snManualEntryRetryButton);
        try {
            SNUtils.applyFontAndSizeForTextView(this, uiCustomization.getButtonFont(), FONT_PATH_BOLD, retryBtn);

            retryBtn.setText(uiCustomization.getRetryButtonText());
            retryBtn.setTextColor(SNUtils.getAbsoluteColorFromResource(getResources(), uiCustomization.getRetryButtonUICustomization().getTextColor()));
            retryBtn.setBackground(SNUtils.newDrawableWithBackgroundAndRadius(getResources(), uiCustomization.getRetryButtonUICustomization()));

        } catch (RuntimeException e) {
            SNLogger.getInstance().e(TAG, SNUtils.getCurrentMethodName(), e);
            SNLogger.getInstance().e(TAG, SNUtils.getCurrentMethodName(), "Error assigning fontPath with path: " + FONT_PATH_BOLD + " leaving it with default font");
        }

        retryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled first so a second tap before finish cannot call onRetryClick again.
                retryBtn.setClickable(false);
                manualEntryCallback.onRetryClick();
                finish();
            }
        });

        // Starts true because the keyboard is hidden when the listener is added.
        needToChange = true;
        centralCl.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The title animates only when the keyboard shows or hides: its animation lays
                // the screen out again on every frame, and those passes change nothing.
                Rect r = new Rect();
                // The visible frame is the window area not covered by the keyboard or system bars.
                centralCl.getWindowVisibleDisplayFrame(r);
                int screenHeight = centralCl.getRootView().getHeight();

                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - (r.bottom - r.top);

                // Acts only when the keyboard state differs from the one last handled, with a gap
                // above 100 px counting as keyboard shown. Example: root height 1080 and a visible
                // frame from 0 to 600 give 480, so while needToChange is true the title collapses
                // and needToChange turns false; later passes with the same gap do nothing.
                if (needToChange == keypadHeight > 100) {
                    needToChange = !needToChange;

                    if (keypadHeight > 100) {
                        // keyboard is opened
                        collapse(titleTv, 300, 0);
                    } else {
                        // keyboard is closed
                        float scale = getResources().getDisplayMetrics().density;
                        // Restores the title to 44 dp in pixels, for example 88 px at density 2.0.
                        expand(titleTv, 300, (int) (scale * 44));
                    }
                }
            }
        });

        // Clears focus and background tint on every field, then focuses the cheque number field so
        // entry starts there.
        accountNumberET.clearFocus();
        accountNumberET.getBackground().clearColorFilter();

        bankNumberET.clearFocus();
        bankNumberET.getBackground().clearColorFilter();

        branchNumberET.clearFocus();
        branchNumberET.getBackground().clearColorFilter();

        chequeNumberET.clearFocus();
        chequeNumberET.getBackground().clearColorFilter();

        chequeNumberET.requestFocus();

        // All four watchers work the same way: empty text returns at once; otherwise the watcher
        // saves the cursor end, detaches itself, puts the cursor back there and reattaches, so its
        // own calls do not re-enter it.
        accountNumberET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                if (text.length() == 0) {
                    return;
                }

                int cur = accountNumberET.getSelectionEnd();
                accountNumberET.removeTextChangedListener(this);

                List<Character> list = new ArrayList<Character>();

                for (int i = 0; i < text.length(); i++) {
                    list.add(text.charAt(i));
                }

                accountNumberET.setSelection(cur);
                accountNumberET.addTextChangedListener(this);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        bankNumberET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                if (text.length() == 0) {
                    return;
                }

                int cur = bankNumberET.getSelectionEnd();
                bankNumberET.removeTextChangedListener(this);

                List<Character> list = new ArrayList<Character>();

                for (int i = 0; i < text.length(); i++) {
                    list.add(text.charAt(i));
                }

                bankNumberET.setSelection(cur);
                bankNumberET.addTextChangedListener(this);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        branchNumberET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                if (text.length() == 0) {
                    return;
                }

                int cur = branchNumberET.getSelectionEnd();
                branchNumberET.removeTextChangedListener(this);

                List<Character> list = new ArrayList<Character>();

                for (int i = 0; i < text.length(); i++) {
                    list.add(text.charAt(i));
                }

                branchNumberET.setSelection(cur);
                branchNumberET.addTextChangedListener(this);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        chequeNumberET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                if (text.length() == 0) {
                    return;
                }

                int cur = chequeNumberET.getSelectionEnd();
                chequeNumberET.removeTextChangedListener(this);

                List<Character> list = new ArrayList<Character>();

                for (int i = 0; i < text.length(); i++) {
                    list.add(text.charAt(i));
                }

                chequeNumberET.setSelection(cur);
                chequeNumberET.addTextChangedListener(this);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // In approve view the prefilled fields cannot be edited or focused.
        if (showAsApproveView) {
            accountNumberET.setEnabled(false);
            accountNumberET.setFocusable(false);

            bankNumberET.setEnabled(false);
            bankNumberET.setFocusable(false);

            branchNumberET.setEnabled(false);
            branchNumberET.setFocusable(false);

            chequeNumberET.setEnabled(false);
            chequeNumberET.setFocusable(false);
        }
    }

    /**
     * Sends the entered information back to the client, which continues with
     * scanning the back of the cheque.
     */
    private void sendApproveAndScanChequeBack() {
        // Single-digit bank codes 4 and 9 get a leading zero, so 4 becomes 04, and other values
        // pass unchanged. Entry mode already requires two or more characters, so this changes only
        // values sent from approve view.
        String bankId = bankNumberET.getText().toString();

        if (bankId.equals("4") || bankId.equals("9")) {
            bankId = "0" + bankId;
        }

        SNChequeData sharedInstance = SNChequeData.getInstance();
        // Sets the singleton's scan-front-required flag to false before the result goes out.
        sharedInstance.setScanFrontRequired(false);

        // The list is created when absent and cleared when present, so it holds exactly the three
        // entries added below.
        if (frontScanResult.getChequeNumberLineArray() == null) {
            frontScanResult.setChequeNumberLineArray(new ArrayList<String>());
        }

        frontScanResult.getChequeNumberLineArray().clear();

        // Rebuilds the number line from the fields in three blocks, using '/', '|' and '^' as
        // separators. Example: cheque 12345, bank 4, branch 00123 and account 98765 give "/12345",
        // "|04/00123^" and "98765|".
        frontScanResult.getChequeNumberLineArray().add("/" + chequeNumberET.getText().toString());
        frontScanResult.getChequeNumberLineArray().add("|" + bankId + "/" + branchNumberET.getText().toString() + "^");
        frontScanResult.getChequeNumberLineArray().add(accountNumberET.getText().toString() + "|");

        frontScanResult.setChequeNumber(chequeNumberET.getText().toString());
        frontScanResult.setBankNumber(bankId);
        frontScanResult.setBranchNumber(branchNumberET.getText().toString());
        frontScanResult.setAccountNumber(accountNumberET.getText().toString());

        // Tags the result's source as manual entry before handing it over.
        frontScanResult.setChequeResultsSource(SNChequeScanActivity.SNChequeResultsSource.MANUAL_ENTRY);

        // The callback receives the result before finish is called.
        manualEntryCallback.onApproveAndScanChequeBackClick(frontScanResult);
        finish();
    }

    /**
     * Sets up the underlines of the edit texts
     */
    private void initUnderlineViews() {
        // Colours the four underlines with one customization colour.
        Set<View> underlineViews = new HashSet<>(Arrays.asList(
                findViewById(R.id.snManualEntryViewAccountUnderline),
                findViewById(R.id.snManualEntryViewBranchUnderline),
                findViewById(R.id.snManualEntryViewChequeUnderline),
                findViewById(R.id.snManualEntryViewBankUnderline)
        ));

        int lineColor = SNUtils.getAbsoluteColorFromResource(getResources(), uiCustomization.getUserInputUnderlineColor());
        for (View view : underlineViews) {
            view.setBackgroundColor(lineColor);
        }
    }

    /**
     * Styles the three separator text views between fields with the input-title font; each has its
     * own try, so one failure leaves the others styled.
     */
    private void initGapingTextViews() {
        TextView snManualEntryHyphenRightTv = findViewById(R.id.snManualEntryHyphenRightTv);
        try {
            SNUtils.applyFontAndSizeForTextView(this, uiCustomization.getUserInputTitlesFont(), FONT_PATH_REGULAR, snManualEntryHyphenRightTv);
       } catch (RuntimeException e) {
            SNLogger.getInstance().e(TAG, SNUtils.getCurrentMethodName(), e);
            SNLogger.getInstance().e(TAG, SNUtils.getCurrentMethodName(), "Error assigning fontPath with path: " + FONT_PATH_BOLD + " leaving it with default font");
        }

        TextView snManualEntrySlashTv = findViewById(R.id.snManualEntrySlashTv);
        try {
            SNUtils.applyFontAndSizeForTextView(this, uiCustomization.getUserInputTitlesFont(), FONT_PATH_REGULAR, snManualEntrySlashTv);
        } catch (RuntimeException e) {
            SNLogger.getInstance().e(TAG, SNUtils.getCurrentMethodName(), e);
            SNLogger.getInstance().e(TAG, SNUtils.getCurrentMethodName(), "Error assigning fontPath with path: " + FONT_PATH_BOLD + " leaving it with default font");
        }

        TextView snManualEntryHyphenLeftTv = findViewById(R.id.snManualEntryHyphenLeftTv);
        try {
            SNUtils.applyFontAndSizeForTextView(this, uiCustomization.getUserInputTitlesFont(), FONT_PATH_REGULAR, snManualEntryHyphenLeftTv);
        } catch (RuntimeException e) {
            SNLogger.getInstance().e(TAG, SNUtils.getCurrentMethodName(), e);
            SNLogger.getInstance().e(TAG, SNUtils.getCurrentMethodName(), "Error assigning fontPath with path: " + FONT_PATH_BOLD + " leaving it with default font");
        }
    }

    /**
     * Initializes and configures the editTexts.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initEditTexts() {
        chequeNumberET = findViewById(R.id.snManualEntryChequeEditText);
        bankNumberET = findViewById(R.id.snManualEntryBankEditText);
        branchNumberET = findViewById(R.id.snManualEntryBranchEditText);
        accountNumberET = findViewById(R.id.snManualEntryAccountEditText);

        allEditTexts = new HashSet<>(Arrays.asList(chequeNumberET, bankNumberET, branchNumberET, accountNumberET));

        int textColor = SNUtils.getAbsoluteColorFromResource(getResources(), uiCustomization.getUserInputTextColor());
        // Every field gets this activity as touch listener, which drives the image slide-up, plus
        // the two keyboard listeners that slide it back.
        for (SNEditText editText : allEditTexts) {
            if (editText != null) {
                editText.setOnTouchListener(this);
                editText.setTextColor(textColor);
                editText.setEditTextKeyboardClickListener(softKeyboardGeneralClickListener);
                editText.setOnEditorActionListener(onSoftKeyboardDonePress);
            }
        }

        try {
            SNUtils.applyFontAndSizeForTextView(this, uiCustomization.getUserInputTextFont(), FONT_PATH_SEMIBOLD, chequeNumberET);
        } catch (RuntimeException e) {
            SNLogger.getInstance().e(TAG, SNUtils.getCurrentMethodName(), e);
            SNLogger.getInstance().e(TAG, SNUtils.getCurrentMethodName(), "Error assigning fontPath with path: " + FONT_PATH_SEMIBOLD + " leaving it with default font");
        }

        try {
            SNUtils.applyFontAndSizeForTextView(this, uiCustomization.getUserInputTextFont(), FONT_PATH_SEMIBOLD, bankNumberET);
        } catch (RuntimeException e) {
            SNLogger.getInstance().e(TAG, SNUtils.getCurrentMethodName(), e);
            SNLogger.getInstance().e(TAG, SNUtils.getCurrentMethodName(), "Error assigning fontPath with path: " + FONT_PATH_BOLD + " leaving it with default font");
        }

        try {
            SNUtils.applyFontAndSizeForTextView(this, uiCustomization.getUserInputTextFont(), FONT_PATH_SEMIBOLD, branchNumberET);
        } catch (RuntimeException e) {
            SNLogger.getInstance().e(TAG, SNUtils.getCurrentMethodName(), e);
            SNLogger.getInstance().e(TAG, SNUtils.getCurrentMethodName(), "Error assigning fontPath with path: " + FONT_PATH_SEMIBOLD + " leaving it with default font");
        }

        try {
            SNUtils.applyFontAndSizeForTextView(this, uiCustomization.getUserInputTextFont(), FONT_PATH_SEMIBOLD, accountNumberET);
        } catch (RuntimeException e) {
            SNLogger.getInstance().e(TAG, SNUtils.getCurrentMethodName(), e);
            SNLogger.getInstance().e(TAG, SNUtils.getCurrentMethodName(), "Error assigning fontPath with path: " + FONT_PATH_SEMIBOLD + " leaving it with default font");
        }

        // Empties all four fields, so updateEditTexts must run afterwards to prefill them; the
        // text watchers are attached later in setContents, so these calls do not reach them.
        chequeNumberET.setText("");
        bankNumberET.setText("");
        branchNumberET.setText("");
        accountNumberET.setText("");
    }

    /**
     * Initializes the textViews that explain which edit texts are being used to enter
     * which data.
     */
    private void initUserInputTitlesTextViews() {
        // Titles come from the customization; each then gets the titles font and colour, and a
        // failure skips only that view's font and colour.
        TextView accountUserInputTitleTv = findViewById(R.id.snManualEntryAccountUserInputTitleTv);
        TextView branchUserInputTitleTv = findViewById(R.id.snManualEntryBranchUserInputTitleTv);
        TextView bankNumberUserInputTitleTv = findViewById(R.id.snManualEntrybankNumberUserInputTitleTv);
        TextView chequeNumberUserInputTitleTv = findViewById(R.id.snManualEntryChequeNumberUserInputTitleTv);

        allUserInputTitlesTextViews = new HashSet<>(Arrays.asList(accountUserInputTitleTv, branchUserInputTitleTv, bankNumberUserInputTitleTv, chequeNumberUserInputTitleTv));

        accountUserInputTitleTv.setText(uiCustomization.getUserInputAccountNumberTitleText());
        branchUserInputTitleTv.setText(uiCustomization.getUserInputBranchNumberTitleText());
        bankNumberUserInputTitleTv.setText(uiCustomization.getUserInputBankNumberTitleText());
        chequeNumberUserInputTitleTv.setText(uiCustomization.getUserInputChequeNumberTitleText());

        int userInputTitleColor = SNUtils.getAbsoluteColorFromResource(getResources(), uiCustomization.getUserInputTitlesTextColor());
        for (TextView textView : allUserInputTitlesTextViews) {
            try {
                SNUtils.applyFontAndSizeForTextView(this, uiCustomization.getUserInputTitlesFont(), FONT_PATH_REGULAR, textView);
                textView.setTextColor(userInputTitleColor);
            } catch (RuntimeException e) {
                SNLogger.getInstance().e(TAG, SNUtils.getCurrentMethodName(), e);
                SNLogger.getInstance().e(TAG, SNUtils.getCurrentMethodName(), "Error assigning fontPath with path: " + FONT_PATH_REGULAR + " leaving it with default font");
            }
        }
    }

    /**
     * Configures the back arrow bar on the top of the activity.
     */
    private void setBackArrowFragment() {
        // The fragment is declared in the layout, so this must run after setContentView; its
        // background, button look and click handling come from the customization and
        // onBackClickListener.
        backArrowFragment = (SNChequeBackButtonViewFragment) getSupportFragmentManager().findFragmentById(R.id.snChequeManualEntryBackArrowFragment);
        backArrowFragment.setBackgroundColor(uiCustomization.getTitleBackgroundColor());
        backArrowFragment.drawBackButtonView(uiCustomization.getBackButtonViewUICustomization());
        backArrowFragment.setOnBackBtnClickListener(onBackClickListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    @Override
    public void onBackPressed() {
        // Guard so repeated back presses or back-arrow taps report onCancelClick and call finish
        // only once.
        if(!onBackPressedCalled) {
            onBackPressedCalled = true;
            manualEntryCallback.onCancelClick();
            finish();
        }
    }

    /**
     * Infers if the entered bank number belongs to a supported bank.
     *
     * @return The validation result in string format
     */
    private String inferBankIdValidation() {
        // A bank number that does not parse as an int returns the not-supported string without
        // calling the OCR manager. Otherwise SNChequeOCRManager.isBankSupported decides, and the
        // approve handler compares the string it returns; for example "010" parses to 10.
        String bankId = bankNumberET.getText().toString();
        int blockBankId;
        try {
            blockBankId = Integer.parseInt(bankId);
        } catch (NumberFormatException e) {
            return "Bank Not Supported";
        }
        SNChequeOCRManager chequeOCRManager = new SNChequeOCRManager();
        return chequeOCRManager.isBankSupported(this, blockBankId);

    }

    /**
     * Fill the edit texts with the recognized characters of the number line.
     */
    private void updateEditTexts() {
        // Prefills only when the scan gave exactly three blocks, read as cheque, bank with branch,
        // and account; otherwise the fields are left as they are.
        List<SNCharacterList> blockArrayAsNumbers = frontScanResult.getChequeNumberLineCharactersArray();
        if (blockArrayAsNumbers == null || blockArrayAsNumbers.size() != 3) {
            return;
        }

        setBlockInEditText(blockArrayAsNumbers.get(0), chequeNumberET);

        List<SNCharacter> blocks1 = blockArrayAsNumbers.get(1);
        int bankEndIndex = 0;
        // The bank part ends at the first '/' in the middle block; with no '/' the index stays 0,
        // so the bank part is empty.
        for (int i = 0; i < blocks1.size(); i++) {
            if (blocks1.get(i).getCharacter() == '/') {
                bankEndIndex = i;
                break;
            }
        }

        List<SNCharacter> blocks1BankProcessed = blocks1.subList(0, bankEndIndex);
        // The branch part runs from the '/' up to the block's end, minus its last character.
        // Example: middle block "12/34567^" gives index 2, bank "12" and branch "/34567", whose
        // '/' setBlockInEditText drops.
        List<SNCharacter> blocks1BranchProcessed = blocks1.subList(bankEndIndex, blocks1.size() - 1);

        setBlockInEditText(blocks1BankProcessed, bankNumberET);
        setBlockInEditText(blocks1BranchProcessed, branchNumberET);

        setBlockInEditText(blockArrayAsNumbers.get(2), accountNumberET);
    }

    /**
     * Sets the content for an edittext in the manual screen
     *
     * @param blocks The list of chars that will fill the EditText
     * @param editText The EditText where the blocks will be displayed
     */
    private void setBlockInEditText(List<SNCharacter> blocks, EditText editText) {
        // Separator characters '|', '^' and '/' are dropped, and counter tracks the position in
        // the filtered text, so highlight indices match the characters shown.
        StringBuilder blockText = new StringBuilder();
        ArrayList<Integer> numberToBeHighlighted = new ArrayList<>();

        Integer counter = 0;
        for (SNCharacter character : blocks) {
            if (character.getCharacter() == '|' || character.getCharacter() == '^' || character.getCharacter() == '/') {
                continue;
            }

            blockText.append(character.getCharacter());

            // Characters whose correlation is below the result's required minimum are marked.
            // Example: in "12345" with only '3' under the minimum, index 2 is painted red.
            if (character.getCorrelation() < frontScanResult.getRequiredMinimumCorrelation()) {
                numberToBeHighlighted.add(counter);
            }

            counter += 1;
        }

        SpannableString text = new SpannableString(blockText.toString());
        for (int i = 0 ; i<numberToBeHighlighted.size(); i++) {
            Integer position = numberToBeHighlighted.get(i);
            text.setSpan(new ForegroundColorSpan(Color.RED), position, position+1, 0);
        }

        // The SPANNABLE buffer type keeps the red spans in the field.
        editText.setText(text, TextView.BufferType.SPANNABLE);
    }


    /**
     * Shows a validation message
     *
     * @param message Validation error message.
     */
    private void showValidationError(final String message) {
        // The dialog is built on the calling thread and showing it is posted with runOnUiThread,
        // which runs at once when already on the UI thread, as the click handler is.
        final SNChequeScanFailSingleButtonPopup alertDialog = new SNChequeScanFailSingleButtonPopup(this);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alertDialog.setUiCustomization(popupUICustomization);
                alertDialog.show(uiCustomization.getValidationFailPopupTitleText(), message, uiCustomization.getValidationFailPopupButtonText());
            }
        });
    }

    /**
     * Returns true when Double.parseDouble accepts the whole string; text with a letter, such as
     * "12a", returns false. The callers only pass non-empty text.
     */
    private static boolean isNumeric(String str) {
        try {
            double d = Double.parseDouble(str);
        } catch(NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    private ConstraintLayout centralCl;

    /**
     * Animates the view's layout height from its current height to targetHeight with deceleration,
     * requesting layout on each frame; the view is made visible first. Used to restore the title
     * when the keyboard hides.
     */
    public static void expand(final View v, int duration, int targetHeight) {

        int prevHeight  = v.getHeight();

        v.setVisibility(View.VISIBLE);
        ValueAnimator valueAnimator = ValueAnimator.ofInt(prevHeight, targetHeight);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                v.getLayoutParams().height = (int) animation.getAnimatedValue();
                v.requestLayout();
            }
        });
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.setDuration(duration);
        valueAnimator.start();
    }

    /**
     * Same height animation without touching visibility; the title collapses to 0 when the
     * keyboard shows.
     */
    public static void collapse(final View v, int duration, int targetHeight) {
        int prevHeight  = v.getHeight();

        ValueAnimator valueAnimator = ValueAnimator.ofInt(prevHeight, targetHeight);
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                v.getLayoutParams().height = (int) animation.getAnimatedValue();
                v.requestLayout();
            }
        });
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.setDuration(duration);
        valueAnimator.start();
    }

    /**
     * The keyboard state that the global layout listener acts on next: true while the keyboard is
     * hidden.
     */
    boolean needToChange;

    /**
     * Returns a new bitmap larger by twice borderWidth on each axis, with the source drawn at
     * offset borderWidth and a stroked rectangle centred borderWidth/2 in from the edge filling
     * the outer band. Example: a 100x40 image with width 2 gives 104x44, rectangle (1,1,103,43)
     * and the image at (2,2).
     */
    protected Bitmap addBorderToBitmap(Bitmap bitmap, int borderWidth, int borderColorInt) {
        Bitmap dstBmp = Bitmap.createBitmap(
                bitmap.getWidth() + borderWidth * 2,
                bitmap.getHeight() + borderWidth * 2,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dstBmp);
        Paint paint = new Paint();
        paint.setColor(borderColorInt);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderWidth);
        paint.setAntiAlias(true);
        canvas.drawRect(new Rect(borderWidth/2, borderWidth/2,
                canvas.getWidth() - borderWidth/2, canvas.getHeight() - borderWidth/2),
                paint);
        canvas.drawBitmap(bitmap, borderWidth, borderWidth, null);
        return dstBmp;
    }

    /**
     * Set in onCreate and moveNumberLineImageToOriginalPosition and cleared in onFocusChange, so
     * the slide-up starts once until the image is moved back.
     */
    private boolean isMovingUpNumberLineImageAllowed;

    /**
     * Milliseconds for both the slide-up and the slide-back of the number-line image.
     */
    private static final long OPEN_CLOSE_KEYBOARD_ANIMATION_DURATION = 500;
    private ConstraintLayout numberLineImageCL;
    /**
     * Translation target computed in onCreate from the container's translation and top margin.
     */
    private float softKeyboardPositionAdjustmentChequeNumberLine;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Installs this activity as focus listener only long enough to call onFocusChange(v, true)
        // directly and then removes it, so the slide-up starts on touch whether or not focus
        // actually changes; returning false lets the field handle the touch normally.
        if (v instanceof EditText) {
            v.setOnFocusChangeListener(this);
            v.getOnFocusChangeListener().onFocusChange(v, true);
            v.setOnFocusChangeListener(null);
        }
        return false;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Starts the slide-up once until the flag is set again, and only after setContents has
        // found the container.
        if (hasFocus && numberLineImageCL != null && isMovingUpNumberLineImageAllowed) {
            isMovingUpNumberLineImageAllowed = false;
            numberLineImageCL.animate()
                    .translationY(softKeyboardPositionAdjustmentChequeNumberLine)
                    .setDuration(OPEN_CLOSE_KEYBOARD_ANIMATION_DURATION)
            .start();
        }
    }

    private TextView.OnEditorActionListener onSoftKeyboardDonePress = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Done on the keyboard slides the image back; returning false keeps the default editor
            // action handling.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                moveNumberLineImageToOriginalPosition();
            }
            return false;
        }
    };

    private SNEditTextKeyboardClickListener softKeyboardGeneralClickListener = new SNEditTextKeyboardClickListener() {
        @Override
        public void onKeyPressed(int keyCode, KeyEvent event) {
            // Releasing the back key while a field has the keyboard also slides the image back.
            if(event.getAction() == KeyEvent.ACTION_UP) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    moveNumberLineImageToOriginalPosition();
                }
            }
        }
    };

    /**
     * Also allows the slide-up again, so the next touch on a field lifts the image.
     */
    private void moveNumberLineImageToOriginalPosition() {
        if (numberLineImageCL != null) {
            numberLineImageCL.animate()
                    .translationY(originalChequeNumberLineTranslationY)
                    .setDuration(OPEN_CLOSE_KEYBOARD_ANIMATION_DURATION)
                    .start();
            isMovingUpNumberLineImageAllowed = true;
        }
    }

    @Override
    protected void onStop() {
        // Restores the image before stopping so it is not left raised when the screen returns.
        moveNumberLineImageToOriginalPosition();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the callback from the observers manager after super.onDestroy.
        SNChequeManualEntryObserversManager.getInstance().unregister();
    }
}
