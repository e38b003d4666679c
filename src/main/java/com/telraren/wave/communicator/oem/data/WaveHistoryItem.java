package com.telraren.wave.communicator.oem.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.telraren.wave.thinclient.WtcClientChannel;
import com.telraren.wave.thinclient.protocol.types.WtcpAddressBookInfo;
import com.telraren.wave.thinclient.protocol.types.WtcpEndpointInfo;
import com.telraren.wave.thinclient.util.WtcString;

/**
 * Represents a single item in the Wave History.
 */
public class WaveHistoryItem
{
    /**
     * Constructor
     */
    public WaveHistoryItem(WtcClientChannel channel, WtcpEndpointInfo endpointInfo)
    {
        // A null channel leaves mChannelId null, which the matching rules below treat as a
        // peer-to-peer item.
        if (channel != null) {
            mChannelId = channel.getIdSession().value;
            mChannelName = channel.getName();
        }

        // A null endpointInfo leaves mEndpointId null, and such an item never matches in
        // isMatchingHistoryItem(channel, endpointInfo).
        if (endpointInfo != null) {
            mEndpointId = endpointInfo.getId();
            mEndpointName = endpointInfo.getDisplayName();
        }

        mStartMillis = System.currentTimeMillis();
        // An end time of 0 means the item is still running; getDuration() then measures up to the
        // current time.
        mEndMillis = 0;

    }

    /**
     * Constructor
     */
    public WaveHistoryItem(WtcpAddressBookInfo addressBookInfo)
    {
        mChannelId = null;
        mChannelName = null;

        // A null entry is stored as empty strings so that isMatchingHistoryItem(null) can match it
        // later.
        if(addressBookInfo == null)
        {
            mEndpointId = "";
            mEndpointName = "";
        }
        else
        {
            mEndpointId = addressBookInfo.itemId;
            mEndpointName = addressBookInfo.itemDisplayName;
        }

        mStartMillis = System.currentTimeMillis();
        mEndMillis = 0;
    }

    /**
     * Constructor
     */
    public WaveHistoryItem(Cursor cursor) throws IllegalAccessException
    {
        if(cursor == null)
        {
            throw new IllegalArgumentException();
        }

        // The cursor must include all six columns; getColumnIndex() returns -1 for a column left
        // out of the projection.
        // A SQL NULL channel id stays null, so a peer-to-peer item is loaded as one.
        int channelIdIndex = cursor.getColumnIndex(WaveHistoryItemProviderOem.Columns.ChannelId);
        mChannelId = cursor.isNull(channelIdIndex) ? null : cursor.getInt(channelIdIndex);
        mChannelName = cursor.getString(cursor.getColumnIndex(WaveHistoryItemProviderOem.Columns.ChannelName));
        mEndpointId = cursor.getString(cursor.getColumnIndex(WaveHistoryItemProviderOem.Columns.EndpointId));
        mEndpointName = cursor.getString(cursor.getColumnIndex(WaveHistoryItemProviderOem.Columns.EndpointName));
        mStartMillis = cursor.getLong(cursor.getColumnIndex(WaveHistoryItemProviderOem.Columns.StartTimestamp));
        mEndMillis = cursor.getLong(cursor.getColumnIndex(WaveHistoryItemProviderOem.Columns.EndTimestamp));
    }

    /**
     * Determines whether or not the specified data matches this history item.
     *
     * @param channel
     *        Wave Wrappper client channel to check for matching. May be NULL.
     */
    public boolean isMatchingHistoryItem(WtcClientChannel channel, WtcpEndpointInfo endpointInfo)
    {
        if(mEndpointId == null || endpointInfo == null)
            return false;

        // Channel items match only the same endpoint on the same channel session; peer-to-peer
        // items match only when no channel is given.
        if(mChannelId == null)
        {
            return mEndpointId.equals(endpointInfo.getId()) && channel == null;
        }
        else
        {
            return mEndpointId.equals(endpointInfo.getId()) &&
                   channel != null &&
                   mChannelId.intValue() == channel.getIdSession().value;
        }
    }

    /**
     * Determines whether or not the specified data matches this history item.
     *
     * @param item The Wave Wrapper address book item to check for matching. May be null.
     */
    public boolean isMatchingHistoryItem(WtcpAddressBookInfo item)
    {
        boolean isMatchingItem = true;

        // A null item matches only an entry built from a null address book entry, that is an empty
        // endpoint id and no channel.
        if(item == null)
        {
            if(!"".equals(mEndpointId) || mChannelId != null)
            {
                isMatchingItem = false;
            }
        }
        else
        {
            if(mEndpointId == null ||
                    mChannelId != null ||
                    !mEndpointId.equals(item.itemId))
            {
                isMatchingItem = false;
            }
        }

        return isMatchingItem;
    }

    /**
     * Stops this history item's recording, i.e., action that this item represents
     * has completed. Technically, the end timestamp for this item will be determined
     * as the time when this method was called.
     */
    public void stop()
    {
        mEndMillis = System.currentTimeMillis();
    }


    /**
     * @return Name of the Wave Wrapper channel associated with this item. May be null.
     */
    public String getChannelName() { return mChannelName; }


    /**
     * @return Name of the Wave Wrapper endpoint associated with this item. May be null.
     */
    public String getEndpointName() { return mEndpointName; }

    /**
     * @return Amount of time that has passed, in milliseconds, since this call
     *         entry's action completed.
     */
    public long getTimeSinceCallEnded()
    {
        return System.currentTimeMillis() - mEndMillis;
    }


    /**
     * @return The duration of the call associated with this history item, in milliseconds
     */
    public long getDuration()
    {
        long durationMillis = 0;

        // Example: start 1,000 and end 0 read at 5,000 gives 4,000 ms; after stop() at 6,000 it
        // stays 5,000 ms.
        if (mEndMillis != 0) {
            durationMillis = mEndMillis - mStartMillis;
        } else {
            durationMillis = System.currentTimeMillis() - mStartMillis;
        }

        return durationMillis;
    }

    /**
     * @return String representation of this {@code WaveHistoryItem} for debug purposes.
     */
    @Override
    public String toString()
    {
        return  "(" +
                    "endpointId=" + WtcString.quote(mEndpointId) + ", " +
                    "endpointName=" + WtcString.quote(mEndpointName) + ", " +
                    "channelId=" + WtcString.quote(mChannelId) + ", " +
                    "channelName=" + WtcString.quote(mChannelName) + ", " +
                    "startMillis=" + WtcString.quote(mStartMillis) + ", " +
                    "endMillis=" + WtcString.quote(mEndMillis) +
                    ")";
    }

    public ContentValues getContentValues()
    {
        ContentValues historyContentValues = new ContentValues();

        // A null mChannelId is written as SQL NULL, which keeps peer-to-peer items apart from
        // channel items.
        historyContentValues.put(WaveHistoryItemProviderOem.Columns.ChannelId, mChannelId);
        historyContentValues.put(WaveHistoryItemProviderOem.Columns.ChannelName, mChannelName);
        historyContentValues.put(WaveHistoryItemProviderOem.Columns.EndpointId, mEndpointId);
        historyContentValues.put(WaveHistoryItemProviderOem.Columns.EndpointName, mEndpointName);
        historyContentValues.put(WaveHistoryItemProviderOem.Columns.StartTimestamp, mStartMillis);
        historyContentValues.put(WaveHistoryItemProviderOem.Columns.EndTimestamp, mEndMillis);

        return historyContentValues;
    }

    // The Channel Id. --> will be NULL if this a p2p call or message.
    private Integer mChannelId;

    // The name of the channel
    private String mChannelName;

    // The Id of the call or message.
    private String mEndpointId;

    // The name of the call or message.
    private String mEndpointName;

    // The system timestamp for when this call began.
    private long mStartMillis;

    // The system timestamp for when this call entry completed.
    private long mEndMillis;
}
