package com.pelnenix.bearing.client.eventguide.activityfeed.domain;

import android.content.Intent;
import android.text.TextUtils;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.socialsharing.handlers.SocialSharingHandler;
import com.pelnenix.util.analytics.TrackedParameterContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Sharing a feed post outside the app: only your own posts, and only where the event allows
 * external sharing.
 */
public class ShareLogic {

    public static boolean canSharePost(String actorIdent) {
        return Event.isFeatureEnabled(Event.Feature.EXTERNAL_SHARING) && !TextUtils.isEmpty(actorIdent)
                && actorIdent.equals(User.getInstance().getIdent());
    }

    /** A chooser of the apps that take the post's text (and photo link), with the event's hashtags. */
    public static Intent getAppChooserShareIntent(String chooserTitle, String feedItemOid, FeedItem item,
                                                  TrackedParameterContext context) {
        FeedItem.FeedItemObject post = item.getObject();
        String text = post == null ? "" : TextUtils.isEmpty(post.getRemoteImage()) ? post.getContent()
                : TextUtils.isEmpty(post.getContent()) ? post.getRemoteImage() : post.getContent() + " " + post.getRemoteImage();
        Map<String, String> shareContext = new HashMap<>();
        shareContext.put("feed_item_oid", feedItemOid);
        shareContext.put("action_context", context == null ? null : context.name());
        return new SocialSharingHandler().getAppChooserShareIntent(chooserTitle, text, shareContext);
    }
}
