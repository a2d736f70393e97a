/*
 * Shows an event's activity feed as a paged list that refreshes on pull, loads more pages on
 * scroll, and reacts to changes made elsewhere. The fragment gets its ActivityFeedViewModel in
 * onCreate, then in onViewCreated binds that view model's model to an adapter and to an
 * ActivityFeedModelDelegate, whose load callbacks stop the spinner, fill the empty state and
 * redraw the list. Between onStart and onStop it listens for content provider changes under the
 * active event's list URI and for local broadcasts that reload the feed or replace or remove
 * single items in the model's data. Creating a post first passes an access check, and collapsing
 * the app bar pauses or resumes the child banner's rotation.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.interfaces.ActivityFeedPostHandler;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.models.ActivityFeedViewModel;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.models.ActivityFeedViewModelFactory;
import com.pelnenix.bearing.client.eventguide.banner.BannerFragment;
import com.pelnenix.bearing.client.eventguide.detail.SyncableAction;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.global.controller.list.EndlessOnScrollListener;
import com.pelnenix.bearing.client.global.model.list.IModel;
import com.pelnenix.bearing.client.global.model.list.IModelDelegate;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.client.navigation.NavigationAccessController;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.socialsharing.handlers.SocialSharingHandler;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.CameraHandler;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.view.EmptyListViewHolder;
import com.google.android.material.appbar.AppBarLayout;

/**
 * Serves as the post handler for the feed and as the app bar offset listener, so post() and
 * onOffsetChanged are entry points called from outside this class.
 */
public class ActivityFeedFragment extends Fragment implements ActivityFeedPostHandler, AppBarLayout.OnOffsetChangedListener {

    /**
     * Log tag passed to every CCLogger call in this class.
     */
    private static final String TAG = ActivityFeedFragment.class.getSimpleName();

    private RecyclerView recyclerView;
    private LinearLayoutManager linearLayoutManager;
    private ActivityFeedAdapter activityFeedAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private EndlessOnScrollListener loadMoreListener;
    private BannerFragment bannerFragment;
    /**
     * Image URI taken from a camera result; it is written to the saved state under "imagePath" and
     * parsed back in onCreate, so it outlives recreation of the fragment.
     */
    protected Uri imagePath;
    private BroadcastReceiver receiver;
    private ContentObserver contentObserver;
    protected EmptyListViewHolder emptyListViewHolder;
    private ActivityFeedViewModel viewModel;
    private ActivityFeedModelDelegate activityFeedModelDelegate;
    /**
     * Layout manager state captured in onPause and reapplied in onResume; onCreate also reads it
     * from the saved bundle key "recycler_layout_position".
     */
    private Parcelable listState;
    /**
     * Bound to the looper of the thread that constructs the fragment, so the content observer's
     * onChange runs on that thread.
     */
    private final Handler handler = new Handler();
    private TextView backToTopButton;

    /**
     * Last banner visibility worked out from the app bar offset; starts true so the banner can
     * rotate before any offset is reported, and setUserVisibleHint reuses it.
     */
    private boolean isBannerVisible = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The view model is scoped to this fragment, so its model and loaded data outlive
        // configuration changes while the view is rebuilt around them.
        initActivityFeedViewModel();
        // Observer for the event's content provider data, registered in onStart and unregistered
        // in onStop; both onChange overloads end in the same refresh, and the changed URI is
        // ignored.
        contentObserver = new ContentObserver(handler) {
            @Override
            public boolean deliverSelfNotifications() {
                // Returning false tells the platform this observer does not want notifications
                // flagged as its own changes.
                return false;
            }

            @Override
            public void onChange(boolean selfChange) {
                this.onChange(selfChange, null);
            }

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                // A change only asks the model to refresh its entity mappings; it does not reload
                // the feed pages.
                viewModel.getModel().refreshEntityMappings();
            }
        };

        // A fresh start has no saved state, so listState and imagePath stay null until set
        // elsewhere.
        if (savedInstanceState != null) {
            listState = savedInstanceState.getParcelable("recycler_layout_position");
            String imageURIString = savedInstanceState.getString("imagePath");
            if (imageURIString != null) {

                imagePath = Uri.parse(imageURIString);

            }
        }
    }

    private void initActivityFeedViewModel() {
        // The provider returns the instance already stored for this fragment when there is one, so
        // the later call from onViewCreated does not replace the model in use.
        viewModel = ViewModelProviders.of(this,
                new ActivityFeedViewModelFactory()).get(ActivityFeedViewModel.class);
    }

    @Override
    public void onStart() {

        super.onStart();
        registerContentObserver();
        registerBroadcastReceiver();
        // Only an empty, signed-in list gets the loading state; the progress bar shown here is
        // hidden again by the delegate's doneRefreshing. This relies on onViewCreated having set
        // recyclerView and its adapter before onStart.
        if (recyclerView.getAdapter().getItemCount() <= 0 && AuthenticationHelper.isAuthenticated()) {
            ProgressBar progressBar = getView().findViewById(R.id.activity_feed_progressbar);
            progressBar.setVisibility(View.VISIBLE);
            emptyListViewHolder.hideAllElements();
            // The first page is requested here only when an event is selected and it has the
            // login-required feature; onResume requests the first page in any case.
            if(Event.getSelectedEvent() != null && Event.isFeatureEnabled(Event.Feature.ACTIVITY_FEED_REQUIRE_LOGIN) && viewModel.getModel() != null) {
                viewModel.getModel().loadWithMore(false);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.activity_feed_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyListViewHolder = new EmptyListViewHolder(view);
        // Repeats the view model lookup in case onCreate did not leave one.
        if(viewModel == null){
            initActivityFeedViewModel();
        }

        // The banner is used only on phones; on tablets bannerFragment stays null, so
        // onOffsetChanged and pauseOrResumeBannerRotation return early.
        if(!ApplicationDelegate.isTablet()) {
            // Looking the child up first reuses a banner the child fragment manager already
            // restored, instead of stacking a second one in the container.
            bannerFragment = (BannerFragment) getChildFragmentManager().findFragmentById(R.id.banner_container);
            if (bannerFragment == null) {
                bannerFragment = new BannerFragment();
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.banner_container, bannerFragment)
                        .commit();
            }
        }
        recyclerView = view.findViewById(R.id.activity_feed_recyclerview);
        // Tablets showing a NAX event get side padding on the styled layout, with no top or bottom
        // padding.
        if (Event.isNAXEventSelected() && ApplicationDelegate.isTablet()) {
            RelativeLayout styledLayout = view.findViewById(R.id.activity_feed_styled_layout);
            if (styledLayout != null) {
                int padding = getResources().getDimensionPixelSize(R.dimen.event_guide_screen_padding);
                styledLayout.setPadding(padding, 0, padding, 0);
            }
        }
        // Layout manager is kept in a field because the back-to-top scroll listener and the
        // endless scroll listener both read it.
        linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        swipeRefreshLayout = view.findViewById(R.id.list_swipe_refresh);
        // A pull gesture runs refresh(), which restarts paging from the first page.
        swipeRefreshLayout.setOnRefreshListener(this::refresh);
        AppBarLayout appBarLayout = view.findViewById(R.id.appbar);
        // The app bar is optional in the layout; without it the banner is never paused by
        // collapsing.
        if(appBarLayout != null){
            appBarLayout.addOnOffsetChangedListener(this);
        }
        // Must run after the recycler view and its layout manager are set, since the list setup
        // adds scroll listeners that read linearLayoutManager.
        initActivityFeedList();
        initBackToTopButton(view);
        // A join-session dialog already showing under "joinSessionTag" gets a new listener bound
        // to this fragment instance, using the dialog's own arguments.
        Fragment joinSessionFragment = this.getActivity().getSupportFragmentManager().findFragmentByTag("joinSessionTag");
        if (joinSessionFragment instanceof AlertDialogFragment) {
            final Bundle arguments = joinSessionFragment.getArguments();
            final AccessHandler accessHandler = (AccessHandler) getActivity()
                    .getSupportFragmentManager().findFragmentByTag("access_handler");
            AlertDialogFragment.DialogOnClickListener listener = new AlertDialogFragment.DialogOnClickListener() {
                @Override
                public void doPositiveClick(AlertDialogFragment dialogFragment) {
                    String destinationUrl = null;
                    if (arguments != null) {
                        destinationUrl = arguments.getString("destination_url");
                    }
                    accessHandler.redirectToLoginPage(true, null, destinationUrl, null);
                }

                @Override
                public void doNegativeClick(AlertDialogFragment dialogFragment) {
                    if (arguments != null) {
                        String destinationUrl = arguments.getString("destination_url");
                        if (!TextUtils.isEmpty(destinationUrl)) {
                            Intent sessionIntent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(getActivity(), destinationUrl);
                            sessionIntent.putExtras(arguments);
                            startActivity(sessionIntent);
                        }
                    }

                }
            };
            ((AlertDialogFragment) joinSessionFragment).setDelegate(listener);
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        // Restores the scroll position saved in onPause before asking for data again.
        if (listState != null) {
            recyclerView.getLayoutManager().onRestoreInstanceState(listState);
        }
        // The first page is reloaded on every resume, not only on the first one.
        if(viewModel.getModel() != null){
            viewModel.getModel().loadWithMore(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels any load still running so it does not continue while the fragment is paused,
        // then saves the scroll position for onResume.
        if(viewModel.getModel() != null) {
            viewModel.getModel().cancel();
        }
        if (recyclerView != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
        }
    }

    @Override
    public void post() {

        onCreateGeneralPost();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Only the image path is saved here; an unset path writes nothing, and onCreate then
        // leaves imagePath null.
        if (imagePath != null) {

            outState.putString("imagePath", imagePath.toString());
        }
    }

    /**
     * Displays the empty list message, with applicable message, based on activity feed settings and auth state.
     */
    private void updateEmptyList() {
        if (getView() == null || emptyListViewHolder == null) {
            return;
        }

        emptyListViewHolder.setIconDrawableRes(R.drawable.icon_activity_feed);
        Event event = Event.getSelectedEvent();
        // Checks run in order: disabled sharing wins, then the login prompt needs all four of a
        // selected event, the event feature, the app setting and a signed-out user, and anything
        // else falls to the generic prompt to post. For example, an event requiring login with the
        // app setting off shows the generic prompt.
        if (SocialSharingHandler.isSharingDisabled()) {
            emptyListViewHolder.setTitleText(getString(R.string.activity_feed_disabled_empty_title));
            emptyListViewHolder.setDescriptionText(getString(R.string.activity_feed_disabled_empty_description));
            emptyListViewHolder.setActionButtonText(getString(R.string.activity_feed_disabled_empty_action_button));
            emptyListViewHolder.setActionButtonOnClickListener(view -> showNotifications());
        } else if (event != null
                && event.featureEnabled(Event.Feature.ACTIVITY_FEED_REQUIRE_LOGIN)
                && ApplicationSettings.isFeatureEnabled("activity_feed_require_login")
                && !AuthenticationHelper.isAuthenticated()) {
            emptyListViewHolder.setTitleText(getString(R.string.activity_feed_login_required_empty_set_title));
            emptyListViewHolder.setDescriptionText(getString(R.string.activity_feed_login_required_empty_set_body));
            emptyListViewHolder.setActionButtonText(getString(R.string.universal_login_action));
            emptyListViewHolder.setActionButtonOnClickListener(view ->
                    AuthenticationHelper.redirectToLoginPage(Event.getSelectedEventOid()));
        } else {
            emptyListViewHolder.setTitleText(getString(R.string.activity_feed_enabled_all_activity_empty_set_title));
            emptyListViewHolder.setDescriptionText(getString(R.string.activity_feed_enabled_all_activity_empty_set_body));
            emptyListViewHolder.setActionButtonText(getString(R.string.activity_feed_enabled_all_activity_empty_set_action_button));
            emptyListViewHolder.setActionButtonOnClickListener(view -> onCreateGeneralPost());
        }
    }

    /**
     * Without an attached activity no adapter, delegate or scroll listener is set up, and the list
     * stays as it was.
     */
    protected void initActivityFeedList() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // The delegate added here is removed in onDestroyView, so each created view adds one
        // delegate to the model and removes it again.
        activityFeedModelDelegate = new ActivityFeedModelDelegate();
        viewModel.getModel().addDelegate(activityFeedModelDelegate);
        // The adapter reads straight from the model, which is why item updates elsewhere change
        // the model's data list and then notify the adapter.
        activityFeedAdapter = new ActivityFeedAdapter(viewModel.getModel(), getActivity());
        recyclerView.setAdapter(activityFeedAdapter);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int scrollState) {
                // Back-to-top appears only once scrolling stops past the first row and hides while
                // dragging or settling; idle at position 0 hides it, idle at position 3 shows it.
                if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                    int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
                    if (firstVisibleItemPosition > 0) {
                        showBackToTopButton(true);
                    } else {
                        showBackToTopButton(false);
                    }
                } else {
                    showBackToTopButton(false);
                }
            }
        });

        // Kept in a field so refresh() can reset its loading state before reloading.
        loadMoreListener = getEndlessOnScrollListener();

        recyclerView.addOnScrollListener(loadMoreListener);
        recyclerView.setVisibility(View.VISIBLE);
    }

    private EndlessOnScrollListener getEndlessOnScrollListener() {
        return new EndlessOnScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore() {
                // Paging only fires with at least one item shown, so an empty feed never asks for
                // a further page; the first page comes from onStart, onResume or refresh with
                // false.
                if(recyclerView.getAdapter().getItemCount() > 0){
                    viewModel.getModel().loadWithMore(true);
                }
            }
        };
    }

    private void initBackToTopButton(View view) {
        backToTopButton = view.findViewById(R.id.back_to_top_button);
        if (backToTopButton != null) {
            // Jumps straight to the top row without smooth scrolling and hides the button at once,
            // without waiting for an idle scroll state.
            backToTopButton.setOnClickListener(view1 -> {
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                layoutManager.scrollToPositionWithOffset(0, 0);
                showBackToTopButton(false);
            });
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registrations in onStart, so observer and receiver are active only while
        // the fragment is started.
        unregisterContentObserver();
        unregisterBroadcastReceiver();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The model outlives the view through the view model, so the delegate is removed here to
        // stop load callbacks reaching a view that no longer exists.
        if(viewModel.getModel() != null) {
            viewModel.getModel().removeDelegate(activityFeedModelDelegate);
        }
    }

    private void onCreateGeneralPost() {
       // Check event authorization
       if (actionRedirected(SyncableAction.ACTIVITY_FEED)) {
           return;
       }
       // No authorization necessary - create general post
       CompassUriBuilder compassUriBuilder = new CompassUriBuilder();
       // The post screen is reached by an nx URL that IntentBuilder turns into an activity intent.
       compassUriBuilder.encodedPath("nx://socialpost");
       String uri = compassUriBuilder.toString();
       Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(getActivity(), uri);
       // Tags the intent with the activity feed action context, both key and value as the enum
       // constants' strings.
       intent.putExtra(
               TrackedParameterType.ACTION_CONTEXT.toString(),
               TrackedParameterContext.ACTION_CONTEXT_ACTIVITY_FEED.toString()
       );
       startActivity(intent);
    }

    private void showNotifications() {
        // Opens the notifications screen through an nx URL; this is the action of the empty state
        // shown when sharing is disabled.
        String uri = "nx://sNotifications";
        Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(getContext(), uri);
        startActivity(intent);
    }

    private boolean actionRedirected(SyncableAction syncableAction) {
        // Any access result other than PROCEED_TO_CONTENT counts as redirected, and the caller
        // then stops without starting its own screen.
        return handleAccess(syncableAction) != NavigationAccessController.AuthenticationAction.PROCEED_TO_CONTENT;
    }

    private NavigationAccessController.AuthenticationAction handleAccess(SyncableAction syncableAction) {
        AccessHandler accessHandler = getAccessHandler();
        if (accessHandler != null) {
            return accessHandler.handleAccessCheckforHiddenAttendee(syncableAction, null, "nx://eventCompass");
        }
        return NavigationAccessController.AuthenticationAction.PROCEED_TO_CONTENT;
    }

    protected AccessHandler getAccessHandler() {
        AccessHandler accessHandler;
        // A nested fragment finds the handler in its parent's fragment manager; a top-level one
        // looks in its own, both under the "access_handler" tag.
        if (getParentFragment() != null) {
            accessHandler = (AccessHandler) getParentFragment().getFragmentManager().findFragmentByTag("access_handler");
        } else {
            accessHandler = (AccessHandler) getFragmentManager().findFragmentByTag("access_handler");
        }
        return accessHandler;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With no event selected, a result carrying a non-empty "event_oid" selects that event
        // before the request code is handled.
        if (Event.getSelectedEvent() == null && data != null) {
            String eventOid = data.getStringExtra("event_oid");
            if (!TextUtils.isEmpty(eventOid)) {
                Event.setSelectedEvent(eventOid);
            }
        }

        // Request code 100 goes to the camera handler and 4632 to the feed item update; any other
        // code only gets the event restore above.
        switch (requestCode) {
            case 100:
                onReturnedFromCamera(resultCode, data);
                break;
            case 4632:
                updateFeedItem(data);
        }
    }

    private void updateFeedItem(Intent intent) {
        // A null result intent is ignored; otherwise the parcelable "feed_item" extra is handed to
        // the adapter as it is.
        if (intent != null) {
            FeedItem feedItem = intent.getParcelableExtra("feed_item");
            activityFeedAdapter.updateItem(feedItem);
        }
    }

    private void onReturnedFromCamera(int resultCode, Intent data) {
        // An OK result stores the image URI only while attached to an activity; any other result
        // code is logged with its value.
        if (resultCode == Activity.RESULT_OK) {
            if (getActivity() != null) {
                imagePath = CameraHandler.getImage(getActivity(), resultCode, data);
            }
        } else {
            CCLogger.error(
                    TAG,
                    "onActivityResult",
                    String.format("Unexpected result from intent %s", resultCode));
        }
    }

    private void showBackToTopButton(boolean show) {
        int newVisibility = show ? View.VISIBLE : View.GONE;
        // Visibility is only set when it differs from the current one, so repeated scroll events
        // do not reset it.
        if (backToTopButton != null && backToTopButton.getVisibility() != newVisibility) {
            backToTopButton.setVisibility(newVisibility);
        }
    }

    private void refresh() {
        // Resetting the endless listener lets paging fire again after the reload; the spinner is
        // turned off by the delegate's doneRefreshing.
        if(loadMoreListener != null){
            loadMoreListener.resetLoadingState();
        }
        // hasMore is set true before the first-page load so a feed that earlier ran out of pages
        // can page again.
        if(viewModel.getModel() != null) {
            swipeRefreshLayout.setRefreshing(true);
            viewModel.getModel().setHasMore(true);
            viewModel.getModel().loadWithMore(false);
        }
    }

    private void registerContentObserver() {

        // No active event or no observer means nothing is registered; each case is logged as a
        // warning.
        final Event activeEvent = ActiveEventHelper.getActiveEvent(this);

        if (activeEvent == null) {

            CCLogger.warn(TAG, "registerContentObserver", "Unable to register content observer - no event selected");
            return;
        }

        if (contentObserver == null) {

            CCLogger.warn(TAG, "registerContentObserver", "Unable to register content observer - contentObserver is not initialized");
            return;
        }

        // List URI for the active event and the "event-compass" key.
        final Uri uri = EventContentProvider.buildListUri(activeEvent, "event-compass").build();

        if (uri != null && !TextUtils.isEmpty(uri.toString())) {

            try {
                // Passing true for descendants makes changes under any child URI of this one
                // trigger the observer too; an IllegalArgumentException from registration is
                // logged rather than thrown.
                getActivity().getContentResolver().registerContentObserver(uri, true, contentObserver);
            } catch (IllegalArgumentException e) {

                CCLogger.error(TAG, "registerContentObserver", "Unable to register content observer.", e);
            }
        } else {

            CCLogger.warn(TAG, "registerContentObserver", "Unable to register content observer - uri = " + uri);
        }
    }

    private void unregisterContentObserver() {
        // Uses the same observer instance registered in onStart.
        getActivity().getContentResolver().unregisterContentObserver(contentObserver);
    }

    private void updateChangedFeedItem(FeedItem changedFeedItem){
        // Finds the item by equals, so the broadcast copy replaces the matching entry in place. An
        // item not in the list (e.g. a late answer reaching a newly opened feed) is left alone.
        int index = viewModel.getModel().getData().indexOf(changedFeedItem);
        if (index < 0) {
            return;
        }
        // The model's list is changed in place, then only that row is rebound, using the same
        // index the list change used.
        viewModel.getModel().getData().set(index, changedFeedItem);
        activityFeedAdapter.notifyItemChanged(index);
    }

    private void deleteChangedFeedItem(FeedItem changedFeedItem){
        // Finds the item by equals, as the update does; an item not in the list is ignored.
        int index = viewModel.getModel().getData().indexOf(changedFeedItem);
        if (index < 0) {
            return;
        }
        // remove is called with an int index, so it removes by position, and notifyItemRemoved
        // lets the rows below shift up.
        viewModel.getModel().getData().remove(index);
        activityFeedAdapter.notifyItemRemoved(index);
    }

    private void registerBroadcastReceiver() {
        // The receiver is built once and kept across start and stop cycles; only its registration
        // is repeated in each onStart.
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // Intents with a null or empty action are ignored.
                    if (TextUtils.isEmpty(action)) {
                        return;
                    }

                    switch (action) {
                        // A user update reloads the first page without resetting paging or showing
                        // the spinner, unlike a shared post, which runs a full refresh.
                        case "com.pelnenix.userUpdated": {
                            if(viewModel.getModel() != null) {
                                viewModel.getModel().loadWithMore(false);
                            }
                            break;
                        }
                        case "com.pelnenix.socialPostShared": {
                            refresh();
                            break;
                        }
                        // Flag and like changes both replace the matching item; a deletion removes
                        // it. An extra that is missing or not a FeedItem is ignored.
                        case "com.pelnenix.activityfeed.feedItemFlagChanged": {
                            Parcelable parcelable = intent.getParcelableExtra("changedFeedItemFlag");
                            if(parcelable instanceof FeedItem) {
                                updateChangedFeedItem((FeedItem)parcelable);
                            }
                            break;
                        }
                        case "com.pelnenix.activityfeed.feedItemLikeChanged": {
                            Parcelable parcelable = intent.getParcelableExtra("changedFeedItemLike");
                            if(parcelable instanceof FeedItem) {
                                updateChangedFeedItem((FeedItem)parcelable);
                            }
                            break;
                        }
                        case "com.pelnenix.activityfeed.feedItemDeleted": {
                            Parcelable parcelable = intent.getParcelableExtra("changedFeedItemDeleted");
                            if(parcelable instanceof FeedItem) {
                                deleteChangedFeedItem((FeedItem)parcelable);
                            }
                            break;
                        }
                    }
                }
            };
        }

        // Registration happens only while attached, for the five actions the receiver handles,
        // through the app-local broadcast manager.
        if(getActivity() != null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.pelnenix.userUpdated");
            intentFilter.addAction("com.pelnenix.socialPostShared");
            intentFilter.addAction("com.pelnenix.activityfeed.feedItemFlagChanged");
            intentFilter.addAction("com.pelnenix.activityfeed.feedItemLikeChanged");
            intentFilter.addAction("com.pelnenix.activityfeed.feedItemDeleted");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, intentFilter);
        }
    }

    private void unregisterBroadcastReceiver() {
        // Unregisters only a receiver that was built; registration itself also needed an attached
        // activity.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        }
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // Tablets have no banner, and a banner without a view has no height to compare against.
        if (bannerFragment == null || bannerFragment.getView() == null) {
            return;
        }
        // verticalOffset is 0 when expanded and negative while collapsing; with a 300 px banner,
        // an offset of -120 gives 120 < 300 and stays visible, while -300 gives 300 < 300 and
        // counts as hidden.
        isBannerVisible = -verticalOffset < bannerFragment.getView().getHeight();
        pauseOrResumeBannerRotation(isBannerVisible);
    }

    private void pauseOrResumeBannerRotation(boolean shouldResume) {
        if (bannerFragment == null) {
            return;
        }
        // Rotation resumes only when the banner is on screen and this fragment is marked visible
        // to the user; every other case pauses it.
        if (shouldResume && getUserVisibleHint()) {
            bannerFragment.resumeBannerRotation();
        } else {
            bannerFragment.pauseBannerRotation();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Reapplies the last known banner visibility whenever the visible hint changes; before the
        // view exists bannerFragment is null and nothing happens.
        super.setUserVisibleHint(isVisibleToUser);
        pauseOrResumeBannerRotation(isBannerVisible);
    }

    /**
     * Inner class so its callbacks can reach the fragment's views and adapter; a finished load and
     * a cancelled load both end in doneRefreshing, and a started load does nothing.
     */
    class ActivityFeedModelDelegate implements IModelDelegate {

        @Override
        public void modelDidStartLoad(final IModel model) {
            // no-op
        }

        @Override
        public void modelDidFinishLoad(final IModel model) {
            doneRefreshing();
        }

        @Override
        public void modelDidCancelLoad(final IModel model) {
            doneRefreshing();
        }

        public IModel getModel() {
            return viewModel.getModel();
        }

        private void doneRefreshing() {
            // Callbacks can arrive after the fragment is detached or its view is gone, so nothing
            // is touched then.
            if (getActivity() == null || getView() == null) {
                return;
            }
            swipeRefreshLayout.setRefreshing(false);
            // The empty state is filled only when the model has no items; the list is then redrawn
            // in full and the progress bar shown in onStart is hidden.
            if(getModel().isEmpty()){
                updateEmptyList();
            }
            if(activityFeedAdapter != null) {
                activityFeedAdapter.notifyDataSetChanged();
            }
            ProgressBar progressBar = getView().findViewById(R.id.activity_feed_progressbar);
            progressBar.setVisibility(View.GONE);
        }
    }

}
