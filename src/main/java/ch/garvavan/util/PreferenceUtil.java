/*
 * Reads and writes booleans and strings in one private SharedPreferences file named "blue3d".
 * fetchAndUpdateBoolean works as a one-time flag: it returns the stored value and then sets it
 * true, so the first call for a key returns false and later calls return true.
 */
package ch.garvavan.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtil {

    private PreferenceUtil() {
    }

    public static boolean fetchAndUpdateBoolean(Context context, String key) {
        boolean result = fetchBoolean(context, key);
        putBoolean(context, key);
        return result;
    }

    public static boolean fetchBoolean(Context context, String key) {
        SharedPreferences preferences = getSharedPreferences(context);
        // A key never written reads as false.
        return preferences.getBoolean(key, false);
    }

    /**
     * Can only set true, and apply writes to disk in the background, while the in-memory value
     * changes at once for later reads.
     */
    private static void putBoolean(Context context, String key) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean(key, true);
        editor.apply();
    }

    public static String fetchString(Context context, String key) {
        SharedPreferences preferences = getSharedPreferences(context);
        // Null when the key has never been written.
        return preferences.getString(key, null);
    }

    public static void putString(Context context, String key, String value) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(key, value);
        editor.apply();
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("blue3d", Context.MODE_PRIVATE);
    }
}
