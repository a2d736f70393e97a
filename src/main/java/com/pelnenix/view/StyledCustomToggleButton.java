package com.pelnenix.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * A button with an on/off state that it shows as selected.
 */
public class StyledCustomToggleButton extends AppCompatButton {
    private boolean checkedState;

    public StyledCustomToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCheckedState(boolean checked) {
        checkedState = checked;
        setSelected(checked);
    }

    public boolean isCheckedState() {
        return checkedState;
    }
}
