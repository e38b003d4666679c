/*
 * Shows the bundled oss_list.txt asset in a WebView.
 */
package com.telraren.wave.communicator.oem;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

public class ActivityOpenSourceSoftware extends Activity {
    private static final String TAG = ActivityOpenSourceSoftware.class.getName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_source_software);
        WebView ossList = (WebView) findViewById(R.id.ossList);
        // When the layout has no ossList view, nothing is loaded and the screen stays blank.
        if (ossList != null) {
            String uriPath = "file:///android_asset/oss_list.txt";
            Uri uri = Uri.parse(uriPath);
            ossList.loadUrl(uri.toString());
        }
    }
}
