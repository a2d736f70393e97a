/*
 * Binds one session's main detail section into a single RecyclerView row. The row holds the banner
 * image, the webcast and location buttons, the title, the parent-session link, time, track, code
 * and capacity pill. When personal features are on, it also holds the rating bar, the check-in
 * button and a five-button action bar. The binder keeps the last view holder, the inflated layout,
 * the average rating and the check-in count in fields, so later callbacks from fetched extras,
 * saved ratings and dialog clicks redraw the same views. A bind that passes its null checks ends
 * by requesting session extras, and finishedFetchingExtras feeds the average rating and check-in
 * count back into setupRatings and setupCheckinButton.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.analytics.CCAnalyticsExtentions;
import com.pelnenix.bearing.analytics.facts.CCNavigationActionFact;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.detail.DetailButtonUtil;
import com.pelnenix.bearing.client.eventguide.detail.fragment.SessionDetailFragment;
import com.pelnenix.bearing.client.eventguide.detail.net.IUpdatesSessionExtras;
import com.pelnenix.bearing.client.eventguide.detail.net.SessionExtrasFetcher;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.eventguide.dialog.RatingBarAlertDialogFragment;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.helper.RatingManager;
import com.pelnenix.bearing.client.eventguide.myschedule.AvailableAction;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.SessionDetailMainSection;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.navigation.access.NullIntentException;
import com.pelnenix.bearing.client.socialsharing.handlers.SocialSharingHandler;
import com.pelnenix.bearing.client.socialsharing.models.SharedItem;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.NumberFormatter;
import com.pelnenix.util.RGBColor;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.view.Circle;
import com.pelnenix.view.PendingImageLayout;
import com.pelnenix.view.PillView;
import com.pelnenix.view.StyledCustomToggleButton;
import com.pelnenix.view.StyledMaterialButton;
import com.pelnenix.view.StyledRatingBar;
import com.pelnenix.view.StyledTintableImageView;
import com.pelnenix.view.util.ImageSource;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Controls the data binding for the Session Detail view
 */
public class SessionMainSectionDataBinder extends RecyclerViewDataBinder<SessionMainSectionDataBinder.ViewHolder> implements IUpdatesSessionExtras, RatingManager.RatingManagerCallback {

    /**
     * Log tag used by the warning in initResources.
     */
    private static final String TAG = SessionMainSectionDataBinder.class.getSimpleName();

    /**
     * A weak reference lets the host fragment be collected while this binder still exists, so
     * every read goes through get() and handles a null result.
     */
    private WeakReference<Fragment> fragmentReference;
    /**
     * Assigned only in newViewHolder; bindViewHolder, setupRatingBar and setupCheckinButton look
     * views up in it, so newViewHolder must run before any of them.
     */
    private LinearLayout mainLayout;
    private SessionDetailMainSection data;
    /**
     * The most recently created or bound holder; asynchronous results (fetched extras, the note
     * lookup) write into whatever holder this field points at when they arrive.
     */
    private ViewHolder holder;
    private RatingManager ratingManager;
    /**
     * Last average rating shown; starts at 0 and is reused by finishedFetchingExtras when the
     * server returns no extras.
     */
    private float averageRating = 0;
    /**
     * Check-in count last written to the button; checkinUser increments it after a local check-in.
     */
    private int totalCheckins = 0;
    private MyScheduleHandler scheduleHandler;
    /**
     * Stays null when the fragment was not attached at construction time, and most setup methods
     * then return without drawing.
     */
    private Resources resources;

    /**
     * Resources are read only once, here, so a fragment that is not yet added leaves resources
     * null and bindViewHolder draws nothing for the lifetime of this binder.
     */
    public SessionMainSectionDataBinder(RecyclerViewDataBindAdapter adapter, Fragment fragment, SessionDetailMainSection data) {
        super(adapter);
        fragmentReference = new WeakReference<>(fragment);
        initResources();
        this.data = data;
    }

    // Pre-Conditions: A non-null fragmentReference exists
    // Post-Conditions: If a resources instance exists it is ready for use
    private void initResources() {
        // Fragment.getResources throws IllegalStateException when the fragment is not attached;
        // the isAdded check avoids most cases and the catch handles the rest.
        try {
            Fragment fragment = fragmentReference.get();

            if (fragment != null && fragment.isAdded()) {
                resources = fragment.getResources();
            }

        }
        catch (IllegalStateException ex) {
            // After this warning resources remains null, which the rest of the class treats as "do
            // not draw".
            CCLogger.warn(TAG, "initResources", "Unable to get resources - " + ex.getMessage());
        }
    }

    /**
     * Inflates without attaching to the parent because RecyclerView attaches the row itself; the
     * layout and holder are also kept in fields for later lookups and callbacks.
     */
    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        mainLayout = (LinearLayout) LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.view_session_detail_main_section, parent, false);
        holder = new ViewHolder(mainLayout);

        return holder;
    }

    /**
     * The position is not used because getItemCount reports a single row; all content comes from
     * the data field.
     */
    @Override
    public void bindViewHolder(ViewHolder holder, int position) {

        // The holder is stored before the null checks so the async callbacks still have a target
        // even when this bind exits early.
        this.holder = holder;

        if (data == null || resources == null) {
            return;
        }

        // loadMainImageBanner makes the image VISIBLE only for a non-empty asset URL, so a rebind
        // does not reload an image already shown, while a banner with no URL stays GONE and is
        // tried again on the next bind.
        if (holder.mainImage.getVisibility() == View.GONE) {
            loadMainImageBanner(holder.mainImage, data.getImageUrl(), data.getIconName());
        }

        String webcastUrl = data.getWebcastUrl();

        // setupWebcast runs before the location and check-in buttons are styled, because both read
        // the webcast button's visibility to decide on a grey background.
        if (!TextUtils.isEmpty(webcastUrl)) {

            setupWebcast(webcastUrl);
        }

        if (!TextUtils.isEmpty(data.getLocationName())) {
            holder.locationButton.setText(data.getLocationName());

            // A location oid makes the button an enabled link to the map; a name without an oid is
            // shown as a disabled, greyed label.
            if (!TextUtils.isEmpty(data.getLocationOid())) {

                holder.locationButton.setEnabled(true);
                holder.locationButton.setStyledDrawableStart(R.color.list_section_header_text);

                if (holder.webcastButton.getVisibility() == View.VISIBLE) {
                    holder.locationButton.setStyledBackgroundColor(R.color.cc_light_grey);
                }

                holder.locationButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final FragmentActivity fragmentActivity = getFragmentActivity();

                        if (fragmentActivity != null) {
                            // The fact is passed as a supplier lambda, so it is built only when
                            // the tracker asks for it.
                            CCAnalyticsExtentions.trackFact(() ->
                                    new CCNavigationActionFact("location",  data.getLocationOid(), "detail",
                                            data.getTableName(), data.getOid()));

                            IntentBuilder intentBuilder = new IntentBuilder();
                            // The map URL is built with a null table name and only the location
                            // oid.
                            String detailMapUrl = NavigatorUrl.detailMapUrlWithTableNameAndOid(null, data.getLocationOid());
                            final Intent intent = intentBuilder.buildBaseActivityIntentFromNxUrl(view.getContext(), detailMapUrl);

                            // The builder can return null, in which case the tap only records the
                            // analytics fact.
                            if (intent != null) {
                                fragmentActivity.startActivity(intent);
                            }
                        }
                    }
                });
            } else {
                // disable the location if no linked oid is present and grey out button appearance
                holder.locationButton.setEnabled(false);
                holder.locationButton.setStyledDrawableStart(R.color.cc_medium_grey);
                ((View) holder.locationButton.getParent()).setBackgroundResource(R.drawable.bordered_rectangle_dark);
                holder.locationButton.setBackgroundColor(resources.getColor(R.color.cc_white));
                holder.locationButton.setSupportBackgroundTintList(ColorStateList.valueOf(resources.getColor(R.color.cc_white)));
                holder.locationButton.setTextColor(resources.getColor(R.color.cc_medium_grey));
            }

        } else {
            ((View) holder.locationButton.getParent()).setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(data.getSessionName())) {

            holder.title.setVisibility(View.VISIBLE);
            holder.title.setText(data.getSessionName());
        } else {
            holder.title.setVisibility(View.GONE);
        }

        // The parent link appears only for a subsession that has a parent name; tapping it opens
        // the parent by oid.
        if (data.isSubsession() && !TextUtils.isEmpty(data.getParentName())) {

            holder.parentSession.setVisibility(View.VISIBLE);
            final String iteminfo = resources.getString(R.string.session_detail_main_parent_session);
            // The span covers only the label: for a label of length 8, characters 0 to 7 are grey,
            // and the space and parent name keep the default color.
            final SpannableString text = new SpannableString(iteminfo + " " + data.getParentName());
            text.setSpan(new ForegroundColorSpan(resources.getColor(R.color.cc_medium_dark_grey)), 0, iteminfo.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.parentSession.setText(text);

            holder.parentSession.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchParentSession(data.getParentOid());
                }
            });
        }

        final String time = data.getTime();

        if (!TextUtils.isEmpty(time)) {

            holder.time.setVisibility(View.VISIBLE);
            holder.time.setText(time);

        } else {
            holder.time.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(data.getTrackName())) {

            holder.trackContainer.setVisibility(View.VISIBLE);
            holder.track.setText(data.getTrackName());
        } else {
            holder.trackContainer.setVisibility(View.GONE);
        }

        // The track color string is parsed by RGBColor.colorFromString and painted into the small
        // circle next to the track name.
        if (!TextUtils.isEmpty(data.getTrackColor())) {

            holder.circle.setVisibility(View.VISIBLE);
            holder.circle.setColor(RGBColor.colorFromString(data.getTrackColor()));

        } else {
            holder.circle.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(data.getCodeName())) {

            holder.code.setText(data.getCodeName());

        } else {
            holder.code.setVisibility(View.GONE);
        }

        // The pill's appearance is derived entirely from the integer capacity status.
        PillView.PillState pillState = PillView.PillState.newInstanceWithSessionCapacity(data.getCapacityStatus());
        holder.capacityContainer.setPillState(pillState);

        // The button bar is tagged with the session oid so code that handles its views can tell
        // which session they belong to.
        mainLayout.findViewById(R.id.view_session_detail_main_buttonbar).setTag(data.getOid());

        // A fresh OpenedEvent is asked on every bind. The check-in button is first drawn from the
        // cached totalCheckins, which is 0 on the first bind, and gets the real count when the
        // extras arrive.
        if (new OpenedEvent().isMyStuffEnabled()) {
            holder.ratingCheckinsContainer.setVisibility(View.VISIBLE);
            holder.divider.setVisibility(View.VISIBLE);
            holder.mainButtonbar.setVisibility(View.VISIBLE);
            setupRatingBar();
            setupCheckinButton(totalCheckins);
            setupButtonBar();
        } else {
            holder.ratingCheckinsContainer.setVisibility(View.GONE);
            holder.divider.setVisibility(View.GONE);
            holder.mainButtonbar.setVisibility(View.GONE);
        }

        // The fetched extras update the ratings and check-ins once they arrive.
        fetchExtras();
    }

    /**
     * Reads the holder and resources fields, so it relies on bindViewHolder having stored the
     * holder and confirmed resources are non-null first.
     */
    public void setupWebcast(String webcastUrl) {
        final String webcastCode = data.getWebcastCode();

        holder.webcastButton.setVisibility(View.VISIBLE);
        holder.webcastButton.setIconTint();

        if (!TextUtils.isEmpty(webcastCode)) {
            holder.webcastPassword.setVisibility(View.VISIBLE);
            // The access code is formatted into a string resource, and the password line is shown
            // only when a code exists.
            holder.webcastPassword.setText(resources.getString(R.string.virtual_rooms_access_code_title, webcastCode));
        }

        final String webcastText = data.getWebcastTitle();

        if (!TextUtils.isEmpty(webcastText)) {
            holder.webcastButton.setText(webcastText);
        }

        holder.webcastButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // buildIntentFromUrl throws NullIntentException when no intent can be built; the
                // catch makes the tap skip the launch and continue to the metrics call.
                IntentBuilder intentBuilder = new IntentBuilder();
                try {
                    final Intent intent = intentBuilder.buildIntentFromUrl(view.getContext(), webcastUrl);
                    view.getContext().startActivity(intent);
                } catch (NullIntentException ex) {
                }
                // The webcast metric is logged whether or not an activity was started.
                AnalyticsEngine.logWebcastMetrics(TrackedParameterContext.ACTION_CONTEXT_DETAIL, webcastUrl, data.getOid());
            }
        });
    }

    @Override
    public int getItemCount() {
        // The section is always exactly one row.
        return 1;
    }

    /**
     * Called by RatingManager after saveRating finishes, so a new average and check-in count are
     * fetched and redrawn.
     */
    @Override
    public void onFinishSendingUserRating() {
        this.fetchExtras();
    }

    private void loadMainImageBanner(PendingImageLayout pendingImageLayout, String assetUrl, String iconName) {

        // The icon name is added only when the schedule_icons feature is on; the asset URL is used
        // in both cases.
        final ImageSource.Builder builder = new ImageSource.Builder().assetUrl(assetUrl);

        if (ApplicationSettings.isFeatureEnabled("schedule_icons")) {
            builder.iconName(iconName);
        }

        final ImageSource source = builder.build();

        // Only show the View if the image source has a valid asset URL
        if (TextUtils.isEmpty(source.getAssetUrl())) {
            // Returning here leaves the image layout GONE, which is the condition bindViewHolder
            // uses to retry loading on the next bind.
            return;
        }

        pendingImageLayout.setVisibility(View.VISIBLE);

        // Double-brace initialization: an anonymous Options subclass whose instance initializer
        // turns off transforms and turns on cross-fade.
        final ImageLoader.Options options = new ImageLoader.Options() {
            {
                dontTransform = true;
                crossFade = true;
            }
        };

        StyledTintableImageView imageView = (StyledTintableImageView) pendingImageLayout.getImageView();
        // Tint, source and options are all set before loadImage, which uses them for this load.
        imageView.setTintColorRes(R.color.list_section_header_base);
        imageView.setImageSource(source);
        imageView.setImageOptions(options);
        imageView.loadImage();

        // The accessibility description is skipped when resources are unavailable.
        if (resources != null) {
            imageView.setContentDescription(resources.getString(R.string.description_session_main_image));
        }
    }

    /**
     * Holds view references looked up once per inflated row, so binds and callbacks avoid repeated
     * findViewById calls.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        PendingImageLayout mainImage;
        StyledMaterialButton webcastButton;
        TextView webcastPassword;
        StyledMaterialButton locationButton;
        TextView time;
        TextView title;
        TextView parentSession;
        LinearLayout trackContainer;
        Circle circle;
        TextView track;
        TextView code;
        StyledRatingBar ratingBar;
        TextView rating;
        StyledMaterialButton checkinButton;
        StyledCustomToggleButton noteButton;
        StyledCustomToggleButton reminderButton;
        StyledCustomToggleButton addButton;
        View schedulingPendingSpinner;
        StyledCustomToggleButton bookmarkButton;
        StyledCustomToggleButton photoButton;
        public RelativeLayout ratingCheckinsContainer;
        public View divider;
        public LinearLayout mainButtonbar;
        PillView capacityContainer;

        /**
         * Every id must exist in view_session_detail_main_section; findViewById returns null for a
         * missing id, and the later setup calls on that field would throw.
         */
        public ViewHolder(View view) {
            super(view);
            mainImage = view.findViewById(R.id.view_session_detail_main_image);
            webcastButton = view.findViewById(R.id.view_session_detail_main_webcast_button);
            webcastPassword = view.findViewById(R.id.view_session_detail_main_webcast_password);
            locationButton = view.findViewById(R.id.view_session_detail_main_location_button);
            time = view.findViewById(R.id.view_session_detail_main_time);
            title = view.findViewById(R.id.view_session_detail_main_title);
            parentSession = view.findViewById(R.id.view_session_detail_main_parent_session);
            trackContainer = view.findViewById(R.id.view_session_detail_main_track_container);
            circle = view.findViewById(R.id.view_session_detail_main_track_circle);
            track = view.findViewById(R.id.view_session_detail_main_track);
            code = view.findViewById(R.id.view_session_detail_main_session_code);
            ratingBar = view.findViewById(R.id.view_session_detail_main_ratingbar);
            rating = view.findViewById(R.id.view_session_detail_main_average_rating_text);
            checkinButton = view.findViewById(R.id.view_session_detail_main_checkin_button);
            noteButton = view.findViewById(R.id.view_session_detail_buttonbar_note);
            reminderButton = view.findViewById(R.id.view_session_detail_buttonbar_reminder);
            addButton = view.findViewById(R.id.view_session_detail_buttonbar_add);
            schedulingPendingSpinner = view.findViewById(R.id.pending_scheduling_spinner);
            bookmarkButton = view.findViewById(R.id.view_session_detail_buttonbar_bookmark);
            photoButton = view.findViewById(R.id.view_session_detail_buttonbar_photo);
            ratingCheckinsContainer = view.findViewById(R.id.view_session_detail_main_ratings_and_checkins_container);
            divider = view.findViewById(R.id.view_session_divider);
            mainButtonbar = view.findViewById(R.id.view_session_detail_main_buttonbar);
            capacityContainer = view.findViewById(R.id.view_session_detail_main_session_capacity_container);
        }

    }

    /**
     * Created lazily from the session's table name and oid at first use, and reused for both
     * reading the user's rating and saving a new one.
     */
    private RatingManager getRatingManager() {
        if (ratingManager == null) {
            ratingManager = new RatingManager(data.getTableName(), data.getOid());
        }
        return ratingManager;
    }

    /**
     * Sets up the rating bar and its tap listener. If rating is disabled for the selected event,
     * it hides the rating widgets and centers the check-in area.
     */
    private void setupRatingBar() {
        final Fragment fragment = fragmentReference.get();
        if (resources == null || fragment == null) {
            return;
        }

        // With no selected event, the same hiding path as a rating-disabled event is taken.
        final Event selectedEvent = Event.getSelectedEvent();

        // Only show the rating bar if rating is enabled for the selected event
        if (selectedEvent == null || !selectedEvent.isRatingEnabled()) {

            // hide the entire section along with divider
            final View divider = mainLayout.findViewById(R.id.view_session_detail_separator);
            divider.setVisibility(View.GONE);
            final TextView textView = mainLayout.findViewById(R.id.view_session_detail_main_average_rating_text);
            textView.setVisibility(View.GONE);
            holder.ratingBar.setVisibility(View.GONE);

            // center the checkin button to the view.
            final RelativeLayout relativeLayout = mainLayout.findViewById(R.id.view_session_detail_main_ratings_and_checkins_container);
            // Centering the container keeps the check-in button in the middle once the rating bar
            // and average text are gone.
            relativeLayout.setGravity(Gravity.CENTER_HORIZONTAL);

            return;
        }

        // The user's own rating takes priority over the average when one has been saved.
        if (getRatingManager().hasRating()) {
            holder.ratingBar.setHasRated(true);
            holder.ratingBar.setRating(getRatingManager().getRating());
        }

        // A rating dialog already shown under the tag used by showRatingDialog gets a fresh
        // delegate tied to this holder's rating bar, so saving from it updates the current views.
        final RatingBarAlertDialogFragment ratingAlertDialogFragment = (RatingBarAlertDialogFragment) fragment.getChildFragmentManager().findFragmentByTag("rating_alert_dialog");
        if (ratingAlertDialogFragment!= null) {
           ratingAlertDialogFragment.setDelegate(getRatingDialogOnClickListener(holder.ratingBar));
        }
        // the rating bar's parent and the label both open the rating flow
        View.OnClickListener ratingListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // offer the login option once to unauthenticated users, otherwise show the rating dialog
                if ((AuthenticationHelper.isAuthenticated()) || (AppSetting.settingEnabledForKey("loginToSyncRatings"))) {
                    showRatingDialog(holder.ratingBar);
                } else {
                    showRatingLoginOptionDialog(holder.ratingBar);
                }
            }
        };
        ((View)holder.ratingBar.getParent()).setOnClickListener(ratingListener);
        holder.rating.setOnClickListener(ratingListener);
        // The average is formatted by NumberFormatter before it is placed into the string
        // resource.
        holder.rating.setText(resources.getString(R.string.session_detail_average_rating, NumberFormatter.formatFloat(averageRating)));
    }

    /**
     * Shows a login offer before rating; the login choice redirects to the login page, while
     * continuing opens the rating dialog.
     */
    private void showRatingLoginOptionDialog(final StyledRatingBar ratingIndicator) {
        final FragmentActivity fragmentActivity = getFragmentActivity();
        if (resources == null || fragmentActivity == null) {
            return;
        }

        // The flag is saved before the dialog is shown, so the offer counts as made even if the
        // dialog is dismissed without a choice.
        AppSetting.saveSettingValueForName(Boolean.TRUE.toString(), "loginToSyncRatings");

        final AlertDialogFragment dialogFragment = new AlertDialogFragment();
        // Arguments are title, body, positive label (login) and negative label (continue), in that
        // order.
        dialogFragment.setArguments(resources.getString(R.string.optional_login_dialog_title),
                resources.getString(R.string.optional_login_dialog_body),
                resources.getString(R.string.universal_login_action),
                resources.getString(R.string.universal_continue));

        dialogFragment.setDelegate(new AlertDialogFragment.DialogOnClickListener(){
            @Override
            public void doPositiveClick(AlertDialogFragment dialog) {

                final FragmentActivity fragmentActivity = getFragmentActivity();

                if (fragmentActivity == null) {
                    return;
                }

                AuthenticationHelper.redirectActivityToLoginPage(fragmentActivity, false, false);
            }

            @Override
            public void doNegativeClick(AlertDialogFragment dialog) {
                // Choosing to continue without logging in goes straight to the rating dialog for
                // the same indicator.
                showRatingDialog(ratingIndicator);
            }
        });

        // The dialog is hosted in the child fragment manager of the fragment tagged
        // "centerFragment" (the detail screen shown), so that fragment must be present in the activity.
        dialogFragment.show(fragmentActivity.getSupportFragmentManager().findFragmentByTag("centerFragment").getChildFragmentManager(), "alertDialog");
    }

    /**
     * The dialog is shown in the fragment's child fragment manager under "rating_alert_dialog",
     * the tag setupRatingBar uses to find and re-wire it.
     */
    private void showRatingDialog(StyledRatingBar ratingBar) {
        Fragment fragment = fragmentReference.get();
        if (resources == null || fragment == null) {
            return;
        }

        RatingBarAlertDialogFragment alertDialogFragment = new RatingBarAlertDialogFragment();
        alertDialogFragment.setView(R.layout.view_session_detail_rating_dialog);
        alertDialogFragment.setArguments(null, null, resources.getString(R.string.session_detail_rating_dialog_save), resources.getString(R.string.universal_cancel));

        Bundle args = new Bundle();
        // Passes the user's saved rating as an int under "rating", so the dialog can open pre-set
        // to it.
        args.putInt("rating", getRatingManager().getRating());

        alertDialogFragment.setArguments(args);

        alertDialogFragment.setDelegate(getRatingDialogOnClickListener(ratingBar));

        alertDialogFragment.show(fragment.getChildFragmentManager(), "rating_alert_dialog");
    }

    /**
     * The listener reads the rating from the dialog's own bar and mirrors it onto the indicator
     * bar in the section.
     */
    private AlertDialogFragment.DialogOnClickListener getRatingDialogOnClickListener(final StyledRatingBar ratingIndicator) {
        return new AlertDialogFragment.DialogOnClickListener() {
            @Override
            public void doPositiveClick(AlertDialogFragment dialog) {
                //retrieve the dialog's ratingbar
                StyledRatingBar ratingBar = dialog.getDialog().findViewById(R.id.view_session_detail_main_ratingbar_dialog);
                float rating = ratingBar.getRating();
                // The cast drops any fraction, so a dialog value of 4.5 is saved as 4; this binder
                // is the callback, so saving leads to onFinishSendingUserRating and a refetch.
                getRatingManager().saveRating((int) rating, SessionMainSectionDataBinder.this);
                ratingIndicator.setHasRated(true);
                ratingIndicator.setRating(rating);

                // Analytics needs the table name and oid, so it is logged only when data is
                // present.
                if (data != null) {
                    AnalyticsEngine.logDetailPageMetrics(TrackedActionType.EVENT_RATING_TAPPED, data.getTableName(), data.getOid(), Float.toString(ratingBar.getRating()));
                }
            }
        };
    }

    /**
     * Shows the user's own rating as a whole value if they have rated, otherwise the average in
     * half-star steps. The label text always shows the average.
     */
    private void setupRatings(float currentRating) {
        if (resources == null) {
            return;
        }

        // Stored so that an empty extras response can redraw with this last known value.
        averageRating = currentRating;
        holder.ratingBar.setRating(averageRating);

        if (getRatingManager().hasRating()) {
            holder.ratingBar.setHasRated(true);
            holder.ratingBar.setRating(getRatingManager().getRating());
        } else {
            holder.ratingBar.setHasRated(false);
            // With a 0.5 step an average of 3.7 is drawn as three and a half stars, while the text
            // label still shows the formatted 3.7.
            holder.ratingBar.setStepSize(0.5f); // Allows for half-stars
            holder.ratingBar.setRating(averageRating);
        }


        holder.rating.setText(resources.getString(R.string.session_detail_average_rating, NumberFormatter.formatFloat(currentRating)));
    }

    /**
     * Counts above 99 use a fixed "many" string and others use the plural resource, so 1 selects
     * the singular form, 42 the plural form, and 100 the "many" text.
     */
    private void setupCheckinButton(final int totalCheckins) {
        if (data.getTableName() == null || data.getOid() == null || resources == null) {
            return;
        }

        // The next available action from the schedule handler chooses one of three button states
        // below.
        final AvailableAction availableCheckinUserAction = getScheduleHandler().getNextAvailableCheckinUserAction(data.getTableName(), data.getOid());

        if (totalCheckins > 99) {
            holder.checkinButton.setText(resources.getString(R.string.session_detail_many_check_ins));
        } else {
            holder.checkinButton.setText(resources.getQuantityString(R.plurals.session_detail_checkins, totalCheckins, totalCheckins));
        }

        // Kept so checkinUser can increment from the count currently shown.
        this.totalCheckins = totalCheckins;

        switch (availableCheckinUserAction) {
            case CHECKED_IN:
                holder.checkinButton.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(R.drawable.icon_checkin_active), null, null, null);
                holder.checkinButton.setStyledBackgroundColor(R.color.session_detail_checkin_disabled);
                holder.checkinButton.setTextColor(resources.getColor(R.color.session_detail_checked_in_text));
                // An already checked-in user sees the active icon and checked-in colors, and the
                // button ignores taps.
                holder.checkinButton.setClickable(false);
                break;
            case NO_AVAILABLE_ACTION:
                // With no check-in available, the button and separator are hidden and the
                // container centers whatever remains.
                holder.checkinButton.setVisibility(View.GONE);
                final RelativeLayout relativeLayout = mainLayout.findViewById(R.id.view_session_detail_main_ratings_and_checkins_container);
                relativeLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                mainLayout.findViewById(R.id.view_session_detail_separator).setVisibility(View.GONE);
                break;
            default:
                holder.checkinButton.setStyledDrawableStart(R.color.list_section_header_text);

                if (holder.webcastButton.getVisibility() == View.VISIBLE) {
                    holder.checkinButton.setStyledBackgroundColor(R.color.cc_light_grey);
                }

                holder.checkinButton.setContentDescription(resources.getString(R.string.description_session_checkin));
                holder.checkinButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // An authenticated user who has checked in before is checked in right
                        // away; the first check-in goes through the confirmation dialog.
                        if (AuthenticationHelper.isAuthenticated()) {
                            if (AppSetting.settingEnabledForKey("hasUserCheckedInToSessionOnce")) {
                                checkinUser((StyledMaterialButton) v);
                            } else {
                                showCheckinDialog((StyledMaterialButton) v);
                            }
                        } else {

                            FragmentActivity fragmentActivity = getFragmentActivity();

                            if (fragmentActivity == null) {
                                return;
                            }

                            // A headless AccessHandler is reused by tag if present, otherwise
                            // created with the active event as an argument.
                            AccessHandler accessHandler =
                                    (AccessHandler) fragmentActivity.getSupportFragmentManager().findFragmentByTag("access_handler");

                            if (accessHandler == null) {
                                accessHandler = new AccessHandler();

                                Bundle args = new Bundle();
                                args.putParcelable("com.pelnenix.activeEvent", ActiveEventHelper.getActiveEvent(fragmentActivity));
                                accessHandler.setArguments(args);

                                // commitNow attaches the handler synchronously, so
                                // redirectToLoginPage on the next line runs on an attached
                                // fragment.
                                fragmentActivity.getSupportFragmentManager().beginTransaction().add(accessHandler, "access_handler").commitNow();
                            }
                            accessHandler.redirectToLoginPage(false,null, null, null);
                        }
                    }
                });
                break;
        }
    }

    /**
     * Updates the button to the checked-in look at once, then sends the check-in as a CHECKIN
     * share item and logs it.
     */
    private void checkinUser(StyledMaterialButton v) {
        if (data.getTableName() == null || data.getOid() == null || resources == null) {
            return;
        }

        v.setStyledBackgroundColor(R.color.session_detail_checkin_disabled);
        v.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(R.drawable.icon_checkin_active), null, null, null);

        int checkins = totalCheckins;
        // Pre-increment and store: a shown count of 12 becomes 13, and that count also picks the
        // plural form.
        totalCheckins = ++checkins;

        // The count itself selects the plural form, as in setupCheckinButton.
        v.setText(resources.getQuantityString(R.plurals.session_detail_checkins, checkins, checkins));
        v.setTextColor(resources.getColor(R.color.session_detail_checked_in_text));
        // Clearing the listener means this button cannot send a second check-in until it is set up
        // again.
        v.setOnClickListener(null);
        v.setContentDescription(null);

        SharedItem sharedItem = new SharedItem();
        sharedItem.setEntityTableName(data.getTableName());
        sharedItem.setEntityOid(data.getOid());
        sharedItem.setShareType(CompassItem.ShareType.CHECKIN);
        // The check-in itself is submitted through SocialSharingHandler using the session's table
        // name and oid.
        new SocialSharingHandler().share(sharedItem);

        AnalyticsEngine.logDetailPageMetrics(TrackedActionType.EVENT_CHECKED_IN, data.getTableName(), data.getOid());
    }

    /**
     * The index passed to bottomButtonClicked identifies the button: 0 note, 1 reminder, 2 add, 3
     * bookmark, 4 photo.
     */
    private void setupButtonBar() {

        setupButtonBarNote();
        setupButtonBarReminder();
        setupButtonBarAdd();
        setupButtonBarBookmark();
        setupButtonBarPhoto();
    }

    private void setupButtonBarNote() {

        // The note lookup runs on the thread pool; onPostExecute then applies the result on the
        // main thread.
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... voids) {
                // The lookup uses the literal table name "activities" together with this session's
                // oid, and any found note counts as having one.
                return CompassItem.NoteFactory.findWithEntityTableNameAndEntityOid("activities", data.getOid()) != null;
            }

            @Override
            protected void onPostExecute(Boolean hasNote) {
                // The holder field is read when the task finishes, so the result goes to whichever
                // holder was bound most recently.
                holder.noteButton.setCheckedState(hasNote);
                DetailButtonUtil.setDetailButtonText(holder.noteButton, DetailButtonUtil.DetailButtonType.NOTE);
                holder.noteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        SessionDetailMainCallback callback = data.getSessionDetailMainCallback();

                        if (callback != null) {
                            callback.bottomButtonClicked(0);
                        }
                    }
                });
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setupButtonBarReminder() {
        if (resources == null) {
            return;
        }

        // The checked state comes directly from the data's reminder flag.
        holder.reminderButton.setCheckedState(data.hasReminder());
        DetailButtonUtil.setDetailButtonText(holder.reminderButton, DetailButtonUtil.DetailButtonType.REMINDER);
        holder.reminderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SessionDetailMainCallback callback = data.getSessionDetailMainCallback();

                if (callback != null) {
                    callback.bottomButtonClicked(1);
                }
            }
        });
    }

    private void setupButtonBarAdd() {
        if (resources == null) {
            return;
        }

        AvailableAction availableAction = data.getAvailableScheduleAction();
        int capacityStatus = data.getCapacityStatus();

        // With no schedule action available, both the add button and its pending spinner are
        // hidden.
        if (availableAction == AvailableAction.NO_AVAILABLE_ACTION) {

            holder.addButton.setVisibility(View.GONE);
            holder.schedulingPendingSpinner.setVisibility(View.GONE);
            return;
        }

        // these capacity states show the pending spinner instead of the add button
        if (capacityStatus == 7 ||
                capacityStatus == 4) {
            holder.addButton.setVisibility(View.GONE);
            holder.schedulingPendingSpinner.setVisibility(View.VISIBLE);
            return;
        }

        holder.addButton.setVisibility(View.VISIBLE);
        holder.schedulingPendingSpinner.setVisibility(View.GONE);

        // The add button appears checked for any action other than ADD_TO_SCHEDULE.
        holder.addButton.setCheckedState(availableAction != AvailableAction.ADD_TO_SCHEDULE);
        DetailButtonUtil.setDetailButtonText(holder.addButton, DetailButtonUtil.DetailButtonType.ADD_SESSION);

        if (data.isScheduleButtonEnabled()) {

            holder.addButton.setClickable(true);

            holder.addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    SessionDetailMainCallback callback = data.getSessionDetailMainCallback();

                    if (callback != null) {
                        // The button stops taking taps only when a callback exists to handle this
                        // one, so a quick second tap is not sent; a later setup makes it clickable
                        // again.
                        v.setClickable(false);
                        callback.bottomButtonClicked(2);
                    }
                }
            });

        } else {
            // When scheduling is not enabled for the session, the button stays visible but does
            // not respond.
            holder.addButton.setClickable(false);
        }
    }

    private void setupButtonBarBookmark() {
        // The checked state mirrors the data's bookmark flag.
        holder.bookmarkButton.setCheckedState(data.isBookmarked());
        DetailButtonUtil.setDetailButtonText(holder.bookmarkButton, DetailButtonUtil.DetailButtonType.BOOKMARK);
        holder.bookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SessionDetailMainCallback callback = data.getSessionDetailMainCallback();

                if (callback != null) {
                    callback.bottomButtonClicked(3);
                }
            }
        });
    }

    private void setupButtonBarPhoto() {

        // The photo button is hidden when sharing is disabled or the user is blocked; otherwise it
        // forwards index 4.
        if (SocialSharingHandler.isSharingDisabledOrUserBlocked()) {
            holder.photoButton.setVisibility(View.GONE);
        } else {
            holder.photoButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    SessionDetailMainCallback callback = data.getSessionDetailMainCallback();

                    if (callback != null) {
                        callback.bottomButtonClicked(4);
                    }
                }
            });
        }
    }

    /**
     * Created lazily and reused for every check-in state lookup.
     */
    private MyScheduleHandler getScheduleHandler() {
        if (scheduleHandler == null) {
            scheduleHandler = new MyScheduleHandler();
        }
        return scheduleHandler;
    }

    /**
     * Strings and the child fragment manager are taken on the main thread now, before the
     * background task runs.
     */
    private void showCheckinDialog(StyledMaterialButton v) {
        final Fragment fragment = fragmentReference.get();
        if (resources != null && fragment != null) {
            final String checkinDialog = resources.getString(R.string.session_detail_check_in_modal_confirmation);
            final String checkIn = resources.getString(R.string.session_detail_check_in_modal_check_in);
            final String cancel = resources.getString(R.string.universal_cancel);
            final FragmentManager fragmentManager = fragment.getChildFragmentManager();
            new SaveSettingTask(checkinDialog, checkIn, cancel, v, fragmentManager).execute();
        }
    }

    /**
     * A non-static inner task, so onPostExecute can call getCheckinDialogOnClickListener on the
     * enclosing binder.
     */
    class SaveSettingTask extends AsyncTask<Void, Void, Void> {

        String checkinDialog;
        String checkin;
        String cancel;
        StyledMaterialButton button;
        FragmentManager fragmentManager;

        public SaveSettingTask(String checkinDialog, String checkin, String cancel, StyledMaterialButton checkinButton, FragmentManager fragmentManager) {

            this.checkinDialog = checkinDialog;
            this.checkin = checkin;
            this.cancel = cancel;
            this.button = checkinButton;
            this.fragmentManager = fragmentManager;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The flag is saved before the user answers, so cancelling still means later taps
            // check in without the dialog.
            AppSetting.saveSettingValueForName(Boolean.TRUE.toString(), "hasUserCheckedInToSessionOnce");
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // display checkin dialog
            final AlertDialogFragment dialogFragment = new AlertDialogFragment();
            dialogFragment.setArguments(null, checkinDialog, checkin, cancel);
            dialogFragment.setDelegate(getCheckinDialogOnClickListener(button));
            // Shown in the fragment manager captured when the button was tapped.
            dialogFragment.show(fragmentManager, "alertDialog");
        }
    }

    /**
     * Confirming checks the user in on the given button; cancelling only dismisses the dialog.
     */
    private AlertDialogFragment.DialogOnClickListener getCheckinDialogOnClickListener(final StyledMaterialButton checkinButton) {
        return new AlertDialogFragment.DialogOnClickListener() {
            @Override
            public void doPositiveClick(AlertDialogFragment dialog) {
                checkinUser(checkinButton);
            }

            @Override
            public void doNegativeClick(AlertDialogFragment dialog) {
                dialog.dismiss();
            }
        };
    }

    /**
     * Extras are requested only when the network is available; the result comes back through
     * finishedFetchingExtras.
     */
    private void fetchExtras() {
        if (data == null) {
            return;
        }

        if (NetworkAvailabilityCheck.isNetworkAvailable()) {
            // A new fetcher is created for each request with this binder as its callback.
            new SessionExtrasFetcher(this).fetchExtrasForOid(data.getOid());
        }
    }

    @Override
    public void finishedFetchingExtras(boolean successful, ArrayList<JSONObject> sessionExtras) {
        // A result that arrives before any holder exists is dropped.
        if (holder == null) {
            return;
        }

        if (sessionExtras == null || sessionExtras.size() < 1) {
            // Without extras, keep the last known average rating and reset the check-in count.
            setupRatings(averageRating);
            setupCheckinButton(0);
        } else {
            // Only the first element of the list is used.
            JSONObject extras = sessionExtras.get(0);

            // Ignore extras that belong to a different session.
            if (!data.getOid().equals(extras.optString("oid"))) {
                return;
            }

            // optDouble and optInt fall back to 0, so a response without "average_rating" shows a
            // 0 average and one without "checkin_count" shows zero check-ins.
            setupRatings((float) extras.optDouble("average_rating", 0));
            setupCheckinButton(extras.optInt("checkin_count", 0));
        }
    }

    /**
     * Opens the parent session by replacing the activity's container with a new
     * SessionDetailFragment for that oid. The new screen is tagged "centerFragment", the tag
     * showRatingLoginOptionDialog looks up.
     */
    private void launchParentSession(String oid) {
        final FragmentActivity fragmentActivity = getFragmentActivity();

        if (fragmentActivity == null) {
            return;
        }

        final FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
        final Fragment sessionFragment = new SessionDetailFragment();
        final Bundle args = new Bundle();
        args.putString("oid", oid);
        sessionFragment.setArguments(args);

        fragmentManager
                .beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(null)
                .replace(R.id.container, sessionFragment, "centerFragment")
                .commit();
    }

    /**
     * Returns null when the fragment has been collected or is not attached to an activity.
     */
    private FragmentActivity getFragmentActivity() {

        final Fragment fragment = fragmentReference.get();

        if (fragment == null) {
            return null;
        }

        return fragment.getActivity();
    }
}
