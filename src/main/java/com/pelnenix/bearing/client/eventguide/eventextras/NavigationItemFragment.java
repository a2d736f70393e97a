package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.analytics.CCAnalyticsExtentions;
import com.pelnenix.bearing.analytics.facts.CCNavigationActionFact;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.DrawerNavigationHelper;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.util.AccessibilityUtility;
import com.pelnenix.bearing.client.util.db.AppContentProvider;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;
import com.pelnenix.bearing.client.view.util.ColorSetter;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.bearing.widget.MenuItemSelectionHandler;
import com.pelnenix.util.AndroidUtility;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.view.RoundedLoadableImageView;
import com.pelnenix.view.SemiTransparentStyledLinearLayout;

import org.json.JSONObject;

/*****************************************************************************************
 * Screen fragment for expandable list view used to show links navigation - all side drawers
 * Implements:
 * - ExpandableListView.OnChildClickListener, notify which item was clicked
 * - ExpandableListView.OnGroupClickListener
 ****************************************************************************************/
public class NavigationItemFragment extends Fragment implements ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener, ColorSetter.ColorSetterListener {

    private static final String TAG = NavigationItemFragment.class.getSimpleName();

    private ExpandableListView listView;
    private NavigationItemExpandableAdapter sectionedAdapter;
    private UriChangeObserver.ChangeObserver eventChangeObserver;
    private UriChangeObserver uriChangeObserver;
    BroadcastReceiver receiver;
    private int mTouchSlop;
    private Bundle savedInstanceState;

    // Side nav settings menu
    private ListView settingsListView;
    private SideNavSettingsAdapter settingsAdapter;
    private SideNavSettingsModel settingsModel;
    private MenuItemSelectionHandler settingsSelectionHandler;
    private boolean settingsShowing;

    private ColorSetter colorSetter;

    public NavigationItemFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so that initSettingsMenu, which runs in onStart without access to the bundle, can
        // restore the menu state. The same bundle is reused on every onStart of this instance, so
        // a restart reapplies the state from creation time, or the defaults when the bundle is
        // null.
        this.savedInstanceState = savedInstanceState;
        // The platform touch slop is used to widen the view bounds in pointInView.
        this.mTouchSlop = ViewConfiguration.get(getActivity()).getScaledTouchSlop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SemiTransparentStyledLinearLayout rootView = (SemiTransparentStyledLinearLayout) inflater.inflate(R.layout.view_expandable_event_extras, container, false);

        colorSetter = rootView.getColorSetter();
        colorSetter.setListener(this);

        listView = rootView.findViewById(R.id.expandable_list);
        listView.setOnChildClickListener(this); // listener for when an item in any section is clicked
        listView.setOnGroupClickListener(this);
        settingsListView = rootView.findViewById(R.id.settings_list); // side menu drawer list containing settings submenu options

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start. onStop drops the adapter and unregisters the receiver and observer,
        // so all of them are rebuilt here. colorSetter and the views from onCreateView must
        // already exist.
        initSettingsMenu();
        loadInfoArea();
        initCCLogoArea();
        // Registration here is paired with unregistration in onStop. The receiver object itself is
        // created once and reused.
        initBroadcastReceiver();
        setupDataSource();
        if (ApplicationDelegate.isTablet() && getActivity() instanceof GuideActivity) {
            ((GuideActivity) getActivity()).registerPlayerAction(PlayerAction.TriggerName.VIEW_EVENT_GUIDE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (receiver != null) {
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(receiver);
        }
        if (sectionedAdapter != null) {
            // The adapter is nulled so that setupDataSource builds a fresh one on the next start.
            sectionedAdapter.onStop();
            sectionedAdapter = null;
        }
        if (uriChangeObserver != null) {
            uriChangeObserver.removeUriObserver(AppContentProvider.getEventsUri(), eventChangeObserver);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in initSettingsMenu.
        outState.putBoolean("settingsState", this.settingsShowing);
        if(this.settingsModel != null)
            outState.putBoolean("diagnosticToolState", this.settingsModel.getRevealDiagnosticTool());

    }

    /**
     * Load the User info area of the nav drawer.
     */
    public void loadInfoArea() {
        // Without a view or an active event there is no header to fill in. The same applies if any
        // required header view is missing.
        if (getView() == null || ActiveEventHelper.getActiveEvent(this) == null) {
            return;
        }
        RelativeLayout infoContainer = getView().findViewById(R.id.cc_event_extras_user_info_header);
        LinearLayout userInfoArea = getView().findViewById(R.id.cc_event_extras_user_info_container);
        RoundedLoadableImageView userIcon = getView().findViewById(R.id.cc_user_icon_async);
        LinearLayout settingsIcon = getView().findViewById(R.id.cc_settings_icon);
        TextView userName = getView().findViewById(R.id.cc_user_info);
        TextView loginInfoView = getView().findViewById(R.id.cc_login_user_info);

        if (infoContainer == null || userInfoArea == null || userIcon == null || userName == null) {
            return;
        }

        // Colors are applied before either branch, so logged-in and logged-out headers both pick
        // up the theme.
        updateUserInfoArea();
        if (!AuthenticationHelper.isAuthenticated()) {
            loadLoginArea(userInfoArea, userIcon, settingsIcon, userName, loginInfoView);
        } else {
            loadUserArea(userInfoArea, userIcon, settingsIcon, userName, loginInfoView);
        }
    }

    /**
     * Update colors for info box pieces.
     */
    private void updateUserInfoArea() {
        RelativeLayout infoContainer = getView().findViewById(R.id.cc_event_extras_user_info_header);
        TextView userName = getView().findViewById(R.id.cc_user_info);
        TextView loginInfoView = getView().findViewById(R.id.cc_login_user_info);
        if (infoContainer == null || userName == null || loginInfoView == null) {
            return;
        }
        infoContainer.setBackgroundColor(colorSetter.getBackgroundColor());
        userName.setTextColor(colorSetter.getIconLabelColor());
        loginInfoView.setTextColor(colorSetter.getIconLabelColor());
    }

    /**
     * The user is not logged in so we will show a link to log in. Hidden if login is disabled for this event.
     */
    private void loadLoginArea(LinearLayout userInfoArea, RoundedLoadableImageView userIcon, LinearLayout settingsIcon, TextView userName, TextView loginInfoView) {
        userIcon.setVisibility(View.GONE);
        userName.setVisibility(View.GONE);
        loginInfoView.setVisibility(View.VISIBLE);

        // When login is disabled, the whole info area is hidden rather than just the login link.
        if (new OpenedEvent().isLoginEnabled()) {
            settingsIcon.setVisibility(View.VISIBLE);
            loginInfoView.setText(Html.fromHtml(getString(R.string.side_nav_header_call_to_action)));
            userInfoArea.setOnClickListener(v -> {
                if (getActivity() instanceof MenuItemSelectionHandler.MenuItemSelectionActions) {
                    ((MenuItemSelectionHandler.MenuItemSelectionActions) getActivity()).logIn();
                }
            });
            return;
        }

        settingsIcon.setVisibility(View.GONE);
        userInfoArea.setVisibility(View.GONE);
    }

    /**
     * The user is logged in so the user area will display their info and load their avatar.
     */
    private void loadUserArea(LinearLayout userInfoArea, RoundedLoadableImageView userIcon, LinearLayout settingsIcon, TextView userName, TextView loginInfoView) {
        // Every visibility is set explicitly because the login branch may have hidden these same
        // views earlier.
        userName.setText(User.getInstance().displayName());
        userInfoArea.setVisibility(View.VISIBLE);
        settingsIcon.setVisibility(View.VISIBLE);
        User.getInstance().loadUserAvatar(userIcon);
        userIcon.setVisibility(View.VISIBLE);
        loginInfoView.setVisibility(View.GONE);
        userName.setVisibility(View.VISIBLE);
        userInfoArea.setOnClickListener(v -> {
            if (getActivity() instanceof MenuItemSelectionHandler.MenuItemSelectionActions) {
                ((MenuItemSelectionHandler.MenuItemSelectionActions) getActivity()).showProfileSettings();
            }
        });
    }

    /**
     * Builds the side nav adapter from the navigation item models of the selected event.
     */
    protected void setupDataSource() {
        ResourceProxy resources = (ResourceProxy)getResources();

        NavigationItemThemeBinder nxBinder = new NavigationItemThemeBinder(
            R.id.list_item_async_image, "image_name",
            "fallback_image", "res_id", resources);

        nxBinder.setUsingLaunchItems(true);
        NavigationItemViewBinder viewBinder = new NavigationItemViewBinder(R.layout.list_item_event_extras,
                new String[] {"title"},
                new int[] {R.id.list_item_title},
            nxBinder);

        Event event = Event.getSelectedEvent();

        // With no selected event, no observers or adapter are set up, so onStop finds nothing new
        // to remove.
        if (event == null) {
            // No event is currently selected; redirect to EventsDirectory
            Intent intent = new IntentBuilder().buildEventDirectoryIntent(ApplicationDelegate.getContext());
            startActivity(intent);
            return;
        }

        if (listView != null) {
            viewBinder.setColorSetter(colorSetter);
            uriChangeObserver = new UriChangeObserver(getActivity());
            eventChangeObserver = uri -> reloadSettings();
            uriChangeObserver.addUriObserver(AppContentProvider.getEventsUri(),eventChangeObserver);

            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getContext());
            SwitchEventItemsModel eventItems = new SwitchEventItemsModel(getResources(), event);
            HomeItemsModel mainItems = new HomeItemsModel(getResources(), event);
            // Lite events get no notifications section, and events with My Stuff disabled get no
            // my-items section. These models are passed as null.
            NotificationsItemModel notificationsItems = (event.isLite()) ? null : new NotificationsItemModel(getResources(), event);
            EventGuideItemsModel eventGuideItems = new EventGuideItemsModel(getResources(), event, uriChangeObserver, broadcastManager);
            MyItemsModel myItems = (new OpenedEvent().isMyStuffEnabled()) ?
                new MyItemsModel(getResources(), event, uriChangeObserver, broadcastManager) : null;

            sectionedAdapter = new NavigationItemExpandableAdapter(viewBinder, eventItems, mainItems, notificationsItems, myItems, eventGuideItems);
            sectionedAdapter.setColorSetter(colorSetter);
            listView.setAdapter(sectionedAdapter);

            // The model must be loaded before restoreExpandStates, which reads the group count and
            // expand flags from the adapter.
            sectionedAdapter.reloadModel();

            restoreExpandStates();
        }
    }

    /**
     * Restore the expand states of each group.
     */
    private void restoreExpandStates() {
        if (ActiveEventHelper.getActiveEvent(getActivity()) == null) {
            return;
        }
        // The adapter's flags are the source of truth. Groups are only expanded here and never
        // collapsed.
        for (int i=0; i<sectionedAdapter.getGroupCount(); i++) {
            if (!listView.isGroupExpanded(i) && sectionedAdapter.isGroupExpanded(i)) {
                listView.expandGroup(i);
            }
        }
    }

    /**
     * Setup and register the broadcast receiver that reloads the user info area and the settings
     * menu when the user is updated.
     */
    private void initBroadcastReceiver() {
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The action string must match the one added to the filter below.
                    if ("com.pelnenix.userUpdated".equals(intent.getAction())) {
                        // On user change (including logging in) reload the user info area and settings
                        loadInfoArea();
                        reloadSettings();
                    }
                }
            };
        }

        // Register the receiver
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelnenix.userUpdated");
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
        if (manager != null) {
            manager.registerReceiver(receiver, filter);
        }
    }

    /**
     * Handle item click - navigate to the clicked list item.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        NavigationItemExpandableAdapter adapter = (NavigationItemExpandableAdapter) parent.getExpandableListAdapter();
        Object listItem = adapter.getChild(groupPosition, childPosition);
        // Only JSONObject children can be navigated. Anything else is logged, and the click is
        // reported as not handled.
        if (listItem instanceof JSONObject) {
            navigateTo((JSONObject) listItem);
        } else {
            CCLogger.warn(TAG, "onChildClick", "Click not handled - list item = " + listItem + " was not of the expected type.");
            return false;
        }

        // Both paths return false, so the click is never reported as consumed.
        return false;
    }

    /**
     * This will take in a JSONObject item that is clicked from the side nav.
     *
     * @param itemData - Side nav item clicked in the side nav JSONObject form
     */
    private void navigateTo(JSONObject itemData) {
        if (itemData.has("nxurl")) {
            // The nxurl may be empty; only navigate if there is one or the item has a dynamic url.
            String url = itemData.optString("nxurl");
            boolean hasDynamicUrl = itemData.optBoolean("dynamic_url");

            // An item flagged dynamic_url still navigates even when its nxurl is empty.
            if (TextUtils.isEmpty(url) && !hasDynamicUrl) {
                return;
            }

            // Allow completion of a navigation request only after the drawer is closed, if it is open.
            Runnable action = () -> navigateTo(itemData, url);
            // Exactly one of the two paths runs: either the drawer runs the action once it has
            // closed, or navigation happens here straight away.
            if (!finishNavigation(url, action)) {
                // The drawer was closed, or didn't need to be closed, so navigate to the itemData.
                navigateTo(itemData, url);
            }
        }
    }

    /**
     * If called by navigateTo when the drawer is closed, handle more specific navigation based on
     * the clicked item.
     *
     * @param itemData Side nav item clicked in the side nav JSONObject form
     * @param url      The nxUrl of the clicked item
     */
    private void navigateTo(JSONObject itemData, String url) {
        String oid = itemData.optString("oid");
        if (TextUtils.isEmpty(oid)) {
            // Items without an oid have no launch item to look up.
            DrawerNavigationHelper.open(url, getActivity(), null);
        } else {
            // onStop drops the adapter, so a drawer-closed action that runs after it finds no
            // launch item.
            LaunchItem launchItem = (sectionedAdapter != null) ? sectionedAdapter.getLaunchItem(oid) : null;
            AnalyticsEngine.logEventLaunchItemSelectedMetrics(launchItem);
            CCAnalyticsExtentions.trackFact(() ->
                new CCNavigationActionFact(
                    "icon",
                    oid,
                    "side_nav",
                    null,
                    null));

            String appUrl = "";
            String dynamicUrl = (launchItem != null) ? launchItem.getDynamicUrl() : "";

            // Prefer the dynamic url when the launch item has one
            if (!TextUtils.isEmpty(dynamicUrl)) {
                AnalyticsEngine.logExternalLinkViewed(TrackedParameterContext.ACTION_CONTEXT_EVENT_GUIDE, "", dynamicUrl);
            } else {
                appUrl = (launchItem != null) ? launchItem.getAppUrl() : appUrl;
                AnalyticsEngine.logExternalLinkViewed(TrackedParameterContext.ACTION_CONTEXT_EVENT_GUIDE, appUrl, url);
            }

            // This may run later, from the drawer-closed action. The analytics above are logged
            // even if the fragment is no longer resumed, but the screen is opened only while it is
            // resumed.
            if (isResumed()) {
                DrawerNavigationHelper.open(url, getActivity(), launchItem);
            }
        }
    }

    /**
     * On phones, this will close the drawer and execute an action after it is closed.
     *
     * @param nxUrl        nxUrl of the item that was clicked, so we can know if it is 'myBadge'.
     * @param drawerClosedAction Action to do after fully closed.
     * @return Returns true if the drawer was asked to close and will run the action once closed.
     */
    private boolean finishNavigation(String nxUrl, Runnable drawerClosedAction) {
        boolean isTablet = ApplicationDelegate.isTablet();
        AndroidUtility.dismissKeyboard(getActivity());
        DrawerNavigationHelper.NavigationDrawerCallbacks callback = (getActivity() instanceof DrawerNavigationHelper.NavigationDrawerCallbacks) ?
                (DrawerNavigationHelper.NavigationDrawerCallbacks) getActivity() : null;
        // Navigation is deferred until the drawer has closed only on phones, only when the
        // activity implements the drawer callbacks, and never for myBadge urls. A null url still
        // takes the deferred path. In every other case the caller navigates at once.
        if (!isTablet &&
            (nxUrl == null || !nxUrl.startsWith("nx://myBadge")) && // myBadge will be handled automatically
            callback != null) {
            callback.setDrawerClosedAction(drawerClosedAction);
            callback.closeDrawer();
            return true;
        }

        return false;
    }

    /**
     * Handle group click - check expandable list view groups, check which listener to launch activity / fragment
     * Side Navigation - handles the event name, Home and Notifications groups in the side nav
     */
    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // Each case falls through to the next when its type check fails, so the model's type
        // decides the action, not the position alone. A group 0 that is not a
        // SwitchEventItemsModel, or whose activity lacks MenuItemSelectionActions, is then tested
        // as Home and then as Notifications. Returning true consumes the click, so the list does
        // not expand or collapse that group.
        NavigationItemsModel model = (NavigationItemsModel) sectionedAdapter.getGroup(groupPosition);
        switch (groupPosition) {
            case 0: // Event Name
                if (model instanceof SwitchEventItemsModel && getActivity() instanceof MenuItemSelectionHandler.MenuItemSelectionActions) {
                    ((MenuItemSelectionHandler.MenuItemSelectionActions) getActivity()).backToAllEvents();
                    return true;
                }
            case 1: // Home
                if (model instanceof HomeItemsModel) {
                    HomeItemsModel homeModel = (HomeItemsModel) model;
                    navigateTo(homeModel.getButtonItem());
                    return true;
                }
            case 2: // Notifications
                if (model instanceof NotificationsItemModel) {
                    NotificationsItemModel notifsModel = (NotificationsItemModel) model;
                    navigateTo(notifsModel.getButtonItem());
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Reload the settings menu with content based on user access.
     */
    private void reloadSettings() {
        // Does nothing until initSettingsMenu has created both the model and the adapter. This
        // also covers observer or broadcast callbacks that arrive earlier.
        if (settingsModel != null && settingsAdapter != null) {
            settingsModel.reload();
            settingsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Initialize our settings submenu in the side nav.
     */
    private void initSettingsMenu() {
        if (getView() == null) {
            return;
        }
        boolean revealDiagnosticTool = false;
        View settingsArrow = getView().findViewById(R.id.cc_settings_icon);
        if(savedInstanceState != null){
            settingsShowing = savedInstanceState.getBoolean("settingsState");
            revealDiagnosticTool = savedInstanceState.getBoolean("diagnosticToolState");
        } else {
            settingsShowing = false;
            revealDiagnosticTool = false;
        }

        if (getActivity() instanceof MenuItemSelectionHandler.MenuItemSelectionActions) {
            settingsSelectionHandler = new MenuItemSelectionHandler((MenuItemSelectionHandler.MenuItemSelectionActions) getActivity());
        } else {
            CCLogger.warn(TAG, "initSettingsMenu", "Activity does not support menu item selection.");
        }

        settingsModel = new SideNavSettingsModel(revealDiagnosticTool);
        settingsAdapter = new SideNavSettingsAdapter(getActivity(), settingsModel);
        settingsListView.setAdapter(settingsAdapter);
        settingsListView.setOnItemClickListener((parent, view, position, id) -> {
            if (settingsSelectionHandler == null) {
                return;
            }

            SideNavSettingsModel.SideNavSetting setting = settingsModel.get(position);
            settingsSelectionHandler.handleMenuItemSelection(setting.getAction());
            // Choosing My Badge keeps the diagnostic tool revealed; any other setting hides it.
            if (setting.getAction() != R.id.action_my_badge) {
                // Hide diagnostic tool unless my badge was pressed
                hideDiagnosticTool();
            }
        });

        // The plain click never reveals the diagnostic tool, because longPressed is false.
        settingsArrow.setOnClickListener(view -> onSettingArrowClicked(view, false));

        initializeLongPressBehavior(settingsArrow, () -> {
            onSettingArrowClicked(settingsArrow, true);
        });

        // The arrow and the visible list are synced with the restored settingsShowing before any
        // user interaction.
        toggleSettingsArrow(settingsArrow);
        toggleSettingsMenu();
    }

    /**
     * If the diagnostic tool feature is enabled, runs the given action when the view is pressed
     * for longer than the long press timeout without leaving its bounds.
     *
     * @param setting Setting arrow.
     * @param longPressAction Action to occur after a long press.
     */
    private void initializeLongPressBehavior(View setting, Runnable longPressAction) {
        // Without the diagnostic_tool feature no touch listener is installed, so the arrow
        // responds to clicks only.
        if (ApplicationSettings.isFeatureEnabled("diagnostic_tool")) {
            setting.setOnTouchListener(new View.OnTouchListener() {
                int LONG_PRESS_TIMEOUT = 5000;
                // -1 means no press is being tracked. It is reset after a long press fires or when
                // the finger leaves the view.
                long pressStarted = -1;
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    switch (motionEvent.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN: {
                            pressStarted = System.currentTimeMillis();
                            break;
                        }
                        // A release within 5000 ms does not return here but falls through to the
                        // default branch, so the press is cleared only if the finger ended outside
                        // the view.
                        case MotionEvent.ACTION_UP: {
                            if (pressStarted != -1
                                && System.currentTimeMillis() - pressStarted > LONG_PRESS_TIMEOUT) {
                                pressStarted = -1;
                                longPressAction.run();
                                // Returning true consumes the ACTION_UP, so the arrow's click
                                // listener does not also toggle the menu after a long press. Every
                                // other path returns false, which leaves the view's normal click
                                // handling in place.
                                return true;
                            }
                        }
                        // Any other event outside the view cancels the press
                        default: {
                            if (!pointInView(view, motionEvent.getX(), motionEvent.getY())) {
                                pressStarted = -1;
                            }
                            break;
                        }
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Finds out if a motion event occurred outside the bounds of its target view.
     *
     * @param view View to check.
     * @param localX Provided x.
     * @param localY Provided y.
     * @return The result of the check.
     */
    private boolean pointInView(View view, float localX, float localY) {
        // The bounds are widened by the touch slop on every side. With a width of 100 and a slop
        // of 8, x counts as inside from -8 up to, but not including, 108.
        return localX >= -mTouchSlop && localY >= -mTouchSlop && localX < (view.getWidth() + mTouchSlop) &&
                localY < (view.getHeight() + mTouchSlop);
    }

    /**
     * Toggles the caret next to settings based on whether the menu items are displayed or not.
     */
    private void toggleSettingsArrow(View settingArrow) {
        ImageView arrow = settingArrow.findViewById(R.id.cc_settings_arrow);
        Drawable drawable = getResources().getDrawable(R.drawable.ic_arrow_drop_down);
        colorSetter.tintWithIconLabelColor(drawable);
        arrow.setImageDrawable(drawable);
        if (settingsShowing) {
            // A negative vertical scale flips the drop-down caret so that it points up while the
            // menu is open.
            arrow.setScaleY(-1);
        } else {
            arrow.setScaleY(1);
        }
        // The accessibility click action reports the expand or collapse state that matches
        // settingsShowing.
        AccessibilityUtility.setExpandCollapseAction(settingArrow, AccessibilityNodeInfo.ACTION_CLICK, settingsShowing, ApplicationDelegate.getContext());
    }

    private void toggleSettingsMenu() {
        // The settings list and the navigation list are never visible at the same time.
        if (settingsShowing) {
            settingsListView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            settingsListView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handle clicking of the settings dropdown. Also handles long pressing beginning the hidden
     * diagnostic tool feature.
     *
     * @param view          Clicked view that maintains the settings arrow.
     * @param longPressed   If the mechanism produces longPress behaviors, this provides the info:
     *                      if true the method will run with respect to long pressing.
     */
    private void onSettingArrowClicked(View view, boolean longPressed) {
        settingsShowing = !settingsShowing;
        toggleSettingsArrow(view);
        toggleSettingsMenu();

        // Only allow getting the item enabled if it is already long pressed and opened.
        boolean enableDiagnosticTool = settingsShowing && longPressed;
        if (settingsModel != null && settingsModel.getRevealDiagnosticTool() != enableDiagnosticTool) {
            settingsModel.setRevealDiagnosticTool(enableDiagnosticTool);
            reloadSettings();
        }
    }

    /**
     * Called externally to return the default view to nav drawer. It clicks the settings arrow
     * that houses the items, thereby auto handling closing the menu, hiding diagnostic tool, etc.
     */
    public void returnDefaultView() {
        if (getView() == null || !settingsShowing) {
            return;
        }
        View settingsArrow = getView().findViewById(R.id.cc_settings_icon);
        // Only an open menu is toggled, so this closes it, and it always leaves the diagnostic tool
        // hidden because longPressed is false.
        onSettingArrowClicked(settingsArrow, false);
    }

    /**
     * If currently revealed, this hides the diagnostic tool in the settings menu.
     */
    public void hideDiagnosticTool() {
        // Requires initSettingsMenu to have run; otherwise settingsModel is null.
        if (settingsModel.getRevealDiagnosticTool()) {
            settingsModel.setRevealDiagnosticTool(false);
            reloadSettings();
        }
    }

    /**
     * Initialize the PelneNix logo area that is displayed at the bottom of the side nav. The view is
     * set using the Drawable assigned to the view via XML. This is to ensure the image is tintable.
     */
    private void initCCLogoArea() {
        View ccLogoArea = getView().findViewById(R.id.cc_logo_area);
        // The background is set before the active-event check, so the area is colored even when
        // there is no event. getView() is not checked here; callers run only once the view exists.
        ccLogoArea.setBackgroundColor(colorSetter.getBackgroundColor());

        Event activeEvent = ActiveEventHelper.getActiveEvent(this);
        if (activeEvent == null) {
            return;
        }
        if (activeEvent.getCcBranding()) {
            ccLogoArea.setVisibility(View.VISIBLE);
            ImageView ccLogo = ccLogoArea.findViewById(R.id.cc_logo);
            Drawable tintableLogo = ccLogo.getDrawable();
            colorSetter.tintForBackground(tintableLogo);
        } else {
            ccLogoArea.setVisibility(View.GONE);
        }
    }

    @Override
    public void notifyColorsUpdated() {
        if (getView() == null) {
            return;
        }

        updateUserInfoArea();
        initCCLogoArea();

        // The adapter is notified so that list rows are rebound with the new colors. The header
        // and logo were recolored above.
        if (listView != null && listView.getExpandableListAdapter() instanceof BaseExpandableListAdapter) {
            // invalidate the list so the colors take effect
            ((BaseExpandableListAdapter) listView.getExpandableListAdapter()).notifyDataSetChanged();
        }
    }

}
