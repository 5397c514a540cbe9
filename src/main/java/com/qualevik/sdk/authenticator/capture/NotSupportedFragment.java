/*
 * Builds its whole view in code: a single TextView showing the not-supported string, with no
 * layout inflated.
 */
package com.qualevik.sdk.authenticator.capture;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualevik.sdk.authenticator.common.R;

/**
 * Shown by CaptureActivity when no capture fragment was given.
 */
public class NotSupportedFragment extends CaptureFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflater and container are not used; the view takes the fragment's context.
        TextView text = new TextView(getContext());
        text.setText(R.string.not_supported);
        return text;
    }
}
