/*
 * Shows the device log in a searchable list and lets it be shared as email text. loadLog builds a
 * header from the intent's message and the user and device data, then starts a LogReaderTask. That
 * task gets the raw log, colors each line and hands the lines in batches to a LogAdapter on the UI
 * thread. When the task ends, the adapter puts the header and a divider row on top, trims lines to
 * fit EMAIL_MAX_BYTES and rebuilds the combined text that shareLog sends. Search walks the
 * adapter's rows case-insensitively from the tapped, visible or last-found row and highlights the
 * match.
 */
package com.telraren.wave.communicator.oem;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Process;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telraren.wave.communicator.util.UtilsOem;
import com.telraren.wave.thinclient.data.WaveChannelModel;
import com.telraren.wave.thinclient.data.WavePreferences;
import com.telraren.wave.thinclient.logging.WtcLog;
import com.telraren.wave.thinclient.util.WaveLogCat;
import com.telraren.wave.thinclient.util.WaveUtils;
import com.telraren.wave.thinclient.util.WtcString;
import com.telraren.wave.thinclient.util.WtcUtilsPlatform;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActivityDebug extends ActionBarActivity implements SearchView.OnQueryTextListener, AdapterView.OnItemClickListener {
    private static final String TAG = WtcLog.TAG(ActivityDebug.class);

    /**
     * Limit on the combined text, counted in chars: header plus divider plus each log line with
     * its linefeed. 56 * 1024 = 57344. It is also the limit passed to WaveLogCat.load.
     */
    public static int EMAIL_MAX_BYTES = 56 * 1024;

    private static final String TYPEFACE_FAMILY = "monospace"; // normal, sans-serif, sans-serif-light, sans-serif-thin, sans-serif-condensed, sans-serif-medium and monospace
    /**
     * Relative size applied through RelativeSizeSpan, so text shows at 0.8 times the TextView's
     * own size.
     */
    private static final float TYPEFACE_SIZE = 0.8F;

    // > 0 replaces the log with this many generated lines
    private static int FAKE_LOG_LINES = 0;

    // log lines collected before each progress update
    private static int ACCUMULATOR_MAX = 250;

    private static final String LINEFEED = WaveUtils.LINEFEED;

    /**
     * Text placed at the top of the header, followed by a blank line. If this extra or
     * EXTRA_LOG_RAW is present, the clear and refresh menu items are hidden.
     */
    public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
    public static final String EXTRA_LOG_RAW = "EXTRA_LOG_RAW";
    /**
     * Read only when EXTRA_LOG_RAW is present as well. It picks which process's lines get level
     * colors instead of this process.
     */
    public static final String EXTRA_LOG_PID = "EXTRA_LOG_PID";

    private WavePreferences mPreferences;
    private LogReaderTask mLogReaderTask;
    private LogAdapter mLogAdapter;
    private ListView mListView;
    /**
     * Cached raw log text, reused by loads that don't reset it and kept across recreation. Null
     * means the next task fetches a log.
     */
    private String mLogRaw;
    private String mHeader;
    /**
     * Last tapped row, or -1 for none. A typed search starts from it.
     */
    private int mPositionSelected = -1;
    /**
     * Row of the last match, or -1. Submit continues from the row after it, so -1 starts at row 0.
     */
    private int mPositionFound = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreferences = ((ApplicationOem)getApplication()).getPreferences();
        // Must run before setContentView, because Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_debug);
        // Restoring the cached header and raw log lets loadLog(false) show the same log again
        // instead of reading a new one.
        if (savedInstanceState != null) {
            mHeader = savedInstanceState.getString("mHeader");
            mLogRaw = savedInstanceState.getString("mLogRaw");
        }

        mListView = (ListView)findViewById(android.R.id.list);
        mListView.setOnItemClickListener(this);
        mListView.setFastScrollEnabled(true);
        loadLog(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Both strings are saved so a recreated activity reparses the same log text.
        savedInstanceState.putString("mHeader", mHeader);
        savedInstanceState.putString("mLogRaw", mLogRaw);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.activity_debug, menu);

        MenuItem itemFind = menu.findItem(R.id.menu_find);
        if (itemFind != null) {
            SearchView searchView = (SearchView)MenuItemCompat.getActionView(itemFind);
            if (searchView != null) {
                searchView.setOnQueryTextListener(this);
            }
        }

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        boolean standalone = false;
        if (bundle != null) {
            // The log is treated as standalone when the intent carries a message or a raw log. In
            // that case clear and refresh are hidden.
            standalone = bundle.containsKey(EXTRA_MESSAGE) || bundle.containsKey(EXTRA_LOG_RAW);
        }

        MenuItem itemClear = menu.findItem(R.id.menu_debug_clear);
        if (itemClear != null) {
            itemClear.setVisible(!standalone);
        }

        MenuItem itemRefresh = menu.findItem(R.id.menu_refresh);
        if (itemRefresh != null) {
            itemRefresh.setVisible(!standalone);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int itemId = item.getItemId();

        if (itemId == R.id.menu_find) {
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
            if (searchView != null) {
                // Expands the search view so it takes input at once.
                searchView.setIconified(false);
            }
        } else if (itemId == R.id.menu_share) {
            shareLog();

        } else if (itemId == R.id.menu_debug_clear) {
            // Clears the device log, then reloads with reset so the cached mLogRaw isn't parsed
            // again.
            WaveLogCat.clear();
            loadLog(true);

        } else if (itemId == R.id.menu_refresh) {
            loadLog(true);

        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * reset drops the cached header and raw log, so both are rebuilt and the log is read again. A
     * new adapter is always made and a load still running is cancelled, so old rows never mix with
     * the new ones.
     */
    private void loadLog(boolean reset) {
        // cancel(false) doesn't interrupt the worker. Batches it publishes later are dropped by
        // onProgressUpdate, and AsyncTask skips onPostExecute for a cancelled task, so the old
        // listener never runs onLogEnd.
        if (mLogReaderTask != null) {
            mLogReaderTask.cancel(false);
        }

        if (reset) {
            mHeader = null;
            mLogRaw = null;
        }

        // The header is built only when missing, so a restored or non-reset load keeps the same
        // text.
        if (mHeader == null) {
            StringBuilder sb = new StringBuilder();

            Intent intent = getIntent();
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String message = bundle.getString(EXTRA_MESSAGE);
                if (!WtcString.isNullOrEmpty(message)) {
                    sb.append(message).append(LINEFEED).append(LINEFEED);
                }
            }

            sb.append(getUserData());
            mHeader = sb.toString();
        }

        // Each load gets a fresh adapter, so its text stays empty until this load's onLogEnd.
        mLogAdapter = new LogAdapter(this);
        mListView.setAdapter(mLogAdapter);
        final long start = System.currentTimeMillis();

        setProgressBarIndeterminateVisibility(true);
        mLogReaderTask = new LogReaderTask(this, new LogReaderTask.LogReaderTaskListener() {
            @Override
            public void onLogRawLoaded(String logRaw) {
                // Called from doInBackground, so this runs on the worker thread, and only when the
                // task fetched the log itself.
                mLogRaw = logRaw;
            }

            @Override
            public void onLogLines(List<Spanned> logLines) {
                // Runs on the UI thread through onProgressUpdate. A null entry in the batch clears
                // the rows already added.
                mLogAdapter.addLogLines(logLines);
            }

            @Override
            public void onLogEnd() {
                final SpannableString header = newSpannableString(mHeader, Color.BLACK, Typeface.BOLD, TYPEFACE_FAMILY, TYPEFACE_SIZE);
                // Inserts the black bold header and the divider as rows 0 and 1, trims the first
                // log lines so the text fits, and builds the share text.
                mLogAdapter.setHeaderAndMaxTextLength(header, EMAIL_MAX_BYTES);

                final CharSequence emailMessage = mLogAdapter.getText();
                final long stop = System.currentTimeMillis();
                final long elapsed = stop - start;
                final int emailMessageLength = emailMessage.length();
                // The toast reports load time in milliseconds and the char length of the combined
                // text.
                WtcUtilsPlatform.toastLong(ActivityDebug.this, "onLogEnd: " + elapsed + "ms, " + emailMessageLength + " bytes");
                setProgressBarIndeterminateVisibility(false);
            }
        });
        // A null mLogRaw makes the task fetch a log, while a cached one is just parsed again.
        mLogReaderTask.execute(mLogRaw);
    }

    private void shareLog() {
        Intent intent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
        intent.setType("text/html");

        String subject = String.format(getString(R.string.debug_email_subject_formatted), getString(R.string.oem_app_full_name));
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);

        setProgressBarIndeterminateVisibility(true);

        // The adapter's combined text is filled only after the current load's onLogEnd. Sharing
        // during a load sends the new adapter's still-empty text.
        CharSequence emailMessage = mLogAdapter.getText();
        WtcLog.info(TAG, "shareLog: emailMessage.length()=" + emailMessage.length());
        intent.putExtra(android.content.Intent.EXTRA_TEXT, emailMessage);

        setProgressBarIndeterminateVisibility(false);

        String chooserTitle = String.format(getString(R.string.debug_send_title_formatted), subject);
        Intent chooser = Intent.createChooser(intent, chooserTitle);

        startActivity(chooser);
    }

    /**
     * Spans cover the whole string. Color is always set, style unless it is -1, and typeface
     * unless family is null or empty, followed by the relative size.
     */
    private static SpannableString newSpannableString(String s, int color, int style, String family, float proportion) {
        final SpannableString value = new SpannableString(s);
        final int length = value.length();
        value.setSpan(new ForegroundColorSpan(color), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (style != -1) {
            value.setSpan(new StyleSpan(style), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (!WtcString.isNullOrEmpty(family)) {
            value.setSpan(new TypefaceSpan(family), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (proportion != Float.NaN) {
            value.setSpan(new RelativeSizeSpan(proportion), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return value;
    }

    /**
     * Builds seven "Label: value" lines; the user values pass through WtcString.quote. The last
     * line has no linefeed, because setHeaderAndMaxTextLength appends one after the header.
     */
    private String getUserData() {
        final String versionName = ((ApplicationOem)getApplication()).getPlatformManager().getAppVersion();
        final String username = mPreferences.getUsername();
        final String server = mPreferences.getServer();
        final String selectedProfile = mPreferences.getSelectedProfileId();
        final WaveChannelModel selectedChannel = mPreferences.getSelectedChannel();

        StringBuilder sb = new StringBuilder();
        sb.append("Version: ").append(versionName).append(LINEFEED);
        sb.append("OS: ").append(WaveUtils.getOsVersion()).append(LINEFEED);
        sb.append("Device: ").append(WaveUtils.getDeviceName()).append(LINEFEED);
        sb.append("Username: ").append(WtcString.quote(username)).append(LINEFEED);
        sb.append("Server: ").append(WtcString.quote(server)).append(LINEFEED);
        sb.append("Selected Profile: ").append(WtcString.quote(selectedProfile)).append(LINEFEED);
        sb.append("Selected Channel: ").append(WtcString.quote(selectedChannel));
        return sb.toString();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Tapping a row only records where the next typed search starts; it doesn't highlight
        // anything.
        mPositionSelected = position;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Each submit jumps to the next match after the last one. After a miss, mPositionFound is
        // -1, so the search starts again from row 0.
        findPosition(mPositionFound + 1, query);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Every change searches again from the same start row, so a longer query can move the
        // match further down. Empty text does nothing and the current highlight stays.
        if (!WtcString.isNullOrEmpty(newText)) {
            int searchFrom = (mPositionSelected != -1)
                    ? mPositionSelected
                    : mListView.getFirstVisiblePosition();

            findPosition(searchFrom, newText);
        }
        return true;
    }

    private void findPosition(int searchFrom, String s) {
        // An out-of-range start wraps to 0. For example, with 10 rows and the last match on row 9,
        // submit asks for row 10, which resets to 0.
        if (searchFrom < 0 || searchFrom >= mLogAdapter.getCount()) {
            searchFrom = 0;
        }

        mPositionFound = mLogAdapter.findFirstPosition(searchFrom, s);
        // Off-screen matches are scrolled to smoothly, and on-screen matches are selected
        // directly.
        if (mPositionFound != -1) {
            mLogAdapter.setHighlight(mPositionFound);

            if (mPositionFound > mListView.getLastVisiblePosition() || mPositionFound < mListView.getFirstVisiblePosition()) {
                mListView.smoothScrollToPosition(mPositionFound);
            } else {
                mListView.setSelection(mPositionFound);
            }
        } else {
            // No match from searchFrom to the end: mPositionFound becomes -1 and the old highlight
            // stays.
            WtcUtilsPlatform.toastLong(this, "Reached end of log");
        }
    }

    /**
     * Takes a raw log string in, publishes lists of styled lines as progress and returns no
     * result. Being static, it reaches the activity only through mActivity and mListener.
     */
    private static class LogReaderTask extends AsyncTask<String, List<Spanned>, Void> {
        private final Activity mActivity;
        private final LogReaderTaskListener mListener;

        public LogReaderTask(Activity activity, LogReaderTaskListener listener) {
            mActivity = activity;
            mListener = listener;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after doInBackground returns, including after the exception
            // path.
            mListener.onLogEnd();
        }

        @Override
        protected void onProgressUpdate(List<Spanned>... progress) {
            // A batch published before the task was cancelled can still arrive; it is dropped.
            if (isCancelled()) {
                return;
            }
            // Each publishProgress call passes a single list, but the varargs form is still walked
            // in full.
            for (List<Spanned> accumulator : progress) {
                mListener.onLogLines(accumulator);
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            String logRaw = params[0];
            // Lines whose pid equals this value are colored by level. By default it is this
            // process.
            int pid = Process.myPid();
            // A log from the intent can name its own pid, so that process's lines get the level
            // colors, also when that log comes back from the saved state.
            Bundle extras = mActivity.getIntent().getExtras();
            if (extras != null && extras.containsKey(EXTRA_LOG_RAW) && extras.containsKey(EXTRA_LOG_PID)) {
                pid = extras.getInt(EXTRA_LOG_PID);
            }

            // A log is fetched only when none was passed in. Fake lines come first, then the
            // intent's raw log, then WaveLogCat. The fetched text is reported back to be cached.
            if (logRaw == null) {
                if (FAKE_LOG_LINES > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 1; i <= FAKE_LOG_LINES; i++) {
                        sb.append("00-00 00:00:00.000 123 456 I TAG: #").append(i).append(LINEFEED);
                    }
                    logRaw = sb.toString();
                } else {

                    Bundle bundle = mActivity.getIntent().getExtras();
                    if (bundle != null && bundle.containsKey(EXTRA_LOG_RAW)) {
                        logRaw = bundle.getString(EXTRA_LOG_RAW);
                    } else {
                        logRaw = WaveLogCat.load(mActivity, EMAIL_MAX_BYTES);
                    }
                }

                mListener.onLogRawLoaded(logRaw);
            }

            List<Spanned> accumulator = null;

            try {
                // Group 1 is the pid and group 2 the level letter. For example, "00-00
                // 00:00:00.000 123 456 I TAG: #1" gives pid 123 and level I.
                Pattern p = Pattern.compile("\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}.\\d{3} +(\\d+) +\\d+ (\\w) .+: .*");

                if (WtcString.isNullOrEmpty(logRaw)) {
                    // An empty log becomes just the divider line, which clears any rows, so only
                    // the header shows at the end.
                    logRaw = "--------- beginning of /dev/log/main";
                }

                BufferedReader br = new BufferedReader(new StringReader(logRaw));

                String line;
                while ((line = br.readLine()) != null) {
                    if (line.startsWith("--------- beginning of /dev/log/main")) {
                        // a null entry tells the adapter to drop the lines read so far
                        accumulator = accumulate(accumulator, null);
                        continue;
                    }

                    // Lines that don't match, or come from another process, stay gray and normal
                    // weight. The pid's own lines are dark blue for D, green for I, dark yellow
                    // for W and dark red for E, and black for any other level.
                    int color = Color.GRAY;
                    Matcher m = p.matcher(line);
                    if (m.matches()) {
                        int logPid = Integer.parseInt(m.group(1));
                        if (logPid == pid) {
                            char level = m.group(2).charAt(0);
                            switch (level) {
                                case 'D': color = Color.rgb(0, 0, 139); break;
                                case 'I': color = Color.rgb(0, 139, 0); break;
                                case 'W': color = Color.rgb(184, 134, 11); break;
                                case 'E': color = Color.rgb(139, 0, 0); break;
                                default :
                                    color = Color.BLACK;
                                    break;
                            }
                        }
                    }

                    int style = (color == Color.GRAY) ? Typeface.NORMAL : Typeface.BOLD;
                    Spanned value = newSpannableString(line, color, style, TYPEFACE_FAMILY, TYPEFACE_SIZE);
                    accumulator = accumulate(accumulator, value);
                }

                // Publishes the final partial batch, since accumulate sends only full ones.
                accumulator = flush(accumulator);
                br.close();
            } catch (Exception e) {
                WtcLog.error(TAG, "doInBackground(...)", e);
                Spanned value = newSpannableString("EXCEPTION doInBackground " + e, Color.RED, Typeface.BOLD, TYPEFACE_FAMILY, TYPEFACE_SIZE);
                accumulator = accumulate(accumulator, value);
                flush(accumulator);
                return null;
            }

            return null;
        }

        /**
         * Creates the list lazily and publishes it once it holds ACCUMULATOR_MAX (250) entries,
         * counting null entries. Returning null after a flush makes the next call start a new
         * list, so a published list is never added to again.
         */
        private List<Spanned> accumulate(List<Spanned> accumulator, Spanned value) {
            if (accumulator == null) {
                accumulator = new ArrayList<>();
            }

            accumulator.add(value);
            if (accumulator.size() >= ACCUMULATOR_MAX) {
                accumulator = flush(accumulator);
            }

            return accumulator;
        }

        private List<Spanned> flush(List<Spanned> accumulator) {
            if (accumulator != null) {
                publishProgress(accumulator);
                accumulator = null;
            }

            return accumulator;
        }

        /**
         * onLogRawLoaded is called on the worker thread; onLogLines and onLogEnd are called on the
         * UI thread.
         */
        public interface LogReaderTaskListener {
            void onLogRawLoaded(String logRaw);
            void onLogLines(List<Spanned> logLines);
            void onLogEnd();
        }
    }

    /**
     * Holds the list rows and the combined share text. mItemsTextLength counts only log lines,
     * each plus one for its linefeed, while the header's length is taken from mHeader when
     * trimming.
     */
    private static class LogAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;
        private final List<Spanned> mItems;
        private final SpannableStringBuilder mHeader;
        private final SpannableStringBuilder mText;
        private int mItemsTextLength = 0;
        private int mPositionHighlighted = -1;

        public LogAdapter(Context context) {
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mItems = new ArrayList<>();
            mHeader = new SpannableStringBuilder();
            mText = new SpannableStringBuilder();
        }

        public CharSequence getText() {
            // Returns the live builder, which the next setHeaderAndMaxTextLength call clears and
            // refills.
            return mText;
        }

        /**
         * Lowercases both sides in the default locale and returns the first row at or after
         * position that contains s, or -1. For example, with rows ["a", "Error x"], position 0 and
         * "error", it returns 1. position must be between 0 and the row count.
         */
        public int findFirstPosition(int position, String s) {
            int result = -1;
            s = s.toLowerCase(Locale.getDefault());
            Iterator<Spanned> iterator = mItems.listIterator(position);
            while (iterator.hasNext()) {
                String line = iterator.next().toString().toLowerCase(Locale.getDefault());
                if (line.contains(s)) {
                    result = position;
                    break;
                }

                position++;
            }
            return result;
        }

        /**
         * Meant to run once per load, at its end: each call inserts another header and divider at
         * rows 0 and 1. A maxTextLength of 0 or less skips trimming.
         */
        public void setHeaderAndMaxTextLength(Spanned header, int maxTextLength) {
            Spannable demarkator = newSpannableString("--------- beginning of /dev/log/main", Color.GRAY, Typeface.BOLD, TYPEFACE_FAMILY, TYPEFACE_SIZE);
            mHeader.clear();
            mHeader.append(header).append(LINEFEED).append(demarkator).append(LINEFEED);
            mItems.add(0, header);
            mItems.add(1, demarkator);

            if (maxTextLength > 0) {
                int length = mHeader.length();
                // drop the oldest log lines (after header and demarkator) until the text fits
                while ((mItemsTextLength + length) > maxTextLength) {
                    Spanned remove = mItems.remove(2);
                    mItemsTextLength -= (remove.length() + 1);
                }
            }

            // The share text is rebuilt from every row, each followed by a linefeed, so it matches
            // what the list shows.
            mText.clear();
            for (Spanned item : mItems) {
                mText.append(item).append(LINEFEED);
            }
            notifyDataSetChanged();
        }

        public void addLogLines(List<Spanned> values) {
            for (Spanned value : values) {
                if (value == null) {
                    // A null entry marks a new log start in the raw text: rows read so far and
                    // their count are dropped.
                    mItems.clear();
                    mItemsTextLength = 0;
                    continue;
                }

                mItems.add(value);
                // Adds one char for the linefeed each row gets in the share text.
                mItemsTextLength += value.length() + 1;
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Spanned getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so the layout is inflated only when no view is passed in.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.activity_debug_list_item, parent, false);
            }

            TextView textView = UtilsOem.ViewHolder.get(convertView, R.id.textViewLogLine);
            textView.setText(mItems.get(position));
            // The background is always reset, so a recycled view doesn't keep an old row's yellow
            // highlight.
            textView.setBackgroundColor(position == mPositionHighlighted ? Color.YELLOW : Color.TRANSPARENT);
            return convertView;
        }

        /**
         * Only one row is highlighted: a new position replaces the old one and redraws the list.
         */
        public void setHighlight(int position) {
            mPositionHighlighted = position;
            notifyDataSetChanged();
        }
    }
}
