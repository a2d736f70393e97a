package com.pelnenix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.pelnenix.bearing.R;

/**
 * A small label (a pill) that shows a state, such as a session's place request waiting for the hub.
 */
public class PillView extends AppCompatTextView {

    public PillView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPillState(PillState state) {
        setVisibility(state.textRes == 0 ? View.GONE : View.VISIBLE);
        if (state.textRes != 0) {
            setText(state.textRes);
        }
    }

    public static class PillState {
        final int textRes;

        private PillState(int textRes) {
            this.textRes = textRes;
        }

        /** Capacity status 4 (adding) and 7 (removing) wait for the hub; other statuses show no pill. */
        public static PillState newInstanceWithSessionCapacity(int capacityStatus) {
            return new PillState(capacityStatus == 4 || capacityStatus == 7 ? R.string.session_capacity_pending : 0);
        }
    }
}
