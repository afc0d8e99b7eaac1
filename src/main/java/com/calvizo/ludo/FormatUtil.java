package com.calvizo.ludo;

import java.util.Locale;

public final class FormatUtil {
    private FormatUtil() {}

    /**
     * Format large numbers with k, M and B suffixes.
     *  0-999            -> as is
     *  1000-999999      -> 1k, 2.53k
     *  1e6-999999999    -> 1M, 2.53M
     *  >=1e9            -> 1B, ...
     * Drops trailing zeros after the decimal (2.50k -> 2.5k, 1.00k -> 1k).
     */
    public static String formatNumber(long n) {
        // Negative values always format as "0".
        if (n < 0) return "0";
        if (n < 1000) return String.valueOf(n);
        double val;
        String suffix;
        if (n < 1_000_000L) {
            val = n / 1000.0;
            suffix = "k";
        } else if (n < 1_000_000_000L) {
            val = n / 1_000_000.0;
            suffix = "M";
        } else {
            val = n / 1_000_000_000.0;
            suffix = "B";
        }
        if (!suffix.equals("B") && String.format(Locale.US, "%.2f", val).equals("1000.00")) {
            val = 1;
            suffix = suffix.equals("k") ? "M" : "B";
        }
        return trim(val) + suffix;
    }

    /** The "+hh[:mm]" offset at the end of a server time, in ms; 0 when there is none or it can't be read. */
    static long offsetMs(String s) {
        int p = s.indexOf('+'); if (p < 0) return 0L;
        String z = s.substring(p + 1).replace(":", "");
        try { int h = Integer.parseInt(z.substring(0, 2)); int m = z.length() >= 4 ? Integer.parseInt(z.substring(2, 4)) : 0; return (h * 60L + m) * 60000L; }
        catch (Exception e) { return 0L; }
    }

    private static String trim(double v) {
        // Locale.US keeps '.' as the separator so the zero-trimming below works. For example, 2530
        // becomes "2.53" and then "2.53k", and 1500 becomes "1.50" and then "1.5k".
        String s = String.format(Locale.US, "%.2f", v);
        if (s.indexOf('.') >= 0) {
            s = s.replaceAll("0+$", "");
            if (s.endsWith(".")) s = s.substring(0, s.length() - 1);
        }
        return s;
    }
}
