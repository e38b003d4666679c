/*
 * Robolectric tests of the screens around a session. They cover accepting or declining the EULA
 * gate and unlocking debug mode on the sign-in screen through the password field. They also drive
 * the debug log screen's find, share, clear and refresh actions, and check that help and the
 * open-source list load their bundled assets. Shared steps come from Screens, and waits on
 * background work go through idleUntil.
 */
package com.telraren.wave.communicator;

import static com.telraren.wave.communicator.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.msi.mototrboaw.R;
import com.telraren.wave.communicator.mta.ActivityEulaDialog;
import com.telraren.wave.communicator.mta.ActivityMain;
import com.telraren.wave.communicator.oem.ActivityDebug;
import com.telraren.wave.communicator.oem.ActivityHelp;
import com.telraren.wave.communicator.oem.ActivityOpenSourceSoftware;
import com.telraren.wave.communicator.oem.ActivitySettings;
import com.telraren.wave.communicator.oem.ActivitySignIn;
import com.telraren.wave.thinclient.logging.WtcLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Screens before and beside a session: the EULA gate, debug mode, the log, help. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * setup() takes the activity through create, start and resume, so the EULA dialog is already
     * showing when this returns.
     */
    private static ActivityEulaDialog launch() {
        return Robolectric.buildActivity(ActivityEulaDialog.class).setup().get();
    }

    private static void answerEula(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling runs what the click posted, such as finishing the activity or starting the next
        // one, before the test checks the outcome.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theEulaGateOpensTheMainScreenOnceAccepted() {
        ActivityEulaDialog declined = launch();
        answerEula(AlertDialog.BUTTON_NEGATIVE);
        // Declining finishes the gate without starting any activity.
        assertTrue(declined.isFinishing());
        assertNull(shadowOf(declined).getNextStartedActivity());

        ActivityEulaDialog accepted = launch();
        answerEula(AlertDialog.BUTTON_POSITIVE);
        follow(accepted, ActivityMain.class);
        // After the reset, a relaunch that shows no new dialog proves the acceptance was
        // remembered and the gate goes straight to the main screen.
        ShadowAlertDialog.reset();
        follow(launch(), ActivityMain.class);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void debugModeUnlocksShowsLabelsClearsSettingsAndDisables() {
        ActivitySignIn signIn = Robolectric.buildActivity(ActivitySignIn.class).setup().get();
        unlockDebug(signIn);
        // Unlocking debug mode both stores the preference and switches logging on.
        assertTrue(app().getPreferences().getDebugEnabled() && WtcLog.isEnabled());
        assertEquals("DEBUG", signIn.getSupportActionBar().getSubtitle().toString());
        // The password field, which held the debug key, is cleared once debug mode unlocks.
        assertEquals("", ((EditText) signIn.findViewById(R.id.signin_edit_password)).getText().toString());
        shadowOf(signIn).clickMenuItem(R.id.menu_toggle_labels);
        assertEquals(View.VISIBLE, signIn.findViewById(R.id.signin_label_server).getVisibility());

        app().getPreferences().setServer("example.com");
        // Clearing settings empties the stored server and also turns debug mode off.
        shadowOf(signIn).clickMenuItem(R.id.menu_debug_clear_settings);
        assertEquals("", app().getPreferences().getServer());
        assertFalse(app().getPreferences().getDebugEnabled());

        // Debug mode has to be unlocked again because clearing the settings turned it off.
        unlockDebug(signIn);
        shadowOf(signIn).clickMenuItem(R.id.menu_debug_disable);
        assertFalse(app().getPreferences().getDebugEnabled() || WtcLog.isEnabled());
        assertNull(signIn.getSupportActionBar().getSubtitle());
    }

    @Test
    public void theLogScreenFindsSharesClearsAndRefreshes() {
        // Debug mode is stored before the screen is built, which is what this test relies on to
        // reach the log menu item.
        app().getPreferences().setDebugEnabled(true);
        ActivitySignIn signIn = Robolectric.buildActivity(ActivitySignIn.class).setup().get();
        shadowOf(signIn).clickMenuItem(R.id.menu_debug_log);
        ActivityDebug debug = follow(signIn, ActivityDebug.class);
        // Waits for the background log load to finish, which shows a toast starting with
        // "onLogEnd".
        idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("onLogEnd"));

        shadowOf(debug).clickMenuItem(R.id.menu_find);
        // A line known to be in the log gives the end-of-load toast, while a missing one gives
        // "Reached end of log".
        debug.onQueryTextSubmit("Version: 1.0.0");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("onLogEnd"));
        debug.onQueryTextSubmit("no such line");
        assertEquals("Reached end of log", ShadowToast.getTextOfLatestToast());

        shadowOf(debug).clickMenuItem(R.id.menu_share);
        // Share starts a chooser, and the actual share intent is carried in the chooser's
        // EXTRA_INTENT.
        Intent share = shadowOf(debug).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Version: 1.0.0"));

        // For clear and then refresh, the toast record is reset first so the wait ends only on the
        // toast that action produces.
        for (int item : new int[] { R.id.menu_debug_clear, R.id.menu_refresh }) {
            ShadowToast.reset();
            shadowOf(debug).clickMenuItem(item);
            idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        }
        // A second refresh before the first load ends replaces that load
        ShadowToast.reset();
        shadowOf(debug).clickMenuItem(R.id.menu_refresh);
        shadowOf(debug).clickMenuItem(R.id.menu_refresh);
        // Reads the activity's private task field directly to reach the load started by the second
        // refresh.
        AsyncTask<?, ?, ?> last = ReflectionHelpers.getField(debug, "mLogReaderTask");
        idleUntil(() -> last.getStatus() == AsyncTask.Status.FINISHED);
        // Exactly one toast shows that the first load was replaced and never reported its end.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void helpAndOpenSourceScreensLoadTheirAssets() throws Exception {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_help);
        WebView help = (WebView) follow(main, ActivityHelp.class).findViewById(R.id.help);
        // Help loads from the app's bundled assets, and the asset check confirms the file exists
        // and is not empty.
        assertEquals("file:///android_asset/help/index.html", shadowOf(help).getLastLoadedUrl());
        assertTrue(app().getAssets().open("help/index.html").available() > 0);

        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        // The open-source screen is reached by tapping its entry in the settings list, the way a
        // user would.
        tap(preferences(settings), "screen_oss_list");
        WebView oss = (WebView) follow(settings, ActivityOpenSourceSoftware.class).findViewById(R.id.ossList);
        assertEquals("file:///android_asset/oss_list.txt", shadowOf(oss).getLastLoadedUrl());
        assertTrue(app().getAssets().open("oss_list.txt").available() > 0);
    }
}
