/*
 * A Parcelable request that carries an oid, the kind of item, either a feed post or a comment, and
 * the tracked context of the screen it came from. Each public constructor fills one of feedItem
 * and shareComment and leaves the other null, and getFlaggableItem picks between them by type.
 * writeToParcel and the Parcel constructor must keep the same field order, after the base
 * Request's own fields.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.eventguide.model.ShareComment;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.client.model.Flaggable;
import com.pelnenix.bearing.client.util.request.Request;
import com.pelnenix.util.analytics.TrackedParameterContext;

/**
 * An option chosen for a feed post (type "typePost") or for a comment on it (type "typeComment"),
 * with the screen it was chosen on.
 */
public class ActivityFeedPostOptionRequest extends Request {

    private final String oid;
    private final String type;
    private final FeedItem feedItem;
    private final ShareComment shareComment;
    /**
     * Written to the parcel as the enum constant's name and read back with valueOf.
     */
    private final TrackedParameterContext context;

    public ActivityFeedPostOptionRequest(String oid, String type, FeedItem feedItem, TrackedParameterContext context) {
        // Post form: shareComment stays null.
        this(oid, type, feedItem, null, context);
    }

    public ActivityFeedPostOptionRequest(String oid, String type, ShareComment shareComment, TrackedParameterContext context) {
        // Comment form: feedItem stays null.
        this(oid, type, null, shareComment, context);
    }

    private ActivityFeedPostOptionRequest(String oid, String type, FeedItem feedItem, ShareComment shareComment,
                                          TrackedParameterContext context) {
        this.oid = oid;
        this.type = type;
        this.feedItem = feedItem;
        this.shareComment = shareComment;
        this.context = context;
    }

    private ActivityFeedPostOptionRequest(Parcel in) {
        // The base class reads its fields first, which matches super.writeToParcel running first
        // in writeToParcel.
        super(in);
        oid = in.readString();
        type = in.readString();
        feedItem = in.readParcelable(FeedItem.class.getClassLoader());
        shareComment = in.readParcelable(ShareComment.class.getClassLoader());
        String contextName = in.readString();
        // A null name stands for a null context; valueOf throws on a name the enum does not have.
        context = contextName == null ? null : TrackedParameterContext.valueOf(contextName);
    }

    public String getOid() {
        return oid;
    }

    public String getType() {
        return type;
    }

    public FeedItem getFeedItem() {
        return feedItem;
    }

    public ShareComment getShareComment() {
        return shareComment;
    }

    public Flaggable getFlaggableItem() {
        // Any type other than "typePost", including null, returns the comment. For example, a
        // request built with a FeedItem but type "typeComment" returns null.
        return "typePost".equals(type) ? feedItem : shareComment;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(oid);
        dest.writeString(type);
        dest.writeParcelable(feedItem, flags);
        dest.writeParcelable(shareComment, flags);
        // A null context is written as a null string so the reader can restore null.
        dest.writeString(context == null ? null : context.name());
    }

    public static final Parcelable.Creator<ActivityFeedPostOptionRequest> CREATOR = new Parcelable.Creator<ActivityFeedPostOptionRequest>() {
        public ActivityFeedPostOptionRequest createFromParcel(Parcel in) {
            return new ActivityFeedPostOptionRequest(in);
        }

        public ActivityFeedPostOptionRequest[] newArray(int size) {
            return new ActivityFeedPostOptionRequest[size];
        }
    };
}
