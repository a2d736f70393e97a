package com.pelnenix.bearing.client.eventguide.model;

import android.content.ContentValues;
import android.content.Intent;

import com.pelnenix.bearing.client.model.FeedItem;

/**
 * What the post detail screen shows and posts to: the feed item, its table and oid and the URL
 * that new comments go to (as the feed put them into the screen's intent).
 */
public class CommentValuesModel {

    private final ContentValues values = new ContentValues();
    private final FeedItem feedItem;

    public CommentValuesModel(FeedItem feedItem) {
        this.feedItem = feedItem;
        if (feedItem != null && feedItem.getObject() != null) {
            values.put("feed_item_oid", feedItem.getObject().getOid());
        }
        values.put("table_name", "feed_items");
    }

    public CommentValuesModel(Intent intent) {
        feedItem = intent.getParcelableExtra("feed_item");
        values.put("table_name", intent.getStringExtra("table_name"));
        values.put("feed_item_oid", intent.getStringExtra("feed_item_oid"));
        values.put("comment_create_url", intent.getStringExtra("comment_create_url"));
    }

    public FeedItem getFeedItem() {
        return feedItem;
    }

    public String getFeedItemOid() {
        return values.getAsString("feed_item_oid");
    }

    public String getTableName() {
        return values.getAsString("table_name");
    }

    public String getCommentCreateUrl() {
        return values.getAsString("comment_create_url");
    }
}
