/*
 * Builds a labelled picker for each choice: a time picker for TIME choices and a date picker for
 * every other type, each starting at the saved Date or the current moment. Each choice keeps its
 * own Calendar, which the picker's listener edits and then records as that choice's answer.
 */
package com.zenlavo.pollingsdk.view;

import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zenlavo.pollingsdk.R;
import com.zenlavo.pollingsdk.model.Choice;
import com.zenlavo.pollingsdk.model.Question;
import com.zenlavo.pollingsdk.rmodel.RAnswerChoice;

import java.util.Calendar;
import java.util.Date;

/**
 * A date for each DATE choice and a time of day for each TIME choice, answered as a Date when picked.
 */
public class DateTimeQuestionFragment extends ChoiceQuestionFragment {

    @Override
    protected String getDefaultHint(Question question) {
        return getString(R.string.survey_hint_date_time);
    }

    @Override
    protected void addAnswerViews(LinearLayout content, Question question) {
        for (final Choice choice : question.getChoices()) {
            // One Calendar per choice is shared by the initial picker values and the listener, so
            // a time change keeps the stored date part and a date change keeps the stored time of
            // day.
            final Calendar calendar = Calendar.getInstance();
            RAnswerChoice given = answered(choice);
            // An answer whose value is not a Date is ignored and the picker starts at now; nothing
            // is recorded until the user changes the picker.
            if (given != null && given.getValue() instanceof Date) {
                calendar.setTime((Date) given.getValue());
            }
            TextView label = new TextView(getActivity());
            label.setText(choice.getLabel());
            content.addView(label);
            if (choice.getChoiceTypeEnum() == Choice.choiceTypeEnum.TIME) {
                TimePicker picker = new TimePicker(getActivity());
                picker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
                picker.setMinute(calendar.get(Calendar.MINUTE));
                picker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                    @Override
                    public void onTimeChanged(TimePicker view, int hour, int minute) {
                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                        calendar.set(Calendar.MINUTE, minute);
                        answerValue(choice, calendar.getTime());
                    }
                });
                content.addView(picker);
            } else {
                DatePicker picker = new DatePicker(getActivity());
                picker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
                        new DatePicker.OnDateChangedListener() {
                            @Override
                            public void onDateChanged(DatePicker view, int year, int month, int day) {
                                // Calendar and DatePicker both count months from 0, so month
                                // passes straight through; only the date fields change here.
                                calendar.set(year, month, day);
                                answerValue(choice, calendar.getTime());
                            }
                        });
                content.addView(picker);
            }
        }
    }
}
