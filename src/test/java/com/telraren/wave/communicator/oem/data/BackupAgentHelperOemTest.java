package com.telraren.wave.communicator.oem.data;

import static com.telraren.wave.StandInApp.app;
import static com.telraren.wave.StandInApp.connectInfo;
import static com.telraren.wave.StandInApp.idleUntil;
import static com.telraren.wave.StandInApp.session;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.BackupManager;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.telraren.wave.standin.StandInServer;
import com.telraren.wave.thinclient.protocol.types.WtcpAddressBookInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeSet;

/** The backup agent of the manifest against the preference files the app writes, and the history provider. */
@RunWith(RobolectricTestRunner.class)
public class BackupAgentHelperOemTest {
    @Test
    public void backsUpEveryPreferenceFileASignInWrites() throws Exception {
        StandInServer server = StandInServer.start(StandInServer.DATA_FILE_DEFAULT, 0, 0);
        // A full sign-in that waits until channels and endpoints are ready, so the preference
        // files are written before the session and server stop.
        session().start(connectInfo(server, "alice", "alice"));
        idleUntil(() -> session().getChannelsAndEndpointsReady());
        session().stop();
        server.stop();
        // The shadow BackupManager shows that a backup was requested during the sign-in.
        assertTrue(shadowOf(new BackupManager(app())).isDataChanged());

        BackupAgentHelperOem agent = Robolectric.buildBackupAgent(BackupAgentHelperOem.class).create().get();
        // Reflection reads the private helper map of the agent's dispatcher, then the file-group
        // list of the helper registered under "prefs".
        Map<String, Object> helpers = ReflectionHelpers.getField(agent.getDispatcher(), "mHelpers");
        String[] listed = ReflectionHelpers.getField(helpers.get("prefs"), "mPrefGroups");
        TreeSet<String> written = new TreeSet<String>();
        // Each file name in shared_prefs has ".xml" stripped, so it matches the group names that
        // the helper lists.
        for (String file : new File(app().getDataDir(), "shared_prefs").list()) {
            // The default preferences hold the EULA acceptance only, which is not backed up
            if (!file.equals(app().getPackageName() + "_preferences.xml")) written.add(file.replace(".xml", ""));
        }
        // Both sides are sorted sets, so neither order nor duplicates affect the comparison.
        assertEquals(written, new TreeSet<String>(Arrays.asList(listed)));
    }

    @Test
    public void historyRowsKeepCallsApartFromChannelsAndAnIdUriAddressesOneRow() throws Exception {
        Uri uri = WaveHistoryItemProviderOem.getDataUri(app());
        ContentResolver resolver = app().getContentResolver();
        // One row is built from a null address-book entry and the other from the two-argument
        // constructor; the id URI of the first is kept for the query and delete below.
        Uri call = resolver.insert(uri, new WaveHistoryItem((WtcpAddressBookInfo) null).getContentValues());
        resolver.insert(uri, new WaveHistoryItem(null, null).getContentValues());
        try (Cursor cursor = resolver.query(call, null, null, null, null)) {
            cursor.moveToFirst();
            // The row read back through the call's id URI matches a null address-book entry, while
            // the item from the two-argument constructor does not.
            assertTrue(new WaveHistoryItem(cursor).isMatchingHistoryItem((WtcpAddressBookInfo) null));
        }
        assertFalse(new WaveHistoryItem(null, null).isMatchingHistoryItem((WtcpAddressBookInfo) null));
        // The id URI narrows the delete, so exactly one row is reported deleted even with the
        // extra selection.
        assertEquals(1, resolver.delete(call, "EndpointId IS NULL OR EndpointId = ?", new String[] { "" }));
    }
}
