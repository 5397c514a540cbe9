package sydedor.control.models;

import android.app.Activity;
import android.content.Intent;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import sydedor.control.activities.SNLivenessActivity;
import sydedor.core.common.SNKey;
import sydedor.core.common.SNLogger;
import sydedor.core.common.SNUtils;
import sydedor.core.liveness.SNLivenessUICustomization;

/**
 * The entry point of the liveness flow. It holds the intent extra keys and a Builder that launches
 * SNLivenessActivity for a result. It cannot be instantiated directly.
 */
@Keep
public final class SNLiveness {

    private static final String TAG = SNLiveness.class.getName();

    private SNLiveness() {
        //avoid instantiation
    }

    @SNKey
    public static final String SN_KEY_WEB_SERVICE_URL = "SN_KEY_WEB_SERVICE_URL";

    @SNKey
    public static final String SN_KEY_WEB_TOKEN = "SN_KEY_WEB_TOKEN";

    @SNKey
    public static final String SN_KEY_WEB_CASE_ID = "SN_KEY_WEB_CASE_ID";

    @SNKey
    public static final String SN_KEY_WEB_SERVICE_IS_SECURE = "SN_KEY_WEB_SERVICE_IS_SECURE";

    /**
     * The field name differs from its value. Readers must look the extra up as "SN_KEY_DEV_MODE".
     */
    @SNKey
    public static final String SN_KEY_WEB_DEV_MODE = "SN_KEY_DEV_MODE";

    @SNKey
    public static final String SN_KEY_SAVE_LOGS_TO_FILE = "SN_KEY_SAVE_LOGS_TO_FILE";

    @SNKey
    public static final String SN_KEY_LIVENESS_UI_CUSTOMIZATION = "SN_KEY_LIVENESS_UI_CUSTOMIZATION";

    public static class Builder {

        private WeakReference<Activity> activity;
        private WeakReference<Fragment> fragment;
        private Class targetActivity;
        private int requestCode;
        /**
         * Iterates in insertion order when copied into the intent. Setting the same option twice
         * keeps only the last value.
         */
        private Map<String, Object> extraValues = new LinkedHashMap<>();

        /**
         * @param activity initiated activity instance
         * @param url      url contains context path of the web project API.
         *                 <p>
         *                 <b>Note:</b> make sure the provided URL will be HTTPS connection.
         * @see #isSecure(boolean)
         * @param caseId The caseID that will connect this session with it.
         */
        public Builder(@NonNull Activity activity, @NonNull URL url, @NonNull String token, @NonNull String caseId) {
            // Only one of activity or fragment is ever set, depending on which constructor was
            // used.
            this.activity = new WeakReference<>(activity);
            targetActivity = SNLivenessActivity.class;
            extraValues.put(SN_KEY_WEB_SERVICE_URL, url.toString());
            extraValues.put(SN_KEY_WEB_TOKEN, token);
            extraValues.put(SN_KEY_WEB_CASE_ID, caseId);
            extraValues.put(SN_KEY_WEB_SERVICE_IS_SECURE, true); // https is the default
            // The default request code, which requestCode can override. The caller matches it in
            // onActivityResult.
            requestCode = 4948;
        }

        /**
         * @param fragment initiated fragment instance
         * @param url      url contains context path of the web project API.
         *                 <p>
         *                 <b>Note:</b> make sure the provided URL will be HTTPS connection.
         * @see #isSecure(boolean)
         * @param caseId The caseID that will connect this session with it.
         */
        public Builder(@NonNull Fragment fragment, @NonNull URL url, @NonNull String token, @NonNull String caseId) {
            this.fragment = new WeakReference<>(fragment);
            targetActivity = SNLivenessActivity.class;
            extraValues.put(SN_KEY_WEB_SERVICE_URL, url.toString());
            extraValues.put(SN_KEY_WEB_TOKEN, token);
            extraValues.put(SN_KEY_WEB_CASE_ID, caseId);
            requestCode = 4948;
        }

        /**
         * @param value boolean value to enable or disable https connection. default is <i>true (https)</i>
         *              <p>
         *              <b>Note:</b> passing <i><b>false</b></i> is a security risk,
         *              make sure you have a reason for doing so.
         */
        public Builder isSecure(boolean value) {
            extraValues.put(SN_KEY_WEB_SERVICE_IS_SECURE, value);
            return this;
        }

        public Builder saveLogsToFile(boolean value) {
            extraValues.put(SN_KEY_SAVE_LOGS_TO_FILE, value);
            return this;
        }

        /**
         * @param requestCode request code to receive from SN result. default is <b>4948</b>
         */
        public Builder requestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        /**
         * @param value enable or disable dev mode
         */
        public Builder devMode(boolean value) {
            extraValues.put(SN_KEY_WEB_DEV_MODE, value);
            return this;
        }

        /**
         * @param value an object that explain SN dialogs look and text (UI customization)
         * @see <a>{@link SNLivenessUICustomization}</a>
         */
        public Builder uiCustomization(@NonNull SNLivenessUICustomization value) {
            extraValues.put(SN_KEY_LIVENESS_UI_CUSTOMIZATION, value);
            return this;
        }

        /**
         * Launches immediately. The returned SNLiveness holds no state.
         */
        public SNLiveness start() {
            defaultActivityLaunch();
            return new SNLiveness();
        }

        void defaultActivityLaunch() {
            // If both were set, the activity path would take precedence.
            if (activity != null) {
                SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "Component is starting from activity: " + activity.get());
                Intent intent = new Intent(activity.get(), targetActivity);
                intent.putExtra("SN_KEY_API_KEY", "");
                // Builder options reach the launched activity only through these extras.
                SNUtils.parseMapToIntent(extraValues, intent);
                activity.get().startActivityForResult(intent, requestCode);
            } else if (fragment != null) {
                SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "Component is starting from fragment: " + fragment.get());
                // The intent is built from the fragment's host activity as its Context.
                Intent intent = new Intent(fragment.get().getActivity(), targetActivity);
                intent.putExtra("SN_KEY_API_KEY", "");
                SNUtils.parseMapToIntent(extraValues, intent);
                // Launching through the fragment delivers the result to the fragment's
                // onActivityResult.
                fragment.get().startActivityForResult(intent, requestCode);
            }
        }
    }
}
