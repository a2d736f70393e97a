/*
 * Walks one contact, chosen by the "oid" argument, through export into a device account. The flow
 * runs: an account picker, a confirmation dialog, a request for READ_CONTACTS and WRITE_CONTACTS,
 * then a background duplicate check. Duplicates trigger another confirmation before the export;
 * otherwise it exports at once and shows a toast plus an analytics event. contactExportStage
 * records the current step and decides what a positive dialog click does next. The fragment is
 * retained, so stage and selected account survive a rotation. The host calls doExport to begin.
 */
package com.pelnenix.bearing.client.eventguide.contacts.export;

import android.Manifest;
import android.accounts.Account;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.client.util.permissions.PermissionDelegate;
import com.pelnenix.util.analytics.TrackedParameterContext;

import java.util.List;

/**
 *  Export contact dialog
 */
public class ContactExportHandlerFragment extends Fragment implements AccountSelectionDialog.AccountSelectionDelegate {
    public static final String TAG = ContactExportHandlerFragment.class.getSimpleName();
    /**
     * Every dialog in the flow uses this one tag, so onActivityCreated can find whichever one is
     * showing.
     */
    private static final String ALERT_DIALOG_TAG = TAG + "AlertDialog";

    /**
     * Moves SelectAccount, then ConfirmAccount, then Export, then FoundDuplicate or
     * ExportComplete; a negative click sets ExportCancelled.
     */
    private ContactExportStage contactExportStage = ContactExportStage.SelectAccount;
    private ContactsAPIHandler contactsAPIHandler = new ContactsAPIHandler();
    private Account selectedAccount = null;

    public ContactExportHandlerFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps contactExportStage, selectedAccount and contactsAPIHandler
        // across configuration changes.
        setRetainInstance(true);
    }

    // Set new delegate if view rotate
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Fragment dialogFragment = getActivity().getSupportFragmentManager().findFragmentByTag(ALERT_DIALOG_TAG);
        // The dialog's type picks the delegate: a confirmation dialog gets a new click listener
        // tied to this instance, and the account picker gets this fragment.
        if (dialogFragment instanceof AlertDialogFragment) {
            ((AlertDialogFragment) dialogFragment).setDelegate(new ContactExportDialogOnClickListener());
        } else if (dialogFragment instanceof AccountSelectionDialog) {
            ((AccountSelectionDialog) dialogFragment).setDelegate(this);
        }
    }

    // call from activity to export contact
    public void doExport() {
        Account[] devicesAccounts = contactsAPIHandler.getAccounts();
        AccountSelectionDialog accountSelectionDialog = new AccountSelectionDialog();
        accountSelectionDialog.setDelegate(this);
        Bundle  bundle = new Bundle();
        // The picker receives the device accounts through its arguments under "accounts".
        bundle.putParcelableArray("accounts", devicesAccounts);
        accountSelectionDialog.setArguments(bundle);
        accountSelectionDialog.show(getFragmentManager(), ALERT_DIALOG_TAG);
        contactExportStage = ContactExportStage.SelectAccount;
    }

    // show duplicate confirmation dialog
    private void showDuplicateContactDialog() {
        AlertDialogFragment alertDialogFragment = AlertDialogFragment.buildDialog(R.string.contacts_my_contacts_export_duplicate_contact_dialog_title, R.string.contacts_my_contacts_export_duplicate_contact_dialog_message, R.string.contacts_my_contacts_export_duplicate_contact_dialog_button, R.string.universal_cancel, new ContactExportDialogOnClickListener());
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(alertDialogFragment, ALERT_DIALOG_TAG);
        // Allowing state loss lets the dialog be added from onPostExecute even after the activity
        // has saved its state.
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void onSelectAccount(Account selectedAccount) {
        // Kept for both the duplicate check and the export itself.
        this.selectedAccount = selectedAccount;
        showConfirmSelectionDialog();
        // exportContacts acts only in ConfirmAccount or FoundDuplicate, so this stage arms the
        // confirmation's positive button.
        contactExportStage = ContactExportStage.ConfirmAccount;
    }

    private void showConfirmSelectionDialog() {
        AlertDialogFragment alertDialogFragment = AlertDialogFragment.buildDialog(R.string.contacts_my_contacts_export_confirm_title, R.string.contacts_my_contacts_export_confirm_message, R.string.universal_confirm, R.string.universal_cancel, new ContactExportDialogOnClickListener());
        alertDialogFragment.show(getFragmentManager(), ALERT_DIALOG_TAG);
    }

    /**
     * Returns null when the fragment has no arguments.
     */
    private String getSelectedContactOid() {
        if (getArguments() == null) {
            return null;
        }

        return getArguments().getString("oid");
    }

    private class ContactExportDialogOnClickListener extends AlertDialogFragment.DialogOnClickListener {

        @Override
        public void doPositiveClick(AlertDialogFragment dialog) {
            final Context context = getContext();
            final String[] permissions = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};

            // Permission is requested only when the host is a ManagedPermissionActivity; otherwise
            // the positive click has no effect.
            if (getActivity() instanceof ManagedPermissionActivity) {
                PermissionDelegate permissionDelegate = new PermissionDelegate(context, permissions) {
                    @Override
                    public void onPermissionGranted() { exportContacts(); }
                };

                ManagedPermissionActivity managedPermissionActivity = (ManagedPermissionActivity) getActivity();
                // Request code 32; exportContacts runs only from onPermissionGranted.
                managedPermissionActivity.getPermissionManager().requestPermissions(32, permissions, permissionDelegate, null);
            }
        }

        @Override
        public void doNegativeClick(AlertDialogFragment dialog) {
            // No stage other than ConfirmAccount or FoundDuplicate lets exportContacts act, so
            // cancelling either dialog ends the flow.
            contactExportStage = ContactExportStage.ExportCancelled;
        }

        private void exportContacts() {
            if (contactExportStage == ContactExportStage.ConfirmAccount) {
                // Switching to Export before the task starts means a repeated grant while it runs
                // matches neither branch.
                contactExportStage = ContactExportStage.Export;

                new AsyncTask<Void, Void, List<Object>>() {

                    @Override
                    protected List<Object> doInBackground(Void... params) {
                        List<String> duplicatesUIDList = contactsAPIHandler.getDuplicateContacts(getActivity(), selectedAccount, getSelectedContactOid());
                        // A null or empty list counts as no duplicates, and the export goes ahead
                        // in the same task.
                        if (duplicatesUIDList != null && !duplicatesUIDList.isEmpty()) {
                            contactExportStage = ContactExportStage.FoundDuplicate;
                            // Here null stands for found duplicates; onPostExecute tells this
                            // apart from an export failure by the stage.
                            return null;
                        }

                        return contactsAPIHandler.exportContacts(getActivity(), selectedAccount, getSelectedContactOid());
                    }

                    @Override
                    protected void onPostExecute(List<Object> result) {
                        if (contactExportStage == ContactExportStage.FoundDuplicate) {
                            // The duplicate dialog's positive click re-enters exportContacts with
                            // stage FoundDuplicate, which takes the second branch.
                            showDuplicateContactDialog();
                        } else {
                            // A null export result counts as failure, and the stage stays at
                            // Export.
                            if (result == null) {
                                Toast.makeText(ApplicationDelegate.getContext(), R.string.contacts_my_contacts_export_failure_message, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(ApplicationDelegate.getContext(), R.string.contacts_my_contacts_export_success_message, Toast.LENGTH_SHORT).show();
                                contactExportStage = ContactExportStage.ExportComplete;
                            }
                            // Logged after success and failure alike, but not when duplicates were
                            // found.
                            AnalyticsEngine.logContactExport(TrackedParameterContext.ACTION_CONTEXT_DETAIL, 1);
                        }
                    }

                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if (contactExportStage == ContactExportStage.FoundDuplicate) {
                // Reached after the user accepts duplicates, so it exports without checking again.
                new AsyncTask<Void, Void, List<Object>>() {
                    @Override
                    protected List<Object> doInBackground(Void... params) {
                        return contactsAPIHandler.exportContacts(getActivity(), selectedAccount, getSelectedContactOid());
                    }

                    @Override
                    protected void onPostExecute(List<Object> result) {
                        if (result == null) {
                            Toast.makeText(ApplicationDelegate.getContext(), R.string.contacts_my_contacts_export_failure_message, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(ApplicationDelegate.getContext(), R.string.contacts_my_contacts_export_success_message, Toast.LENGTH_SHORT).show();
                            contactExportStage = ContactExportStage.ExportComplete;
                        }
                        AnalyticsEngine.logContactExport(TrackedParameterContext.ACTION_CONTEXT_DETAIL, 1);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Steps of the export flow; exportContacts branches only on ConfirmAccount and FoundDuplicate.
     */
    public enum ContactExportStage {
        SelectAccount,
        ConfirmAccount,
        Export,
        FoundDuplicate,
        ExportComplete,
        ExportCancelled
    }
}
