/*
 * Holds the two custom permission names declared for this package, C2D_MESSAGE and MAPS_RECEIVE,
 * as string constants.
 */
package com.prilaria.couponland.ta00140;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.prilaria.couponland.ta00140.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.prilaria.couponland.ta00140.permission.MAPS_RECEIVE";
    }
}
