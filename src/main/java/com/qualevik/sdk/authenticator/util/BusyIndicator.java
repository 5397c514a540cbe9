/*
 * Shows a busy dialog with an optional message and spinner, tracked in one static field that every
 * caller shares. setBusy with busy true dismisses any tracked dialog before creating and showing a
 * new one, and busy false dismisses it and clears the field. A user cancel, a detach from the
 * window and a caught exception also clear the field, so isBusy reports false afterwards.
 */
package com.qualevik.sdk.authenticator.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qualevik.sdk.authenticator.common.R;

public class BusyIndicator {
	
    /**
     * Null means no dialog is tracked; isBusy reads only this.
     */
    private static BusyDialog dialog;

    public static void setBusy(Activity activity, String message) {
        setBusy(activity, true, message, true, false);
    }

    public static void setNotBusy(Activity activity) {
        setBusy(activity, false, null, true, false);
    }

    public static boolean isBusy() {
        return (dialog != null);
    }

    public static void setBusy(final Activity activity, final boolean busy, final String msg, final boolean showProgress, final boolean mayCancel) {
        try
        {
            if (busy)
            {
                // The old dialog is dismissed before the field is overwritten, otherwise it would
                // stay on screen with no reference left to dismiss it.
                if (dialog != null)
                {
                    dialog.dismiss();
                }
                dialog = new BusyDialog(activity);
                if (!showProgress) dialog.hideProgress();
                if (msg != null) dialog.setMessage(msg);
                dialog.setCancelable(mayCancel);
                dialog.setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface index) {
                        // Acts on the static field rather than the dialog argument, so it
                        // dismisses whichever dialog is current when the cancel arrives.
                        if (dialog != null)
                        {
                            dialog.dismiss();
                            dialog = null;
                        }
                    }
                });
                dialog.show();
            }
            else
            {
                if (dialog != null)
                {
                    dialog.dismiss();
                    dialog = null;
                }
            }
        }
        catch (Exception ex)
        {
            // Any failure while building, showing or dismissing drops the reference, so the next
            // call starts from no dialog.
            dialog = null;
        }
    }

    static private class BusyDialog extends Dialog {

        TextView messageView = null;
        ProgressBar progressBar;

        public BusyDialog(Context context) {
            super(context);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.busy);
            getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
            messageView = (TextView) findViewById(R.id.message);
            progressBar = (ProgressBar)findViewById(R.id.progress);
        }

        public void hideProgress() {
            progressBar.setVisibility(View.GONE);
        }

        public void setMessage(CharSequence message) {
            messageView.setText(message);
        }

        @Override
        public void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            // Clears the field only if this dialog is still the current one, so an old dialog
            // detaching after a replacement does not erase the newer dialog's reference.
            if (dialog == this)
            {
                dialog = null;
            }
        }
    }
}
