package com.weldavia.android;

/**
 * Holds the STATUS_BAR permission name as a constant.
 */
public final class Manifest {
    public static final class permission {
        public static final String STATUS_BAR="android.permission.STATUS_BAR";
    }
}
