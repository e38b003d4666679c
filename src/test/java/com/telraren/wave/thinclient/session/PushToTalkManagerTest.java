/*
 * Drives push-to-talk and private calls end to end, with the app's session signed in as alice and
 * a plain TestClient signed in as bob on a StandInServer that is started fresh for each test. The
 * setup copies the default server data with a call hang time added, signs alice in, and waits
 * until her channels, endpoints and phone line are ready before it takes the session's
 * PushToTalkManager. Tests press and release through the manager, the on-screen button or key
 * broadcasts, then poll with idleUntil for manager states and for bob's speaker sample count to
 * grow. The later tests check the sound pool, speaker, microphone and recorder on their own,
 * although the same setup still runs first.
 */
package com.telraren.wave.thinclient.session;

import static com.telraren.wave.StandInApp.app;
import static com.telraren.wave.StandInApp.connectInfo;
import static com.telraren.wave.StandInApp.count;
import static com.telraren.wave.StandInApp.idleUntil;
import static com.telraren.wave.StandInApp.session;
import static com.telraren.wave.communicator.Screens.fragment;
import static com.telraren.wave.communicator.Screens.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ListView;

import com.telraren.wave.communicator.mta.ActivityMain;
import com.telraren.wave.communicator.oem.FragmentListChannels;
import com.telraren.wave.communicator.oem.R;
import com.telraren.wave.communicator.oem.data.WaveHistoryItemProviderOem;
import com.telraren.wave.communicator.oem.views.PushToTalkButton;
import com.telraren.wave.standin.StandInServer;
import com.telraren.wave.thinclient.TestClient;
import com.telraren.wave.thinclient.WtcClientPhoneCall;
import com.telraren.wave.thinclient.data.WaveChannelModel;
import com.telraren.wave.thinclient.data.WaveEndpointModel;
import com.telraren.wave.thinclient.media.AudioRecorder;
import com.telraren.wave.thinclient.media.WaveSoundPool;
import com.telraren.wave.thinclient.media.WtcMediaCodecGSMPlatform;
import com.telraren.wave.thinclient.media.WtcMediaDeviceMicrophone;
import com.telraren.wave.thinclient.media.WtcMediaDeviceMicrophonePlatform;
import com.telraren.wave.thinclient.media.WtcMediaDeviceSpeaker;
import com.telraren.wave.thinclient.media.WtcMediaDeviceSpeakerPlatform;
import com.telraren.wave.thinclient.session.PushToTalkManager.PushToTalkInputSource;
import com.telraren.wave.thinclient.session.PushToTalkManager.PushToTalkState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/** Push-to-talk and private calls of the app's signed-in user (alice), heard by bob on a plain client. */
@RunWith(RobolectricTestRunner.class)
public class PushToTalkManagerTest {
    private StandInServer server;
    /**
     * Taken from the session only after sign-in has finished, so every test shares the manager of
     * alice's live session.
     */
    private PushToTalkManager ptt;
    /**
     * Second member who hears alice; his speaker's sample counter is how the tests know her audio
     * got through.
     */
    private TestClient bob;

    @Before
    public void start() throws Exception {
        // A short call hang time, so that the server ends a call nobody talks on
        Path data = Files.createTempFile("standin", ".txt");
        // The copy is removed only when the JVM exits, so each test run leaves one temporary file
        // until then.
        data.toFile().deleteOnExit();
        // Reads the default data as UTF-8 text and appends the hang-time line, so the server
        // starts from this copy and not from the shared default file.
        Files.write(data, (new String(Files.readAllBytes(Paths.get(StandInServer.DATA_FILE_DEFAULT)), StandardCharsets.UTF_8) + "callhangtime 2\n").getBytes(StandardCharsets.UTF_8));
        server = StandInServer.start(data.toString(), 0, 0);
        // start gives null when the session goes ahead; otherwise it returns a message, as the
        // no-network case in WaveSessionManagerTest shows.
        assertNull(session().start(connectInfo(server, "alice", "alice")));
        // Waits for the phone line as well as the channels, because the endpoint tests below call
        // alice's line right after setup.
        idleUntil(() -> session().getChannelsAndEndpointsReady() && session().getPhoneLine().getIsActivated());
        ptt = session().getPushToTalkManager();
        bob = TestClient.signedIn(server, "bob");
    }

    @After
    public void stop() {
        session().stop();
        server.stop();
    }

    /**
     * Presses, waits for Speaking, then waits until bob's speaker count passes the given baseline,
     * so fresh audio must arrive. It checks which source the manager recorded before releasing.
     * With a baseline of 0, any sample at bob is enough.
     */
    private void talk(PushToTalkInputSource source, Runnable press, Runnable release, int samples) {
        press.run();
        idleUntil(() -> ptt.getPushToTalkState() == PushToTalkState.Speaking);
        idleUntil(() -> bob.speaker.samples.get() > samples);
        assertEquals(source, ptt.getCurrentPushToTalkSource());
        release.run();
        // In a private call, release leaves the call up in InPrivateCall instead of going back to
        // normal, so either state ends the wait.
        idleUntil(() -> ptt.getIsNormal() || ptt.getPushToTalkState() == PushToTalkState.InPrivateCall);
    }

    private static int historyRows() {
        // No projection or selection, so the count covers every history row the provider holds;
        // the try block closes the cursor.
        try (Cursor cursor = app().getContentResolver().query(WaveHistoryItemProviderOem.getDataUri(app()), null, null, null, null)) {
            return cursor.getCount();
        }
    }

    /** After a call has ended: push-to-talk is normal again, and a tap on the Ops row selects it. */
    private void assertAChannelTapSelects(ActivityMain main) {
        // The tap is only tried once the ended call has let the manager go back to Normal.
        idleUntil(() -> ptt.getPushToTalkState() == PushToTalkState.Normal);
        ListView list = fragment(main, FragmentListChannels.class).getListView();
        // Clicks list position 2, with id 2, which the assertion below expects to be the Ops
        // channel.
        list.performItemClick(row(list, 2), 2, 2);
        assertEquals("Ops", ptt.getChannel().getName());
    }

    private void selectOps() {
        // Bob activates channel 1 first, so that a member is there to hear alice once her manager
        // is pointed at the same channel.
        bob.activate(1);
        ptt.setChannel(new WaveChannelModel(session().getChannelManager().getChannel(1)));
    }

    private static void broadcast(String action, int keyAction) {
        // Wraps a headset-hook key event in an intent of the given action, the way a media button
        // press reaches the app's receivers.
        app().sendBroadcast(new Intent(action).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(keyAction, KeyEvent.KEYCODE_HEADSETHOOK)));
    }

    @Test
    public void talkOnTheSelectedChannelReachesTheOtherMember() {
        selectOps();
        talk(PushToTalkInputSource.TouchScreenUiView, () -> ptt.doPushToTalk(PushToTalkInputSource.TouchScreenUiView, true),
                () -> ptt.doPushToTalk(PushToTalkInputSource.TouchScreenUiView, false), 0);
    }

    @Test
    public void aTouchCancelledWhileTheButtonIsHeldEndsTheTalk() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        PushToTalkButton button = (PushToTalkButton) main.findViewById(R.id.push_to_talk_button);
        selectOps();
        // The release is an ACTION_CANCEL, not an ACTION_UP, so the talk helper only finishes if a
        // cancelled touch also ends talking.
        talk(PushToTalkInputSource.TouchScreenUiView, () -> button.onTouch(button, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0)),
                () -> button.onTouch(button, MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0)), 0);
    }

    @Test
    public void aTalkRequestWhileAnotherMemberTalksIsDenied() {
        selectOps();
        bob.client.getChannelManager().getChannel(1).talk(true);
        // Waits until bob's grant has been confirmed, so alice's request cannot reach the server
        // before his.
        bob.await("onChannelTalkStarted", null);
        ptt.doPushToTalk(PushToTalkInputSource.TouchScreenUiView, true);
        String denied = app().getString(com.telraren.wave.thinclient.R.string.PTT_TOAST_DENIED);
        // Shown on the button while it is held
        idleUntil(() -> ptt.getPushToTalkState() == PushToTalkState.Error);
        // The denial stays visible as the state text while the button is still held.
        assertEquals(denied, ptt.getPushToTalkStateText());
        ptt.doPushToTalk(PushToTalkInputSource.TouchScreenUiView, false);
        // Releasing the held button after the denial brings the manager back to normal.
        idleUntil(ptt::getIsNormal);
    }

    @Test
    public void theWiredHeadsetButtonAndTheR2ButtonTalk() {
        selectOps();
        // Counts CHANNEL_TALK_STOPPED messages, so the first talk can be seen to have fully
        // stopped before the headset is unplugged.
        AtomicInteger stopped = count(WaveSessionManager.Messages.CHANNEL_TALK_STOPPED);
        // A plug broadcast with state 1 reports a headset as connected. The unplug later uses
        // state 0, after which the R2 button uses down and up separately.
        app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        // Each press of the headset button toggles talking
        talk(PushToTalkInputSource.ExternalButton, () -> broadcast(Intent.ACTION_MEDIA_BUTTON, KeyEvent.ACTION_DOWN),
                () -> broadcast(Intent.ACTION_MEDIA_BUTTON, KeyEvent.ACTION_DOWN), 0);
        idleUntil(() -> stopped.get() == 1);
        app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        talk(PushToTalkInputSource.ExternalButton, () -> broadcast(WaveBroadcastReceiverManager.INTENT_ACTION_MOTOROLA_BUTTON_R2, KeyEvent.ACTION_DOWN),
                () -> broadcast(WaveBroadcastReceiverManager.INTENT_ACTION_MOTOROLA_BUTTON_R2, KeyEvent.ACTION_UP), bob.speaker.samples.get());
    }

    @Test
    public void anOutgoingCallInEndpointModeDialsTheEndpointAndTalksUntilTheServerHangsItUp() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        bob.client.phoneLinesSetActive(new String[] { "5551002" });
        bob.await("onPhoneLineActivated", null);
        WaveEndpointModel endpoint = new WaveEndpointModel(session().getAddressBookInfo("5551002"));
        app().getPreferences().setSelectedEndpoint(endpoint);
        ptt.setEndpoint(endpoint);
        // The endpoint is set in the preferences and on the manager, and the endpoint tab is
        // marked as chosen, so the press below dials bob instead of talking on a channel.
        app().setIsEndpointTabManuallySelected(true);

        ptt.doPushToTalk(PushToTalkInputSource.TouchScreenUiView, true);
        // Takes the call object from the fifth argument of bob's onCallOffer event; its remote
        // number is alice's line.
        WtcClientPhoneCall call = (WtcClientPhoneCall) bob.await("onCallOffer", e -> e[4] instanceof WtcClientPhoneCall)[4];
        assertEquals("5551001", call.getRemoteNumber());
        call.answer();
        // Nothing is pressed here because the button is still held from the dial; the helper only
        // waits for Speaking and for audio at bob, then releases.
        talk(PushToTalkInputSource.TouchScreenUiView, () -> { }, () -> ptt.doPushToTalk(PushToTalkInputSource.TouchScreenUiView, false), 0);
        // Nobody talks now: the server hangs the call up on both sides
        idleUntil(() -> !ptt.getIsInPrivateCall());
        // The hang-up reaches bob too, not only alice.
        bob.await("onCallHangup", null);
        assertAChannelTapSelects(main);
    }

    @Test
    public void anIncomingCallIsAnsweredInEndpointModeAndLeavesAHistoryRow() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        bob.client.phoneLinesSetActive(new String[] { "5551002" });
        bob.await("onPhoneLineActivated", null);
        // Row count before the call, so the check after the hang-up looks for exactly one new row.
        int rows = historyRows();
        bob.client.getPhoneLineManager().getPhoneLine("5551002").callNumber("5551001", "Alice");
        // Bob's call object arrives as the fifth argument of his onCallMake event.
        WtcClientPhoneCall call = (WtcClientPhoneCall) bob.await("onCallMake", e -> e[4] instanceof WtcClientPhoneCall)[4];
        idleUntil(() -> app().getIsInEndpointMode());
        // The call is already connected once endpoint mode shows, with the endpoint set to bob's
        // calling line.
        assertTrue(ptt.getIsInConnectedPrivateCall());
        assertEquals("5551002", ptt.getEndpoint().getPhoneNumber());
        call.hangup();
        idleUntil(() -> historyRows() == rows + 1);
        // Once the call has ended and been written to history, the app has left endpoint mode.
        assertFalse(app().getIsInEndpointMode());
        assertAChannelTapSelects(main);
    }

    @Test
    public void aToneWhoseCompletionPlaysTheNextToneCompletesOnce() {
        // Every media source reports a duration of 100 ms and no preparation delay, so each tone
        // completes without a real file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        WaveSoundPool pool = new WaveSoundPool(app());
        // Slot 0 counts completions of the first tone and slot 1 counts completions of the second.
        int[] completed = new int[2];
        // The first tone's completion starts the second. The test then expects the first
        // completion to have run only once, not again when the second tone is played.
        pool.playSound(com.telraren.wave.thinclient.R.raw.ptt_trying_tps, () -> {
            completed[0]++;
            pool.playSound(com.telraren.wave.thinclient.R.raw.ptt_success_tps, () -> completed[1]++);
        });
        idleUntil(() -> completed[1] == 1);
        assertEquals(1, completed[0]);
    }

    private static Set<Thread> players() {
        // Finds player threads by the name "AudioPlayer" among every live thread.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("AudioPlayer")).collect(Collectors.toCollection(HashSet::new));
    }

    @Test
    public void aSpeakerClosedAndReopenedIsToldClosedOncePerPlayer() throws Exception {
        // A platform speaker built with a null argument, so that no media system is needed.
        WtcMediaDeviceSpeakerPlatform speaker = new WtcMediaDeviceSpeakerPlatform(null);
        AtomicInteger closed = new AtomicInteger();
        speaker.setStateListener(new WtcMediaDeviceSpeaker.IWtcMediaSpeakerStateListener() {
            public void onSpeakerOpening() {
            }

            public void onSpeakerClosed(boolean error) {
                closed.incrementAndGet();
            }
        });
        // No player takes a frame before the speaker has been reopened: the first one stops while it waits
        CountDownLatch reopened = new CountDownLatch(1);
        // Each player blocks on its first buffer request until the latch opens, so the first
        // player is still waiting when the speaker is closed and reopened.
        speaker.setBufferListener(() -> {
            try {
                reopened.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag, so a player interrupted while waiting still sees
                // it.
                Thread.currentThread().interrupt();
            }
            return true;
        });
        // Received audio is not ignored, so the writes below start players.
        speaker.setIgnoreRx(false);
        // Snapshot of the players that already exist, so only the ones this test starts are
        // joined.
        Set<Thread> before = players();
        speaker.write(new byte[320], 0, 320);
        speaker.close(false);
        // Writing after close opens the speaker again and starts a second player.
        speaker.write(new byte[320], 0, 320);
        reopened.countDown();
        Set<Thread> opened = players();
        // New player threads only; one that has already ended simply drops out, and joining it
        // would have returned at once anyway.
        opened.removeAll(before);
        // The second player ends by itself, at the latest when no further frame comes
        for (Thread player : opened) player.join();
        // One closed notice per player: two players, so two notices.
        assertEquals(2, closed.get());
    }

    @Test
    public void theMicrophoneOpenedTellsOnlyThatItOpenedAndStaysOpenWhenOpenedAgain() {
        WtcMediaDeviceMicrophonePlatform microphone = new WtcMediaDeviceMicrophonePlatform(new WtcMediaCodecGSMPlatform());
        // Synchronized because the listener can be called from the microphone's own thread.
        List<String> told = Collections.synchronizedList(new ArrayList<String>());
        microphone.setStateListener(new WtcMediaDeviceMicrophone.IWtcMediaMicrophoneStateListener() {
            public void onMicrophoneOpened(Runnable runAfterOpened) {
                told.add("opened");
            }

            public void onMicrophoneClosed(boolean unexpectedError, Runnable runAfterClosed) {
                told.add("closed");
            }
        });
        // The first open returns false and reports opened later, so the next step waits for the
        // notice.
        assertFalse(microphone.open(null));
        idleUntil(() -> told.contains("opened"));
        // Opening while already open returns true and reports opened once more, with no closed
        // notice in between.
        assertTrue(microphone.open(null));
        assertEquals(Arrays.asList("opened", "opened"), told);
        // Closes the microphone, so its recording does not outlive the test.
        microphone.close(false, null);
    }

    @Test
    public void aRecorderStoppedBeforeItRunsReadsNothing() {
        int[] reads = new int[1];
        // 8000 Hz mono 16-bit input with a 320 buffer; the overridden callbacks only count reads.
        AudioRecorder recorder = new AudioRecorder(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 320) {
            protected void onAudioRecorderStarted(int bufferSizeInShorts) {
            }

            protected int onAudioRecorderGotBuffer(short[] buffer, int offsetInShorts, int readSizeInShorts) {
                // Would accept the first read and return 0 from the second on, so any read at all
                // would show in the count.
                return (++reads[0] < 2) ? readSizeInShorts : 0;
            }
        };
        recorder.stop();
        // run is called directly on the test thread after stop, not on a started thread, so the
        // stop is already in place when the loop begins.
        recorder.run();
        assertEquals(0, reads[0]);
    }
}
