/*
 * Backs a ListView with rows built from data values. The constructor creates one item per value
 * through a no-argument constructor, sorts the items, and records each item's row by id and the
 * first row of each initial letter for fast scroll. Selection is kept twice, as items and as row
 * positions; the setSelected methods update both sets together under single or multiple choice
 * mode. getView draws each row from its item, the selection and the push-to-talk flag. It attaches
 * a button or a spinner for the actions of the item's class, whose clicks reach the listener
 * through onClick and onItemSelected.
 */
package com.telraren.wave.communicator.oem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.Spinner;
import android.widget.TextView;

import com.telraren.wave.communicator.util.UtilsOem;
import com.telraren.wave.thinclient.data.GenericListItem;
import com.telraren.wave.thinclient.logging.WtcLog;
import com.telraren.wave.thinclient.util.WtcString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Generic list adapter for GenericListItem rows.
 * This class is reponsible for managing the display of List Views.
 */
public class ListAdapterGeneric<K, V, T extends GenericListItem<K, V>> extends BaseAdapter
        implements View.OnClickListener, AdapterView.OnItemSelectedListener, SectionIndexer {

    private static final String TAG = WtcLog.TAG(ListAdapterGeneric.class);

    /**
     * Rows in sorted order; every row position kept in the other fields is an index into this
     * list.
     */
    private final List<T> mItems;
    /**
     * Maps item id to row index; it is filled once in the constructor after sorting and is used by
     * updateItem and setSelectedByItemId.
     */
    private final Map<K, Integer> mItemIdToPosition;
    /**
     * Selected items; getView checks this set to pick the row background, and getSelectedItems
     * returns a copy of it.
     */
    protected final Set<T> mSelectedItems;
    /**
     * Row positions of the selection. Only setSelectedByPosition and clearSelectedItems update
     * this set; setSelected on its own does not.
     */
    private final Set<Integer> mSelectedPositions;
    /**
     * ListView choice mode. Only CHOICE_MODE_SINGLE changes behavior here, making a new selection
     * replace the old one in both sets.
     */
    private final int mSelectionMode;
    private final ItemActionListener<T> mItemActionListener;
    protected final Context mContext;
    protected final LayoutInflater mInflater;
    /**
     * Actions keyed by item class. When the map is null, or has no entry for a class, rows of that
     * class show no action controls.
     */
    protected final Map<Class<?>, ItemAction[]> mItemActions;
    /**
     * When false, rows and the mute control use their disabled backgrounds; it starts true.
     */
    protected boolean mIsPushToTalkStateNormal;
    /**
     * Keys are upper-cased first letters of the primary text, and values are the first sorted row
     * starting with that letter.
     */
    private final HashMap<String, Integer> mSectionIndex; // for indexing items by section (letter)
    /**
     * Sorted copy of the mSectionIndex keys; getSections returns it, and getPositionForSection
     * indexes it.
     */
    private final String[] mSections; // letter sections

    /**
     * The cast requires the application object to be an ApplicationOem, otherwise getView fails
     * with ClassCastException.
     */
    protected ApplicationOem getApplication() {
        return (ApplicationOem)mContext.getApplicationContext();
    }
    
    /**
     * cls needs an accessible no-argument constructor, because failures are rethrown as the
     * unchecked GenericModelInstantiationException. A null newData gives an empty list with no
     * sections.
     */
    public ListAdapterGeneric(
            Context context, Class<? extends T> cls,
            Enumeration<? extends V> newData, int selectionMode,
            Map<Class<?>, ItemAction[]> itemActions,
            ItemActionListener<T> itemActionListener) {

        mContext = context;
        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mItems = new ArrayList<T>();
        mItemIdToPosition = new HashMap<K, Integer>();

        mSelectedItems = new HashSet<T>();
        mSelectedPositions = new HashSet<Integer>();
        mSelectionMode = selectionMode;
        mIsPushToTalkStateNormal = true;
        mItemActions = itemActions;
        mItemActionListener = itemActionListener;
        mSectionIndex = new LinkedHashMap<String, Integer>();

        if (newData != null) {
            while (newData.hasMoreElements()) {
                V data = newData.nextElement();
                T model;
                try {
                    model = cls.newInstance();
                    
                } catch (InstantiationException e) {
                    throw new GenericListItem.GenericModelInstantiationException(
                            "InstantiationException", e);
                } catch (IllegalAccessException e) {
                    throw new GenericListItem.GenericModelInstantiationException(
                            "IllegalAccessException", e);
                }
                // Each new item takes its fields from exactly one data value.
                model.update(data);
                mItems.add(model);
            }

            // Sorting happens before any position is recorded, so the id map and the section index
            // both refer to sorted rows.
            GenericListItem.sort(mItems);
            for (int i=0; i<mItems.size(); i++) {
                final T model = mItems.get(i);
                // If two items share an id, the later row's position is kept.
                mItemIdToPosition.put(model.getId(), i);

                // Example: sorted rows 0 "alpha", 1 "Apple" and 2 "bob" give A→0 and B→2. Rows
                // with null or empty primary text join no section.
                String key = model.getPrimaryText();
                if( !WtcString.isNullOrEmpty(key) && key.length() > 0) {
                    key = key.substring(0, 1);
                    // Locale.US keeps the upper-casing independent of the device language.
                    key = key.toUpperCase(Locale.US);
                    // The first row of each letter is kept, so fast scroll lands on it.
                    if (!mSectionIndex.containsKey(key)) {
                        mSectionIndex.put(key, i);
                    }
                }
            }
        }
        // create list of section letters for scrollbar
        Set<String> sectionKeySet = mSectionIndex.keySet();
        // The map keeps insertion order, so its keys are copied and sorted to list the sections
        // alphabetically.
        ArrayList<String> sectionList= new ArrayList<String>(sectionKeySet);
        Collections.sort(sectionList); // Collections#sort() takes a List so you have to first convert your Set into a List
        mSections = new String[sectionList.size()];
        sectionList.toArray(mSections);

        notifyDataSetChanged();
    }

    /**
     * Refreshes one row in place. The item keeps its row even if the new data would sort it
     * elsewhere, and an unknown id only logs a warning.
     */
    public void updateItem(K id, V data) {
        final Integer position = mItemIdToPosition.get(id);
        if (null == position) {
            WtcLog.warn(TAG, "updateItem: mItemIdToPosition.get(" + id + ") == null");
        } else {
            final T model = getItem(position);
            model.update(data);
            notifyDataSetChanged();
        }
    }
    
    /**
     * Returns the item when it ends up selected, otherwise null; an id not in the map also gives
     * null.
     */
    public T setSelectedByItemId(K id, boolean selected) {
        T selectedItem;
        Integer position = mItemIdToPosition.get(id);
        if (position == null) {
            WtcLog.warn(TAG, "setSelectedByItemId: mItemIdToPosition.get(" + id + ") == null");
            selectedItem = null;
        } else {
            selectedItem = setSelectedByPosition(position, selected);
        }
        return selectedItem;
    }
    
    /**
     * Applies the change through setSelected, then mirrors the result into mSelectedPositions. A
     * position outside the list throws from getItem before the null check is reached.
     */
    public T setSelectedByPosition(int position, boolean selected) {
        T item = getItem(position);
        T selectedItem;
        if (item == null) {
            WtcLog.warn(TAG, "setSelectedByPosition: getItem(" + position + ") == null");
            selectedItem = null;
        } else {
            int result = setSelected(item, selected);
            
            switch (result) {
            case -1: // unselected
                mSelectedPositions.remove(position);
                selectedItem = null;
                break;

            case 1: // selected
                // In single mode the old position is dropped, matching setSelected clearing the
                // old item.
                if (mSelectionMode == ListView.CHOICE_MODE_SINGLE) {
                    mSelectedPositions.clear();
                }
                mSelectedPositions.add(position);
                selectedItem = item;
                break;

            default:
                // Result 0 means setSelected cleared every item, so the positions are cleared as
                // well.
                mSelectedPositions.clear();
                selectedItem = null;
                break;
            }
        }
        return selectedItem;
    }

    /**
     * Empties both selection sets together, so they stay consistent, then redraws.
     */
    public void clearSelectedItems() {
        mSelectedItems.clear();
        mSelectedPositions.clear();
        notifyDataSetChanged();
    }

    // Return values:
    // -1 = unselected
    //  0 = selection cleared
    //  1 = selected
    private int setSelected(T item, boolean selected) {
        // A null item clears the whole selection, whatever the value of selected.
        int result;
        if( item == null) {
            mSelectedItems.clear();
            result = 0;
        } else if( selected ) {
            // In single mode the new item replaces the previous one. Otherwise it is added to the
            // existing selection, and re-adding an item that is already selected changes nothing.
            if (mSelectionMode == ListView.CHOICE_MODE_SINGLE) {
                mSelectedItems.clear();
            }
            mSelectedItems.add(item);
            result = 1;
        } else {
            mSelectedItems.remove(item);
            result = -1;
        }
        // Every outcome redraws the list, even removing an item that was not selected.
        notifyDataSetChanged();
        return result;
    }

    public Set<T> getSelectedItems() {
        // The copy lets callers change the returned set without altering the adapter's selection.
        return new HashSet<T>(mSelectedItems);
    }

    public Set<Integer> getSelectedPositions() {
        // Returns the internal set itself, so a caller that modifies it changes the adapter's
        // selected positions directly.
        return mSelectedPositions;
    }

    /**
     * One choice offered for an item. toString returns mText, and that is the label the spinner's
     * ArrayAdapter shows for each entry.
     */
    public static class ItemAction {
        public final String mText;
        public final int mValue;

        public ItemAction(String text, int value) {
            mText = text;
            mValue = value;
        }

        @Override
        public String toString() {
            return mText;
        }
    }

    /**
     * Called when the action button is clicked or a spinner entry is selected. Returning true
     * makes the adapter redraw.
     */
    public interface ItemActionListener<T> {
        boolean onAction(T item, ItemAction action);
    }

    public void setIsPushToTalkStateNormal(boolean isNormal) {
        // The flag is only stored here and shows on screen at the next getView, so callers must
        // trigger a redraw themselves.
        mIsPushToTalkStateNormal = isNormal;
    }
    
    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public T getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row index serves as the id, so an item's id follows its position.
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        T item = getItem(position);
        // A row whose item reports itself disabled cannot be clicked or selected in the ListView.
        return item.getIsEnabled();
    }

    /** Provides the view for each row
     * @param position The position of the item within the adapter's data set
     * @param convertView Old view to reuse, if possible (note: You should check
     * that this view is non-null and of an appropriate type before using.
     * If it is not possible to convert this view to display the correct data,
     * this method can create a new view.)
     *@param parent The parent that this view will eventually be attached to
     * @return A View corresponding to the data at the specified position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // check whether we have something in the recycle pile or not
        if (convertView == null) {
            // Inflates without attaching to parent; the parent is passed only so the row gets its
            // layout parameters.
            convertView = mInflater.inflate(R.layout.generic_list_item, parent, false);        }

        T item = getItem(position);
        // Actions are looked up by the item's exact runtime class, so a subclass needs its own
        // entry in the map.
        ItemAction[] actions = ( mItemActions == null ) ? null : mItemActions.get(item.getClass());
        ApplicationOem app = getApplication();
        boolean debugEnabled = app.getDebugEnabled();

        boolean isSelected = mSelectedItems.contains(item);
        convertView.setSelected(isSelected);

        final View viewContent = UtilsOem.ViewHolder.get(convertView, R.id.generic_list_item_view_background);

        // The selected background wins over the push-to-talk state; that state only affects
        // unselected rows.
        if (isSelected) {
            viewContent.setBackgroundResource(R.drawable.bkgd_row_channel_selected);
        } else if (!mIsPushToTalkStateNormal){
            viewContent.setBackgroundResource(R.drawable.bkgd_row_channel_unselected_disabled);
        } else {
            viewContent.setBackgroundResource(R.drawable.bkgd_row_channel_unselected);
        }

        // Each part of the row is drawn only when its view lookup returns a view.
        final ImageView viewActivity = UtilsOem.ViewHolder.get(convertView, R.id.generic_list_item_activity);
        if (viewActivity != null) {
            boolean isActive = item.getActive();
            if (isActive) {
                viewActivity.setBackgroundResource(R.drawable.receiving_audio_light_lit);
            } else {
                viewActivity.setBackgroundResource(R.drawable.receiving_audio_light_unlit);
            }
        }

        final TextView viewTextPrimary = UtilsOem.ViewHolder.get(convertView, R.id.generic_list_item_view_content_text_primary);
        if (viewTextPrimary != null) {
            // With debugging on in the application, the debug string replaces the primary text.
            viewTextPrimary.setText(debugEnabled ? item.toDebugString() : item.getPrimaryText());
        }

        final TextView viewTextSecondary = UtilsOem.ViewHolder.get(convertView, R.id.generic_list_item_view_content_text_secondary);
        if (viewTextSecondary != null) {
            String secondaryText = item.getSecondaryText(mContext);
            if (secondaryText == null) {
                // INVISIBLE rather than GONE keeps the space the secondary text would take.
                viewTextSecondary.setVisibility(View.INVISIBLE);
            } else {
                viewTextSecondary.setVisibility(View.VISIBLE);
                viewTextSecondary.setText(secondaryText);
            }
        }

        final FrameLayout viewActionGroup = UtilsOem.ViewHolder.get(convertView, R.id.generic_list_item_action_group);
        if (viewActionGroup != null) {

            if (actions == null) {
                viewActionGroup.setVisibility(View.GONE);
            } else {
                viewActionGroup.setVisibility(View.VISIBLE);

                final ImageView imageActionBackground = UtilsOem.ViewHolder.get(convertView, R.id.generic_list_item_action_background);
                int actionImage = item.getActionImage();
                // -1 means the item has no action image
                if (actionImage != -1) {
                    imageActionBackground.setImageResource(actionImage);
                    // The muted image gets the muted background and any other image gets the
                    // unmuted one. Each has a disabled variant, used when push-to-talk is not
                    // normal.
                    if (actionImage == R.drawable.audio_mute) {
                        if (!mIsPushToTalkStateNormal) {
                            viewActionGroup.setBackgroundResource(R.drawable.bkgd_btn_mute_muted_disabled);
                        } else {
                            viewActionGroup.setBackgroundResource(R.drawable.bkgd_btn_mute_muted);
                        }
                    } else {
                        if (!mIsPushToTalkStateNormal) {
                            viewActionGroup.setBackgroundResource(R.drawable.bkgd_btn_mute_unmuted_disabled);
                        } else {
                            viewActionGroup.setBackgroundResource(R.drawable.bkgd_btn_mute_unmuted);
                        }
                    }
                    imageActionBackground.setVisibility(View.VISIBLE);
                } else {
                    imageActionBackground.setVisibility(View.GONE);
                }

                final Button buttonAction = UtilsOem.ViewHolder.get(convertView, R.id.generic_list_item_action_button);
                final Spinner spinnerAction = UtilsOem.ViewHolder.get(convertView, R.id.generic_list_item_action_spinner);

                // Zero actions hide both controls, one action shows the button, and two or more
                // show a spinner listing all of them. The item goes into the visible control's tag
                // for the click handlers. The unused control's listener and tag are cleared
                // because a recycled row may still carry them.
                switch (actions.length) {
                case 0:
                    buttonAction.setOnClickListener(null);
                    buttonAction.setTag(null);
                    buttonAction.setVisibility(View.GONE);

                    spinnerAction.setOnItemSelectedListener(null);
                    spinnerAction.setTag(null);
                    spinnerAction.setVisibility(View.GONE);
                    spinnerAction.setAdapter(null);
                    break;

                case 1:
                    buttonAction.setOnClickListener(this);
                    buttonAction.setTag(item);
                    buttonAction.setVisibility(View.VISIBLE);

                    spinnerAction.setOnItemSelectedListener(null);
                    spinnerAction.setTag(null);
                    spinnerAction.setVisibility(View.GONE);
                    spinnerAction.setAdapter(null);
                    break;

                case 2:
                default:
                    buttonAction.setOnClickListener(null);
                    buttonAction.setTag(null);
                    buttonAction.setVisibility(View.GONE);

                    spinnerAction.setOnItemSelectedListener(this);
                    spinnerAction.setTag(item);
                    spinnerAction.setVisibility(View.VISIBLE);
                    // A new adapter is set on each bind. Its entries follow the order of actions,
                    // so a spinner position is also an index into that array.
                    spinnerAction.setAdapter(new ArrayAdapter<ItemAction>(
                            mContext, android.R.layout.simple_spinner_dropdown_item, actions));
                    break;
                }
            }
        }

        return convertView;
    }

    // Generic list item action button
    @Override
    public void onClick(View buttonAction) {
        // Only the row action button is handled. It takes the item from the tag set in getView and
        // fires the first action of the item's class, the one action a button row has.
        switch (buttonAction.getId()) {
        case R.id.generic_list_item_action_button:
            T item = (T)buttonAction.getTag(); // Get item from tag
            ItemAction[] actions = mItemActions.get(item.getClass());
            // Redraws only when the listener reports a change.
            if (mItemActionListener.onAction(item, actions[0])) {
                notifyDataSetChanged();
            }
            break;
        default:
            break;
        }
    }

    // Generic list item action spinner
    @Override
    public void onItemSelected(AdapterView<?> parent /*spinner*/, View view, int position, long id) {
        switch (parent.getId()) {
        case R.id.generic_list_item_action_spinner:
            @SuppressWarnings("unchecked")
            T item = (T)parent.getTag(); // Get item from tag
            ItemAction[] actions = mItemActions.get(item.getClass());
            // position is the selected spinner entry, and it equals the index into actions because
            // the spinner's adapter was built from this same array.
            if (mItemActionListener.onAction(item, actions[position])) {
                notifyDataSetChanged();
            }
            break;
        default:
            break;
        } 
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) { }

    @Override
    public Object[] getSections() {
        return mSections;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // Converts a section number into the first row with that letter. For example, with
        // sections A→0 and B→2, index 1 gives row 2. An index outside mSections throws.
        return mSectionIndex.get(mSections[sectionIndex]);
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }
}
