/*
 * Links each detail button type to an off text and an on text, and sets a toggle button's text
 * from its activated state.
 */
package com.pelnenix.bearing.client.eventguide.detail;

import com.pelnenix.bearing.R;
import com.pelnenix.view.StyledCustomToggleButton;

/**
 * The texts of the button bar of a detail screen, by button and on/off state.
 */
public class DetailButtonUtil {

    public enum DetailButtonType {
        NOTE(R.string.detail_button_note, R.string.detail_button_note_checked),
        REMINDER(R.string.detail_button_reminder, R.string.detail_button_reminder_checked),
        ADD_SESSION(R.string.detail_button_add, R.string.detail_button_add_checked),
        BOOKMARK(R.string.detail_button_bookmark, R.string.detail_button_bookmark_checked);

        final int text;
        final int checkedText;

        DetailButtonType(int text, int checkedText) {
            this.text = text;
            this.checkedText = checkedText;
        }
    }

    /**
     * Reads isActivated at call time, so call it again after each change: an activated BOOKMARK
     * shows detail_button_bookmark_checked, and an inactive one shows detail_button_bookmark.
     */
    public static void setDetailButtonText(StyledCustomToggleButton button, DetailButtonType type) {
        button.setText(button.isActivated() ? type.checkedText : type.text);
    }
}
