/*
 * Runs the logcat command as a child process: load dumps the current log and keeps only its tail
 * in memory, while clear empties the log. Both catch and log any failure.
 */
package com.telraren.wave.thinclient.util;

import android.content.Context;

import com.telraren.wave.thinclient.logging.WtcLog;

import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Reads and clears this device's log through the logcat command.
 */
public class WaveLogCat {
    private static final String TAG = WtcLog.TAG(WaveLogCat.class);

    /** @return the newest maxChars characters of the log in threadtime format, or null. */
    public static String load(Context context, int maxChars) {
        try {
            Process process = Runtime.getRuntime().exec(new String[] { "logcat", "-d", "-v", "threadtime" });
            Reader reader = new InputStreamReader(process.getInputStream());
            StringBuilder sb = new StringBuilder();
            char[] buffer = new char[4096];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                sb.append(buffer, 0, count);
                // Trims from the front after each chunk, so memory stays near maxChars plus one
                // 4096-char chunk; with maxChars 10000, after 10500 chars are read only the last
                // 10000 are kept.
                if (sb.length() > maxChars) {
                    sb.delete(0, sb.length() - maxChars);
                }
            }
            reader.close();
            return sb.toString();
        } catch (Exception e) {
            WtcLog.error(TAG, "load", e);
            return null;
        }
    }

    public static void clear() {
        try {
            // waitFor blocks until the clear ends, so a load that follows sees no older entries.
            Runtime.getRuntime().exec(new String[] { "logcat", "-c" }).waitFor();
        } catch (Exception e) {
            WtcLog.error(TAG, "clear", e);
        }
    }
}
