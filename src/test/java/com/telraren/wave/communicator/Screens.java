package com.telraren.wave.communicator;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.github.machinarius.preferencefragment.PreferenceFragment;
import com.msi.mototrboaw.R;
import com.telraren.wave.communicator.mta.ActivityMain;
import com.telraren.wave.communicator.oem.ActivitySettings;
import com.telraren.wave.communicator.oem.ActivitySignIn;
import com.telraren.wave.StandInApp;
import com.telraren.wave.standin.StandInServer;

import org.robolectric.Robolectric;

import java.util.ArrayList;


/** Drives the app's screens as a user would, against the stand-in server. */
public class Screens extends StandInApp {
    /** Opens the activity of the given type that the given one started (for a result or not). */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        for (Intent intent; (intent = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                return Robolectric.buildActivity(type, intent).setup().get();
            }
        }
        fail("not started: " + type);
        return null;
    }

    /** Hands a finished activity's result back to the one that started it for that result. */
    static void returnResult(Activity to, Activity finished) {
        shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Activity activity, int id, String text) {
        EditText field = (EditText) activity.findViewById(id);
        field.requestFocus();
        field.setText(text);
    }

    /** The sign-in screen the main screen showed, filled in with the stand-in server and a user. */
    static ActivitySignIn signInScreen(ActivityMain main, StandInServer server, String user) {
        ActivitySignIn signIn = follow(main, ActivitySignIn.class);
        type(signIn, R.id.signin_edit_username, user);
        type(signIn, R.id.signin_edit_password, user);
        type(signIn, R.id.signin_edit_server, server.getLocatorAddress());
        return signIn;
    }

    /** Types the debug key as the password and taps the up button that it shows. */
    static void unlockDebug(ActivitySignIn signIn) {
        type(signIn, R.id.signin_edit_password, "debug");
        Toolbar bar = (Toolbar) signIn.findViewById(R.id.action_bar);
        ArrayList<View> up = new ArrayList<View>();
        bar.findViewsWithText(up, bar.getNavigationContentDescription(), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        up.get(0).performClick();
    }

    /** The main screen, signed in with channels and endpoints ready. */
    static ActivityMain signedIn(StandInServer server, String user) {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ActivitySignIn signIn = signInScreen(main, server, user);
        signIn.findViewById(R.id.signin_button_sign_in).performClick();
        returnResult(main, signIn);
        idleUntil(() -> app().getSessionManager().getChannelsAndEndpointsReady());
        return main;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return (T) fragment;
        }
        fail("no fragment " + type);
        return null;
    }

    /** The text that each row of a list shows in the given view. */
    static String rows(ListView list, int textId) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            sb.append(sb.length() > 0 ? "," : "").append(((TextView) row.findViewById(textId)).getText());
        }
        return sb.toString();
    }

    public static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    static PreferenceFragment preferences(ActivitySettings settings) {
        return (PreferenceFragment) settings.getSupportFragmentManager().findFragmentByTag(ActivitySettings.TAG_PREFERENCES);
    }

    /** Taps an item in the settings list, as the user does. */
    static void tap(PreferenceFragment fragment, String key) {
        Preference preference = fragment.findPreference(key);
        ListView list = fragment.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        fail("not listed: " + key);
    }
}
