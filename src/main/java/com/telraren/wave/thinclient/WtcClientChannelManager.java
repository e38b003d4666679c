package com.telraren.wave.thinclient;

import com.telraren.wave.thinclient.logging.WtcLog;
import com.telraren.wave.thinclient.protocol.WtcpConstants;
import com.telraren.wave.thinclient.protocol.headers.WtcpControlHeader;
import com.telraren.wave.thinclient.protocol.types.WtcpChannelActivity;
import com.telraren.wave.thinclient.protocol.types.WtcpChannelIdErrorDictionary;
import com.telraren.wave.thinclient.protocol.types.WtcpChannelIdList;
import com.telraren.wave.thinclient.protocol.types.WtcpChannelInfo;
import com.telraren.wave.thinclient.protocol.types.WtcpChannelInfoList;
import com.telraren.wave.thinclient.protocol.types.WtcpErrorCode;
import com.telraren.wave.thinclient.protocol.types.WtcpKeyValueList;
import com.telraren.wave.thinclient.protocol.types.WtcpStringList;
import com.telraren.wave.thinclient.util.WtcInt32;
import com.telraren.wave.thinclient.util.WtcIntegerObjectMapPlatform;
import com.telraren.wave.thinclient.util.WtcString;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;

/**
 * Tracks every channel this client knows, keyed by WtcInt32.valueOf(id, true), and turns activate,
 * talk and mute requests and their responses into channel state changes and listener callbacks.
 * mChannelsAll is the lock for both collections.
 */
public class WtcClientChannelManager {

    private static final boolean VERBOSE_LOG = false;
    private static final String TAG = WtcLog.TAG(WtcClientChannelManager.class);

    /**
     * Mode values passed as the operation argument of doChannelOperationRequest. Any other int
     * reaches no case there and changes no channel state.
     */
    public static class ChannelOperationType {
        public static final int ON = 1;

        public static final int OFF = 0;

        /**
         * Channels in the list are turned on; all others are turned off.
         */
        public static final int ABSOLUTE = 2;

        /**
         * Values other than the three constants give "{UNKNOWN}" rather than throwing, so log
         * lines can pass any int.
         */
        public static String toString(int operation) {
            String s;
            switch (operation) {
                case OFF: s = "OFF"; break;
                case ON: s = "ON"; break;
                case ABSOLUTE: s = "ABSOLUTE"; break;
                default: s = "{UNKNOWN}"; break;
            }
            return s;
        }
    }

    //@formatter:off
    public static final String[] CHANNEL_PROPERTIES_ALL = {
        "*"
    };
    //@formatter:on

    /**
     * Whether channels are automatically muted once they are activated or
     * added by a configuration change.
     */
    public boolean AUTO_MUTE_CHANNELS = false;

    private final WtcClient mClient;
    /**
     * Keys are always WtcInt32.valueOf(id, true). A lookup built any other way may miss, so
     * convert through the same call.
     */
    private final Hashtable mChannelsAll;
    /**
     * Guarded by the mChannelsAll lock. It lists the channels whose talk is onning or on. A talk
     * request clears and rebuilds it, and responses, deactivation and removal take channels out of
     * it.
     */
    private final WtcpChannelIdList mChannelsPttOningOrOn;

    /**
     * A null channel list gives an empty manager. If two entries share an id, the later one
     * replaces the earlier in mChannelsAll.
     */
    public WtcClientChannelManager(final WtcClient client, WtcpChannelInfoList channels) {
        if (client == null) {
            throw new IllegalArgumentException("client cannot be null");
        }
        mClient = client;
        mChannelsAll = new Hashtable();
        mChannelsPttOningOrOn = new WtcpChannelIdList();

        if (channels != null) {
            Enumeration e = channels.elements();
            while (e.hasMoreElements()) {
                WtcpChannelInfo channelInfo = (WtcpChannelInfo)e.nextElement();
                WtcClientChannel channel = new WtcClientChannel(this, channelInfo);

                // Uses the same key form as getChannel(int) and onConfigChange, so later lookups
                // and removals find this entry.
                mChannelsAll.put(WtcInt32.valueOf(channelInfo.id, true), channel);
            }
        }
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append('{');
        // getChannels only locks while it creates the enumeration. Holding the lock here keeps the
        // size and the listed channels from one consistent view. The lock is reentrant, so the
        // nested call is fine.
        synchronized (mChannelsAll) {
            sb.append("mChannelsAll(").append(mChannelsAll.size()).append(")=");
            Enumeration channels = getChannels();
            sb.append('[');
            while (channels.hasMoreElements()) {
                sb.append(channels.nextElement());
                if (channels.hasMoreElements()) {
                    sb.append(", ");
                }
            }
            sb.append(']');
        }
        sb.append('}');
        return sb.toString();
    }

    /**
     * Returns list of channels (WtcClientChannel) known by WtcClientChannelManager.
     * @return enumeration of channels
     */
    public Enumeration getChannels() {
        // The enumeration reads the live table after the lock is released. Callers that need a
        // stable view must hold mChannelsAll themselves while iterating.
        synchronized (mChannelsAll) {
            return mChannelsAll.elements();
        }
    }

    /**
     * Returns a value indicating whether or not talk is being turned on or is
     * on for at least one channel.
     * 
     * @return
     *     true if talk is onning or on for any channel; otherwise, false
     */
    public boolean isTalkingOnAnyChannel() {
        synchronized (mChannelsAll) {
            // Counts onning as well as on, so this turns true as soon as a talk request is built,
            // before any response arrives.
            return mChannelsPttOningOrOn.size() > 0;
        }
    }

    public WtcpChannelIdList getChannelIds() {
        synchronized (mChannelsAll) {
            WtcpChannelIdList channelIds = new WtcpChannelIdList();
            Enumeration channels = mChannelsAll.elements();
            while (channels.hasMoreElements()) {
                // Ids come from getIdSession, not from the map keys.
                channelIds.addElement(((WtcClientChannel)channels.nextElement()).getIdSession());
            }
            return channelIds;
        }
    }

    public WtcClientChannel getChannel(int channelId) {
        // Converts with the same flag used for the map keys.
        return getChannel(WtcInt32.valueOf(channelId, true));
    }

    public WtcClientChannel getChannel(WtcInt32 channelId) {
        synchronized (mChannelsAll) {
            return (WtcClientChannel)mChannelsAll.get(channelId);
        }
    }

    /**
     * Returns channel that matches specified channel name.
     * 
     * @param channelName
     *     name of channel, which should be unique since this method uses
     *     equalsIgnoreCase comparison of channel names
     *
     * @return channel
     *
     * @throws NoSuchElementException
     *     no matching channel by specified name was found
     */
    public WtcClientChannel getChannel(String channelName) throws NoSuchElementException {
        // When names collide, the match is whichever the Hashtable enumerates first, and that
        // order is unspecified.
        synchronized (mChannelsAll) {
            Enumeration channels = mChannelsAll.elements();
            while (channels.hasMoreElements()) {
                WtcClientChannel channel = (WtcClientChannel)channels.nextElement();
                if (channel.getName().equalsIgnoreCase(channelName)) {
                    return channel;
                }
            }
        }
        // Thrown rather than returning null, including when channelName is null, because
        // equalsIgnoreCase(null) is false.
        throw new NoSuchElementException();
    }

    private WtcpChannelIdList createChannelIdList(WtcInt32 channelId) {
        WtcpChannelIdList list = new WtcpChannelIdList();
        list.addElement(channelId);
        return list;
    }

    /**
     * Activates or deactivates specified channel.
     * 
     * @param channelId
     *     channel id
     * @param activate
     *     activation flag (on or off)
     * 
     * @return
     *     transaction id
     */
    public Integer activate(int channelId, boolean activate) {
        // true maps to ON and false to OFF. The same mapping is used by every boolean overload of
        // activate, talk and mute.
        return activate(WtcInt32.valueOf(channelId, true), activate ? ChannelOperationType.ON : ChannelOperationType.OFF);
    }

    /**
     * Activates or deactivates specified channel according to channel
     * activation mode: absolute, off, on.
     * 
     * @param channelId
     *     channel id
     * @param channelActivationMode
     *     channel activation mode, one of: absolute, off, on.
     * 
     * @return
     *     transaction id
     */
    public Integer activate(int channelId, int channelActivationMode) {
        return activate(WtcInt32.valueOf(channelId, true), channelActivationMode);
    }

    /**
     * Activates or deactivates specified channel.
     * 
     * @param channelId
     *     channel id
     * @param activate
     *     activation flag (on or off)
     * 
     * @return
     *     transaction id
     */
    public Integer activate(WtcInt32 channelId, boolean activate) {
        return activate(channelId, activate ? ChannelOperationType.ON : ChannelOperationType.OFF);
    }

    /**
     * Activates or deactivates specified channel according to channel
     * activation mode: absolute, off, on.
     * 
     * @param channelId
     *     channel id
     * @param channelActivationMode
     *     channel activation mode, one of: absolute, off, on.
     * 
     * @return
     *     transaction id
     */
    public Integer activate(WtcInt32 channelId, int channelActivationMode) {
        return activate(createChannelIdList(channelId), channelActivationMode);
    }

    /**
     * Activates or deactivates specified list of channels; other channels
     * that are active stay active.
     * 
     * @param channelIds
     *     list of channels; when deactivating, specify null or an empty list
     *     to deactivate all channels.
     * @param activate
     *     activation flag (on or off)
     * 
     * @return
     *     transaction id of activation operation
     */
    public Integer activate(WtcpChannelIdList channelIds, boolean activate) {
        return activate(channelIds, activate ? ChannelOperationType.ON : ChannelOperationType.OFF);
    }

    /**
     * Activates or deactivates specified list of channels according to
     * channel activation mode: absolute, off, on. If channel activation
     * mode is absolute, all channels that are not specified in list will
     * be deactivated.
     * 
     * @param channelIds
     *     list of channels; when deactivating, specify null or an empty list
     *     to deactivate all channels.
     * @param channelActivationMode
     *     channel activation mode, one of: absolute, off, on.
     * 
     * @return
     *     transaction id of activation operation
     */
    public Integer activate(WtcpChannelIdList channelIds, int channelActivationMode) {
        // Talk and mute pass ChannelPushToTalk and ChannelMute; doChannelOperationRequest and
        // onChannelOperation switch on these three op codes.
        return doChannelOperationRequest(channelIds, WtcpConstants.WtcpOpCode.ChannelSetActive, channelActivationMode);
    }

    /**
     * Sets talk on or off for specified channel.
     * 
     * @param channelId
     *     channel id
     * @param talkOn
     *     talk on or off flag
     * 
     * @return
     *     transaction id of talk operation
     */
    public Integer talk(int channelId, boolean talkOn) {
        return talk(WtcInt32.valueOf(channelId, true), talkOn ? ChannelOperationType.ON : ChannelOperationType.OFF);
    }

    /**
     * Sets talk on or off for specified channel according to channel
     * activation mode: off, on, absolute.
     * 
     * @param channelId
     *     channel id
     * @param channelActivationMode
     *     channel activation mode, one of: off, on, absolute
     * 
     * @return
     *     transaction id of talk operation
     */
    public Integer talk(int channelId, int channelActivationMode) {
        return talk(WtcInt32.valueOf(channelId, true), channelActivationMode);
    }

    /**
     * Sets talk on or off for specified channel.
     * 
     * @param channelId
     *     channel id
     * @param talkOn
     *     talk on or off flag
     * 
     * @return
     *     transaction id of talk operation
     */
    public Integer talk(WtcInt32 channelId, boolean talkOn) {
        return talk(channelId, talkOn ? ChannelOperationType.ON : ChannelOperationType.OFF);
    }

    /**
     * Sets talk on or off for specified channel according to channel
     * activation mode: off, on, absolute.
     * 
     * @param channelId
     *     channel id
     * @param channelActivationMode
     *     channel activation mode, one of: off, on, absolute
     * 
     * @return
     *     transaction id of talk operation
     */
    public Integer talk(WtcInt32 channelId, int channelActivationMode) {
        return talk(createChannelIdList(channelId), channelActivationMode);
    }

    /**
     * Turns talk on or off for list of specified channels; other channels
     * that are talking keep talking.
     * 
     * @param channelIds
     *     list of channels; when turning talk off, specify null or an empty
     *     list to clear talk on all channels
     * @param talkOn
     *     talk on or off flag
     * 
     * @return
     *     transaction id of talk operation
     */
    public Integer talk(WtcpChannelIdList channelIds, boolean talkOn) {
        return talk(channelIds, talkOn ? ChannelOperationType.ON : ChannelOperationType.OFF);
    }

    /**
     * Turns talk on or off for list of specified channels according to
     * channel activation mode. If channel activation mode is absolute, talk
     * is turned off on all channels that are not specified in list.
     * 
     * @param channelIds
     *     list of channels; when turning talk off, specify null or an empty
     *     list to clear talk on all channels
     * @param channelActivationMode
     *     channel activation mode, one of: off, on, absolute
     * 
     * @return
     *     transaction id of talk operation
     */
    public Integer talk(WtcpChannelIdList channelIds, int channelActivationMode) {
        return doChannelOperationRequest(channelIds, WtcpConstants.WtcpOpCode.ChannelPushToTalk, channelActivationMode);
    }

    /**
     * Sets mute on or off for specified channel.
     * 
     * @param channelId
     *     channel id
     * @param mute
     *     mute on or off
     * 
     * @return
     *     transaction id of mute operation
     */
    public Integer mute(int channelId, boolean mute) {
        return mute(WtcInt32.valueOf(channelId, true), mute ? ChannelOperationType.ON : ChannelOperationType.OFF);
    }

    /**
     * Sets mute on or off for specified channel.
     * 
     * @param channelId
     *     channel id
     * @param channelActivationMode
     *     channel activation mode, one of: absolute, off, on.
     * 
     * @return
     *     transaction id of mute operation
     */
    public Integer mute(int channelId, int channelActivationMode) {
        return mute(WtcInt32.valueOf(channelId, true), channelActivationMode);
    }

    /**
     * Sets mute on or off for specified channel.
     * 
     * @param channelId
     *     channel id
     * @param mute
     *     mute on or off flag
     * 
     * @return
     *     transaction id of mute operation
     */
    public Integer mute(WtcInt32 channelId, boolean mute) {
        return mute(channelId, mute ? ChannelOperationType.ON : ChannelOperationType.OFF);
    }

    /**
     * Sets mute on or off for specified channel according to channel
     * activation mode: absolute, off, on.
     * 
     * @param channelId
     *     channel id
     * @param channelActivationMode
     *     channel activation mode, one of: absolute, off, on.
     * 
     * @return
     *     transaction id
     */
    public Integer mute(WtcInt32 channelId, int channelActivationMode) {
        return mute(createChannelIdList(channelId), channelActivationMode);
    }

    /**
     * Turns mute on or off for list of specified channels; other channels
     * that are muted stay muted.
     * 
     * @param channelIds
     *     list of channels; when turning mute off, specify null or an empty
     *     list to clear mute on all channels
     * @param mute
     *     mute on or off flag
     * 
     * @return
     *     transaction id of mute operation
     */
    public Integer mute(WtcpChannelIdList channelIds, boolean mute) {
        return mute(channelIds, mute ? ChannelOperationType.ON : ChannelOperationType.OFF);
    }

    /**
     * Sets mute on or off for list of specified channels according to
     * channel activation mode: absolute, off, on.
     * 
     * @param channelIds
     *     list of channel ids
     * @param channelActivationMode
     *     channel activation mode, one of: absolute, off, on.
     * 
     * @return
     *     transaction id
     */
    public Integer mute(WtcpChannelIdList channelIds, int channelActivationMode) {
        return doChannelOperationRequest(channelIds, WtcpConstants.WtcpOpCode.ChannelMute, channelActivationMode);
    }

    /**
     * Builds one request naming every channel that should end up in the given state, not just the
     * ones that change. For example, if channels 1 and 2 are on and OFF is asked for 2, the
     * request holds only 1. The whole pass, including the mClient call, runs under the
     * mChannelsAll lock.
     */
    protected Integer doChannelOperationRequest(WtcpChannelIdList channelIds, int opCode, int operation) {
        Integer transactionId = null;
        try {
            WtcLog.debug(TAG, "+doChannelOperationRequest(" + channelIds + ", " + WtcpConstants.WtcpOpCode.toString(opCode) + ", " + ChannelOperationType.toString(operation) + ")");
            synchronized (mChannelsAll) {
                // Null is treated exactly like an empty list. For OFF that means every channel,
                // for ON it means none, and for ABSOLUTE it turns every channel offing.
                if (channelIds == null) {
                    channelIds = new WtcpChannelIdList();
                }

                switch (opCode) {
                    case WtcpConstants.WtcpOpCode.ChannelPushToTalk: // talk
                        // Cleared before the loop so that the list afterwards matches exactly the
                        // channels put into this talk request.
                        mChannelsPttOningOrOn.removeAllElements();
                        break;
                }

                // Channels set offing are deliberately left out of this list. Their removal is
                // confirmed later when the response has no mapping for them.
                WtcpChannelIdList channelsRequest = new WtcpChannelIdList();
                Enumeration it = mChannelsAll.elements();
                while (it.hasMoreElements()) {
                    WtcClientChannel channel = (WtcClientChannel)it.nextElement();

                    WtcInt32 channelId = channel.getIdSession();
                    switch (opCode) {
                        //@formatter:off
                        case WtcpConstants.WtcpOpCode.ChannelSetActive: // activate
                            switch (operation) {
                                case ChannelOperationType.OFF:
                                    // Turn off channels specified (all if none); keep the rest that are on
                                    if (channelIds.size() == 0 || channelIds.contains(channelId)) {
                                        channel.mActive.setOffing();
                                    } else if (channel.mActive.isOningOrOn() && !channel.mActive.isOffing()) {
                                        // Channels already onning or on, and not being turned off,
                                        // are sent again so the full-set request does not drop
                                        // them.
                                        channelsRequest.addElement(channelId);
                                    }
                                    break;

                                case ChannelOperationType.ON:
                                    // Unlike OFF, an empty list here turns nothing on and only
                                    // re-sends the channels that are already onning or on.
                                    if (channelIds.contains(channelId)) {
                                        channel.mActive.setOning();
                                        channelsRequest.addElement(channelId);
                                    } else if (channel.mActive.isOningOrOn() && !channel.mActive.isOffing()) {
                                        channelsRequest.addElement(channelId);
                                    }
                                    break;

                                case ChannelOperationType.ABSOLUTE:
                                    // Set these channels on, and set the rest offing
                                    if (channelIds.contains(channelId)) {
                                        channel.mActive.setOning();
                                        channelsRequest.addElement(channelId);
                                    } else {
                                        // ABSOLUTE never re-sends unlisted channels, even when
                                        // they are on.
                                        channel.mActive.setOffing();
                                    }
                                    break;
                            }
                            break;

                        case WtcpConstants.WtcpOpCode.ChannelPushToTalk: // talk
                            switch (operation) {
                                case ChannelOperationType.OFF:
                                    // Stop talking on channels specified (all if none); keep the rest that are onning or talking
                                    if (channelIds.size() == 0 || channelIds.contains(channelId)) {
                                        channel.mPtt.setOffing();
                                    } else if (channel.mPtt.isOningOrOn() && !channel.mPtt.isOffing()) {
                                        channelsRequest.addElement(channelId);
                                        // Channels kept talking are re-recorded because the list
                                        // was cleared above.
                                        mChannelsPttOningOrOn.addElement(channelId);
                                    }
                                    break;

                                case ChannelOperationType.ON:
                                    if (channelIds.contains(channelId)) {
                                        channel.mPtt.setOning();
                                        channelsRequest.addElement(channelId);
                                        mChannelsPttOningOrOn.addElement(channelId);
                                    } else if (channel.mPtt.isOningOrOn() && !channel.mPtt.isOffing()) {
                                        channelsRequest.addElement(channelId);
                                        mChannelsPttOningOrOn.addElement(channelId);
                                    }
                                    break;

                                case ChannelOperationType.ABSOLUTE:
                                    // Set these channels on, and set the rest offing
                                    if (channelIds.contains(channelId)) {
                                        channel.mPtt.setOning();
                                        channelsRequest.addElement(channelId);
                                        mChannelsPttOningOrOn.addElement(channelId);
                                    } else {
                                        // Not added to mChannelsPttOningOrOn, so a later OK for
                                        // this channel is forced back to offing in
                                        // onChannelOperation.
                                        channel.mPtt.setOffing();
                                    }
                                    break;
                            }
                            break;

                        case WtcpConstants.WtcpOpCode.ChannelMute: // mute
                            switch (operation) {
                                case ChannelOperationType.OFF:
                                    // Unmute channels specified (all if none); keep the rest that are muted
                                    if (channelIds.size() == 0 || channelIds.contains(channelId)) {
                                        channel.mMute.setOffing();
                                    } else if (channel.mMute.isOningOrOn() && !channel.mMute.isOffing()) {
                                        channelsRequest.addElement(channelId);
                                    }
                                    break;

                                case ChannelOperationType.ON:
                                    if (channelIds.contains(channelId)) {
                                        channel.mMute.setOning();
                                        channelsRequest.addElement(channelId);
                                    } else if (channel.mMute.isOningOrOn() && !channel.mMute.isOffing()) {
                                        channelsRequest.addElement(channelId);
                                    }
                                    break;

                                case ChannelOperationType.ABSOLUTE:
                                    // Set these channels on, and set the rest offing
                                    if (channelIds.contains(channelId)) {
                                        channel.mMute.setOning();
                                        channelsRequest.addElement(channelId);
                                    } else {
                                        channel.mMute.setOffing();
                                    }
                                    break;
                            }
                            break;
                        //@formatter:on
                    }
                }

                // With any other opCode no request is sent and null is returned. An unrecognised
                // operation still sends an empty request for a known opCode.
                switch (opCode) {
                    case WtcpConstants.WtcpOpCode.ChannelSetActive:
                        transactionId = mClient.channelsSetActive(channelsRequest);
                        break;

                    case WtcpConstants.WtcpOpCode.ChannelPushToTalk:
                        transactionId = mClient.channelsPushToTalk(channelsRequest);
                        break;

                    case WtcpConstants.WtcpOpCode.ChannelMute:
                        transactionId = mClient.channelsMute(channelsRequest);
                        break;
                }

            }
        } finally {
            // Logs the empty list if null was passed in.
            WtcLog.debug(TAG, "-doChannelOperationRequest(" + channelIds + ", " + WtcpConstants.WtcpOpCode.toString(opCode) + ", " + ChannelOperationType.toString(operation) + ")");
        }

        return transactionId;
    }

    /**
     * Generic channel operation handler.
     * 
     * @param client
     * @param listener
     * @param controlHeader
     * @param channelIdErrors
     * 
     * @return map of new op code transaction ids, or null if no new operations are required
     */
    protected WtcIntegerObjectMapPlatform onChannelOperation(WtcClient client, WtcClientListener listener, WtcpControlHeader controlHeader, WtcpChannelIdErrorDictionary channelIdErrors) {
        // Applies a response to every known channel. channelIdErrors must not be null, since it is
        // read for each channel. A channel with an OK entry is turned on, a channel with a non-OK
        // entry is turned off and the error is reported, and a channel with no entry is turned off
        // only if it was offing or the message is unsolicited. Returns the transaction ids of
        // follow-up requests keyed by opCode, or null when there are none.
        WtcIntegerObjectMapPlatform allAutoOpTransactionIds = null;

        try {
            WtcLog.debug(TAG, "+onChannelOperation: controlHeader=" + controlHeader + ", channelIdErrors=" + channelIdErrors);
            WtcIntegerObjectMapPlatform allAutoOpChannelIds = new WtcIntegerObjectMapPlatform();

            synchronized (mChannelsAll) {
                int transactionId = controlHeader.transactionId;
                int opCode = controlHeader.getOpCode();

                int opType = controlHeader.getOpType();

                boolean unsolicited = controlHeader.isUnsolicited();
                if (unsolicited) {
                    WtcLog.info(TAG, "RX UNSOLICITED " + WtcpConstants.WtcpOpCode.toString(opCode));
                }

                // Read once, so one response is handled with a single setting even if the public
                // field changes meanwhile.
                boolean autoMuteChannels = AUTO_MUTE_CHANNELS;

                Enumeration it = mChannelsAll.elements();
                while (it.hasMoreElements()) {
                    WtcClientChannel channel = (WtcClientChannel)it.nextElement();

                    WtcInt32 channelId = channel.getIdSession();
                    boolean errorMappingExists;
                    WtcpErrorCode errorCode = channelIdErrors.get(channelId);
                    errorMappingExists = errorCode != null;

                    if (errorMappingExists) {
                        //@formatter:off
                        if (errorCode.isOK()) {
                            switch (opCode) {
                                case WtcpConstants.WtcpOpCode.ChannelSetActive: {
                                    if (autoMuteChannels) {
                                        // Queue channel for an automatic mute request
                                        WtcpChannelIdList autoOpChannelIds = (WtcpChannelIdList)allAutoOpChannelIds.get(WtcpConstants.WtcpOpCode.ChannelMute);
                                        if (autoOpChannelIds == null) {
                                            autoOpChannelIds = new WtcpChannelIdList();
                                        }
                                        autoOpChannelIds.addElement(channelId);
                                        allAutoOpChannelIds.put(WtcpConstants.WtcpOpCode.ChannelMute, autoOpChannelIds);
                                    }

                                    // Turn on channel active status
                                    boolean wasOn = channel.mActive.setOn(true);
                                    if (!wasOn && listener != null) {
                                        listener.onChannelActivated(client, opType, transactionId, channel);
                                    }
                                    break;
                                }
                                case WtcpConstants.WtcpOpCode.ChannelPushToTalk: {
                                    boolean wasOn = channel.mPtt.setOn(true);
                                    // Read after setOn, but setOn does not change this list.
                                    boolean channelIsOnning = mChannelsPttOningOrOn.contains(channelId);
                                    if (!wasOn) {
                                        // Only report talk started if talk was last requested for this channel; otherwise force it off
                                        if (channelIsOnning) {
                                            if (listener != null) {
                                                listener.onChannelTalkStarted(client, opType, transactionId, channel);
                                            }
                                        } else {
                                            WtcLog.info(TAG, "channel " + channelId + " is neither on nor onning, forcing offing");
                                            // setOn(true) already ran, so the state is moved to
                                            // offing. The next talk response without a mapping for
                                            // this channel then turns it fully off.
                                            channel.mPtt.setOffing();
                                        }
                                    }
                                    break;
                                }
                                case WtcpConstants.WtcpOpCode.ChannelMute: {
                                    boolean wasOn = channel.mMute.setOn(true);
                                    if (!wasOn && listener != null) {
                                        listener.onChannelMuteOn(client, opType, transactionId, channel);
                                    }
                                    break;
                                }
                            }
                        } else {
                            // Same value as opCode above.
                            switch (controlHeader.getOpCode()) {
                                case WtcpConstants.WtcpOpCode.ChannelSetActive: {
                                    // Losing activation also ends any talk tracked for the
                                    // channel, so isTalkingOnAnyChannel stops counting it.
                                    mChannelsPttOningOrOn.removeElement(channelId);
                                    channel.mActive.setOn(false);
                                    if (listener != null) {
                                        listener.onChannelDeactivated(client, opType, transactionId, channel, errorCode);
                                    }
                                    break;
                                }
                                case WtcpConstants.WtcpOpCode.ChannelPushToTalk: {
                                    mChannelsPttOningOrOn.removeElement(channelId);
                                    channel.mPtt.setOn(false);
                                    if (listener != null) {
                                        listener.onChannelTalkStopped(client, opType, transactionId, channel, errorCode);
                                    }
                                    break;
                                }
                                case WtcpConstants.WtcpOpCode.ChannelMute: {
                                    // A mute error leaves the talk tracking alone.
                                    channel.mMute.setOn(false);
                                    if (listener != null) {
                                        listener.onChannelMuteOff(client, opType, transactionId, channel, errorCode);
                                    }
                                    break;
                                }
                            }
                        }
                        //@formatter:on
                    } else {
                        // Error mapping did not exist for this channel..
                        //@formatter:off
                        switch (opCode) {
                            case WtcpConstants.WtcpOpCode.ChannelSetActive: {
                                // Without an entry, a channel counts as off only if this client
                                // asked for it to go off or the server pushed the change. Channels
                                // that were simply not part of the operation are left as they are.
                                if (channel.mActive.isOffing() || unsolicited) {
                                    channel.mActive.setOn(false);
                                    mChannelsPttOningOrOn.removeElement(channelId);
                                    if (listener != null) {
                                        // Reported with OK because this is a normal turn-off, not
                                        // a failure.
                                        listener.onChannelDeactivated(client, opType, transactionId, channel, WtcpErrorCode.OK);
                                    }
                                }
                                break;
                            }
                            case WtcpConstants.WtcpOpCode.ChannelPushToTalk: {
                                if (channel.mPtt.isOffing() || unsolicited) {
                                    channel.mPtt.setOn(false);
                                    mChannelsPttOningOrOn.removeElement(channelId);
                                    if (listener != null) {
                                        listener.onChannelTalkStopped(client, opType, transactionId, channel, WtcpErrorCode.OK);
                                    }
                                }
                                break;
                            }
                            case WtcpConstants.WtcpOpCode.ChannelMute: {
                                if (channel.mMute.isOffing() || unsolicited) {
                                    channel.mMute.setOn(false);
                                    if (listener != null) {
                                        listener.onChannelMuteOff(client, opType, transactionId, channel, WtcpErrorCode.OK);
                                    }
                                }
                                break;
                            }
                        }
                        //@formatter:on
                    }
                }
            }

            // Runs after the lock is released. doChannelOperationRequest takes mChannelsAll again
            // for each follow-up request.
            if (allAutoOpChannelIds.size() > 0) {
                allAutoOpTransactionIds = new WtcIntegerObjectMapPlatform();

                Enumeration autoOpCodes = allAutoOpChannelIds.keys();
                while (autoOpCodes.hasMoreElements()) {
                    int autoOpCode = ((Integer)autoOpCodes.nextElement()).intValue();
                    WtcpChannelIdList channelIds = (WtcpChannelIdList)allAutoOpChannelIds.get(autoOpCode);
                    //@formatter:off
                    switch (autoOpCode) {
                        case WtcpConstants.WtcpOpCode.ChannelMute: {
                            // Uses ON, so channels that are already muted stay muted and only the
                            // newly activated ones are added.
                            Integer transactionId = doChannelOperationRequest(channelIds, autoOpCode, ChannelOperationType.ON);
                            allAutoOpTransactionIds.put(autoOpCode, transactionId);
                            break;
                        }
                    }
                    //@formatter:on
                }
            }

        } finally {
            WtcLog.debug(TAG, "-onChannelOperation: controlHeader=" + controlHeader + ", channelIdErrors=" + channelIdErrors);
        }

        // Null when no follow-up request was queued, and also when AUTO_MUTE_CHANNELS is false.
        return allAutoOpTransactionIds;
    }

    /**
     * Retrieves channel property by key.
     * 
     * @param channelId
     *     id of channel to query
     * @param key
     *     property key
     * 
     * @return
     *     transaction id
     */
    public Integer getChannelProperty(WtcInt32 channelId, String key) {
        // A null or empty key becomes null, which getChannelProperties turns into a request for
        // all properties.
        return getChannelProperties(channelId, WtcString.isNullOrEmpty(key) ? null : new String[] {
                key
        });
    }

    /**
     * Retrieves channel properties by key.
     * 
     * @param channelId
     *     id of channel to query
     * @param keys
     *     property keys; null retrieves all properties
     * 
     * @return
     *     transaction id
     */
    public Integer getChannelProperties(WtcInt32 channelId, String[] keys) {
        // CHANNEL_PROPERTIES_ALL holds the single key "*" used for every property.
        String[] all = (keys == null) ? CHANNEL_PROPERTIES_ALL : keys;
        return getChannelProperties(channelId, new WtcpStringList(all));
    }

    public Integer getChannelProperties(WtcInt32 channelId, WtcpStringList keys) {
        return mClient.channelPropertiesGet(channelId, keys);
    }

    public Integer setChannelProperty(WtcInt32 channelId, String key, String value) {
        if (WtcString.isNullOrEmpty(key)) {
            // Only the key is required. A missing value is sent as an empty string.
            throw new IllegalArgumentException("key cannot be null or empty");
        }
        if (WtcString.isNullOrEmpty(value)) {
            value = "";
        }

        WtcpKeyValueList properties = new WtcpKeyValueList();
        properties.put(key, value);

        return setChannelProperties(channelId, properties);
    }

    public Integer setChannelProperties(WtcInt32 channelId, WtcpKeyValueList properties) {
        return mClient.channelPropertiesSet(channelId, properties);
    }

    /**
     * Handler for notification that GET channel properties succeeded.
     * 
     * @param client
     * @param listener
     * @param controlHeader
     * @param channelId
     * @param keyValues
     */
    public void onChannelPropertiesGet(WtcClient client, WtcClientListener listener, WtcpControlHeader controlHeader, int channelId, WtcpKeyValueList keyValues) {
        WtcLog.debug(TAG, "onChannelPropertiesGet: controlHeader=" + controlHeader + ", channelId=" + channelId + ", keyValues=" + keyValues);
        // Responses for unknown channel ids are dropped without any callback.
        WtcClientChannel channel = getChannel(channelId);
        if (channel != null) {
            channel.updateProperties(keyValues);
            WtcLog.info(TAG, "onChannelPropertiesGet: " + this);
            if (listener != null) {
                listener.onChannelPropertiesGet(client, controlHeader.getOpType(), controlHeader.transactionId, channel, keyValues);
            }
        }
    }

    /**
     * Handler for notification that GET channel properties failed.
     * 
     * @param client
     * @param listener
     * @param controlHeader
     * @param channelId
     * @param errorCode
     */
    public void onChannelPropertiesGet(WtcClient client, WtcClientListener listener, WtcpControlHeader controlHeader, int channelId, WtcpErrorCode errorCode) {
        WtcLog.debug(TAG, "onChannelPropertiesGetError: channelId=" + channelId + ", errorCode=" + errorCode);
        // The channel may be null here, and the listener is still called with it.
        WtcClientChannel channel = getChannel(channelId);
        if (listener != null) {
            listener.onChannelPropertiesGetError(client, controlHeader.getOpType(), controlHeader.transactionId, channel, errorCode);
        }
    }

    /**
     * Handler for channel properties SET operation notification.
     * 
     * @param client
     * @param listener
     * @param controlHeader
     * @param channelId
     * @param errorCode
     */
    public void onChannelPropertiesSet(WtcClient client, WtcClientListener listener, WtcpControlHeader controlHeader, int channelId, WtcpErrorCode errorCode) {
        WtcLog.debug(TAG, "onChannelPropertiesSet: channelId=" + channelId + ", errorCode=" + errorCode);
        // The channel may be null here, and the listener is still called with it.
        WtcClientChannel channel = getChannel(channelId);
        if (listener != null) {
            listener.onChannelPropertiesSet(client, controlHeader.getOpType(), controlHeader.transactionId, channel, errorCode);
        }
    }

    /**
     * Handler for channel activity notification.
     * 
     * @param client
     * @param listener
     * @param controlHeader
     * @param channelActivity
     */
    public void onChannelActivity(WtcClient client, WtcClientListener listener, WtcpControlHeader controlHeader, WtcpChannelActivity channelActivity) {
        int channelId = channelActivity.channelId;
        WtcClientChannel channel = getChannel(channelId);
        // Activity for a channel that is not (or no longer) known is ignored.
        if (channel == null) {
            return;
        }
        channel.updateActivity(channelActivity.channelFlags, channelActivity.endpointCount, channelActivity.activityEndpoints);

        if (listener != null) {
            // The first overload returns whether it handled the activity. On false the call falls
            // back to the overload that takes the flags and endpoints.
            if (!listener.onChannelActivity(client, controlHeader.getOpType(), controlHeader.transactionId, channel, channelActivity)) {
                // Not handled; fall back to the callback taking flags and endpoints
                listener.onChannelActivity(client, controlHeader.getOpType(), controlHeader.transactionId, channel, channelActivity.channelFlags, channelActivity.activityEndpoints);
            }
        }
    }

    /**
     * Handler for channel activity error notification.
     * 
     * @param client
     * @param listener
     * @param controlHeader
     * @param errorCode
     */
    public void onChannelActivity(WtcClient client, WtcClientListener listener, WtcpControlHeader controlHeader, WtcpErrorCode errorCode) {
        WtcLog.debug(TAG, "onChannelActivity: controlHeader=" + controlHeader + ", errorCode=" + errorCode);
        if (listener != null) {
            listener.onChannelActivityError(client, controlHeader.getOpType(), controlHeader.transactionId, errorCode);
        }
    }

    /**
     * Handler for configuration change notification.
     * 
     * @param client
     * @param listener
     * @param controlHeader
     * @param reconnect
     * @param changeType
     * @param channelId
     * @param profileName
     * @param phoneLines
     */
    public void onConfigChange(WtcClient client, WtcClientListener listener, WtcpControlHeader controlHeader, boolean reconnect, int changeType, int channelId, String profileName, WtcpStringList phoneLines) {
        WtcLog.debug(TAG, "onConfigChange(..., " + controlHeader + ", reconnect=" + reconnect + ", changeType=" + WtcpConstants.WtcpConfigChange.toString(changeType) + ", channelId=" + channelId + ", profileName=" + WtcString.quote(profileName) + ", phoneLines=" + phoneLines + ')');

        WtcInt32 channelKey = WtcInt32.valueOf(channelId, true);

        //@formatter:off
        switch (changeType) {
            case WtcpConstants.WtcpConfigChange.ChannelAdded: {
                // The name and the 0 are placeholders until the channel properties are fetched.
                // getChannel(String) matches this name until then.
                String channelName = "channelId" + channelId;
                WtcpChannelInfo channelInfo = new WtcpChannelInfo(channelId, 0, channelName);
                WtcClientChannel channel = new WtcClientChannel(this, channelInfo);
                synchronized (mChannelsAll) {
                    // A channel added with an existing id replaces the old entry.
                    mChannelsAll.put(channelKey, channel);
                }
                // Applied once the new channel is in mChannelsAll, so the mute request includes it.
                if (AUTO_MUTE_CHANNELS) {
                    channel.mute(true);
                }
                break;
            }
            case WtcpConstants.WtcpConfigChange.ChannelRemoved: {
                synchronized (mChannelsAll) {
                    mChannelsAll.remove(channelKey);
                    // Also drops the channel from talk tracking, so isTalkingOnAnyChannel does not
                    // count a channel that is gone.
                    mChannelsPttOningOrOn.removeElement(channelKey);
                }
                break;
            }
        }
        //@formatter:on

        WtcLog.info(TAG, "onConfigChange: " + this);

        // Called for every changeType, including ones that leave mChannelsAll unchanged.
        if (listener != null) {
            listener.onConfigChange(client, controlHeader.getOpType(), controlHeader.transactionId, reconnect, changeType, channelId, profileName, phoneLines);
        }
    }
}
