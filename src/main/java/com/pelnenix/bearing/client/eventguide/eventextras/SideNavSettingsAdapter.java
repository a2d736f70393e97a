/*
 * Shows each setting of the model as a one-line text row, using the setting's action id as its
 * item id.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The rows of the drawer's settings menu.
 */
public class SideNavSettingsAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Read on every call, so a reload of the model shows after the list redraws.
     */
    private final SideNavSettingsModel model;

    public SideNavSettingsAdapter(Context context, SideNavSettingsModel model) {
        this.context = context;
        this.model = model;
    }

    @Override
    public int getCount() {
        return model.getCount();
    }

    @Override
    public Object getItem(int position) {
        return model.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The item id is the action's resource id, so a click handler can tell settings apart by
        // id.
        return model.get(position).getAction();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The root of simple_list_item_1 is a TextView, so the cast holds for new and recycled
        // views.
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false));
        // The title is a string resource id, resolved by setText.
        view.setText(model.get(position).getTitle());
        return view;
    }
}
