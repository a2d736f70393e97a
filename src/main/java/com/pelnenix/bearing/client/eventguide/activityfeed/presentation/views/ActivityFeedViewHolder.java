/*
 * A RecyclerView view holder that renders one activity-feed post card from a CommentValuesModel:
 * author name and avatar, elapsed time, caption, optional photo, like and comment counts, and a
 * "shared from" label. bindWidgets looks up the child views on first use, fills them from the
 * model's FeedItem, and attaches click handlers that open the author, a full-screen photo, the
 * shared-from content, the post detail or the post options menu. A like tap does three things: it
 * sends a like or unlike request, flips the FeedItem's like state and count locally at once, then
 * saves the item on a background thread and broadcasts it. When the request succeeds, its callback
 * reloads the item by oid, overwrites its likes from the response, saves it and broadcasts it
 * again. setValuesModel must be called before bindWidgets, and the host activity is held only
 * weakly.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.ActivityFeedPostOptionRequest;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.ActivityFeedPostOptionsRequestHandler;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.models.ParsedEntity;
import com.pelnenix.bearing.client.eventguide.controller.FeedActivity;
import com.pelnenix.bearing.client.eventguide.detail.SyncableAction;
import com.pelnenix.bearing.client.eventguide.gallery.FullScreenImageLoader;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.model.CommentValuesModel;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.navigation.access.NavigationHelper;
import com.pelnenix.bearing.client.socialsharing.handlers.SocialSharingHandler;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.bearing.net.httpclient.AsyncDispatchCallback;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpRequestDetails;
import com.pelnenix.bearing.net.httpclient.JsonHttpResult;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.date.DateUtility;
import com.pelnenix.view.FlatRectangularLoadableImageView;
import com.pelnenix.view.StyledCustomToggleButton;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class ActivityFeedViewHolder extends RecyclerView.ViewHolder {

    // Cards views
    public LinearLayout container;
    private ImageView attendeeAvatar;
    private TextView attendeeName;
    private TextView attendeeTime;
    public TextView postText;
    private TextView sharedFrom;
    public FlatRectangularLoadableImageView photo;
    public Button feedCommentButton;
    private StyledCustomToggleButton likeButton;
    public ImageView postOptionsMenu;

    // Data
    private CommentValuesModel valuesModel;
    /**
     * Held weakly, so getActivity returns null once the activity has been collected;
     * navigateToPostDetail checks for that before using it.
     */
    private final WeakReference<AppCompatActivity> activity;
    /**
     * The same item view given to the constructor; createWidgets searches it for the card's child
     * views.
     */
    private final View view;

    /**
     * No views are looked up here; that is deferred to the first bindWidgets call.
     */
    public ActivityFeedViewHolder(AppCompatActivity activity, View itemView) {
        super(itemView);
        this.activity = new WeakReference<AppCompatActivity>(activity);
        this.view = itemView;
    }

    public CommentValuesModel getValuesModel() {
        return valuesModel;
    }

    public void setValuesModel(CommentValuesModel model) {
        this.valuesModel = model;
    }

    /**
     * Called from bindWidgets while container is still null, so on a recycled holder the lookups
     * are normally not repeated. The photo starts hidden until bindWidgets decides whether there
     * is an image to show.
     */
    private void createWidgets() {
        View view = getView();
        container = view.findViewById(R.id.cc_social_feed_bottom_card);
        attendeeName = view.findViewById(R.id.cc_social_feed_attendee_name);
        attendeeAvatar = view.findViewById(R.id.cc_social_feed_attendee_thumbnail);
        attendeeTime = view.findViewById(R.id.cc_social_feed_time_elapsed);
        attendeeTime.setVisibility(View.VISIBLE);
        postText = view.findViewById(R.id.cc_social_feed_caption);
        sharedFrom = view.findViewById(R.id.cc_social_feed_shared_from_session);
        photo = view.findViewById(R.id.cc_social_feed_photo);
        if (photo != null) {
            photo.setVisibility(View.GONE);
        }
        feedCommentButton = view.findViewById(R.id.cc_social_feed_comment_button);

        if (feedCommentButton != null) {
            // getCompoundDrawables returns four slots (left, top, right, bottom), with null
            // wherever no drawable is set, hence the null check.
            for (Drawable cd: feedCommentButton.getCompoundDrawables()) {
                if (cd != null) {
                    // SRC_ATOP keeps each drawable's shape but paints it in the medium grey.
                    cd.setColorFilter(feedCommentButton.getResources().getColor(R.color.cc_medium_grey), PorterDuff.Mode.SRC_ATOP);
                }
            }
        }

        likeButton = view.findViewById(R.id.cc_social_feed_like_button);
        if (likeButton != null) {
            // Receives a colour resource id, not a resolved colour value.
            likeButton.setUncheckedColor(R.color.cc_medium_grey);
            likeButton.setVisibility(View.VISIBLE);
        }
        postOptionsMenu = view.findViewById(R.id.cc_social_feed_post_options_menu);
    }

    /**
     * Requires setValuesModel to have supplied a model whose FeedItem, and that item's object, are
     * non-null. Because holders are recycled, each bind sets every shown value again, and it sets
     * caption and photo visibility in both directions.
     */
    public void bindWidgets() {
        if (container == null) {
            createWidgets();
        }

        FeedItem item = valuesModel.getFeedItem();
        FeedItem.Actor actor = item.getActor();
        FeedItem.FeedItemObject obj = item.getObject();
        configureLikeButton(likeButton, item);
        loadPostOptionsMenu(postOptionsMenu, item);

        if (actor != null) {
            attendeeName.setText(actor.getDisplayName());

            // Signed-in users see the author's remote image, loaded without the memory cache and
            // with only the source data cached on disk. Everyone else sees the bundled round
            // placeholder.
            if (AuthenticationHelper.isAuthenticated()) {
                ImageLoader.loadImage(attendeeAvatar, actor.getRemoteImage(), new ImageLoader.Options() {{
                    skipMemoryCache = true;
                    diskCacheStrategy = DiskCacheStrategy.DATA;
                }});
            } else {
                attendeeAvatar.setImageResource(R.drawable.default_avatar_round);
            }
        }

        // widget stuff
        setEventPostContext();
        // Displays the time elapsed since the item's publish time, in the utility's smart format.
        attendeeTime.setText(DateUtility.getElapsedTimeInSmartFormat(item.getPublished()));

        // comment stuff
        updateCommentCount(feedCommentButton, obj.getCommentsTotalCount());

        // Display post to users, skip if we have an empty string.
        String postString = obj.getContent();
        // Trimming before the emptiness test hides captions that are only whitespace;
        // TextUtils.isEmpty also treats null as empty.
        if (postString != null) {
            postString = postString.trim();
        }
        if (TextUtils.isEmpty(postString)) {
            postText.setVisibility(View.GONE);
        } else {
            postText.setVisibility(View.VISIBLE);
            postText.setText(postString);
        }

        // Prefers the low-res thumbnail, falls back to the full remote image, and otherwise uses
        // an empty string, which hides the photo. Example: thumbnail empty and remote image
        // "b.jpg" loads "b.jpg".
        String imageUrl = !TextUtils.isEmpty(obj.getThumbLowRes()) ? obj.getThumbLowRes() :
                (!TextUtils.isEmpty(obj.getRemoteImage()) ? obj.getRemoteImage() : "");

        if (TextUtils.isEmpty(imageUrl)) {
            photo.setVisibility(View.GONE);
        } else {
            // The image is centre-cropped, shows the pre_load placeholder while loading, and
            // cross-fades in.
            ImageLoader.loadImage(photo, imageUrl, new ImageLoader.Options() {{
                centerCrop = true;
                placeHolderId = R.drawable.pre_load;
                crossFade = true;
            }});
            photo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds the card's tap targets and builds the "shared from" label, doing nothing when the item
     * or its object is missing.
     */
    private void setEventPostContext() {
        FeedItem item = valuesModel.getFeedItem();
        if (item != null && item.getObject() != null) {
            // bind photo click for full screen photo
            if (!TextUtils.isEmpty(item.getObject().getThumbLowRes())) {
                // A photo click is bound only when a low-res thumbnail exists.
                bindPhotoClick(photo);
            }

            // bind what the post was shared from; a recycled card drops the last post's label
            bindSharedFromClick(sharedFrom);
            // The label is cleared before the early returns below. A post with no target, or with
            // no resolvable name, therefore shows an empty label.
            sharedFrom.setText(null);

            bindAttendeeClick(attendeeName);
            bindAttendeeClick(attendeeAvatar);
            attendeeName.setEnabled(true);
            attendeeAvatar.setEnabled(true);

            likeButton.setVisibility(View.VISIBLE);
            // The comment button appears only for items marked commentable.
            if (item.isCommentable()) {
                feedCommentButton.setVisibility(View.VISIBLE);
            } else {
                feedCommentButton.setVisibility(View.GONE);
            }
            FeedItem.Target target = item.getTarget();
            if (target == null) {
                return;
            }
            String typePlural = target.getObjectType();
            String oid = target.getOid();
            // The display name comes from the target's type and oid. If that name is null or
            // equals the localised "unknown" string, the active event's name is used instead.
            String name = new ParsedEntity(typePlural, oid).getName();
            Event activeEvent = ActiveEventHelper.getActiveEvent(getActivity());
            if (name == null || getActivity().getString(R.string.unknown).equals(name)) {
                name = activeEvent != null ? activeEvent.getName() : null;
            }
            //Finally if we still have no name... then lets not bother displaying anything.
            if (TextUtils.isEmpty(name)) {
                return;
            }
            String prefix = getActivity().getString(R.string.activity_feed_shared_from);
            // The text is the prefix, a space, then the name. The colour span starts at
            // prefix.length(), so it covers the space and the name. Example: a prefix of "Shared
            // from" has length 11, and with the name "Keynote" the text has length 19, so the span
            // covers characters 11 to 19, which are " Keynote".
            SpannableStringBuilder builder = new SpannableStringBuilder(prefix + " " + name);
            ForegroundColorSpan fcs = new ForegroundColorSpan(getActivity().getResources().getColor(R.color.subtitle_link));
            builder.setSpan(fcs, prefix.length(), builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sharedFrom.setText(builder);
        }
    }

    /**
     * The item is read from valuesModel when the tap happens, not when the listener is bound. A
     * target type with no TableNameProvider opens the post detail without scrolling; a known type
     * opens that content's detail screen.
     */
    private void bindSharedFromClick(View sharedFromView) {
        sharedFromView.setOnClickListener(view -> {
            FeedItem item = valuesModel.getFeedItem();
            if (item == null) {
                return;
            }
            FeedItem.Target target = item.getTarget();
            if (target == null) {
                return;
            }
            String typePlural = target.getObjectType();
            String oid = target.getOid();
            CompassItem.TableNameProvider tableNameProvider = CompassItem.TableNameProvider.providerFor(typePlural);
            if (tableNameProvider == null) {
                navigateToPostDetail(item, false);
            } else {
                navigateToContentDetail(tableNameProvider, oid);
            }
        });
    }

    /**
     * Reads the current model's item when tapped, so a recycled holder opens the author it now
     * shows.
     */
    private void bindAttendeeClick(View avatar) {
        avatar.setOnClickListener(view -> {
            navigateToAttendee(valuesModel.getFeedItem(), getActivity());
        });
    }

    /**
     * Enables the view and opens the full-screen viewer for the item in the model at tap time.
     */
    private void bindPhotoClick(View photo) {
        photo.setEnabled(true);
        photo.setOnClickListener(view -> {
            navigateToPhoto(valuesModel.getFeedItem(), getActivity());
        });
    }

    /**
     * Sends a local broadcast, limited to this app's process. Receivers must match the action
     * string and the "changedFeedItemLike" extra name exactly.
     */
    private static void broadcastFeedItemForLikeResult(FeedItem feedItem) {
        Intent intent = new Intent("com.pelnenix.activityfeed.feedItemLikeChanged");
        intent.putExtra("changedFeedItemLike", feedItem);
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
    }

    /**
     * A tap does nothing without a selected event. A signed-out user in a FragmentActivity is
     * passed to the fragment tagged "access_handler" with the LIKE action instead of liking.
     * Otherwise a DELETE is sent if the user already likes the post, or a POST if not, to the same
     * likes URL with the object's JSON body. The request is retryable under the event oid and
     * handled by LikeAsyncDispatchCallback.
     */
    private void bindLike(View likeButton) {
        likeButton.setOnClickListener(v -> {
            final String eventOid = Event.getSelectedEventOid();
            if (TextUtils.isEmpty(eventOid)) {
                return;
            }
            if (!AuthenticationHelper.isAuthenticated() && v.getContext() instanceof FragmentActivity) {
                AccessHandler accessHandler = (AccessHandler) (((FragmentActivity) v.getContext()).getSupportFragmentManager().findFragmentByTag("access_handler"));
                accessHandler.handleAccess(SyncableAction.LIKE, null, null);
                return;
            }
            final FeedItem item = valuesModel.getFeedItem();
            if (item == null) {
                return;
            }
            FeedItem.FeedItemObject obj = item.getObject();
            if (obj != null) {
                String likeUrl = obj.getLikesUrl();
                CompassHttpClient httpClient = CompassHttpClient.getInstance();
                (obj.getLikesIncludesYou() ?
                        httpClient.delete(likeUrl, null, obj.getJSONBody()) :
                        httpClient.post(likeUrl, null, obj.getJSONBody()))
                        .retryable(eventOid).dispatch(LikeAsyncDispatchCallback.class);

                // quick 'optimistic' update of the like's i.e. like count +/- one and flip the boolean
                if (obj.getLikesIncludesYou()) {
                    // Both branches read the like flag before it is flipped below, so the count
                    // must be updated first. Example: liked with 5 likes gives a count of 4, and
                    // the flag then becomes false.
                    item.setLikesCount(obj.getLikesTotalCount() - 1);
                } else {
                    item.setLikesCount(obj.getLikesTotalCount() + 1);
                }
                item.setLikesIncludesYou(!obj.getLikesIncludesYou());
            }
            // We have done an optimistic like / unlike update
            new SaveTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item);
        });
    }

    public void updateCommentCount(Button feedCommentButton, int count) {
        // getQuantityString picks the plural form for count and also inserts count into the text.
        feedCommentButton.setText(getActivity().getResources().getQuantityString(R.plurals.event_post_comment_count, count, count));
    }

    /**
     * A liked post gets the active heart, the section-header colour and the checked state;
     * anything else gets the inactive heart in grey. The like click listener is bound again on
     * every call.
     */
    private void configureLikeButton(StyledCustomToggleButton likeButton, FeedItem item) {
        FeedItem.FeedItemObject obj = item.getObject();
        // An item with no object shows a count of zero.
        updateLikeCount(likeButton, obj != null ? obj.getLikesTotalCount() : 0);
        Resources res = likeButton.getResources();
        if (obj != null && obj.getLikesIncludesYou()) {
            likeButton.setTextColor(res.getColor(R.color.list_section_header_base));
            likeButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.heart_active, 0, 0, 0);
            likeButton.setCheckedState(true);
        } else {
            likeButton.setTextColor(res.getColor(R.color.cc_medium_grey));
            likeButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.heart_inactive, 0, 0, 0);
            likeButton.setCheckedState(false);
        }
        bindLike(likeButton);
    }

    private void updateLikeCount(StyledCustomToggleButton likeButton, int count) {
        // A count of zero or less shows the plain "like" label instead of a number.
        likeButton.setText(count <= 0 ? getActivity().getResources().getString(R.string.activity_feed_feed_like) :
                getActivity().getResources().getQuantityString(R.plurals.event_post_like_count, count, count));
    }

    /**
     * The analytics context depends on the host activity type and stays null for any other
     * activity. The request uses the "typePost" type and the item captured at bind time, not read
     * from the model at tap time.
     */
    private void loadPostOptionsMenu(ImageView optionsMenu, FeedItem item) {
        optionsMenu.setVisibility(View.VISIBLE);
        optionsMenu.setOnClickListener(view -> {
            TrackedParameterContext context = null;
            if (getActivity() instanceof FeedActivity) {
                context = TrackedParameterContext.ACTION_CONTEXT_POST_OPTIONS_MENU;
            } else if (getActivity() instanceof CommentListActivity) {
                context = TrackedParameterContext.ACTION_CONTEXT_POST_DETAIL_OPTIONS_MENU;
            }

            ActivityFeedPostOptionRequest optionsRequest = new ActivityFeedPostOptionRequest(
                    item.getOid(), "typePost", item, context);

            ActivityFeedPostOptionsRequestHandler optionsRequestHandler = new ActivityFeedPostOptionsRequestHandler();
            optionsRequestHandler.executeRequest(optionsRequest);
        });
    }

    public AppCompatActivity getActivity() {
        return activity.get();
    }

    public View getView() {
        return view;
    }

    /**
     * A tap on the whole card opens the post detail, while a tap on the comment button opens it
     * scrolled to the comments. This needs feedCommentButton, so call it after bindWidgets has
     * looked up the widgets.
     */
    public void setCommentsNavigatable(FeedItem item) {
        itemView.setOnClickListener(getCommentClickListener(item, false));
        feedCommentButton.setOnClickListener(getCommentClickListener(item, true));
    }

    private View.OnClickListener getCommentClickListener(FeedItem item, boolean triggerScrollToComments) {
        return view -> {
            navigateToPostDetail(item, triggerScrollToComments);
        };
    }

    /**
     * Builds the comment-post base URL with "/{feedItemId}/comments" appended.
     */
    public Uri getCommentPostUrl(String feedItemId) {
        CompassUriBuilder uriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_SOCIAL_FEED_COMMENT_POST);
        uriBuilder.appendPath(feedItemId);
        uriBuilder.appendPath("comments");
        return uriBuilder.build();
    }

    /**
     * Nothing opens if SocialSharingHandler finds no nx URL for the plural type name and oid.
     */
    public void navigateToContentDetail(CompassItem.TableNameProvider tableNameProvider, String oid) {
        String nxUrl = SocialSharingHandler.getNxUrlForContext(tableNameProvider.getPluralForm(), oid);
        if (nxUrl != null) {
            Intent intent = new IntentBuilder()
                    .buildBaseActivityIntentFromNxUrl(getActivity(), nxUrl);
            getActivity().startActivity(intent);
        }
    }

    /**
     * Does nothing if the item has no object or the activity is gone. It opens the comment list
     * through an nx URL and passes the item, its oid, the comment-create URL and the scroll flag
     * as extras.
     */
    public void navigateToPostDetail(FeedItem item, boolean shouldScrollToComments) {
        FeedItem.FeedItemObject obj = item.getObject();
        if (obj == null || getActivity() == null) {
            return;
        }
        FragmentActivity activity = getActivity();
        CompassUriBuilder uriBuilder = new CompassUriBuilder("nx://commentList");
        Intent commentActivity = new IntentBuilder().buildBaseActivityIntentFromNxUrl(activity, uriBuilder.toString());
        commentActivity.putExtra("table_name", "feed_items").putExtra("feed_item_oid", obj.getOid())
                .putExtra("comment_create_url", getCommentPostUrl(obj.getOid()).toString())
                .putExtra("feed_item", item)
                .putExtra("autoScrollToComments", shouldScrollToComments);
        // photo_url is added only when the object has a non-empty remote image.
        if (item.getObject() != null && !TextUtils.isEmpty(item.getObject().getRemoteImage())) {
            commentActivity.putExtra("photo_url", item.getObject().getRemoteImage());
        }
        // The result comes back to the host activity's onActivityResult with request code 4632.
        activity.startActivityForResult(commentActivity, 4632);
    }

    /**
     * Navigates only when the actor exists and the context is a FragmentActivity.
     */
    public void navigateToAttendee(FeedItem item, Context context) {
        FeedItem.Actor actor = item.getActor();
        if (actor == null) {
            return;
        }
        final String id = actor.getIdent();

        if (context instanceof FragmentActivity) {
            NavigationHelper.navigateToAttendee(id, context);
        }
    }

    /**
     * The asset path is the part of the remote image URL that starts at the first match of the
     * selected event oid. Example: URL "a/E7/b.jpg" with oid "E7" gives "E7/b.jpg". The path stays
     * empty when no event is selected, or when the oid is missing from the URL or found only at
     * index 0.
     */
    public void navigateToPhoto(FeedItem item, Context context) {
        FeedItem.FeedItemObject obj = item.getObject();
        if (obj == null) {
            return;
        }
        String assetUrl = obj.getRemoteImage();
        final String eventOid = Event.getSelectedEventOid();
        String assetPath = "";
        if (!TextUtils.isEmpty(eventOid)) {
            int idx = assetUrl.indexOf(eventOid);
            if (idx > 0) {
                assetPath = assetUrl.substring(idx);
            }
        }
        FullScreenImageLoader imageLoader = new FullScreenImageLoader(context);
        Asset asset = new Asset();
        asset.setAssetType("IMAGE_USER");
        asset.setAssetPath(assetPath);
        asset.setAssetUrl(assetUrl);
        imageLoader.addAsset(asset);
        imageLoader.show(asset);
    }

    /**
     * Accepts exactly one item. Any other count cancels the task and returns null, and a cancelled
     * AsyncTask calls onCancelled instead of onPostExecute.
     */
    public static class SaveTask extends AsyncTask<FeedItem, Void, FeedItem> {
        @Override
        protected FeedItem doInBackground(FeedItem... params) {
            if (params.length != 1) {
                cancel(true);
                return null;
            }

            // save runs here on the background thread, so the broadcast in onPostExecute comes
            // only after the write.
            FeedItem item = params[0];
            item.save();
            return item;
        }

        @Override
        protected void onPostExecute(FeedItem feedItem) {
            super.onPostExecute(feedItem);
            if (feedItem != null) {
                broadcastFeedItemForLikeResult(feedItem);
            }
        }
    }

    /**
     * Runs after the like request completes. It uses the "oid" in the request's context JSON to
     * reload the stored item, then replaces its likes with the response's "likes" object, so the
     * server's counts override the optimistic ones.
     */
    public static class LikeAsyncDispatchCallback extends AsyncDispatchCallback {

        @Override
        public void onBackgroundComplete(HttpRequestDetails httpRequestDetails, JsonHttpResult jsonHttpResult) {
            JSONObject context = httpRequestDetails.context();
            if (context != null) {
                FeedItem item = FeedItem.findFirstByOid(context.optString("oid"));
                if (item != null) {
                    item.setLikes(jsonHttpResult.json.optJSONObject("likes"));
                    item.save();
                    broadcastFeedItemForLikeResult(item);
                }
            }
        }

        /**
         * Does nothing, so after a failed request the item keeps the optimistic state that was
         * saved earlier.
         */
        @Override
        public void onBackgroundError(HttpRequestDetails req, ErrorHttpResult error) {
        }
    }

}
