/*
 * Holds the app's custom C2D_MESSAGE permission name as a string constant.
 */
package com.TelvaDor.nh;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.TelvaDor.nh.permission.C2D_MESSAGE";
    }
}
