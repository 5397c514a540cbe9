package fenvotor.sdk;

import android.view.View;

/**
 * Build-time SDK settings. SDK_EXPIRATION_DATE is written day first, in
 * SDK_EXPIRATION_DATE_FORMAT.
 */
public class SDKGlobals {
    public static final String SDK_EXPIRATION_DATE_FORMAT = "dd/MM/yyyy";
    public final static String SDK_EXPIRATION_DATE = "01/01/2999";
    public static final String SDK_LIB_NAME = "ScanovateImagingCheque2";

    // This flag enables displaying a focus area rectangle on the camera preview.
    public static final boolean USE_FOCUS_AREA = false;

    // This flag responsible for enable/disable the check expiration date in the SDK
    public static final boolean CHECK_EXPIRATION_DATE = false;

    // This flag enables sending reports to the server.
    public static final boolean SERVER_REPORTS_REQUIRED = false;

    // This flag responsible for displaying the Lantabex label.
    public static final boolean SHOW_LANTABEX_LABEL = false;

    // This flag will set the visibility of the animated drawable which draws while no
    // acquisition session is running.
    public static final boolean SHOW_LOADER_ANIMATED_DRAWABLE = true;

    // This flag will set the visibility of the animated drawable which draws while an
    // acquisition session is running.
    public static final boolean SHOW_SESSION_RUNNING_ANIMATED_DRAWABLE = true;

    // This flag will set the visibility of the default back button arrow image.
    public static final boolean SHOW_BACK_ARROW_IMAGE = false;

    // This flag will set the visibility of the back button separator/underline.
    public static final int SEPARATE_BACK_BUTTON_VISIBILITY = View.VISIBLE;

    /**
     * Settings for the liveness screens: underline visibility and the level view's directing
     * arrows.
     */
    public static class LivenessConfigurations {
        public final static int UNDERLINE_VISIBILITY = View.VISIBLE;
        public final static boolean SHOW_LEVEL_VIEW_DIRECTING_ARROWS = true;
    }

    // Flag for enabling/disabling the usage of the native(C++) code.
    public static final boolean USE_CPP = true;

    // Flag for adding the recognition overlay.
    public static final boolean ADD_OVERLAY = false;
}
