/*
 * Holds the four parts of a list screen's empty state and switches them on and off. Callers hide
 * everything, then set only the parts they want; each setter fills its view and makes it visible.
 */
package com.pelnenix.view;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.bearing.R;

/**
 * The empty state of a list screen (views empty_list_icon, _title, _description and
 * _action_button in the screen's layout): each part shows once it is given.
 */
public class EmptyListViewHolder {

    private final ImageView icon;
    private final TextView title;
    private final TextView description;
    private final Button actionButton;

    /**
     * The view must contain all four ids; a missing one leaves its field null, and the first call
     * that touches it throws.
     */
    public EmptyListViewHolder(View view) {
        icon = view.findViewById(R.id.empty_list_icon);
        title = view.findViewById(R.id.empty_list_title);
        description = view.findViewById(R.id.empty_list_description);
        actionButton = view.findViewById(R.id.empty_list_action_button);
    }

    /**
     * Once hidden, a part shows again only when its setter is called.
     */
    public void hideAllElements() {
        icon.setVisibility(View.GONE);
        title.setVisibility(View.GONE);
        description.setVisibility(View.GONE);
        actionButton.setVisibility(View.GONE);
    }

    public void setIconDrawableRes(int drawableRes) {
        icon.setImageResource(drawableRes);
        icon.setVisibility(View.VISIBLE);
    }

    public void setTitleText(String text) {
        title.setText(text);
        title.setVisibility(View.VISIBLE);
    }

    public void setDescriptionText(String text) {
        description.setText(text);
        description.setVisibility(View.VISIBLE);
    }

    public void setActionButtonText(String text) {
        actionButton.setText(text);
        actionButton.setVisibility(View.VISIBLE);
    }

    /**
     * Only sets the listener; the button stays hidden until setActionButtonText shows it.
     */
    public void setActionButtonOnClickListener(View.OnClickListener listener) {
        actionButton.setOnClickListener(listener);
    }
}
