/*
 * Builds a text question's answer as a single EditText bound to the question's first choice. The
 * box is filled from any answer already given, and every edit writes the trimmed text back as that
 * choice's value, or null once nothing but spaces remains. LONG_TEXT questions get a multi-line
 * box at least four lines tall, and every other type gets a single-line box.
 */
package com.zenlavo.pollingsdk.view;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zenlavo.pollingsdk.R;
import com.zenlavo.pollingsdk.model.Choice;
import com.zenlavo.pollingsdk.model.Question;
import com.zenlavo.pollingsdk.rmodel.RAnswerChoice;

/**
 * A text answer, one line (SHORT_TEXT) or several (LONG_TEXT), kept as typed; an empty box unselects it.
 */
public class TextBoxQuestionFragment extends ChoiceQuestionFragment {

    @Override
    protected String getDefaultHint(Question question) {
        return getString(R.string.survey_hint_text);
    }

    @Override
    protected void addAnswerViews(LinearLayout content, Question question) {
        // The question must carry at least one choice, and the typed text is always stored against
        // the first one.
        final Choice choice = question.getChoices().get(0);
        EditText text = new EditText(getActivity());
        // Multi-line input lets Enter add a line break instead of finishing the field;
        // setMinLines(4) keeps an empty long answer four lines tall.
        if (question.getQuestionTypeEnum() == Question.QuestionTypeEnum.LONG_TEXT) {
            text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            text.setMinLines(4);
        } else {
            text.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        RAnswerChoice given = answered(choice);
        if (given != null) {
            // String.valueOf shows the stored value in its text form, so the box starts with what
            // was saved last.
            text.setText(String.valueOf(given.getValue()));
        }
        text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimming makes "   " count as empty, which passes null and unselects the choice,
                // while " yes " is stored as "yes".
                String value = s.toString().trim();
                answerValue(choice, value.isEmpty() ? null : value);
            }
        });
        content.addView(text);
    }
}
