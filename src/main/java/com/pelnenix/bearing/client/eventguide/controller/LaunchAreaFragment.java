/*
 * Shows the event guide's launch area, which is a paginated grid of launch buttons with a child
 * banner fragment and a toolbar search item. Launch items come from a LaunchButtonDataSource that
 * is created on first use. reloadLaunchItems clears and re-reads that source off the main thread,
 * then loadLaunchItems reads the list on a short-lived background thread and rebuilds the button
 * area on the calling thread. Between onStart and onStop the fragment watches two content URIs for
 * the active event and two local broadcasts, and each of them triggers a reload. onStop drops the
 * data source so the next start builds a new one, while search expansion state survives recreation
 * in a SearchParcel kept in the saved-instance bundle.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.banner.BannerFragment;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.search.SearchParcel;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LaunchButtonDataSource;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.model.Notification;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.UnboundContentObserver;
import com.pelnenix.bearing.client.view.LaunchAreaPaginationView;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.widget.BaseToolbarActivity;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;

import java.util.List;

public class LaunchAreaFragment extends Fragment implements BaseToolbarActivity.ExpandSearchDelegate {
    private static final String TAG = LaunchAreaFragment.class.getSimpleName();

    /**
     * Created once on the first onStart and reused across later starts; onStart registers it for
     * both content URIs and onStop unregisters it.
     */
    private UnboundContentObserver contentObserver;
    /**
     * Created on demand by getDataSource and set to null in onStop, so each visible period works
     * with a fresh instance.
     */
    protected LaunchButtonDataSource buttonDataSource;

    private MenuItem searchMenuItem;

    private BroadcastReceiver receiver;

    /**
     * Restored in onCreate from the "search_parcel" key; it stays null until that restore or the
     * first getSearchParcel call.
     */
    private SearchParcel searchParcel;

    private LaunchAreaPaginationView launchAreaPaginationView;

    /**
     * Target of the debounced badge-count broadcast; the same instance is removed and reposted so
     * that only one pending reload exists.
     */
    private Runnable updateBadgeCountRunnable = new Runnable() {
        @Override
        public void run() {
            reloadLaunchItems();
        }
    };
    /**
     * Created without a looper, so it posts to the looper of the thread that constructs the
     * fragment.
     */
    private Handler updateBadgeCountHandler = new Handler();
    private TrackedParameterMap metricsStringValues;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is never invoked and searchMenuItem stays null.
        setHasOptionsMenu(true);

        if  (savedInstanceState != null) {
            searchParcel = savedInstanceState.getParcelable("search_parcel");
        }

        metricsStringValues = new TrackedParameterMap();
        metricsStringValues.put(TrackedParameterType.VIEW_TITLE, "event_guide");
    }

    /**
     * Creates the parcel on first use, so onSaveInstanceState and both search delegate callbacks
     * always receive a non-null parcel.
     */
    SearchParcel getSearchParcel() {
        if  (searchParcel == null) {
            searchParcel = new SearchParcel();
        }

        return searchParcel;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_launch_area, container, false);
    }

    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        launchAreaPaginationView = view.findViewById(R.id.cc_event_guide_launcher_layout);

        // The page-indicator view is cast directly, so the layout must supply a view that
        // implements PaginationLayoutDelegate, or this line throws ClassCastException.
        LaunchAreaPaginationView.PaginationLayoutDelegate paginationLayoutDelegate = (LaunchAreaPaginationView.PaginationLayoutDelegate)view.findViewById(R.id.cc_event_guide_page_indicators);
        launchAreaPaginationView.setDelegate(paginationLayoutDelegate);

        // replace rather than add, so a recreated view does not stack a second banner in the
        // container.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.banner_container, new BannerFragment())
                .commit();
    }

    /**
     * Starts a new background thread for each call. That thread reads the data source's items and
     * hands them to a handler bound to the caller's thread, which empties the dashboard and
     * inflates one view per item. Both callers run on the main thread, so the view changes happen
     * there.
     */
    protected synchronized void loadLaunchItems(final ViewGroup dashboard, int count) {
        HandlerThread bgThread = new HandlerThread("loadLaunchItems", 9);

        bgThread.start();
        Handler.Callback updateDashboardCallback = new Handler.Callback() {
            @Override
            public synchronized boolean handleMessage(Message msg) {
                // The area is emptied before the message is checked, so a null list or an
                // unexpected message leaves the dashboard blank rather than stale.
                dashboard.removeAllViews();
                if (msg.what == 0) {
                    @SuppressWarnings("unchecked")
                    List<LaunchItem> launchItems = (List<LaunchItem>)msg.obj;

                    if (launchItems == null) return false;

                    for (int i = 0; i < launchItems.size(); i++) {
                        LaunchItem item = launchItems.get(i);
                        // inflateItem may return null; those items are skipped, so the view count
                        // can be lower than the item count.
                        View v = getDataSource().inflateItem(item, dashboard);
                        if (v != null) {
                            dashboard.addView(v);
                        }
                    }
                }

                return false;
            }
        };
        Handler bgHandler = new Handler(bgThread.getLooper());
        // The Handler constructor with only a callback binds to the current thread's looper, which
        // is why the rebuild runs on the thread that called loadLaunchItems.
        final Handler resultsHandler = new Handler(updateDashboardCallback);

        bgHandler.post(() -> {
            // A what value of 0 matches the check in handleMessage; the list is passed as msg.obj
            // without copying.
            resultsHandler.sendMessage(Message.obtain(resultsHandler, 0, getDataSource().getLaunchItems()));
        });
        // The thread ends once the read posted above has run.
        bgThread.quitSafely();
    }

    /**
     * Does nothing when the fragment has no view. Otherwise an AsyncTask clears and re-reads the
     * data source and fetches the unread notification count in the background, then rebuilds the
     * button area on the main thread.
     */
    public void reloadLaunchItems() {
        if (getView() == null) return;

        @SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
            protected Integer doInBackground(Void... args) {
                clearAndGetLaunchItems();

                return Notification.NotificationState.UNREAD.getCount();
            }

            protected void onPostExecute(Integer count) {
                // The view may have been destroyed while the background work ran, so it is checked
                // again before touching it.
                if (getView() == null) return;

                ViewGroup buttonArea = getView().findViewById(R.id.cc_event_guide_launcher_button_area);
                if (buttonArea != null) {
                    loadLaunchItems(buttonArea, count);
                }
            }
        };
        task.execute();
    }

    /**
     * Holds the same fragment lock as loadLaunchItems. It tolerates a null source, although
     * getDataSource as written always returns one.
     */
    private synchronized void clearAndGetLaunchItems() {
        LaunchButtonDataSource ds = getDataSource();
        if (ds != null) {
            ds.clear();
            ds.getLaunchItems(); // To warm the cache
        }
    }

    /**
     * Not synchronized. Because onStop nulls the field, a later call creates a new empty source.
     */
    LaunchButtonDataSource getDataSource() {
        LaunchButtonDataSource dataSource = this.buttonDataSource;
        if (dataSource == null) {
            dataSource = this.buttonDataSource = new LaunchButtonDataSource();
        }

        return dataSource;
    }

    @Override
    public void onStart() {
        super.onStart();

        ViewGroup buttonArea = getView().findViewById(R.id.cc_event_guide_launcher_button_area);
        if (buttonArea != null) {
            // Fills the buttons right away on every start, using whatever the data source returns,
            // without waiting for a reload.
            loadLaunchItems(buttonArea, 0);
        }

        launchAreaPaginationView.setStartPage(0); // default to this original page every time

        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED, TrackedParameterType.VIEW_TYPE_HOME, null, getArguments(), metricsStringValues);

        // The single observer both reloads the buttons and re-evaluates the search item, because a
        // launch-item change can add or remove the search target.
        if (contentObserver == null) {
            contentObserver = new UnboundContentObserver(new Runnable() {
                public void run() {
                    reloadLaunchItems();
                    updateSearchMenuItem();
                }
            });
        }

        // Both URIs are built from the active event and registered with descendant notification,
        // so a change under either entity path runs the same observer.
        Uri launchItemsChanged = EventContentProvider.buildEntityUri(ActiveEventHelper.getActiveEvent(this), "launch-items").build();
        UnboundContentObserver.register(getActivity(), launchItemsChanged, true, contentObserver);

        Uri launchItemsUriRestrictionChanged = EventContentProvider.buildEntityUri(ActiveEventHelper.getActiveEvent(this), "group-restrictions").build();
        UnboundContentObserver.register(getActivity(), launchItemsUriRestrictionChanged, true, contentObserver);

        // The registration here is paired with unregisterReceiver in onStop.
        registerUserUpdateReceiver();
        if (getActivity() instanceof BaseToolbarActivity) {
            BaseToolbarActivity streamActivity = (BaseToolbarActivity) getActivity();
            streamActivity.addExpandSearchDelegate(this);
        }
        if (getActivity() instanceof GuideActivity) {
            GuideActivity guideActivity = (GuideActivity) getActivity();
            guideActivity.registerPlayerAction(PlayerAction.TriggerName.VIEW_EVENT_GUIDE);
        }

        // The title is left unchanged when no event is selected.
        Event event = Event.getSelectedEvent();
        if (event != null) {
            getActivity().setTitle(event.getName());
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        UnboundContentObserver.unregister(getActivity(), contentObserver);
        unregisterReceiver();
        if (getActivity() instanceof BaseToolbarActivity) {
            BaseToolbarActivity streamActivity = (BaseToolbarActivity) getActivity();
            streamActivity.removeExpandSearchDelegate(this);
        }
        // Forces the next start to build a new data source instead of reusing cached items.
        buttonDataSource = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.launch_area_fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);
        // Kept so that observer and broadcast callbacks can toggle the item's visibility later.
        searchMenuItem = menu.findItem(R.id.action_search);
        updateSearchMenuItem();
    }

    /**
     * Can be called from observer or broadcast callbacks, so the work is posted to the UI thread.
     * It does nothing when the fragment is detached or the menu has not been created yet.
     */
    public void updateSearchMenuItem() {
        if (getActivity() == null) return;

        getActivity().runOnUiThread(() -> {
            if (searchMenuItem == null) return;
            boolean hasViewableSearchItem = LaunchItem.hasViewableItem("nx://fullTextSearch");
            if  (hasViewableSearchItem) {
                searchMenuItem.setVisible(true);
            }
            else {
                searchMenuItem.setVisible(false);
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            openSearchActivity();
        }
        // The click is still passed to super after it is handled, and super's result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);


        searchParcel = getSearchParcel();
        // The host activity is cast to AViewController, so the saved expanded flag comes from the
        // live search view rather than from the parcel's earlier value.
        searchParcel.setSearchExpanded( ((AViewController)getActivity()).isSearchViewExpanded());
        outState.putParcelable("search_parcel", searchParcel);

    }

    //region Search related functionality.
    private void openSearchActivity() {
        Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(getActivity(), "nx://fullTextSearch");
        startActivity(intent);
    }
    //endregion

    private void registerUserUpdateReceiver() {
        if (receiver == null) {
            receiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    // Only the two actions added to the filter below arrive here; any other action
                    // falls through the switch with no effect.
                    switch (intent.getAction()) {
                        case "com.pelnenix.userUpdated":
                            reloadLaunchItems();
                            updateSearchMenuItem();
                            break;
                        case "com.pelnenix.badgeCount":
                            // Debounces bursts of badge broadcasts. For example, broadcasts at 0,
                            // 200 and 400 ms each cancel the pending reload, so only one reload
                            // runs, at about 900 ms.
                            updateBadgeCountHandler.removeCallbacks(updateBadgeCountRunnable);
                            updateBadgeCountHandler.postDelayed(updateBadgeCountRunnable, 500);
                            break;
                    }
                }
            };
        }

        final IntentFilter newIntentFilter = new IntentFilter();
        newIntentFilter.addAction("com.pelnenix.userUpdated");
        newIntentFilter.addAction("com.pelnenix.badgeCount");
        // The receiver object is reused across starts and registered with the
        // LocalBroadcastManager for the application context.
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(receiver, newIntentFilter);
    }

    private void unregisterReceiver() {
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(receiver);
    }

    @Override
    public void onExpandSearchView(MenuItem menuItem) {
        SearchParcel p = getSearchParcel();
        p.setSearchExpanded(true);
    }

    @Override
    public void onCollapseSearchView() {
        // Collapsing also discards any ongoing search, so that search is not carried into the
        // saved state.
        SearchParcel p = getSearchParcel();
        p.setOngoingSearch(null);
        p.setSearchExpanded(false);
    }
}
