package io.ionic.nh;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * The app's start: the Capacitor bridge with the app's Capacitor plugins; the Cordova plugins are
 * declared in res/xml/config.xml.
 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The bridge is built in super.onCreate from the plugins registered before it.
        super.onCreate(savedInstanceState);
    }
}
