/*
 * Presents the navigation models as groups of an expandable list, one group per model in a fixed
 * order. Each model's listener is set to notifyDataSetChanged, so a model that reloads itself
 * redraws the list. Group views show the model title, and rows are handed to the view binder.
 * Launch-item lookup and lifecycle calls fan out to every model.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.view.util.ColorSetter;

import java.util.ArrayList;
import java.util.List;

/**
 * The side drawer's list: a group per model (event, home, notifications, my items, event guide;
 * absent models are left out) and a row per item of a group.
 */
public class NavigationItemExpandableAdapter extends BaseExpandableListAdapter {

    private final NavigationItemViewBinder viewBinder;
    /**
     * Group position is the index here: event, home, notifications, my items, event guide, less
     * any that were null.
     */
    private final List<NavigationItemsModel> models = new ArrayList<>();
    private ColorSetter colorSetter;

    public NavigationItemExpandableAdapter(NavigationItemViewBinder viewBinder, SwitchEventItemsModel eventItems,
                                           HomeItemsModel homeItems, NotificationsItemModel notificationItems,
                                           MyItemsModel myItems, EventGuideItemsModel eventGuideItems) {
        this.viewBinder = viewBinder;
        // Leaving out a null model shifts the positions of the groups after it.
        for (NavigationItemsModel model : new NavigationItemsModel[]{eventItems, homeItems, notificationItems, myItems, eventGuideItems}) {
            if (model != null) {
                models.add(model);
                // Each model gets its own reference to this adapter's redraw, so its own changes
                // refresh the whole list.
                model.setListener(this::notifyDataSetChanged);
            }
        }
    }

    public void setColorSetter(ColorSetter colorSetter) {
        this.colorSetter = colorSetter;
    }

    /**
     * Reloads every model first, then redraws once rather than once per model.
     */
    public void reloadModel() {
        for (NavigationItemsModel model : models) {
            model.reload();
        }
        notifyDataSetChanged();
    }

    public void onStop() {
        // Must be called for the event guide models to drop their URI observers and broadcast
        // receiver.
        for (NavigationItemsModel model : models) {
            model.onStop();
        }
    }

    public boolean isGroupExpanded(int groupPosition) {
        // A group counts as expanded exactly when its model has rows, so Home and Notifications
        // are never expanded.
        return models.get(groupPosition).isExpanded();
    }

    /**
     * Groups are searched in display order and the first match wins; the oid must not be null,
     * since each model calls oid.equals on it.
     */
    public LaunchItem getLaunchItem(String oid) {
        for (NavigationItemsModel model : models) {
            LaunchItem item = model.getLaunchItem(oid);
            if (item != null) {
                return item;
            }
        }
        return null;
    }

    @Override
    public int getGroupCount() {
        return models.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return models.get(groupPosition).getCount();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return models.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return models.get(groupPosition).getRow(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, which is why hasStableIds reports false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(R.layout.list_group_event_extras, parent, false);
        TextView title = view.findViewById(R.id.list_group_title);
        title.setText(models.get(groupPosition).getTitle());
        // Without a colour setter the title keeps whatever colour the view already had.
        if (colorSetter != null) {
            title.setTextColor(colorSetter.getIconLabelColor());
        }
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Row layout, text, icon and colour are all left to the view binder.
        return viewBinder.bindView(convertView, parent, models.get(groupPosition).getRow(childPosition));
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
