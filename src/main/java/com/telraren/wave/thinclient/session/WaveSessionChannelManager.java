/*
 * Keeps one Wave session's channel bookkeeping in step with the stored preferences: a sorted list
 * of the channel infos that the client channel manager can resolve, a list of preferred channel
 * ids, a map of channels confirmed as activated, and a cached ready flag. The constructor
 * reconciles the server's channel list with the stored preferences and then picks a selected
 * channel. After that, activate requests and the activation, deactivation and configuration-change
 * session events update the preferences and the lists together. isReady compares each stored
 * preference with the live channel state, and getActivatedChannels returns null until isReady has
 * once returned true.
 */
package com.telraren.wave.thinclient.session;

import android.annotation.SuppressLint;

import com.telraren.wave.thinclient.WtcClientChannel;
import com.telraren.wave.thinclient.WtcClientChannelManager;
import com.telraren.wave.thinclient.data.WaveChannelModel;
import com.telraren.wave.thinclient.data.WavePreferences;
import com.telraren.wave.thinclient.logging.WtcLog;
import com.telraren.wave.thinclient.protocol.WtcpConstants;
import com.telraren.wave.thinclient.protocol.types.WtcpChannelIdList;
import com.telraren.wave.thinclient.protocol.types.WtcpChannelInfo;
import com.telraren.wave.thinclient.protocol.types.WtcpChannelInfoList;
import com.telraren.wave.thinclient.util.StereoVolume;
import com.telraren.wave.thinclient.util.WtcInt32;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * Manages the {@link WtcClientChannel} instances for a Wave session.
 */
public class WaveSessionChannelManager
{
    /** Log tag. */
    private static final String TAG = WtcLog.TAG(WaveSessionChannelManager.class);

    /** The preferences. */
    private final WavePreferences mPreferences;

    /** The Wtc client channel manager. */
    private final WtcClientChannelManager mClientChannelManager;

    /** All channels. */
    private final WtcpChannelInfoList mAllChannelInfosSorted;

    /** Preferred channels. */
    private final WtcpChannelIdList mPreferredChannelsIdList;

    /** Activated channels */
    private final Map<Integer, WtcClientChannel> mActivatedChannels;

    /** Is Ready */
    private boolean mIsReady;

    /**
     * Create an instance.
     *
     * @param preferences          the preferences
     * @param clientChannelManager the client channel manager
     * @param channelsAll          all channels
     */
    @SuppressLint("UseSparseArrays")
    public WaveSessionChannelManager(
            WavePreferences preferences,
            WtcClientChannelManager clientChannelManager,
            WtcpChannelInfoList channelsAll)
    {
        // Every argument is checked before any field is assigned, so a failed construction leaves
        // no partly built manager.
        if (preferences == null)
        {
            throw new IllegalArgumentException("preferences cannot be null");
        }
        if (clientChannelManager == null)
        {
            throw new IllegalArgumentException("clientChannelManager cannot be null");
        }
        if (channelsAll == null)
        {
            throw new IllegalArgumentException("channelsAll cannot be null");
        }
        mPreferences = preferences;
        mClientChannelManager = clientChannelManager;
        // The manager fills its own list rather than keeping channelsAll, so only channels that
        // getChannel can resolve end up in it.
        mAllChannelInfosSorted = new WtcpChannelInfoList();
        mPreferredChannelsIdList = new WtcpChannelIdList();
        mActivatedChannels = new HashMap<>();
        // This local map is edited in step with the preferences (remove and put below), so that
        // the second pass sees the same set of channels that the preferences now hold.
        Map<Integer, WaveChannelModel> channelPreferences = mPreferences.getChannels();
        boolean activateAllChannels = mPreferences.getActivateAllChannels();
        WtcLog.info(TAG, "<init>: activateAllChannels=" + activateAllChannels);
        int channelsToActivateMax = mPreferences.getChannelsToActivateMax();
        WtcLog.info(TAG, "<init>: channelsToActivateMax=" + channelsToActivateMax);
        // A non-empty server list with no stored preferences is treated like activateAllChannels,
        // so every channel, up to the cap, gets a preference on first use.
        boolean hasChannelsButNoChannelPreferencesSet =
                channelsAll.size() > 0 && channelPreferences.size() == 0;
        WtcLog.info(TAG, "<init>: hasChannelsButNoChannelPreferencesSet=" +
                                 hasChannelsButNoChannelPreferencesSet);
        // The caller's list is sorted in place first, so the cap below keeps the lowest-ordered
        // channels and drops the rest.
        channelsAll.sort();
        int channelsPreferredCount = 0;
        for (Enumeration<WtcpChannelInfo> channelInfos = channelsAll.elements();
             channelInfos.hasMoreElements(); )
        {
            WtcpChannelInfo channelInfo = channelInfos.nextElement();
            int channelId = channelInfo.id;
            WtcClientChannel channel = getChannel(channelId);
            if (channel != null)
            {
                mAllChannelInfosSorted.addElement(channelInfo);
                if (activateAllChannels || hasChannelsButNoChannelPreferencesSet)
                {
                    // A cap of zero or less means no limit. Example with a cap of 2 and sorted,
                    // resolvable channels 5, 7 and 9: 5 and 7 are counted, and 9's preference is
                    // deleted both from storage and from the local map. Channels that already had
                    // a preference also count toward the cap.
                    if (channelsToActivateMax > 0 &&
                        channelsPreferredCount >= channelsToActivateMax)
                    {
                        WtcLog.info(TAG, "<init>: mPreferences.deleteChannel(" + channelId + ")");
                        mPreferences.deleteChannel(channelId);
                        channelPreferences.remove(channelId);
                    }
                    else
                    {
                        ++channelsPreferredCount;
                        // A preference is only created when none is stored, so existing mute and
                        // volume settings survive a restart.
                        if (mPreferences.getChannel(channelId) == null)
                        {
                            WaveChannelModel channelPreference = new WaveChannelModel(channel);
                            WtcLog.info(TAG, "<init>: hasChannelsButNoChannelPreferencesSet;" +
                                                     " channelPreferences.size()=" +
                                                     channelPreferences.size() +
                                                     "; mPreferences.saveChannel(" +
                                                     channelPreference + ")");
                            mPreferences.saveChannel(channelPreference);
                            // The new preference is added to the local map so the second pass also
                            // puts this channel in the preferred id list.
                            channelPreferences.put(channelId, channelPreference);
                        }
                    }
                }
            }
            else
            {
                // An unresolvable channel is left out of the sorted list, gets no preference here,
                // and so cannot become the selected channel.
                WtcLog.error(TAG, "<init>: getChannel(" + channelId +
                                          ") returned null; ignoring" +
                                          "; clientChannelManager=" + clientChannelManager);
            }
        }
        // Second pass: each preference, whether stored earlier or just created, is either deleted
        // because the client manager no longer knows the channel, or added to the preferred id
        // list.
        if (channelPreferences != null)
        {
            for (WaveChannelModel channelPreference : channelPreferences.values())
            {
                WtcLog.info(TAG, "<init>: channelPreference=" + channelPreference);
                int channelId = channelPreference.getId();
                if (getChannel(channelId) == null)
                {
                    WtcLog.error(TAG, "<init>: getChannel(" + channelId + ") == null;" +
                                              " mPreferences.deleteChannel(" + channelId +
                                              ")");
                    mPreferences.deleteChannel(channelId);
                }
                else
                {
                    WtcLog.info(TAG, "<init>: getChannel(" + channelId + ") != null;" +
                                             " mPreferredChannelsIdList.addElement(" + channelId +
                                             ")");
                    mPreferredChannelsIdList.addElement(WtcInt32.valueOf(channelId, true));
                }
            }
        }
        // This runs last because findFirstPreferredChannel reads mAllChannelInfosSorted, which is
        // complete only after the loop above.
        validateSelectedChannel();
    }

    /**
     * Find first preferred channel.
     * @return the first preferred channel in the sorted channel list, or null if there is none.
     */
    private WaveChannelModel findFirstPreferredChannel()
    {
        // Walks the sorted infos and stops at the first one that has a stored preference. Because
        // channel is reassigned on each pass, it stays null when no info matches, and also when
        // the list is empty.
        WaveChannelModel channel = null;
        for (Enumeration<WtcpChannelInfo> channelInfos = mAllChannelInfosSorted.elements();
             channelInfos.hasMoreElements(); )
        {
            WtcpChannelInfo channelInfo = channelInfos.nextElement();
            int channelId = channelInfo.id;
            channel = mPreferences.getChannel(channelId);
            if (channel != null)
            {
                break;
            }
        }
        return channel;
    }

    /**
     * Validate selected channel
     */
    private void validateSelectedChannel()
    {
        WtcLog.info(TAG, "+validateSelectedChannel()");
        // An existing selection is kept as it is. Only when none is stored does the first
        // preferred channel in sorted order take its place.
        WaveChannelModel selectedChannel = mPreferences.getSelectedChannel();
        if (selectedChannel == null)
        {
            selectedChannel = findFirstPreferredChannel();
        }
        WtcLog.info(TAG, "validateSelectedChannel: selectedChannel=" + selectedChannel);
        // The selection is written back even when it is unchanged, and null is written when there
        // is no preferred channel at all.
        mPreferences.setSelectedChannel(selectedChannel);
        WtcLog.info(TAG, "-validateSelectedChannel()");
    }

    /**
     * Activate/deactivate channel.
     *
     * @param channelId the channel id to activate/deactivate
     * @param on        whether to turn activation on (true) or off (false)
     * @return The transaction id returned by the channel, or null if the channel was not found.
     */
    public Integer activate(int channelId, boolean on)
    {
        // For an unknown id this returns null, and neither the preferences nor the lists are
        // touched.
        Integer transactionId = null;
        WtcClientChannel channel = getChannel(channelId);
        if (channel != null)
        {
            // The bookkeeping is updated before the request is sent and before the server confirms
            // it. The solicited activation and deactivation events therefore skip this work, or it
            // would be done twice.
            if (on)
            {
                onChannelActivate(channel);
            }
            else
            {
                // Deactivation also removes the channel from mActivatedChannels and re-picks the
                // selected channel if needed.
                onChannelDeactivate(channelId);
            }
            transactionId = channel.activate(on);
        }
        return transactionId;
    }

    /**
     * Channel activated.  This results from an unsolicited
     * {@link WaveSessionEvent.WaveSessionEventChannelActivated} or from an activate request
     * being sent.
     * @param channel The activated channel.
     */
    private void onChannelActivate(WtcClientChannel channel)
    {
        WtcLog.info(TAG, "onChannelActivate(" + channel + ")");
        WtcInt32 channelId = channel.getIdSession();
        // The check relies on WtcInt32 equality. A channel already in the list, for example one
        // recorded by an earlier request and then reported again by an unsolicited event, is
        // neither saved again nor added twice.
        if (mPreferredChannelsIdList.contains(channelId))
        {
            WtcLog.warn(TAG, "onChannelActivate: mPreferredChannelsIdList already contains " +
                                     "channelId=" + channelId);
        }
        else
        {
            // The model is built from the channel's current state, so the preference captures
            // whatever mute and volume the channel has at activation.
            WaveChannelModel channelPreference = new WaveChannelModel(channel);
            WtcLog.info(TAG, "onChannelActivate: mPreferences.saveChannel(" + channelPreference +
                                     ")");
            mPreferences.saveChannel(channelPreference);
            WtcLog.info(TAG, "onChannelActivate: mPreferredChannelsIdList.addElement(" + channelId +
                                     ")");
            mPreferredChannelsIdList.addElement(channelId);
        }
    }

    /**
     * Channel deactivated. This results from an unsolicited
     * {@link WaveSessionEvent.WaveSessionEventChannelDeactivated}, a removed channel, or from a
     * deactivate request being sent.
     * @param channelId Channel id to deactivate.
     */
    private void onChannelDeactivate(int channelId)
    {
        WtcLog.info(TAG, "onChannelDeactivate(" + channelId + ")");
        WtcLog.info(TAG, "onChannelDeactivate: mPreferences.deleteChannel(" + channelId + ")");
        // The preference is deleted before validateSelectedChannel runs, so its fallback search
        // cannot pick this channel again.
        mPreferences.deleteChannel(channelId);
        WtcLog.info(TAG, "onChannelDeactivate: mPreferredChannelsIdList.removeElement(" +
                                 channelId + ")");
        // The id is wrapped the same way as in the constructor so that removeElement can match the
        // stored WtcInt32 by equality.
        mPreferredChannelsIdList.removeElement(WtcInt32.valueOf(channelId, true));
        WtcLog.info(TAG, "onChannelDeactivate: mActivatedChannels.remove(" +
                                 channelId + ")");
        // Removing an absent key is harmless, so this step is also safe when the channel was never
        // confirmed as activated.
        mActivatedChannels.remove(channelId);
        validateSelectedChannel();
    }

    /**
     * Channel activated.  This results from {@link WaveSessionEvent.WaveSessionEventChannelActivated}.
     * @param sessionEvent  Session event.
     */
    public void onChannelActivated(WaveSessionEvent.WaveSessionEventChannelActivated sessionEvent)
    {
        boolean isUnsolicited = sessionEvent.isUnsolicited();
        WtcLog.info(TAG, "onChannelActivated: isUnsolicited=" + isUnsolicited);
        WtcClientChannel channel = sessionEvent.mChannel;
        WtcLog.info(TAG, "onChannelActivated: channel=" + channel);
        // A solicited event follows an activate(id, true) call, which already saved the preference
        // and the preferred id. Only an unsolicited activation needs that step here.
        if (isUnsolicited)
        {
            onChannelActivate(channel);
        }
        // Both kinds of event record the channel as activated, because this map tracks confirmed
        // state rather than requested state.
        WtcInt32 channelId = channel.getIdSession();
        WtcLog.info(TAG, "onChannelActivated: mActivatedChannels.put(" +
                channelId + ", " + channel + ")");
        // The map is keyed by the plain int value, matching the int-keyed remove in
        // onChannelDeactivate.
        mActivatedChannels.put(channelId.value, channel);
    }

    /**
     * Channel deactivated. This results from {@link WaveSessionEvent.WaveSessionEventChannelDeactivated}.
     * @param sessionEvent  Session event.
     */
    public void onChannelDeactivated(WaveSessionEvent.WaveSessionEventChannelDeactivated sessionEvent)
    {
        boolean isUnsolicited = sessionEvent.isUnsolicited();
        WtcLog.info(TAG, "onChannelDeactivated: isUnsolicited=" + isUnsolicited);
        WtcClientChannel channel = sessionEvent.mChannel;
        WtcLog.info(TAG, "onChannelDeactivated: channel=" + channel);
        // Solicited deactivations need nothing here, because activate(id, false) already cleared
        // the preference, the preferred id, the activated entry and the selection.
        if (isUnsolicited)
        {
            WtcInt32 channelId = channel.getIdSession();
            onChannelDeactivate(channelId.value);
        }
    }

    /**
     * Handle a configuration change by adding or removing a channel.
     * @param sessionEvent The session event that occurred.
     */
    public void onConfigChange(WaveSessionEvent.WaveSessionEventConfigChange sessionEvent)
    {
        // Change types other than the two handled cases fall through the switch and change
        // nothing.
        int changeType = sessionEvent.mChangeType;
        int channelId = sessionEvent.mChannelId;
        WtcLog.info(TAG, "onConfigChange: changeType=" +
                WtcpConstants.WtcpConfigChange.toString(changeType) +
                ", channelId=" + channelId);
        switch (changeType)
        {

            // channel added
            case WtcpConstants.WtcpConfigChange.ChannelAdded:
            {
                WtcLog.info(TAG, "onConfigChange: CHANNEL ADDED");
                // An added channel only joins the sorted info list. It gets no preference and is
                // not activated until activate is called or an unsolicited event arrives.
                WtcClientChannel channel = getChannel(channelId);
                if (channel != null)
                {
                    // The info is rebuilt from the channel's own flags and name, because the event
                    // carries only the id.
                    WtcpChannelInfo channelInfo = new WtcpChannelInfo(channelId,
                                                                      channel.getFlags(),
                                                                      channel.getName());
                    WtcLog.info(TAG, "onConfigChange: mChannelsAllSorted.addElement(" +
                            channelInfo + ")");
                    mAllChannelInfosSorted.addElement(channelInfo);
                    // The list is sorted again after the append so that findFirstPreferredChannel
                    // and callers keep seeing sorted order.
                    mAllChannelInfosSorted.sort();
                }
                else
                {
                    WtcLog.error(TAG, "onConfigChange: getChannel(" + channelId +
                            ") returned null; ignoring");
                }
                break;
            }

            // channel removed
            case WtcpConstants.WtcpConfigChange.ChannelRemoved:
            {
                WtcLog.info(TAG, "onConfigChange: CHANNEL REMOVED");
                // The removed channel's preference, preferred id and activated entry are cleared
                // first, and the selection is re-picked, before its info leaves the list.
                onChannelDeactivate(channelId);
                boolean removed = false;
                for (Enumeration<WtcpChannelInfo> channelInfos = mAllChannelInfosSorted.elements();
                     channelInfos.hasMoreElements(); )
                {
                    WtcpChannelInfo channelInfo = channelInfos.nextElement();
                    if (channelInfo.id == channelId)
                    {
                        WtcLog.warn(TAG, "onConfigChange: mChannelsAllSorted.removeElement(" +
                                channelInfo + ")");
                        mAllChannelInfosSorted.removeElement(channelInfo);
                        removed = true;
                        // The loop stops right after removeElement, so the enumeration is never
                        // advanced over the list it has just changed.
                        break;
                    }
                }
                // A missing id is only logged. The deactivation bookkeeping above has still run
                // for it.
                if (!removed)
                {
                    WtcLog.warn(TAG, "onConfigChange: channelId=" + channelId +
                            " not found in mChannelsAllSorted; ignoring");
                }
                break;
            }
        }
    }

    /**
     * @return Preferred channel id list.
     */
    public WtcpChannelIdList getPreferredChannelsIdList()
    {
        // The live internal list is returned, so changes made by the caller affect this manager's
        // preferred set.
        return mPreferredChannelsIdList;
    }

    /**
     * Get all channel infos sorted.
     * @return All channel information.
     */
    public WtcpChannelInfoList getAllChannelsInfosSorted()
    {
        // This is also the live list. Config changes keep sorting and editing it after it has been
        // handed out.
        return mAllChannelInfosSorted;
    }

    /**
     * Get the activated channels.
     * @return The activated channels. Will be null if session manager is not ready.
     */
    public Enumeration<WtcClientChannel> getActivatedChannels()
    {
        // The enumeration is built over the map's live values view. It stays null until isReady
        // has once returned true.
        return mIsReady ? Collections.enumeration(mActivatedChannels.values()) : null;
    }

    /**
     * Get a channel.
     * @param idSession The channel id
     * @return The channel from the client channel manager, or null if not found.
     */
    public WtcClientChannel getChannel(int idSession)
    {
        // Each lookup goes to the client channel manager, so the result reflects that manager's
        // current contents rather than a local copy.
        return mClientChannelManager.getChannel(idSession);
    }

    /**
     * @return Session ready state
     */
    public boolean isReady()
    {
        try
        {
            WtcLog.info(TAG, "+isReady()");
            // A true result is cached and never checked again. A false result is recomputed on
            // every call until all preferences match.
            if (!mIsReady)
            {
                boolean isReady = true;
                Map<Integer, WaveChannelModel> channelPreferences =
                        mPreferences.getChannels();
                // With a null or empty preference map no check can fail, so the session counts as
                // ready at once.
                if (channelPreferences != null)
                {
                    for (WaveChannelModel channelPreference : channelPreferences.values())
                    {
                        WtcLog.info(TAG, "isReady: Checking channelPreference=" +
                                         channelPreference);
                        int channelId = channelPreference.getId();
                        // Each preferred channel must exist, be activated, and match its preferred
                        // mute state. Volume is compared only when the preference holds one. The
                        // first mismatch stops the loop.
                        WtcClientChannel channel = getChannel(channelId);
                        if (channel == null)
                        {
                            WtcLog.error(TAG, "isReady: getChannel(" + channelId +
                                              ") returned null; isReady=false");
                            isReady = false;
                            break;
                        }
                        if (!channel.isActivated())
                        {
                            WtcLog.warn(TAG, "isReady: channelId=" + channelId +
                                             " not activated; isReady=false");
                            isReady = false;
                            break;
                        }
                        boolean mutedPreference = channelPreference.getIsMuted();
                        boolean mutedActual = channel.isMuted();
                        if (mutedActual != mutedPreference)
                        {
                            WtcLog.warn(TAG, "isReady: channelId=" + channelId +
                                             " mutedActual(" + mutedActual +
                                             ") != mutedPreference(" + mutedPreference + "); " +
                                             "; isReady=false");
                            isReady = false;
                            break;
                        }
                        StereoVolume volumePreference = channelPreference.getVolume();
                        if (volumePreference != null)
                        {
                            StereoVolume volumeActual = channel.getVolume();
                            // StereoVolume equality decides the match. Example: a preferred
                            // left/right volume that differs from the channel's volume in either
                            // side keeps the session not ready.
                            if (!volumeActual.equals(volumePreference))
                            {
                                WtcLog.warn(TAG, "isReady: channelId=" + channelId +
                                                 " volumeActual(" + volumeActual +
                                                 ") != volumePreference(" + volumePreference + ");" +
                                                 " isReady=false");
                                isReady = false;
                                break;
                            }
                        }
                        WtcLog.info(TAG, "isReady: channelId=" + channelId + " READY");
                    }
                }
                // The flag is updated only on this path, so later calls return the cached value
                // once it is true.
                mIsReady = isReady;
            }
            return mIsReady;
        }
        finally
        {
            // The finally block logs the value actually returned on every exit path.
            WtcLog.info(TAG, "-isReady() return " + mIsReady);
        }
    }

    /** Mute all channels without saving a record of the mute in the preferences */
    public void muteAllChannelsWithoutSaving()
    {
        WtcLog.info(TAG, "muteAllChannelsWithoutSaving()");
        // Every preferred channel is muted through the client manager while the preferences stay
        // untouched, so restoreChannelMuteStatesFromPreferences can later reapply the stored
        // states.
        mClientChannelManager.mute(mPreferredChannelsIdList, true);
    }

    /**
     * Restore channel mute states from the preferences
     */
    public void restoreChannelMuteStatesFromPreferences()
    {
        // Only preferred ids whose stored preference says muted are collected. Ids without a
        // stored preference are skipped.
        WtcpChannelIdList channelsToRestoreMutes = new WtcpChannelIdList();
        for (Enumeration<WtcInt32> channelIds = mPreferredChannelsIdList.elements();
             channelIds.hasMoreElements(); )
        {
            WtcInt32 channelId = channelIds.nextElement();
            WaveChannelModel channelPreference = mPreferences.getChannel(channelId.value);
            if (channelPreference != null)
            {
                if (channelPreference.getIsMuted())
                {
                    channelsToRestoreMutes.addElement(channelId);
                }
            }
        }
        WtcLog.info(TAG, "restoreChannelMuteStatesFromPreferences: channelsToRestoreMutes=" +
                channelsToRestoreMutes);
        // The collected ids are passed with the ABSOLUTE operation type, unlike the boolean form
        // used in muteAllChannelsWithoutSaving.
        mClientChannelManager.mute(channelsToRestoreMutes, WtcClientChannelManager.ChannelOperationType.ABSOLUTE);
    }
}
