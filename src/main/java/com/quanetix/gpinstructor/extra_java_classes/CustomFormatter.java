package com.quanetix.gpinstructor.extra_java_classes;

import java.util.Locale;

public class CustomFormatter {

    /**
     * Returns the amount as a rupee price with two decimals, e.g. "100.0" gives "₹100.00".
     */
    public static String getPriceText(String amount) {
        return String.format(Locale.US, "₹%.2f", Double.parseDouble(amount));
    }
}
