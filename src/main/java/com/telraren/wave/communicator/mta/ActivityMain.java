/*
 * Builds on the OEM main screen in two ways. After the parent prepares the options menu, the
 * profile and channel selection items are shown only when the session reports that channels and
 * endpoints are ready and debug is enabled. The tab list puts this package's channel list ahead of
 * the OEM endpoint and history fragments.
 */
package com.telraren.wave.communicator.mta;

import android.view.Menu;
import android.view.MenuItem;

import com.msi.mototrboaw.R;
import com.telraren.wave.communicator.oem.FragmentListEndpoints;
import com.telraren.wave.communicator.oem.FragmentListHistory;
import com.telraren.wave.communicator.oem.SectionsPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class ActivityMain extends com.telraren.wave.communicator.oem.ActivityMain {

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Let the super class do its processing first.
        super.onPrepareOptionsMenu(menu);

        MenuItem item;
        boolean loggedIn = mSessionManager.getChannelsAndEndpointsReady();
        boolean debug = mPreferences.getDebugEnabled();

        // findItem returns null when the menu has no such item, and the item is then skipped.
        if ((item = menu.findItem(R.id.menu_select_profile)) != null) {
            item.setVisible(loggedIn && debug);
        }

        if ((item = menu.findItem(R.id.menu_select_channels)) != null) {
            item.setVisible(loggedIn && debug);
        }

        // Returns true whatever the parent returned, so the menu is always shown.
        return true;
    }

    @Override
    protected SectionsPagerAdapter.TabbedFragmentWrapper[] createTabs() {
        List<SectionsPagerAdapter.TabbedFragmentWrapper> temp = new ArrayList<>();
        temp.add(new SectionsPagerAdapter.TabbedFragmentWrapper(this, R.string.oem_channels, FragmentListChannels.class));
        temp.add(new SectionsPagerAdapter.TabbedFragmentWrapper(this, R.string.oem_endpoints, FragmentListEndpoints.class));
        temp.add(new SectionsPagerAdapter.TabbedFragmentWrapper(this, R.string.oem_history, FragmentListHistory.class));

        // Tabs appear in the order they were added: channels, endpoints, history.
        SectionsPagerAdapter.TabbedFragmentWrapper[] tabs = new SectionsPagerAdapter.TabbedFragmentWrapper[temp.size()];
        temp.toArray(tabs);
        return tabs;
    }

}
