/*
 * Callbacks for the hub's reply to a flag change, and the local broadcasts that carry the outcome
 * to the feed screens. For a post, the stored FeedItem is updated from the reply's "flag" object,
 * saved and broadcast. For a comment, a ShareComment is rebuilt from the request context and its
 * flag state is taken from the HTTP method. Errors are only logged, so nothing is broadcast and
 * the screens keep their state.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation

import android.content.ContentValues
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.android.volley.Request
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.eventguide.model.ShareComment
import com.pelnenix.bearing.client.model.FeedItem
import com.pelnenix.bearing.net.httpclient.AsyncDispatchCallback
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult
import com.pelnenix.bearing.net.httpclient.HttpRequestDetails
import com.pelnenix.bearing.net.httpclient.JsonHttpResult
import com.pelnenix.util.CCLogger

/** Tells the feed screens that a post's flag changed (extra "changedFeedItemFlag"). */
fun broadcastFeedItemForFlagResult(item: FeedItem) {
    // Sent only inside the app's process through LocalBroadcastManager.
    val intent = Intent("com.pelnenix.activityfeed.feedItemFlagChanged").putExtra("changedFeedItemFlag", item)
    LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent)
}

/** The hub's answer to flagging a post (context {"oid"}): its flag as the hub has it is saved and told. */
class FlagResultCallback : AsyncDispatchCallback() {
    override fun onBackgroundComplete(request: HttpRequestDetails, result: JsonHttpResult) {
        // Returns without saving or broadcasting when the context has no oid or the post is not
        // stored.
        val item = FeedItem.findFirstByOid(request.context()?.optString("oid")) ?: return
        // A reply without a "flag" object changes nothing.
        val flag = result.json?.optJSONObject("flag") ?: return
        // The hub's value replaces whatever the screen showed, and a missing "includes_you" reads
        // as false.
        item.setFlagIncludesYou(flag.optBoolean("includes_you"))
        item.save()
        broadcastFeedItemForFlagResult(item)
    }

    override fun onBackgroundError(request: HttpRequestDetails, result: ErrorHttpResult) {
        CCLogger.warn("FlagResultCallback", "onBackgroundError", "flag not changed: " + result.statusCode)
    }
}

/** The hub's answer to flagging a comment (context: the comment's values): the comment screen is told. */
class ShareResultCallback : AsyncDispatchCallback() {
    override fun onBackgroundComplete(request: HttpRequestDetails, result: JsonHttpResult) {
        val values = ContentValues()
        // Every key of the context is copied with optString, so numbers and booleans arrive as
        // their string form.
        request.context()?.let { context -> context.keys().forEach { values.put(it, context.optString(it)) } }
        val comment = ShareComment(values)
        // The flag state comes from the method, not the reply: a POST means the flag was set, and
        // any other method means it was taken back.
        comment.setFlagIncludesYou(request.httpMethod() == Request.Method.POST)
        val intent = Intent("com.pelnenix.activityfeed.shareCommentFlagChanged").putExtra("changedShareComment", comment)
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent)
    }

    override fun onBackgroundError(request: HttpRequestDetails, result: ErrorHttpResult) {
        CCLogger.warn("ShareResultCallback", "onBackgroundError", "comment flag not changed: " + result.statusCode)
    }
}
