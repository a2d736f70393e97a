/*
 * Hosts an event map screen. On creation it resolves the map record from the "oid" argument,
 * restores or sets up rotation and search state, and creates a content observer. The marker
 * manager lives in a ViewModel so it survives configuration changes, and search, footer and reload
 * paths all reach it through getMapMarkerManager. Typed search text is kept in a SearchParcel and
 * saved with instance state, while submitted queries and location oid lists go through doSearch to
 * the marker manager. The observer is registered in onStart and removed in onStop, and it reloads
 * markers when the selected event's locations change. Subclasses supply the layout through
 * getLayoutId.
 */
package com.pelnenix.bearing.client.eventguide.map;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.helper.OnBackPressedListener;
import com.pelnenix.bearing.client.eventguide.search.SearchParcel;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.global.controller.RotationState;
import com.pelnenix.bearing.client.maps.model.MapMarkerManager;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.model.MapSetting;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.widget.BaseToolbarActivity;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Base {@link Fragment} for event maps, with location search and map markers.
 */
public abstract class BaseMapFragment extends Fragment implements OnBackPressedListener, MapMarkerManager.MapMarkerManagerDelegate, BaseToolbarActivity.ExpandSearchDelegate {
    private static final String TAG = BaseMapFragment.class.getSimpleName();
    /**
     * Restored from saved state or built from the current configuration in onCreate, and written
     * back in onSaveInstanceState.
     */
    protected RotationState rotationState = null;

    /**
     * Stays null when the arguments carry no "oid"; onViewCreated then skips all footer setup.
     */
    private Map theMap = null;
    private String mapOid;
    private BaseMapViewModel viewModel;

    public Map getTheMap() {
        return theMap;
    }

    /**
     * Creates the manager on first use and stores it in the ViewModel, so a recreated fragment
     * reuses the same instance; viewModel must already be set in onCreate before this is called.
     */
    protected MapMarkerManager getMapMarkerManager() {
        if (viewModel.getMarkerManager() == null) {
            viewModel.setMarkerManager(new MapMarkerManager(theMap, this));
        }
        return viewModel.getMarkerManager();
    }

    public String getMapOid() {
        return mapOid;
    }

    /**
     * Non-empty means a search is active: onBackPressed then cancels it instead of passing back to
     * the activity, and onViewCreated skips selecting the default footer button.
     */
    protected String submittedSearchString = null;
    protected String popupLocationOid = null;

    /**
     * Cache filled once by getMapSettings; null means not loaded yet.
     */
    protected HashMap<String, String> mapSettings;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.map_fragment, menu);

        final MenuItem searchItem = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        // Text and expanded flag are captured now and applied in the posted runnable below, after
        // the menu has been built.
        final String queryText = getSearchParcel().getOngoingSearch().toString();
        final boolean isExpanded = getSearchParcel().isSearchExpanded();

        // setQuery with submit false restores the text without running a search. If the saved
        // state was collapsed but the controller still reports an expanded view, the item is
        // collapsed to match.
        searchView.post(new Runnable() {
            @Override
            public void run() {
                searchView.setQuery(queryText, false);
                if (!isExpanded) {
                    final FragmentActivity activity = getActivity();
                    if (activity != null && activity instanceof AViewController) {
                        final AViewController controller = (AViewController)activity;
                        if (controller.isSearchViewExpanded()) {
                            MenuItemCompat.collapseActionView(searchItem);
                        }
                    }
                }
            }
        });


        // Restore the expanded search view

        if (getSearchParcel().isSearchExpanded()) {
            searchItem.expandActionView();
            searchView.setIconified(false);
        }
        searchView.setQueryHint(getString(R.string.map_search_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Bundle newSearchParams = new Bundle();

                newSearchParams.putString("search", query);
                doSearch(newSearchParams);

                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(final String newText) {
                // Each keystroke is only recorded in the parcel so it can be saved and restored;
                // no search runs until submit.
                getSearchParcel().setOngoingSearch(newText);
                return true;
            }
        });

        // BaseToolbarActivity hosts get this fragment registered as their ExpandSearchDelegate in
        // onStart, so this menu-item listener is attached only for other hosts; returning true
        // lets the expand or collapse go ahead.
        if (!(getActivity() instanceof BaseToolbarActivity)) {
            MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionCollapse(MenuItem menuitem) {
                    onCollapseSearchView();
                    return true;
                }

                @Override
                public boolean onMenuItemActionExpand(MenuItem menuitem) {
                    onExpandSearchView(menuitem);
                    return true;
                }
            });
        }

        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public void clearSearch(View anchor) {
        submittedSearchString = null;

        if (anchor == null
                && getView() != null
                && getView().findViewById(R.id.cc_event_map_footer_location) != null ) {

            getView().findViewById(R.id.cc_event_map_footer_location).performClick();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returns true only when a submitted search was cancelled; otherwise the back press is
        // left to the activity.
        boolean handled = false;

        if (!TextUtils.isEmpty(submittedSearchString)) {
            cancelSearch();

            handled = true;
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ViewModel must exist before anything below calls getMapMarkerManager.
        viewModel = ViewModelProviders.of(this).get(BaseMapViewModel.class);

        if (getArguments() != null) {
            // Without an "oid" argument both mapOid and theMap stay null.
            mapOid = getArguments().getString("oid");

            if (mapOid != null) {
                theMap = SyncObject.findFirstByOid(Map.class, mapOid);
            }
        }

        // Created here but registered only in onStart, which needs mapOid from above and a
        // selected event.
        observer = new ContentObserverMgr();

        if (savedInstanceState != null) {
            // A manager kept by the ViewModel was created with the previous fragment instance as
            // delegate, so the delegate is pointed at this one.
            getMapMarkerManager().setDelegate( this );

            popupLocationOid = savedInstanceState.getString("popup_location");
            savedInstanceState.remove("popup_location");

            // onSaveInstanceState always writes this key, so a restored bundle is expected to hold
            // it.
            rotationState = savedInstanceState.getParcelable("rotationState");
            savedInstanceState.remove("rotationState");
            // refresh the restored rotation state for the current configuration
            rotationState.onCreateFromParcel(getResources().getConfiguration());

            submittedSearchString = savedInstanceState.getString("search");
            // May leave searchParcel null; getSearchParcel then creates an empty one on demand.
            searchParcel = savedInstanceState.getParcelable("search_parcel");
            savedInstanceState.remove("search_parcel");
        }
        else {
            rotationState = new RotationState(getResources().getConfiguration());

            // On first creation a non-empty "search" argument marks a search as submitted, which
            // suppresses the default footer selection in onViewCreated.
            String search = (getArguments() != null) ? getArguments().getString("search") : null;

            if (!TextUtils.isEmpty(search)) {
                submittedSearchString = search;
            }
        }

        //  Indicate we have options in our menu
        setHasOptionsMenu(true);
    }

    private SearchParcel searchParcel;

    /**
     * Created on demand so every caller gets a non-null parcel, even when none was restored.
     */
    private SearchParcel getSearchParcel() {
        if (searchParcel == null) {
            searchParcel = new SearchParcel();
        }

        return searchParcel;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable("rotationState", rotationState);
        outState.putString("search", submittedSearchString);

        // Casts without a check, so the host must implement AViewController; recording the current
        // expanded state lets the next onCreateOptionsMenu re-expand the view.
        getSearchParcel().setSearchExpanded(((AViewController)getActivity()).isSearchViewExpanded());

        // Writes the field directly; the getSearchParcel call above has already made it non-null.
        outState.putParcelable("search_parcel", searchParcel);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Subclasses choose the layout through getLayoutId; it must contain the footer ids used in
        // onViewCreated.
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (theMap == null) {
            // No data? Do nothing.
            return;
        }

        View holder = view.findViewById(R.id.cc_event_map_footer_container);

        // The footer is shown only when My Stuff is enabled for the opened event; otherwise it is
        // hidden and the marker manager is never bound to footer views.
        if ((new OpenedEvent()).isMyStuffEnabled()) {
            holder.setVisibility(View.VISIBLE);
            getMapMarkerManager().initViews(view.findViewById(R.id.cc_event_map_footer));

            // Default selection is skipped when a search or explicit location oids should decide
            // which markers show.
            if (!isSearchingOrHasSpecifiedLocation()) {
                getMapMarkerManager().selectDefaultButton();
            }
        }
        else {
            holder.setVisibility(View.GONE);
        }
    }


    @Override
    public void onStart() {
        super.onStart();

        observer.registerContentObserver();

        if (getActivity() instanceof BaseToolbarActivity) {
            ((BaseToolbarActivity)getActivity()).addExpandSearchDelegate(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Pairs with registration in onStart, so no marker reloads run while the fragment is
        // stopped.
        observer.unregister();

        if (getActivity() instanceof BaseToolbarActivity) {
            ((BaseToolbarActivity)getActivity()).removeExpandSearchDelegate(this);
        }
    }


    private void cancelSearch() {
        clearSearch(null);
    }

    /**
     * "search" takes priority over "locationOids". The method returns false for a null bundle, a
     * bundle with neither key, or an empty oid list. Oids may arrive as a string list or a single
     * string. A single string "L1" becomes a one-element list and is passed as a String, while two
     * or more oids are passed as an Object array.
     */
    protected boolean doSearch(Bundle extras) {
        boolean handled = true;

        if (extras == null) {
            handled = false;
        }
        else if (extras.containsKey("search")) {
            String search = extras.getString("search");
            getMapMarkerManager().searchForMarkers(search);
        }
        else if (extras.containsKey("locationOids")){
            List<String> theOids = extras.getStringArrayList("locationOids");

            // getStringArrayList gives null when the value is a plain String, so the value is read
            // again as one oid.
            if (theOids == null) {
                theOids = new ArrayList<String>();
                String anOid = extras.getString("locationOids");

                if (!TextUtils.isEmpty(anOid)) {
                    theOids.add(anOid);
                }
            }

            if (theOids.isEmpty()) {
                handled = false;
            }
            else {
                if (theOids.size() == 1) {
                    getMapMarkerManager().searchForMarkers(theOids.get(0));
                }
                else {
                    getMapMarkerManager().searchForMarkers(theOids.toArray());
                }
            }
        }
        else {
            handled = false;
        }

        return handled;
    }

    private ContentObserverMgr observer;

    /**
     * Wraps one ContentObserver on the selected event's locations URI; its callbacks run on the
     * Handler of the thread that built it.
     */
    class ContentObserverMgr {
        private Handler handler = new Handler();
        private ContentObserver observer = new ContentObserver(handler) {
            @Override
            public boolean deliverSelfNotifications() {
                return false;
            }

            @Override
            public void onChange(boolean selfChange) {
                // The single-argument form forwards to the URI form, so both callback variants
                // reload the markers.
                onChange(selfChange, null);
            }

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                CCLogger.log(TAG, "onChange: ");
                getMapMarkerManager().reload();
            }
        };

        public ContentObserverMgr() {
        }

        public void registerContentObserver() {
            if (observer == null) {
                return;
            }

            // Registers only when a map oid and a selected event exist; passing true also reports
            // changes to URIs below the locations path.
            if (!TextUtils.isEmpty(mapOid) && (Event.getSelectedEvent() != null)) {
                getActivity().getContentResolver().registerContentObserver(EventContentProvider.buildEntityUri(Event.getSelectedEvent(), "locations").build(), true, observer);
            }
        }

        public void unregister() {
            getActivity().getContentResolver().unregisterContentObserver(observer);
        }
    }

    /**
     * Reads "locationOids" the same two ways as doSearch and assumes arguments are set; returns an
     * empty list when neither form is present, which makes hasPrimaryLocation false.
     */
    protected List<String> getPrimaryLocationOids() {
        ArrayList<String> primaryLocations = getArguments().getStringArrayList("locationOids");

        if (primaryLocations != null) {
            return primaryLocations;
        }
        else {
            List<String> aList = new ArrayList<String>();
            String anOid = getArguments().getString("locationOids");

            if (anOid != null) {
                aList.add(anOid);
            }

            return aList;
        }
    }

    protected boolean isSearchingOrHasSpecifiedLocation() {
        return !TextUtils.isEmpty(submittedSearchString) || hasPrimaryLocation();
    }

    protected boolean hasPrimaryLocation() {
        return !getPrimaryLocationOids().isEmpty();
    }

    /**
     * Queries this map's MapSetting rows once, keeping only entries with both a name and a value.
     * For duplicate names the later row in the result wins, and later calls return the cache even
     * if the settings change.
     */
    protected HashMap<String, String> getMapSettings() {
        if (mapSettings == null) {
            mapSettings = new HashMap<String, String>();

            List<MapSetting> settings = SyncObject.findByCriteria(MapSetting.class, "map_oid = ?", new String[]{getMapOid()});

            for (MapSetting aSetting : settings) {
                String key = aSetting.getName(), value = aSetting.getValue();

                if ((key != null) && (value != null)) {
                    mapSettings.put(key, value);
                }
            }
        }

        return mapSettings;
    }

    @Override
    public void onExpandSearchView(MenuItem menuitem) {
        getSearchParcel().setSearchExpanded(true);
    }

    @Override
    public void onCollapseSearchView() {
        // Collapsing discards the typed text and marks the view closed. clearSearch(null) then
        // drops any submitted search and clicks the footer location button.
        getSearchParcel().setOngoingSearch(null);
        getSearchParcel().setSearchExpanded(false);
        clearSearch(null);
    }

    /**
     * Default layout used when a subclass does not override this method.
     */
    protected int getLayoutId() {
        return R.layout.view_map_notfound;
    }
}
