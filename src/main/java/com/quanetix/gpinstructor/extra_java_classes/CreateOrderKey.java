package com.quanetix.gpinstructor.extra_java_classes;

import android.content.Context;

import java.util.Locale;

public class CreateOrderKey {

    /**
     * Larger than any epoch millisecond value for centuries, so the difference stays positive.
     */
    private static final long MAX_TIME = 9999999999999L;

    /**
     * Returns a new orderKey. Keys compare lexically, so the value is zero-padded to 13 digits;
     * it falls as time passes, so ascending order (orderByChild + limitToFirst) lists the newest
     * entry first.
     */
    public static String getOrderKey(Context context) {
        return String.format(Locale.US, "%013d", MAX_TIME - System.currentTimeMillis());
    }
}
