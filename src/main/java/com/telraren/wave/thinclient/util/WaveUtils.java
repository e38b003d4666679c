/*
 * Static helpers that format a duration and describe the app version, OS release and device model
 * as display strings.
 */
package com.telraren.wave.thinclient.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class WaveUtils {
    public static final String LINEFEED = "\n";

    /** @return the duration as "[Nd ]HH:MM:SS". */
    public static String getDurationString(long ms) {
        long seconds = ms / 1000;
        long days = seconds / 86400;
        // Hours wrap at 24 because whole days go in the prefix; 90061000 ms is 90061 s, which is 1
        // day plus 3661 s, giving "1d 01:01:01".
        String time = String.format("%02d:%02d:%02d", (seconds / 3600) % 24, (seconds / 60) % 60, seconds % 60);
        return (days > 0) ? days + "d " + time : time;
    }

    public static String getVersionName(Context context, String unknownDefault) {
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // A null or empty versionName falls back to unknownDefault, as does a package name the
            // manager cannot find.
            return WtcString.isNullOrEmpty(versionName) ? unknownDefault : versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return unknownDefault;
        }
    }

    public static String getOsVersion() {
        return "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
