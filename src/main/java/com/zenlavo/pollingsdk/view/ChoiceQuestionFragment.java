package com.zenlavo.pollingsdk.view;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.zenlavo.pollingsdk.R;
import com.zenlavo.pollingsdk.model.Choice;
import com.zenlavo.pollingsdk.model.Question;
import com.zenlavo.pollingsdk.rmodel.RAnswerChoice;

/**
 * A question screen whose answer views go under the header, one kind per question type. The question's own
 * hint is shown when it has one.
 */
abstract class ChoiceQuestionFragment extends QuestionFragment {

    @Override
    protected int getLayoutResourceId() {
        return R.layout.survey_question;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        addAnswerViews((LinearLayout) view.findViewById(R.id.question_content), mQuestionResponse.getQuestion());
    }

    protected abstract void addAnswerViews(LinearLayout content, Question question);

    protected abstract String getDefaultHint(Question question);

    @Override
    protected String getQuestionHintString() {
        Question question = mQuestionResponse.getQuestion();
        return question.getHint() != null ? question.getHint() : getDefaultHint(question);
    }

    /** The choice's answer when it is selected, else null. */
    protected RAnswerChoice answered(Choice choice) {
        RAnswerChoice given = mQuestionResponse.getrAnswer().getAnswerForChoice(choice.getId());
        return given != null && given.getState() == RAnswerChoice.ANSWER_STATE.SELECTED ? given : null;
    }

    /** Selects the choice with this value, or unselects it for null. */
    protected void answerValue(Choice choice, Object value) {
        answer(choice.getId(), value == null ? RAnswerChoice.ANSWER_STATE.UNSELECTED : RAnswerChoice.ANSWER_STATE.SELECTED,
                value, choice.getChoiceTypeEnum());
    }

    /** Checks or unchecks a picklist choice; unchecking one never chosen records nothing. */
    protected void select(Choice choice, boolean checked) {
        if (checked || answered(choice) != null) {
            answer(choice.getId(), checked ? RAnswerChoice.ANSWER_STATE.SELECTED : RAnswerChoice.ANSWER_STATE.UNSELECTED,
                    null, choice.getChoiceTypeEnum());
        }
    }

    /** The hint of a picklist: one choice, up to its maximum, or any. */
    protected String getPicklistHint(Question question) {
        int max = question.getMaxResponses();
        return max == 1 ? getString(R.string.survey_hint_pick_one)
                : max > 1 ? getString(R.string.survey_hint_pick_up_to, max) : getString(R.string.survey_hint_pick_many);
    }
}
