package com.pelnenix.bearing.client.navigation.access;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.dialog.AccessDialog;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;

/**
 * Builds the dialogs of access checks: sign in (to go on, or to sync what was done), be visible on
 * the attendee list, or access revoked.
 */
public abstract class AccessDialogBuilder {

    public enum Type {
        LOGIN(R.string.access_login_title, R.string.access_login_message, R.string.universal_login_action),
        LOGIN_TO_SYNC(R.string.access_login_title, R.string.access_login_to_sync_message, R.string.universal_login_action),
        ACCESS_REQUIRE_VISIBLE_ATTENDEE(R.string.access_visible_title, R.string.access_visible_message, R.string.access_visible_action),
        ACCESS_REVOKED(R.string.access_revoked_title, R.string.access_revoked_message, R.string.universal_ok),
        ACCESS_REVOKED_RESTRICTED_ACCESS(R.string.access_revoked_title, R.string.access_restricted_message, R.string.universal_ok);

        final int title;
        final int message;
        final int positive;

        Type(int title, int message, int positive) {
            this.title = title;
            this.message = message;
            this.positive = positive;
        }
    }

    /** Does a syncable action when the user chooses to go on; false when it could not be done. */
    public interface SyncableActionHandler {
        boolean onPositiveButtonClick();
    }

    /** An alert that knows its access type (kept across re-creation). */
    public static class Dialog extends AlertDialogFragment implements AccessDialog {
        @Override
        public Type getType() {
            return Type.valueOf(getArguments().getString("access_type"));
        }
    }

    private final Type type;
    private AlertDialogFragment.DialogOnClickListener onClickDelegate;

    protected AccessDialogBuilder(Type type) {
        this.type = type;
    }

    public static DialogFragment buildDialog(Type type, AlertDialogFragment.DialogOnClickListener delegate) {
        Dialog dialog = new Dialog();
        Bundle args = new Bundle();
        args.putString("access_type", type.name());
        dialog.setArguments(args);
        if (type == Type.ACCESS_REVOKED || type == Type.ACCESS_REVOKED_RESTRICTED_ACCESS) {
            dialog.setArguments(type.title, type.message, type.positive);
        } else {
            dialog.setArguments(type.title, type.message, type.positive, R.string.universal_cancel);
        }
        dialog.setDelegate(delegate);
        return dialog;
    }

    public void setOnClickDelegate(AlertDialogFragment.DialogOnClickListener onClickDelegate) {
        this.onClickDelegate = onClickDelegate;
    }

    public AlertDialogFragment.DialogOnClickListener getOnClickDelegate() {
        return onClickDelegate;
    }

    public DialogFragment build() {
        return buildDialog(type, onClickDelegate);
    }

    public static class Simple extends AccessDialogBuilder {
        public Simple(Type type) {
            super(type);
        }
    }

    public static class Login extends AccessDialogBuilder {
        public Login() {
            super(Type.LOGIN);
        }
    }

    /** Sign in to sync what the action keeps (its sync key), from the screen opened with the URL. */
    public static class LoginToSync extends AccessDialogBuilder {
        public LoginToSync(String syncKey, String launchedWithUrl, AlertDialogFragment.DialogOnClickListener delegate) {
            super(Type.LOGIN_TO_SYNC);
            setOnClickDelegate(delegate);
        }
    }
}
