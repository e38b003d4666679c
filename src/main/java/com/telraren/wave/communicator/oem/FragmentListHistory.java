/*
 * Shows the history list from a CursorLoader on the URI that WaveHistoryItemProviderOem.getDataUri
 * gives, swapping each loaded cursor into a ListAdapterHistory. onActivityCreated must run first:
 * it creates the adapter, reads the session manager and starts loader 0. While resumed, a runnable
 * posted on mHandler re-runs reloadAllItems once a second, and three session-manager messages
 * trigger it as well. reloadAllItems shows the progress spinner until the session reports channels
 * and endpoints ready, then shows the list. It also restarts the loader so the provider is queried
 * again. onPause stops the timer and detaches from the session manager.
 */
package com.telraren.wave.communicator.oem;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.telraren.wave.communicator.oem.data.WaveHistoryItemProviderOem;
import com.telraren.wave.thinclient.WtcWeakReferenceHandler;
import com.telraren.wave.thinclient.logging.WtcLog;
import com.telraren.wave.thinclient.session.WaveSessionManager;
import com.telraren.wave.thinclient.util.WtcString;

public class FragmentListHistory extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = WtcLog.TAG(FragmentListHistory.class);

    /**
     * Delay between timed reloads; at 1000 ms the loader is restarted about once a second while
     * the fragment is resumed.
     */
    private static final long HISTORY_REFRESH_INTERVAL_MS = 1000;

    private WaveSessionManager mSessionManager;

    private ListAdapterHistory mHistoryAdapter;

    // The views that make up the list content frame, used for fade animation when showing/hiding the list
    private View mProgressContainer;
    private View mListContainer;

    // The views that make up the interior of the progress/empty container, used for setText
    private TextView mProgressText;
    private TextView mEmptyView;

    private boolean mListShown;  // Tracks the list state (spinner vs animate show)

    /**
     * The isResumed check stops a run that slips through after onPause from starting the loop
     * again.
     */
    private final Runnable mReloadList = new Runnable() {
        @Override
        public void run() {
            if (FragmentListHistory.this.isResumed()) {
                loopReloadList();
            }
        }
    };

    // Reloads the list now and schedules the next reload while the fragment is resumed
    private void loopReloadList() {
        // Each pass reloads first, then posts exactly one next pass, so the chain goes on until
        // removeCallbacks in onPause removes the pending post.
        reloadAllItems();
        
        mHandler.postDelayed(mReloadList, HISTORY_REFRESH_INTERVAL_MS);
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
        // Acts only when the state changes, so the reload every second does not restart the fade
        // animations while readiness stays the same.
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
     * fragment lifecycle method for when the activity that this fragment is contained in has been created.  Implements initLoader from loader manager.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
       
        WtcLog.info(TAG, WtcString.getShortClassName(this) + ": +onActivityCreated(...)");
        super.onActivityCreated(savedInstanceState);

        // The adapter starts with no cursor; rows arrive through onLoadFinished, so it must exist
        // before initLoader can deliver results.
        mHistoryAdapter = new ListAdapterHistory(getActivity(), null, 0);

        // Throws ClassCastException if the host application is not an ApplicationOem.
        ApplicationOem application = (ApplicationOem) getActivity().getApplication();
        mSessionManager = application.getSessionManager();

        // Loader id 0 with no arguments; restartLoader in reloadAllItems uses the same id and
        // replaces this loader.
        getLoaderManager().initLoader(0, null, this);
        // Needs mSessionManager, set just above, and the container views found in onCreateView.
        reloadAllItems();

        WtcLog.info(TAG, WtcString.getShortClassName(this) + ": -onActivityCreated(...)");

    }

    /**
     * Inflates the list layout and looks up the progress, empty and list views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        try {
            WtcLog.info(TAG, WtcString.getShortClassName(this) + ": +onCreateView(...)");

            View root = inflater.inflate(R.layout.list_generic, container, false);

            if (root != null) {
                // Starting at true means the first setListShown(false) switches to the spinner,
                // while setListShown(true) changes nothing.
                mListShown = true;

                mEmptyView = (TextView) root.findViewById(android.R.id.empty);
                mProgressContainer = root.findViewById(R.id.progressContainer);
                mListContainer = root.findViewById(R.id.listContainer);
                mProgressText = (TextView) root.findViewById(R.id.progressText);
            }

            return root;
        }
        finally {
            // Runs in finally, so the exit log is written even when inflation throws.
            WtcLog.info(TAG, WtcString.getShortClassName(this) + ": -onCreateView(...)");
        }
    }

    @Override
    public void onResume() {
       
        WtcLog.info(TAG, WtcString.getShortClassName(this) + ": +onResume()");
        
        super.onResume();
        
        // Session messages reach handleMessage only between this attach and the detach in onPause.
        mSessionManager.attach(mHandler);

        setListAdapter(mHistoryAdapter);

        // Reloads at once, then every HISTORY_REFRESH_INTERVAL_MS until paused.
        loopReloadList();
        
        WtcLog.info(TAG, WtcString.getShortClassName(this) + ": -onResume()");
    }

    @Override
    public void onPause() {
        
        WtcLog.info(TAG, WtcString.getShortClassName(this) + ": +onPause()");

        super.onPause();
        
        // Drops the pending reload; together with the isResumed check in mReloadList, this ends
        // the timed loop.
        mHandler.removeCallbacks(mReloadList);
        
        // Null when onActivityCreated has not run.
        if (mSessionManager != null) {
            mSessionManager.detach(mHandler);
        }
        WtcLog.info(TAG, WtcString.getShortClassName(this) + ": -onPause()");
    }

    /**
     * Forwards each message to the handleMessage of the fragment it is handed.
     */
    private final WtcWeakReferenceHandler<FragmentListHistory> mHandler = new WtcWeakReferenceHandler<FragmentListHistory>(this) {
      @Override
      protected void handleMessage(FragmentListHistory fragment, Message msg) {
          fragment.handleMessage(msg);
      }
    };
    
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        Activity activity = getActivity();
        // Null projection, selection and sort order: every column and row of the history URI, in
        // the provider's default order.
        Uri contentUri = WaveHistoryItemProviderOem.getDataUri(activity);
        return new CursorLoader(activity, contentUri, null, null, null, null);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Clears the adapter's cursor when the loader resets, so rows stop reading a cursor the
        // loader is about to release.
        mHistoryAdapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor newCursor) {
        // The old cursor is not closed here; the loader owns the cursors it delivers.
        mHistoryAdapter.swapCursor(newCursor);
    }

    /**
     * Subclasses should override this as required.
     */
    protected void handleMessage(Message msg) {
        
        // The three handled messages all run the same full reload; any other message is ignored.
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
        }
    }

    /**
     * Shows the list or the connection progress and restarts the history loader.
     */
    protected void reloadAllItems() {
        
        // Whether the list shows depends on session readiness, not on whether history has any
        // rows.
        final boolean hasItems = mSessionManager.getChannelsAndEndpointsReady();
        
        setListShown(hasItems);  // Clear spinner and show list when channels and endpoints are ready.
      
        if (!hasItems) {
            // The progress text is refreshed only while the spinner is showing, so each timed pass
            // shows the latest connection progress.
            setProgressText(mSessionManager.getConnectionProgressText());
        }

        // Restarting discards the current query and runs a new one, so history is re-read on every
        // pass even without a change notification.
        getLoaderManager().restartLoader(0, null, this);
    }

}
