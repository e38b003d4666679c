package com.telraren.wave.communicator;

import static com.telraren.wave.communicator.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.preference.Preference;
import android.widget.ListView;
import android.widget.SectionIndexer;

import com.github.machinarius.preferencefragment.PreferenceFragment;
import com.msi.mototrboaw.R;
import com.telraren.wave.communicator.mta.ActivityMain;
import com.telraren.wave.communicator.oem.ActivitySettings;
import com.telraren.wave.communicator.oem.ActivitySignIn;
import com.telraren.wave.communicator.oem.FragmentDialogPrompt;
import com.telraren.wave.communicator.oem.FragmentListEndpoints;
import com.telraren.wave.communicator.oem.data.PreferencesOem;
import com.telraren.wave.standin.StandInServer;
import com.telraren.wave.thinclient.TestClient;
import com.telraren.wave.thinclient.protocol.types.WtcpEndpointProperties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The settings screen: each item changes what it names. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Started with the default data file in start and stopped in stop, so no server state carries
     * over between tests.
     */
    private StandInServer server;
    private ActivityMain main;
    private ActivitySettings settings;
    private PreferenceFragment fragment;

    @Before
    public void start() throws Exception {
        server = StandInServer.start(StandInServer.DATA_FILE_DEFAULT, 0, 0);
        main = signedIn(server, "alice");
    }

    @After
    public void stop() {
        app().getSessionManager().stop();
        server.stop();
    }

    /**
     * Clicks the settings menu item on main, follows the started ActivitySettings and takes its
     * preference fragment; until this runs, settings and fragment are null.
     */
    private void open() {
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        settings = follow(main, ActivitySettings.class);
        fragment = preferences(settings);
    }

    @Test
    public void itemsChangeWhatTheyName() {
        PreferencesOem preferences = app().getPreferences();
        open();
        // Remember-password starts on after sign-in, so the first tap turns it off and clears the
        // stored password to "", and the second tap turns it back on with "alice" stored again.
        tap(fragment, "pref_remember_password");
        assertFalse(preferences.getRememberPassword());
        assertEquals("", preferences.getPassword());
        tap(fragment, "pref_remember_password");
        assertTrue(preferences.getRememberPassword());
        assertEquals("alice", preferences.getPassword());
        // The two sound settings are read before tapping because the test does not fix their
        // starting values; it only checks that each tap flips the value.
        boolean channelSound = preferences.getPlaySoundPttRxIntro(), callSound = preferences.getAnnounceIncomingPrivateCallEnabled();
        tap(fragment, "pref_announce_incoming_channel_audio_sound");
        assertEquals(!channelSound, preferences.getPlaySoundPttRxIntro());
        tap(fragment, "pref_announce_incoming_private_call_sound");
        assertEquals(!callSound, preferences.getAnnounceIncomingPrivateCallEnabled());
        tap(fragment, "pref_headset_exclusive");
        assertTrue(preferences.getHeadsetExclusive());

        Preference interval = fragment.findPreference("pref_advanced_location_sharing_interval_ms");
        // The change listener is called directly with the string "300000", which is then expected
        // to be stored as the number 300000.
        interval.getOnPreferenceChangeListener().onPreferenceChange(interval, "300000");
        assertEquals(300000, preferences.getLocationSharingIntervalMs());

        assertEquals("Version 1.0.0", fragment.findPreference("screen_about").getSummary());
        assertEquals("Server version " + StandInServer.VERSION, fragment.findPreference("screen_about_proxy").getTitle());
    }

    @Test
    public void locationSharingSendsTheLocation() {
        // bob signs in as a separate client before the screen opens, so he can read alice's shared
        // "LOC" property from the server.
        TestClient bob = TestClient.signedIn(server, "bob");
        open();
        tap(fragment, "pref_location_sharing");
        assertTrue(app().getPreferences().getLocationSharingEnabled());
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(1);
        location.setLongitude(2);
        // The shadow LocationManager delivers a GPS fix at latitude 1, longitude 2, as if the
        // device had reported it.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // A one-element array lets the lambda below store the value it reads.
        String[] shared = new String[1];
        // Each round asks the server for alice's "LOC", waits for bob's onEndpointPropertiesGet
        // event and takes its argument at index 4; the loop ends when the value is non-empty.
        idleUntil(() -> {
            bob.client.endpointPropertiesGet("alice", new String[] { "LOC" });
            shared[0] = ((WtcpEndpointProperties) bob.await("onEndpointPropertiesGet", null)[4]).properties.get("LOC");
            return shared[0] != null && !shared[0].isEmpty();
        });
    }

    @Test
    public void aPromptReportsItsCancel() {
        open();
        // Starts at 0, so the final assertion passes only if the receiver actually reported
        // RESULT_CANCEL.
        int[] result = { 0 };
        // A ResultReceiver with a null handler calls onReceiveResult directly on the sending
        // thread, so result[0] is set by the time the looper is idle.
        FragmentDialogPrompt prompt = FragmentDialogPrompt.newInstance(-1, -1, -1, R.string.yes, R.string.no, new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                result[0] = resultCode;
            }
        });
        prompt.show(settings.getSupportFragmentManager(), "prompt");
        // The main looper is idled once so the dialog exists before getDialog, and again after
        // cancel so the result reaches the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        prompt.getDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FragmentDialogPrompt.RESULT_CANCEL, result[0]);
    }

    @Test
    public void debugItemsAndSignOut() {
        // Debug mode is set before open, so the settings screen is built with it already on.
        app().getPreferences().setDebugEnabled(true);
        open();
        tap(fragment, "pref_fake_address_book");
        // Waits until the fake address book resolves "5550001", showing that the fake endpoints
        // have been loaded into the session.
        idleUntil(() -> app().getSessionManager().getAddressBookInfo("5550001") != null);
        // Fast scroll to F goes to the first of the three fake endpoints
        ListView endpoints = fragment(Robolectric.buildActivity(ActivityMain.class).setup().get(), FragmentListEndpoints.class).getListView();
        // A new ActivityMain is built to show the endpoint list, which should hold the three fake
        // endpoints, with section 0 mapped to position 0.
        assertEquals(3, endpoints.getCount());
        assertEquals(0, ((SectionIndexer) endpoints.getAdapter()).getPositionForSection(0));
        tap(fragment, "pref_debug_speaker_stream_voice_call");
        assertEquals(AudioManager.STREAM_VOICE_CALL, app().getPlatformManager().getSpeaker().getStreamType());
        tap(fragment, "pref_channel_activity_announcement");
        assertTrue(app().getPreferences().getChannelActivityAnnouncement());

        // Sign-out is chosen on the settings screen; returnResult hands its result to main, after
        // which the session must have stopped and main must go on to ActivitySignIn.
        shadowOf(settings).clickMenuItem(R.id.menu_sign_out);
        returnResult(main, settings);
        assertFalse(app().getSessionManager().isStarted());
        follow(main, ActivitySignIn.class);
    }
}
