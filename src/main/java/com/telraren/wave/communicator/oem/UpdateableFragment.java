package com.telraren.wave.communicator.oem;

/**
 * Implemented by fragments that can refresh their data.
 * This interface is used by SectionsPagerAdapter.getItemPosition
 * to notify a fragment to update its data.
 */
public interface UpdateableFragment {
    /**
     * notifyDataSetChanged is called when the data changes in a Fragment
     *  (e.g. making/taking a call, adding a channel, removing a channel, etc).
     *  I.e. the Fragment no longer is sure the ListView is up to date so it
     *  updates the ListView with the latest data.
     */
    public void notifyDataSetChanged();
}
