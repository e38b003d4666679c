package com.telraren.wave.thinclient;

import static com.telraren.wave.thinclient.TestClient.signedIn;
import static com.telraren.wave.thinclient.TestClient.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.telraren.wave.standin.StandInServer;
import com.telraren.wave.thinclient.protocol.types.WtcpChannelActivity;
import com.telraren.wave.thinclient.protocol.types.WtcpChannelInfoList;
import com.telraren.wave.thinclient.protocol.types.WtcpEndpointProperties;
import com.telraren.wave.thinclient.protocol.types.WtcpEndpointInfoList;
import com.telraren.wave.thinclient.protocol.types.WtcpErrorCode;
import com.telraren.wave.thinclient.protocol.types.WtcpKeyValueList;
import com.telraren.wave.thinclient.protocol.types.WtcpProfileInfoList;
import com.telraren.wave.thinclient.util.WtcInt32;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.stream.Collectors;

/** WtcClient against the stand-in server and its data file. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WtcClientStandInTest {
    private StandInServer server;

    @Before
    public void start() throws Exception {
        server = StandInServer.start(StandInServer.DATA_FILE_DEFAULT, 0, 0);
    }

    @After
    public void stop() {
        server.stop();
    }

    private static String ids(Object channels) {
        return ((WtcpChannelInfoList) channels).stream().map(channel -> String.valueOf(channel.id)).collect(Collectors.joining(","));
    }

    private static int code(Object errorCode) {
        return ((WtcpErrorCode) errorCode).getErrorCode();
    }

    @Test
    public void signInGetsTheProfilesChannelsAndPhoneLines() {
        Object[] e = new TestClient(server, "alice", "alice").await("onSetCredentials", null);
        assertEquals(0, (byte) e[5]);
        assertEquals("1,2,4", ids(e[7]));
        assertEquals("[5551001]", e[8].toString());
    }

    @Test
    public void aUserWithTwoProfilesChoosesOne() {
        TestClient carol = new TestClient(server, "carol", "carol");
        Object[] e = carol.await("onSetCredentials", null);
        assertEquals(-1, (byte) e[5]);
        assertEquals(2, ((WtcpProfileInfoList) e[6]).size());
        assertEquals("", ids(e[7]));
        carol.client.setProfile("night");
        assertEquals("3,4", ids(carol.await("onSetCredentials", null)[7]));
    }

    @Test
    public void aWrongPasswordFails() {
        Object[] e = new TestClient(server, "alice", "wrong").await("onSetCredentialsError", null);
        assertEquals(WtcpErrorCode.CODE_INCORRECT_USERNAME_OR_PASSWORD, code(e[4]));
    }

    @Test
    public void disconnectClosesTheSession() {
        TestClient alice = signedIn(server, "alice");
        alice.client.disconnect();
        alice.await("onSessionClose", null);
        Object[] e = alice.await("onDisconnected", null);
        assertTrue(((WtcStackException.WtcStackSessionCloseException) e[3]).errorCode.isOK());
    }

    @Test
    public void channelTalkReachesTheOtherMemberUntilMuted() {
        TestClient alice = signedIn(server, "alice");
        TestClient bob = signedIn(server, "bob");
        WtcClientChannel aliceOps = alice.activate(1);
        WtcClientChannel bobOps = bob.activate(1);

        aliceOps.talk(true);
        alice.await("onChannelTalkStarted", null);
        bob.await("onChannelActivity", e -> e[5] instanceof WtcpChannelActivity && ((WtcpChannelActivity) e[5]).activityEndpoints.stream()
                .anyMatch(endpoint -> endpoint.getId().equals("alice") && endpoint.isSpeaking()));
        alice.talkFrame();
        waitFor(() -> bob.speaker.samples.get() == 160);

        bobOps.talk(true);
        assertEquals(WtcpErrorCode.CODE_PUSH_TO_TALK_DENIED, code(bob.await("onChannelTalkStopped", null)[5]));

        bobOps.mute(true);
        bob.await("onChannelMuteOn", null);
        int media = bob.count("onMessageReceivedMedia");
        alice.talkFrame();
        alice.roundTrip();
        bob.roundTrip();
        assertEquals(media, bob.count("onMessageReceivedMedia"));
        assertEquals(160, bob.speaker.samples.get());
    }

    @Test
    public void aCallToAnotherUsersLineIsAnsweredTalkedAndHungUp() {
        TestClient alice = signedIn(server, "alice");
        TestClient bob = signedIn(server, "bob");
        bob.client.phoneLinesSetActive(new String[] { "5551002" });
        bob.await("onPhoneLineActivated", null);

        alice.client.getPhoneLineManager().getPhoneLine("5551001").callNumber("5551002", "Bob");
        WtcClientPhoneCall aliceCall = (WtcClientPhoneCall) alice.await("onCallMake", e -> e[4] instanceof WtcClientPhoneCall)[4];
        WtcClientPhoneCall bobCall = (WtcClientPhoneCall) bob.await("onCallOffer", e -> e[4] instanceof WtcClientPhoneCall)[4];
        assertEquals("5551001", bobCall.getRemoteNumber());
        bobCall.answer();
        bob.await("onCallAnswered", null);
        alice.await("onCallConnected", null);
        bob.await("onCallConnected", null);

        aliceCall.pushToTalk(true);
        alice.await("onCallPushToTalkOn", e -> e[4] == aliceCall);
        alice.talkFrame();
        waitFor(() -> bob.speaker.samples.get() == 160);

        alice.client.callDtmf(aliceCall.mCallId, "12#");
        assertEquals("12#", bob.await("onCallDtmf", e -> e[4] == bobCall)[5]);
        assertEquals(WtcpErrorCode.OK.getErrorCode(), code(alice.await("onCallDtmf", e -> e.length == 7)[6]));

        bobCall.hangup();
        alice.await("onCallHangup", e -> e[4] == aliceCall);

        alice.client.getPhoneLineManager().getPhoneLine("5551001").callNumber("5559999", "Nobody");
        assertEquals(WtcpErrorCode.CODE_NOT_FOUND, code(alice.await("onCallMakeError", null)[8]));
    }

    @Test
    public void endpointLookupAndPropertiesBeyondTheAppsOwnCalls() {
        TestClient alice = signedIn(server, "alice");
        TestClient bob = signedIn(server, "bob");
        alice.client.endpointLookupSystem("");
        WtcpEndpointInfoList endpoints = (WtcpEndpointInfoList) alice.await("onEndpointLookup", null)[7];
        assertTrue(endpoints.stream().anyMatch(endpoint -> endpoint.getId().equals("bob") && endpoint.isVisible()));
        alice.activate(1);
        alice.client.getChannelManager().getChannelProperties(WtcInt32.valueOf(1, true), new String[] { "%N" });
        WtcpKeyValueList channelProperties = (WtcpKeyValueList) alice.await("onChannelPropertiesGet", e -> e[4] instanceof WtcClientChannel)[5];
        assertEquals("Ops", channelProperties.get("%N"));

        WtcpKeyValueList properties = new WtcpKeyValueList();
        properties.put("LOC", "la=1,lo=2");
        alice.client.endpointPropertiesSet(properties);
        alice.await("onEndpointPropertiesSet", null);
        bob.client.endpointPropertiesGet("alice", new String[] { "LOC" });
        WtcpEndpointProperties e = (WtcpEndpointProperties) bob.await("onEndpointPropertiesGet", null)[4];
        assertEquals("la=1,lo=2", e.properties.get("LOC"));
    }

    @Test
    public void withNoPingFromTheServerTheClientPingsWithinTheSessionTimeout() {
        server.setPingIntervalMs(60000);
        TestClient alice = new TestClient(server, "alice", "alice", (byte) 5);
        alice.await("onPingRequestRxTimeout", null);
        assertEquals(2, (int) alice.await("onPing", null)[2]);
    }
}
