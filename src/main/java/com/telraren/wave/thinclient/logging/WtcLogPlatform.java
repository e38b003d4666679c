/*
 * Builds log lines and hands them to android.util.Log. println prefixes the message with "T" and
 * the thread id, appends any stack trace, and writes it to Log. It then returns the result of
 * format, which adds date, pid, tid, level letter and tag for the caller's own use. The shared
 * DATE_FORMAT is the only state, guarded by locking on it.
 */
package com.telraren.wave.thinclient.logging;

import android.util.Log;

import com.telraren.wave.thinclient.util.WtcString;

import java.text.SimpleDateFormat;
import java.util.Date;

public class WtcLogPlatform {
    /**
     * Indexed directly by level, so index 1 has no level and shows "?", and a level outside 0 to 6
     * throws ArrayIndexOutOfBoundsException in format.
     */
    private static final String[] LEVEL_NAMES = new String[] {
        "F", // FATAL
        "?", // UNKNOWN
        "T", // TRACE
        "D", // DEBUG
        "I", // INFO
        "W", // WARNING
        "E", // ERROR
    };

    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");

    public final static int FATAL   = 0;
    public final static int VERBOSE = 2;
    public final static int DEBUG   = 3;
    public final static int INFO    = 4;
    public final static int WARN    = 5;
    public final static int ERROR   = 6;

    public static boolean isLoggable(String tag, int level) {
        return Log.isLoggable(tag, level);
    }


    public static void setTagLevel(String tag, int level) {
    }

    /**
     * Return the log message payload prefixed with date, pid, tid, level and tag.
     */
    public static String format(
            String tag,
            int level,
            String msg,
            Throwable tr) {

        StringBuffer sb = new StringBuffer();

        // SimpleDateFormat is not thread-safe, and threads log at the same time.
        synchronized (DATE_FORMAT) {
            sb.append(DATE_FORMAT.format(new Date())).append(' ');
        }
        sb.append(WtcString.padNumber(android.os.Process.myPid(), ' ', 5)).append(' ');
        sb.append(WtcString.padNumber(android.os.Process.myTid(), ' ', 5)).append(' ');
        sb.append(LEVEL_NAMES[level]).append(' ');
        sb.append(tag).append(' ');
        sb.append(msg);

        if (tr != null)
            sb.append(": throwable=").append(Log.getStackTraceString(tr));

        return sb.toString();
    }

    public static String println(
            String tag,
            int level,
            String msg,
            Throwable tr) {

        StringBuffer sb = new StringBuffer();

        sb.append('T').append(android.os.Process.myTid()).append(' ');

        sb.append(msg);

        if (tr != null) {
            sb.append(": throwable=").append(Log.getStackTraceString(tr));
            // Cleared because msg now holds the stack trace, so format must not append it a second
            // time.
            tr = null;
        }

        msg = sb.toString();

        // Log receives only the thread-prefixed text; the date, pid and level letter appear only
        // in the returned string.
        Log.println(level, tag, msg);

        return format(tag, level, msg, tr);
    }

    public static String getStackTraceString(Object caller, Throwable tr) {
        return Log.getStackTraceString(tr);
    }
}
