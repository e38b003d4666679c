/*
 * Supplies the fragments and tab titles for a pager, in the order of the wrappers it is given.
 * Each wrapper creates its fragment when the wrapper is built. The adapter keeps a class-to-index
 * map so callers can find a tab by fragment class. On each data change, fragments that implement
 * UpdateableFragment are asked to refresh while keeping their positions.
 */
package com.telraren.wave.communicator.oem;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
 * one of the sections/tabs/pages.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {

    /**
     * Holds one tab: its title, its fragment class and the fragment instance.
     */
    public static class TabbedFragmentWrapper {
        public final String mTabText;
        public final Class mFragmentClass;
        public final Fragment mFragment;

        public TabbedFragmentWrapper(Context context, int tabTextResId, Class fragmentClass) {
            mTabText = context.getString(tabTextResId);
            mFragmentClass = fragmentClass;
            // The fragment is created as soon as the wrapper is built, not when the pager first
            // asks for it.
            mFragment = Fragment.instantiate(context, mFragmentClass.getName());
        }
    }

    private final List<TabbedFragmentWrapper> mListFragmentWrappers;
    private final Map<Class, Integer> mMapClassToIndex;

    public SectionsPagerAdapter(FragmentManager fragmentManager, TabbedFragmentWrapper[] tabWrappers) {
        super(fragmentManager);
        // At least one tab is required; a null or empty array throws IllegalArgumentException.
        if (null==tabWrappers || tabWrappers.length == 0) {
            throw new IllegalArgumentException("tabWrappers cannot be null/empty");
        }
        mListFragmentWrappers = new ArrayList<TabbedFragmentWrapper>();
        mMapClassToIndex = new HashMap<Class, Integer>();
        for(int i = 0; i < tabWrappers.length; i++) {
            TabbedFragmentWrapper tabWrapper = tabWrappers[i];
            mListFragmentWrappers.add(tabWrapper);
            // If two wrappers share a fragment class, the later index replaces the earlier one.
            mMapClassToIndex.put(tabWrapper.mFragmentClass, i);
        }
    }

    @Override
    public int getCount() {
        return mListFragmentWrappers.size();
    }

    @Override
    public Fragment getItem(int position) {
        return mListFragmentWrappers.get(position).mFragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mListFragmentWrappers.get(position).mTabText;
    }

    public int getPosition(Class fragmentClass) {
        Integer position = mMapClassToIndex.get(fragmentClass);
        // Returns -1 when the class belongs to no tab.
        return  position != null ? position : -1; // -1 if the class is not a tab
    }

    @Override
    public int getItemPosition(Object object) {
        // The fragment refreshes its own data, then the default result from FragmentPagerAdapter
        // keeps the page where it is rather than recreating it.
        if(object instanceof UpdateableFragment)
            ((UpdateableFragment) object).notifyDataSetChanged();
        return super.getItemPosition(object);
    }
}
