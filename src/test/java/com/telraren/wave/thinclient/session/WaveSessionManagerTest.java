/*
 * Runs the session manager as the app builds it against a StandInServer started from the default
 * data for each test. It covers sign-in, a wrong password, a dropped connection, debug-mode
 * errors, server pings and a missing network. Results are read from session state, toasts, saved
 * preferences and the notifications that Robolectric's shadows record, with idleUntil polling
 * until the asynchronous session settles.
 */
package com.telraren.wave.thinclient.session;

import static com.telraren.wave.StandInApp.app;
import static com.telraren.wave.StandInApp.connectInfo;
import static com.telraren.wave.StandInApp.count;
import static com.telraren.wave.StandInApp.idleUntil;
import static com.telraren.wave.StandInApp.ongoingText;
import static com.telraren.wave.StandInApp.session;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.net.ConnectivityManager;

import com.telraren.wave.communicator.oem.ActivityDebug;
import com.telraren.wave.standin.StandInServer;
import com.telraren.wave.thinclient.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;

/** Sign-in, failure, reconnect and waiting for network, through the session manager as the app builds it. */
@RunWith(RobolectricTestRunner.class)
public class WaveSessionManagerTest {
    private StandInServer server;

    @Before
    public void start() throws Exception {
        server = StandInServer.start(StandInServer.DATA_FILE_DEFAULT, 0, 0);
    }

    @After
    public void stop() {
        session().stop();
        server.stop();
    }

    private void signIn() {
        // A null result means the session went ahead; success is only known once channels and
        // endpoints are ready.
        assertNull(session().start(connectInfo(server, "alice", "alice")));
        idleUntil(() -> session().getChannelsAndEndpointsReady());
    }

    private static Notification notification(int id) {
        // Reads the notification posted under the given id from Robolectric's shadow
        // NotificationManager.
        return shadowOf(app().getSystemService(NotificationManager.class)).getNotification(id);
    }

    @Test
    public void signInMakesChannelsAndEndpointsReadyAndShowsConnected() {
        signIn();
        // Mobile data is the active network that Robolectric's connectivity shadow reports unless
        // a test changes it.
        assertEquals("Connected over Mobile data", ongoingText());
        assertEquals(2048, connectInfo(server, "alice", "alice").getKeyExchangeSize());
    }

    @Test
    public void aWrongPasswordStopsWithItsMessageAndClearsTheSavedPassword() {
        // A password is saved first, so that clearing it to "" shows.
        app().getPreferences().setPassword("alice");
        assertNull(session().start(connectInfo(server, "alice", "wrong")));
        // start itself returns null; the refusal arrives later and the session stops on its own.
        idleUntil(() -> !session().isStarted());
        assertEquals(app().getString(R.string.ERROR_INCORRECT_USERNAME_OR_PASSWORD), ShadowToast.getTextOfLatestToast());
        assertEquals("", app().getPreferences().getPassword());
        assertEquals(app().getString(R.string.ERROR_INCORRECT_USERNAME_OR_PASSWORD),
                notification(WaveSessionManager.Notifications.DISCONNECTED).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void aDroppedConnectionReconnectsByItself() {
        signIn();
        server.drop("alice");
        // The session first pauses and then becomes ready again without a new start call.
        idleUntil(() -> session().isPaused());
        idleUntil(() -> session().getChannelsAndEndpointsReady());
        assertFalse(session().isPaused());
    }

    @Test
    public void inDebugModeAFailureIsAnErrorNotificationOpeningTheDebugScreen() {
        // With debug enabled, the same refusal posts a DEBUG_ERROR notification whose intent opens
        // ActivityDebug.
        app().getPreferences().setDebugEnabled(true);
        assertNull(session().start(connectInfo(server, "alice", "wrong")));
        idleUntil(() -> !session().isStarted());
        Notification error = notification(WaveSessionManager.Notifications.DEBUG_ERROR);
        assertEquals(ActivityDebug.class.getName(), shadowOf(error.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void serverPingsReachTheSession() {
        server.setPingIntervalMs(100);
        AtomicInteger pings = count(WaveSessionManager.Messages.PING);
        signIn();
        // At least two pings, so the repeated schedule is checked and not only a first ping.
        idleUntil(() -> pings.get() >= 2);
    }

    @Test
    public void noNetworkGivesTheWaitingMessage() {
        // No active network at all.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // The waiting message comes back from start itself, and the session never starts.
        assertEquals(app().getString(R.string.ERROR_LOGIN_WAITING_FOR_NETWORK_CONNECTION), session().start(connectInfo(server, "alice", "alice")));
        assertFalse(session().isStarted());
    }
}
