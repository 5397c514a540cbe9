/*
 * Keeps a static list of device profiles and answers capability questions about the running device
 * from it. findMatchingDevice compares Build.MODEL and the SDK level first against model prefixes,
 * then against "*" wildcard entries. When nothing matches, getAPI falls back to BIOMETRIC and
 * isSystemUI to false. The list starts with built-in profiles; add and remove edit it, and load
 * replaces or extends it from XML, passing each device element to Device's parser and skipping
 * anything else.
 */
package com.qualevik.sdk.device.util;

import android.os.Build;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DeviceInfo {

    /**
     * Every built-in entry targets SDK 28. load may replace this reference with a new list.
     */
    private static ArrayList<Device> devices = new ArrayList<>();

    static {
        devices.add(new Device("SM-G970", 28, Device.API.FINGERPRINT, Device.UI.AUTO));
        devices.add(new Device("SM-G973", 28, Device.API.FINGERPRINT, Device.UI.SYSTEM));
        devices.add(new Device("SM-G975", 28, Device.API.FINGERPRINT, Device.UI.SYSTEM));
        devices.add(new Device("SM-G977", 28, Device.API.FINGERPRINT, Device.UI.SYSTEM));
        devices.add(new Device("SM-N97", 28, Device.API.FINGERPRINT, Device.UI.SYSTEM));
    }

    public static boolean debug = false;

    public DeviceInfo() {}


    // Device information.
    //
    static Device findMatchingDevice() {
        // Look for explicit match of model and OS version is to be used
        for (Device d : devices) {
            // This is a prefix match: a phone reporting "sm-g973f" uppercases to "SM-G973F" and
            // matches the "SM-G973" entry. Entry models are compared as stored, so they must be
            // uppercase to match, and the first matching entry in list order wins.
            if (Build.MODEL.toUpperCase().startsWith(d.getModel()) &&
                d.getOS() == Build.VERSION.SDK_INT) {
                return d;
            }
        }

        // Look for wildcard match on OS version to be used
        for (Device d : devices) {
            // A "*" entry covers every model on its SDK level, but only when no explicit prefix
            // entry matched first.
            if ("*".equals(d.getModel()) &&
                    d.getOS() == Build.VERSION.SDK_INT) {
                return d;
            }
        }

        return null;
    }

    public static void add(Device device) {
        // Removes an entry with the same model name (ignoring case) before appending, so re-adding
        // a model replaces its earlier entry and moves it to the end of the list.
        remove(device.getModel());
        devices.add(device);
    }

    public static void remove(String model) {
        Device d = findDeviceByModel(model);
        if (d != null) {
            devices.remove(d);
        }
    }

    static Device findDeviceByModel(String model) {
        for (Device d : devices) {
            // Uses an exact name match, unlike the prefix match used for the running device. model
            // must not be null, and only the first equal entry is returned.
            if (model.equalsIgnoreCase(d.getModel())) {
                return d;
            }
        }

        return null;
    }

    public static int getAPI() {
        Device d = findMatchingDevice();
        return d != null ? d.getAPI() : Device.API.BIOMETRIC;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static boolean isSystemUI() {
        Device d = findMatchingDevice();
        return d != null ? d.getUI() == Device.UI.SYSTEM : false;
    }

    public static void logDeviceInfo() {
        DeviceInfo.log("Device: " + Build.MANUFACTURER + "," + Build.MODEL + ","+ Build.VERSION.RELEASE );
    }

    // API information.
    //
    public static boolean isAPIVersionL() {
        return true;
    }

    public static boolean isAPIVersionM() {
        return true;
    }

    public static boolean isAPIVersionN() {
        return true;
    }

    public static boolean isAPIVersionP() {
        return true;
    }

    public static boolean isAPIVersionQ() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    // Helpers.
    //
    public static void load(String xml) throws XmlPullParserException, IOException {
        // The string is encoded as UTF-8 bytes. setInput with a null encoding then leaves encoding
        // detection to the parser.
        load(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    public static void load(InputStream is) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();

            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(is, null);
            parser.nextTag();
            // Parsed devices are collected in a local list, so a parse error thrown partway leaves
            // the current list unchanged.
            ArrayList<Device> de = new ArrayList<>();

            parser.require(XmlPullParser.START_TAG, null, "devices");
            boolean append = false;
            for( int i = 0; i < parser.getAttributeCount(); i++) {
                if (parser.getAttributeName(i).equalsIgnoreCase("append")) {
                    // Boolean.parseBoolean gives true only for "true" in any case. Any other
                    // value, or no append attribute at all, means the parsed list replaces the
                    // current one.
                    append = Boolean.parseBoolean(parser.getAttributeValue(i));
                }
            }
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String name = parser.getName();

                if ("device".equals(name)) {
                    de.add(new Device(parser));
                } else {
                    skip(parser);
                }
            }

            if (append) {
                devices.addAll(de);
            } else {
                devices = de;
            }
        } finally {
            // The stream is closed after both success and failure, so callers must not reuse it.
            is.close();
        }
    }

    // Skips the element whose start tag the parser is on, with all it holds.
    static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Starts at depth 1 for the start tag already read. Each nested start tag adds one and
        // each end tag subtracts one, so for <a><b/></a> it stops on the closing a tag.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    public static void log(String message) {
        if (DeviceInfo.debug && message != null) {
            Log.d("DAON", message);
        }
    }
}
