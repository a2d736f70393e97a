/*
 * Hosts a version-check dialog built from the AppVersionCheckerResponse passed as the
 * "keyJsonResponse" extra. The activity adds a single AppVersionCheckerDialog, which copies the
 * response into its arguments and reads it back in each callback. A NOTICE response offers cancel
 * and update buttons, and closing the dialog finishes the activity. An UNSUPPORTED response offers
 * only update and ignores outside taps; when the user closes it, background services stop and
 * every activity of the task's affinity closes. Other statuses show only the title and message,
 * and dismissing them leaves the activity open.
 */
package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.navigation.access.NullIntentException;
import com.pelnenix.bearing.client.startup.AppVersionCheckerResponse;

public class AppVersionCheckerDialogActivity extends FragmentActivity {
    /**
     * Null when the activity finished early for a missing response, which keeps onDestroy from
     * stopping services.
     */
    AppVersionCheckerResponse.Status dialogType;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppVersionCheckerResponse response = getIntent().getParcelableExtra("keyJsonResponse");
        // Without a response there is nothing to show, so the activity closes at once.
        if (response == null) {
            finish();
            return;
        }

        dialogType = response.getStatus();

        // The dialog theme applies when no transparent background was requested. It also applies
        // to an UNSUPPORTED response being recreated, even if transparency was asked for.
        if (!getIntent().getBooleanExtra("keyTransparentBackground", false)
                || (dialogType == AppVersionCheckerResponse.Status.UNSUPPORTED && savedInstanceState != null)) {
            // Redo the theming if we're setting a real dialog
            setTheme(R.style.cc_Bearing_EventDirectory);
        }

        // After recreation the fragment manager restores the existing dialog, so adding another
        // here would show two.
        if (getSupportFragmentManager().findFragmentByTag("tagAppVersionCheckerDialog") != null) {
            return;
        }

        DialogFragment fragment = AppVersionCheckerDialog.newInstance(response);
        fragment.show(getSupportFragmentManager(), "tagAppVersionCheckerDialog");
    }

    @Override
    protected void onDestroy() {
        // Services are stopped for UNSUPPORTED however the activity ends, not only through the
        // dialog's dismissal.
        if (dialogType == AppVersionCheckerResponse.Status.UNSUPPORTED) {
            ApplicationDelegate.stopAllBackgroundServices(this);
        }

        super.onDestroy();
    }

    public static class AppVersionCheckerDialog extends DialogFragment {
        /**
         * Set once the view is torn down, so the dismissal that comes with it is told apart from the user's.
         */
        private boolean viewDestroyed;

        /**
         * The response is kept in the arguments bundle, so a recreated fragment rebuilds the same
         * dialog.
         */
        static AppVersionCheckerDialog newInstance(AppVersionCheckerResponse response) {
            AppVersionCheckerDialog dialog = new AppVersionCheckerDialog();

            Bundle arguments = new Bundle();
            arguments.putParcelable("keyJsonResponse", response);
            dialog.setArguments(arguments);

            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            Bundle arguments = getArguments();
            final AppVersionCheckerResponse response = arguments.getParcelable("keyJsonResponse");

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setTitle(response.getTitle())
                    .setMessage(response.getMessage());

            switch (response.getStatus()) {
                case NOTICE:
                    // Recorded each time the dialog is built, so a recreation records it again.
                    PreferencesHelper.setHasShownAppVersionCheckerNoticeDialog(true);
                    builder.setNegativeButton(R.string.universal_cancel, null);
                    // falls through: a notice also offers the update button
                case UNSUPPORTED:
                    // Pressing this button also dismisses the dialog. onDismiss then finishes the
                    // activity or the task, even when the empty-URL check below opens nothing.
                    builder.setPositiveButton(R.string.app_version_checker_update_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (TextUtils.isEmpty(response.getDownloadUrl())) {
                                return;
                            }
                            openAppStore(getActivity(), response.getDownloadUrl());
                        }
                    });
                    break;
            }
            return builder.create();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            AppVersionCheckerResponse response = getArguments()
                    .getParcelable("keyJsonResponse");

            // Back still cancels the dialog, and that cancel ends in onDismiss like any other
            // close.
            if (response.getStatus() == AppVersionCheckerResponse.Status.UNSUPPORTED) {
                getDialog().setCanceledOnTouchOutside(false);
            }
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onDestroyView() {
            // Done even when not retained. The dismissal that comes with tearing down the view
            // (the fragment calls onDismiss itself) then does not finish the activity.
            viewDestroyed = true;
            if (getDialog() != null) {
                getDialog().setDismissMessage(null);
            }
            super.onDestroyView();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            // A dismissal caused by view teardown, such as during a configuration change, must not
            // end the activity or the task.
            if (viewDestroyed) {
                return;
            }
            AppVersionCheckerResponse response = getArguments().getParcelable("keyJsonResponse");
            switch (response.getStatus()) {
                case NOTICE:
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                    break;
                case UNSUPPORTED:
                    if (getActivity() != null) {
                        ApplicationDelegate.stopAllBackgroundServices(getActivity());
                        // finishAffinity closes this activity and those below it that share its
                        // affinity, so the user is not returned to the app's earlier screens.
                        getActivity().finishAffinity();
                    }
                    break;
            }
        }

        private void openAppStore(Context context, String appStoreURL) {
            IntentBuilder intentBuilder = new IntentBuilder();

            try {
                // If the URL yields no intent, the exception is dropped and nothing starts; the
                // button has already dismissed the dialog.
                startActivity(intentBuilder.buildIntentFromUrl(context, appStoreURL));
            } catch (NullIntentException e) {
                // ignore
            }
        }
    }
}
