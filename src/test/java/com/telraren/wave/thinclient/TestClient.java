package com.telraren.wave.thinclient;

import static org.junit.Assert.fail;

import com.telraren.wave.standin.StandInServer;
import com.telraren.wave.thinclient.media.WtcMediaDeviceMicrophone;
import com.telraren.wave.thinclient.media.WtcMediaDeviceMicrophonePlatform;
import com.telraren.wave.thinclient.media.WtcMediaDeviceSpeaker;
import com.telraren.wave.thinclient.net.WtcUri;

import org.mockito.Mockito;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * A WtcClient connected to the stand-in server, with its listener's events recorded (name and
 * arguments) for the tests to wait on.
 */
public class TestClient {
    /** Decodes what it is given and counts the samples, as a speaker would play them. */
    public static class Speaker extends WtcMediaDeviceSpeaker {
        /**
         * Atomic, so the test thread reads totals that another thread adds.
         */
        public final AtomicInteger samples = new AtomicInteger();

        public void setVolume(int volume) {
        }

        public int getVolume() {
            return 0;
        }

        public boolean isOpen() {
            return true;
        }

        @Override
        public void write(byte[] buffer, int offset, int length) {
            // Copies the written slice, decodes it into a 160-short scratch buffer and adds the
            // count the decoder returns.
            samples.addAndGet(mMediaDecoder.decode(Arrays.copyOfRange(buffer, offset, offset + length), length, new short[160]));
        }
    }

    final WtcMediaDeviceMicrophone microphone = new WtcMediaDeviceMicrophonePlatform(null);
    public final Speaker speaker = new Speaker();
    public final WtcClient client = new WtcClient(microphone, speaker, "test");
    private final List<Object[]> events = new ArrayList<Object[]>();
    /**
     * Kept package-visible so tests in this package can reconnect the same client with the same
     * listener and servers.
     */
    final WtcClientListener listener;
    final WtcUri[] servers;

    TestClient(StandInServer server, String user, String password) {
        // Uses a session timeout of 120 seconds.
        this(server, user, password, (byte) 120);
    }

    TestClient(StandInServer server, String user, String password, byte sessionTimeoutSeconds) {
        // Every listener method goes through this answer, so no callback has to be stubbed one by
        // one.
        listener = Mockito.mock(WtcClientListener.class, invocation -> {
            synchronized (events) {
                List<Object> event = new ArrayList<Object>();
                event.add(invocation.getMethod().getName());
                event.addAll(Arrays.asList(invocation.getArguments()));
                events.add(event.toArray());
            }
            Class<?> type = invocation.getMethod().getReturnType();
            // Boolean callbacks answer false and short callbacks answer -1; every other return
            // type gets null.
            return (type == boolean.class) ? (Object) false : (type == short.class) ? (Object) (short) -1 : null;
        });
        // A single locator URI built from the server's locator address with package code "test".
        servers = new WtcUri[] { WtcLocator.createLocatorUri(server.getLocatorAddress(), false, "test", null) };
        // Connects immediately on construction; the caller's session timeout is the only connect
        // argument that varies here.
        client.connect(listener, new WtcConnectionStatistics(), null, 1024, servers, user, password, sessionTimeoutSeconds, (byte) 10, (byte) 2, "any license", null);
    }

    /** Connects and waits until signed in with a profile. */
    public static TestClient signedIn(StandInServer server, String user) {
        TestClient client = new TestClient(server, user, user);
        // Waits for an onSetCredentials event whose argument at index 5 is not -1, which signedIn
        // treats as signed in with a profile.
        client.await("onSetCredentials", e -> (byte) e[5] != -1);
        return client;
    }

    static void waitFor(BooleanSupplier condition) {
        // Polls every 10 ms and fails after 10000 ms; an interrupt is rethrown unchecked.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Waits for an event and takes it from the record.
     *
     * @param test on the event: its name, then the listener method's arguments, client first; null for any.
     */
    public Object[] await(String name, Predicate<Object[]> test) {
        // One-slot holder so the lambda can hand the matched event back.
        Object[][] found = new Object[1][];
        waitFor(() -> {
            synchronized (events) {
                for (Object[] event : events) {
                    // Scans in arrival order and takes the first event with the given name that
                    // passes the test; it returns straight after the remove, so the loop goes no
                    // further.
                    if (event[0].equals(name) && (test == null || test.test(event))) {
                        events.remove(found[0] = event);
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    /** Activates a channel and waits for it. */
    public WtcClientChannel activate(int channelId) {
        // Looks the channel up before activating it; the wait accepts any onChannelActivated and
        // does not check the channel id.
        WtcClientChannel channel = client.getChannelManager().getChannel(channelId);
        channel.activate(true);
        await("onChannelActivated", null);
        return channel;
    }
}
