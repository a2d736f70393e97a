/*
 * Lists the choices by their saved ranks and rebuilds the list on every tap, moving the tapped
 * choice up one place and recording each choice's position as its rank.
 */
package com.zenlavo.pollingsdk.view;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlavo.pollingsdk.R;
import com.zenlavo.pollingsdk.model.Choice;
import com.zenlavo.pollingsdk.model.Question;
import com.zenlavo.pollingsdk.rmodel.RAnswerChoice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The choices in rank order (as last answered, else as listed). Tapping one moves it up a place; each tap
 * answers every choice with its rank, 1 first.
 */
public class RankOrderQuestionFragment extends ChoiceQuestionFragment {

    @Override
    protected String getDefaultHint(Question question) {
        return getString(R.string.survey_hint_rank);
    }

    @Override
    protected void addAnswerViews(final LinearLayout content, Question question) {
        final List<Choice> order = new ArrayList<Choice>(question.getChoices());
        // Choices without a numeric rank sort as Integer.MAX_VALUE, and since Collections.sort is
        // stable they stay in listed order after the ranked ones.
        Collections.sort(order, new Comparator<Choice>() {
            @Override
            public int compare(Choice a, Choice b) {
                return Integer.compare(rank(a), rank(b));
            }
        });
        showOrder(content, order);
    }

    private int rank(Choice choice) {
        RAnswerChoice given = answered(choice);
        return given != null && given.getValue() instanceof Number ? ((Number) given.getValue()).intValue() : Integer.MAX_VALUE;
    }

    private void showOrder(final LinearLayout content, final List<Choice> order) {
        content.removeAllViews();
        for (int i = 0; i < order.size(); i++) {
            final int place = i;
            TextView item = new TextView(getActivity());
            item.setText((i + 1) + ". " + order.get(i).getLabel());
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The top item has no place above it, so tapping it only records the current
                    // order; e.g. A, B, C with C tapped becomes A, C, B, answered 1, 2, 3.
                    if (place > 0) {
                        Collections.swap(order, place, place - 1);
                    }
                    for (int rank = 0; rank < order.size(); rank++) {
                        answerValue(order.get(rank), rank + 1);
                    }
                    // The views are rebuilt so each item's click listener captures its new place
                    // in the list.
                    showOrder(content, order);
                }
            });
            content.addView(item);
        }
    }
}
