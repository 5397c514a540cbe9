/*
 * Both methods get the InputMethodManager from the activity and do nothing when the activity is
 * null.
 */
package com.qualevik.sdk.authenticator.util;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Shows and hides the soft keyboard for an input field.
 */
public class Keypad {

    public static void show(Activity activity, EditText field) {
        if (activity != null) {
            InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_IMPLICIT asks for the keyboard as an implicit request, not a forced one.
            manager.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void hide(Activity activity, EditText field) {
        if (activity != null) {
            InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hiding goes through the field's window token, so it only acts while the field is
            // attached to a window.
            manager.hideSoftInputFromWindow(field.getWindowToken(), 0);
        }
    }
}
