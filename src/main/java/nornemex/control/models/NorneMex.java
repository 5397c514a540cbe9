/*
 * Starts an OCR session from an Activity or a Fragment and collects the setup in a map of extras.
 * A constructor holds the host weakly, registers a default view adjuster on the shared provider,
 * sets request code 4948 and the target activity, and copies the connection parameters into the
 * map under the SN_KEY_* names. The optional requestCode and uiOptions calls change that state.
 * start reads it, so those calls must come before start. start then launches the scanner activity
 * for a result and registers the result callback.
 */
package nornemex.control.models;

import android.app.Activity;
import android.content.Intent;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

import nornemex.control.activities.SNHybridOCRActivity;
import nornemex.control.clientconfigs.SNHybridOCRDefaultViewAdjuster;
import nornemex.ocr.common.SNLogger;
import nornemex.ocr.common.SNUtils;
import nornemex.ocr.hybridocr.SNHybridOCRUICustomization;
import nornemex.ocr.hybridocr.SNHybridOCRViewAdjusterProvider;
import nornemex.ocr.hybridocr.network.SNHybridOCRConnectionParams;
import nornemex.ocr.snscanresults.SNHybridOCRScanResultCallback;
import nornemex.ocr.snscanresults.SNScanObserversManager;

/**
 * Main static API class to call if the app need to use OCR.
 */
@Keep
public final class NorneMex {

    /**
     * These names are the keys of the extras map, and the launched activity reads them as Intent
     * extras.
     */
    public static final String SN_KEY_FORCE_POLLING = "SN_KEY_FORCE_POLLING";
    public static final String SN_KEY_OCR_UI_OPTIONS = "SN_KEY_OCR_UI_OPTIONS";
    public static final String SN_KEY_SAVE_LOGS_TO_FILE = "SN_KEY_SAVE_LOGS_TO_FILE";
    public static final String SN_KEY_WEB_SERVICE_URL = "SN_KEY_WEB_SERVICE_URL";
    public static final String SN_KEY_WEB_SN_SERVICE = "SN_KEY_WEB_SN_SERVICE";
    public static final String SN_KEY_WEB_TOKEN = "SN_KEY_WEB_TOKEN";
    public static final String SN_KEY_WEB_CASE_ID = "SN_KEY_WEB_CASE_ID";
    public static final String SN_KEY_WEB_IS_SECURE = "SN_KEY_WEB_IS_SECURE";
    /**
     * The stored string is "SN_KEY_DEV_MODE", not the constant's own name, so readers should look
     * it up through the constant.
     */
    public static final String SN_KEY_WEB_DEV_MODE = "SN_KEY_DEV_MODE";
    private static final String TAG = NorneMex.class.getName();

    private Class targetActivity;
    /**
     * Insertion-ordered map; each entry becomes an Intent extra when start is called.
     */
    private Map<String, Object> extraValues;
    private int requestCode;
    /**
     * Only one of activity and fragment is set, depending on the constructor used. The other stays
     * null, and defaultActivityLaunch uses that to pick the host.
     */
    private WeakReference<Activity> activity;
    private WeakReference<Fragment> fragment;

    private NorneMex() {
    }

    /**
     * Used only by start; it ignores its argument and sets no fields.
     */
    private NorneMex(NorneMex norneMex) {
    }

    /**
     * Sets request code for calling the activity from the parent.
     *
     * @param requestCode The request code.
     * @return This API object.
     */
    public NorneMex requestCode(int requestCode) {
        // Replaces the default 4948 from the constructors, which only has an effect if called
        // before start. The host's result handler receives this same code.
        this.requestCode = requestCode;
        return self();
    }

    private void defaultActivityLaunch() {
        // A non-null activity reference means the Activity constructor was used; otherwise the
        // fragment path is taken.
        if (activity !=null) {
            SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "Component is starting from activity: " + activity.get());
            Intent intent = new Intent(activity.get(), targetActivity);
            // Copies every map entry, including any UI options added later, into the Intent's
            // extras.
            SNUtils.parseMapToIntent(extraValues, intent);
            activity.get().startActivityForResult(intent, requestCode);
        }
        else {
            SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "Component is starting from fragment: " + fragment.get());
            Intent intent = new Intent(fragment.get().getActivity(), targetActivity);
            SNUtils.parseMapToIntent(extraValues, intent);
            // Launching through the fragment sends the result back to that fragment instead of its
            // activity.
            fragment.get().startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Creates a new API object for the OCR component.
     *
     * @param activity             The activity that the object was called from.
     * @param hybridOCRConnectionParams         The OCR connection parameters.
     */
    public NorneMex(@NonNull Activity activity, @NonNull SNHybridOCRConnectionParams hybridOCRConnectionParams) {
        extraValues = new LinkedHashMap<>();
        this.activity = new WeakReference<>(activity);
        // Each new API object replaces the adjuster held by the shared provider singleton.
        SNHybridOCRViewAdjusterProvider.getInstance().init(new SNHybridOCRDefaultViewAdjuster(activity.getResources()));
        this.requestCode = 4948;
        this.targetActivity = SNHybridOCRActivity.class;
        // Both constructors put the same eight keys in a different order; Intent extras are looked
        // up by key, so the order has no effect.
        extraValues.put(SN_KEY_WEB_SERVICE_URL, hybridOCRConnectionParams.getUrl());
        extraValues.put(SN_KEY_WEB_SN_SERVICE, hybridOCRConnectionParams.getOcrService());

        extraValues.put(SN_KEY_WEB_TOKEN, hybridOCRConnectionParams.getToken());
        extraValues.put(SN_KEY_WEB_CASE_ID, hybridOCRConnectionParams.getCaseId());
        extraValues.put(SN_KEY_WEB_IS_SECURE, hybridOCRConnectionParams.isSecure());
        extraValues.put(SN_KEY_WEB_DEV_MODE, hybridOCRConnectionParams.isDevMode());
        extraValues.put(SN_KEY_SAVE_LOGS_TO_FILE, hybridOCRConnectionParams.isSaveLogsToFile());

        extraValues.put(SN_KEY_FORCE_POLLING, hybridOCRConnectionParams.isForcePolling());
    }

    public NorneMex(@NonNull Fragment fragment, @NonNull SNHybridOCRConnectionParams hybridOCRConnectionParams) {
        extraValues = new LinkedHashMap<>();
        this.fragment = new WeakReference<>(fragment);
        SNHybridOCRViewAdjusterProvider.getInstance().init(new SNHybridOCRDefaultViewAdjuster(fragment.getResources()));
        this.requestCode = 4948;
        this.targetActivity = SNHybridOCRActivity.class;
        extraValues.put(SN_KEY_WEB_SERVICE_URL, hybridOCRConnectionParams.getUrl());
        extraValues.put(SN_KEY_WEB_TOKEN, hybridOCRConnectionParams.getToken());
        extraValues.put(SN_KEY_WEB_CASE_ID, hybridOCRConnectionParams.getCaseId());
        extraValues.put(SN_KEY_WEB_IS_SECURE, hybridOCRConnectionParams.isSecure());
        extraValues.put(SN_KEY_WEB_DEV_MODE, hybridOCRConnectionParams.isDevMode());
        extraValues.put(SN_KEY_SAVE_LOGS_TO_FILE, hybridOCRConnectionParams.isSaveLogsToFile());
        extraValues.put(SN_KEY_FORCE_POLLING, hybridOCRConnectionParams.isForcePolling());
        extraValues.put(SN_KEY_WEB_SN_SERVICE, hybridOCRConnectionParams.getOcrService());
    }

    /**
     * Sets UI options to the API.
     *
     * @param uiCustomization Collection of UI customizable properties.
     * @return This API object.
     */
    public NorneMex uiOptions(@NonNull SNHybridOCRUICustomization uiCustomization) {
        // A second call overwrites the earlier options, because the map keeps one value per key.
        extraValues.put(SN_KEY_OCR_UI_OPTIONS, uiCustomization);
        return this;
    }

    /**
     * Starts the OCR session.
     */
    public NorneMex start(@NonNull SNHybridOCRScanResultCallback scanResultCallback) {

        // The activity is launched first, then the callback is added to the shared observer
        // manager.
        defaultActivityLaunch();

        SNScanObserversManager.getInstance().registerObserver(scanResultCallback);
        // Returns a new object built by the private constructor, not this instance.
        return new NorneMex(this);
    }

    /**
     * Chaining helper used by requestCode; uiOptions returns this directly.
     */
    protected NorneMex self() {
        return this;
    }


}
