package com.qualevik.fido.client.sdk.ui;

import android.app.Activity;
import android.content.Intent;

/**
 * A default SDK screen that an app's activity starts for a result and hands the result back to.
 */
public interface IFidoSdkUI {

    void setRequestCode(int requestCode);

    void setActivity(Activity activity);

    /**
     * Called from the app activity's onActivityResult.
     */
    void processActivityResult(int requestCode, int resultCode, Intent data);
}
