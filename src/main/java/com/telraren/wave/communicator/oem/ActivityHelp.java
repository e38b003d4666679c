/*
 * Shows help pages bundled under the app's help assets in a WebView with JavaScript on, and
 * exposes a Java object named Android to the page. Through that object the page can log, show
 * toasts and read the WebView's back and forward history. The page and an optional anchor come
 * from the intent, and getPathFromIntent only takes relative paths without ".." segments. It falls
 * back to help/index.html when the path is rejected or the asset can't be opened. The back key
 * steps through the WebView history before leaving the activity.
 */
package com.telraren.wave.communicator.oem;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.Toast;

import com.telraren.wave.thinclient.logging.WtcLog;
import com.telraren.wave.thinclient.util.WtcString;

import java.io.IOException;

public class ActivityHelp extends Activity {
    private static final String TAG = WtcLog.TAG(ActivityHelp.class);
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        mWebView = (WebView)findViewById(R.id.help);
        mWebView.getSettings().setJavaScriptEnabled(true);

        // By adding a JavaScript interface to the WebView using the addJavascriptInterface() method.
        // This binds a new Java object instance to the JavaScript of the page.
        mWebView.addJavascriptInterface(new JavaScriptInterface(mWebView), "Android");

        String path = getPathFromIntent();
        mWebView.loadUrl(path);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        final boolean result;

        // Back navigates inside the WebView while it has history, and only closes the activity
        // once there is none.
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
            WebBackForwardList history = mWebView.copyBackForwardList();
            WtcLog.info(TAG, "mWebView: history.getSize()=" + history.getSize());
            WtcLog.info(TAG, "mWebView: history.getCurrentIndex()=" + history.getCurrentIndex());
            mWebView.goBack();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    /**
     * Inner class, so it can use runOnUiThread and ActivityHelp.this. The WebView calls these
     * methods on its own background thread, not on the UI thread.
     */
    public class JavaScriptInterface {
        private final WebView mWebView;
        public JavaScriptInterface(WebView webView) {
            mWebView = webView;
        }

        @JavascriptInterface
        public void log(String message) {
            WtcLog.info(TAG, message);
        }

        @JavascriptInterface
        public void toast(String message) {
            Toast.makeText(ActivityHelp.this, message, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public int getHistoryLength() {
            // Array so the runnable can write the value. It stays -1 if the wait is interrupted
            // before the UI thread writes it.
            final int[] result = { -1 };

            // the history may only be read on the UI thread; wait for it there
            final Object lock = new Object();
            // The caller holds the lock while posting, so the runnable's block and its notify
            // can't run until wait releases the lock, and the notify can't be missed.
            synchronized (lock) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (lock) {
                            WebBackForwardList history = mWebView.copyBackForwardList();
                            result[0] = history.getSize();
                            lock.notify();
                        }
                    }
                });

                try {
                    lock.wait();
                } catch (InterruptedException e) {
                }
            }

            return result[0];
        }

        @JavascriptInterface
        public int getHistoryCurrentIndex() {
            final int[] result = { -1 };

            // the history may only be read on the UI thread; wait for it there
            Object lock = new Object();
            synchronized (lock) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (lock) {
                            WebBackForwardList history = mWebView.copyBackForwardList();
                            result[0] = history.getCurrentIndex();
                            lock.notify();
                        }
                    }
                });

                try {
                    lock.wait();
                } catch (InterruptedException e) {
                }
            }

            return result[0];
        }
    }

    protected String getPathFromIntent() {
        final Intent intent = getIntent();
        String path = intent.getStringExtra("path");
        final String anchor = intent.getStringExtra("anchor");
        if (WtcString.isNullOrEmpty(path) || !isRelativeWithinBase(path)) {
            path = "index.html";
        }
        path = "help/" + path;

        try {
            // Opening and closing the asset only checks that it exists.
            getAssets().open(path).close();
        } catch (IOException e) {
            path = "help/index.html";
        }

        path = "file:///android_asset/" + path;

        if (!WtcString.isNullOrEmpty(anchor)) {
            path += "#" + anchor;
        }

        return path;
    }

    /**
     * Decodes percent escapes first, so "%2E%2E/x" is checked as "../x" and rejected. It also
     * rejects a leading slash or backslash, and splits on both slash kinds.
     */
    private static boolean isRelativeWithinBase(String path) {
        String decoded = Uri.decode(path);
        if (decoded.startsWith("/") || decoded.startsWith("\\")) {
            return false;
        }
        for (String segment : decoded.split("[/\\\\]")) {
            if (segment.equals("..")) {
                return false;
            }
        }
        return true;
    }
}
