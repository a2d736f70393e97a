/*
 * A RecyclerView adapter over ActivityFeedModel that inflates one card layout per post and binds
 * it through ActivityFeedViewHolder. updateItem replaces or removes a post in the model's list and
 * notifies only that position, so the model and the adapter must change together.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.models.ActivityFeedModel;
import com.pelnenix.bearing.client.eventguide.model.CommentValuesModel;
import com.pelnenix.bearing.client.model.FeedItem;

/**
 * The feed's cards, one per post of the model.
 */
public class ActivityFeedAdapter extends RecyclerView.Adapter<ActivityFeedViewHolder> {

    private final ActivityFeedModel model;
    private final AppCompatActivity activity;

    public ActivityFeedAdapter(ActivityFeedModel model, FragmentActivity activity) {
        this.model = model;
        // The cast throws a ClassCastException if the activity is not an AppCompatActivity.
        this.activity = (AppCompatActivity) activity;
    }

    @Override
    public ActivityFeedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View card = LayoutInflater.from(activity).inflate(R.layout.list_item_activity_feed, parent, false);
        return new ActivityFeedViewHolder(activity, card);
    }

    @Override
    public void onBindViewHolder(ActivityFeedViewHolder holder, int position) {
        FeedItem item = (FeedItem) model.getItem(position);
        // A new CommentValuesModel is made on each bind and set before the widgets are bound from
        // it.
        holder.setValuesModel(new CommentValuesModel(item));
        holder.bindWidgets();
        holder.setCommentsNavigatable(item);
    }

    @Override
    public int getItemCount() {
        return model.getCount();
    }

    /** Puts the post (as the post detail returns it) in place of its copy; a removed post leaves the list. */
    public void updateItem(FeedItem item) {
        // The copy is found with indexOf, which uses FeedItem's equals; a null item, or one not in
        // the list, changes nothing.
        int index = item == null ? -1 : model.getData().indexOf(item);
        if (index < 0) {
            return;
        }
        if (item.isRemoved()) {
            model.removeItem(index);
            // Only that position is notified, so later cards move up without a full rebind.
            notifyItemRemoved(index);
        } else {
            model.getData().set(index, item);
            notifyItemChanged(index);
        }
    }
}
