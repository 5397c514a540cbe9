/*
 * Capture step that takes no user input and completes as soon as it starts. A layout is inflated
 * only when the "ui" extension is true or the fragment is managed; otherwise there is no view.
 * start passes the configurable finish delay to completeCaptureAndRegisterKeys when "ui" is set,
 * and 0 otherwise.
 */
package com.qualevik.sdk.authenticator.capture;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qualevik.sdk.authenticator.R;

public class SilentFragment extends CaptureFragment {

    private Delay finishDelay = Delay.DEFAULT;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        if (getBooleanExtension("ui", false) || isManaged()) {
            return inflater.inflate(R.layout.daon_silent, container, false);
        } else {
            return null;
        }
    }

    @Override
    public void start() {
        completeAuthentication();
    }

    protected void completeAuthentication() {
        // A managed fragment without "ui" shows the layout but still finishes with no delay.
        if (getBooleanExtension("ui", false)) {
            completeCaptureAndRegisterKeys(getFragmentFinishDelay());
        } else {
            completeCaptureAndRegisterKeys(0);
        }
    }

    public Delay getFragmentFinishDelay() {
        return finishDelay;
    }

    public void setFragmentFinishDelay(Delay finishDelay) {
        this.finishDelay = finishDelay;
    }
}
