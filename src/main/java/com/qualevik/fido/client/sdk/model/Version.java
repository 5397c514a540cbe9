/*
 * Compares, hashes and prints protocol versions. equals and hashCode use the same two fields as
 * compareTo, so sorting and hashing agree.
 */
package com.qualevik.fido.client.sdk.model;

/**
 * A UAF protocol (or ASM) version, major.minor. Versions order by major, then minor.
 */
public class Version implements Comparable<Version> {

    /** Major version. */
    public int major;

    /** Minor version. */
    public int minor;

    public Version(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    @Override
    public int compareTo(Version other) {
        if (major != other.major) {
            // Major decides first: 1.9 sorts before 2.0 because 1 < 2.
            return major < other.major ? -1 : 1;
        }
        return minor == other.minor ? 0 : (minor < other.minor ? -1 : 1);
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof Version) && ((Version) o).major == major && ((Version) o).minor == minor;
    }

    @Override
    public int hashCode() {
        // For example, 1.0 hashes to 31 and 1.1 hashes to 32.
        return 31 * major + minor;
    }

    @Override
    public String toString() {
        // Major 1 and minor 0 print as "1.0".
        return major + "." + minor;
    }
}
