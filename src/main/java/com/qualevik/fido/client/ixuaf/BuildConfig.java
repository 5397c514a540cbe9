package com.qualevik.fido.client.ixuaf;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    @Deprecated
    public static final String APPLICATION_ID = "com.qualevik.fido.client.ixuaf";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int APP_VERSION_MAJOR = 4;
    public static final int APP_VERSION_MINOR = 1;
    public static final int VERSION_CODE = 41;
    public static final String VERSION_NAME = "4.1.90";
    public static final String LIBRARY_PACKAGE_NAME = "com.qualevik.fido.client.ixuaf";
}
