/*
 * Test helpers that reach the running Application and its session manager under Robolectric. They
 * build sign-in details for a StandInServer, count session messages of one kind, and read the
 * foreground notification text from the last started WaveService. They also pump the main looper
 * until a condition holds, because session messages are delivered there and nothing arrives unless
 * the looper runs.
 */
package com.telraren.wave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import com.telraren.wave.communicator.oem.ApplicationOem;
import com.telraren.wave.communicator.oem.session.WaveSessionManagerOem;
import com.telraren.wave.standin.StandInServer;
import com.telraren.wave.thinclient.WaveService;
import com.telraren.wave.thinclient.WtcWeakReferenceHandler;
import com.telraren.wave.thinclient.session.WaveConnectInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** The app, as the manifest's Application builds it, and the stand-in server it signs in to. */
public class StandInApp {
    public static ApplicationOem app() {
        // The cast holds only when the manifest's Application class is ApplicationOem; otherwise
        // every helper here fails with ClassCastException.
        return (ApplicationOem) RuntimeEnvironment.getApplication();
    }

    public static WaveSessionManagerOem session() {
        return app().getSessionManager();
    }

    public static WaveConnectInfo connectInfo(StandInServer server, String user, String password) {
        Bundle bundle = new Bundle();
        // The keys SERVER, USERNAME and PASSWORD are what WaveConnectInfo reads from the Bundle,
        // alongside the stored preferences.
        bundle.putString("SERVER", server.getLocatorAddress());
        bundle.putString("USERNAME", user);
        bundle.putString("PASSWORD", password);
        return new WaveConnectInfo(app().getPreferences(), bundle);
    }

    /** Counts the session's messages of one kind from now on. */
    public static AtomicInteger count(int what) {
        AtomicInteger count = new AtomicInteger();
        // The handler is attached to the session, so it sees only messages delivered after this
        // call; earlier ones are not counted.
        session().attach(new WtcWeakReferenceHandler<AtomicInteger>(count) {
            @Override
            protected void handleMessage(AtomicInteger count, Message msg) {
                if (msg.what == what) count.incrementAndGet();
            }
        });
        return count;
    }

    /** The text of the ongoing notification (101) as WaveService, started with the last one, shows it. */
    public static String ongoingText() {
        Intent last = null;
        // Drains the queue of started-service intents and keeps only the most recent, so a
        // WaveService started several times is built from its latest intent.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) last = intent;
        // startCommand(0, 1) passes no flags and start id 1, which runs onStartCommand and so
        // makes the service post its foreground notification.
        WaveService service = Robolectric.buildService(WaveService.class, last).create().startCommand(0, 1).get();
        assertEquals(101, shadowOf(service).getLastForegroundNotificationId());
        return shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT);
    }

    /** Runs the main looper (where the session's messages arrive), its clock in step, until the condition holds. */
    public static void idleUntil(BooleanSupplier condition) {
        // The 10000 ms deadline is measured on the wall clock, not the looper's clock, so a
        // condition that never holds fails after about ten real seconds.
        for (long end = System.currentTimeMillis() + 10000; ; ) {
            // Each pass advances the main looper's clock by 10 ms and runs whatever became due, so
            // delayed posts fire in step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                // The real sleep gives other threads, such as the server's, time to act between
                // passes.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
