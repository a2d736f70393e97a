/*
 * Maps a seek bar onto the question's range through the first choice only, showing the value
 * beside the bar and recording it as the answer on every change.
 */
package com.zenlavo.pollingsdk.view;

import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenlavo.pollingsdk.R;
import com.zenlavo.pollingsdk.model.Choice;
import com.zenlavo.pollingsdk.model.Question;
import com.zenlavo.pollingsdk.rmodel.RAnswerChoice;

/**
 * A value on a scale from the question's minimum to its maximum, answered once the slider moves.
 */
public class SlidingScaleQuestionFragment extends ChoiceQuestionFragment {

    @Override
    protected String getDefaultHint(Question question) {
        return getString(R.string.survey_hint_scale, question.getMin(), question.getMax());
    }

    @Override
    protected void addAnswerViews(LinearLayout content, final Question question) {
        final Choice choice = question.getChoices().get(0);
        final TextView shown = new TextView(getActivity());
        SeekBar scale = new SeekBar(getActivity());
        // The bar runs from 0, so its length is the width of the range and values are offset by
        // the minimum; e.g. min 1 and max 5 give a bar of 0 to 4.
        scale.setMax(question.getMax() - question.getMin());
        RAnswerChoice given = answered(choice);
        if (given != null) {
            // The progress is set before the listener is attached, so restoring it records no
            // answer; the saved value is cast to Number here.
            scale.setProgress(((Number) given.getValue()).intValue() - question.getMin());
            shown.setText(String.valueOf(given.getValue()));
        }
        scale.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 2 on a 1-to-5 scale records 3.
                int value = question.getMin() + progress;
                shown.setText(String.valueOf(value));
                answerValue(choice, value);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        content.addView(shown);
        content.addView(scale);
    }
}
