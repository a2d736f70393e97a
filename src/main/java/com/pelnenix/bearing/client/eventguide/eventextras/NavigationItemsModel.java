package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.res.Resources;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LaunchItem;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of the side drawer: its title and its rows ({"title", "nxurl", "oid", "dynamic_url",
 * "image_name"}). A group with rows shows them expanded.
 */
public abstract class NavigationItemsModel {

    /** Told when a group's rows change. */
    public interface Listener {
        void onModelChanged();
    }

    protected final Resources resources;
    protected final Event event;
    /**
     * Rows made by loadLaunchItems line up by index with launchItems.
     */
    protected final List<JSONObject> rows = new ArrayList<>();
    protected final List<LaunchItem> launchItems = new ArrayList<>();
    /**
     * Only one listener is held; a later setListener replaces the earlier one.
     */
    private Listener listener;

    protected NavigationItemsModel(Resources resources, Event event) {
        this.resources = resources;
        this.event = event;
    }

    public abstract String getTitle();

    /** Reads the rows again. */
    public void reload() {
    }

    public void onStop() {
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    protected void changed() {
        // With no listener, changes go unannounced.
        if (listener != null) {
            listener.onModelChanged();
        }
    }

    public int getCount() {
        return rows.size();
    }

    public JSONObject getRow(int position) {
        return rows.get(position);
    }

    public boolean isExpanded() {
        // A group with no rows is shown collapsed.
        return !rows.isEmpty();
    }

    public LaunchItem getLaunchItem(String oid) {
        for (LaunchItem item : launchItems) {
            // The oid must not be null; a linear search returns the first item that matches, or
            // null.
            if (oid.equals(item.getOid())) {
                return item;
            }
        }
        return null;
    }

    static JSONObject row(String title, String nxUrl, String oid, boolean dynamicUrl, String imageName) {
        try {
            // A null URL is stored as "" so readers get a string; putOpt leaves out a null oid or
            // image name rather than storing null.
            return new JSONObject().put("title", title).put("nxurl", nxUrl == null ? "" : nxUrl).putOpt("oid", oid)
                    .put("dynamic_url", dynamicUrl).putOpt("image_name", imageName);
        } catch (JSONException e) {
            // Any JSON error comes back as an IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }

    /** Rows of the viewable launch items whose URL does (mine) or does not start with "nx://my". */
    protected void loadLaunchItems(boolean mine) {
        // Both lists are cleared first, so a reload replaces the rows rather than adding to them.
        rows.clear();
        launchItems.clear();
        for (LaunchItem item : LaunchItem.getViewableItems()) {
            if ((item.getUrl() != null && item.getUrl().startsWith("nx://my")) == mine) {
                launchItems.add(item);
                // dynamic_url is true only for a non-empty dynamic URL.
                rows.add(row(item.getDisplayName(), item.getUrl(), item.getOid(),
                        item.getDynamicUrl() != null && !item.getDynamicUrl().isEmpty(), item.getImageUrl()));
            }
        }
    }
}
