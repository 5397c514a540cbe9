/*
 * Base class for capture screens that reads its setup from the fragment arguments, counts failed
 * attempts against a lock limit, creates a signing key after a good capture and reports the
 * outcome. A subclass calls completeCaptureAndRegisterKeys. That may create the key on a worker
 * thread and then runs captureComplete, which stores the info bundle and notifies
 * AbstractAuthenticator. Failures go through incrementFailuresAndCheckForLock and captureFailed.
 * For the ADOS type the final result arrives later as an event, matched on the handler ID, so the
 * event receiver ends the flow. The messagingEnabled flag lets each completion notify once; it is
 * turned off after a register, authenticate or terminate notification and turned on again when a
 * view is created or a matching event arrives.
 */
package com.qualevik.sdk.authenticator.capture;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.google.android.material.snackbar.Snackbar;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AlertDialog;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.authenticator.Authenticator.Lock;
import com.qualevik.sdk.authenticator.Authenticator.Type;
import com.qualevik.sdk.authenticator.GlobalAuthAttempts;
import com.qualevik.sdk.authenticator.VerificationAttemptParameters;
import com.qualevik.sdk.authenticator.authenticator.AbstractAuthenticator;
import com.qualevik.sdk.authenticator.authenticator.GlobalSettings;
import com.qualevik.sdk.authenticator.capture.ados.CDEM1CaptureDataEncryptor;
import com.qualevik.sdk.authenticator.capture.ados.CaptureDataEncryptor;
import com.qualevik.sdk.authenticator.capture.ados.IServerAuthenticationErrorMapper;
import com.qualevik.sdk.authenticator.capture.ados.ServerAuthenticationErrorMapper;
import com.qualevik.sdk.authenticator.common.R;
import com.qualevik.sdk.authenticator.data.StorageUtils;
import com.qualevik.sdk.authenticator.util.BusyIndicator;
import com.qualevik.sdk.authenticator.util.EventHandler;
import com.qualevik.sdk.authenticator.util.EventReceiver;
import com.qualevik.sdk.authenticator.util.SharedPreference;
import com.qualevik.sdk.authenticator.util.StopWatch;
import com.qualevik.sdk.crypto.SecureKeyStore;
import com.qualevik.sdk.crypto.SecureStorageFactory;

/**
 * Subclasses fill in the start, onVisible and onAttempt hooks and drive the flow by calling
 * completeCaptureAndRegisterKeys, incrementFailuresAndCheckForLock, captureFailed or cancel.
 */
public abstract class CaptureFragment extends Fragment implements VerificationAttemptParameters {
    
    /**
     * Failure limit used by getMaxAttempts when the "lock.max.attempts" extension is absent.
     */
    public final static int DEFAULT_MAX_ATTEMPTS = 5;
    /**
     * Default delay before callbacks. It is also subtracted from every delay handed to the notify
     * methods, so a delay of 500 notifies with 0 and the callback fires 500 ms after the
     * notification.
     */
    public final static int DELAY_MILLIS = 500;

    /**
     * Keys of the arguments Bundle read by the getters below; EXTRA_EXTENSIONS holds a nested
     * Bundle whose values are read as strings.
     */
    public static final String EXTRA_TYPE = "extra.type";
    public static final String EXTRA_EXTENSIONS = "extra.extensions";
    public static final String EXTRA_MANAGED = "extra.managed";
    public static final String EXTRA_FRAGMENT = "extra.fragment";
    public static final String EXTRA_FACTOR = "extra.factor";
    public static final String EXTRA_KEY_LIST = "extra.keys";
    public static final String EXTRA_KEY = "extra.key";
    public static final String EXTRA_REGISTRATION = "extra.registration";
    public static final String EXTRA_ID = "extra.id";
    public static final String EXTRA_HANDLER_ID = "extra.handler.id";
    /**
     * Key inside event data whose value must equal the EXTRA_HANDLER_ID argument for the event
     * receiver to act.
     */
    public static final String EXT_HANDLE_ID = "ExtHandleId";

    /**
     * Event names handled by the receiver from createEventReceiver; FLAG_AUTH_SUCCESS is a boolean
     * carried by the TerminateUI event.
     */
    public static final String EVENT_TERMINATE_UI = "TerminateUI";
    public static final String EVENT_ADOS_USER_AUTH_FAILED = "AdosUserAuthFailed";
    public static final String FLAG_AUTH_SUCCESS = "AuthSuccess";

    /**
     * TEMPORARY and PERMANENT mirror the lock state reported by storage; MAX_ATTEMPTS means the
     * limit was reached but storage reported no lock.
     */
    protected enum LockState {
        TEMPORARY,
        PERMANENT,
        MAX_ATTEMPTS
    }
    /**
     * secondsUntilUnlocked only carries a value for TEMPORARY; the one-argument constructor sets
     * it to 0.
     */
    protected class LockCheckResult {

        private final LockState state;
        private final int secondsUntilUnlocked;

        public LockCheckResult(LockState state, int secondsUntilUnlocked) {
            this.state = state;
            this.secondsUntilUnlocked = secondsUntilUnlocked;
        }

        public LockCheckResult(LockState state) {
            this(state, 0);
        }

        public LockState getState() {
            return state;
        }

        public int getSecondsUntilUnlocked() {
            return secondsUntilUnlocked;
        }

    }

    /**
     * Named delays turned into milliseconds by convertToMillis.
     */
    public enum Delay {
       NONE, DEFAULT, SHORT, MEDIUM, LONG
    }

    /**
     * Implemented by the host activity of an unmanaged fragment; both methods receive the
     * infoExtensions bundle.
     */
    public interface CaptureCallback {
        void onCaptureComplete(Bundle info);
        void onCaptureFailed(Bundle info, int errorCode, String errorMessage);
    }
    /**
     * Stays null for managed fragments because onAttach returns before the cast, which is why
     * captureComplete and captureFailed check it.
     */
    protected CaptureCallback callback;
    /**
     * Set by cancel and cleared again in onStart.
     */
    private boolean cancelled;
    private boolean cancelledByParentActivity;
    private EventReceiver eventReceiver;
    /**
     * Raw capture bytes handed to dataEncryptor in captureComplete for types other than STANDARD;
     * set only by the byte-array overloads of completeCaptureAndRegisterKeys.
     */
    private byte[] data;
    private byte[] secondaryData;
    /**
     * Saved for later asynchronous steps: the TerminateUI event uses completeDelay and
     * successMessageId, and captureComplete uses failureMessageId when encryption throws.
     */
    private int failureMessageId;
    private int successMessageId;
    private int completeDelay;
    /**
     * The alert is shown at most once while overlayAlertShown is true; onActivityResult with
     * request code 0 clears the flag.
     */
    private AlertDialog overlayAlert;
    private boolean overlayAlertShown;
    private boolean overlayDetectionEnabled = false;

    /**
     * Collects result details (attempts, lock state, attestation, key store types, error, timing
     * and the fields written by dataEncryptor). It is passed to callbacks and persisted under
     * "extensions".
     */
    private Bundle infoExtensions = new Bundle();

    /**
     * Turns server status codes into user text in getAuthError.
     */
    private IServerAuthenticationErrorMapper authErrorMapper = ServerAuthenticationErrorMapper.getInstance();

    protected boolean isCancelled() {
        return cancelled;
    }

    public boolean isCancelledByParentActivity() {
        return cancelledByParentActivity;
    }

    public void setCancelledByParentActivity(boolean cancelledByParentActivity) {
        this.cancelledByParentActivity = cancelledByParentActivity;
    }
    
    protected enum ExplicitPermission {
        GRANTED,
        DENIED;
    }
    /**
     * Bound to the looper of the thread that builds the fragment; worker threads post UI work and
     * delayed callbacks through it.
     */
    protected Handler handler = new Handler();
    /**
     * In-memory copy of the persisted failure counter; it is refreshed by
     * incrementFailuresAndCheckForLock and zeroed when a lock resets it or a STANDARD capture
     * completes.
     */
    protected int attempts = 0;
    protected int regAttempts = 0;
    /**
     * Started in onStart and stopped into infoExtensions when the capture completes or fails.
     */
    private StopWatch stopWatch = new StopWatch("info.time");
    /**
     * Only used as a wait monitor by the visibility polling thread; nothing in this class notifies
     * it, so each wait returns after DELAY_MILLIS.
     */
    private Object visibilityLock = new Object();
    private CaptureDataEncryptor dataEncryptor = new CDEM1CaptureDataEncryptor();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Registered before the managed check so both managed and unmanaged fragments receive
        // events; it is unregistered in onDestroy.
        eventReceiver = createEventReceiver();
        EventHandler.getInstance(getActivity()).register(eventReceiver);
        
        // Managed fragments get no callback and report only through the AbstractAuthenticator
        // notifications.
        if (isManaged()) {
            return;
        }

        // A host that does not implement the interface fails at attach time, with the activity
        // named in the message.
        try {
            callback = (CaptureCallback) activity;
        } catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement CaptureCallback");
        }

    }
    
    /**
     * Volatile because the polling thread in setMenuVisibility reads it while the main thread
     * writes it here and in onDestroy.
     */
    protected volatile boolean mManagedVisible = false;

    @Override
    public void onStart() {
        super.onStart();
        // Each start clears the cancel flag and restarts timing. Unmanaged fragments begin capture
        // at once; managed ones wait for setMenuVisibility(true).
        cancelled = false;
        stopWatch.start();
        if (isManaged()) {
        } else {
            start();
        }
        // Copies the global overlay setting into the field and installs the touch listener only
        // when it is on.
        if(overlayDetectionEnabled = GlobalSettings.getInstance().isOverlayDetectionEnabled())
        {
            registerOverlayListener();
        }
    }

    /**
     * Visibility signal for managed fragments: becoming visible calls onVisible(true) and start,
     * becoming hidden calls onVisible(false).
     */
    @Override
    public void setMenuVisibility(boolean isVisibleToUser) {
        super.setMenuVisibility(isVisibleToUser);
        mManagedVisible = isVisibleToUser;
        if (isVisibleToUser) {
            if (isFragmentUIActive()) {
                onVisible(true);
                start();
            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            while (mManagedVisible && !isFragmentUIActive()) {
                                synchronized (visibilityLock) {
                                    visibilityLock.wait(DELAY_MILLIS);
                                }
                            }
                        } catch (Exception ex) {
                            Log.e("DAON", "THREAD: " + ex.getMessage());
                        }

                        // Back on the handler's thread, visibility is checked again because the
                        // loop also ends when mManagedVisible turns false (or on an exception); in
                        // that case nothing is started.
                        handler.post(new Runnable() {
                            public void run() {
                                if (mManagedVisible) {
                                    onVisible(true);
                                    start();
                                }
                            }
                        });
                    }
                }).start();
            }
        } else {
            // Hiding only notifies the subclass when the UI is actually active.
            if (isFragmentUIActive()) {
                onVisible(false);
            }
        }
    }

    /**
     * All four conditions must hold; for example, an added fragment that is being removed counts
     * as inactive.
     */
    public boolean isFragmentUIActive() {
        return  isAdded() && !isDetached() && !isRemoving() && isVisible();
    }

    protected void onVisible(boolean isVisible) {
        // Derived class should override this method
    }

    /**
     * Without arguments a fragment counts as unmanaged and so needs a CaptureCallback host.
     */
    protected boolean isManaged() {

        Bundle extras = getArguments();
        if (extras != null) {
            return extras.getBoolean(EXTRA_MANAGED);
        }
        return false;
    }

    protected String getKey() {

        Bundle extras = getArguments();
        if (extras != null) {
            return extras.getString(EXTRA_KEY);
        }
        return null;
    }

    protected void start() {
        // Derived class should override this method
    }

    private EventReceiver createEventReceiver() {
        return new EventReceiver() {
            @Override
            public void onEventReceived(String event, Bundle eventData) {

                // Events without data, or carrying another handler ID, are ignored, so several
                // fragments can share the EventHandler singleton.
                if (eventData != null) {
                    String handlerId = eventData.getString(EXT_HANDLE_ID, null);

                    // The event data must contain the same handler ID as provided to this Fragment
                    if (handlerId != null && handlerId.equals(getHandlerID())) {

                        // Any matching event ends the busy state and reopens messaging, because
                        // the earlier completion notification turned messaging off.
                        onAuthenticateWait(false);
                        setMessagingEnabled(true);

                        if (event.equals(EVENT_ADOS_USER_AUTH_FAILED)) {
                            onUserAuthenticationFailed(eventData);
                        }
                        if (event.equals(EVENT_TERMINATE_UI)) {

                            final boolean authSuccess = eventData.getBoolean(FLAG_AUTH_SUCCESS, false);

                            // A success flag that the subclass rejects is handled as a failure.
                            // Otherwise the flow terminates, including when the flag is false.
                            if (authSuccess && !validateAdosSuccessResponse(eventData)) {
                                onUserAuthenticationFailed(eventData);
                            } else {
                                // User authentication succeeded, stop the Activity
                                clearCaptureData();

                                // Example: with MEDIUM stored as completeDelay (2500), the
                                // terminate notification and the host callback both wait 2500 ms;
                                // a non-success terminates with 0.
                                final long delay = authSuccess ? completeDelay : 0;
                                notifyTerminateComplete(delay);

                                if (authSuccess) {
                                    reportCaptureSucceeded(successMessageId);
                                }

                                // Unmanaged hosts receive onCaptureComplete here whether or not
                                // authSuccess was true.
                                if (!isManaged()) {
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.onCaptureComplete(getInfoExtensions());
                                        }
                                    }, delay);
                                }
                            }
                        }
                    }
                }
            }
        };
    }

    /**
     * Hook for subclasses to check the server's success data; the default accepts every response.
     */
    protected boolean validateAdosSuccessResponse(Bundle eventData) {
        return true;
    }

    /**
     * BusyIndicator is shared across screens, so isAuthenticateWait reflects any caller that set
     * it.
     */
    protected void setBusy(boolean busy) {

        if (busy) {
            BusyIndicator.setBusy(getActivity(), null);
        }
        else {
            BusyIndicator.setNotBusy(getActivity());
        }



    }

    /**
     * Returns null when the argument is missing or is not a constant name; a null type matches
     * neither STANDARD nor ADOS in the checks below.
     */
    public Authenticator.Type getType() {

        Bundle extras = getArguments();
        if (extras != null) {
            String typeName = extras.getString(EXTRA_TYPE);
            if (typeName != null) {
                try {
                    return Authenticator.Type.valueOf(typeName);
                } catch (IllegalArgumentException ex) {
                    // swallow and default to null
                }
            }
        }
        return null;
    }

    /**
     * Returns null on a missing or unknown name; null is not SILENT, so the global attempt counter
     * still resets on success.
     */
    public Authenticator.Factor getFactor() {

        Bundle extras = getArguments();
        if (extras != null) {
            String typeName = extras.getString(EXTRA_FACTOR);
            if (typeName != null) {
                try {
                    return Authenticator.Factor.valueOf(typeName);
                } catch (IllegalArgumentException ex) {
                   // ignore
                }
            }
        }
        return null;
    }

    protected Bundle getExtensions() {
        Bundle extras = getArguments();
        if (extras != null) {
            return extras.getBundle(EXTRA_EXTENSIONS);
        }
        return null;
    }

    /**
     * Extensions are held as strings; the typed getters below parse them and return the default
     * only when the key or the bundle is absent.
     */
    public String getExtension(String extensionName, String defaultString) {
        Bundle extensions = getExtensions();
        if (extensions == null) {
            return defaultString;
        }
        return extensions.getString(extensionName, defaultString);
    }

    /**
     * A non-numeric value makes Integer.valueOf throw NumberFormatException instead of returning
     * the default.
     */
    public int getIntegerExtension(String extensionName, int defaultInt) {

        Bundle extensions = getExtensions();
        if (extensions != null) {
            String val = extensions.getString(extensionName);
            if (val != null) {
                return Integer.valueOf(val);
            }
        }
        return defaultInt;
    }

    public float getFloatExtension(String extensionName, float defaultFloat) {

        Bundle extensions = getExtensions();
        if (extensions != null) {
            String val = extensions.getString(extensionName);
            if (val != null) {
                return Float.valueOf(val);
            }
        }
        return defaultFloat;
    }

    public double getDoubleExtension(String extensionName, double defaultDouble) {

        Bundle extensions = getExtensions();
        if (extensions != null) {
            String val = extensions.getString(extensionName);
            if (val != null) {
                return Double.valueOf(val);
            }
        }
        return defaultDouble;
    }

    /**
     * Only string values count as present; a value of another type reads as absent.
     */
    public boolean isExtensionPresent(String extensionName) {
        Bundle extensions = getExtensions();
        if (extensions != null) {
            String val = extensions.getString(extensionName);
            if (val != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Boolean.valueOf yields true only for "true", ignoring case; any other present text gives
     * false rather than the default.
     */
    public boolean getBooleanExtension(String extensionName, boolean defaultBoolean) {

        Bundle extensions = getExtensions();
        if (extensions != null) {
            String val = extensions.getString(extensionName);
            if (val != null) {
                return Boolean.valueOf(val);
            }
        }
        return defaultBoolean;
    }

    protected String[] getKeyList() {

        Bundle extras = getArguments();
        if (extras != null) {
            return extras.getStringArray(EXTRA_KEY_LIST);
        }
        return null;
    }

    protected boolean isRegistration() {

        Bundle extras = getArguments();
        if (extras != null) {
            return extras.getBoolean(EXTRA_REGISTRATION, false);
        }
        return false;
    }

    public String getAuthenticatorID() {
        Bundle extras = getArguments();
        if (extras != null) {
            return extras.getString(EXTRA_ID);
        }
        return null;
    }

    protected String getHandlerID() {

        Bundle extras = getArguments();
        if (extras != null) {
            return extras.getString(EXTRA_HANDLER_ID);
        }
        return null;
    }

    protected Bundle getInfoExtensions() {
        return infoExtensions;
    }

    /**
     * Example: extension "3" gives 3; no extension gives 5.
     */
    protected int getMaxAttempts() {
        return getIntegerExtension("lock.max.attempts", DEFAULT_MAX_ATTEMPTS);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Reopening messaging here lets a recreated view send notifications again after an earlier
     * completion closed them.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Enable messaging when the view is created
        setMessagingEnabled(true);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public boolean checkPermissions(String permission) {
        return checkPermissions(permission, 0);
    }

    /**
     * Below API 23, or with no activity, this reports granted. Otherwise it requests a missing
     * permission and returns false, and the answer arrives in onRequestPermissionsResult with
     * requestCode.
     */
    public boolean checkPermissions(String permission, int requestCode) {
        if (Build.VERSION.SDK_INT >= 23) {
            if (getActivity() != null && getActivity().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[] {permission}, requestCode);
                return false;
            }
        }
        return true;
    }

    /**
     * A resource id of 0 means no message; the no-argument completeCaptureAndRegisterKeys relies
     * on this.
     */
    protected void showMessage(int messageResId, boolean permanent) {
        if (messageResId != 0 && getActivity() != null) {
            showMessage(getString(messageResId), permanent);
        }
    }

    /**
     * Empty or null text shows nothing. The Snackbar is anchored to the content root, and five
     * lines allow the multi-line server error texts.
     */
    protected void showMessage(String message, boolean permanent) {

        if (message != null && message.length() > 0 && getActivity() != null) {
            View view = getActivity().findViewById(android.R.id.content);
            final Snackbar snackbar = Snackbar.make(view,
                    message,
                    permanent ? Snackbar.LENGTH_INDEFINITE : Snackbar.LENGTH_LONG);
            View snackbarView = snackbar.getView();
            TextView textView = (TextView) snackbarView.findViewById(com.google.android.material.R.id.snackbar_text);
            textView.setMaxLines(5);
            snackbar.show();
        }
    }

    @SuppressLint("MissingPermission")
    protected void vibrate() {

        Activity activity = getActivity();
        if (activity != null) {
            // Vibrates for 200 ms, and only when the device reports a vibrator.
            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                if (vibrator.hasVibrator()) {
                    vibrator.vibrate(200);
                }
            }
        }
    }

    protected void completeRegistration(final int successMessageId, final int failureMessageId) throws Exception {

        completeRegistration(successMessageId, failureMessageId, DELAY_MILLIS);
    }

    /**
     * DEFAULT and unmatched values both give 500, the same as DELAY_MILLIS.
     */
    protected int convertToMillis(Delay delay) {

        int millis;
        switch (delay) {
            case NONE:
                millis = 0;
                break;
            case DEFAULT:
                millis = 500;
                break;
            case SHORT:
                millis = 1500;
                break;
            case MEDIUM:
                millis = 2500;
                break;
            case LONG:
                millis = 3500;
                break;
            default:
                millis = 500;
                break;
        }

        return millis;
    }

    protected void completeRegistration(final int successMessageId, final int failureMessageId, Delay delay) throws Exception {

        completeRegistration(successMessageId, failureMessageId, convertToMillis(delay));
    }

    /**
     * The enrolment count is updated before key creation; if storage throws, the exception reaches
     * the caller and no key is created.
     */
    protected void completeRegistration(final int successMessageId, final int failureMessageId, int delay) throws Exception {

        Context context = getContext();

        StorageUtils.getDefaultStorage(context).updateEnrollCount(getAuthenticatorID());

        completeCaptureAndRegisterKeys(successMessageId, failureMessageId, delay);
    }

    /**
     * Passes 0 for both message ids, so no Snackbar is shown either way.
     */
    protected void completeCaptureAndRegisterKeys() {

        completeCaptureAndRegisterKeys(0, 0);
    }

    protected void completeCaptureAndRegisterKeys(Delay delay) {

        completeCaptureAndRegisterKeys(convertToMillis(delay));
    }

    protected void completeCaptureAndRegisterKeys(int delay) {

        completeCaptureAndRegisterKeys(0, 0, delay);
    }

    protected void completeCaptureAndRegisterKeys(int successMessageId, int failureMessageId) {

        completeCaptureAndRegisterKeys(successMessageId, failureMessageId, DELAY_MILLIS);
    }

    /**
     * Runs only while attached; a managed fragment that is not the visible page completes nothing.
     */
    protected void completeCaptureAndRegisterKeys(int successMessageId, int failureMessageId, Delay delay) {
        if (getActivity() != null & isAdded()) {
            if (isManaged()) {
                if (mManagedVisible) {
                    completeCaptureAndRegisterKeys(successMessageId, failureMessageId, convertToMillis(delay));
                }
            } else {
                completeCaptureAndRegisterKeys(successMessageId, failureMessageId, convertToMillis(delay));
            }
        }
    }
    /**
     * Opens an EC key store, honouring an optional "keyStoreOrder" extension. If no key is named
     * or it already exists, it completes on the calling thread. Otherwise it creates the key, with
     * optional attestation, on a worker thread and completes there. Any failure reports code 2002.
     */
    protected void completeCaptureAndRegisterKeys(final int successMessageId, final int failureMessageId, int delay) {

        Context context = getContext();

        boolean waiting = false;
        try {
            Bundle params = new Bundle();
            params.putString("key.property.algorithm", "EC");

            // Optional key store order supplied through the extensions
            String keyStoreOrder = getExtension("keyStoreOrder", null);
            if (keyStoreOrder != null){
                params.putString("keyStoreOrder", keyStoreOrder);
            }

            final SecureKeyStore keyStore = SecureStorageFactory.getKeyStoreInstance(context, params);
            // For ADOS the busy indicator goes up here and stays up until the event receiver
            // clears it when the server answers.
            if (getType() == Type.ADOS) {
                onAuthenticateWait(true);
                waiting = true;
            }

            // Nothing to create: completion happens synchronously.
            if (getKey() == null || keyStore.hasKey(getKey())) {
                // No need to create new key
                if (getFactor() != Authenticator.Factor.SILENT) {
                    GlobalAuthAttempts.getInstance().reset();
                }

                // Only STANDARD clears the persisted failure counter and shows the success message
                // here; for ADOS the outcome comes from the server event.
                if (getType() == Type.STANDARD) {
                    resetAttemptsOnSuccess();
                    onAuthenticateWait(false);
                    reportCaptureSucceeded(successMessageId);
                }

                captureComplete(delay);
                return;
            }

            // STANDARD shows the busy indicator only while a new key is being generated.
            if (getType() == Type.STANDARD) {
                onAuthenticateWait(true);
                waiting = true;
            }

            // Key generation can be slow, so it runs off the calling thread. captureComplete
            // therefore runs on this worker, and its callbacks are posted to the handler.
            new Thread(new Runnable() {

                public void run() {

                    String attestationChallenge;

                    try {

                        final Bundle params = new Bundle();
                        // The challenge extension is Base64 text decoded into bytes for the key
                        // parameters.
                        attestationChallenge = getExtension("key.attestation.challenge", null);
                        if (attestationChallenge != null) {
                            params.putByteArray("key.property.attestation.challenge", Base64.decode(attestationChallenge, Base64.DEFAULT));
                        }
                        keyStore.createKeyPair(getKey(), params);

                        // Attestation requested
                        if (attestationChallenge != null) {
                            String attestationData = keyStore.getKeyAttestationData(getKey());

                            // When a challenge was given, "key.attestation" is always set, to the
                            // attestation data or else to a fixed one-letter value.
                            if (attestationData != null) {
                                getInfoExtensions().putString("key.attestation", attestationData);
                            } else {
                                getInfoExtensions().putString("key.attestation", "p");
                            }
                        }
                        // Records which key store and enrolment storage were used, so the result
                        // shows where the key and data live.
                        getInfoExtensions().putString("keyStoreType", keyStore.getType());
                        getInfoExtensions().putString("dataStoreType", getDataStorageType());

                        if (getType() == Type.STANDARD) {
                            onAuthenticateWait(false);
                            reportCaptureSucceeded(successMessageId);
                        }

                        captureComplete(delay);
                    } catch (final Exception ex) {

                        // Clears busy even if it was never set on this path, as setNotBusy is
                        // called unconditionally.
                        onAuthenticateWait(false);

                        reportCaptureFailed(ex, failureMessageId);
                        captureFailed(2002, ex.getLocalizedMessage(), DELAY_MILLIS);
                    }
                }
            }).start();
        } catch (final Exception ex) {

            // waiting records whether busy was raised before the exception, so it is only cleared
            // in that case.
            if (waiting) {
                onAuthenticateWait(false);
            }
            reportCaptureFailed(ex, failureMessageId);
            captureFailed(2002, ex.getLocalizedMessage(), DELAY_MILLIS);
        }
    }

    /**
     * Posted to the handler so that calls from the key-creation thread show the Snackbar on the
     * handler's thread.
     */
    protected void reportCaptureSucceeded(final int messageId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                showMessage(messageId, false);
            }
        });
    }

    protected void reportCaptureFailed(final Exception ex, final int messageId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                showMessage(messageId, false);
            }
        });
    }

    protected void completeCaptureAndRegisterKeys(final byte[] data, final int successMessageId, final int failureMessageId) {

        completeCaptureAndRegisterKeys(data, successMessageId, failureMessageId, DELAY_MILLIS);
    }

    protected void completeCaptureAndRegisterKeys(final byte[] data, final byte[] secondaryData, final int successMessageId, final int failureMessageId) {

        completeCaptureAndRegisterKeys(data, secondaryData, successMessageId, failureMessageId, DELAY_MILLIS);
    }

    protected void completeCaptureAndRegisterKeys(final byte[] data, final int successMessageId, final int failureMessageId, Delay delay) {

        completeCaptureAndRegisterKeys(data, successMessageId, failureMessageId, convertToMillis(delay));
    }

    protected void completeCaptureAndRegisterKeys(final byte[] data, final byte[] secondaryData, final int successMessageId, final int failureMessageId, Delay delay) {

        completeCaptureAndRegisterKeys(data, secondaryData, successMessageId, failureMessageId, convertToMillis(delay));
    }

    /**
     * Stores the capture bytes, messages and delay for captureComplete and the later TerminateUI
     * event; the immediate call passes 0 as its delay.
     */
    protected void completeCaptureAndRegisterKeys(final byte[] data, final int successMessageId, final int failureMessageId, int delay) {

        this.completeDelay = delay;
        this.data = data;
        this.failureMessageId = failureMessageId;
        this.successMessageId = successMessageId;
        completeCaptureAndRegisterKeys(successMessageId, failureMessageId, 0);
    }

    /**
     * secondaryData must be set before delegating, since captureComplete may read it on the same
     * call path.
     */
    protected void completeCaptureAndRegisterKeys(final byte[] data, final byte[] secondaryData, final int successMessageId, final int failureMessageId, int delay) {

        this.secondaryData = secondaryData;
        completeCaptureAndRegisterKeys(data, successMessageId, failureMessageId, delay);
    }

    /**
     * Falls back to "None" when storage has no type recorded for this authenticator.
     */
    protected String getDataStorageType() throws Exception {

        String storageType = StorageUtils.getEnrolmentStorageType(getContext(), getAuthenticatorID());

        if (storageType == null) {
            storageType = "None";
        }

        return storageType;
    }

    /**
     * Example: max 5 warns on attempt 3; with a maximum of 3 or less it never warns.
     */
    protected boolean isWarnAttempt(int attempts) {
        return (getMaxAttempts() > 3) && (attempts == 3);
    }

    protected void incrementFailuresAndCheckForLock(final Bundle errorDetails) {
        incrementFailuresAndCheckForLock(errorDetails, DELAY_MILLIS);
    }

    protected void incrementFailuresAndCheckForLock(final Bundle errorDetails, Delay delay) {
        incrementFailuresAndCheckForLock(errorDetails, convertToMillis(delay));
    }

    /**
     * Counts one failure in both the global and persisted counters. Below the limit it only
     * notifies the attempt. At exactly the limit it asks storage to lock, notifies with lock
     * details and fails with code 7 (locked) or 2003 (limit without lock); a storage error fails
     * with 2001. Counts above the limit take the plain notify path.
     */
    protected void incrementFailuresAndCheckForLock(final Bundle errorDetails, int delay) {
        GlobalAuthAttempts.getInstance().increment();
        attempts = getAttempts();
        onAttempt(attempts, isWarnAttempt(attempts));

        getInfoExtensions().putInt("info.attempts", attempts);

        // Copies the caller's details so adding attempt fields leaves their bundle unchanged.
        Bundle defaultDetails = new Bundle();
        if (errorDetails != null) {
            defaultDetails.putAll(errorDetails);
        }
        addFailedAttemptParams(defaultDetails);
        if (attempts == getMaxAttempts()) {
            try {
                Context context = getContext();

                // -1 unless storage reports a temporary lock, in which case it holds the lock time
                // from storage.
                int lockDuration = -1;
                Lock lockStatus = StorageUtils.getDefaultStorage(context).updateLock(getAuthenticatorID());
                if (lockStatus == Lock.TEMPORARY) {
                    lockDuration = StorageUtils.getDefaultStorage(getContext()).getTempLockTime(getAuthenticatorID());
                }
                addFailedAttemptLockedParams(defaultDetails, lockStatus, lockDuration);

                notifyVerificationAttemptFailed(getHandlerID(), defaultDetails, 0);

                boolean locked = (lockStatus == Lock.TEMPORARY) || (lockStatus == Lock.PERMANENT);
                getInfoExtensions().putBoolean("info.locked", locked);

                if (lockStatus == Lock.TEMPORARY) {
                    reportAuthenticatorLocked(new LockCheckResult(LockState.TEMPORARY, lockDuration));

                    captureFailed(7,
                            getString(R.string.authenticator_locked_temp, lockDuration), delay);
                } else if (lockStatus == Lock.PERMANENT) {
                    reportAuthenticatorLocked(new LockCheckResult(LockState.PERMANENT));

                    captureFailed(7,
                            getString(R.string.authenticator_locked), delay);
                } else {
                    // Max attempts has been exceeded but authenticator is not locked
                    reportAuthenticatorLocked(new LockCheckResult(LockState.MAX_ATTEMPTS));

                    captureFailed(2003,
                            getString(R.string.authenticator_max_attempts), delay);
                }
            } catch (Exception ex) {
                captureFailed(2001, ex.getLocalizedMessage(), delay);
            }
        } else {
            notifyVerificationAttemptFailed(getHandlerID(), defaultDetails, 0);
        }

        // After a lock the persisted counter is zeroed, and the in-memory count follows so the
        // next attempt starts from 1.
        if (resetAttempts()) {
            attempts = 0;
        }
    }

    /**
     * Gate that stops duplicate completion notifications once a final result has been sent.
     */
    private boolean messagingEnabled = true;

    /**
     * Attempt failures leave messaging open, so each further attempt can still be reported.
     */
    protected void notifyVerificationAttemptFailed(String handlerId, Bundle errorDetails, long delayInMilliseconds) {
        if (isMessagingEnabled()) {
            Log.d("fingerfragment", "notifyVerificationAttemptFailed.");
            AbstractAuthenticator.notifyVerificationAttemptFailed(handlerId, errorDetails, delayInMilliseconds);
        }
    }

    /**
     * Register and authenticate completions close messaging until onCreateView or a matching event
     * reopens it.
     */
    protected void notifyRegisterComplete(String handlerId, String key, Bundle info, long delayInMilliseconds) {
        if (isMessagingEnabled()) {
            Log.d("fingerfragment", "notifyRegisterComplete.");
            AbstractAuthenticator.notifyRegisterComplete(handlerId, key, info, delayInMilliseconds);

            setMessagingEnabled(false);
        }
    }

    protected void notifyAuthenticateComplete(String handlerId, String[] keys, Bundle info, long delayInMilliseconds) {
        if (isMessagingEnabled()) {
            Log.d("fingerfragment", "notifyAuthenticateComplete.");
            AbstractAuthenticator.notifyAuthenticateComplete(handlerId, keys, info, delayInMilliseconds);

            setMessagingEnabled(false);
        }
    }

    protected void notifyFailed(String handlerId, int errorCode, String errorMessage, long delayInMilliseconds) {
        notifyFailed(handlerId, errorCode, errorMessage, delayInMilliseconds, true);
    }

    /**
     * keepDisabled true closes messaging after the failure; false keeps it open for later reports.
     */
    protected void notifyFailed(String handlerId, int errorCode, String errorMessage, long delayInMilliseconds, boolean keepDisabled) {
        if (isMessagingEnabled()) {
            Log.d("fingerfragment", "notifyFailed. SetMessagingEnabled " + !keepDisabled);
            AbstractAuthenticator.notifyFailed(handlerId, errorCode, errorMessage, delayInMilliseconds);

            setMessagingEnabled(!keepDisabled);
        }
    }

    protected void notifyTerminateComplete(long delayInMilliseconds) {
        if (isMessagingEnabled()) {
            Log.d("fingerfragment", "notifyTerminateComplete.");
            AbstractAuthenticator.notifyTerminateComplete(delayInMilliseconds);

            setMessagingEnabled(false);
        }
    }

    /**
     * Example: max 5 and attempt 2 give attemptsRemaining 3. lockStatus starts as UNLOCKED and is
     * overwritten by addFailedAttemptLockedParams when the limit is hit.
     */
    protected void addFailedAttemptParams(Bundle errorDetails) {
        errorDetails.putInt("attempt", attempts);
        errorDetails.putInt("attemptsRemaining", getMaxAttempts() - attempts);
        errorDetails.putInt("globalAttempt", GlobalAuthAttempts.getInstance().getValue());
        errorDetails.putString("lockStatus", Lock.UNLOCKED.toString());
    }

    protected void addFailedAttemptLockedParams(Bundle errorDetails, Lock lock, int secondsUntilUnlocked) {
        errorDetails.putString("lockStatus", lock.toString());
        if (lock == Lock.TEMPORARY) {
            errorDetails.putInt("tempLockSeconds", secondsUntilUnlocked);
        }
    }

    /**
     * Counts registration failures in their own persisted counter, with no lock check.
     */
    protected void incrementRegFailures() {
        regAttempts = getRegAttempts();
        getInfoExtensions().putInt("info.attempts", regAttempts);
    }

    /**
     * Only PERMANENT and MAX_ATTEMPTS show a Snackbar; for TEMPORARY the lock time is carried in
     * the captureFailed message instead.
     */
    protected void reportAuthenticatorLocked(final LockCheckResult lockCheckResult ) {
        switch(lockCheckResult.getState()) {
            case TEMPORARY:
                break;
            case PERMANENT:
                // lock on the key
                showMessage(R.string.authenticator_locked, false);
                break;
            case MAX_ATTEMPTS:
                // Max attempts but not locked.
                showMessage(R.string.authenticator_max_attempts, false);
                break;
            default:
                break;
        }

    }

    /**
     * Read, add one, write back: every call records a failure. Example: a stored 2 becomes 3 and 3
     * is returned.
     */
    protected int getAttempts() {
        String attemptsKey = getCounterStorageId();
        int attempts = SharedPreference.getInt(getContext(), attemptsKey);
        attempts ++;
        SharedPreference.putInt(getContext(), attemptsKey, attempts);

        return attempts;
    }

    protected int getRegAttempts() {
        String attemptsKey = getRegCounterStorageId();
        int attempts = SharedPreference.getInt(getContext(), attemptsKey);
        attempts ++;
        SharedPreference.putInt(getContext(), attemptsKey, attempts);

        return attempts;
    }

    protected boolean resetAttempts() {

        // Starts as PERMANENT so that a storage error also zeroes the counter and returns true.
        Lock locked = Lock.PERMANENT;
        try {
            Context context = getContext();
            locked = StorageUtils.getDefaultStorage(context).isLocked(getAuthenticatorID());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Reset the counter when the authenticator is locked
        if (locked == Lock.TEMPORARY || locked == Lock.PERMANENT) {
            SharedPreference.putInt(getContext(), getCounterStorageId(), 0);
            return true;
        }

        return false;
    }

    /**
     * Called on a successful STANDARD capture, so the failure count always restarts after a
     * success.
     */
    protected void resetAttemptsOnSuccess() {
        SharedPreference.putInt(getContext(), getCounterStorageId(), 0);
    }

    protected void resetRegAttempts() {
        SharedPreference.putInt(getContext(), getRegCounterStorageId(), 0);
    }

    /**
     * Shared-preference key of the failure counter used by getAttempts and the reset methods; the
     * next method gives the registration counter's key.
     */
    protected String getCounterStorageId() {

        return "";
    }

    protected String getRegCounterStorageId() {

        return "";
    }

    protected void onAttempt(int attempt, boolean warnAttemptsRemaining) {
        // Derived class should override this method
    }

    /**
     * Cancelling reports code 5 with no message and no delay.
     */
    public void cancel() {
        cancelled = true;
        captureFailed(5, null, 0);
    }

    /**
     * Same guard as the Delay overload of completeCaptureAndRegisterKeys: no effect when detached
     * or when managed and hidden.
     */
    protected void captureComplete(Delay delay) {
        if (getActivity() != null && isAdded()) {
            if (isManaged()) {
                if (mManagedVisible) {
                    captureComplete(convertToMillis(delay));
                }
            } else {
                captureComplete(convertToMillis(delay));
            }
        }
    }
    /**
     * STANDARD clears capture data and resets attempts and the stored lock. Other types encrypt
     * the capture into infoExtensions, and an encryption error fails with 2002 without notifying
     * completion. It then stamps a token, persists the bundle and notifies register or
     * authenticate completion. Example: delay 2500 notifies at 2000 and calls back at 2500.
     */
    protected void captureComplete(long delay) {

        if (getType() == Type.STANDARD) {
            clearCaptureData();
            attempts = 0;
            try {
                // A failure to reset the stored lock does not stop completion.
                StorageUtils.getDefaultStorage(getContext()).resetLock(getAuthenticatorID());
            } catch(Exception ex) {
            }
        } else {
            try {
                dataEncryptor.encryptCaptureData(data, secondaryData, getExtensions(), getInfoExtensions());
            } catch (Exception ex) {
                reportCaptureFailed(ex, failureMessageId);
                captureFailed(2002, ex.getLocalizedMessage(), DELAY_MILLIS);
                return;
            }
        }

        getInfoExtensions().putString("token", String.valueOf(System.currentTimeMillis()));
        stopWatch.stop(infoExtensions);
        StorageUtils.setBundle(getActivity(), "extensions", infoExtensions);

        if (isRegistration()) {
            notifyRegisterComplete(getHandlerID(),
                    getKey(), 
                    infoExtensions,
                    delay - DELAY_MILLIS);
        } else {
            notifyAuthenticateComplete(getHandlerID(),
                    getKeyList(), 
                    infoExtensions,
                    delay - DELAY_MILLIS);
        }

        // Only STANDARD calls back here; other types get their callback from the TerminateUI
        // event.
        if (getType() == Type.STANDARD && callback != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    callback.onCaptureComplete(getInfoExtensions());
                }
            }, delay);
        }
    }

    protected void captureFailed(int error, String errorMessage, Delay delay, boolean setEnabledFalse) {
        captureFailed(error, errorMessage, convertToMillis(delay), setEnabledFalse);
    }

    /**
     * Records the error code and message, persists the bundle while attached, notifies 500 ms
     * before the posted callback, and passes setEnabledFalse on as the keepDisabled flag.
     */
    protected void captureFailed(int error, String errorMessage, long delay, boolean setEnabledFalse) {

        getInfoExtensions().putInt("info.error.code", error);
        getInfoExtensions().putString("info.error.message", errorMessage);
        if (infoExtensions != null) {
            if (getActivity() != null) {
                stopWatch.stop(infoExtensions);
                StorageUtils.setBundle(getActivity(), "extensions", infoExtensions);
            }
        }

        notifyFailed(getHandlerID(),
                error,
                errorMessage,
                delay - DELAY_MILLIS,
                setEnabledFalse);

        if (callback != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    callback.onCaptureFailed(getInfoExtensions(), error, errorMessage);
                }
            }, delay);
        }
    }

    /**
     * The shorter overloads close messaging after the failure.
     */
    protected void captureFailed(int error, String errorMessage, Delay delay) {
        captureFailed(error, errorMessage, convertToMillis(delay), true);
    }

    protected void captureFailed(int error, String errorMessage, long delay) {
        captureFailed(error, errorMessage, delay, true);
    }

    protected StopWatch getStopWatch() {
        return stopWatch;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closing messaging stops late notifications from worker threads, and clearing visibility
        // ends any polling loop.
        setMessagingEnabled(false);
        mManagedVisible = false;

        if (eventReceiver != null) {
            EventHandler.getInstance(getActivity()).unregister(eventReceiver);
        }
    }

    /**
     * Merges the server event data into the arguments' extensions so the typed getters can read
     * it. A "verify" status code is preferred to the plain one. Zero retries ends with 2003; any
     * other count, including a missing one (-1), goes to onServerAuthenticationFailed.
     */
    public void onUserAuthenticationFailed(@NonNull Bundle extensions) {

        getExtensions().putAll(extensions);

        int authStatusCode = getIntegerExtension("authStatusCode", -1);
        int verifiedAuthStatusCode = getIntegerExtension("authStatusCode.verify", -1);
        String authError;

        if (authStatusCode == -1 && verifiedAuthStatusCode == -1) {
            // One of these must always be sent back, otherwise something is wrong!
            captureFailed(2, "ADoS Authentication Status Codes are missing.", DELAY_MILLIS);
        } else {
            int retriesRemaining = getIntegerExtension("retriesRemaining", -1);
            authError = getAuthError(verifiedAuthStatusCode, authStatusCode);
            if (retriesRemaining == 0) {
                // Lockout
                captureFailed(2003, getNoRetriesRemainingMessage(authError), DELAY_MILLIS);
            } else {
                onServerAuthenticationFailed(retriesRemaining, authError);
            }
        }
    }

    /**
     * Joins the server error text and the max-attempts text with a newline.
     */
    protected String getNoRetriesRemainingMessage(String error) {
        return error + "\n" + getContext().getString(R.string.authenticator_max_attempts);
    }

    /**
     * Example: 1 shows the singular text and 3 shows the plural text with 3; zero or a missing
     * count (-1) shows "try again".
     */
    protected void reportRetriesRemaining(int retriesRemaining, String authError) {
        if (retriesRemaining > 0) {

            if (retriesRemaining == 1) {
                showMessage(authError + "\n" + getContext().getString(R.string.retry_remaining), false);
            } else {
                showMessage(authError + "\n" + getContext().getString(R.string.retries_remaining, retriesRemaining), false);
            }
        } else {
            // just try again
            showMessage(authError + "\n" + getResources().getString(R.string.try_again),false);
        }
    }

    /**
     * Hook that, by default, shows or hides the shared busy indicator.
     */
    protected void onAuthenticateWait(boolean waiting) {
        setBusy(waiting);
    }

    protected boolean isAuthenticateWait() {
        return BusyIndicator.isBusy() ? true : false;
    }

    protected void onServerAuthenticationFailed(int retriesRemaining, String authError) {

        reportRetriesRemaining(retriesRemaining, authError);
    }

    /**
     * Removes the capture fields written during encryption from the persisted "extensions" bundle
     * so the stored bundle no longer holds them.
     */
    public void clearCaptureData() {
        final String[] keys = new String[] {
                "capture.schemeId",
                "capture.iv",
                "capture.data",
                "capture.cdek"
        };

        StorageUtils.clearKeysFromBundle(getActivity(), "extensions", keys);
    }

    /**
     * A verified code of -1 means absent, so the plain code is mapped instead.
     */
    protected String getAuthError(int verifiedAuthStatusCode, int authCode) {

        if (verifiedAuthStatusCode != -1) {
            return authErrorMapper.getErrorString(getContext(), verifiedAuthStatusCode);
        } else {
            return authErrorMapper.getErrorString(getContext(), authCode);
        }
    }

    private void registerOverlayListener() {
        CaptureActivity.MyOnTouchListener myOnTouchListener = new CaptureActivity.MyOnTouchListener() {
            @Override
            public boolean onTouch(MotionEvent motionEvent) {

                // A touch with FLAG_WINDOW_IS_OBSCURED set means another window covered this one.
                // The alert is shown once and the listener returns false; unobscured touches
                // return true.
                if ((motionEvent.getFlags() & MotionEvent.FLAG_WINDOW_IS_OBSCURED) == MotionEvent.FLAG_WINDOW_IS_OBSCURED) {

                    if(!overlayAlertShown) {
                        showOverlayAlert();
                        overlayAlertShown = true;
                    }

                    return false;
                }

                return true;
            }
        };

        // The listener is only installed when the host is a CaptureActivity.
        if (getActivity() instanceof CaptureActivity) {
            ((CaptureActivity)getActivity()).registerMyOnTouchListener(myOnTouchListener);
        }
    }

    /**
     * The dialog cannot be dismissed by touching outside it. Its button only dismisses it and
     * leaves overlayAlertShown set, so it does not reappear until onActivityResult clears the
     * flag.
     */
    protected void showOverlayAlert() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.obscure_window_alert_title);
        builder.setMessage(R.string.obscure_window_alert_message);

        // Add the buttons
        builder.setPositiveButton(R.string.obscure_window_positive_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        overlayAlert = builder.create();
        overlayAlert.setCanceledOnTouchOutside(false);

        overlayAlert.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 closes the overlay alert and allows it to be shown again.
        if(requestCode == 0)
        {
            overlayAlert.dismiss();
            overlayAlertShown = false;
        }
    }

    /**
     * Read by every notify method before it forwards anything to AbstractAuthenticator.
     */
    public boolean isMessagingEnabled() {
        return messagingEnabled;
    }

    public void setMessagingEnabled(boolean messagingEnabled) {
        this.messagingEnabled = messagingEnabled;
    }
}
