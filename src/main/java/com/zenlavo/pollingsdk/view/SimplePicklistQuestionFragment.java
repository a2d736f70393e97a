/*
 * Adds a styled checkbox for each choice, checked when the choice has a saved selection, and
 * records each check change. A maximum of one behaves like radio buttons, and above one a check
 * that goes past the maximum is reverted.
 */
package com.zenlavo.pollingsdk.view;

import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.zenlavo.pollingsdk.model.Choice;
import com.zenlavo.pollingsdk.model.Question;
import com.zenlavo.pollingsdk.view.styling.StyleUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A picklist of text choices. With a maximum of one, checking a choice unchecks the others; with a higher
 * maximum, a check past it is undone.
 */
public class SimplePicklistQuestionFragment extends ChoiceQuestionFragment {

    @Override
    protected String getDefaultHint(Question question) {
        return getPicklistHint(question);
    }

    @Override
    protected void addAnswerViews(LinearLayout content, final Question question) {
        final List<CheckBox> boxes = new ArrayList<CheckBox>();
        for (final Choice choice : question.getChoices()) {
            CheckBox box = new CheckBox(getActivity());
            box.setText(choice.getLabel());
            box.setChecked(answered(choice) != null);
            StyleUtil.applyTextViewStyle(getResources(), box);
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    int max = question.getMaxResponses();
                    if (checked && max == 1) {
                        for (CheckBox other : boxes) {
                            // Each call fires the other boxes' listeners too, and unchecking one
                            // that was never selected records nothing because select skips it.
                            other.setChecked(other == button);
                        }
                    } else if (checked && max > 1 && checkedCount(boxes) > max) {
                        // Unchecking re-enters this listener with false, and since the choice was
                        // never recorded select does nothing; the return keeps the refused check
                        // out of the answers.
                        button.setChecked(false);
                        return;
                    }
                    select(choice, checked);
                }
            });
            boxes.add(box);
            content.addView(box);
        }
    }

    private static int checkedCount(List<CheckBox> boxes) {
        int count = 0;
        for (CheckBox box : boxes) {
            count += box.isChecked() ? 1 : 0;
        }
        return count;
    }
}
