/*
 * Channel list screen built on FragmentListGeneric. It supplies the channels the session manager
 * has activated, the selected channel kept in preferences and a mute-toggle action read from
 * resources. It then keeps the list current from session messages. Config changes that add or
 * remove channels, change the profile or change phone lines reload every row. Property and
 * activity updates only redraw, and mute changes replace the single row keyed by the channel's
 * session id.
 */
package com.telraren.wave.communicator.oem;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;

import com.telraren.wave.thinclient.WtcClientChannel;
import com.telraren.wave.thinclient.data.WaveChannelModel;
import com.telraren.wave.thinclient.logging.WtcLog;
import com.telraren.wave.thinclient.protocol.WtcpConstants;
import com.telraren.wave.thinclient.session.PushToTalkManager;
import com.telraren.wave.thinclient.session.WaveSessionEvent;
import com.telraren.wave.thinclient.session.WaveSessionManager;

import java.util.Enumeration;
import java.util.HashMap;

public class FragmentListChannels
      extends FragmentListGeneric<Integer, WtcClientChannel, WaveChannelModel> {

  /*
   * Logging
   */

  protected static final String TAG = WtcLog.TAG(FragmentListChannels.class);


  /*
   * Empty List Message
   */

  private String mEmptyListMessage;


  /*
   * Lifecycle
   */

  @Override
  public void onCreate(Bundle inState) {
    super.onCreate(inState);

    // The string is looked up once here and then returned by getEmptyText on every call.
    mEmptyListMessage = getString(R.string.oem_list_channels_none);
  }


  @Override
  protected CharSequence getProgressText() {
    return mSessionManager.getConnectionProgressText();
  }

  @Override
  protected CharSequence getEmptyText() {
    return mEmptyListMessage;
  }


  /*
   * Actions
   */

  @Override
  protected HashMap<Class<?>, ListAdapterGeneric.ItemAction[]> getItemActions() {
    // Names and values come from two parallel resource arrays, and index i of each forms one
    // action. The loop runs over the names, so the values array needs at least as many entries.
    // All actions are registered under the channel item class.
    HashMap<Class<?>, ListAdapterGeneric.ItemAction[]> itemActions = new HashMap<Class<?>, ListAdapterGeneric.ItemAction[]>();

    Resources resources = getResources();
    String[] actionNames = resources.getStringArray(R.array.channel_action_names);
    int[] actionValues = resources.getIntArray(R.array.channel_action_values);

    // If either array is missing, the map stays empty and no channel actions are offered.
    if ((actionNames != null) && (actionValues != null)) {
      ListAdapterGeneric.ItemAction[] actions = new ListAdapterGeneric.ItemAction[actionNames.length];

      for(int i=0; i < actionNames.length; i++) {
        String actionName = actionNames[i];
        int actionValue = actionValues[i];

        ListAdapterGeneric.ItemAction itemAction = new ListAdapterGeneric.ItemAction(actionName, actionValue);
        actions[i] = itemAction;
      }

      itemActions.put(getItemClass(), actions);
    }

    return itemActions;
  }

  @Override
  protected boolean onListItemAction(WaveChannelModel channel,
                                     ListAdapterGeneric.ItemAction action) {
    boolean didSucceed = false;

    // Only action value 0, the mute toggle, is handled. Any other value leaves didSucceed false.
    switch (action.mValue) {
    case 0: // toggle mute
      // When muting is not allowed for this channel, nothing changes or is saved and false is
      // returned.
      if (mSessionManager.getPushToTalkManager().getIsChannelMuteAllowed(channel)) {
        boolean wasMuted = channel.getIsMuted();

        boolean nowMuted = (! wasMuted);
        channel.setIsMuted(nowMuted);

        // Persisting the flipped flag keeps the new mute state. For example, a muted channel
        // becomes unmuted and is saved with that state.
        mPreferences.saveChannel(channel);

        didSucceed = true;
      }

      break;
    }

    return didSucceed;
  }


  @Override
  protected Class<? extends WaveChannelModel> getItemClass() {
    return WaveChannelModel.class;
  }

  @Override
  protected boolean getHasItems() {
    return mSessionManager.getAreChannelsReady();
  }

  @Override
  protected Enumeration<WtcClientChannel> getItems() {
    return mSessionManager.getActivatedChannels();
  }

  @Override
  protected WaveChannelModel getSelectedItem() {
    return mPreferences.getSelectedChannel();
  }

  @Override
  protected void setPreferenceSelectedItem(WaveChannelModel channel) {
    PushToTalkManager walkieTalkieManager = mSessionManager.getPushToTalkManager();
    // The mute status is written with the selection only outside a private call. During a private
    // call, only the selected channel is stored.
    boolean writeMuteStatus = (! walkieTalkieManager.getIsInPrivateCall());

    mPreferences.setSelectedChannel(channel, writeMuteStatus);
  }

  @Override
  protected boolean getFastScrollEnabled() {
    return false;
  }

  @Override
  protected boolean getAllowUnselect() {
    return false;
  }


  /*
   * Intents, Messages
   */

  @Override
  protected void handleMessage(Message inMessage) {
    // The base class handles the message first. The cases below only add channel-specific
    // refreshes.
    super.handleMessage(inMessage);

    switch (inMessage.what) {
    case WaveSessionManager.Messages.CONFIG_CHANGE:
      WaveSessionEvent.WaveSessionEventConfigChange configChangeEvent = (WaveSessionEvent.WaveSessionEventConfigChange) inMessage.obj;
      int changeType = configChangeEvent.mChangeType;

      WtcLog.info(TAG, "handleMessage: CONFIG_CHANGE changeType=" +
                      WtcpConstants.WtcpConfigChange.toString(changeType));

      // These four change types can alter which channels exist or apply, so all rows are rebuilt.
      // Other change types are only logged.
      switch (changeType) {
      case WtcpConstants.WtcpConfigChange.ChannelAdded:
      case WtcpConstants.WtcpConfigChange.ChannelRemoved:
      case WtcpConstants.WtcpConfigChange.ProfileChanged:
      case WtcpConstants.WtcpConfigChange.PhoneLinesChanged:
        reloadAllItems();
        break;
      default:
        break;
      }
      break;

    case WaveSessionManager.Messages.CHANNEL_PROPERTIES:
      WtcLog.info(TAG, "handleMessage: CHANNEL_PROPERTIES");
      // The adapter may not exist yet, so each refresh is guarded. Here only the rows are redrawn,
      // without reloading items.
      if (mAdapter != null) {
        mAdapter.notifyDataSetChanged();
      }

      break;

    case WaveSessionManager.Messages.CHANNEL_MUTE_ON:
      WtcLog.info(TAG, "handleMessage: CHANNEL_MUTE_ON");
      if (mAdapter != null) {
        WaveSessionEvent.WaveSessionEventChannelMuteOn channelMuteOnEvent = (WaveSessionEvent.WaveSessionEventChannelMuteOn) inMessage.obj;
        WtcClientChannel channel = channelMuteOnEvent.mChannel;

        WtcLog.info(TAG, "handleMessage: updating muted channel=" + channel);
        // Rows are keyed by the channel's session id value, so only this channel's row is
        // replaced.
        mAdapter.updateItem(channel.getIdSession().value, channel);
      }
      break;

    case WaveSessionManager.Messages.CHANNEL_MUTE_OFF:
      WtcLog.info(TAG, "handleMessage: CHANNEL_MUTE_OFF");
      if (mAdapter != null) {
        final WaveSessionEvent.WaveSessionEventChannelMuteOff channelMuteOffEvent = (WaveSessionEvent.WaveSessionEventChannelMuteOff) inMessage.obj;
        WtcClientChannel channel = channelMuteOffEvent.mChannel;

        WtcLog.info(TAG, "handleMessage: updating unmuted channel=" + channel);
        mAdapter.updateItem(channel.getIdSession().value, channel);
      }
      break;

    case WaveSessionManager.Messages.CHANNEL_ACTIVITY:
      WtcLog.info(TAG, "handleMessage: CHANNEL_ACTIVITY");

      if (mAdapter != null) {
        mAdapter.notifyDataSetChanged();
      }
      break;

    default:
      break;
    }
  }

}
