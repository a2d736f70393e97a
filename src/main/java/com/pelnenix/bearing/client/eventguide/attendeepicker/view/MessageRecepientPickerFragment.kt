/*
 * Lets the user pick message recipients from the attendee picker and opens a message screen for a
 * channel shared with them. A custom "next" action view in the options menu is enabled or greyed
 * as attendees are added or removed. Tapping it launches a main-thread coroutine that shows a
 * progress dialog, resolves the channel on the IO dispatcher through processChannel, and starts
 * the messaging activity with a bundle describing that channel. When that activity returns the
 * matching result code, the fragment backs out of the picker; mainScope is shared by these
 * launches and cleared in onDestroyView.
 */
package com.pelnenix.bearing.client.eventguide.attendeepicker.view

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.eventguide.dialog.ThemedProgressDialogFragment
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingAPI
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingChannel
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingSubscriptions
import com.pelnenix.bearing.client.model.Attendee
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.client.navigation.access.IntentBuilder
import com.pelnenix.bearing.client.util.ActionBarMenuItemStyler
import com.pelnenix.bearing.net.NetworkAvailabilityCheck

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MessageRecepientPickerFragment : AttendeePickerFragment() {

    companion object {
        /**
         * Request code passed to startActivityForResult; onActivityResult only reacts when it
         * comes back paired with the result code below.
         */
        private const val MESSAGING_ID_ARRAKIS_CALLER = 901
        private const val MESSAGING_ID_ARRAKIS_RESULT = 902
    }

    /**
     * Main dispatcher, so the dialog, toast and activity start in actionStartMessage run on the UI
     * thread between the IO work.
     */
    private val mainScope: CoroutineScope = CoroutineScope(Dispatchers.Main)

    private var nextMenuActionView: TextView? = null

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        val nextMenuItem = menu.add(Menu.CATEGORY_CONTAINER, R.id.action_next, 0, R.string.universal_next)
        nextMenuActionView = buildNextMenuActionView()
        // Applies the current selection to the new view before it is attached, so it starts
        // enabled or greyed to match.
        setNextButtonEnabled()
        nextMenuActionView?.text = getString(R.string.universal_next)
        nextMenuItem?.actionView = nextMenuActionView
        nextMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    }

    /**
     * Does not call super; the menu is built entirely in onCreateOptionsMenu.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {}

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any other request or result code pair skips the back navigation and only reaches super.
        if (requestCode == MESSAGING_ID_ARRAKIS_CALLER &&
            resultCode == MESSAGING_ID_ARRAKIS_RESULT) {
            activity?.onBackPressed()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun setupResources() {
        activity?.title = getString(R.string.my_messages_new_message_title)
        setDefaultEmptyStateText(getString(R.string.messaging_select_recipients_help))
        showEmptyStatePage("emptyStateDefault")
        binding?.searchIcon?.visibility = View.GONE
        binding?.searchText?.visibility = View.VISIBLE
    }

    private fun setupChannelBundle(
        channel: MessagingChannel,
        messageReceiverOids: List<String>
    ): Bundle {
        val bundle = Bundle()
        bundle.putString("messaging_channel", channel.name)
        bundle.putStringArray("messaging_users", messageReceiverOids.toTypedArray())
        // Needs a non-empty list: the blocked flag reflects only the first recipient, e.g. for [a,
        // b] it is checked against a alone.
        bundle.putBoolean("messaging_blocked", channel.isBlockedBy(messageReceiverOids[0]))
        bundle.putBoolean("messaging_blocking", channel.isBlockedBy(User.getInstance().oid))

        return bundle
    }

    /**
     * Returns null when no channel is found. Offline with recipients [a] and cached channels c1
     * {a, b} and c2 {a}, both match, singleOrNull gives null; online, a null from requestChannel
     * also gives null.
     */
    suspend fun processChannel(messageReceiverOids: List<String>): Bundle? = withContext(Dispatchers.IO) {
        var bundle: Bundle? = null
        val channel: MessagingChannel? = if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
            val messagingSubscriptions = MessagingSubscriptions()
            val channels: Map<String, MessagingChannel> = messagingSubscriptions.readChannels()
            // Offline: only a single cached channel containing every recipient is accepted
            channels.values.singleOrNull { channel ->
                messageReceiverOids.all { oid -> channel.users.any { it.oid == oid } }
            }
        } else {
            val api = MessagingAPI()
            // The channel is requested for every recipient and the current user.
            api.requestChannel(ArrayList(
                messageReceiverOids + User.getInstance().oid
            ))
        }

        if (channel != null) {
            bundle = setupChannelBundle(channel, messageReceiverOids)
        }

        return@withContext bundle
    }

    private fun actionStartMessage(): Job = mainScope.launch {
        val dialogFragment = ThemedProgressDialogFragment()
        val fragmentManager = activity?.supportFragmentManager
        // Without an attached activity there is nowhere to show the dialog, so it reports the
        // failure and stops before any channel work.
        if(fragmentManager == null) {
            Toast.makeText(ApplicationDelegate.getContext()
                , R.string.messaging_messaging_unavailable, Toast.LENGTH_SHORT)
                .show()
                return@launch
        }
        dialogFragment.show(fragmentManager, "themed_progress_dialog_fragment")

        // A null view model or null messaging ids leave bundle null, which ends in the same toast
        // as a failed lookup.
        val bundle: Bundle? = viewModel?.attendeeMessagingIds?.let { processChannel(it) }

        // The dialog may no longer be added by the time the IO call returns, so it is dismissed
        // only if still added; state loss is allowed because this can run after state is saved.
        if (dialogFragment.isAdded) {
            dialogFragment.dismissAllowingStateLoss()
        }

        if (bundle == null) {
            Toast.makeText(ApplicationDelegate.getContext()
                , R.string.messaging_messaging_unavailable, Toast.LENGTH_SHORT)
                .show()
            return@launch
        }

        IntentBuilder().buildBaseActivityIntentFromNxUrl(
            ApplicationDelegate.getContext(),
            "nx://sendMessage"
        ).apply {
            putExtra("channel_bundle", bundle)

            // Uses the request code so onActivityResult can recognise this activity's result and
            // close the picker.
            startActivityForResult(this, MESSAGING_ID_ARRAKIS_CALLER)
        }
    }

    /**
     * Returns null when the fragment is detached, leaving the menu item without a clickable view.
     */
    fun buildNextMenuActionView(): TextView? =
        if (activity != null && isAdded) {
            ActionBarMenuItemStyler.getStyledTextActionView(
                activity,
                resources.getColor(R.color.cc_medium_grey),
                android.R.color.transparent,
                android.R.color.transparent
            ) {
                actionStartMessage()
            }
        } else {
            null
        }

    fun setNextButtonEnabled() {
        // A null view model or selection counts as zero recipients, which disables the button.
        val numberOfRecipients = viewModel?.selectedAttendees?.size ?: 0
        if (numberOfRecipients >= 1) {
            nextMenuActionView?.apply {
                isEnabled = true
                setTextColor(this@MessageRecepientPickerFragment.resources.getColor(R.color.nav_bar_text))
            }
        } else {
            // When the last recipient goes, the menu is rebuilt and onCreateOptionsMenu creates a
            // fresh action view (not yet shown, so that rebuild does not start another).
            if (nextMenuActionView?.isAttachedToWindow == true) activity?.invalidateOptionsMenu()
            nextMenuActionView?.apply {
                isEnabled = false
                setTextColor(this@MessageRecepientPickerFragment.resources.getColor(R.color.cc_medium_grey))
            }
        }
    }

    override fun addAttendeeToView(attendee: Attendee, isRemovable: Boolean) {
        super.addAttendeeToView(attendee, isRemovable)
        // Re-evaluates the button after every addition so the first selected recipient enables it.
        setNextButtonEnabled()
    }

    override fun removeAttendeeFromView(attendeeView: View?) {
        super.removeAttendeeFromView(attendeeView)
        // Re-evaluates after every removal; dropping to zero takes the disabling branch.
        setNextButtonEnabled()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancels a pending message start so it never touches the destroyed view; the scope stays
        // usable for the view created next.
        mainScope.coroutineContext.cancelChildren()
    }
}
