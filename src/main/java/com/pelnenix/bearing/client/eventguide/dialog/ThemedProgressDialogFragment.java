/*
 * Shows a retained, non-cancelable progress dialog. Its layout is chosen by Type, and the
 * colouring of its bar is chosen through ProgressUtil by the Type and Style pair. Style, type,
 * title and percentage live in fields that are saved to and restored from the bundle, so a rebuilt
 * dialog shows the same state. setProgress and setTitle always update the fields, but they push
 * into the views only once onCreateDialog has found them, so both may be called before or after
 * showing. Style and type are read only in onCreateDialog and must be set before the dialog is
 * built.
 */
package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.pelnenix.bearing.R;
import com.pelnenix.view.util.ProgressUtil;

public class ThemedProgressDialogFragment extends DialogFragment {
    public enum Type {INDETERMINATE, DETERMINATE};

    public static enum Style {APP, EVENT}

    /**
     * Together with the type default, this gives an indeterminate, event-styled dialog.
     */
    private Style style = Style.EVENT;

    private Type type = Type.INDETERMINATE;

    private String title = null;

    /**
     * Progress out of 100, which is the bar's maximum.
     */
    private int percentage = 0;

    private TextView message;
    private ProgressBar progressBar;
    private TextView progressPercent;
    private TextView progressNumber;

    private DialogInterface.OnCancelListener cancelListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment instance survives configuration changes, and onDestroyView keeps its dialog
        // from being dismissed along the way.
        setRetainInstance(true);

        if (savedInstanceState != null) {
            // valueOf reads the names that onSaveInstanceState wrote; it always writes both.
            style = Style.valueOf(savedInstanceState.getString("style"));
            type = Type.valueOf(savedInstanceState.getString("type"));
            title = savedInstanceState.getString("title");
            percentage = savedInstanceState.getInt("progress");
        }

        // Back presses and outside taps cannot close the dialog; it ends only when code dismisses
        // it.
        setCancelable(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("style", style.name());
        outState.putString("type", type.name());
        outState.putString("title", title);
        outState.putInt("progress", percentage);
    }

    @Override
    public Dialog onCreateDialog(Bundle saved) {
        // Any type other than INDETERMINATE uses the determinate layout.
        int layoutRes = Type.INDETERMINATE.equals(getType())
                ? R.layout.themed_progress_dialog : R.layout.themed_progress_dialog_determinate;
        View content = View.inflate(getActivity(), layoutRes, null);

        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity(), R.style.ThemedProgressDialogTheme);
        builder.setView(content);
        builder.setOnCancelListener(cancelListener);
        builder.setCancelable(false);

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);

        message = content.findViewById(R.id.message);
        progressBar = content.findViewById(R.id.progress);
        progressPercent = content.findViewById(R.id.progress_percent);
        progressNumber = content.findViewById(R.id.progress_number);

        // Only a layout with all three views gets a 0 to 100 bar. The stored percentage is then
        // reapplied: a saved 40, for example, fills the bar to 40 of 100 and is written into both
        // texts.
        if (progressBar != null && progressPercent != null && progressNumber != null) {
            progressBar.setIndeterminate(false);
            progressBar.setMax(100);
            setProgress(percentage);
        }

        // With no title, the message view keeps the visibility given by the layout.
        if (title != null) {
            message.setText(title);
            message.setVisibility(View.VISIBLE);
        }

        if (Type.INDETERMINATE.equals(getType()) && Style.APP.equals(getStyle())) {
            ProgressUtil.themeIndeterminateProgressBarWithAppTheme(progressBar);
        } else if (Type.INDETERMINATE.equals(getType()) && Style.EVENT.equals(getStyle())) {
            ProgressUtil.themeIndeterminateProgressBarWithEventTheme(progressBar);
        } else if (Type.DETERMINATE.equals(getType())
                && Style.APP.equals(getStyle())) {
            ProgressUtil.themeDeterminateProgressBarWithAppTheme(progressBar);
        } else if (Type.DETERMINATE.equals(getType())
                && Style.EVENT.equals(getStyle())) {
            ProgressUtil.themeDeterminateProgressBarWithEventTheme(progressBar);
        }

        return dialog;
    }

    @Override
    public void onDestroyView() {
        // keep a retained dialog from being dismissed when its view is destroyed
        if (getDialog() != null) {
            if (getRetainInstance()) {
                getDialog().setDismissMessage(null);
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // The fragment takes over the dialog's cancel listener once shown, so it passes the cancel on.
        if (cancelListener != null) {
            cancelListener.onCancel(dialog);
        }
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener cancelListener) {
        this.cancelListener = cancelListener;
        // If the dialog is not built yet, the listener is applied through onCancel once it is shown.
        if (getDialog() != null) {
            getDialog().setOnCancelListener(this.cancelListener);
        }
    }

    /**
     * The value is stored unchanged for saving, and it reaches the views only when they exist;
     * with a max of 100, a value of 25 fills a quarter of the bar.
     */
    public void setProgress(int newProgress) {
        percentage = newProgress;
        if (progressBar != null && progressPercent != null && progressNumber != null) {
            progressBar.setProgress(newProgress);
            progressPercent.setText(getString(R.string.progress_percent, newProgress));
            progressNumber.setText(getString(R.string.progress_number, newProgress, progressBar.getMax()));
        }
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public Style getStyle() {
        return this.style;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public Type getType() {
        return this.type;
    }

    /**
     * A null title is stored, so it drops out of saved state, but the text already on screen
     * stays.
     */
    public void setTitle(String newTitle) {
        title = newTitle;
        if (message != null && title != null) {
            message.setText(newTitle);
        }
    }
}
