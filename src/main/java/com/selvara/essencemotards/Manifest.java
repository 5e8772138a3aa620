/*
 * Permission name constants, each prefixed with the app's package, for code that checks or
 * requests these permissions.
 */
package com.selvara.essencemotards;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.selvara.essencemotards.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.selvara.essencemotards.permission.MAPS_RECEIVE";
    }
}
