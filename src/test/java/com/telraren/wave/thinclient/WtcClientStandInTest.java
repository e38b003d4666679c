package com.telraren.wave.thinclient;

import static com.telraren.wave.thinclient.TestClient.signedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.telraren.wave.standin.StandInServer;
import com.telraren.wave.thinclient.protocol.WtcpConstants;
import com.telraren.wave.thinclient.protocol.types.WtcpChannelActivity;
import com.telraren.wave.thinclient.protocol.types.WtcpEndpointInfoList;
import com.telraren.wave.thinclient.protocol.types.WtcpEndpointProperties;
import com.telraren.wave.thinclient.protocol.types.WtcpErrorCode;
import com.telraren.wave.thinclient.protocol.types.WtcpKeyValueList;
import com.telraren.wave.thinclient.util.WtcInt32;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.TreeSet;
import java.util.stream.Collectors;

/** What WtcClient offers a library caller beyond the app's own calls, against the stand-in server. */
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

    /**
     * Joins the ids of an endpoint list with commas, so a one-entry list gives "bob" and two
     * entries give "bob,carol".
     */
    private static String ids(Object endpoints) {
        return ((WtcpEndpointInfoList) endpoints).stream().map(endpoint -> endpoint.getId()).collect(Collectors.joining(","));
    }

    private static int code(Object errorCode) {
        return ((WtcpErrorCode) errorCode).getErrorCode();
    }

    @Test
    public void disconnectClosesTheSession() {
        TestClient alice = signedIn(server, "alice");
        alice.client.disconnect();
        alice.await("onSessionClose", null);
        Object[] e = alice.await("onDisconnected", null);
        // The onDisconnected argument at index 3 is a session-close exception, and for a requested
        // disconnect its error code is OK.
        assertTrue(((WtcStackException.WtcStackSessionCloseException) e[3]).errorCode.isOK());
    }

    @Test
    public void connectingAgainKeepsTheNewConnection() {
        TestClient alice = signedIn(server, "alice");
        // bob is signed in only so the later lookup for "bo" has an endpoint to find.
        signedIn(server, "bob");
        // Reconnects on the same client and listener while the first connection is still up, with
        // 2048 instead of the usual 1024.
        alice.client.connect(alice.listener, new WtcConnectionStatistics(), null, 2048, alice.servers, "alice", "alice", (byte) 120, (byte) 10, (byte) 2, "any license", null);
        alice.await("onSetCredentials", e -> (byte) e[5] != -1);
        // The old connection's disconnect, after its session close, leaves the new one as it is
        TestClient.waitFor(() -> ShadowLog.getLogsForTag("WtcClient").stream().anyMatch(log -> log.msg.endsWith("-onDisconnected(...)")));
        alice.client.endpointLookupSystem("bo");
        // The onEndpointLookup argument at index 7 holds the found endpoints.
        assertEquals("bob", ids(alice.await("onEndpointLookup", null)[7]));
    }

    @Test
    public void anAddedChannelIsAutoMutedAndActivityOfAnUnknownChannelIsIgnored() {
        TestClient alice = signedIn(server, "alice");
        // Activating channel 2 first makes sure it is known to the channel manager.
        alice.activate(2);
        WtcClientChannelManager channels = alice.client.getChannelManager();
        // Configuration changes are fed straight to the manager: the channel is removed, auto-mute
        // is then turned on, and the channel is added back, after which it must end up muted.
        channels.onConfigChange(alice.client, null, null, false, WtcpConstants.WtcpConfigChange.ChannelRemoved, 2, null, null);
        channels.AUTO_MUTE_CHANNELS = true;
        channels.onConfigChange(alice.client, null, null, false, WtcpConstants.WtcpConfigChange.ChannelAdded, 2, null, null);
        TestClient.waitFor(() -> channels.getChannel(2).isMuted());

        // Channel 99 is unknown to the manager; the test passes only if this call returns without
        // throwing.
        channels.onChannelActivity(alice.client, null, null, new WtcpChannelActivity(99, 0, (short) 0, new WtcpEndpointInfoList()));
    }

    @Test
    public void latencyAndJitterAverageTheLastTenSamples() {
        WtcConnectionStatistics statistics = new WtcConnectionStatistics();
        // Eleven samples from 10 to 110; the last ten (20 to 110) add up to 650, so each average
        // is 65.
        for (int i = 1; i <= 11; i++) {
            statistics.latency.add(10 * i);
            statistics.jitter.add(10 * i);
        }
        // samples 20 to 110
        assertEquals(65, statistics.latency.getAverageMsLastX());
        assertEquals(65, statistics.jitter.getAverageMsLastX());
        // The request timeout is twice the latency average plus 10000, so 65 * 2 + 10000 = 10130.
        assertEquals(65 * 2 + 10000, statistics.latency.getRequestTimeoutMs());
    }

    @Test
    public void endpointLookupFindsBySearchStringInPages() {
        TestClient alice = signedIn(server, "alice");
        signedIn(server, "bob");
        alice.client.endpointLookupSystem("bo");
        WtcpEndpointInfoList endpoints = (WtcpEndpointInfoList) alice.await("onEndpointLookup", null)[7];
        assertEquals("bob", ids(endpoints));
        assertTrue(endpoints.get(0).isVisible());
        alice.client.endpointLookupSystem("Car");
        assertEquals("carol", ids(alice.await("onEndpointLookup", null)[7]));

        // A lookup with an empty search string; the reply carries (short) 1 at index 5, (short) 2
        // at index 6 and a page holding only carol.
        alice.client.endpointLookupSystem(0, 0, (byte) 2, (short) 1, "");
        Object[] e = alice.await("onEndpointLookup", null);
        assertEquals((short) 1, e[5]);
        assertEquals((short) 2, e[6]);
        assertEquals("carol", ids(e[7]));
    }

    @Test
    public void propertiesAreReadBackThroughTheFilter() {
        TestClient alice = signedIn(server, "alice");
        TestClient bob = signedIn(server, "bob");
        alice.activate(1);
        // Asks for channel 1's "%N" property; the wait below picks the event whose index 4 is a
        // channel object and reads the list at index 5.
        alice.client.getChannelManager().getChannelProperties(WtcInt32.valueOf(1, true), new String[] { "%N" });
        WtcpKeyValueList channelProperties = (WtcpKeyValueList) alice.await("onChannelPropertiesGet", e -> e[4] instanceof WtcClientChannel)[5];
        assertEquals("Ops", channelProperties.get("%N"));

        WtcpKeyValueList properties = new WtcpKeyValueList();
        properties.put("LOC", "la=1,lo=2");
        properties.put("STATUS", "busy");
        alice.client.endpointPropertiesSet(properties);
        alice.await("onEndpointPropertiesSet", null);
        // With the filter "LOC", only LOC comes back even though "*" is asked for; with the empty
        // filter both keys come back. The TreeSet sorts the keys so they can be compared as one
        // string.
        for (String filter : new String[] { "LOC", "" }) {
            bob.client.endpointPropertyFilterSet(filter);
            bob.await("onEndpointPropertyFilterSet", null);
            bob.client.endpointPropertiesGet("alice", new String[] { "*" });
            WtcpEndpointProperties e = (WtcpEndpointProperties) bob.await("onEndpointPropertiesGet", null)[4];
            assertEquals(filter.isEmpty() ? "[LOC, STATUS]" : "[LOC]", new TreeSet<String>(e.properties.keySet()).toString());
            assertEquals("la=1,lo=2", e.properties.get("LOC"));
        }
    }

    @Test
    public void dtmfOnACallReachesTheOtherSide() {
        TestClient alice = signedIn(server, "alice");
        TestClient bob = signedIn(server, "bob");
        bob.client.phoneLinesSetActive(new String[] { "5551002" });
        bob.await("onPhoneLineActivated", null);
        alice.client.getPhoneLineManager().getPhoneLine("5551001").callNumber("5551002", "Bob");
        // The instanceof tests pick the events that carry the call objects, at index 4.
        WtcClientPhoneCall aliceCall = (WtcClientPhoneCall) alice.await("onCallMake", e -> e[4] instanceof WtcClientPhoneCall)[4];
        WtcClientPhoneCall bobCall = (WtcClientPhoneCall) bob.await("onCallOffer", e -> e[4] instanceof WtcClientPhoneCall)[4];
        bobCall.answer();
        alice.await("onCallConnected", null);

        alice.client.callDtmf(aliceCall.mCallId, "12#");
        // bob's onCallDtmf for his call carries the digits at index 5. alice's own onCallDtmf is
        // told apart by its seven entries, and its last argument is the error code.
        assertEquals("12#", bob.await("onCallDtmf", e -> e[4] == bobCall)[5]);
        assertEquals(WtcpErrorCode.CODE_OK, code(alice.await("onCallDtmf", e -> e.length == 7)[6]));
    }

    @Test
    public void withNoPingFromTheServerTheClientPingsWithinTheSessionTimeout() {
        // The server pings only every 60 seconds while alice's session timeout is 5 seconds, so
        // the client reports onPingRequestRxTimeout and then sends pings itself.
        server.setPingIntervalMs(60000);
        TestClient alice = new TestClient(server, "alice", "alice", (byte) 5);
        alice.await("onPingRequestRxTimeout", null);
        assertEquals(2, (int) alice.await("onPing", null)[2]);
    }
}
