/*
 * Records channel talk bursts and phone calls as history rows in a content provider. Event
 * handlers open a pending item when an endpoint starts speaking or a call connects. They close it
 * when the endpoint stops or the call hangs up, and the item is then stopped and written out. Each
 * write keeps the table at no more than ITEM_COUNT_MAX rows by deleting the oldest rows first.
 * Channel activity can also be announced through the platform's speech output when that preference
 * is on.
 */
package com.telraren.wave.communicator.oem.session;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.telraren.wave.communicator.oem.data.PreferencesOem;
import com.telraren.wave.communicator.oem.data.WaveHistoryItem;
import com.telraren.wave.communicator.oem.data.WaveHistoryItemProviderOem;
import com.telraren.wave.thinclient.WtcClientChannel;
import com.telraren.wave.thinclient.WtcClientPhoneCall;
import com.telraren.wave.thinclient.logging.WtcLog;
import com.telraren.wave.thinclient.protocol.types.WtcpAddressBookInfo;
import com.telraren.wave.thinclient.protocol.types.WtcpChannelActivity;
import com.telraren.wave.thinclient.protocol.types.WtcpEndpointInfo;
import com.telraren.wave.thinclient.protocol.types.WtcpEndpointInfoList;
import com.telraren.wave.thinclient.session.WavePlatformManager;
import com.telraren.wave.thinclient.session.WaveSessionEvent;
import com.telraren.wave.thinclient.session.WaveSessionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * History manager - save all history items into database
 */
public class HistoryManager {
  /**
   * Cap on stored rows; each insert first trims the table so that the total after inserting is at
   * most this many.
   */
  private static final int ITEM_COUNT_MAX = 200;
  
  
  protected static final String TAG = WtcLog.TAG(HistoryManager.class);
  
  private final WavePlatformManager  mPlatformManager;
  private final WaveSessionManager   mSessionManager;
  private final PreferencesOem       mPreferences;
  /**
   * Items still in progress, each keyed by a channel and endpoint pair or by an address book
   * entry; they move to the database when they end.
   */
  private final List<WaveHistoryItem> mPendingHistoryItems;

  private final Uri                  mDataUri;
  private final ContentResolver      mContentResolver;
  
  
  public HistoryManager(WavePlatformManager platformManager,
                        WaveSessionManager sessionManager) {
    mPlatformManager = platformManager;
    mPreferences = (PreferencesOem)platformManager.getPreferences();
    mSessionManager = sessionManager;
    
    mPendingHistoryItems = new ArrayList<WaveHistoryItem>();
    
    mContentResolver = mPlatformManager.getContext().getContentResolver();
    mDataUri = WaveHistoryItemProviderOem.getDataUri(mPlatformManager.getContext());
  }
  
  private void saveItemToDatabase(WaveHistoryItem historyItem)
  {
    // Rows come back with the oldest end time first, so the first rows of the cursor are the ones
    // to delete.
    Cursor cursor = mContentResolver.query(mDataUri, null, null, null, WaveHistoryItemProviderOem.Columns.EndTimestamp + " ASC");
    if (cursor != null) {
      int historyCount = cursor.getCount();
      // Deletes count minus 199 rows, so the insert below brings the total to 200; for example,
      // 200 rows deletes 1 and 205 rows deletes 6. Below the cap nothing is deleted, and a null
      // cursor skips trimming but still inserts.
      if (historyCount >= ITEM_COUNT_MAX) {
        String selection = WaveHistoryItemProviderOem.Columns._ID + " = ?";
        String[] selectionArgs = {
          "",
        };
        cursor.moveToFirst();     
        for (int i = 0; i < historyCount - (ITEM_COUNT_MAX - 1); ++i) {
          selectionArgs[0] = cursor.getString(cursor.getColumnIndex(WaveHistoryItemProviderOem.Columns._ID));
          mContentResolver.delete(mDataUri, selection, selectionArgs);
          cursor.moveToNext();
        }
      }
      cursor.close();
    }
    mContentResolver.insert(mDataUri, historyItem.getContentValues());
  }
  
  public void onChannelActivity(WaveSessionEvent.WaveSessionEventChannelActivity sessionEvent) {
    if (sessionEvent == null) return;
    
    WtcClientChannel channel = sessionEvent.mChannel;
    WtcpChannelActivity channelActivity = sessionEvent.mChannelActivity;
    WtcpEndpointInfoList activityEndpoints = channelActivity.activityEndpoints;
    // Read once per event, so every endpoint in the event uses the same setting.
    boolean speakChannelActivity = mPreferences.getChannelActivityAnnouncement();
    
    for (int i = 0; i < activityEndpoints.size(); ++i) {
      WtcpEndpointInfo endpointInfo = activityEndpoints.elementAt(i);
      // Only visible endpoints that are speaking start items; every other endpoint in the list is
      // treated as having stopped.
      if (endpointInfo.isVisible() && endpointInfo.isSpeaking()) {
        boolean alreadyPending = false;
        for (WaveHistoryItem alreadyPendingItem : mPendingHistoryItems) {
          if (alreadyPendingItem.isMatchingHistoryItem(channel, endpointInfo)) {
            alreadyPending = true;
            break;
          }
        }
        // A repeated speaking report for an endpoint already pending neither announces nor adds a
        // second item.
        if (!alreadyPending) {
          if (speakChannelActivity) {
            // The local user is never announced. For display name D on channel C, the text is "D
            // is speaking on C" when the channel is muted and "D on channel C says" otherwise.
            if (!endpointInfo.isSelf()) {
              String text = endpointInfo.getDisplayName();
              if (channel.isMuted()) {
                text += " is speaking on " + channel.getName();
              } else {
                text += " on channel " + channel.getName() + " says";
              }
              mPlatformManager.speak(text);
            }
          }
          
          WaveHistoryItem newItem = new WaveHistoryItem(channel, endpointInfo);
          mPendingHistoryItems.add(newItem);
        }
      } else {
        // Finds the first pending item for this channel and endpoint, and only that item is closed
        // and saved.
        int index = -1;
        for (int j = 0; j < mPendingHistoryItems.size(); ++j) {
          if (mPendingHistoryItems.get(j).isMatchingHistoryItem(channel, endpointInfo)) {
            index = j;
            break;
          }
        }
        if (index != -1) {
          WaveHistoryItem historyItem = mPendingHistoryItems.remove(index);
          historyItem.stop();
          saveItemToDatabase(historyItem);
        } else {
          // Reached for any silent or hidden endpoint in the event that has no pending item, not
          // only for endpoints that just stopped.
          WtcLog.warn(TAG, "An endpoint that wasn't talking stopped speaking.");
        }
      }
    }
  }
  
  
  public void onPhoneCallConnected(WaveSessionEvent.WaveSessionEventPhoneCallConnected sessionEvent) {
    if (sessionEvent == null) return;
    
    WtcClientPhoneCall phoneCall = sessionEvent.mPhoneCall;
    if (phoneCall == null) return;
    
    String remoteNumber = phoneCall.getRemoteNumber();
    if (remoteNumber == null) return;
    
    // Calls are keyed by the address book entry for the remote number, so connect and hangup must
    // resolve to matching entries for the item to close.
    WtcpAddressBookInfo addressBookInfo = mSessionManager.getAddressBookInfo(remoteNumber);
    boolean alreadySpeaking = false;
    for (WaveHistoryItem alreadySpeakingItem : mPendingHistoryItems) {
      if (alreadySpeakingItem.isMatchingHistoryItem(addressBookInfo)) {
        alreadySpeaking = true;
        break;
      }
    }
    
    // A repeated connect for a call that is already pending adds nothing.
    if (!alreadySpeaking) {
      WaveHistoryItem newItem = new WaveHistoryItem(addressBookInfo);
      mPendingHistoryItems.add(newItem);
    }
  }
  
  public void onPhoneCallHangup(WaveSessionEvent.WaveSessionEventPhoneCallHangup sessionEvent) {
    if (sessionEvent == null) return;
    
    WtcClientPhoneCall phoneCall = sessionEvent.mPhoneCall;
    if (phoneCall == null) return;
    
    String remoteNumber = phoneCall.getRemoteNumber();
    if (remoteNumber == null) return;
    
    WtcpAddressBookInfo addressBookInfo = mSessionManager.getAddressBookInfo(remoteNumber);
    int index = -1;
    for (int j = 0; j < mPendingHistoryItems.size(); ++j) {
      if (mPendingHistoryItems.get(j).isMatchingHistoryItem(addressBookInfo)) {
        index = j;
        break;
      }
    }
    // The matching item is removed from the pending list, stopped and then saved; a hangup with no
    // pending item saves nothing.
    if (index != -1) {
      WaveHistoryItem historyItem = mPendingHistoryItems.remove(index);
      historyItem.stop();
      saveItemToDatabase(historyItem);
    } else {
      WtcLog.info(TAG, "A phone call hangup that wasn't connected was received. This is probably due to failed P2P call.");
    }
  }
}
