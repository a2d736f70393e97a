/*
 * Builds the category list for the schedule filter screen and lets the user toggle the bookmarked
 * filter or open another category's item list. onCreate restores the category list and a
 * ScheduleFilter from saved state or arguments. onStart runs a background task that fills the
 * categories once, fetches the filter's display names, then installs a fresh adapter. The adapter
 * reads the fragment's categories and scheduleFilter directly, so clear-all and the bookmark
 * toggle change that shared filter and then rebind rows. The apply button passes the same filter
 * to ScheduleFilterActivity, and onSaveInstanceState stores both the categories and the filter's
 * query string.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.view.StyledImageView;
import com.pelnenix.view.StyledMaterialButton;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Shows the list of category options for the Day(Schedule) Filter.
 */
public class ScheduleFilterCategoryFragment extends Fragment {

    private static final String TAG = ScheduleFilterCategoryFragment.class.getSimpleName();
    private RecyclerView recyclerView;
    /**
     * Starts as a filter built from a null query string, so the adapter and click handlers have a
     * filter even when neither saved state nor arguments supply one.
     */
    private ScheduleFilter scheduleFilter = new ScheduleFilter(null);
    /**
     * Category keys in display order, filled once by the task in onStart or restored from saved
     * state; the adapter's row count and positions come straight from this list.
     */
    private ArrayList<String> categories = new ArrayList<>();

    /**
     * Map used to provide the proper icons for the list.
     * The keys here are the category strings this screen can add to categories. Index 0 is the
     * plain icon and index 1 is the active icon. A category added without an entry would throw
     * NullPointerException when its row is bound.
     */
    private static final Map<String, Integer[]> iconMap = new LinkedHashMap<>();
    static {
        iconMap.put("bookmarked", new Integer[] {R.drawable.saved, R.drawable.saved_active});
        iconMap.put("speaker_oid", new Integer[] {R.drawable.speakers, R.drawable.speakers_active});
        iconMap.put("track_oid", new Integer[] {R.drawable.tracks, R.drawable.tracks_active});
        iconMap.put("tag_oid", new Integer[] {R.drawable.tags, R.drawable.tags_active});
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        getActivity().setTitle(getResources().getString(R.string.schedule_schedule_filter_button));

        //restore previously saved state
        if (savedInstanceState != null) {
            // Restoring a non-empty list here makes the task in onStart skip all three database
            // queries and reuse the saved order.
            if (savedInstanceState.containsKey("categories"))
                categories = savedInstanceState.getStringArrayList("categories");
        }

        // Saved state takes precedence over arguments. Without a query string in either, the
        // filter stays empty.
        if (savedInstanceState != null) {
            if (!TextUtils.isEmpty(savedInstanceState.getString("filterQueryString"))) {
                scheduleFilter = new ScheduleFilter(savedInstanceState.getString("filterQueryString"));
            }
        } else if (args != null && !TextUtils.isEmpty(args.getString("filterQueryString"))) {

            scheduleFilter = new ScheduleFilter(args.getString("filterQueryString"));
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_schedule_filter_categories, container, false);

        recyclerView = view.findViewById(R.id.category_list);

        recyclerView.setHasFixedSize(true);

        LinearLayoutManager recyclerManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);

        recyclerView.setLayoutManager(recyclerManager);

        DividerItemDecoration decoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);

        decoration.setDrawable(getResources().getDrawable(R.drawable.filter_list_divider));
        recyclerView.addItemDecoration(decoration);

        StyledMaterialButton applyButton = view.findViewById(R.id.schedule_filter_apply_button);

        // Casts the host to ScheduleFilterActivity, so this fragment only works inside that
        // activity; the filter passed holds every toggle made so far, including the bookmark
        // toggle.
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ScheduleFilterActivity) getActivity()).applySelectedFilter(scheduleFilter);
            }
        });

        TextView clearAllFilterButton = view.findViewById(R.id.schedule_filter_clear_all);

        clearAllFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The null check is needed because the adapter only exists once the task started
                // in onStart has finished. notifyDataSetChanged rebinds every row, so icons,
                // tints, subtexts and the selected descriptions return to their plain state.
                scheduleFilter.clearAllFilter();
                if (recyclerView.getAdapter() != null) {
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start; after the first fill only the display names are fetched again, and
        // the adapter is replaced so the subtexts reflect selections made in the item screen.
        AsyncTask<Void, Void, ScheduleFilter.FilterNames> task = new AsyncTask<Void, Void, ScheduleFilter.FilterNames>() {

            @Override
            protected void onPreExecute() {
                showProgressBarOnActionBar();
            }

            @Override
            protected ScheduleFilter.FilterNames doInBackground(Void... params) {
                // An empty list means a first start with no restored state, so the available
                // categories are worked out here.
                if (categories.isEmpty()) {

                    // Bookmarked is added before the others so it always sits at position 0, which
                    // the row click handler relies on when it calls notifyItemChanged(0).
                    if ((new OpenedEvent()).isMyStuffEnabled()) {
                        categories.add("bookmarked");
                    }

                    DatabaseQueryHelper databaseQueryHelper = StorageManager.getInstance().getDatabaseQueryHelper();

                    // Each query is used only to learn whether the category has any rows; the
                    // cursor is closed right after counting, and a null cursor counts as empty.
                    Cursor speakersCursor = databaseQueryHelper.cursorForRawQuery(ScheduleFilter.QUERY_MAP.get("speaker_oid"), DBContext.DBContextType.EVENT);
                    boolean isSpeakersFilterEmpty = true;

                    if (speakersCursor != null) {

                        if (speakersCursor.getCount() > 0) {
                            isSpeakersFilterEmpty = false;
                        }

                        speakersCursor.close();
                    }

                    Cursor trackCursor = databaseQueryHelper.cursorForRawQuery(ScheduleFilter.QUERY_MAP.get("track_oid"), DBContext.DBContextType.EVENT);
                    boolean isTrackListEmpty = true;

                    if (trackCursor != null) {

                        if (trackCursor.getCount() > 0) {
                            isTrackListEmpty = false;
                        }

                        trackCursor.close();
                    }

                    Cursor tagCursor = databaseQueryHelper.cursorForRawQuery(ScheduleFilter.QUERY_MAP.get("tag_oid"), DBContext.DBContextType.EVENT);
                    boolean isTagListEmpty = true;

                    if (tagCursor != null) {

                        if (tagCursor.getCount() > 0) {
                            isTagListEmpty = false;
                        }

                        tagCursor.close();
                    }

                    // Adds speakers, tracks and tags in that order after bookmarked; for example,
                    // with My Stuff disabled and no speakers the list becomes [track_oid,
                    // tag_oid].
                    if (!isSpeakersFilterEmpty) {
                        categories.add("speaker_oid");
                    }

                    if (!isTrackListEmpty) {
                        categories.add("track_oid");
                    }

                    if (!isTagListEmpty) {
                        categories.add("tag_oid");
                    }
                }

                // Display names are fetched on the background thread too, because the active rows
                // show them as subtext.
                return scheduleFilter != null ? scheduleFilter.getFilterNames() : null;
            }

            @Override
            protected void onPostExecute(ScheduleFilter.FilterNames filterNames) {
                // Runs on the main thread, where the adapter can be set and the spinner hidden.
                initAdapter(filterNames);
                hideProgressBarOnActionBar();
            }

            @Override
            protected void onCancelled() {
                hideProgressBarOnActionBar();
            }
        };

        // The serial executor runs the task of a quick stop and start after this one, so it finds
        // the list built and does not add to it at the same time.
        task.execute();
    }

    private void initAdapter(ScheduleFilter.FilterNames filterNames) {

        // Skips the adapter when no view has been created, so a late result does nothing.
        if (recyclerView != null) {

            recyclerView.setAdapter(new ScheduleFilterListAdapter(filterNames));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof ScheduleFilterActivity) {
            ((ScheduleFilterActivity) getActivity()).showCancelButton();
            // Sets the title again because the item fragment's onResume replaces it with a
            // category name, and this runs when the user comes back from that screen.
            getActivity().setTitle(getResources().getString(R.string.schedule_schedule_filter_button));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the spinner in case the task is still running when the fragment stops;
        // onPostExecute will call hide again when it finishes.
        hideProgressBarOnActionBar();
    }

    @Override
    public void onSaveInstanceState(Bundle saveState) {
        super.onSaveInstanceState(saveState);
        // Saving the list lets a recreated fragment keep its rows without querying the database
        // again.
        saveState.putStringArrayList("categories", categories);
        if (scheduleFilter != null) {
            // The filter is kept as its query string and rebuilt from it in onCreate.
            saveState.putString("filterQueryString", scheduleFilter.getFilterQueryString());
        }
    }

    private void showProgressBarOnActionBar() {
        // Hosts that are not an AViewController get no spinner; the hide helper below makes the
        // same check, so both calls are no-ops there.
        if (getActivity() instanceof AViewController) {
            ((AViewController) getActivity()).showProgressBarIndeterminateOnActionBar();
        }
    }

    private void hideProgressBarOnActionBar() {
        if (getActivity() instanceof AViewController) {
            ((AViewController) getActivity()).hideProgressBarIndeterminateOnActionBar();
        }
    }

    /**
     * Binds one row per entry in the fragment's categories, marking a row active when the shared
     * scheduleFilter has a selection for that category.
     */
    public class ScheduleFilterListAdapter extends RecyclerView.Adapter<ScheduleFilterListAdapter.ViewHolder> {

        private ScheduleFilter.FilterNames filterNames;

        public ScheduleFilterListAdapter(ScheduleFilter.FilterNames filterNames) {
            this.filterNames = filterNames;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_schedule_filter_category_row, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            // Without a context the category name and strings cannot be resolved, so the row is
            // left as it is.
            if (ScheduleFilterCategoryFragment.this.getContext() == null) return;

            holder.category = categories.get(position);
            String categoryName = ScheduleFilter.getCategoryName(ScheduleFilterCategoryFragment.this.getContext(), holder.category);
            holder.textViewMain.setText(categoryName);
            holder.textViewMain.setTag(holder.category);
            holder.textViewSub.setVisibility(View.GONE);

            // Each row starts with the plain icon and a grey tint, then switches to the active
            // icon and the header color only when the filter has that category.
            int iconResId = iconMap.get(holder.category)[0];
            int iconColorResId = R.color.cc_medium_dark_grey;

            if (scheduleFilter.hasFilter(holder.category)) {
                iconResId = iconMap.get(holder.category)[1];
                iconColorResId = R.color.list_section_header_base;
                // The subtext lists the selected display names; it is filled for bookmarked too
                // but stays hidden there, since its visibility was reset to GONE above.
                holder.textViewSub.setText(filterNames.getDisplayNameByFilterKey(holder.category));

                if (!holder.category.equals("bookmarked")) {
                    holder.textViewSub.setVisibility(View.VISIBLE);
                }
                // Screen readers hear the selected-description prefix only on active rows, while
                // the visible text keeps the plain category name.
                categoryName = ApplicationDelegate.getContext().getString(R.string.description_selected) + " " + categoryName;
            }
            holder.imageView.setImageResource(iconResId);
            holder.imageView.setTint(iconColorResId);
            holder.imageView.refreshThemeValues();
            holder.textViewMain.setContentDescription(categoryName);
        }

        @Override
        public int getItemCount() {
            return categories.size();
        }

        //
        // VH
        //

        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            /**
             * Set on each bind so onClick acts on the row's current category after recycling.
             */
            public String category;
            public TextView textViewMain;
            public StyledImageView imageView;
            public TextView textViewSub;

            public ViewHolder(View view) {
                super(view);
                imageView = view.findViewById(R.id.schedule_filter_category_icon);
                textViewMain = view.findViewById(R.id.schedule_filter_category_text);
                textViewSub = view.findViewById(R.id.schedule_filter_category_subtext);
                view.setTag(this);
                view.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // Bookmarked has no item list, so it is toggled in place; notifyItemChanged(0)
                // redraws it only because it is always added first. Any other category opens the
                // item screen with the same filter.
                if (category.equals("bookmarked")) {
                    if (scheduleFilter.hasFilter("bookmarked")) {
                        scheduleFilter.removeBookmarkedFilter();
                    } else {
                        scheduleFilter.addBookmarkedFilter();
                    }
                    notifyItemChanged(0);
                } else {
                    ((ScheduleFilterActivity) getActivity()).launchFilterItemFragment(category, scheduleFilter);
                }
            }
        }
    }
}
