/*
 * Shortens large counts with a K, M or B suffix and formats them with the default locale's
 * grouping.
 */
package com.melleria.and.helpers;

import java.text.NumberFormat;

public class NumberHelper {

    public static String format(int value) {
        return format((long) value);
    }

    public static String format(long value) {
        String suffix = "";
        // Division truncates, and each threshold sits two digits above its suffix's unit. So
        // 12,345 gives 12K and 150,000,000 gives 150M, while 9,999 stays unsuffixed.
        if (value >= 100000000000L) {
            value = value / 1000000000L;
            suffix = "B";
        } else if (value >= 100000000L) {
            value = value / 1000000L;
            suffix = "M";
        } else if (value >= 10000L) {
            value = value / 1000L;
            suffix = "K";
        }
        NumberFormat formatter = NumberFormat.getInstance();
        formatter.setMaximumFractionDigits(5);
        String result = formatter.format(value);
        // Space separators become non-breaking spaces so the number does not wrap across lines.
        result = result.replace(" ", "\u00A0");
        result += suffix;
        return result;
    }

}
