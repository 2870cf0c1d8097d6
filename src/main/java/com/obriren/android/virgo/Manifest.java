/*
 * Holds the package's custom C2D_MESSAGE permission name as a compile-time constant.
 */
package com.obriren.android.virgo;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.obriren.android.virgo.permission.C2D_MESSAGE";
    }
}
