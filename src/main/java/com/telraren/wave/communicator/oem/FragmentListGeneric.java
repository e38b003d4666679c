package com.telraren.wave.communicator.oem;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.TextView;

import com.telraren.wave.thinclient.WtcWeakReferenceHandler;
import com.telraren.wave.thinclient.data.GenericListItem;
import com.telraren.wave.thinclient.data.WavePreferences;
import com.telraren.wave.thinclient.logging.WtcLog;
import com.telraren.wave.thinclient.session.WaveSessionManager;
import com.telraren.wave.thinclient.util.WtcString;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Set;

/**
 * 
 * List fragment for generic content.  Uses GenericListItem classes for generic functionality. 
 * 
 * Subclasses implement the abstract methods that provide the details for a specific list content
 * (e.g. endpoints, channels, users, etc.).
 * 
 * @param <K> key type (index) for list
 * @param <V> value type for list
 * @param <T> concrete list item type
 * 
 */
public abstract class FragmentListGeneric<K, V, T extends GenericListItem<K, V>> extends ListFragment implements UpdateableFragment {

    protected static final String TAG = WtcLog.TAG(FragmentListGeneric.class);

    /**
     * Bundle key for the list's first visible position. Only onActivityCreated reads it, and a
     * missing key gives 0.
     */
    private static final String SAVED_LIST_FIRST_VISIBLE_POSITION = "savedListFirstVisiblePosition";

    protected ApplicationOem mApplication;
    protected WavePreferences mPreferences;
    protected WaveSessionManager mSessionManager;
    
    /**
     * defines the specific type of ListAdapter <T> that is created by createListAdapter.
     */
    protected ListAdapterGeneric<K, V, T> mAdapter;
    
    /**
     * defines the item actions list (if required) for the derived list
     */
    protected HashMap<Class<?>, ListAdapterGeneric.ItemAction[]> mItemActions;

    /**
     * defines the fragment event listener for this class.  When a GenericListItem is selected, 
     * this listener will be notified.
     */
    protected GenericListItemListener<K, V, T> mCallback;

    // The views that make up the list content frame, used for fade animation when showing/hiding the list
    private View mProgressContainer;
    private View mListContainer;

    // The views that make up the interior of the progress/empty container, used for setText
    private TextView mProgressText;
    private TextView mEmptyView;

    private boolean mListShown;  // Tracks the list state (spinner vs animate show)

    protected int mSavedListFirstVisiblePosition;


    /**
     * The interface/listener the host activity implements to receive events of the fragment.
     * @param <T>
     */
    public static interface GenericListItemListener<K, V, T extends GenericListItem<K, V>> {
        /**
         * handler for when an item is selected in the list.
         * @param genericListItem represents the selected generic item for that list, or null if there is none
         */
        public void onListItemSelected(FragmentListGeneric<K, V, T> fragment, T genericListItem );
    }
    
    /**
     * Create a ListAdapterGeneric. This may be overridden by derived classes to create different types of ListAdapterGeneric.
     */
    protected ListAdapterGeneric<K, V, T> createListAdapter(FragmentActivity activity, Class<? extends T> classItem, Enumeration<? extends V> items) {
        // Single-choice adapter. mItemActions is assigned in onActivityCreated, so an adapter
        // created before then receives null actions. reloadAllItems, which calls this, first runs
        // from onResume, after onActivityCreated.
        return new ListAdapterGeneric<K, V, T>(activity, classItem, items, ListView.CHOICE_MODE_SINGLE, mItemActions, mItemActionListener);
    }
    
    /**
     * Set text on progress text field (while loading when no items are present)
     */
    protected void setProgressText(CharSequence text) {
        if (mProgressText != null) {
            mProgressText.setText(text);
        }
    }

    /**
     * Provide text to the list when empty
     */
    @Override
    public void setEmptyText(CharSequence text) {
        if (mEmptyView != null) {
            mEmptyView.setText(text);
        }
    }

    @Override
    public void onDestroyView() {
        WtcLog.info(TAG, WtcString.getShortClassName(this) + ": +onDestroyView()");

        super.onDestroyView();
        
        WtcLog.info(TAG, WtcString.getShortClassName(this) + ": -onDestroyView()");
    }


    /**
     * Handles visual transitions between progress spinner (ListView not needed ) and ListView (when content loaded) as well as controlling animation.
     * @param isVisible whether to show list or progress spinner '
     */
    @Override
    public void setListShown(boolean isVisible) {
        boolean animate = true;
        // Only a change of state does anything, so repeated calls with the same value never
        // restart the fades. mListShown starts true in onCreateView, so a first call with true has
        // no effect.
        if (mListShown != isVisible) {
            mListShown = isVisible;
            if (isVisible) {
                if (animate) {
                    // Keep animating
                    mProgressContainer.startAnimation(
                            AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
                    mListContainer.startAnimation(
                            AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
                } else {
                    mProgressContainer.clearAnimation();
                    mListContainer.clearAnimation();
                }
                mProgressContainer.setVisibility(View.GONE);
                mListContainer.setVisibility(View.VISIBLE);
            } else {
                if (animate) {
                    mProgressContainer.startAnimation(
                            AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
                    mListContainer.startAnimation(
                            AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
                } else {
                    mProgressContainer.clearAnimation();
                    mListContainer.clearAnimation();
                }
                mProgressContainer.setVisibility(View.VISIBLE);
                mListContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * fragment lifecycle method for when the activity that this fragment is contained in has been created.  Sets up the list view and application references.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
       
        WtcLog.info(TAG, WtcString.getShortClassName(this) + ": +onActivityCreated(...)");
        super.onActivityCreated(savedInstanceState);

        // Restore last position
        if (savedInstanceState != null) {
            // Defaults to 0 when the key is absent, which restores the list to its top.
            mSavedListFirstVisiblePosition = savedInstanceState.getInt(SAVED_LIST_FIRST_VISIBLE_POSITION);
        }

        FragmentActivity activity = getActivity();
        // The application object must be an ApplicationOem or this cast throws. These references
        // must exist before onResume, which uses mSessionManager without a null check.
        mApplication = (ApplicationOem) activity.getApplication();
        mPreferences = mApplication.getPreferences();
        mSessionManager = mApplication.getSessionManager();

        // Safe to call here because onCreateView has already looked up the text views. Both
        // setters do nothing if a view was not found.
        setProgressText(getProgressText());
        setEmptyText(getEmptyText());

        ListView listView = getListView();
        // Hides the row dividers by giving them zero height and no drawable.
        listView.setDividerHeight(0);
        listView.setDivider(null);
        if (getFastScrollEnabled()) {
            listView.setFastScrollEnabled(true);
        }
        listView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        

        // Must be assigned before the first reloadAllItems, because createListAdapter passes
        // mItemActions to every new adapter.
        mItemActions = getItemActions();

        WtcLog.info(TAG, WtcString.getShortClassName(this) + ": -onActivityCreated(...)");

    }

    /**
     * Inflates the list layout and looks up the progress, empty and list views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        try {
            WtcLog.info(TAG, WtcString.getShortClassName(this) + ": +onCreateView(...)");

            // attachToRoot is false because the fragment manager adds the returned view to the
            // container.
            View root = inflater.inflate(R.layout.list_generic, container, false);

            if (root != null) {
                // The layout's initial state counts as "list shown", so a later
                // setListShown(false) is what brings up the spinner.
                mListShown = true;

                mEmptyView = (TextView) root.findViewById(android.R.id.empty);
                mProgressContainer = root.findViewById(R.id.progressContainer);
                mListContainer = root.findViewById(R.id.listContainer);
                mProgressText = (TextView) root.findViewById(R.id.progressText);
            }

            return root;
        }
        catch (InflateException e) {
            WtcLog.error(TAG, "onCreateView", e);
            // Logged and rethrown unchanged; the finally block logs the exit on both paths.
            throw e;
        }
        finally {
            WtcLog.info(TAG, WtcString.getShortClassName(this) + ": -onCreateView(...)");
        }
    }

    /**
     * The attaching activity must implement GenericListItemListener in order to handle callbacks that come from the list fragment.
     */
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        try {
            // This cast only checks the interface at runtime. The K, V and T type arguments are
            // not verified.
            mCallback = (GenericListItemListener<K, V, T>) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement GenericListItemListener");
        }

    }


    @Override
    public void onResume() {

        WtcLog.info(TAG, WtcString.getShortClassName(this) + ": +onResume()");

        super.onResume();

        // Paired with detach in onPause, so session messages reach handleMessage only while the
        // fragment is resumed. Attaching before the reload means events raised during it are not
        // lost.
        mSessionManager.attach(mHandler);

        reloadAllItems();

        WtcLog.info(TAG, WtcString.getShortClassName(this) + ": -onResume()");

    }

    @Override
    public void onPause() {

        WtcLog.info(TAG, WtcString.getShortClassName(this) + ": +onPause()");

        super.onPause();

        // Guards the case where onActivityCreated never assigned the session manager.
        if (mSessionManager != null) {
            mSessionManager.detach(mHandler);
        }

        WtcLog.info(TAG, WtcString.getShortClassName(this) + ": -onPause()");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onActivityCreated. Without a view there is no position to keep.
        if (getView() != null) {
            outState.putInt(SAVED_LIST_FIRST_VISIBLE_POSITION, getListView().getFirstVisiblePosition());
        }
    }

    /**
     * When an item of the list is clicked while push-to-talk is in its normal state, selects it
     * (or unselects it if it was selected and unselecting is allowed).
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // Clicks are ignored while push-to-talk is not in its normal state. A click needs rows,
        // and rows exist only when an adapter is set, so mAdapter is non-null here.
        if (mAdapter.mIsPushToTalkStateNormal) {
    
            super.onListItemClick(l, v, position, id);
            
            l.smoothScrollToPosition(position);
    
            Set<Integer> selectedPositions = mAdapter.getSelectedPositions();
            
            boolean selected = false;
            if (selectedPositions.contains(position)) {
                selected = true;
            }
    
            // With unselect allowed, clicking the selected row clears it; otherwise the click
            // always selects the row again.
            if (getAllowUnselect()) {
                setSelectedItemByPosition(position, (!selected));
            }
            else {
                setSelectedItemByPosition(position, true);
            }
        }
        
    }

    /**
     * Handler given to the session manager. Every message is forwarded to this instance's
     * handleMessage, which subclasses may override.
     */
    private final WtcWeakReferenceHandler<FragmentListGeneric<K, V, T>> mHandler = new WtcWeakReferenceHandler<FragmentListGeneric<K, V, T>>(this) {
        @Override
        protected void handleMessage(FragmentListGeneric<K, V, T> fragment, Message msg) {
            fragment.handleMessage(msg);
        }
    };

    
    /**
     * Subclasses should override this as required (e.g. for lists that do not select items but send actions instead).
     */
    protected void handleMessage(Message msg) {
        
        // CLIENT_DISCONNECTED, CHANNELS_AND_ENDPOINTS_READY and DEVICE_CONNECTION_STATE_CHANGE all
        // trigger a full rebuild. PUSH_TO_TALK_STATE_CHANGE only updates the push-to-talk flag on
        // the existing adapter.
        switch (msg.what) {
        case WaveSessionManager.Messages.CLIENT_DISCONNECTED: {
            WtcLog.info(TAG, "handleMessage: CLIENT_DISCONNECTED");
            reloadAllItems();
            break;
        }
        case WaveSessionManager.Messages.DEVICE_CONNECTION_STATE_CHANGE: {
            WtcLog.info(TAG, "handleMessage: DEVICE_CONNECTION_STATE_CHANGE");
            reloadAllItems();
            break;
        }
        case WaveSessionManager.Messages.CHANNELS_AND_ENDPOINTS_READY: {
            WtcLog.info(TAG, "handleMessage: CHANNELS_AND_ENDPOINTS_READY");
            reloadAllItems();
            break;
        }
        case WaveSessionManager.Messages.PUSH_TO_TALK_STATE_CHANGE: {
            WtcLog.info(TAG, "handleMessage: PUSH_TO_TALK_STATE_CHANGE");
            if (mAdapter != null) {
                
                // The flag is always stored, but rows are redrawn here only when the state returns
                // to normal. A change to non-normal shows on the next redraw.
                boolean isNormal = mSessionManager.getPushToTalkManager().getIsNormal();
                
                mAdapter.setIsPushToTalkStateNormal(isNormal);
                if (isNormal) {
                    mAdapter.notifyDataSetChanged();
                }
                WtcLog.info(TAG, "PUSH_TO_TALK_STATE_CHANGE: isNormal=" + isNormal);
            }
            break;
        }
        }
    }

    /**
     * Loads all items into a new adapter, refreshes the view and notifies the listener about the selected item
     */
    protected void reloadAllItems() {
        
        WtcLog.info(TAG, WtcString.getShortClassName(this) + ": +reloadAllItems()");


        // Cleared first so that when getItems returns null, setListAdapter(null) below detaches
        // the previous adapter.
        mAdapter = null;

        // hasItems alone decides spinner versus list, separately from getItems. The list can
        // therefore be shown with only its empty text.
        final boolean hasItems = getHasItems();
        WtcLog.info(TAG, "reloadAllItems: hasItems=" + hasItems);

        final Enumeration<V> items = getItems();
        WtcLog.info(TAG, "reloadAllItems: items=" + items);
        
        if (items != null) {
            FragmentActivity activity = getActivity();
            Class<? extends T> classItem = getItemClass();
            // A new adapter is built on every reload, so selection is not carried over from the
            // old one. It is restored only from getSelectedItem.
            mAdapter = createListAdapter(activity, classItem, items);
            
            int itemCount = mAdapter.getCount();
            WtcLog.info(TAG, "reloadAllItems: itemCount=" + itemCount);

            if (itemCount > 0) {
                T item = getSelectedItem();
                if (item != null) {
                    // This also stores the selection via setPreferenceSelectedItem and notifies
                    // mCallback. With zero rows, or no selected item, the listener is not called
                    // at all.
                    setSelectedItemByItemId(item.getId(), true);
                }
            }
        }
        else {
            // Null items: the listener is told that nothing is selected.
            mCallback.onListItemSelected(this, null);
        }

        setListAdapter(mAdapter);

        ListView listView = getListView();
        if (listView != null) {
            // Every reload jumps back to the position read from the saved state, not to the user's
            // current scroll position.
            listView.setSelection(mSavedListFirstVisiblePosition);
        }

        setProgressText(getProgressText());
        setEmptyText(getEmptyText());

        setListShown(hasItems);  // Clear spinner and show list when there are items.
        
        WtcLog.info(TAG, WtcString.getShortClassName(this) + ": -reloadAllItems()");
    }


     /**
     * Select/unselect an item in the list
     * @param position
     * @param selected
     */
    protected void setSelectedItemByPosition(int position, boolean selected) {
         
        WtcLog.info(TAG, "setSelectedItemByPosition(position=" + position + ", selected=" + selected + ")");
        
        // A null result is still passed on. The stored selection is cleared and the listener
        // receives null.
        T item = mAdapter.setSelectedByPosition(position, selected);
        if (item == null) {
            WtcLog.warn(TAG, "setSelectedItemByPosition: mAdapter.setSelectedByPosition(" + position + ", " + selected + ") returned null");
        }
        
        setSelectedItem(item);
    }
    
    /**
     * Select an item in the list by its id
     * @param itemId
     * @param selected
     */
    protected void setSelectedItemByItemId(K itemId, boolean selected) {
         
        WtcLog.info(TAG, "setSelectedItemByItemId(id=" + itemId + ", selected=" + selected + ")");
        
        T item = mAdapter.setSelectedByItemId(itemId, true);
        if (item == null) {
            WtcLog.warn(TAG, "setSelectedItemByItemId: mAdapter.setSelectedByItemId(" + itemId + ", " + selected + ") returned null");
        }
        
        setSelectedItem(item);
    }
    

    /**
     * Select an item in the list.
     * 
     * @param item
     */
    private void setSelectedItem(T item) {
         
        // The preference is written before the listener is notified.
        WtcLog.info(TAG, "setSelectedItem(item=" + item + ")");
        
        setPreferenceSelectedItem(item);
        
        mCallback.onListItemSelected(this, item);
    }
    


    /**
     * Scroll the list to the selected items.
     */
    protected void scrollToVisible() {
        if (mAdapter != null) {
            ListView listView = getListView();
            Set<Integer> selectedPositions = mAdapter.getSelectedPositions();
            // Each setSelection replaces the previous one, so the last position visited wins. Set
            // iteration order is not defined.
            for (Integer position : selectedPositions) {
                listView.setSelection(position);
            }
        }
    }



    @Override
    public void notifyDataSetChanged() {
        // A data change from outside rebuilds the whole adapter rather than refreshing the rows.
        reloadAllItems();
    }
  
    
    /**
     * Get the ItemAction[]. This is used by the ListAdapterGeneric to populate the local do actions list.
     */
    protected abstract HashMap<Class<?>, ListAdapterGeneric.ItemAction[]> getItemActions();

    
    /**
     * Return whether fast scroll should be rendered in the list view.
     */
    protected abstract boolean getFastScrollEnabled();
    
    
    /**
     * Return whether the fragment has content to display.
     */
    protected abstract boolean getHasItems();
    
    
    /**
     * Return whether it is allowable to nullify the currently selected item.
     */
    protected abstract boolean getAllowUnselect();
    
    
    /**
     * Get the items to display in the list. If the list can't display any items yet, or ever, null is returned.
     * Return type is generic so that this can be used by ListAdapterGeneric.
     */
    protected abstract Enumeration<V> getItems();
    
    
    /**
     * Return the class for the list items. Type is generic so this can be passed to the ListAdapterGeneric.
     */
    protected abstract Class<? extends T> getItemClass();
    
    
    /**
     * Get the progress text to display in the list.
     */
    protected abstract CharSequence getProgressText();
    
    
    /**
     * Get the empty text to display in the list.
     */
    protected abstract CharSequence getEmptyText();


    /**
     * Get the item that is currently selected. Null should be returned if there is no item selected.
     */
    protected abstract T getSelectedItem();
    
    
    /**
     * Set the item that should be selected in the list. Null should be passed if there is no item selected.
     */
    protected abstract void setPreferenceSelectedItem(T item);


    /**
     * Implement to respond to item actions.
     */
    protected abstract boolean onListItemAction(T item, ListAdapterGeneric.ItemAction action);

    
    /**
     * Item action listener to handle ListAdapterGeneric item actions.
     */
    protected final ListAdapterGeneric.ItemActionListener<T> mItemActionListener = new ListAdapterGeneric.ItemActionListener<T>() {
		// Created with the instance, so it already exists when createListAdapter passes it to an
		// adapter.
		@Override
		public boolean onAction(T item, ListAdapterGeneric.ItemAction action) {
			return onListItemAction(item, action);
		}
    };
}
