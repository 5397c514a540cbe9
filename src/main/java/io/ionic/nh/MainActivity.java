package io.ionic.nh;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.gallarel.plugins.scanovatecheques.FenvoTorPlugin;

import filescanner.FileScanner;

import io.sysatix.capacitorjs.plugins.firebase.messaging.FirebaseMessagingPlugin;

import java.util.ArrayList;
import java.util.Arrays;

import solviZa.SolviZa;

/**
 * The app's start: the Capacitor bridge with the app's Capacitor plugins (the Cordova plugins are
 * declared in res/xml/config.xml), then the storage migration and the web bundle's integrity scan.
 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The bridge is built in super.onCreate from the plugins registered before it.
        registerPlugin(FirebaseMessagingPlugin.class);
        registerPlugin(FenvoTorPlugin.class);
        super.onCreate(savedInstanceState);
        new SolviZa(this);
        // The bundle's page and, as no name fragment is left out, every script beside it.
        new FileScanner(this, new ArrayList<>(Arrays.asList("public/index.html")), new ArrayList<>(Arrays.asList(""))).runScan();
    }
}
