package com.pelnenix.bearing.client.eventguide.controller.attendeelist.ui

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.eventguide.attendees.presentation.AttendeeVisibilityRequest
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.net.NetworkAvailabilityCheck
import com.pelnenix.util.coroutines.Dispatchers
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Shows an information dialog for the currently signed in user. The dialog indicates if
 * the user's profile is visible to other people on the event attendees list, and provides a
 * button to toggle this privacy setting to visible or hidden (as appropriate).
 */
class AttendeeOptionsDialog : DialogFragment(), CoroutineScope {
    /**
     * Job of this dialog's coroutines, cancelled when the view is destroyed.
     */
    private lateinit var job: Job

    /**
     * The scope of coroutines run by AttendeeOptionsDialog
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.main + job

    private var visible = false
    private var eventOid: String? = null

    /**
     * Called when the dialog is created.
     *
     * @param savedInstanceState Bundle containing the event oid, if available.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Try restoring eventOid from last instance state, and fall back to arguments.
        eventOid = savedInstanceState?.getString("event_oid")
                ?: arguments?.getString("event_oid")

        job = Job()
    }

    /**
     * Saves the state of the dialog.
     *
     * @param outState The Bundle to save the event oid into.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("event_oid", eventOid)
    }

    /**
     * Called when the dialog is started.
     */
    override fun onStart() {
        super.onStart()

        // Override existing onClick listeners to prevent auto-dismissal
        val dialog = dialog as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {

            // Check network availability and either do an API request or quit.
            if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
                Toast.makeText(activity, R.string.universal_connection_failure, Toast.LENGTH_LONG)
                        .show()
                dismiss()
            } else {
                eventOid?.let {
                    AttendeeVisibilityRequest(it, getCallback(dialog)).toggleShowOnAttendeeList(!visible, this)
                }
            }
        }
    }

    /**
     * Called when the dialog is created. This is where the UI is created.
     *
     * @param savedInstanceState Saved instance state, or null.
     * @return The alert dialog.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity!!)
        val view = View.inflate(activity, R.layout.dialog_attendee_options, null)
        builder.setView(view)

        // Before showing the dialog, determine whether the user's profile visibility is set to visible.
        visible = User.getInstance().isVisibleOnAttendeeList(eventOid)
        updateHintText(view, builder)

        return builder.create()
    }

    /**
     * Called when the dialog view is destroyed.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        job.cancel()
    }

    /**
     * Updates the hint text within the dialog to the appropriate string, given the user's visibility state.
     *
     * @param view    The view containing the dialog layout, used to get the hint view.
     * @param builder The builder being used to set the title and button text.
     */
    private fun updateHintText(view: View, builder: AlertDialog.Builder) {
        val hintView = view.findViewById<TextView>(R.id.hint_show_on_attendee_list)
        hintView.visibility = View.VISIBLE

        val positiveResId: Int
        val negativeResId: Int
        if (visible) {
            builder.setTitle(R.string.attendees_list_attendee_options_hide_title)
            hintView.setText(R.string.attendees_attendee_options_hide_help_text)
            positiveResId = R.string.attendees_list_attendee_options_hide_button
            negativeResId = R.string.attendees_list_attendee_options_stay_visible_button
        } else {
            builder.setTitle(R.string.attendees_list_attendee_options_make_visible_title)
            hintView.setText(R.string.attendees_attendee_options_show_help_text)
            positiveResId = R.string.attendees_list_attendee_options_go_visible_button
            negativeResId = R.string.attendees_list_attendee_options_stay_hidden_button
        }

        // No-op listeners; the positive button's click is replaced in onStart.
        builder.setPositiveButton(positiveResId, DialogInterface.OnClickListener { _, _ -> })
        builder.setNegativeButton(negativeResId, DialogInterface.OnClickListener { _, _ -> })
    }

    /**
     * Gets the callback that updates the dialog appropriately depending on the result of the request
     *
     * @param dialog The dialog to update with a progress bar.
     * @return The callback holding onto the dialog.
     */
    private fun getCallback(dialog: AlertDialog?): AttendeeVisibilityRequest.IAttendeeVisibilityCallback {
        return object : AttendeeVisibilityRequest.IAttendeeVisibilityCallback {

            /**
             * Activates a progress bar on the dialog to indicate that internet activity is currently happening.
             */
            override fun onRequestStart() {
                dialog?.findViewById<View>(R.id.dialog_progress_bar)?.visibility =
                        View.VISIBLE
            }

            /**
             * Dismisses the dialog once the request succeeded.
             */
            override fun onRequestSucceeded() {
                // The visibility of the user has been updated, simply dismiss
                // the dialog.
                dismissAllowingStateLoss()
            }

            /**
             * Informs the user that something went wrong and dismisses the dialog.
             */
            override fun onRequestFailed() {
                Toast.makeText(
                        ApplicationDelegate.getContext(),
                        R.string.universal_fail_to_connect_try_again,
                        Toast.LENGTH_LONG
                ).show()
                dismissAllowingStateLoss()
            }
        }
    }

    companion object
}
