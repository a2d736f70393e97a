package com.pelnenix.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

/**
 * Number formatting for display.
 */
public final class NumberFormatter {

    private NumberFormatter() {
    }

    /**
     * Formats with at most one decimal, rounded half up as written (4.25 gives "4.3", 4.0 gives
     * "4"), in the default locale. A value that is not a number gives "0".
     */
    public static String formatFloat(float value) {
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            value = 0f;
        }
        BigDecimal rounded = new BigDecimal(Float.toString(value)).setScale(1, RoundingMode.HALF_UP);
        return new DecimalFormat("0.#").format(rounded);
    }
}
