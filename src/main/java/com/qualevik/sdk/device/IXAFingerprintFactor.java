package com.qualevik.sdk.device;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.qualevik.sdk.device.authenticator.AuthenticationListener;
import com.qualevik.sdk.device.authenticator.Authenticator;
import com.qualevik.sdk.device.authenticator.AuthenticatorFactory;
import com.qualevik.sdk.device.util.DeviceInfo;

/***
 * The IXAFingerprintFactor class is the entry point for authenticating a user with a fingerprint
 * credential.
 * <p>
 * Depending on the authenticator and options, either the authenticator's own UI or a
 * capture fragment is used to acquire the fingerprint.
 */
public class IXAFingerprintFactor extends IXAFactor {

    /**
     * Static because the capture fragment reports through the static notify methods without a
     * factor reference. Each authenticate call replaces it, so only the latest caller gets
     * results. Until the first call, notifications are dropped.
     */
    private static Handler callbackHandler;
    private IXAFingerprintCaptureFragment captureFragment;
    private int fragmentContainerId = 0;
    private Bundle promptBundle = new Bundle();

    /**
     * Create a new feature with the default options.
     * <p>
     * Samsung devices use the options 0, all other devices the options 4.
     *
     * @param context        of the application
     * @param userId      to associate with the keystore generation
     * @param keyID       String representing a unique key id for the key generation
     * @throws Exception if the SDK fails to initialize the feature
     */
    public IXAFingerprintFactor(Context context, String userId, String keyID) throws Exception {
        // The default options come from the platform authenticator API: 0 for the API tested in
        // isSamsungDevice, 4 for all others.
        this(context, userId, keyID, isSamsungDevice(context) ? 0 : 4);
    }

    /**
     * Create a new feature with specified options.
     * <p>
     * The option 4 will be implicitly added for non-Samsung devices.
     *
     * @param context  	of the application
     * @param userId	to associate with the keystore generation
     * @param keyID     String representing a unique key id for the key generation
     * @param options 	integer representing the options to use
     * @throws Exception if the SDK fails to initialize the feature
     */
    public IXAFingerprintFactor(Context context, String userId, String keyID, int options) throws Exception {
        // Bit 4 is always added unless isSamsungDevice is true. For example, options 8 become 12.
        super(context, userId, keyID, isSamsungDevice(context) ? options : (options | 4));

        setCaptureFragment(new IXAFingerprintCaptureFragment());
    }

    /**
     * Create a new feature with specified options and authenticator parameters.
     *
     * @param context of the application
     * @param userId to associate with the keystore generation
     * @param keyID String representing a unique key id for the key generation
     * @param options integer representing the options to use
     * @param authenticatorParameters additional authenticator parameters
     * @throws Exception if the SDK fails to initialize the feature
     */
    public IXAFingerprintFactor(Context context, String userId, String keyID, int options, Bundle authenticatorParameters) throws Exception {
        super(context, userId, keyID, isSamsungDevice(context) ? options : (options | 4), authenticatorParameters);

        setCaptureFragment(new IXAFingerprintCaptureFragment());
    }

    private boolean usesSystemUi(Authenticator authenticator) {
        return authenticator.requiresSystemUi() || DeviceInfo.isSystemUI();
    }

    /**
     * Creates a throwaway authenticator with options 0 on every call and compares its API name.
     */
    private static boolean isSamsungDevice(Context context) {
        Build.MANUFACTURER.toLowerCase().contains("asus");
        return "samsung".equals(getAPI(context));
    }

    /**
     * Result 0 goes on to IXAFactor.authenticate. Any other code is passed to
     * onAuthenticationFailed unchanged.
     */
    private void handleAuthenticationResult(IXAAuthenticationHandler handler, int result) {
        if (result == 0) {
            //Success
            super.authenticate(handler);
        } else {
            //Something went wrong
            handler.onAuthenticationFailed(result);
        }
    }

    private void showCaptureFragment() {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (captureFragment != null) {
                captureFragment.setSignature(signature);
                FragmentManager fragmentManager = activity.getFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putInt(IXAFingerprintCaptureFragment.ARGUMENT_OPTIONS, getOptions());
                captureFragment.setArguments(bundle);
                // Replaces whatever the container holds. This is reached only when
                // fragmentContainerId is not 0.
                fragmentManager.beginTransaction().replace(fragmentContainerId, captureFragment).commit();
            }
        } else {
            // Fragments need an Activity context. Otherwise 1011 is reported without any UI.
            notifyAuthenticateComplete(1011);
        }
    }

    private void showCaptureDialog() {
        if (context instanceof Activity) {
            Activity activity = (Activity)context;
            FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
            // A dialog left under the same tag by an earlier run is removed first, so only one
            // capture dialog is shown. The same captureFragment instance is reused for every show.
            Fragment previousFragment = activity.getFragmentManager().findFragmentByTag("ixa.dialog.fingerprint");
            if (previousFragment != null) {
                transaction.remove(previousFragment);
            }
            transaction.commit();
            if (captureFragment != null) {
                Bundle bundle = new Bundle();
                bundle.putInt(IXAFingerprintCaptureFragment.ARGUMENT_OPTIONS, getOptions());
                bundle.putBoolean(IXAFingerprintCaptureFragment.ARGUMENT_DIALOG_FRAGMENT, true);
                captureFragment.setSignature(signature);
                captureFragment.setArguments(bundle);
                captureFragment.show(activity.getFragmentManager(), "ixa.dialog.fingerprint");
            }
        } else {
            notifyAuthenticateComplete(1011);
        }
    }

    /**
     * Starts the authentication, displaying any UI that may be required.
     * <p>
     * Note: Nothing is done while the capture fragment is already authenticating.
     *
     * @param handler which is called on authentication complete.
     */
    @Override
    public synchronized void authenticate(IXAAuthenticationHandler handler) {
        // While the fragment is still authenticating, the call is ignored and the earlier handler
        // keeps receiving results.
        if (captureFragment == null || !captureFragment.isAuthenticating()) {
            // Handler(Callback) binds to the calling thread's looper, so this must be called on a
            // thread that has one.
            callbackHandler = new Handler(new AuthenticationMessageHandler(handler));
            // Without keys, 1005 is reported before any authenticator or UI is created.
            if (!hasKeys()) {
                notifyAuthenticateComplete(1005);
            } else {
                Authenticator authenticator = AuthenticatorFactory.createAuthenticator(context, getOptions());
                onCapture(authenticator);
            }
        }
    }

    public synchronized void cancel(boolean dismissAfter) {
        //Custom / system
        boolean cancelCameraUi = (getOptions() & 0x200) != 0;
        // A new authenticator is built from the options only to pick the route. On the system-UI
        // or 0x200 route, cancel goes to this new instance.
        Authenticator authenticator = AuthenticatorFactory.createAuthenticator(context, getOptions());
        if (authenticator != null) {
            if (usesSystemUi(authenticator) || cancelCameraUi) {
                authenticator.cancel();
            } else {
                if (captureFragment != null) {
                    captureFragment.cancel(dismissAfter);
                }
            }
        }
    }

    /**
     * Set the fragment container id (Fragment only).
     *
     * @param id Container resource id
     */
    public void setFragmentContainerId(int id) {
        this.fragmentContainerId = id;
        // A non-zero id switches onCapture from the dialog to the container. captureFragment must
        // be set.
        captureFragment.setShowsDialog(false);
    }

    /**
     * Set the maximum number of attempts used by the capture fragment's authenticator.
     * @param maxAttempts The maximum attempts.
     */
    public void setMaxAttempts(int maxAttempts) {
        // The fragment copies this into its authenticator only in onCreate, so it must be called
        // before authenticate.
        if (captureFragment != null) {
            captureFragment.setMaxAttempts(maxAttempts);
        }
    }

    /**
     * Set a custom title for the fingerprint identity interface.
     *
     * @param title custom message that can be displayed on the fingerprint interface
     */
    public void setTitle(String title) {
        // null leaves any earlier title in place. promptBundle reaches only the system-UI route in
        // onCapture.
        if (title != null) {
            promptBundle.putString("title", title);
        }
    }

    /**
     * Set a custom sub title for the fingerprint identity interface.
     *
     * @param subTitle custom sub title that can be displayed on the fingerprint interface
     */
    public void setSubTitle(String subTitle) {
        if (subTitle != null) {
            promptBundle.putString("subtitle", subTitle);
        }
    }

    /**
     * Set a custom description for the fingerprint identity interface.
     *
     * @param description custom message that can be displayed on the fingerprint interface
     */
    public void setDescription(String description) {
        if (description != null) {
            promptBundle.putString("description", description);
        }
    }

    /**
     * Check whether there is a fingerprint authenticator service available with registered
     * fingerprint credentials.
     *
     * @param context Application context
     * @return boolean <p>
     * if true, fingerprint authenticator service is available and has registered fingerprint credentials
     */
    public static boolean hasRegisteredFinger(Context context) {
        return hasRegisteredBiometrics(context);
    }

    /**
     * Check whether a fingerprint identity authenticator is supported on the platform.
     *
     * @param context Application context
     * @param options Integer representing one or more of the feature's options
     * @return boolean true if fingerprint authenticator is supported on the platform
     */
    public static boolean isSupported(Context context, int options) {
        boolean result = false;
        Authenticator authenticator = AuthenticatorFactory.createAuthenticator(context, options);
        if (authenticator != null) {
            result = authenticator.isSupported();
        }
        return result;
    }

    /**
     * Check whether there is a fingerprint biometric service available on the platform with
     * registered fingerprint credentials.
     *
     * @param context Application context
     * @return boolean if true, a fingerprint identity authenticator service is available and has registered fingerprint credentials
     */
    public static boolean hasRegisteredBiometrics(Context context) {
        boolean result = false;
        // Always uses options 0, whatever the factor's own options are.
        Authenticator authenticator = AuthenticatorFactory.createAuthenticator(context, 0);
        if (authenticator != null) {
            result = authenticator.hasRegisteredBiometrics();
        }
        return result;
    }

    /**
     * Get the fingerprint authenticator API that is available on the platform.
     *
     * @param context Application context
     * @return string representing the authenticator API available on the platform
     */
    public static String getAPI(Context context) {
        Authenticator authenticator = AuthenticatorFactory.createAuthenticator(context, 0);
        // "NA" when no authenticator can be created for options 0.
        return (authenticator != null) ? authenticator.getApi() : "NA";
    }

    @Override
    public boolean isSupported() {
        return isSupported(context, 0);
    }

    /**
     * Set the fingerprint identity capture fragment.
     * @param captureFragment The custom capture fragment.
     */
    public void setCaptureFragment(IXAFingerprintCaptureFragment captureFragment) {
        this.captureFragment = captureFragment;
        // Keeps container mode when the fragment is swapped after setFragmentContainerId.
        if (fragmentContainerId != 0) {
            captureFragment.setShowsDialog(false);
        }
    }

    /**
     * Two routes. On the system-UI route, or with option 0x200, the authenticator shows its own
     * prompt and its callbacks are forwarded. Otherwise the capture fragment is used, as a dialog
     * when fragmentContainerId is 0.
     */
    protected void onCapture(Authenticator authenticator) {
        try {
            //Custom / system
            boolean cancelCameraUi = (getOptions() & 0x200) != 0;
            if (usesSystemUi(authenticator) || cancelCameraUi) {
                // Here the signature is always fetched. On the fragment route it is fetched only
                // with option 8.
                signature = keystore.getSignature(getKeyName());
                if (authenticator != null) {
                    authenticator.setAuthenticationListener(new AuthenticationListener() {
                        @Override
                        public void onAuthenticationError(int i, CharSequence charSequence) {
                            notifyAuthenticateComplete(i);
                        }

                        @Override
                        public void onAuthenticationFailed(int i) {
                            notifyAuthenticateAttempt(i);
                        }

                        @Override
                        public void onAuthenticationInfo(int i, CharSequence charSequence) {
                            notifyAuthenticateInfo(i, charSequence);
                        }

                        @Override
                        public void onAuthenticationSucceeded() {
                            notifyAuthenticateComplete(0);
                        }
                    });
                    authenticator.authenticate(signature, promptBundle);
                }
            } else {
                if (authenticator.hasRegisteredBiometrics()) {
                    if ((getOptions() & 8) != 0) {
                        //If keys are generated in the keystore, we need to retrieve a signature object
                        signature = keystore.getSignature(getKeyName());
                    }
                    if (fragmentContainerId == 0) {
                        showCaptureDialog();
                    } else {
                        showCaptureFragment();
                    }
                } else {
                    // With option 0x40, the stored key is deleted when no fingerprint is
                    // registered. 1001 is reported either way.
                    if ((getOptions() & 0x40) != 0) {
                        //Remove the key when no fingerprint is registered
                        if (keystore.hasKey(getKeyName())) {
                            keystore.removeKey(getKeyName());
                        }
                    }
                    notifyAuthenticateComplete(1001);
                }
            }
        } catch (Exception e) {
            // Any exception ends as 1007. A null authenticator also lands here, because
            // usesSystemUi dereferences it.
            notifyAuthenticateComplete(1007);
        }
    }

    public static void notifyAuthenticateComplete(int result) {
        if (callbackHandler != null) {
            // what 1 carries the result boxed in obj. handleMessage unboxes it as an Integer.
            Message msg = callbackHandler.obtainMessage(1, result);
            if (msg != null) {
                msg.sendToTarget();
            }
        }
    }

    public static void notifyAuthenticateAttempt(int errorCode) {
        if (callbackHandler != null) {
            Message msg = callbackHandler.obtainMessage(2, errorCode);
            if (msg != null) {
                msg.sendToTarget();
            }
        }
    }

    public static void notifyAuthenticateInfo(int infoCode, CharSequence message) {
        if (callbackHandler != null) {
            // The info code goes in arg2 with arg1 set to 0, and the text in obj, matching case 3.
            Message msg = callbackHandler.obtainMessage(3, 0, infoCode, message);
            if (msg != null) {
                msg.sendToTarget();
            }
        }
    }

    class AuthenticationMessageHandler implements Handler.Callback {

        IXAAuthenticationHandler callback;

        public AuthenticationMessageHandler(IXAAuthenticationHandler callback) {
            this.callback = callback;
        }

        @Override
        public boolean handleMessage(Message message) {
            // Returning false for an unknown what lets Handler fall back to its own handleMessage.
            switch (message.what) {
                case 1:
                    //Complete
                    handleAuthenticationResult(callback, (Integer) message.obj);
                    break;
                case 2:
                    //Failure attempt
                    callback.onAuthenticationAttempt((Integer) message.obj);
                    break;
                case 3:
                    callback.onAuthenticationInfo(message.arg2, (CharSequence) message.obj);
                    break;
                default:
                    return false;
            }
            return true;
        }
    }
}
