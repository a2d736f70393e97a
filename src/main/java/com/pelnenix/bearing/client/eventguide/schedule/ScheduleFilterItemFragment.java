/*
 * Lists the items of one filter category, such as speakers, tracks or tags, and toggles each
 * item's oid in a ScheduleFilter. onCreateView restores the filter and the category from saved
 * state or arguments, builds a RecyclerView inside a white FrameLayout, and starts a background
 * query taken from ScheduleFilter.QUERY_MAP for that category. When the cursor arrives the adapter
 * holds it; onDestroyView closes it, and onPostExecute closes it instead when the view is already
 * gone. Row clicks add or remove oids in the fragment's filter, which getScheduleFilter exposes
 * and onSaveInstanceState stores as a query string.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.RGBColor;
import com.pelnenix.view.Circle;

/**
 * Shows a list of items based on the selected category item on the Day(Schedule) Filter.
 */
public class ScheduleFilterItemFragment extends Fragment {

    //Model
    private ScheduleFilter scheduleFilter = new ScheduleFilter(null);
    /**
     * Category key used for the query, the title, the row layout and every filter call; rows
     * switch on it, so it must be non-null once rows are bound.
     */
    private String filterCategory;

    //Views
    private RecyclerView recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Tell the activity to show the up button
        ((ScheduleFilterActivity) getActivity()).showUpButton();

        Bundle arguments = getArguments();

        //restore previously saved state
        if (savedInstanceState != null) {

            // Saved state wins over arguments, and an empty query string keeps the empty filter
            // built at construction.
            if (!TextUtils.isEmpty(savedInstanceState.getString("filterQueryString"))) {
                scheduleFilter = new ScheduleFilter(savedInstanceState.getString("filterQueryString"));
            }
            filterCategory = savedInstanceState.getString("filterCategory");

        } else if (arguments != null) {

            if (!TextUtils.isEmpty(arguments.getString("filterQueryString"))) {
                scheduleFilter = new ScheduleFilter(arguments.getString("filterQueryString"));
            }
            filterCategory = arguments.getString("filterCategory");
        }

        // The list is built in code rather than inflated, and it fills its frame.
        recyclerView = new RecyclerView(getActivity());
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager recyclerManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL,
                false);

        recyclerView.setLayoutManager(recyclerManager);
        recyclerView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        
        DividerItemDecoration decoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        decoration.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.filter_list_divider));
        recyclerView.addItemDecoration(decoration);

        FrameLayout frameLayout = new FrameLayout(getActivity());
        frameLayout.addView(recyclerView);
        frameLayout.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.white));

        // Runs on every view creation, so coming back from the back stack reloads a fresh cursor
        // after onDestroyView closed the old one.
        getFilteredList(filterCategory);

        return frameLayout;
    }

    @Override
    public void onResume() {
        super.onResume();

        //Update the Title of the activity with the right title of the filter category
        getActivity().setTitle(ScheduleFilter.getCategoryName(getContext(), filterCategory));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        recyclerView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        // the adapter is only set once the cursor has been loaded
        if (recyclerView.getAdapter() != null) {
            ((ScheduleFilterListAdapter) recyclerView.getAdapter()).closeCursor();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle saveState) {
        super.onSaveInstanceState(saveState);
        if (scheduleFilter != null) {
            saveState.putString("filterQueryString", scheduleFilter.getFilterQueryString());
        }
        saveState.putString("filterCategory", filterCategory);
    }

    /**
     * Returns the live filter rather than a copy, so it shows every toggle made by row clicks.
     */
    public ScheduleFilter getScheduleFilter() {
        return this.scheduleFilter;
    }

    //
    // ASYNC TASK
    //

    private void getFilteredList(final String filterCategory) {

        // The query runs off the main thread, and the resulting cursor is handed to onPostExecute
        // on the main thread.
        new AsyncTask<Void, Void, Cursor>() {

            @Override
            protected Cursor doInBackground(Void... params) {
                return StorageManager.getInstance().getDatabaseQueryHelper().cursorForRawQuery(
                        ScheduleFilter.QUERY_MAP.get(filterCategory), DBContext.DBContextType.EVENT);
            }

            @Override
            protected void onPostExecute(Cursor cursor) {

                if (cursor != null && getView() == null) {
                    // the view is gone, so no onDestroyView will close it
                    cursor.close();
                } else if (cursor != null) {
                    // A null cursor leaves no adapter, so the list stays empty and onDestroyView
                    // has nothing to close.
                    cursor.moveToFirst();
                    recyclerView.setAdapter(new ScheduleFilterListAdapter(cursor));
                }

                super.onPostExecute(cursor);
            }

        }.execute();
    }

    /**
     * Reads every row from one shared cursor by moving it to the bound position, so the cursor
     * stays open for as long as the list is shown.
     */
    public class ScheduleFilterListAdapter extends RecyclerView.Adapter<ScheduleFilterListAdapter.ViewHolder> {

        /**
         * cursor containing the filterable items
         */
        Cursor cursor;

        public ScheduleFilterListAdapter(Cursor listCursor) {
            this.cursor = listCursor;
        }

        public void closeCursor() {
            if (cursor != null) cursor.close();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_schedule_filter_row, parent,
                    false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            // After onDestroyView has closed the cursor, binding stops rather than reading from
            // it.
            if (cursor.isClosed()) {
                return;
            }

            // Holders are recycled, so the check mark is hidden first and shown again only for
            // selected oids.
            holder.check.setVisibility(View.GONE);

            if (cursor.moveToPosition(position)) {
                String name = cursor.getString(cursor.getColumnIndex("name"));
                switch (filterCategory) {
                    case "speaker_oid":

                        // The speaker query's name column can be empty, in which case the first
                        // and last name columns are used instead.
                        if (TextUtils.isEmpty(name)) {
                            // fall back to the speaker's first and last name
                            String firstName = cursor.getString(cursor.getColumnIndex("firstName"));
                            String lastName = cursor.getString(cursor.getColumnIndex("lastName"));
                            // a missing part is left out, e.g. firstName null and lastName "Lee" gives "Lee"
                            name = String.format("%s %s", firstName != null ? firstName : "",
                                    lastName != null ? lastName : "").trim();
                        }

                        // load speaker image
                        String imageUrl = cursor.getString(cursor.getColumnIndex
                                ("asset_url"));

                        // some speakers don't have images
                        if (!TextUtils.isEmpty(imageUrl)) {
                            ImageLoader.loadImage(holder.avatar, imageUrl);
                        } else {
                            holder.avatar.setImageDrawable(null);
                        }
                        holder.avatar.setVisibility(View.VISIBLE);

                        break;

                    case "track_oid":

                        // Track rows take their circle color from the icon column, parsed by
                        // RGBColor.
                        String trackColor = cursor.getString(cursor.getColumnIndex("icon"));
                        int color = RGBColor.colorFromString(trackColor);
                        holder.circle.setColor(color);
                        holder.circle.setVisibility(View.VISIBLE);

                        break;

                    default:
                        // Each fragment shows only one category, so every row takes the same
                        // branch, and the other category's widgets stay in their layout state.
                        holder.circle.setVisibility(View.GONE);
                        holder.avatar.setVisibility(View.GONE);
                }
                // The oid is stored as the title's tag, and onClick reads it back to know which
                // item the row shows.
                String oid = cursor.getString(cursor.getColumnIndex("oid"));
                holder.title.setText(name);
                holder.title.setTag(oid);

                // The check mark and the spoken description both follow whether this oid is
                // already in the filter.
                if (scheduleFilter.hasOidInFilter(filterCategory, oid)) {
                    holder.check.setVisibility(View.VISIBLE);
                    holder.title.setContentDescription(getAccessibilityString(name, true));
                } else {
                    holder.title.setContentDescription(getAccessibilityString(name, false));
                }
            }
        }

        /**
         * Prefixes the selected-description string when the item is selected, for example turning
         * a name into the selected prefix followed by that name; otherwise it returns the name
         * unchanged.
         */
        private String getAccessibilityString(String name, boolean selected) {
            String contentDesc = name;
            if (selected) {
                contentDesc = ApplicationDelegate.getContext().getString(R.string.description_selected) + " " + name;
            }
            return contentDesc;
        }

        @Override
        public int getItemCount() {
            return cursor.getCount();
        }

        //
        // VH
        //

        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public Circle circle;
            public ImageView avatar;
            public TextView title;
            public ImageView check;

            public ViewHolder(View view) {
                super(view);
                circle = view.findViewById(R.id.schedule_filter_item_icon_circle);
                avatar = view.findViewById(R.id.schedule_filter_item_icon_avatar);
                title = view.findViewById(R.id.schedule_filter_item_title);
                check = view.findViewById(R.id.schedule_filter_item_check);
                view.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // Reads the oid and name from the row's own views, which onBindViewHolder set, and
                // updates the check and description directly instead of asking the adapter to
                // rebind.
                TextView tempTitle = view.findViewById(R.id.schedule_filter_item_title);
                ImageView tempCheck = view.findViewById(R.id.schedule_filter_item_check);
                String oid = tempTitle.getTag().toString();
                String name = tempTitle.getText().toString();
                if (scheduleFilter.hasOidInFilter(filterCategory, oid)) {
                    scheduleFilter.removeFilter(filterCategory, oid);
                    tempCheck.setVisibility(View.GONE);
                    tempTitle.setContentDescription(getAccessibilityString(name, false));
                } else {
                    scheduleFilter.addFilter(filterCategory, oid);
                    tempCheck.setVisibility(View.VISIBLE);
                    tempTitle.setContentDescription(getAccessibilityString(name, true));
                }
            }
        }
    }
}
