/*
 * Builds an AlertDialog from a title, message, optional body layout, icon, custom title layout and
 * up to three button texts that callers store in fields before the fragment is shown, either
 * through the setters or through the static buildDialog and buildAndShowDialog helpers.
 * onCreateDialog reads those fields. Every button shares one click listener, which routes the
 * pressed button to the current DialogOnClickListener. Title, message, button texts, layout and
 * icon are written to the saved-state bundle and read back in onCreate, so a recreated fragment
 * rebuilds the same dialog. The delegate and the custom title layout are not saved, and they stay
 * unset on a recreated instance.
 */
package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * General-purpose alert dialog with an optional title, message, custom view, icon
 * and up to three buttons. Button clicks are forwarded to a {@link DialogOnClickListener}.
 */
public class AlertDialogFragment extends DialogFragment {
    /**
     * Read when a button is clicked, not when the dialog is built, so a delegate set or replaced
     * after showing still receives the clicks; it is held only in memory.
     */
    protected DialogOnClickListener onClickDelegate;
    protected View rootView;
    private String title;
    private String msg;
    /**
     * Layout inflated as the dialog body; 0 means none, which is also what onCreate reads back
     * when no value was saved.
     */
    private int layoutResID;
    /**
     * Icon resource, with 0 meaning no icon; it is protected so subclasses can set it before the
     * dialog is built.
     */
    protected int iconResID = 0;
    /**
     * A null button text leaves that button off the dialog.
     */
    private String positiveText;
    private String negativeText;
    private String neutralText;
    /**
     * Layout whose root must be a TextView, used in place of the plain title; 0 keeps the standard
     * title.
     */
    private int customTitleView = 0;


    public static AlertDialogFragment newInstance() {
        return new AlertDialogFragment();
    }

    public void setView(int layoutResID) {
        this.layoutResID = layoutResID;
    }

    public void setDelegate(DialogOnClickListener onClickDelegate) {
        this.onClickDelegate = onClickDelegate;
    }

    public DialogOnClickListener getDelegate() {
        return onClickDelegate;
    }

    // Set arguments from strings
    public void setArguments(String title, String message, String positiveText) {
        // The chained overloads pass null for the buttons they omit and overwrite any text set
        // earlier, so only the given buttons appear.
        setArguments(title, message, positiveText, null);
    }

    public void setArguments(String title, String message, String positiveText, String negativeText) {
        setArguments(title, message, positiveText, negativeText, null);
    }

    /**
     * Each string overwrites its field, null included, so a null entry removes that part from the
     * dialog.
     */
    public void setArguments(String title, String msg, String positiveText, String negativeText, String neutralText) {
        this.title = title;
        this.msg = msg;
        this.positiveText = positiveText;
        this.negativeText = negativeText;
        this.neutralText = neutralText;
    }

    // Set arguments from resource IDs using default button text
    public void setArgumentsWithDefaultButtons(int titleResId, int messageResId) {
        // Uses the shared ok and cancel strings for the positive and negative buttons, with no
        // neutral button.
        setArguments(titleResId, messageResId, R.string.universal_ok, R.string.universal_cancel);
    }

    // Set arguments from resource IDs with only positive button
    public void setArguments(int titleResId, int messageResId, int positiveButtonTextResId) {
        setArguments(titleResId, messageResId, positiveButtonTextResId, -1);
    }

    // Set arguments from resource IDs without neutral button
    public void setArguments(int titleResId, int messageResId, int positiveButtonTextResId, int negativeButtonTextResId) {
        setArguments(titleResId, messageResId, positiveButtonTextResId, negativeButtonTextResId, -1);
    }

    // Set arguments from resource IDs
    public void setArguments(int titleResId, int messageResId, int positiveButtonTextResId, int negativeButtonTextResId, int neutralButtonTextResId) {
        // Strings are resolved once, here, through the application context. A value of -1 marks a
        // part as not given. Unlike the String overloads, a skipped part keeps whatever text its
        // field already held: for example, a negative text set earlier survives a call that passes
        // -1 for it.
        Context context = ApplicationDelegate.getContext();
        if (titleResId != -1) {
            this.title = context.getString(titleResId);
        }
        if (messageResId != -1) {
            this.msg = context.getString(messageResId);
        }
        if (positiveButtonTextResId != -1) {
            this.positiveText = context.getString(positiveButtonTextResId);
        }
        if (negativeButtonTextResId != -1) {
            this.negativeText = context.getString(negativeButtonTextResId);
        }
        if (neutralButtonTextResId != -1) {
            this.neutralText = context.getString(neutralButtonTextResId);
        }
    }

    // Restore instance state.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a recreated fragment has a bundle. getInt gives 0 for a key that was never written,
        // which matches the 0 sentinel for no layout or icon.
        if (savedInstanceState != null) {
            this.title = savedInstanceState.getString("title");
            this.msg = savedInstanceState.getString("message");
            this.positiveText = savedInstanceState.getString("positiveButtonText");
            this.negativeText = savedInstanceState.getString("negativeButtonText");
            this.neutralText = savedInstanceState.getString("neutralButtonText");
            this.layoutResID = savedInstanceState.getInt("layoutResID");
            this.iconResID = savedInstanceState.getInt("iconResID");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle saved) {
        // Runs after onCreate, so restored values are already in place; each part is added only
        // when its field is set.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        if (title != null) {
            builder.setTitle(title);
        }

        if (msg != null) {
            builder.setMessage(msg);
        }

        // inflater for either setView or setCustomTitle
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        // The inflated view is kept in rootView so subclasses or callers can reach its children
        // after the dialog is created.
        if (layoutResID != 0 ) {
            rootView = inflater.inflate(layoutResID, null);
            builder.setView(rootView);
        }

        if (iconResID != 0 ) {
            builder.setIcon(iconResID);
        }

        // which identifies the pressed button; any value other than the three button constants is
        // ignored.
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case AlertDialog.BUTTON_POSITIVE:
                        if (getDelegate() != null) {
                            getDelegate().doPositiveClick(AlertDialogFragment.this);
                        }
                        break;
                    case AlertDialog.BUTTON_NEUTRAL:
                        if (getDelegate() != null) {
                            getDelegate().doNeutralClick(AlertDialogFragment.this);
                        }
                        break;
                    case AlertDialog.BUTTON_NEGATIVE:
                        if (getDelegate() != null) {
                            getDelegate().doNegativeClick(AlertDialogFragment.this);
                        }
                        break;
                }
            }
        };

        // Only set buttons if there is text to be set.
        if (positiveText != null) {
            builder.setPositiveButton(positiveText, dialogListener);
        }

        if (negativeText != null) {
            builder.setNegativeButton(negativeText, dialogListener);
        }

        if (neutralText != null) {
            builder.setNeutralButton(neutralText, dialogListener);
        }

        // The inflated root is cast to TextView, so the layout's root must be a TextView. The
        // title text is copied into it, and a null title leaves it empty.
        if (customTitleView != 0) {
            TextView tv = (TextView) inflater.inflate(customTitleView, null);
            builder.setCustomTitle(tv);
            // Set the title to what was set.
            tv.setText(title);
        }

        return builder.create();
    }

    // Save instance state.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Layout and icon are written only when set; a missing key reads back as 0 in onCreate,
        // which gives the same result.
        if (layoutResID != 0) {
            outState.putInt("layoutResID", layoutResID);
        }

        if (iconResID != 0) {
            outState.putInt("iconResID", iconResID);
        }

        outState.putString("title", title);
        outState.putString("message", msg);
        outState.putString("positiveButtonText", positiveText);
        outState.putString("negativeButtonText", negativeText);
        outState.putString("neutralButtonText", neutralText);
    }

    @Override
    public void onDestroyView() {
        // keep a retained dialog from being dismissed when its view is destroyed
        if (getDialog() != null) {
            // Clearing the dismiss message stops the dialog's teardown from reaching the fragment
            // as a dismissal.
            if (getRetainInstance()) {
                getDialog().setDismissMessage(null);
            }
        }
        super.onDestroyView();
    }

    /**
     * @param title The title string resource id.
     * @param msg The message string resource id.
     * @param positiveText The positive button text, string resource id.
     * @param delegate Handles the callbacks for the various user actions.
     * @return an AlertDialogFragment.
     */
    public static AlertDialogFragment buildDialog (int title, int msg, int positiveText,
                                                   AlertDialogFragment.DialogOnClickListener delegate) {
        // The int arguments are resource ids, resolved immediately through the application
        // context. The negative text stays null, so only a positive button is shown.
        AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
        alertDialogFragment.setDelegate(delegate);
        alertDialogFragment.setArguments(title, msg, positiveText);

        return alertDialogFragment;
    }

    public static AlertDialogFragment buildDialog(String title, String msg, String positiveText, String negativeText,
                                                  AlertDialogFragment.DialogOnClickListener delegate) {
        AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
        alertDialogFragment.setDelegate(delegate);
        // The neutral text is null, so at most positive and negative buttons appear.
        alertDialogFragment.setArguments(title, msg, positiveText, negativeText);

        return alertDialogFragment;
    }

    public static AlertDialogFragment buildDialog (int title, int msg, int positiveText, int negativeText, DialogOnClickListener delegate, boolean isCancelable) {
        AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
        alertDialogFragment.setDelegate(delegate);
        alertDialogFragment.setArguments(title, msg, positiveText, negativeText);
        // false stops back presses and outside taps from cancelling, so the user must press a
        // button.
        alertDialogFragment.setCancelable(isCancelable);

        return alertDialogFragment;
    }

    public static AlertDialogFragment buildDialog (int title, int msg, int positiveText, int negativeText, DialogOnClickListener delegate) {
        // Defaults to cancelable.
        return buildDialog(title, msg, positiveText, negativeText, delegate, true);
    }

    public static void buildAndShowDialog(int title, int msg, int positiveText,
                                          FragmentActivity activity,
                                          DialogOnClickListener delegate) {
        // With a null activity nothing is shown, and the delegate is never called.
        if (activity == null) return;
        AlertDialogFragment alertDialogFragment = buildDialog(title, msg, positiveText, delegate);
        // Shown under the same tag that show(FragmentManager) checks, so a later call to that
        // method will not add a second dialog while this one is present.
        alertDialogFragment.show(activity.getSupportFragmentManager(), "alertDialog");
    }

    public static void buildAndShowDialog(int title, int msg, int positiveText, int negativeText,
                                          FragmentActivity activity,
                                          AlertDialogFragment.DialogOnClickListener delegate) {
        if (activity == null) return;
        AlertDialogFragment alertDialogFragment = buildDialog(title, msg, positiveText, negativeText, delegate);
        alertDialogFragment.show(activity.getSupportFragmentManager(), "alertDialog");
    }

    public void show(FragmentManager manager) {
        FragmentTransaction ft = manager.beginTransaction();

        // make sure an alert dialog is not already being displayed
        if (manager.findFragmentByTag("alertDialog") == null) {
            this.show(ft, "alertDialog");
        }
    }

    public void setCustomTitleView(int layoutResID) {
        this.customTitleView = layoutResID;
    }

    /**
     * Positive clicks must be handled; neutral and negative clicks do nothing unless overridden.
     */
    public abstract static class DialogOnClickListener {
        public abstract void doPositiveClick(AlertDialogFragment alertDialogFragment);

        public void doNeutralClick(AlertDialogFragment alertDialogFragment) {
            // meant to be overridden if necessary
        }

        public void doNegativeClick(AlertDialogFragment alertDialogFragment) {
            // meant to be overridden if necessary
        }
    }
}
