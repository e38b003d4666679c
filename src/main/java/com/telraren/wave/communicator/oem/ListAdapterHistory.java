/*
 * Fills history rows from a database cursor. newView inflates the row layout, and bindView wraps
 * the current cursor row in a WaveHistoryItem. bindView then writes the caller name, the channel
 * or a private-call label, the time since the call ended, and the duration into the row's text
 * views. Each text view is set only when its lookup finds it.
 */
package com.telraren.wave.communicator.oem;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telraren.wave.communicator.oem.data.WaveHistoryItem;
import com.telraren.wave.communicator.util.UtilsOem;
import com.telraren.wave.thinclient.logging.WtcLog;

public class ListAdapterHistory extends CursorAdapter {      // Provide simple views to be used to display call item data

    protected static final String TAG = WtcLog.TAG(ListAdapterHistory.class);

    LayoutInflater mLayoutInflater;
    
    public ListAdapterHistory(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
        // The inflater is created once here and reused for every row newView creates.
        mLayoutInflater = LayoutInflater.from(context);
    }   
        
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return mLayoutInflater.inflate(R.layout.history_list_item, parent, false);
   }

   @Override
    public void bindView(View view, Context context, Cursor cursor) {
        try {
            if (cursor != null) {
                // The WaveHistoryItem constructor can throw IllegalAccessException, which the
                // catch below handles.
                WaveHistoryItem historyItem = new WaveHistoryItem(cursor);

                // Person who made the call or had the call made to them
                TextView textViewAlias = UtilsOem.ViewHolder.get(view, R.id.history_list_item_alias);
                if (textViewAlias != null) {
                    String endpointName = historyItem.getEndpointName();
                    // A null or empty endpoint name shows the unknown-caller string instead.
                    if( endpointName == null || endpointName.length() == 0) {
                        endpointName = context.getString(R.string.private_call_unknown_caller);
                    }
                    textViewAlias.setText(endpointName);
                }

                // Group can be null if the call was not made in a group
                TextView textViewSource = UtilsOem.ViewHolder.get(view, R.id.history_list_item_source);
                if (textViewSource != null) {
                    // A null channel name marks a private call, so the private-call label is
                    // shown.
                    if (historyItem.getChannelName() != null) {
                        textViewSource.setText(historyItem.getChannelName());
                    } else {
                        textViewSource.setText(context.getString(R.string.private_call));
                    }
                }

                // Time elapsed since the call ended
                TextView textViewStartTimestamp = UtilsOem.ViewHolder.get(view, R.id.history_list_item_start_timestamp);
                if (textViewStartTimestamp != null) {
                    long timesinceCallEnded = historyItem.getTimeSinceCallEnded();                    
                    String timediff = UtilsOem.getTimeDiff( context, timesinceCallEnded, true, false );
                    // The ago_formatted string is used as a format pattern, with the elapsed time
                    // text as its only argument.
                    String text = String.format(context.getString(R.string.ago_formatted), timediff);
                    textViewStartTimestamp.setText(text);
                }

                // Duration of the call
                TextView textViewDuration = UtilsOem.ViewHolder.get(view, R.id.history_list_item_duration);
                if (textViewDuration != null) {
                    textViewDuration.setText(UtilsOem.getTimeDiff(context, historyItem.getDuration(), true, false));
                }
            }

        } catch (IllegalAccessException e) {
            // On failure the error is logged and the row keeps whatever text it already had.
            WtcLog.error(TAG, "Cursor is null which shouldn't happen.");
        }
    }
}
