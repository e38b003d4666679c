package com.telraren.wave.communicator;

import static com.telraren.wave.communicator.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.view.ViewPager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.msi.mototrboaw.R;
import com.telraren.wave.communicator.mta.ActivityMain;
import com.telraren.wave.communicator.oem.ActivitySelectChannels;
import com.telraren.wave.communicator.oem.ActivitySignIn;
import com.telraren.wave.communicator.oem.FragmentListChannels;
import com.telraren.wave.communicator.oem.FragmentListEndpoints;
import com.telraren.wave.communicator.oem.FragmentListHistory;
import com.telraren.wave.communicator.oem.ListAdapterGeneric;
import com.telraren.wave.standin.StandInServer;
import com.telraren.wave.thinclient.TestClient;
import com.telraren.wave.thinclient.WtcClientChannel;
import com.telraren.wave.thinclient.data.WaveChannelModel;
import com.telraren.wave.thinclient.data.WaveEndpointModel;
import com.telraren.wave.thinclient.protocol.types.WtcpAddressBookInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/** The main screen's tabs and menu, signed in to the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private StandInServer server;

    @Before
    public void start() throws Exception {
        server = StandInServer.start(StandInServer.DATA_FILE_DEFAULT, 0, 0);
    }

    @After
    public void stop() {
        // The session is stopped before the server, so the client doesn't keep talking to a closed
        // server.
        app().getSessionManager().stop();
        server.stop();
    }

    @Test
    public void signInIsEnabledWithAllFieldsAndListsTheProfilesChannels() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ActivitySignIn signIn = signInScreen(main, server, "alice");
        assertTrue(signIn.findViewById(R.id.signin_button_sign_in).isEnabled());
        // The values line up by index with the fields, so each field can be restored after it has
        // been cleared.
        String[] values = { "alice", "alice", server.getLocatorAddress() };
        int[] fields = { R.id.signin_edit_username, R.id.signin_edit_password, R.id.signin_edit_server };
        for (int i = 0; i < fields.length; i++) {
            // Clearing any single field disables the sign-in button.
            type(signIn, fields[i], "");
            assertFalse(signIn.findViewById(R.id.signin_button_sign_in).isEnabled());
            ((EditText) signIn.findViewById(R.id.signin_edit_server)).onEditorAction(EditorInfo.IME_NULL);
            assertFalse(signIn.isFinishing());
            type(signIn, fields[i], values[i]);
        }

        signIn.findViewById(R.id.signin_button_sign_in).performClick();
        returnResult(main, signIn);
        // Waits until the session reports that both channels and endpoints are loaded before the
        // list is read.
        idleUntil(() -> app().getSessionManager().getChannelsAndEndpointsReady());
        FragmentListChannels channels = fragment(main, FragmentListChannels.class);
        // Channel names are listed sorted, so "Ops" is at position 2.
        assertEquals("Announcements,Maintenance,Ops", rows(channels.getListView(), R.id.generic_list_item_view_content_text_primary));
    }

    @Test
    public void theChannelsTabChoosesThePushToTalkChannelAndMutesIt() {
        ActivityMain main = signedIn(server, "alice");
        ListView list = fragment(main, FragmentListChannels.class).getListView();
        // Clicking position 2 selects "Ops", which becomes both the stored selection and the
        // push-to-talk channel.
        list.performItemClick(row(list, 2), 2, 2);
        assertEquals("Ops", app().getPreferences().getSelectedChannel().getName());
        assertEquals("Ops", app().getSessionManager().getPushToTalkManager().getChannel().getName());

        // The row's action button mutes the channel.
        row(list, 2).findViewById(R.id.generic_list_item_action_button).performClick();
        // The test expects channel id 1 to be the one that the click above muted.
        WtcClientChannel ops = app().getSessionManager().getChannelManager().getChannel(1);
        // The mute takes effect asynchronously, so the test waits on the channel before checking
        // the stored and listed state.
        idleUntil(ops::isMuted);
        assertTrue(app().getPreferences().getChannel(1).getIsMuted());
        assertTrue(((WaveChannelModel) list.getAdapter().getItem(2)).getIsMuted());

        // A row with two actions offers them in a spinner
        HashMap<Class<?>, ListAdapterGeneric.ItemAction[]> actions = new HashMap<Class<?>, ListAdapterGeneric.ItemAction[]>();
        // Giving one model class two actions makes the adapter show a spinner instead of a single
        // button.
        actions.put(WaveChannelModel.class, new ListAdapterGeneric.ItemAction[] { new ListAdapterGeneric.ItemAction("Mute", 0), new ListAdapterGeneric.ItemAction("Other", 1) });
        ArrayList<Integer> picked = new ArrayList<Integer>();
        ListAdapterGeneric<Integer, WtcClientChannel, WaveChannelModel> adapter = new ListAdapterGeneric<Integer, WtcClientChannel, WaveChannelModel>(
                main, WaveChannelModel.class, app().getSessionManager().getActivatedChannels(), ListView.CHOICE_MODE_SINGLE, actions, (item, action) -> picked.add(action.mValue));
        Spinner spinner = (Spinner) adapter.getView(0, null, list).findViewById(R.id.generic_list_item_action_spinner);
        // Choosing spinner position 1 fires the action whose value is 1, which the callback
        // records.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, new TextView(main), 1, 1);
        assertEquals(Arrays.asList(1), picked);
    }

    @Test
    public void aUserWithTwoProfilesChoosesOneFromTheMenu() {
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain main = controller.get();
        ActivitySignIn signIn = signInScreen(main, server, "carol");
        // unlockDebug types the debug key into the password field, so the real password is typed
        // again afterwards.
        unlockDebug(signIn);
        type(signIn, R.id.signin_edit_password, "carol");
        signIn.findViewById(R.id.signin_button_sign_in).performClick();
        returnResult(main, signIn);
        idleUntil(() -> app().getSessionManager().getChannelsAndEndpointsReady());

        shadowOf(main).clickMenuItem(R.id.menu_select_profile);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog profiles = ShadowAlertDialog.getLatestAlertDialog();
        // The profile list shows Night at position 1, which is then chosen.
        assertEquals("Night", profiles.getListView().getAdapter().getItem(1));
        shadowOf(profiles).clickOnItem(1);
        // Waits until the profile id has been stored and the session has reloaded channels and
        // endpoints for it.
        idleUntil(() -> "night".equals(app().getPreferences().getSelectedProfileId()) && app().getSessionManager().getChannelsAndEndpointsReady());
        ListView list = fragment(main, FragmentListChannels.class).getListView();
        // Of Night's channels, the one activated on Day stays so; Day's others are gone
        idleUntil(() -> list.getCount() == 1 && ((WaveChannelModel) list.getAdapter().getItem(0)).getName().equals("Announcements"));

        // The open dialog comes back after the process is gone, from parcelled state
        shadowOf(main).clickMenuItem(R.id.menu_select_profile);
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // The saved state is written to and read back from a Parcel, so the dialog has to be
        // restored from marshalled data and not from live objects.
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(state);
        parcel.setDataPosition(0);
        Robolectric.buildActivity(ActivityMain.class).setup(parcel.readBundle(getClass().getClassLoader()));
        assertEquals("Night", ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(1));
    }

    @Test
    public void theEndpointsTabListsTheAddressBook() {
        ActivityMain main = signedIn(server, "alice");
        ListView list = fragment(main, FragmentListEndpoints.class).getListView();
        assertEquals("Alice,Bob,Carol,Front Desk", rows(list, R.id.endpoint_list_item_view_content_name));
        // An endpoint with no phone number is chosen and read back
        app().getPreferences().setSelectedEndpoint(new WaveEndpointModel(new WtcpAddressBookInfo("radio", "Radio", "2", null)));
        assertEquals("radio", app().getPreferences().getSelectedEndpoint().getId());
    }

    @Test
    public void theHistoryTabShowsAnotherUsersTalkOnAChannel() {
        ActivityMain main = signedIn(server, "alice");
        // A second client signed in as bob talks on channel 1, so alice's history records that
        // talk.
        TestClient bob = TestClient.signedIn(server, "bob");
        WtcClientChannel ops = bob.activate(1);
        ops.talk(true);
        bob.await("onChannelTalkStarted", null);
        ops.talk(false);
        bob.await("onChannelTalkStopped", null);

        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
        ListView list = fragment(main, FragmentListHistory.class).getListView();
        idleUntil(() -> list.getCount() == 1);
        assertEquals("Bob", rows(list, R.id.history_list_item_alias));
        assertEquals("Ops", rows(list, R.id.history_list_item_source));
    }

    @Test
    public void selectChannelsKeepsAMinimumAndSignsOut() {
        ActivityMain main = signedIn(server, "alice");
        shadowOf(main).clickMenuItem(R.id.menu_select_channels);
        ActivitySelectChannels select = follow(main, ActivitySelectChannels.class);
        ListView list = (ListView) select.findViewById(R.id.listViewItems);
        // Clicking all three rows tries to uncheck every channel, which the screen refuses with a
        // toast while leaving the last one checked.
        for (int i = 0; i < 3; i++) {
            list.performItemClick(null, i, i);
        }
        assertEquals("A minimum of 1 channel is required.", ShadowToast.getTextOfLatestToast());
        assertTrue(list.isItemChecked(2));
        // With a limit of 2, the one active channel stays so, wherever it sorts
        Intent limit = new Intent().putExtra(ActivitySelectChannels.EXTRAS_CHANNELS_TO_ACTIVATE_MAX, 2);
        ActivitySelectChannels limited = Robolectric.buildActivity(ActivitySelectChannels.class, limit).setup().get();
        assertTrue(((ListView) limited.findViewById(R.id.listViewItems)).isItemChecked(2));

        // Sign-out from the selection screen is passed back as its result, after which the session
        // stops and the main screen opens sign-in again.
        shadowOf(select).clickMenuItem(R.id.menu_sign_out);
        returnResult(main, select);
        assertFalse(app().getSessionManager().isStarted());
        follow(main, ActivitySignIn.class);
    }
}
