package ch.garvavan.util;

import java.util.Locale;

public class FormatUtil {

    /**
     * Metres as "850 m" or, from 1 km on, "1.2 km" in the device's number format; -1 (no distance
     * known) gives an empty text.
     */
    public static String formatDistance(float metres) {
        if (metres < 0) {
            return "";
        }
        if (metres < 1000) {
            return Math.round(metres) + " m";
        }
        return String.format(Locale.getDefault(), "%.1f km", metres / 1000);
    }
}
