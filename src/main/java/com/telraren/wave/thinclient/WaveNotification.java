/*
 * Wraps a Notification, built once through NotificationCompat, together with its request code.
 * Parceling writes the code and then the notification, and the private Parcel constructor reads
 * them back in that same order.
 */
package com.telraren.wave.thinclient;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;

/**
 * A built Notification and its request code, which is also the notification id. Parcelable, so it
 * can travel to WaveService in an Intent extra.
 */
public class WaveNotification implements Parcelable {

    /**
     * Doubles as the notification id.
     */
    private final int mRequestCode;
    private final Notification mNotification;

    /**
     * when < 0 leaves the time unset; showInProgress shows an indeterminate progress bar.
     */
    public WaveNotification(Context context, int requestCode,
                            String contentTitle, String contentText, String tickerText,
                            int iconSmall, Bitmap iconLarge,
                            boolean ongoing, boolean onlyAlertOnce, boolean showInProgress,
                            long when, boolean showTimeInContentView,
                            PendingIntent contentIntent, PendingIntent deleteIntent) {
        // Every argument is applied unconditionally; only progress and time depend on the flags
        // below.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setTicker(tickerText)
                .setSmallIcon(iconSmall)
                .setLargeIcon(iconLarge)
                .setOngoing(ongoing)
                .setOnlyAlertOnce(onlyAlertOnce)
                .setShowWhen(showTimeInContentView)
                .setContentIntent(contentIntent)
                .setDeleteIntent(deleteIntent);
        if (showInProgress)
            builder.setProgress(0, 0, true);
        if (when >= 0)
            builder.setWhen(when);

        mRequestCode = requestCode;
        mNotification = builder.build();
    }

    /**
     * The read order must match writeToParcel: the int first, then the Notification.
     */
    private WaveNotification(Parcel in) {
        mRequestCode = in.readInt();
        mNotification = in.readParcelable(Notification.class.getClassLoader());
    }

    public int getRequestCode() { return mRequestCode; }

    public Notification getNotification() { return mNotification; }

    @Override
    public String toString() {
        return "{requestCode=" + mRequestCode + ", notification=" + mNotification + '}';
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mRequestCode);
        dest.writeParcelable(mNotification, flags);
    }

    /**
     * Required by Parcelable; an Intent extra is rebuilt through it.
     */
    public static final Parcelable.Creator<WaveNotification> CREATOR = new Parcelable.Creator<WaveNotification>() {
        @Override
        public WaveNotification createFromParcel(Parcel in) { return new WaveNotification(in); }

        @Override
        public WaveNotification[] newArray(int size) { return new WaveNotification[size]; }
    };
}
