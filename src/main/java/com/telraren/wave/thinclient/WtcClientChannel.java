package com.telraren.wave.thinclient;

import com.telraren.wave.thinclient.logging.WtcLog;
import com.telraren.wave.thinclient.protocol.types.WtcpChannelInfo;
import com.telraren.wave.thinclient.protocol.types.WtcpEndpointInfo;
import com.telraren.wave.thinclient.protocol.types.WtcpEndpointInfoList;
import com.telraren.wave.thinclient.protocol.types.WtcpKeyValueList;
import com.telraren.wave.thinclient.util.StereoVolume;
import com.telraren.wave.thinclient.util.WtcInt16;
import com.telraren.wave.thinclient.util.WtcInt32;
import com.telraren.wave.thinclient.util.WtcString;

import java.util.Enumeration;
import java.util.Hashtable;

public class WtcClientChannel {

    private static final String TAG = WtcLog.TAG(WtcClientChannel.class);

    private static final char PROPERTY_KEY_PREFIX_SYSTEM = '%';
    private static final char PROPERTY_KEY_PREFIX_PRIVATE = '@';
    private static final char PROPERTY_KEY_SUFFIX_NAME = 'N';
    private static final char PROPERTY_KEY_SUFFIX_UNIQUE = 'U';
    private static final char PROPERTY_KEY_SUFFIX_TXABLE = 'T';
    private static final char PROPERTY_KEY_SUFFIX_RXABLE = 'R';
    private static final char PROPERTY_KEY_SUFFIX_SIMPLEX = 'S';
    /**
     * Resolves to "%U", the system property key that carries the unique ID.
     */
    public static final String PROPERTY_KEY_SYSTEM_UNIQUE =
            new StringBuffer().append(PROPERTY_KEY_PREFIX_SYSTEM)
                              .append(PROPERTY_KEY_SUFFIX_UNIQUE)
                              .toString();

    private static final char PROPERTY_KEY_SUFFIX_VOLUME = 'V';
    public static final String PROPERTY_KEY_PRIVATE_VOLUME =
            new StringBuffer().append(PROPERTY_KEY_PREFIX_PRIVATE)
                              .append(PROPERTY_KEY_SUFFIX_VOLUME)
                              .toString();

    /**
     * Set to true to log channel activity as warnings.
     */
    public static boolean VERBOSE_LOG_CHANNEL_ACTIVITY = false;

    protected final WtcClientChannelAction mActive = new WtcClientChannelAction();
    protected final WtcClientChannelAction mPtt    = new WtcClientChannelAction();
    protected final WtcClientChannelAction mMute   = new WtcClientChannelAction();

    private final WtcClientChannelManager mManager;

    private final WtcInt32 mIdSession; // the Wtc wave session channel ID
    private WtcInt16 mFlags;
    private String  mName;

    public WtcClientChannel(WtcClientChannelManager manager,
                            WtcpChannelInfo channelInfo) {
        mManager = manager;
        mIdSession = WtcInt32.valueOf(channelInfo.id, true);
        setFlags(channelInfo.flags);
        mName = channelInfo.name;
        // Until a "%U" property arrives, the name serves as the unique ID and isUnique stays
        // false. A later name change through updateProperties does not update this fallback.
        mIdUnique = mName;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append('{')
          .append("idSession=").append(mIdSession)
          .append(",flags=").append(mFlags)
          .append(",name=").append('"').append(mName).append('"');
        // Action states are shown only when at least one of their values is true, which keeps the
        // output short.
        if (mActive.isAnyTrue()) {
            sb.append(",active=").append(mActive);
        }
        if (mPtt.isAnyTrue()) {
            sb.append(",ptt=").append(mPtt);
        }
        if (mMute.isAnyTrue()) {
            sb.append(",mute=").append(mMute);
        }
        sb.append(",unique=").append(mGotUnique)
          .append(",idUnique=").append('"').append(mIdUnique).append('"')
          .append(",simplex=").append(mSimplex)
          .append(",RXable=").append(mRXable)
          .append(",TXable=").append(mTXable)
          .append(",volume=").append(mVolume)
          .append(",properties=").append(mProperties)
          ;
        sb.append('}');
        return sb.toString();
    }

    public boolean equals(Object that) {
        // Equality depends only on the session channel ID; name, flags and state are ignored.
        return (that != null) &&
               (that instanceof WtcClientChannel) &&
               (getIdSession().value == ((WtcClientChannel)that).getIdSession().value);
    }

    public int hashCode() {
        return getIdSession().value;
    }

    public WtcInt32 getIdSession() {
        return mIdSession;
    }

    private boolean mGotUnique = false;

    private String mIdUnique;

    /**
     * Determines whether or not the channel was given a unique ID.
     * If <tt>true</tt>, a proper unique ID was given.
     * If <tt>false</tt>, the local client will generate a pseudo-unique ID
     * (the name of the channel should be unique within the channel
     * collection).
     * @return <tt>true</tt> if a unique ID was provided, else <tt>false</tt>
     *         if the client has to make it up by other means.
     */
    public boolean isUnique() {
        return mGotUnique;
    }

    /**
     * Gets the properly unique ID, if any.
     * If the channel was given a unique ID,
     * <tt>isUnique()</tt> returns <tt>true</tt>,
     * and the value returned by <tt>getIdUnique()</tt> will also be unique.
     * If the channel was <u>not</u> given a unique ID, then
     * <tt>isUnique()</tt> returns <tt>false</tt>, and the value
     * returned by <tt>getIdUnique()</tt> will be the name of the channel.
     * @see #isUnique()
     * @see #getName()
     * @return a String representation of a proper unique ID if &amp; only
     *         if <tt>isUnique()</tt> returns <tt>true</tt>, else the
     *         same value as returned by <tt>getName()</tt>
     */
    public String getIdUnique() {
        return mIdUnique;
    }

    public int getFlags() {
        return mFlags.value;
    }
    private void setFlags(int flagsIn) {
        mFlags = new WtcInt16(flagsIn);
    }

    public String getName() {
        return mName;
    }

    public boolean isActivated() {
        return mActive.isOn();
    }

    /**
     * Determines whether or not the channel is a named
     * simplex channel.
     * @return <tt>true</tt> if the channel is a named simplex channel,
     *         else <tt>false</tt>.
     */
    public boolean isSimplex() {
        return mSimplex;
    }

    public boolean getRXable() {
        return mRXable;
    }

    public boolean getTXable() {
        return mTXable;
    }

    private boolean mSimplex = false;
    private boolean mRXable = true;
    private boolean mTXable = true;
    private final StereoVolume mVolume = new StereoVolume();

    /**
     * Gets the channel's volume settings.
     * @return the volume settings
     */
    public StereoVolume getVolume() {
        return mVolume;
    }

    /**
     * Sets the channel's volume settings.
     * @param left  the left volume value
     * @param right the right volume value
     * @return the <tt>Integer</tt> request ID, if the request was sent,
     *         else <tt>null</tt>.
     */
    public Integer setVolume(int left, int right) {
        return setVolume(new StereoVolume(left, right));
    }

    /**
     * Sets the channel's volume settings.
     * @param volume  the volume settings, or <tt>null</tt> to mute the volume
     * @return the <tt>Integer</tt> request ID, if the request was sent,
     *         else <tt>null</tt>.
     */
    public Integer setVolume(StereoVolume volume) {
        // A null volume is sent as "0,0", which mutes both sides. mVolume is not changed here; it
        // only changes when the "@V" property comes back through updateProperties.
        if (volume == null) {
            volume = new StereoVolume(0, 0);
        }
        String strVolume = volume.getLeft()
                         + ","
                         + volume.getRight();
        return mManager.setChannelProperty(mIdSession, PROPERTY_KEY_PRIVATE_VOLUME, strVolume);
    }

    /**
     * Sends an activate request for the channel.
     * @param active  the Boolean value indicating if the channel is to be activated
     * @return the <tt>Integer</tt> request ID, if the request was sent,
     *         else <tt>null</tt>.
     */
    public Integer activate(boolean active) {
        return mManager.activate(mIdSession, active);
    }

    public boolean isTalking() {
        return mPtt.isOn();
    }

    /**
     * Sends a PTT request for the channel.
     * @param active  the Boolean value indiciating if the channel is to be talked
     * @return the <tt>Integer</tt> request ID, if the request was sent,
     *         else <tt>null</tt>.
     */
    public Integer talk(boolean active) {
        return mManager.talk(mIdSession, active);
    }

    public boolean isMuted() {
        return mMute.isOn();
    }

    /**
     * Sends a mute request for the channel.
     * @param active  the Boolean value indiciating if the channel is to be muted
     * @return the <tt>Integer</tt> request ID, if the request was sent,
     *         else <tt>null</tt>.
     */
    public Integer mute(boolean active) {
        return mManager.mute(mIdSession, active);
    }

    private final WtcpKeyValueList mProperties = new WtcpKeyValueList();

    protected void updateProperties(WtcpKeyValueList keyValuesIn) {
        for (Enumeration keys = keyValuesIn.keys();
             keys.hasMoreElements();) {
            String key = (String) keys.nextElement();
            String value = keyValuesIn.get(key);
            // The raw value is stored before any parsing, so unknown keys are kept too, and a
            // volume value stays in mProperties even if parsing it below throws.
            mProperties.put(key, value);
            // Keys dispatch on their first character as prefix and second as suffix; later
            // characters are ignored, so "%Nx" sets the name just like "%N". Keys starting with
            // '%' or '@' need at least two characters.
            switch (key.charAt(0)) {
                case PROPERTY_KEY_PREFIX_SYSTEM:
                    switch (key.charAt(1)) {
                        case PROPERTY_KEY_SUFFIX_NAME:
                            mName = value;
                            break;
                        case PROPERTY_KEY_SUFFIX_UNIQUE:
                            // From here on getIdUnique no longer follows the name, and later "%N"
                            // updates leave it alone.
                            mIdUnique = value;
                            mGotUnique = true;
                            break;
                        case PROPERTY_KEY_SUFFIX_SIMPLEX:
                            // Only the exact string "0" clears the flag; any other value sets it.
                            mSimplex = !("0".equals(value));
                            break;
                        case PROPERTY_KEY_SUFFIX_RXABLE:
                            mRXable = !("0".equals(value));
                            break;
                        case PROPERTY_KEY_SUFFIX_TXABLE:
                            mTXable = !("0".equals(value));
                            break;
                    }
                    break;
                case PROPERTY_KEY_PREFIX_PRIVATE:
                    switch (key.charAt(1)) {
                        case PROPERTY_KEY_SUFFIX_VOLUME:
                            {
                                // The value uses the "left,right" form that setVolume sends, e.g.
                                // "30,70" gives left 30 and right 70. A part that is not an
                                // integer makes parseInt throw NumberFormatException, which stops
                                // the remaining keys from being applied.
                                String[] volume = WtcString.split(value, ",", 2);
                                int volumeLeft = Integer.parseInt(volume[0]);
                                int volumeRight = Integer.parseInt(volume[1]);
                                mVolume.set(volumeLeft, volumeRight);
                            }
                            break;
                    }
            }
        }
    }

    protected void updateActivity(int channelFlagsIn,
                                  short endpointCountIn,
                                  WtcpEndpointInfoList endpointsIn) {

        // The count is stored as given and is not derived from the endpoint tables, so it can
        // differ from their sizes.
        setEndpointCount(endpointCountIn);

        setActivityEndpoints(endpointsIn);
    }

    private int mEndpointCount;

    public int getEndpointCount() {
        return mEndpointCount;
    }

    private void setEndpointCount(int endpointCountIn) {
        mEndpointCount = endpointCountIn;
    }

    private final Object mActivitySync = new Object();
    private final Hashtable mEndpointsVisible = new Hashtable();
    private final Hashtable mEndpointsTalking = new Hashtable();

    /**
     * Returns a new list built under the lock, so callers never iterate the live table.
     */
    public WtcpEndpointInfoList getEndpointsVisible() {
        synchronized (mActivitySync) {
            return new WtcpEndpointInfoList(mEndpointsVisible.elements());
        }
    }

    public WtcpEndpointInfoList getEndpointsTalking() {
        synchronized (mActivitySync) {
            return new WtcpEndpointInfoList(mEndpointsTalking.elements());
        }
    }

    public boolean getHasTalkers() {
        synchronized (mActivitySync) {
            return (mEndpointsTalking.size() > 0);
        }
    }

    private void setActivityEndpoints(WtcpEndpointInfoList activityEndpointsIn) {

        if (VERBOSE_LOG_CHANNEL_ACTIVITY) {
            WtcLog.warn(TAG, "setActivityEndpoints(activityEndpoints=" + activityEndpointsIn + ")");
            WtcLog.warn(TAG, "setActivityEndpoints: channel mIdSession=" + mIdSession + ", mName=\"" + mName + "\"");
            WtcLog.warn(TAG, "setActivityEndpoints: BEFORE mEndpointsTalking=" + mEndpointsTalking);
        }

        // This is an incremental update: endpoints absent from the list keep their previous state.
        // An invisible endpoint is dropped from both tables. A visible endpoint that is not
        // speaking is dropped only from the talking table. Because talkers are added only together
        // with visibility and are removed whenever visibility is removed, the talking table stays
        // a subset of the visible table.
        for (int i = 0; i < activityEndpointsIn.size(); ++i) {
            WtcpEndpointInfo endpointInfoIn = activityEndpointsIn.elementAt(i);
            String idEndpoint = endpointInfoIn.getId();
            // The lock is taken once per endpoint, not once for the whole list, so a concurrent
            // reader can see a batch that is only partly applied.
            synchronized (mActivitySync) {
                if (endpointInfoIn.isVisible()) {
                    mEndpointsVisible.put(idEndpoint, endpointInfoIn);
                    if (endpointInfoIn.isSpeaking()) {
                        if (VERBOSE_LOG_CHANNEL_ACTIVITY) {
                            WtcLog.warn(TAG, "setActivityEndpoints: endpointId=" + idEndpoint + " talking; adding to mEndpointsTalking");
                        }
                        mEndpointsTalking.put(idEndpoint, endpointInfoIn);
                    }
                    else {
                        if (VERBOSE_LOG_CHANNEL_ACTIVITY) {
                            WtcLog.warn(TAG, "setActivityEndpoints: endpointId=" + idEndpoint + " not talking; removing from mEndpointsTalking");
                        }
                        mEndpointsTalking.remove(idEndpoint);
                    }
                }
                else {
                    if (VERBOSE_LOG_CHANNEL_ACTIVITY) {
                        WtcLog.warn(TAG, "setActivityEndpoints: endpointId=" + idEndpoint + " not visible; removing from mEndpointsVisible and mEndpointsTalking");
                    }
                    mEndpointsVisible.remove(idEndpoint);
                    mEndpointsTalking.remove(idEndpoint);
                }
            }
        }

        if (VERBOSE_LOG_CHANNEL_ACTIVITY) {
            WtcLog.warn(TAG, "setActivityEndpoints: AFTER mEndpointsTalking=" + mEndpointsTalking);
        }
    }

}
