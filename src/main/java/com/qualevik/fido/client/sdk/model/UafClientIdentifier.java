/*
 * Holds a UAF client's vendor string and major/minor version, and converts between that pair and
 * the text form "vendor:vMAJOR.MINOR" that toString writes and the string constructor parses.
 */
package com.qualevik.fido.client.sdk.model;

public class UafClientIdentifier {

    private String              clientVendor;
    private Version             clientVersion;

    public UafClientIdentifier() {

    }

    public UafClientIdentifier(String clientVendor, Version clientVersion) {
        this.clientVendor = clientVendor;
        this.clientVersion = clientVersion;
    }

    /**
     * Parses e.g. "acme:v1.2": splitting on ':' gives "acme" and "v1.2", the first character is
     * dropped to leave "1.2", and splitting on '.' gives major 1 and minor 2; any failed shape
     * check or number parse throws a RuntimeException that names the input.
     */
    public UafClientIdentifier(String identifier) {

        String[] split1 = identifier.split(":");

        // A version part under four characters cannot hold a prefix character, a dot and a digit
        // on each side.
        if ((split1.length != 2) || (split1[0].length() == 0) || (split1[1].length() < 4)) {
            throwInvalidIdentifier(identifier, null);
        }

        String name = split1[0];
        String version = split1[1];
        version = version.substring(1);

        String[] split2 = version.split("\\.");

        if (split2.length != 2) {
            throwInvalidIdentifier(identifier, null);
        }

        int major = 0;
        int minor = 0;

        try {
            major = Integer.parseInt(split2[0]);
            minor = Integer.parseInt(split2[1]);
        } catch (Exception e) {
            throwInvalidIdentifier(identifier, e);
        }

        this.clientVendor = name;
        this.clientVersion = new Version(major, minor);
    }

    /**
     * Always throws, so the parse steps after each call never run on bad input.
     */
    private void throwInvalidIdentifier(String identifier, Exception e) {
        throw new RuntimeException("Invalid UAF client identifier string: " + identifier, e);
    }

    public String getClientVendor() {
        return clientVendor;
    }

    public void setClientVendor(String clientVendor) {
        this.clientVendor = clientVendor;
    }

    public Version getClientVersion() {
        return clientVersion;
    }

    public void setClientVersion(Version clientVersion) {
        this.clientVersion = clientVersion;
    }

    @Override
    public String toString() {
        return clientVendor + ":v" + clientVersion.major + "." + clientVersion.minor;
    }

}
