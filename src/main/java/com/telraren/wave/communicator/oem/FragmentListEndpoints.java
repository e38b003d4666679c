/*
 * Address-book endpoint list built on FragmentListGeneric. Items are keyed by String id and shown
 * through a ListAdapterEndpoints in single-choice mode, with fast scroll, unselect allowed and no
 * per-item actions. The highlighted row follows private calls. On resume or when a call connects,
 * the call's endpoint is selected and scrolled into view. On hangup the selection goes back to the
 * endpoint stored in preferences.
 */
package com.telraren.wave.communicator.oem;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.telraren.wave.thinclient.data.WaveEndpointModel;
import com.telraren.wave.thinclient.logging.WtcLog;
import com.telraren.wave.thinclient.protocol.types.WtcpAddressBookInfo;
import com.telraren.wave.thinclient.session.PushToTalkManager;
import com.telraren.wave.thinclient.session.WaveSessionManager;

import java.util.Enumeration;
import java.util.HashMap;

public class FragmentListEndpoints
       extends FragmentListGeneric<String, WtcpAddressBookInfo, WaveEndpointModel> {

  /*
   * Logging
   */

  protected static final String TAG = WtcLog.TAG(FragmentListEndpoints.class);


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

    mEmptyListMessage = getString(R.string.oem_list_endpoints_none);
  }

  @Override
  public void onResume() {
    super.onResume();

    // The selection is overridden only while a private call is active. Otherwise whatever
    // selection the base class restored is left alone.
    PushToTalkManager walkieTalkieManager = mSessionManager.getPushToTalkManager();
    if (walkieTalkieManager.getIsInPrivateCall()) {
      WaveEndpointModel endpoint = walkieTalkieManager.getEndpoint();
      setSelectedItem(endpoint);
      scrollToVisible();
    }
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
    HashMap<Class<?>, ListAdapterGeneric.ItemAction[]> itemActions = new HashMap<Class<?>, ListAdapterGeneric.ItemAction[]>();

    // An empty array is still registered under the item class, so the adapter finds an entry but
    // offers no actions.
    ListAdapterGeneric.ItemAction[] actions = new ListAdapterGeneric.ItemAction[0];
    itemActions.put(getItemClass(), actions);

    return itemActions;
  }

  @Override
  protected boolean onListItemAction(WaveEndpointModel item, ListAdapterGeneric.ItemAction action) {
    // No endpoint actions exist, so every action reports failure.
    return false;
  }


  /*
   * Items
   */

  @Override
  protected Class<? extends WaveEndpointModel> getItemClass() {
    return WaveEndpointModel.class;
  }

  @Override
  protected boolean getHasItems() {
    return mSessionManager.getAreEndpointsReady();
  }

  @Override
  protected Enumeration<WtcpAddressBookInfo> getItems() {
   return mSessionManager.getAddressBookInfoList();
  }

  @Override
  protected WaveEndpointModel getSelectedItem() {
    return mPreferences.getSelectedEndpoint();
  }

  @Override
  protected void setPreferenceSelectedItem(WaveEndpointModel endpoint) {
    mPreferences.setSelectedEndpoint(endpoint);
  }

  @Override
  protected boolean getFastScrollEnabled() {
    return true;
  }

  @Override
  protected boolean getAllowUnselect() {
    return true;
  }


  /*
   * List Adapter
   */

  @Override
  protected ListAdapterGeneric<String, WtcpAddressBookInfo, WaveEndpointModel> createListAdapter(
            FragmentActivity parentActivity,
            Class<? extends WaveEndpointModel> itemClass,
            Enumeration<? extends WtcpAddressBookInfo> items) {

    // The item actions and listener come from the base class fields, and single-choice mode keeps
    // at most one endpoint highlighted.
    return new ListAdapterEndpoints<String, WtcpAddressBookInfo, WaveEndpointModel>(
             parentActivity,
             itemClass,
             items,
             ListView.CHOICE_MODE_SINGLE,
             mItemActions,
             mItemActionListener);
  }


  /**
   * With no adapter nothing happens. A null endpoint clears the selection instead of selecting a
   * row.
   */
  private void setSelectedItem(WaveEndpointModel endpoint) {
    if (mAdapter != null) {
      if (endpoint != null) {
        String endpointId = endpoint.getId();
        // The selection is by the endpoint's String id, which matches the adapter's key type.
        mAdapter.setSelectedByItemId(endpointId, true);

      } else {
        mAdapter.clearSelectedItems();
      }
    }
  }


  /*
   * Intents, Messages
   */

  @Override
  protected void handleMessage(Message inMessage) {
    super.handleMessage(inMessage);

    switch (inMessage.what) {
    case WaveSessionManager.Messages.PHONE_CALL_CONNECTED: // private call started
    {
      PushToTalkManager walkieTalkieManager = mSessionManager.getPushToTalkManager();
      WaveEndpointModel callEndpoint = walkieTalkieManager.getEndpoint();

      // Selecting the call's endpoint and scrolling to it keeps the row for the active private
      // call visible.
      setSelectedItem(callEndpoint);
      scrollToVisible();

      break;
    }

    case WaveSessionManager.Messages.PHONE_CALL_HANGUP: // private call ended
      // Restores the stored endpoint, or clears the selection when none is stored. Unlike the
      // connect case, the list is not scrolled.
      WaveEndpointModel preferenceEndpoint = mPreferences.getSelectedEndpoint();
      setSelectedItem(preferenceEndpoint);

      break;

    default:
      break;
    }
  }

}
