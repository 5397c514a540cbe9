package fenvotor.control.models;

import android.app.Activity;
import android.content.Intent;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

import fenvotor.control.activities.SNChequeScanActivity;
import fenvotor.control.activities.SNManuallyEntryActivity;
import fenvotor.control.cheque.SNChequeFrontScanResult;
import fenvotor.control.cheque.SNChequeScanCallback;
import fenvotor.control.cheque.SNChequeScanObserversManager;
import fenvotor.control.cheque.manualentry.SNChequeManualEntryCallback;
import fenvotor.control.cheque.manualentry.SNChequeManualEntryObserversManager;
import fenvotor.control.models.uicustomization.SNChequePopupUICustomization;
import fenvotor.control.models.uicustomization.SNChequeUICustomization;
import fenvotor.control.models.uicustomization.SNManualEntryUICustomization;
import fenvotor.ocr.common.SNLogger;
import fenvotor.ocr.common.SNUtils;

/**
 * This class is used as container for all Cheque's builders classes.
 * The purpose of this class is encapsulation.
 * <p>
 * One should use this class to initialize Cheque builder instance, and use the "start" method in
 * order to actually start the Cheque module.
 *
 * @see OCR
 * @see ManualEntry
 */
@Keep
public final class SNCheque {

    /** String constant being used to indicate class for debug purposes. */
    private static final String TAG = SNCheque.class.getCanonicalName();

    /** Key to be used to retrieve SNChequeFrontScanResult parcelable object. */
    public static final String SN_KEY_CHEQUE_FRONT_RESULT = "SN_KEY_CHEQUE_FRONT_RESULT";

    /** Default requestCode provided by the developers to be used on cheque startActivityForResult. */
    public static final int DEFAULT_REQUEST_CODE = 4948;

    /**
     * Instances come only from the builder constructor, which each start method calls.
     */
    private SNCheque() { }

    /**
     * This constructor receives a BlankBuilder and consume it.
     * In fact it doesn't do anything besides consume the builder.
     * This argument type defines that only classes extending the builder can invoke it.
     *
     * @param builder BlankBuilder
     */
    public SNCheque(BlankBuilder<?> builder) { }

    /**
     * This static nested class takes a Builder that you can use to pass UI customization for the
     * cheque OCR session.
     * <p>
     * Use it to build a session by configuring a {@link SNChequeUICustomization} and
     * {@link SNChequePopupUICustomization}.
     * These instances hold respectively the UI customization for the cheque interface or popup's
     * interface.
     * <p>
     * Use {@link #start(SNChequeScanCallback)} in order to init the cheque activity.
     * With given callback you can achieve the scanning result or get notified upon natural failure.
     * <p>
     * To run the activity please make sure the device has pre-approved camera and storage
     * permissions.
     */
    public static final class OCR extends DefaultBuilder<OCR> {

        /**
         * This constructor calls matching super constructor and sets the default request code and
         * target activity to be run.
         *
         * @param activity {@link Activity}
         * The context to be used for cheque activity invocation.
         */
        public OCR(Activity activity, SNChequeSessionType chequeSessionType) {
            // The session flags go into extraValues now, so they reach the intent together with
            // any customizations added before start.
            super(activity);
            populateExtraValuesForChequeSessions(chequeSessionType);
            super.targetActivity = SNChequeScanActivity.class;

            super.requestCode = DEFAULT_REQUEST_CODE;
        }

        /**
         * This constructor receives a fragment to and calls matching super constructor.
         * It sets the default request code and target activity to be run.
         *
         * @param fragment {@link Fragment}
         *                  The context to be used for cheque activity invocation.
         */
        public OCR(Fragment fragment, SNChequeSessionType chequeSessionType) {
            super(fragment);
            populateExtraValuesForChequeSessions(chequeSessionType);
            super.targetActivity = SNChequeScanActivity.class;

            super.requestCode = DEFAULT_REQUEST_CODE;
        }

        private void populateExtraValuesForChequeSessions(SNChequeSessionType chequeSessionType) {
            // FRONT_AND_BACK adds no key, so the activity receives none of these flags. A null
            // session type throws NullPointerException at this switch.
            switch (chequeSessionType) {
                case FRONT_AND_BACK_WITHOUT_MANUAL_ENTRY:
                    extraValues.put("KEY_DISABLE_MANUAL_ENTRY_ACTIVITY", true);
                    break;
                case FRONT:
                    extraValues.put("KEY_FRONT_SIDE_ONLY", true);
                    break;
                case BACK:
                    // BACK sends two keys: one marking the side as not front, and one limiting the
                    // session to the back side.
                    extraValues.put("KEY_IS_FRONT", false);
                    extraValues.put("KEY_BACK_SIDE_ONLY", true);
            }
        }

        /**
         * This methods extends the setter functionality by a customization instance for
         * {@link SNChequeScanActivity}'s UI customization.
         * @param chequeUICustomization Instance of {@link SNChequeUICustomization} to provide the
         * {@link SNChequeScanActivity} UI customization.
         * @return The OCR builder itself to allow continuous usage of building customizations.
         */
        public OCR chequeUICustomization(SNChequeUICustomization chequeUICustomization) {
            // Putting a key again replaces its earlier value, so the last call for a key wins.
            extraValues.put("KEY_CHEQUE_OCR_UI_CUSTOMIZATION",
                    chequeUICustomization);

            return self();
        }

        /**
         * This methods extends the setter functionality by a customization instance for
         * the cheque popup's UI customization.
         * @param chequePopupUICustomization Instance of {@link SNChequePopupUICustomization} to
         *                                   provide the popup UI customization.
         * @return The OCR builder itself to allow continuous usage of building customizations.
         */
        public OCR popupUICustomization(SNChequePopupUICustomization chequePopupUICustomization) {
            extraValues.put("KEY_CHEQUE_OCR_SUCCESS_POPUP_UI_CUSTOMIZATION",
                    chequePopupUICustomization);

            return self();
        }

        /**
         * This methods extends the setter functionality by a customization instance for
         * {@link SNManuallyEntryActivity}'s UI customization.
         * @param manualEntryUICustomization Instance of {@link SNManualEntryUICustomization} to
         *                                   provide the {@link SNManuallyEntryActivity} UI
         *                                   customization.
         * @return The OCR builder itself to allow continuous usage of building customizations.
         */
        public OCR manualEntryUICustomization(SNManualEntryUICustomization manualEntryUICustomization) {
            extraValues.put("KEY_MANUAL_ENTRY_UI_CUSTOMIZATION",
                    manualEntryUICustomization);

            return self();
        }

        /**
         * This method starts the activity and results will be provided for the given callback.
         * It will register the callback from ChequeScanObserversManager and start the activity.
         *
         * @param observer SNChequeScanCallback Callback to recieve the results from the module.
         * @return {@link SNCheque}
         * The current ChequeBuilder instance wrapper.
         */
        public SNCheque start(SNChequeScanCallback observer) {

            // Launch comes before registration. If the app is in the background nothing launches,
            // but the observer is still registered and a wrapper is still returned.
            defaultActivityLaunch();

            SNChequeScanObserversManager.getInstance().register(observer);

            return new SNCheque(this);
        }

        @Override
        protected OCR self() {
            return this;
        }
    }

    /**
     * This static nested builder class is used to init and run the cheque manual activity.
     * Note: The objects of this class are not incharge of the UI customization being passed to the
     * cheque module.
     */
    @Keep
    public static final class ManualEntry extends BlankBuilder<ManualEntry> {

        /**
         * Holds the images from the front result. The copy placed in the intent has them cleared,
         * and the callback puts them back.
         */
        SNChequeFrontScanResult copiedImagesResult;
        SNChequeManualEntryCallback innerCallback;

        /**
         * This constructor calls matching super constructor and sets the default request code and
         * target activity to be run.
         *
         * @param activity {@link Activity}
         *                 The context to be used for cheque activity invocation.
         */
        public ManualEntry(Activity activity, SNChequeFrontScanResult chequeScanResult) {
            super(activity);

            // A null scan result becomes an empty one, so both copies below always have a source.
            if (chequeScanResult == null) {
                chequeScanResult = new SNChequeFrontScanResult();
            }

            // This is a separate object, so clearing the images on the copy sent to the activity
            // leaves the images kept here as they are.
            copiedImagesResult = new SNChequeFrontScanResult(chequeScanResult);

            chequeScanResult = new SNChequeFrontScanResult(chequeScanResult);

            // The images are removed only from the copy that goes into the intent extras.
            // onApproveAndScanChequeBackClick restores them from copiedImagesResult.
            chequeScanResult.setChequeImage(null);
            chequeScanResult.setInputImage(null);

            extraValues.put(SNCheque.SN_KEY_CHEQUE_FRONT_RESULT, chequeScanResult);

            super.targetActivity = SNManuallyEntryActivity.class;

            super.requestCode = SNCheque.DEFAULT_REQUEST_CODE;
        }

        /**
         * This constructor receives a fragment to and calls matching super constructor.
         * It sets the default request code and target activity to be run.
         *
         * @param fragment {@link Fragment}
         *                 The context to be used for cheque activity invocation.
         */
        public ManualEntry(Fragment fragment, SNChequeFrontScanResult chequeScanResult) {
            super(fragment);

            // Same steps as the activity constructor, with the fragment as launcher.
            if (chequeScanResult == null) {
                chequeScanResult = new SNChequeFrontScanResult();
            }
            copiedImagesResult = new SNChequeFrontScanResult(chequeScanResult);

            chequeScanResult = new SNChequeFrontScanResult(chequeScanResult);

            chequeScanResult.setChequeImage(null);
            chequeScanResult.setInputImage(null);

            extraValues.put(SNCheque.SN_KEY_CHEQUE_FRONT_RESULT, chequeScanResult);

            super.targetActivity = SNManuallyEntryActivity.class;

            super.requestCode = SNCheque.DEFAULT_REQUEST_CODE;
        }

        /**
         * This method starts the activity and results will be provided for the given callback.
         * It will register the callback from ChequeManualEntryObserversManager and start the activity.
         *
         * @param observer {@link SNChequeManualEntryCallback} Callback to recieve the results from the module.
         * @return {@link SNCheque}
         * The current ManualEntry Cheque Builder instance wrapper.
         */
        public SNCheque start(@NonNull final SNChequeManualEntryCallback observer) {
            // As in OCR.start, the launch comes first and the wrapped observer is registered
            // afterwards, even when the app is in the background and nothing starts.
            defaultActivityLaunch();

            innerCallback = generateInnerCallback(observer);

            // The manager wraps this callback again and forwards only the first event of the
            // session.
            SNChequeManualEntryObserversManager.getInstance().register(innerCallback);

            return new SNCheque(this);
        }

        /**
         * This method generates internal callbacks for manual entry, that save the copied images
         * from the first side.
         */
        private SNChequeManualEntryCallback generateInnerCallback(@NonNull final SNChequeManualEntryCallback observer) {
            return new SNChequeManualEntryCallback() {
                @Override
                public void onApproveAndScanChequeBackClick(@NonNull SNChequeFrontScanResult result) {
                    // The images held back from the intent are put into the result before the
                    // client sees it, so the client gets the front images together with the user's
                    // entry.
                    result.setChequeImage(copiedImagesResult.getChequeImage());
                    result.setInputImage(copiedImagesResult.getInputImage());

                    observer.onApproveAndScanChequeBackClick(result);
                }

                @Override
                public void onCancelClick() {
                    observer.onCancelClick();
                }

                @Override
                public void onRetryClick() {
                    observer.onRetryClick();
                }

                @Override
                public void onErrorInvalidLicense() {
                    observer.onErrorInvalidLicense();
                }
            };
        }

        /**
         * This methods extends the setter functionality by a customization instance for
         * {@link SNManuallyEntryActivity}'s UI customization.
         * @param manualEntryUICustomization Instance of {@link SNManualEntryUICustomization} to
         *                                   provide the {@link SNManuallyEntryActivity} UI
         *                                   customization.
         * @return The ManualEntry builder itself to allow continuous usage of building customizations.
         */
        public ManualEntry manualEntryUICustomization(SNManualEntryUICustomization manualEntryUICustomization) {
            extraValues.put("KEY_MANUAL_ENTRY_UI_CUSTOMIZATION",
                    manualEntryUICustomization);

            return self();
        }

        /**
         * This methods extends the setter functionality by a customization instance for
         * the manual entry failure popup's UI customization.
         * @param chequePopupUICustomization Instance of {@link SNChequePopupUICustomization} to
         *                                   provide the popup UI customization.
         * @return The ManualEntry builder itself to allow continuous usage of building customizations.
         */
        public ManualEntry popupUICustomization(SNChequePopupUICustomization chequePopupUICustomization) {
            // This key differs from the OCR builder's popup key, so each flow reads its own popup
            // customization.
            extraValues.put("KEY_MANUAL_ENTRY_FAILURE_DIALOG_UI_CUSTOMIZATION",
                    chequePopupUICustomization);

            return self();
        }

        @Override
        protected ManualEntry self() {
            return this;
        }
    }

    /**
     * Defines abstract 'self' method, which emulates the self type (this type) that is lacking in
     * Java.
     */
    private static abstract class BlankBuilder<T extends BlankBuilder<T>> {

        /** Weak reference to the activity that lauched the cheque SDK session. */
        WeakReference<Activity> activity;

        /** Weak reference to the fragment that lauched the cheque SDK. */
        WeakReference<Fragment> fragment;

        /** Relevant class to be launched according to the specific session. */
        Class targetActivity;

        /**
         * Codes maps matching given over startActivityForResult method.
         * This code will be passed with the result value back to onActivityResult.
         */
        int requestCode;

        /**
         * Map containing client's keys for bundle data.
         */
        Map<String, Object> extraValues = new LinkedHashMap<>();

        /**
         * This constructor receives an activity to mark as target for cheque activity invocation.
         *
         * @param activity {@link Activity}
         *                 The context to be used for cheque activity invocation.
         *                 <p>
         *                 WeakReference is used to prevent memory leak
         */
        BlankBuilder(Activity activity) {
            // Each constructor sets only one of activity and fragment. defaultActivityLaunch
            // checks activity first.
            this.activity = new WeakReference<>(activity);
        }

        /**
         * This constructor receives a fragment to and marks it as invocation target.
         *
         * @param fragment {@link Fragment}
         *                  The context to be used for cheque activity invocation.
         */
        BlankBuilder(Fragment fragment) {
            this.fragment = new WeakReference<>(fragment);
        }

        /**
         * This method uses the given context and launches the predefined activity at the time of
         * action. Please notice that if the component is not registered in the AndroidManifest.xml
         * the intent will crash the app at runtime.
         */
        void defaultActivityLaunch() {
            if (activity != null) {
                Log.i(TAG, "FenvoTor component launched from activity: " + activity.get());
                Intent intent = new Intent(activity.get(), targetActivity);

                intent.putExtra("SN_KEY_API_KEY", "");

                // Every builder entry, session flags and customizations alike, is copied into the
                // intent here.
                SNUtils.parseMapToIntent(extraValues, intent);

                // The activity starts only while the app is in the foreground. Otherwise a warning
                // is logged and nothing is launched.
                if (SNUtils.isAppInForeground(activity.get(), SNUtils.getCurrentMethodName())) {
                    activity.get().startActivityForResult(
                            intent,
                            requestCode);
                } else {
                    SNLogger.getInstance().w(TAG,
                            SNUtils.getCurrentMethodName(),
                            "App is in background. Component won't start");
                }
            } else if (fragment != null) {
                Log.i(TAG, "FenvoTor component launched from fragment: " + fragment.get());
                // The intent is built from the fragment's host activity, but the fragment itself
                // starts it below.
                Intent intent = new Intent(fragment.get().getActivity(), targetActivity);

                intent.putExtra("SN_KEY_API_KEY", "");

                SNUtils.parseMapToIntent(extraValues, intent);

                if (SNUtils.isAppInForeground(fragment.get().getContext(), SNUtils.getCurrentMethodName())) {
                    // Started from the fragment, so the result with requestCode goes to the
                    // fragment's onActivityResult.
                    fragment.get().startActivityForResult(
                            intent,
                            requestCode);
                } else {
                    SNLogger.getInstance().w(TAG,
                            SNUtils.getCurrentMethodName(),
                            "App is in background. Cheque activity won't start");
                }
            }
        }

        /** This is the abstract method emulating self type. */
        abstract T self();
    }

    /**
     * This abstract static nested class contains common definitions for default
     * required methods in the activity represented by the Builder classes that are being used.
     */
    private static abstract class DefaultBuilder<T extends BlankBuilder<T>> extends BlankBuilder<T> {

        /**
         * This constructor receives an activity to mark as target for cheque activity invocation.
         * It calls super constructor with the given activity.
         *
         * @param activity {@link Activity}
         * The context to be used for cheque activity invocation.
         */
        protected DefaultBuilder(Activity activity) {
            super(activity);
        }

        /**
         * This constructor receives a fragment to mark as invocation target.
         * It calls super constructor with the given fragment.
         *
         * @param fragment {@link Fragment}
         * The context to be used for cheque activity invocation.
         */
        protected DefaultBuilder(Fragment fragment) {
            super(fragment);
        }

        /**
         * Subclasses return themselves, so chained setters keep the concrete builder type.
         */
        @Override
        protected abstract T self();
    }

}
