/*
 * Serves history items from one SQLite table through the ContentProvider query, insert, update and
 * delete entry points. onCreate opens the database once through HistoryItemHelper and keeps a read
 * and a write handle for every later call. Every write notifies observers on the data URI built
 * from the oem_data_uri resource, and query cursors register on that same URI, so any change
 * refreshes every open cursor whatever URI the request used. A numeric last path segment on the
 * request URI narrows query, update and delete to that row id. The Columns names are the ones
 * WaveHistoryItem reads from a cursor and writes into ContentValues.
 */
package com.telraren.wave.communicator.oem.data;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

import com.telraren.wave.communicator.oem.R;
import com.telraren.wave.thinclient.logging.WtcLog;

public class WaveHistoryItemProviderOem extends ContentProvider {

    public static Uri getDataUri(Context context)
    {
	// The data URI is driven by the resource 'oem_data_uri', which can be customized
	// by an OEM downstream in order to prevent conflicts with other OEM applications
	// which include the ThinClient
        return Uri.parse(context.getString(R.string.oem_data_uri));
    }


    protected static final String TAG = WtcLog.TAG(WaveHistoryItemProviderOem.class);

    /**
     * Field values are the SQL column names; BaseColumns adds the _ID primary key column.
     */
    public static class Columns implements BaseColumns {
        public static final String EndpointId = "EndpointId";
        public static final String EndpointName = "EndpointName";
        public static final String ChannelId = "ChannelId";
        public static final String ChannelName = "ChannelName";
        public static final String StartTimestamp = "StartTimestamp";
        public static final String EndTimestamp = "EndTimestamp";
    }

    private Uri     mDataUri;
    private ContentResolver mContentResolver;

    private HistoryItemHelper mHelper;
    private SQLiteDatabase mReadable;
    private SQLiteDatabase mWritable;


    /**
     * Raising this number makes onUpgrade drop and recreate the table on existing installs,
     * discarding all stored history.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "history_items.db";
    private static final String TABLE_NAME = "history_items";

    protected static class HistoryItemHelper extends SQLiteOpenHelper {

        HistoryItemHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_NAME + " (" +
                    Columns._ID + " INTEGER PRIMARY KEY," +
                    Columns.EndpointId + " TEXT," +
                    Columns.EndpointName + " TEXT," +
                    Columns.ChannelId + " INTEGER," +
                    Columns.ChannelName + " TEXT," +
                    Columns.StartTimestamp + " INTEGER," +
                    Columns.EndTimestamp + " INTEGER" +
                    ");");
        }

        private void dropTable(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrades migrate nothing: the table is recreated empty.
            if (oldVersion < newVersion) {
                WtcLog.debug(TAG, "Data onUpgrade from " + oldVersion + " to " + newVersion);
                dropTable(db);
                onCreate(db);
            }
        }
    }

    @Override
    public boolean onCreate() {

        Context context = getContext();

        mContentResolver = context.getContentResolver();
        mDataUri = getDataUri(context);

        mHelper = new HistoryItemHelper(context);
        // Handles are opened once here and reused by every call, so the other methods need
        // onCreate to have run.
        mReadable = mHelper.getReadableDatabase();
        mWritable = mHelper.getWritableDatabase();

        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Resolver calls that ask for a MIME type get UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {

        selection = getSelectionFromId(uri, selection);

        // Newest end time first; items still running store EndTimestamp 0 and so sort last.
        if (sortOrder == null) {
            sortOrder = Columns.EndTimestamp  + " DESC"; // latest entries first
        }
        Cursor cursor = mReadable.query(TABLE_NAME, projection, selection, selectionArgs, null,
                null, sortOrder);
        // Registered on the fixed data URI, so notifyChange calls in the write methods reach this
        // cursor.
        cursor.setNotificationUri(mContentResolver, mDataUri);
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        selection = getSelectionFromId(uri, selection);

        int rowsDeleted = mWritable.delete(TABLE_NAME, selection, selectionArgs);
        mContentResolver.notifyChange(mDataUri, null);
        return rowsDeleted;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        // Passing EndpointId as the null-column hack lets an empty ContentValues still insert a
        // row, with EndpointId NULL.
        long id =  mWritable.insert(TABLE_NAME, Columns.EndpointId, values);
        mContentResolver.notifyChange(mDataUri, null);
        // The new row id is appended to the request URI; SQLiteDatabase.insert returns -1 when no
        // row was added, and that value is appended as is.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        
        
        // With no id on the URI and a null selection, every row is updated.
        selection = getSelectionFromId(uri, selection);
        WtcLog.debug(TAG, "update where " + selection);
        int rowsModified = mWritable.update(TABLE_NAME, values, selection, selectionArgs);

        mContentResolver.notifyChange(mDataUri, null);
        return rowsModified;
    }

    /**
     * Adds an id clause only when parseId() does not return -1. Example: a URI ending in /42 with
     * "EndpointId = ?" gives "(EndpointId = ?) and _id = 42"; a null selection gives "_id = 42".
     */
    private String getSelectionFromId(Uri uri, String selection) {
        // parseId reads the last path segment: it returns -1 when the URI has no path segment and
        // throws NumberFormatException when that segment is not a number.
        long id = ContentUris.parseId(uri);
        if (id != -1) {
            if (selection == null) selection = "";
            else             selection = "(" + selection + ") and ";
            // Wrapping the caller's selection in parentheses keeps an OR inside it from escaping
            // the id restriction.
            selection += Columns._ID + " = " + id;
        }

        return selection;
    }
}
