package com.pelnenix.bearing.client.eventguide.contacts.export;

import android.accounts.Account;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.pelnenix.bearing.R;

/**
 * Lists the device's accounts (argument "accounts") to export a contact into; without any, the
 * device itself (a null account).
 */
public class AccountSelectionDialog extends DialogFragment {

    public interface AccountSelectionDelegate {
        void onSelectAccount(Account selectedAccount);
    }

    private AccountSelectionDelegate delegate;

    public void setDelegate(AccountSelectionDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Parcelable[] given = getArguments() == null ? null : getArguments().getParcelableArray("accounts");
        final Account[] accounts = new Account[given == null ? 0 : given.length];
        String[] names = new String[Math.max(1, accounts.length)];
        names[0] = getString(R.string.contacts_my_contacts_export_device_account);
        for (int i = 0; i < accounts.length; i++) {
            accounts[i] = (Account) given[i];
            names[i] = accounts[i].name;
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.contacts_my_contacts_export_account_title)
                .setItems(names, (dialog, which) -> {
                    if (delegate != null) {
                        delegate.onSelectAccount(accounts.length == 0 ? null : accounts[which]);
                    }
                })
                .setNegativeButton(R.string.universal_cancel, null)
                .create();
    }
}
