/*
 * Flags or unflags an activity-feed post or share comment on the server. When the item is already
 * flagged by the user, the request acts at once. Otherwise a confirm dialog is shown that names
 * this handler for both buttons, so the answer comes back through executeRequest with the same
 * request and is acted on only for the positive button. Feed items are toggled locally, broadcast,
 * saved off the main thread and broadcast again. Share comments are only sent.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation

import android.content.DialogInterface
import android.os.AsyncTask
import android.os.Parcel
import android.os.Parcelable

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.eventguide.model.ShareComment
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.FeedItem
import com.pelnenix.bearing.client.util.request.Request
import com.pelnenix.bearing.client.util.requesthandler.RequestHandler
import com.pelnenix.bearing.client.view.DefaultAlertDialogFragment
import com.pelnenix.bearing.net.httpclient.CompassHttpClient

import org.json.JSONObject

class ActivityFeedFlagRequestHandler() : RequestHandler() {
    override fun executeRequest(request: Request) {
        // Requests of any other type are ignored without a callback.
        if (request !is ActivityFeedPostOptionRequest) {
            return
        }

        // This is the second pass, after the dialog has returned its answer on the same request.
        if (request.hasDialogResponded()) {
            handleFlagAsInappropriate(request)
        } else {
            // An item already flagged by the user is unflagged straight away, with no
            // confirmation.
            if (request.flaggableItem.flagIncludesYou) {
                handleFlag(request)
            } else if (ApplicationDelegate.getContext() is ApplicationDelegate) {
                val delegate = ApplicationDelegate.getContext() as ApplicationDelegate
                delegate.showDialog(
                        DefaultAlertDialogFragment.Builder()
                                .setTitle(R.string.activity_feed_flag_dialog_title)
                                .setMessage(R.string.activity_feed_flag_dialog_message)
                                .setPositiveButtonText(R.string.activity_feed_flag_dialog_flag_button)
                                .setNegativeButtonText(R.string.universal_cancel)
                                .setPositiveRequestHandler(this)
                                .setNegativeRequestHandler(this)
                                .setMainRequest(request).build(), DefaultAlertDialogFragment.TAG)
            }
        }
    }

    private fun handleFlagAsInappropriate(feedPostOptionRequest: ActivityFeedPostOptionRequest) {
        // Any answer other than the positive button, including the negative one, cancels the
        // request.
        if (DialogInterface.BUTTON_POSITIVE == feedPostOptionRequest.dialogResponse) {
            handleFlag(feedPostOptionRequest)
        } else {
            feedPostOptionRequest.onRequestCancelled()
        }
    }

    private fun handleFlag(request: ActivityFeedPostOptionRequest) {
        // Only the exact type "typePost" is treated as a feed item. Any other type goes the
        // share-comment way, and a post with a null feedItem throws here.
        if ("typePost" == request.type) {
            handleFeedItemFlag(request.feedItem!!)
        } else {
            handleShareCommentFlag(request.shareComment)
        }
    }

    private fun handleFeedItemFlag(item: FeedItem) {
        // A feed item without an object is left alone and nothing is sent.
        item.`object`?.let {
            val flagUrl = it.flagUrl
            val flagParams = JSONObject().apply {
                put("oid", item.oid)
            }
            // The current flag state picks the verb: flagged (true) sends DELETE to remove the
            // flag, unflagged (false) sends POST to add it.
            val flagRequest = if (it.flagIncludesYou)
                CompassHttpClient.getInstance().delete(flagUrl, null, flagParams)
            else
                CompassHttpClient.getInstance().post(flagUrl, null, flagParams)
            flagRequest.retryable(Event.getSelectedEventOid()).dispatch(FlagResultCallback::class.java)

            // The local flag is flipped before any server result arrives, so the UI shows the new
            // state at once.
            item.setFlagIncludesYou(!it.flagIncludesYou)

            broadcastFeedItemForFlagResult(item)

            // Saving runs on the shared thread pool, so several saves may run in parallel.
            SaveTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item)
        }
    }

    /**
     * Persists the first item passed in on a background thread, then hands it back to the main
     * thread.
     */
    private class SaveTask : AsyncTask<FeedItem, Void, FeedItem>() {
        override fun doInBackground(vararg feedItems: FeedItem): FeedItem {
            feedItems[0].save()
            return feedItems[0]
        }

        override fun onPostExecute(item: FeedItem) {
            // Broadcast again once the item has been saved.
            broadcastFeedItemForFlagResult(item)
        }
    }

    private fun handleShareCommentFlag(shareComment: ShareComment?) {
        if (shareComment == null) {
            return
        }
        val flagUrl = shareComment.flagUrl

        // Every ContentValues entry becomes a JSON field, and JSONObject.wrap turns each value
        // into a JSON-compatible form.
        val flagParams = JSONObject(shareComment.contentValues.valueSet().asSequence()
                .associate { it.key to JSONObject.wrap(it.value) })
        val flagRequest = if (shareComment.flagIncludesYou)
            CompassHttpClient.getInstance().delete(flagUrl, null, flagParams)
        else
            CompassHttpClient.getInstance().post(flagUrl, null, flagParams)
        // Unlike feed items, this request is not made retryable and no local state is changed.
        flagRequest.dispatch(ShareResultCallback::class.java)
    }

    /**
     * Zero means the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Used only by CREATOR to rebuild the handler from a parcel.
     */
    private constructor(source: Parcel) : this() {
        readFromParcel(source)
    }

    companion object {

        /**
         * JvmField exposes CREATOR as a static field, where Android's Parcelable machinery looks
         * for it.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<ActivityFeedFlagRequestHandler> = object : Parcelable.Creator<ActivityFeedFlagRequestHandler> {
            override fun createFromParcel(source: Parcel): ActivityFeedFlagRequestHandler {
                return ActivityFeedFlagRequestHandler(source)
            }

            override fun newArray(size: Int): Array<ActivityFeedFlagRequestHandler?> {
                return arrayOfNulls(size)
            }
        }
    }
}
