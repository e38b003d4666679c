/*
 * Holds the callback interface and the network snapshot used to report data connection changes.
 * WaveDataConnectionInfo copies the type, subtype and a text description out of a NetworkInfo at
 * construction, so its values do not follow later network changes. It maps the type, and the
 * mobile subtype in debug mode, to a string resource id for display or speech.
 */
package com.telraren.wave.thinclient.session;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.telraren.wave.thinclient.R;

/**
 * Holds the types WaveDataConnectionManager reports with.
 */
public final class WaveDataConnectionListener {
    /**
     * The class only groups nested types, so it is never instantiated.
     */
    private WaveDataConnectionListener() {}

    /**
     * Each report carries a snapshot of the network taken when the change was seen.
     */
    public interface WaveDataConnectionCallbacks {
        void onDataConnected(WaveDataConnectionInfo dataConnectionInfo);

        void onDataDisconnected(WaveDataConnectionInfo dataConnectionInfo);
    }

    /**
     * A snapshot of the active network; type -1 when there is none.
     */
    @SuppressWarnings("deprecation")
    public static class WaveDataConnectionInfo {
        /**
         * A ConnectivityManager TYPE_* constant, or -1 when the snapshot was made from a null
         * NetworkInfo.
         */
        private final int mType;
        /**
         * A TelephonyManager NETWORK_TYPE_* value; it is read only when the type is TYPE_MOBILE
         * and debug naming is on.
         */
        private final int mSubtype;
        /**
         * Type name, a slash, subtype name, a space, then state, or "none" without a network;
         * toString alone uses it.
         */
        private final String mDescription;

        public WaveDataConnectionInfo(NetworkInfo networkInfo) {
            // getActiveNetworkInfo returns null when no network is active. Here that becomes -1
            // for both type and subtype, so a snapshot is always safe to build.
            mType = (networkInfo == null) ? -1 : networkInfo.getType();
            mSubtype = (networkInfo == null) ? -1 : networkInfo.getSubtype();
            mDescription = (networkInfo == null) ? "none" :
                    networkInfo.getTypeName() + '/' + networkInfo.getSubtypeName() + ' ' + networkInfo.getState();
        }

        public int getType() { return mType; }

        /**
         * @param debugEnabled true to name the cellular network type (LTE, UMTS, ...) rather than just cellular
         * @return a thinclient R.string id naming the network
         */
        public int getNetworkTypeResourceId(boolean debugEnabled) {
            // -1 has its own case so that no network reads as None rather than Unknown. Any type
            // not listed falls to network_source_Unknown.
            switch (mType) {
                case -1: return R.string.network_source_None;
                case ConnectivityManager.TYPE_WIFI: return R.string.network_source_WIFI;
                case ConnectivityManager.TYPE_WIMAX: return R.string.network_source_WIMAX;
                case ConnectivityManager.TYPE_BLUETOOTH: return R.string.network_source_Bluetooth;
                case ConnectivityManager.TYPE_ETHERNET: return R.string.network_source_Ethernet;
                case ConnectivityManager.TYPE_DUMMY: return R.string.network_source_Dummy;
                case ConnectivityManager.TYPE_MOBILE_DUN: return R.string.network_source_cellular_DUN;
                case ConnectivityManager.TYPE_MOBILE_HIPRI: return R.string.network_source_cellular_HIPRI;
                case ConnectivityManager.TYPE_MOBILE_MMS: return R.string.network_source_cellular_MMS;
                case ConnectivityManager.TYPE_MOBILE_SUPL: return R.string.network_source_cellular_SUPL;
                // Only plain TYPE_MOBILE is split by subtype, and only in debug mode. The DUN,
                // HIPRI, MMS and SUPL variants above always get their fixed names.
                case ConnectivityManager.TYPE_MOBILE:
                    if (!debugEnabled)
                        return R.string.network_source_cellular;
                    // Example: with debugEnabled true and subtype NETWORK_TYPE_LTE this returns
                    // network_type_cellular_LTE. Any subtype not listed returns
                    // network_type_cellular_Unknown.
                    switch (mSubtype) {
                        case TelephonyManager.NETWORK_TYPE_1xRTT: return R.string.network_type_cellular_1xRTT;
                        case TelephonyManager.NETWORK_TYPE_CDMA: return R.string.network_type_cellular_CDMA;
                        case TelephonyManager.NETWORK_TYPE_EDGE: return R.string.network_type_cellular_EDGE;
                        case TelephonyManager.NETWORK_TYPE_EVDO_0: return R.string.network_type_cellular_EVDO_0;
                        case TelephonyManager.NETWORK_TYPE_EVDO_A: return R.string.network_type_cellular_EVDO_A;
                        case TelephonyManager.NETWORK_TYPE_EVDO_B: return R.string.network_type_cellular_EVDO_B;
                        case TelephonyManager.NETWORK_TYPE_GPRS: return R.string.network_type_cellular_GPRS;
                        case TelephonyManager.NETWORK_TYPE_HSDPA: return R.string.network_type_cellular_HSDPA;
                        case TelephonyManager.NETWORK_TYPE_HSPA: return R.string.network_type_cellular_HSPA;
                        case TelephonyManager.NETWORK_TYPE_HSPAP: return R.string.network_type_cellular_HSPAP;
                        case TelephonyManager.NETWORK_TYPE_HSUPA: return R.string.network_type_cellular_HSUPA;
                        case TelephonyManager.NETWORK_TYPE_LTE: return R.string.network_type_cellular_LTE;
                        case TelephonyManager.NETWORK_TYPE_UMTS: return R.string.network_type_cellular_UMTS;
                        case TelephonyManager.NETWORK_TYPE_EHRPD: return R.string.network_type_cellular_eHRPD;
                        case TelephonyManager.NETWORK_TYPE_IDEN: return R.string.network_type_cellular_iDen;
                        default: return R.string.network_type_cellular_Unknown;
                    }
                default: return R.string.network_source_Unknown;
            }
        }

        /**
         * Only debug speech uses this, so it names the cellular network type.
         */
        public String toSpeech(Context context) {
            // Passing true means a cellular connection is spoken by its subtype, such as LTE,
            // rather than just cellular.
            return context.getString(getNetworkTypeResourceId(true));
        }

        @Override
        public String toString() {
            return "{" + mDescription + '}';
        }
    }
}
