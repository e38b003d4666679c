/*
 * Routes all log output through one private println that forwards the tag, level, message and
 * optional Throwable to WtcLogPlatform; each public method only fixes the level.
 */
package com.telraren.wave.thinclient.logging;

/**
 * Static logging facade: every call goes to WtcLogPlatform (logcat). isEnabled is the app's debug
 * switch; it does not silence the log.
 */
public class WtcLog {
    /**
     * Static and true until setEnabled changes it, so the value is shared by every caller in the
     * process.
     */
    private static boolean sEnabled = true;

    /**
     * Uses the simple class name, so classes with the same simple name in different packages log
     * under the same tag.
     */
    public static String TAG(Class<?> c) {
        return c.getSimpleName();
    }

    public static boolean isEnabled() {
        return sEnabled;
    }

    public static void setEnabled(boolean enabled) {
        sEnabled = enabled;
    }

    /**
     * A null tr means no stack trace; verbose and debug always pass null because they have no
     * Throwable overload.
     */
    private static void println(String tag, int level, String msg, Throwable tr) {
        WtcLogPlatform.println(tag, level, msg, tr);
    }

    public static void verbose(String tag, String msg) {
        println(tag, WtcLogPlatform.VERBOSE, msg, null);
    }

    public static void debug(String tag, String msg) {
        println(tag, WtcLogPlatform.DEBUG, msg, null);
    }

    public static void info(String tag, String msg) {
        println(tag, WtcLogPlatform.INFO, msg, null);
    }

    public static void info(String tag, String msg, Throwable tr) {
        println(tag, WtcLogPlatform.INFO, msg, tr);
    }

    public static void warn(String tag, String msg) {
        println(tag, WtcLogPlatform.WARN, msg, null);
    }

    public static void warn(String tag, String msg, Throwable tr) {
        println(tag, WtcLogPlatform.WARN, msg, tr);
    }

    public static void error(String tag, String msg) {
        println(tag, WtcLogPlatform.ERROR, msg, null);
    }

    public static void error(String tag, String msg, Throwable tr) {
        println(tag, WtcLogPlatform.ERROR, msg, tr);
    }
}
