/*
 * Shows one activity feed post with its comments, lets the user page in older comments and post
 * new ones, and returns the possibly updated feed item to the caller. Each start re-inflates the
 * comments layout into a loading frame and binds the post header from the CommentValuesModel built
 * from the launching intent. If the post is commentable, a background task fetches the newest page
 * through CommentListModel, whose next link then drives "view previous" loads that are prepended
 * while keeping the scroll position. SubmitCommentTask sends the typed text as a signed JSON POST,
 * appends the created comment and raises the post's comment count. A local broadcast receiver,
 * registered in onStart and unregistered in onStop, copies like, flag and delete changes made
 * elsewhere onto the shown post or its comments, while an access handler fragment added on resume
 * can redirect the user away from commenting.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Pair;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.analytics.CCAnalyticsExtentions;
import com.pelnenix.bearing.analytics.facts.CCUserActionFact;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.activityfeed.domain.ShareLogic;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.models.CommentListModel;
import com.pelnenix.bearing.client.eventguide.controller.ScreenLocker;
import com.pelnenix.bearing.client.eventguide.detail.SyncableAction;
import com.pelnenix.bearing.client.eventguide.dialog.SimpleAlertDialogBuilder;
import com.pelnenix.bearing.client.eventguide.dialog.ThemedProgressDialogFragment;
import com.pelnenix.bearing.client.eventguide.model.CommentValuesModel;
import com.pelnenix.bearing.client.eventguide.model.ShareComment;
import com.pelnenix.bearing.client.global.controller.BaseGameActivity;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.navigation.NavigationAccessController;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpResult;
import com.pelnenix.bearing.net.httpclient.JsonHttpResult;
import com.pelnenix.bearing.widget.BaseToolbarActivity;
import com.pelnenix.exception.CommentServerException;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.util.analytics.TrackedParameterValue;
import com.pelnenix.view.StyledMaterialButton;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The content view is the full-screen loading layout from specifyContentViewId; the comments
 * layout is inflated into its content frame by setContent, and the spinner and that frame are
 * toggled by showLoadingIndicator and showContent.
 */
public class CommentListActivity extends BaseToolbarActivity {

    private static final String TAG = CommentListActivity.class.getSimpleName();

    /**
     * Rebuilt in initViews on every start; the tasks capture it, and onBackPressed treats a
     * non-null holder as the sign that the views were bound.
     */
    private ViewHolder viewHolder;
    /**
     * Root view, looked up lazily by getView and handed to the header view holder.
     */
    private View view;
    private CommentListAdapter commentAdapter;
    /**
     * Paging state shared by both fetch tasks: the next-page link that "view previous" follows and
     * the last hub error, which the first-page task reads to detect being offline.
     */
    private CommentListModel listModel;

    private ProgressBar loadingIndicator;
    private FrameLayout content;

    /**
     * Built from the launching intent; its feed item is the object whose likes, flags, removal and
     * comment count this screen changes and hands back in the result intent.
     */
    private CommentValuesModel valuesModel;

    /**
     * Created once and reused, so stop and start only unregister and register the same receiver
     * object.
     */
    private BroadcastReceiver receiver;
    /**
     * Non-null only while a submit is in flight: SubmitCommentTask creates it in onPreExecute and
     * dismisses and nulls it in onPostExecute, so a second submit doesn't stack a second dialog.
     */
    private ThemedProgressDialogFragment progressDialogFragment;
    /**
     * Headless fragment tagged "access_handler"; null until onResume finds or adds it, and while
     * it is null every access check lets the user proceed.
     */
    private AccessHandler accessHandler;
    /**
     * The saved state from onCreate, kept so every onResume can choose between looking up the
     * access handler and adding a new one; it is also passed to the page view metric.
     */
    private Bundle bundle;
    /**
     * From the intent extra of the same name, false when absent; when true the first fetch scrolls
     * to the last comment once it has loaded.
     */
    private boolean autoScrollToComments;

    public CommentListActivity() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showUpButton();
        // Kept because restoreAccessHandlerReference runs on each resume, long after onCreate, and
        // needs to know whether the activity was recreated.
        bundle = savedInstanceState;

        if(getIntent() != null) {
            valuesModel = new CommentValuesModel(this.getIntent());
            // The feed item and the scroll flag both come from extras on the intent that opened
            // this screen.
            autoScrollToComments = getIntent().getBooleanExtra("autoScrollToComments", false);
        }

        listModel = new CommentListModel();

        this.setTitle(getString(R.string.universal_post));

        // Both views belong to the full_screen_loading layout, so they exist before any comments
        // layout is inflated into the content frame.
        loadingIndicator = findViewById(R.id.view_full_screen_loading_progressbar);
        content = findViewById(R.id.view_full_screen_loading_content);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Views are rebuilt on every start rather than once in onCreate, so coming back from
        // another screen re-inflates the layout, makes a new adapter and fetches the first page
        // again.
        initViews();
        initCommentEntry();
        // Logged on every start, so a return to this screen counts as another page view.
        logMetricPageViewed();
        // The offline check only shows content and, for commentable posts, the banner and a
        // disabled field; the fetch started by initCommentEntry still runs.
        if(!NetworkAvailabilityCheck.isNetworkAvailable()) {
            showOfflineMessage();
        }
        // Registered after the views exist, since the receiver reads the header holder and the
        // adapter that initViews just created.
        registerBroadcastReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume; the tag lookup inside keeps a later resume from adding a second
        // access handler fragment.
        restoreAccessHandlerReference(bundle);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // While stopped no local broadcasts reach this screen; onStart registers the same receiver
        // again.
        unregisterBroadcastReceiver();
    }

    private void initViews() {
        // The spinner stays up until the first fetch ends, or is replaced at once when the post
        // isn't commentable.
        showLoadingIndicator();
        setContent(R.layout.activity_comments);

        // bindList must find the ListView before initCommentList gives it a header and adapter,
        // and bindHeader then fills the comment entry views that initCommentEntry uses right
        // after.
        viewHolder = new ViewHolder(this);
        viewHolder.bindList();
        initCommentList();
        viewHolder.bindHeader();
    }

    private void initCommentEntry() {
        // A post that can't be commented on gets no fetch: its entry area is hidden and the
        // content shown straight away.
        if(valuesModel.getFeedItem().isCommentable()) {
            viewHolder.bindCommentEntry();
            // The task shows the content only when the comments arrive or an error is handled, so
            // the spinner covers the load.
            new FetchMostRecentCommentsTask(this, autoScrollToComments).execute();
        }
        else {
            viewHolder.hideCommentEntry();
            showContent();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share action is inflated only for a post with an actor whose ident ShareLogic allows
        // to share; otherwise the menu has no share item and onOptionsItemSelected can't receive
        // it.
        if (valuesModel.getFeedItem() != null && valuesModel.getFeedItem().getActor() != null
                && ShareLogic.canSharePost(valuesModel.getFeedItem().getActor().getIdent())) {
            getMenuInflater().inflate(R.menu.comment_list_activity, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                onBackPressed();
                return true;
            case R.id.action_share:
                onShareClicked(TrackedParameterContext.ACTION_CONTEXT_POST_DETAIL);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The feed item is added only once views are bound; the same result code is set when the
        // post is deleted, so the caller gets back the item carrying any like, flag, comment count
        // or removal changes made here.
        Intent returnIntent = new Intent();
        if(viewHolder != null) {
            returnIntent.putExtra("feed_item",getValuesModel().getFeedItem());
        }
        setResult(4632, returnIntent);
        finish();
    }

    /**
     * Emptying the frame first keeps repeated starts from stacking layouts; inflating with the
     * frame as parent but without attaching keeps the layout's own params.
     */
    public void setContent(int res) {
        if (content.getChildCount() > 0) {
            content.removeAllViews();
        }

        content.addView(getLayoutInflater().inflate(res, content, false));
    }

    public void showLoadingIndicator() {
        content.setVisibility(View.GONE);
        loadingIndicator.setVisibility(View.VISIBLE);
    }

    public void showContent() {
        loadingIndicator.setVisibility(View.GONE);
        content.setVisibility(View.VISIBLE);
    }

    /**
     * Click handler for the "view previous" row, given that row's view; a visible spinner acts as
     * a guard, so taps while a page is loading start no second task.
     */
    public void viewPrevious(View view) {
        ProgressBar progress = view.findViewById(R.id.social_post_loading_progressbar);
        TextView text = view.findViewById(R.id.social_post_view_previous_text);
        if(progress.getVisibility() != View.VISIBLE) {
            text.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
            // Without a next link no task starts; the task itself reads that link when it is
            // constructed.
            if(listModel.hasNext()) new ViewPreviousCommentsTask(this).execute();
        }
    }

    public View getView() {
        // Looked up once and cached, since the header holder and its widgets rely on it.
        if (view == null) {
            view = findViewById(android.R.id.content).getRootView();
        }

        return view;
    }

    protected void initCommentList() {
        // A fresh adapter each start means comments are listed from scratch and refetched.
        commentAdapter = new CommentListAdapter(this);

        ListView listView = viewHolder.commentList;
        // The header is a list row of its own, so ListView positions and getCount include it,
        // which the scroll and reposition code in ViewHolder works with.
        listView.addHeaderView(getLayoutInflater().inflate(R.layout.list_comment_header, null, false));
        listView.setHeaderDividersEnabled(false);
        listView.setAdapter(commentAdapter);
    }


    private void registerBroadcastReceiver() {
        // The anonymous receiver is built on the first start only and kept for later ones.
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // A broadcast without an action matches none of the cases and is dropped.
                    if (TextUtils.isEmpty(action)) {
                        return;
                    }

                    switch (action) {
                        case "com.pelnenix.activityfeed.feedItemLikeChanged":
                            // The instanceof test also rejects a missing extra, since null is not
                            // an instance of anything.
                            if(intent.getParcelableExtra("changedFeedItemLike") instanceof FeedItem) {
                                FeedItem changedFeedItem =
                                        intent.getParcelableExtra("changedFeedItemLike");

                                // Only applies to the post on screen, matched by oid. A like
                                // change copies the likes onto the shown item, the one that
                                // onBackPressed returns, keeping the rest of its state.
                                FeedItem shownFeedItem =
                                        viewHolder.activityFeedViewHolder.getValuesModel().getFeedItem();
                                if(shownFeedItem.getOid().equals(changedFeedItem.getOid())){
                                    shownFeedItem.setLikesCount(changedFeedItem.getObject().getLikesTotalCount());
                                    shownFeedItem.setLikesIncludesYou(changedFeedItem.getObject().getLikesIncludesYou());
                                    viewHolder.activityFeedViewHolder.bindWidgets();
                                }
                            }
                            break;
                        case "com.pelnenix.activityfeed.feedItemFlagChanged":
                            if(intent.getParcelableExtra("changedFeedItemFlag") instanceof FeedItem){
                                FeedItem changedFeedItem =
                                        intent.getParcelableExtra("changedFeedItemFlag");

                                FeedItem originalFeedItem =
                                        viewHolder.activityFeedViewHolder
                                                .getValuesModel().getFeedItem();

                                // Only the "flagged by you" state is copied; every other field of
                                // the shown item stays as it is.
                                if(originalFeedItem.getOid().equals(changedFeedItem.getOid())){
                                    originalFeedItem.setFlagIncludesYou(
                                            changedFeedItem.getFlagIncludesYou());
                                    viewHolder.activityFeedViewHolder.bindWidgets();
                                }
                            }
                            break;
                        case "com.pelnenix.activityfeed.shareCommentFlagChanged":
                            if(intent.getParcelableExtra("changedShareComment") instanceof ShareComment){
                                ShareComment changedShareComment =
                                        intent.getParcelableExtra("changedShareComment");

                                // Scans the adapter for the first comment with the same non-empty
                                // oid; at most one comment is updated and the list redrawn.
                                if(commentAdapter != null) {
                                    for (int i = 0; i < commentAdapter.getCount(); i++) {
                                        ShareComment localComment = (ShareComment) commentAdapter.getItem(i);
                                        if (!TextUtils.isEmpty(localComment.getOid()) && localComment
                                                .getOid().equals(
                                                        changedShareComment.getOid())) {
                                            localComment.setFlagIncludesYou(changedShareComment.getFlagIncludesYou());
                                            commentAdapter.notifyDataSetChanged();
                                            break;
                                        }
                                    }
                                }
                            }
                            break;
                        case "com.pelnenix.activityfeed.feedItemDeleted":
                            if(intent.getParcelableExtra("changedFeedItemDeleted") instanceof FeedItem){
                                FeedItem changedFeedItem =
                                        intent.getParcelableExtra("changedFeedItemDeleted");

                                FeedItem current = viewHolder.activityFeedViewHolder.getValuesModel().getFeedItem();
                                // The deleted post is the one on screen: it is marked removed,
                                // handed back with the same result code as a back press, and the
                                // screen closes.
                                if(current.getOid().equals(changedFeedItem.getOid())) {
                                    Intent returnIntent = new Intent();
                                    if(viewHolder != null) {
                                        getValuesModel().getFeedItem().setRemoved(true);
                                        returnIntent.putExtra("feed_item", getValuesModel().getFeedItem());
                                        viewHolder.getActivity().setResult(4632, returnIntent);
                                    }
                                    CommentListActivity.this.finish();
                                }
                            }
                            break;
                    }
                }
            };
        }

        // The filter is rebuilt on every start, and its four actions have to match the cases
        // handled in onReceive.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelnenix.activityfeed.feedItemLikeChanged");
        filter.addAction("com.pelnenix.activityfeed.feedItemFlagChanged");
        filter.addAction("com.pelnenix.activityfeed.shareCommentFlagChanged");
        filter.addAction("com.pelnenix.activityfeed.feedItemDeleted");

        // LocalBroadcastManager delivers only broadcasts sent inside this app's process.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    private void unregisterBroadcastReceiver() {
        if (receiver != null) {
            // The receiver reference is kept after unregistering so onStart can register the same
            // object again.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        }
    }

    @Override
    protected int specifyContentViewId() {
        // Called by the base toolbar activity for the content view; the real comments layout is
        // added later into this layout's content frame.
        return R.layout.full_screen_loading;
    }

    /**
     * Static, so the tasks can hold it without an implicit outer reference; the activity itself is
     * held weakly and getActivity returns null once it is gone.
     */
    public static class ViewHolder {
        private StyledMaterialButton commentButton;
        private ListView commentList;
        private EditText commentText; //need to keep this reference for the textview listener
        private LinearLayout commentArea;
        /**
         * Read only by SubmitCommentTask to decide whether to show the progress dialog; true by
         * default.
         */
        public boolean spinnersEnabled = true;
        private WeakReference<CommentListActivity> activity;
        /**
         * Given the activity's values model, so the header and the feed item returned on back are
         * the same object and the receiver's changes reach both.
         */
        private ActivityFeedViewHolder activityFeedViewHolder;

        public ViewHolder(CommentListActivity activity) {
            this.activity = new WeakReference<>(activity);
            // getView returns the window's root view, so the header holder finds its widgets
            // anywhere in the window.
            activityFeedViewHolder = new ActivityFeedViewHolder(activity, activity.getView());
            activityFeedViewHolder.setValuesModel(activity.getValuesModel());
        }

        public void bindList() {
            // The list is the android.R.id.list view from the activity_comments layout inflated by
            // setContent.
            commentList = getActivity().findViewById(android.R.id.list);
        }

        public void bindHeader() {
            activityFeedViewHolder.bindWidgets();
            commentArea = getActivity().findViewById(R.id.comment_area);
            commentButton = getActivity().findViewById(R.id.comment_submit_button);
            commentText = getActivity().findViewById(R.id.comment_text);
        }

        /**
         * Needs bindHeader to have run, since it uses the text field and submit button that
         * bindHeader looks up.
         */
        public void bindCommentEntry() {
            configureCommentText();
            commentButton.setOnClickListener(getActivity().getSubmitCommentListener());
        }

        public void hideCommentEntry() {
            // Hides the whole entry area; the offline path uses disableCommentEntry instead, which
            // keeps the field visible.
            commentArea.setVisibility(View.GONE);
        }

        public void disableCommentEntry() {
            // Only the field is disabled; the submit button keeps its own state, which is off
            // while the field is empty.
            commentText.setEnabled(false);
        }

        public void configureCommentText() {
            // Sets the starting button state by the same rule the watcher applies: enabled only
            // with at least one character.
            if(commentText.getText() != null && commentText.getText().toString().length() > 0) {
                commentButton.setEnabled(true);
            }
            else {
                commentButton.setEnabled(false);
            }

            // Scrolling on every focus change brings the latest comments into view next to the
            // field when the keyboard opens.
            commentText.setOnFocusChangeListener((view, hasFocus) -> {
                scrollToBottom();

                //Drops focus when the access check redirects the user
                if(hasFocus && getActivity().actionRedirected(SyncableAction.ACTIVITY_FEED)) view.clearFocus();
            });

            // One watcher is added per field, because the field is re-inflated on each start and
            // this method runs once per start.
            commentText.addTextChangedListener(new TextWatcher() {
                // not used
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start,
                                          int before, int count) {
                    // Length alone decides: typing "a" enables the button, deleting it disables
                    // it, and a field holding only spaces still enables it.
                    if(charSequence != null && charSequence.length() > 0) {
                        commentButton.setEnabled(true);
                    }
                    else {
                        commentButton.setEnabled(false);
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    //Clears the entered text when the access check redirects the user; the cleared
                    //field comes back here empty and is left alone
                    if(editable.length() > 0 && getActivity().actionRedirected(SyncableAction.ACTIVITY_FEED)) {
                        commentText.setText("");
                        commentText.clearFocus();
                    }
                }
            });
        }

        private void showViewPrevious() {
            CommentListActivity activity = getActivity();
            if(activity != null) {
                activity.commentAdapter.showViewPrevious();
            }
        }

        /**
         * Prepends an older page while keeping the visible rows still. Example: first visible
         * position 5, top row at -20 px and 3 comments loaded gives index 5 + 3 - 1 = 7 and offset
         * -20; with an empty page the index stays 5.
         */
        private void loadCommentsAtPosition(ArrayList<ShareComment> comments) {
            CommentListActivity activity = getActivity();
            if(activity != null) {
                int index = comments.size() > 0 ? commentList.getFirstVisiblePosition() + comments.size() - 1 : commentList.getFirstVisiblePosition();
                View v = commentList.getChildAt(0);
                int offset = (v == null) ? 0 : v.getTop();
                activity.commentAdapter.prependComments(comments);
                // Index and offset are captured before the prepend and applied after 100 ms from
                // the list's queue, once the prepend has been handed to the adapter.
                commentList.postDelayed(() -> {
                    commentList.setSelectionFromTop(index, offset);
                }, 100);
            }
        }

        /**
         * The first page goes onto the new, empty adapter, so prepending equals a plain load
         * there.
         */
        private void loadComments(ArrayList<ShareComment> comments) {
            CommentListActivity activity = getActivity();

            if(activity != null) {
                activity.commentAdapter.prependComments(comments);
            }
        }

        public CommentListActivity getActivity() {
            return activity.get();
        }

        private void scrollToBottom(){
            scrollToBottom(0);
        }

        private void scrollToBottom(long scrollDelay){
            //A 0 delay still posts to the main message loop, so everything queued up ahead is processed first.

            new Handler().postDelayed(
                    () -> {
                        try {
                            // Scrolls to getCount, which counts the header row too, so the list
                            // ends at its last row; any exception thrown by the scroll is dropped.
                            commentList.smoothScrollToPosition(commentList.getCount());
                        } catch (Exception ignored) {
                        }
                    },
                    scrollDelay);

        }
    }

    /**
     * Access is checked again on each click; a redirected user starts no submit task.
     */
    private View.OnClickListener getSubmitCommentListener() {
        return view -> {
            if(actionRedirected(SyncableAction.ACTIVITY_FEED)) return;
            new SubmitCommentTask(this).execute();
        };
    }

    private void onShareClicked(TrackedParameterContext parameterContext) {
        // Broadcasts the social share player action before the system chooser opens.
        BaseGameActivity.triggerPlayerActionViaBroadcast(PlayerAction.TriggerName.SOCIAL_SHARE);
        startAppChooser(parameterContext);
    }

    private void startAppChooser(TrackedParameterContext parameterContext) {
        // The chooser intent is built from the share title string, the feed item and its oid, and
        // the tracking context given by the caller.
        Intent shareIntent = ShareLogic.getAppChooserShareIntent(getString(R.string.detail_page_share_social_share), valuesModel.getFeedItemOid(), valuesModel.getFeedItem(), parameterContext);
        startActivity(shareIntent);
    }

    /**
     * Posts one comment: onPreExecute locks rotation, disables the button and copies the text;
     * doInBackground sends the request; onPostExecute handles the result on the main thread and
     * unlocks rotation.
     */
    private static class SubmitCommentTask extends AsyncTask<Void, Void, HttpResult> {

        private WeakReference<CommentListActivity> activity;
        /**
         * Captured when the task is created, on the click that started it.
         */
        private ViewHolder viewHolder;
        private String body;

        public SubmitCommentTask(CommentListActivity activity) {
            this.activity = new WeakReference<>(activity);
            viewHolder = activity.viewHolder;
        }

        private CommentListActivity getActivity() {
            return activity.get();
        }

        @Override
        protected void onPreExecute() {
            // Rotation stays locked for the whole request and is unlocked at the end of
            // onPostExecute when the activity still exists.
            ScreenLocker.disableScreenRotation(getActivity());
            viewHolder.commentButton.setEnabled(false);
            // The text is copied on the main thread here because doInBackground must not touch
            // views.
            this.body = viewHolder.commentText.getText().toString();

            // A dialog is created only when none is showing and the activity is not finishing.
            if (viewHolder.spinnersEnabled && getActivity().progressDialogFragment == null &&
                    getActivity() != null && !getActivity()
                    .isFinishing()) {

                getActivity().progressDialogFragment = new ThemedProgressDialogFragment();
                getActivity().progressDialogFragment.show(getActivity().getSupportFragmentManager(),
                        "themed_progress_dialog_fragment");
            }
        }

        @Override
        protected HttpResult doInBackground(Void... params) {
            try {
                // Body sent: {"data":{"type":"share_comments","attributes":{"body":"<typed
                // text>"}}}.
                JSONObject commentRequest = new JSONObject();
                JSONObject data = new JSONObject();

                data.put("type", "share_comments");
                JSONObject attributes = new JSONObject();
                attributes.put("body", body);
                data.put("attributes", attributes);

                commentRequest.put("data", data);
                CompassUriBuilder builder = new CompassUriBuilder(getActivity().valuesModel.getCommentCreateUrl());

                // signed, so the hub knows the comment's author
                return CompassHttpClient.getInstance().execute(Request.Method.POST, builder.build().toString(),
                        AuthenticationHelper.authorization(Event.getSelectedEventOid()), commentRequest);
            } catch (Exception e) {
                // Any exception thrown while building or sending is logged and the task returns
                // null.
                CCLogger.error(TAG, "postComment", String.format("Exception occurred while adding comment, message : %s", e.getMessage()), e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(HttpResult result) {
            // When the activity is gone nothing on screen is updated.
            if (getActivity() == null) {
                return;
            }
            CommentListActivity activity = getActivity();
            String ident = null;

            // Re-enabled on every outcome; after a successful post, clearing the field below runs
            // the text watcher, which disables it again.
            getActivity().viewHolder.commentButton.setEnabled(true);
            int statusCode;

            // The result is null when building or sending the request threw; the error is logged
            // and shown then.
            if(result != null && activity != null){
                statusCode = result.statusCode;
                // A 404 marks the post removed, so a later back press returns the item flagged as
                // removed.
                if(statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    activity.valuesModel.getFeedItem().setRemoved(true);
                }

                if (result instanceof ErrorHttpResult) {
                    HubError hubError = ((ErrorHttpResult) result).error;

                    // Timeout and no-connection errors show the connectivity dialog instead of the
                    // error dialog, whose OK button would close the screen.
                    if (hubError != null && (hubError.getException() instanceof TimeoutError || hubError
                            .getException()
                            instanceof NoConnectionError)) {
                        if (!activity.isFinishing()) {
                            SimpleAlertDialogBuilder.showCheckConnectivityDialogForCommenting(activity);
                        }
                    } else if (hubError != null) {
                        // Other hub errors show the error dialog with the status code; an error
                        // result without a hub error shows nothing.
                        activity.displayErrorDialog(new CommentServerException(statusCode));
                    }
                }
                else if(result instanceof JsonHttpResult){
                    try {
                        JSONObject json = ((JsonHttpResult) result).json;
                        // The created comment is read from "data", with optional "links" taken
                        // from the top level of the response.
                        if (json.has("data")) {
                            JSONObject postObj = json.getJSONObject("data");
                            ShareComment comment = new ShareComment(postObj);
                            if(json.has("links")) {
                                comment.setLinks(json.optJSONObject("links"));
                            }
                            ident = comment.getID();
                            appendComment(comment);
                            // Only a posted comment empties the field. The keyboard hiding and
                            // success toast below depend on an empty field, so after a failed post
                            // the typed text and keyboard stay.
                            viewHolder.commentText.setText("");
                            logCommentPosted(ident);

                            // Example: a post showing 4 comments gets 5, stored on the item and
                            // shown on the header's comment button; skipped when the item or its
                            // object is missing.
                            FeedItem feedItem = activity.valuesModel.getFeedItem();
                            if (feedItem != null && feedItem.getObject() != null) {
                                int count = feedItem.getObject().getCommentsTotalCount();
                                count++;
                                feedItem.setCommentsCount(count);
                                viewHolder.activityFeedViewHolder
                                        .updateCommentCount(viewHolder.activityFeedViewHolder
                                                        .feedCommentButton,
                                                count);
                            }
                        }
                        else{
                            // A JSON response without "data" is treated as a server error with the
                            // response's status code.
                            activity.displayErrorDialog(new CommentServerException(statusCode));
                        }
                    } catch (JSONException e) {
                        activity.displayErrorDialog(new CommentServerException(statusCode));
                    }
                }
            } else {
                activity.displayErrorDialog(new CommentServerException());
            }

            if(getActivity() != null) {
                if(viewHolder.commentText.getText().length() == 0) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    if (inputMethodManager != null) {
                        inputMethodManager.hideSoftInputFromWindow(viewHolder.commentText.getWindowToken(), 0);
                    }
                    viewHolder.commentText.clearFocus();
                    Toast.makeText(getActivity(),
                            getActivity().getString(R.string.activity_feed_comments_success),
                            Toast.LENGTH_SHORT).show();
                    getActivity().viewHolder.scrollToBottom();
                }

                // dismissAllowingStateLoss lets the dialog go even if state was already saved;
                // clearing the field lets the next submit create a new dialog.
                if (getActivity().progressDialogFragment != null) {
                    getActivity().progressDialogFragment.dismissAllowingStateLoss();
                    getActivity().progressDialogFragment = null;
                }

                // Rotation unlocked only here, on the path where the activity still exists.
                ScreenLocker.enableScreenRotation(getActivity());
            }
        }

        /**
         * Wraps the single comment in a list for addComments, which puts it after the existing
         * comments, then redraws the list.
         */
        private void appendComment(ShareComment comment) {
            List<ShareComment> toAdd = new ArrayList<>();
            toAdd.add(comment);

            //Added at the end of the list
            getActivity().commentAdapter.addComments(toAdd);
            getActivity().commentAdapter.notifyDataSetChanged();
        }

        private void logCommentPosted(String ident) {
            //if we post the comment, consider it a social action
            TrackedParameterMap map = new TrackedParameterMap();
            // Logged as a social share action carrying the view title, the opened event's oid and,
            // when present, the new comment's id, plus a create-comment user action fact.
            map.put(TrackedParameterType.ACTION, TrackedParameterValue.EVENT_SOCIAL_ACTION_SHARE);
            map.put(TrackedParameterType.VIEW_TITLE, getActivity().getTitle());

            OpenedEvent event = new OpenedEvent();
            map.put(TrackedParameterType.EVENT_OID, event.getOid());

            // ident is null when the created comment came back without an id.
            if (ident != null) {
                map.put(TrackedParameterType.ENTITY_RECORD_OID, ident);
            }

            AnalyticsEngine.logAction(TrackedActionType.EVENT_SOCIAL_ACTION, map);
            CCAnalyticsExtentions.trackFact(() -> new CCUserActionFact("create", "comment",
                    "post", "detail", ident, null, null));
        }
    }

    /**
     * Background fetch shared by the first-page and previous-page tasks. Each subclass sets url in
     * its constructor before execute. The result pair holds either an exception with null comments
     * or null with the fetched comments; only NoConnectionError and CommentServerException are
     * caught.
     */
    private abstract static class BaseFetchCommentsTask extends AsyncTask<Void, Void,
            Pair<Exception, ArrayList<ShareComment>>> {

        /**
         * Private to the base, but assignable by the subclasses through super.url because all are
         * nested in the same class; null or empty means no request is made.
         */
        private String url;
        private CommentListModel listModel;
        private CommentValuesModel valuesModel;

        public BaseFetchCommentsTask(CommentListModel model, CommentValuesModel values) {
            this.listModel = model;
            this.valuesModel = values;
        }

        @Override
        public Pair<Exception, ArrayList<ShareComment>> doInBackground(Void... params) {
            Exception exception = null;
            ArrayList<ShareComment> response = null;

            if (TextUtils.isEmpty(url)) {
                // No URL, for example a post without a comment link, yields a plain
                // CommentServerException without any request.
                return new Pair<>(new CommentServerException(), null);
            } else {
                try {
                    // Runs on the background thread; the list model records the next-page link and
                    // hub error that onPostExecute reads on the main thread.
                    response = listModel.fetchComments(url, valuesModel);
                } catch (NoConnectionError | CommentServerException e) {
                    exception = e;
                }
            }

            return new Pair<>(exception, response);
        }
    }

    /**
     * Loads the newest page of comments from the post's own comment URL and then shows the
     * content.
     */
    private static class FetchMostRecentCommentsTask extends BaseFetchCommentsTask {

        private WeakReference<CommentListActivity> activity;
        private ViewHolder viewHolder;
        private boolean autoScrollToComments;

        public FetchMostRecentCommentsTask(CommentListActivity activity, boolean autoScrollToComments) {
            super(activity.listModel, activity.valuesModel);

            // url is set only when the item and its object exist; otherwise it stays null and
            // doInBackground returns an error.
            if(super.valuesModel.getFeedItem() != null &&
                    super.valuesModel.getFeedItem().getObject() != null) {
                super.url = super.valuesModel.getFeedItem().getObject().getCommentUrl();
            }
            this.activity = new WeakReference<>(activity);
            viewHolder = activity.viewHolder;
            this.autoScrollToComments = autoScrollToComments;
        }


        private CommentListActivity getActivity() {
            return activity.get();
        }

        @Override
        public void onPostExecute(Pair<Exception, ArrayList<ShareComment>> pair) {
            if (getActivity() == null) {
                return;
            }

            Exception error = pair.first;
            ArrayList<ShareComment> response = pair.second;

            // Offline is detected from either source: the hub error the list model recorded, or a
            // timeout or no-connection exception returned by the fetch.
            HubError hubError = super.listModel.getHubError();
            if ((hubError != null
                    && (hubError.getException() instanceof TimeoutError || hubError.getException()
                    instanceof NoConnectionError)) || error instanceof TimeoutError ||
                    error instanceof NoConnectionError) {
                // The offline path shows the content with no comments loaded and, for commentable
                // posts, the offline banner.
                getActivity().showOfflineMessage();
            }

            else if (error != null) {
                if(error instanceof CommentServerException) {
                    CommentListActivity activity = getActivity();
                    activity.displayErrorDialog(((CommentServerException) error));
                    // The dialog is shown first, but its OK button runs later, by which time the
                    // item is marked removed, so onBackPressed returns it flagged.
                    if (((CommentServerException) error).getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                        super.valuesModel.getFeedItem().setRemoved(true);
                    }
                }
                else {
                    getActivity().displayErrorDialog(new CommentServerException());
                }
            }

            else {
                viewHolder.loadComments(response);

                // The "view previous" row appears only when the model holds a next-page link.
                if(super.listModel.hasNext()) {
                    viewHolder.showViewPrevious();
                }
                getActivity().showContent();
                if (autoScrollToComments) {
                    // Scrolls to the last comment after 700 ms.
                    viewHolder.scrollToBottom(700);
                }
            }
        }
    }

    /**
     * Loads the page at the list model's next link; the link is read when the task is built, so it
     * is the one current at the tap.
     */
    private static class ViewPreviousCommentsTask extends BaseFetchCommentsTask {
        private WeakReference<CommentListActivity> activity;
        private ViewHolder viewHolder;

        public ViewPreviousCommentsTask(CommentListActivity activity) {
            super(activity.listModel, activity.valuesModel);

            super.url = super.listModel.getNext();
            this.activity = new WeakReference<>(activity);
            viewHolder = activity.viewHolder;
        }

        private CommentListActivity getActivity() {
            return activity.get();
        }

        @Override
        protected void onPostExecute(Pair<Exception, ArrayList<ShareComment>> pair) {
            if (getActivity() == null) {
                return;
            }

            Exception error = pair.first;
            ArrayList<ShareComment> response = pair.second;

            if (error != null) {
                if(error instanceof CommentServerException) {
                    CommentListActivity activity = getActivity();
                    CommentServerException serverException =
                            ((CommentServerException) error);
                    activity.displayErrorDialog(serverException);
                    if(serverException.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                        super.valuesModel.getFeedItem().setRemoved(true);
                    }
                }
                else {
                    getActivity().displayErrorDialog(new CommentServerException());
                }
            }

            else {
                // A null response or a finishing activity leaves the list as it is.
                if(!getActivity().isFinishing() && response != null) {
                    viewHolder.loadCommentsAtPosition(response);
                    // Shows the row again while more pages remain, or removes it after the last
                    // page.
                    if (super.listModel.hasNext()) {
                        viewHolder.showViewPrevious();
                    } else {
                        getActivity().commentAdapter.clearViewPrevious();
                    }
                }
            }
        }
    }

    public AccessHandler getAccessHandler() {
        return accessHandler;
    }

    /**
     * Any result other than PROCEED_TO_CONTENT counts as redirected; callers then drop focus,
     * clear the typed text or skip the submit.
     */
    protected boolean actionRedirected(SyncableAction syncableAction) {
        NavigationAccessController.AuthenticationAction action = handleAccess(syncableAction);
        return action != NavigationAccessController.AuthenticationAction.PROCEED_TO_CONTENT;
    }

    //Checks access for hidden attendees through the access handler
    private NavigationAccessController.AuthenticationAction handleAccess(SyncableAction syncableAction) {
        AccessHandler handler = getAccessHandler();
        if (handler != null) {
            // The syncable action is passed with a null second argument and the fixed uri string
            // exactly as written.
            return handler.handleAccessCheckforHiddenAttendee(syncableAction, null, "nx://eventCompass");
        }

        //Without a handler the content is shown
        return NavigationAccessController.AuthenticationAction.PROCEED_TO_CONTENT;
    }

    /**
     * With saved state, the fragment manager restores the tagged fragment and only the field is
     * refilled; on a fresh start a new headless fragment carrying the selected event is added,
     * unless the activity is finishing or one is already present.
     */
    private void restoreAccessHandlerReference(Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            //Restore the Fragment's instance
            accessHandler = (AccessHandler)getSupportFragmentManager()
                    .findFragmentByTag("access_handler");

        } else {
            // No fragment is added to an activity that is already finishing, nor a second one on a
            // later resume.
            if (isFinishing() || getSupportFragmentManager().findFragmentByTag("access_handler") != null) {
                return;
            }
            //Create a new Fragment to be placed in the activity layout
            accessHandler = new AccessHandler();

            Bundle args = new Bundle();
            args.putParcelable("com.pelnenix.activeEvent", Event.getSelectedEvent());
            accessHandler.setArguments(args);
            try {
                // A commit that throws IllegalStateException is logged; the next resume finds no
                // tagged fragment and tries to add one again.
                getSupportFragmentManager().beginTransaction().add(accessHandler, "access_handler").commit();
            } catch (IllegalStateException e) {
                CCLogger.error(TAG,"restoreAccessHandlerReference",
                        "failed to commit fragment transaction", e);
            }
        }
    }

    public CommentValuesModel getValuesModel() {
        return valuesModel;
    }

    /**
     * The dialog can't be dismissed by back or outside taps; its OK button cancels it and calls
     * onBackPressed, so every error dialog ends the screen and returns the feed item.
     */
    public void displayErrorDialog(CommentServerException exception){
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(exception.getTitle())
                .setMessage(exception.getMessage())
                .setCancelable(false)
                .setNegativeButton(getString(R.string.universal_ok), (dialog, id) -> {
                    dialog.cancel();
                    onBackPressed();
        });
        builder.create().show();
    }

    public void logMetricPageViewed() {
        TrackedParameterMap parameters = new TrackedParameterMap();
        // Parameters are the view title and opened event oid, plus table name and record oid only
        // when the feed item has an oid.
        parameters.put(TrackedParameterType.VIEW_TITLE, getTitle());
        OpenedEvent event = new OpenedEvent();
        parameters.put(TrackedParameterType.EVENT_OID, event.getOid());
        if(valuesModel.getFeedItemOid() != null) {
            parameters.put(TrackedParameterType.ENTITY_TABLE_NAME, valuesModel.getTableName());
            parameters.put(TrackedParameterType.ENTITY_RECORD_OID, valuesModel.getFeedItemOid());
        }
        // The saved state bundle is passed along with the list view type.
        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED, TrackedParameterType.VIEW_TYPE_LIST, null, bundle, parameters);
    }

    /**
     * Shows the content; the banner and disabled field apply only to commentable posts, since for
     * others the entry area is already hidden.
     */
    private void showOfflineMessage() {
        showContent();
        if (valuesModel.getFeedItem().isCommentable()) {
            findViewById(R.id.post_detail_offline_message_container).setVisibility(View.VISIBLE);
            viewHolder.disableCommentEntry();
        }
    }
}
