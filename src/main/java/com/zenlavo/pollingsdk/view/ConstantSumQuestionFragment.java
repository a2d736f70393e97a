/*
 * Shows a label and a number field for each choice, and records each field's amount as that
 * choice's answer as the text changes. A field restored from an earlier answer starts with that
 * amount, and clearing a field unselects its choice.
 */
package com.zenlavo.pollingsdk.view;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlavo.pollingsdk.R;
import com.zenlavo.pollingsdk.model.Choice;
import com.zenlavo.pollingsdk.model.Question;
import com.zenlavo.pollingsdk.rmodel.RAnswerChoice;

/**
 * An amount for each choice; the amounts must add up to the question's total (its maximum) to move on.
 */
public class ConstantSumQuestionFragment extends ChoiceQuestionFragment {

    @Override
    protected String getDefaultHint(Question question) {
        return getString(R.string.survey_hint_sum, question.getMax());
    }

    @Override
    protected void addAnswerViews(LinearLayout content, Question question) {
        for (final Choice choice : question.getChoices()) {
            TextView label = new TextView(getActivity());
            label.setText(choice.getLabel());
            EditText amount = new EditText(getActivity());
            // The number input class keeps the keyboard to digits.
            amount.setInputType(InputType.TYPE_CLASS_NUMBER);
            RAnswerChoice given = answered(choice);
            if (given != null) {
                // The saved amount is set before the watcher is attached, so restoring it does not
                // record the answer again.
                amount.setText(String.valueOf(given.getValue()));
            }
            amount.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // An empty field or a number past Integer range throws here and leaves value
                    // null, so answerValue unselects the choice; e.g. typing 40 selects the choice
                    // with 40, and deleting both digits unselects it.
                    Integer value = null;
                    try {
                        value = Integer.valueOf(s.toString());
                    } catch (NumberFormatException e) {
                        // empty or too long: no amount
                    }
                    answerValue(choice, value);
                }
            });
            content.addView(label);
            content.addView(amount);
        }
    }
}
