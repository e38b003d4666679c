/*
 * Android helpers for three jobs: text forms of an intent and its extras for logging, long or
 * short toasts from text or a string resource, and reads of the application's manifest meta-data.
 * Both meta-data getters go through one private lookup that yields null when the package's info
 * can't be found. In that case each getter returns the caller's default.
 */
package com.telraren.wave.thinclient.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

public class WtcUtilsPlatform {
    public static String toString(Intent intent) {
        // A null intent prints as "null" rather than throwing, and its extras Bundle goes through
        // the Bundle overload, so null extras print as "null" too.
        return (intent == null) ? "null" : intent.toString() + " extras=" + toString(intent.getExtras());
    }

    public static String toString(Bundle bundle) {
        if (bundle == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("{");
        for (String key : bundle.keySet()) {
            // The builder starts as "{" of length 1, so a separator is added only before the
            // second and later entries, giving "{a=1, b=2}".
            if (sb.length() > 1) {
                sb.append(", ");
            }
            // Each value is rendered through WtcString.quote, and the key is appended as it
            // stands.
            sb.append(key).append('=').append(WtcString.quote(bundle.get(key)));
        }
        return sb.append('}').toString();
    }

    public static void toastLong(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public static void toastLong(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
    }

    public static void toastShort(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void toastShort(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    private static Bundle getMetaData(Context context) {
        try {
            // GET_META_DATA is needed for metaData to be filled in; without it the Bundle would be
            // null and both getters would fall back to their defaults.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package maps to null, which each caller turns into its default value.
            return null;
        }
    }

    /** @return the application's manifest meta-data value, or defaultValue when absent. */
    public static int getMetaDataInt(Context context, String key, int defaultValue) {
        Bundle metaData = getMetaData(context);
        // The default applies both when there is no meta-data Bundle and when the key is absent
        // from it.
        return (metaData == null) ? defaultValue : metaData.getInt(key, defaultValue);
    }

    public static boolean getMetaDataBoolean(Context context, String key, boolean defaultValue) {
        Bundle metaData = getMetaData(context);
        return (metaData == null) ? defaultValue : metaData.getBoolean(key, defaultValue);
    }
}
