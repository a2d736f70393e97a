/*
 * A ListView adapter with its own list of comments: older pages are added at the front and newer
 * ones at the end. A flag decides whether the first row shows the "view previous" control. Each
 * row's options menu opens the post-options dialog for that row's comment, with the post-detail
 * context.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.ActivityFeedPostOptionRequest;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.ActivityFeedPostOptionsRequestHandler;
import com.pelnenix.bearing.client.eventguide.model.ShareComment;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.date.DateUtility;

import java.util.ArrayList;
import java.util.List;

/**
 * The comments of the post detail, oldest first. While older comments are left to load, the first
 * row starts with "view previous" (it calls CommentListActivity.viewPrevious).
 */
public class CommentListAdapter extends BaseAdapter {

    private final CommentListActivity activity;
    /**
     * Owned by the adapter; callers change it only through prependComments and addComments.
     */
    private final List<ShareComment> comments = new ArrayList<>();
    /**
     * Read only for position 0; showViewPrevious and clearViewPrevious set it and redraw.
     */
    private boolean viewPrevious;

    public CommentListAdapter(CommentListActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return comments.size();
    }

    @Override
    public Object getItem(int position) {
        return comments.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids shift when comments are added at the front.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so every view setting below has to be reset for each position.
        View row = convertView != null ? convertView
                : LayoutInflater.from(activity).inflate(R.layout.list_item_comment, parent, false);
        ShareComment comment = comments.get(position);
        // Shown only on the first row and only while the flag is set; all other rows hide it.
        row.findViewById(R.id.social_post_view_previous).setVisibility(position == 0 && viewPrevious ? View.VISIBLE : View.GONE);
        // Resets the text and the spinner, whatever a recycled row showed before.
        row.findViewById(R.id.social_post_view_previous_text).setVisibility(View.VISIBLE);
        row.findViewById(R.id.social_post_loading_progressbar).setVisibility(View.GONE);
        ((TextView) row.findViewById(R.id.comment_author)).setText(comment.getAuthor());
        ((TextView) row.findViewById(R.id.comment_body)).setText(comment.getBody());
        ((TextView) row.findViewById(R.id.comment_time)).setText(DateUtility.getElapsedTimeInSmartFormat(comment.getCreatedAt()));
        // A new listener is set on each bind, so the menu acts on the comment now at this position
        // and not on a recycled row's earlier one.
        row.findViewById(R.id.comment_options_menu).setOnClickListener(view -> new ActivityFeedPostOptionsRequestHandler()
                .executeRequest(new ActivityFeedPostOptionRequest(comment.getOid(), "typeComment", comment,
                        TrackedParameterContext.ACTION_CONTEXT_POST_DETAIL_OPTIONS_MENU)));
        return row;
    }

    public void showViewPrevious() {
        viewPrevious = true;
        notifyDataSetChanged();
    }

    public void clearViewPrevious() {
        viewPrevious = false;
        notifyDataSetChanged();
    }

    /** Puts an older page before the comments shown. */
    public void prependComments(ArrayList<ShareComment> older) {
        // Inserting at index 0 keeps the order: older [a, b] before shown [c, d] gives [a, b, c,
        // d].
        comments.addAll(0, older);
        notifyDataSetChanged();
    }

    public void addComments(List<ShareComment> newer) {
        // Unlike the other changes, this does not call notifyDataSetChanged, so the caller must
        // notify before the new rows appear.
        comments.addAll(newer);
    }
}
