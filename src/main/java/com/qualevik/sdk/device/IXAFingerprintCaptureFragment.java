/*
 * Runs a fingerprint check either as a dialog or as a fragment embedded in a container. In
 * onCreate it reads its arguments, builds an authenticator and registers itself as that
 * authenticator's listener. In onStart, verifyAndStart checks the lock screen and enrolled
 * fingerprints before authenticating. Authenticator callbacks update the text and icon through
 * posts to the main-thread handler, and IXAFingerprintFactor's static notify methods report each
 * outcome. Call setMaxAttempts before onCreate and setSignature before onStart, because that is
 * when each value is read.
 */
package com.qualevik.sdk.device;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualevik.sdk.device.authenticator.AuthenticationListener;
import com.qualevik.sdk.device.authenticator.Authenticator;
import com.qualevik.sdk.device.authenticator.AuthenticatorFactory;

import java.security.Signature;

/***
 * The IXAFingerprintCaptureFragment class is for capturing a fingerprint to perform authentication.
 * <p>
 * This class presents a fragment to the user allowing a fingerprint to be acquired and then
 * checks whether the acquired fingerprint is recognized.
 * <p>
 * Once the authentication operation has completed the result is notified through
 * {@link IXAFingerprintFactor}.
 */
public class IXAFingerprintCaptureFragment extends DialogFragment implements AuthenticationListener {

    /**
     * Argument keys set by the caller: onCreate reads both, and onCreateView reads the options
     * again for the password button.
     */
    public static final String ARGUMENT_DIALOG_FRAGMENT = "ixa.dialog.fragment";
    public static final String ARGUMENT_OPTIONS = "ixa.options";

    private Authenticator authenticator = null;
    private TextView infoText;
    private ImageView iconView;
    private int maxAttempts = 0;
    /**
     * Set by startAuthentication and cleared only by stopAuthentication and cancelAuthentication;
     * isAuthenticating exposes it.
     */
    private boolean authenticating = false;
    private Handler handler = new Handler(Looper.getMainLooper());
    private boolean dialogMode = false;
    private Signature signature = null;
    /**
     * Set in onPause for embedded mode and consumed by onResume, so a paused embedded capture
     * restarts.
     */
    private boolean resumeAuthentication = false;

    /**
     * Restores the default prompt; showInfoDelayed schedules it, and both setInformation overloads
     * remove it so a newer message is not overwritten.
     */
    private Runnable clearInfoRunnable = new Runnable() {
        public void run() {
            infoText.setText(R.string.fingerprint_info);
        }
    };

    /**
     * Stops the authenticator and clears the flag without notifying any result; with dismiss true
     * the fragment also closes.
     */
    public void cancel(boolean dismiss) {
        stopAuthentication();
        if (dismiss) {
            dismiss();
        }
    }

    /**
     * Always reports the result, but closes only when shown as a dialog; an embedded fragment
     * stays on screen.
     */
    protected void dismiss(int result) {
        IXAFingerprintFactor.notifyAuthenticateComplete(result);
        if (getShowsDialog()) {
            dismiss();
        }
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        setIcon(R.drawable.ic_fingerprint_error);
        setInformation(errString);
        // Once detached from its activity, no result is reported for the error.
        if (getActivity() == null) {
            return;
        }
        // Without the fragment's own UI (infoText null), and for codes 5 and 10, the result is
        // reported at once; otherwise the error stays readable for 1600 ms first.
        if (infoText != null && errorCode != 5 && errorCode != 10) {
            dismissDelayed(errorCode, 1600);
        } else {
            dismiss(errorCode);
        }
    }

    @Override
    public void onAuthenticationFailed(int attemptResult) {
        // A failed attempt shows the error icon and text for 1000 ms, then reverts; authentication
        // keeps running and only the attempt is reported.
        showIconDelayed(R.drawable.ic_fingerprint_error, 1000);
        showInfoDelayed(R.string.fingerprint_failed, 1000);
        IXAFingerprintFactor.notifyAuthenticateAttempt(attemptResult);
    }

    @Override
    public void onAuthenticationInfo(int infoCode, CharSequence infoString) {
        // A null string falls back to the int overload, which uses infoCode as a string resource
        // id.
        if (infoString != null) {
            setInformation(infoString);
        } else {
            setInformation(infoCode);
        }
    }

    @Override
    public void onAuthenticationSucceeded() {
        setIcon(R.drawable.ic_fingerprint_success);
        setInformation(R.string.fingerprint_recognized);
        // With the fragment's UI, "recognized" stays visible for 1300 ms before result 0 is
        // reported; an authenticator with its own UI finishes at once.
        if (infoText != null && !authenticator.hasOwnUi()) {
            dismissDelayed(0, 1300);
        } else {
            dismiss(0);
        }
    }

    protected void onAuthenticatorCreated(Authenticator authenticator) {
        // A missing authenticator ends the flow immediately with result 1.
        if (authenticator == null) {
            dismiss(1);
        } else {
            if (authenticator.hasOwnUi()) {
                // The frameless transparent style leaves only the authenticator's own UI visible.
                setStyle(STYLE_NO_FRAME, R.style.Theme_Dialog_Transparent);
            }
            // maxAttempts is copied here during onCreate, so later calls to setMaxAttempts do not
            // reach this authenticator.
            authenticator.setMaxAttempts(maxAttempts);
            authenticator.setAuthenticationListener(this);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        stopAuthentication();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Not cancelable, so the dialog closes only through its buttons or a reported result.
        setRetainInstance(false);
        setStyle(STYLE_NORMAL, R.style.Theme_Dialog);
        setCancelable(false);

        int options = 0;
        if (getArguments() != null) {
            dialogMode = getArguments().getBoolean(ARGUMENT_DIALOG_FRAGMENT);
            options = getArguments().getInt(ARGUMENT_OPTIONS);
        }

        // Must run before onCreateView, which decides from hasOwnUi whether to inflate a layout.
        onCreateAuthenticator(options);
    }

    /**
     * Create the authenticator instance.
     *
     * @param options The IXA factor options.
     */
    protected void onCreateAuthenticator(int options) {
        authenticator = AuthenticatorFactory.createAuthenticator(getActivity(), options);
        onAuthenticatorCreated(authenticator);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The fragment's own UI is only needed when the authenticator does not show one
        boolean showUi = false;
        // A null authenticator also yields no view, leaving infoText and iconView null so every UI
        // update is skipped.
        if (authenticator != null && !authenticator.hasOwnUi()) {
            showUi = true;
        }

        if (showUi) {
            if (getDialog() != null) {
                getDialog().setTitle(getString(R.string.fingerprint_title));
            }
            // Dialog mode and embedded mode use different container layouts.
            View view = inflater.inflate(dialogMode ? R.layout.daon_fingerprint_dialog_container : R.layout.daon_fingerprint_container, container, false);
            infoText = (TextView) view.findViewById(R.id.fingerprint_info);
            iconView = (ImageView) view.findViewById(R.id.fingerprint_icon);
            Button cancelButton = (Button) view.findViewById(R.id.cancel_button);
            // Each button is optional; a layout without it simply gets no listener.
            if (cancelButton != null) {
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        cancelAuthentication();
                    }
                });
            }
            Button passwordButton = (Button) view.findViewById(R.id.password_button);
            if (passwordButton != null) {
                //Password button 'event listener' when clicked
                passwordButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        //If we've got a password button then callback with pass on
                        stopAuthentication();
                        // The password button stops the fingerprint check and reports 1010 instead
                        // of a fingerprint result.
                        dismiss(1010);
                    }
                });

                // Show or hide the password button
                if (getArguments() != null) {
                    // If the pass-on option is set, show the password button
                    int options = getArguments().getInt(ARGUMENT_OPTIONS);
                    // Bit 0x80 of the options decides visibility, e.g. 0x84 shows the button and
                    // 0x04 hides it; without arguments the layout's own visibility stays.
                    if ((options & 0x80) != 0) {
                        passwordButton.setVisibility(View.VISIBLE);
                    } else {
                        passwordButton.setVisibility(View.GONE);
                    }
                }
            }
            return view;
        } else return null;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (authenticating) {
            // In dialog mode a pause cancels and dismisses; in embedded mode it cancels but keeps
            // the fragment and marks it for restart.
            resumeAuthentication = !dialogMode;
            cancel(dialogMode);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (resumeAuthentication) {
            resumeAuthentication = false;
            // Restarts a capture that was cancelled in onPause.
            verifyAndStart();
        }
    }

    /**
     * "Yes" closes without reporting anything; "no" reports 1001.
     */
    protected void onShowRegisterDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.fingerprint_not_registered);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (getShowsDialog()) {
                    dismiss();
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dismiss(1001);
            }
        });
        builder.create().show();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clearing the flag here keeps onResume, which runs after onStart, from starting a second
        // authentication.
        resumeAuthentication = false;
        verifyAndStart();
    }

    protected void showNoServiceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.fingerprint_no_service);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (getShowsDialog()) {
                    dismiss();
                }
                dialog.dismiss();
                // After "yes" the lock-screen and enrollment checks run again.
                verifyAndStart();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dismiss(1001);
            }
        });
        builder.create().show();
    }

    private void startAuthentication() {
        setIcon(R.drawable.ic_fp_40px);
        setInformation(R.string.fingerprint_info);
        if (authenticator != null) {
            // Passes the signature set by setSignature and no prompt bundle.
            authenticator.authenticate(signature, null);
            authenticating = true;
        }
    }

    protected void setIcon(int resourceId) {
        if (iconView != null) {
            setIconResource(resourceId);
        }
    }

    private void stopAuthentication() {
        if (authenticator != null) {
            authenticator.cancel();
        }
        authenticating = false;
    }

    private void cancelAuthentication() {
        if (authenticator != null) {
            authenticator.cancelByUser();
        }
        authenticating = false;
    }

    protected void setInformation(final CharSequence message) {
        if (infoText != null) {
            // Cancels any pending reset so this message is not replaced by the default prompt.
            infoText.removeCallbacks(clearInfoRunnable);
            handler.post(new Runnable() {
                public void run() {
                    infoText.setText(message);
                }
            });
        }
    }

    private void verifyAndStart() {
        // The lock screen is checked first (1002), then enrollment (1001); with a null
        // authenticator the enrollment check is skipped and startAuthentication only updates the
        // UI.
        if (!IXAFactor.isLockScreenEnabled(getActivity())) {
            //If there is no lock screen - finish
            dismiss(1002);
        } else if (authenticator != null && !authenticator.hasRegisteredBiometrics()) {
            //If no fingerprints are registered - finish
            dismiss(1001);
        } else {
            //Start authentication
            startAuthentication();
        }
    }

    private void dismissDelayed(final int result, long delay) {
        // Runs on the main-looper handler, so the result arrives after the delay on the main
        // thread.
        handler.postDelayed(
                new Runnable() {
                    public void run() {
                        dismiss(result);
                    }
                }, delay);
    }

    private void setIconResource(final int resourceId) {
        handler.post(new Runnable() {
            public void run() {
                iconView.setImageResource(resourceId);
            }
        });
    }

    protected void setInformation(final int resourceId) {
        if (infoText != null) {
            // The view's handler is null while detached, so removal is skipped then.
            if (infoText.getHandler() != null) {
                infoText.getHandler().removeCallbacks(clearInfoRunnable);
            }
            setInformationText(resourceId);
        }
    }

    private void showInfoDelayed(final int resourceId, long delay) {
        if (infoText != null) {
            setInformationText(resourceId);
            // Queued on the view, so setInformation removes it through the same view.
            infoText.postDelayed(clearInfoRunnable, delay);
        }
    }

    private void setInformationText(final int resourceId) {
        handler.post(new Runnable() {
            public void run() {
                infoText.setText(resourceId);
            }
        });
    }

    private void showIconDelayed(final int resourceId, long delay) {
        if (iconView != null) {
            setIconResource(resourceId);
            // Returns to the idle fingerprint icon after the delay.
            iconView.postDelayed(new Runnable() {
                public void run() {
                    iconView.setImageResource(R.drawable.ic_fp_40px);
                }
            }, delay);
        }
    }

    public boolean isAuthenticating() {
        return authenticating;
    }

    /**
     * Must be set before onCreate.
     */
    public void setMaxAttempts(int maxAttempts) {
        this.maxAttempts = maxAttempts;
    }

    /**
     * Read when authentication starts, so it must be set before onStart.
     */
    public void setSignature(Signature signature) {
        this.signature = signature;
    }

}
