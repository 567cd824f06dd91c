/*
 * Static wrappers over android.util.Log: each method checks Config.LogEnabled first, so when it is
 * off nothing reaches the system log.
 */
package mo.gov.dscc.util;

import java.text.MessageFormat;

import mo.gov.dscc.Config;

/**
 * The app's log, over android.util.Log; Config.LogEnabled turns it off.
 */
public class Log {

    public static void v(String tag, String msg) {
        if (Config.LogEnabled) android.util.Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (Config.LogEnabled) android.util.Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (Config.LogEnabled) android.util.Log.i(tag, msg);
    }

    /**
     * The pattern is a java.text.MessageFormat one, as in "{0}" or "{2,number,#.#}".
     */
    public static void i(String tag, String pattern, Object... args) {
        // Formatting runs only when logging is on, so the pattern costs nothing when it is off,
        // though the argument array is still built.
        if (Config.LogEnabled) android.util.Log.i(tag, MessageFormat.format(pattern, args));
    }

    public static void w(String tag, String msg) {
        if (Config.LogEnabled) android.util.Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (Config.LogEnabled) android.util.Log.w(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        if (Config.LogEnabled) android.util.Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (Config.LogEnabled) android.util.Log.e(tag, msg, tr);
    }

    public static void wtf(String tag, String msg) {
        if (Config.LogEnabled) android.util.Log.wtf(tag, msg);
    }
}
