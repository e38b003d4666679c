/*
 * Draws each endpoint row for the generic list adapter, reusing a recycled row view when one is
 * given. Selection and push-to-talk state pick the row background. The item fills in the name,
 * optional secondary text and optional type image. With debug enabled, the name line shows the
 * item's debug string.
 */
package com.telraren.wave.communicator.oem;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telraren.wave.communicator.util.UtilsOem;
import com.telraren.wave.thinclient.data.GenericListItem;

import java.util.Enumeration;
import java.util.Map;

/**
 * Adapter for the endpoints list.
 * 
 */
public class ListAdapterEndpoints <K, V, T extends GenericListItem<K, V>> extends ListAdapterGeneric<K, V, T> {

    /**
     * Passes every argument to ListAdapterGeneric as is; selection mode and item actions are
     * handled there.
     */
    public ListAdapterEndpoints(Context context, Class<? extends T> genericListItemClass, Enumeration<? extends V> genericListItemValues, int selectionMode, Map<Class<?>, ListAdapterGeneric.ItemAction[]> itemActions, ListAdapterGeneric.ItemActionListener<T> itemActionListener) { 
        super(context, genericListItemClass, genericListItemValues, selectionMode, itemActions, itemActionListener);
    }


    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        // If we are not reusing a view, inflate from XML.
        if (convertView == null) {
            // attachToRoot is false because the ListView adds the returned row itself.
            convertView = mInflater.inflate(R.layout.endpoint_list_item, parent, false);
        }

        T item = getItem(position);
        
        boolean isDebug = getApplication().getDebugEnabled();

        // Membership in mSelectedItems decides both the view's selected state and the background
        // below.
        boolean isSelected = mSelectedItems.contains(item);
        convertView.setSelected(isSelected);
        
        // Set the background for the selection / push-to-talk state
        View viewWrapper = UtilsOem.ViewHolder.get(convertView, R.id.endpoint_list_item_view_content);
        // A selected row keeps the selected background whatever the push-to-talk state; only
        // unselected rows switch to the disabled look.
        if (isSelected) {
            viewWrapper.setBackgroundResource(R.drawable.bkgd_row_user_selected);
        }
        else {
            if (!mIsPushToTalkStateNormal) {
                viewWrapper.setBackgroundResource(R.drawable.bkgd_row_user_unselected_disabled);   
            }
            else {
                viewWrapper.setBackgroundResource(R.drawable.bkgd_row_user_unselected);
            }
        }
        
        TextView viewTextPrimary = UtilsOem.ViewHolder.get(convertView, R.id.endpoint_list_item_view_content_name);
        // Each lookup is null-checked, so a row layout without that view leaves the field out.
        if (viewTextPrimary != null) {
            viewTextPrimary.setText(isDebug ? item.toDebugString() : item.getPrimaryText());
        }

        TextView viewTextSecondary = UtilsOem.ViewHolder.get(convertView, R.id.endpoint_list_item_view_content_info);
        if (viewTextSecondary != null) {
            String textSecondary = item.getSecondaryText(mContext);
            if (textSecondary == null) {
                // INVISIBLE keeps the line's space, so rows without secondary text keep the same
                // height.
                viewTextSecondary.setVisibility(View.INVISIBLE);
            }
            else {
                viewTextSecondary.setVisibility(View.VISIBLE);
                viewTextSecondary.setText(textSecondary);
            }
        }
        
        View contentType = UtilsOem.ViewHolder.get(convertView, R.id.endpoint_list_item_view_content_type);
        // Checking contentType for null also covers endpointType, since both come from the same
        // id.
        if (contentType != null) {
            ImageView endpointType = UtilsOem.ViewHolder.get(convertView, R.id.endpoint_list_item_view_content_type);
            int resId = item.getActionImage();
            // -1 means the item has no image; GONE removes the icon's space from the row.
            if (resId != -1) {
                endpointType.setVisibility(ImageView.VISIBLE);
                endpointType.setImageResource(resId);
            }
            else {
                endpointType.setVisibility(ImageView.GONE);
            }
        }
        
        return convertView;
    }
}
