/*
 * Holds one device profile (model prefix, OS level, API kind and UI mode), which DeviceInfo
 * matches against the running device. A profile is built either in code or from a "device" XML
 * element. The element's children are read in any order, and unknown children are skipped. The api
 * and ui values accept either a keyword or a plain integer.
 */
package com.qualevik.sdk.device.util;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Device {

    public static class API {
        public static final int NONE = 0;
        public static final int FINGERPRINT = 1;
        public static final int BIOMETRIC = 2;
    }

    public static class UI {
        public static final int SYSTEM = 0;
        public static final int AUTO = 1;
    }

    private String model;
    private int os;
    private int api;
    private int ui;

    public Device(String model, int os, int api, int ui) {
        this.model = model;
        this.os = os;
        this.api = api;
        this.ui = ui;
    }

    public Device(String model, int os, int api) {
        // Profiles built in code default to UI.AUTO. An XML profile with no ui element keeps the
        // int default 0, which is UI.SYSTEM.
        this(model, os, api, UI.AUTO);
    }

    public Device(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, "device");
        // Each child handler reads through its own end tag, so the first END_TAG seen here is the
        // closing device tag. Elements that are missing leave their fields at null or 0.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            String name = parser.getName();
            if ("model".equals(name)) {
                this.model = readText(parser);
            } else if ("os".equals(name)) {
                // An empty or non-numeric os value throws NumberFormatException.
                this.os = Integer.parseInt(readText(parser));
            } else if ("api".equals(name)) {
                this.api = readApi(parser);
            } else if ("ui".equals(name)) {
                this.ui = readUi(parser);
            } else {
                DeviceInfo.skip(parser);
            }
        }
    }

    String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        // For an empty element such as <model/>, the next event is END_TAG, so "" is returned with
        // the parser already on the end tag. Otherwise nextTag moves past the text to the end tag.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    int readApi(XmlPullParser parser) throws IOException, NumberFormatException, XmlPullParserException {
        String value = readText(parser);

        if (value.equalsIgnoreCase("none")) {
            return API.NONE;
        } else if (value.equalsIgnoreCase("fingerprint")) {
            return API.FINGERPRINT;
        } else if (value.equalsIgnoreCase("biometric")) {
            return API.BIOMETRIC;
        }
        // Keywords are matched ignoring case. Any other value, including an empty one, goes to
        // parseInt, so "3" gives 3 and "" throws.
        return Integer.parseInt(value);
    }

    int readUi(XmlPullParser parser) throws IOException, NumberFormatException, XmlPullParserException {
        String value = readText(parser);

        if (value.equalsIgnoreCase("system")) {
            return UI.SYSTEM;
        } else if (value.equalsIgnoreCase("auto")) {
            return UI.AUTO;
        } if (value.isEmpty()) {
            return UI.AUTO;
        }

        return Integer.parseInt(value);
    }

    public int getAPI() {
        return api;
    }

    public String getModel() {
        return model;
    }

    public int getOS() {
        return os;
    }

    public int getUI() {
        return ui;
    }
}
