/*
 * Inflates a checkable image item for each choice, restores its checked state from saved answers,
 * and records every check change as a selection. A veto listener counts the items already checked
 * to refuse checks past the maximum, and a change listener clears the others when only one may be
 * picked.
 */
package com.zenlavo.pollingsdk.view;

import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.zenlavo.pollingsdk.R;
import com.zenlavo.pollingsdk.model.Choice;
import com.zenlavo.pollingsdk.model.Question;
import com.zenlavo.pollingsdk.view.styling.AbstractPicklistCheckable;
import com.zenlavo.pollingsdk.view.styling.ImagePicklistCheckableView;

import java.util.ArrayList;
import java.util.List;

/**
 * A picklist of choices with images. With a maximum of one, checking a choice unchecks the others; with a
 * higher maximum, a check past it is refused.
 */
public class ImagePicklistQuestionFragment extends ChoiceQuestionFragment {

    @Override
    protected String getDefaultHint(Question question) {
        return getPicklistHint(question);
    }

    @Override
    protected void addAnswerViews(LinearLayout content, final Question question) {
        // Shared by every item's listeners, so each listener can see the checked state of all the
        // items.
        final List<ImagePicklistCheckableView> items = new ArrayList<ImagePicklistCheckableView>();
        final int max = question.getMaxResponses();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (final Choice choice : question.getChoices()) {
            final ImagePicklistCheckableView item =
                    (ImagePicklistCheckableView) inflater.inflate(R.layout.survey_image_picklist_item, content, false);
            item.setText(choice.getLabel());
            item.setImagePath(choice.getImage());
            item.setChecked(answered(choice) != null, false);
            item.setAllowCheckListener(new AbstractPicklistCheckable.AllowCheckListener() {
                @Override
                public boolean shouldAllowCheck(AbstractPicklistCheckable view, boolean checked) {
                    int count = 0;
                    for (ImagePicklistCheckableView other : items) {
                        count += other.isChecked() ? 1 : 0;
                    }
                    // Unchecking is always allowed, and a maximum of one or less never blocks
                    // here, since a maximum of one is handled by clearing the rest; e.g. with max
                    // 3 and three items already checked, count is 3 and a fourth check is refused.
                    return !checked || max <= 1 || count < max;
                }
            });
            item.setOnCheckedChangeListener(new AbstractPicklistCheckable.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(AbstractPicklistCheckable view, boolean checked) {
                    for (ImagePicklistCheckableView other : items) {
                        // With a maximum of one, each other item is unchecked before this check is
                        // recorded; with any other maximum the loop changes nothing.
                        if (checked && max == 1 && other != view) {
                            other.setChecked(false, true);
                        }
                    }
                    select(choice, checked);
                }
            });
            items.add(item);
            content.addView(item);
        }
    }
}
