/*
 * Shows an achievement as a non-modal popup at the bottom of the screen that closes itself after
 * the achievement's display time or when the user touches it. The achievement is read in onCreate.
 * onCreateView fills the texts and sets the window's gravity and touch flags. onResume sizes the
 * window and starts the auto-dismiss timer, and onStop cancels that timer. The timer is posted to
 * the main looper, so the dismissal runs on the UI thread.
 */
package com.pelnenix.bearing.game.widget;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.game.model.Achievement;

public class AchievementDialogFragment extends DialogFragment {

    /**
     * Set in onCreate before any view exists. Both populateViews and scheduleDismiss dereference
     * it, so the arguments must carry a parcelable under "achievement".
     */
    private Achievement achievement;
    /**
     * The handler and runnable are replaced on every onResume, and unscheduleDismiss removes only
     * the most recently posted runnable.
     */
    Handler handler;
    Runnable runnable;

    /**
     * Static, so one flag is shared by every instance of this dialog; it is reset to false
     * whenever any instance stops.
     */
    private static Boolean showing = false;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes precedence over the arguments, so a restored fragment uses the value
        // written in onSaveInstanceState.
        if (savedInstanceState != null) {
            achievement = savedInstanceState.getParcelable("achievement");
        } else {
            achievement = getArguments().getParcelable("achievement");
        }
        // Retaining the instance keeps the achievement field across configuration changes, and
        // onDestroyView checks this flag.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.achievement_layout, container, false);
        populateViews(result);
        showAtBottom();
        allowInteraction();
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        setDialogWindowSize();
        scheduleDismiss();
    }

    private void setDialogWindowSize() {
        int width;
        // Tablets get a fixed width from a dimension resource, while phones span the full display
        // width in pixels. The height always wraps the content.
        if (ApplicationDelegate.isTablet()) {
            width = getResources().getDimensionPixelSize(R.dimen.achievement_width);
        } else {
            width = getResources().getDisplayMetrics().widthPixels;
        }

        getDialog().getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
    }


    private void populateViews(final View view) {
        ((TextView) view.findViewById(R.id.achievement_points)).setText(achievement.getDisplayPoints());
        ((TextView) view.findViewById(R.id.achievement_title)).setText(achievement.getTitle());
        ((TextView) view.findViewById(R.id.achievement_tip)).setText(achievement.getTip());
    }

    private void showAtBottom() {
        if (ApplicationDelegate.isTablet()) {
            getDialog().getWindow().setGravity(Gravity.BOTTOM);
        } else {
            // On phones the gravity also fills horizontally, matching the full-width layout set in
            // setDialogWindowSize.
            getDialog().getWindow().setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);
        }
    }

    private void allowInteraction() {

        getDialog().setCancelable(true);
        // FLAG_NOT_TOUCH_MODAL lets touches outside the dialog reach the activity behind it, and
        // FLAG_WATCH_OUTSIDE_TOUCH still reports those outside touches to this window.
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

        // Any touch reaching the root view dismisses the dialog, including outside touches
        // reported through the flag above. Returning false leaves the event unconsumed.
        getDialog().getWindow().getDecorView().getRootView().setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(final View view, final MotionEvent motionEvent) {
                AchievementDialogFragment.this.getDialog().dismiss();
                return false;
            }
        });

    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping cancels any pending auto-dismiss; the next onResume posts a fresh one with the
        // full display time.
        unscheduleDismiss();
        synchronized (showing) {
            showing = false;
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("achievement", achievement);
    }

    @Override
    public void onDestroyView() {
        // For a retained instance, clearing the dismiss message keeps the view teardown during a
        // configuration change from dismissing the dialog.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    private void unscheduleDismiss() {
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
    }

    private void scheduleDismiss() {
        // Hide the achievement after a certain amount of time.
        runnable = new Runnable() {

            @Override
            public void run() {
                // Dismissal is skipped if the fragment is no longer visible.
                // dismissAllowingStateLoss avoids an exception when state has already been saved.
                if (AchievementDialogFragment.this.isVisible()) {
                    dismissAllowingStateLoss();
                }
            }
        };
        handler = new Handler(Looper.getMainLooper());
        // The display time is used as milliseconds after an int cast; for example, 3000 hides the
        // dialog three seconds after onResume.
        handler.postDelayed(runnable, (int)achievement.getDisplayTime());
    }

}
