/*
 * Wraps android.util.Log behind a static threshold LEVEL that anyone can change. Each forwarding
 * method logs only when LEVEL is at or below its priority, so with the default WARN, v and i are
 * dropped while w, e and wtf pass. d discards its message at any LEVEL.
 */
package ch.garvavan.util;

public class Log {

    public static int LEVEL = android.util.Log.WARN;


    public static void v(String tag, String msg) {
        if (LEVEL <= android.util.Log.VERBOSE)
            android.util.Log.v(tag, msg);
    }


    public static void d(String tag, String msg) {
    }


    public static void i(String tag, String msg) {
        if (LEVEL <= android.util.Log.INFO)
            android.util.Log.i(tag, msg);
    }


    public static void w(String tag, String msg) {
        if (LEVEL <= android.util.Log.WARN)
            android.util.Log.w(tag, msg);
    }


    public static void e(String tag, String msg) {
        if (LEVEL <= android.util.Log.ERROR)
            android.util.Log.e(tag, msg);
    }


    public static void wtf(String tag, String msg) {
        if (LEVEL <= android.util.Log.ASSERT)
            android.util.Log.wtf(tag, msg);
    }


    /**
     * Forwards without checking LEVEL, since it only formats a throwable and writes nothing.
     */
    public static String getStackTraceString(Throwable tr) {
        return android.util.Log.getStackTraceString(tr);
    }
}
