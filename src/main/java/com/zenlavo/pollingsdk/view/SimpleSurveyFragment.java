/*
 * Steps through the survey controller's questions in a child container, showing each one as a
 * question screen and then the end screen after the last. Answers flow back through
 * onRespondQuestion to enable Next. moveNext checks the current question, saves and advances the
 * controller, and movePrevious steps back.
 */
package com.zenlavo.pollingsdk.view;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.zenlavo.pollingsdk.R;
import com.zenlavo.pollingsdk.controller.SurveyController;
import com.zenlavo.pollingsdk.exception.FailedToSave;
import com.zenlavo.pollingsdk.model.Question;
import com.zenlavo.pollingsdk.rmodel.RAnswerChoice;

import java.util.UUID;

/**
 * A survey, one question at a time with Back and Next, then its end screen. Next keeps the answers and needs
 * the question's answer complete. The questions go in a container with the host's container id, so a question
 * that replaces the survey through the activity's fragments takes this screen's place.
 */
public class SimpleSurveyFragment extends BaseSurveyFragment {

    @Override
    protected int getLayoutResourceId() {
        return R.layout.survey_simple;
    }

    @Override
    protected boolean hasExitMessage() {
        return !(currentScreen() instanceof EndFragment);
    }

    /** The end screen after the last question. */
    protected QuestionFragment newEndFragment() {
        return QuestionFragment.newSimpleSurveyEndFragmentInstance();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After recreation the child fragment manager restores the screen, so the first question
        // is shown only when the container is empty.
        if (currentScreen() == null) {
            showQuestion(SurveyController.INSTANCE.getCurrentQuestion());
        }
    }

    private Fragment currentScreen() {
        return getChildFragmentManager().findFragmentById(R.id.survey_fragment_container);
    }

    private void show(Fragment screen) {
        getChildFragmentManager().beginTransaction().replace(R.id.survey_fragment_container, screen).commit();
    }

    private void showQuestion(Question question) {
        SurveyController controller = SurveyController.INSTANCE;
        show(QuestionFragment.newInstance(controller.getQuestionResponseByQuestionId(question.getId()),
                controller.isComplete(question), true, true));
        // The title follows the controller's current section, and the update is skipped while no
        // host callbacks are attached.
        if (mCallbacks != null) {
            mCallbacks.pollingSectionNameUpdate(controller.getCurrentSectionHeaderLabel());
        }
    }

    @Override
    public void onRespondQuestion(Question question, UUID choiceId, RAnswerChoice rAnswer) {
        // After the parent handles the answer, Next on the current screen is enabled only while
        // the question's answer is complete.
        super.onRespondQuestion(question, choiceId, rAnswer);
        ((QuestionFragment) currentScreen()).setNextEnabled(SurveyController.INSTANCE.isComplete(question));
    }

    @Override
    public void moveNext() {
        // An incomplete answer keeps the user on the question and shows the screen's required
        // message.
        if (!SurveyController.INSTANCE.isComplete(SurveyController.INSTANCE.getCurrentQuestion())) {
            showErrorToast(((QuestionFragment) currentScreen()).getRequiredString());
            return;
        }
        try {
            // Answers are saved before the controller moves, so a failed save exits without
            // advancing.
            saveAnswers();
        } catch (FailedToSave e) {
            exitWithError(R.string.survey_error_saving);
            return;
        }
        hideKeyboard();
        Question next = SurveyController.INSTANCE.moveNext();
        // A null next question means the last one was answered, so the end screen comes next.
        if (next == null) {
            show(newEndFragment());
        } else {
            showQuestion(next);
        }
    }

    @Override
    public void movePrevious() {
        Question previous = SurveyController.INSTANCE.movePrevious();
        // At the first question previous is null and the screen stays as it is.
        if (previous != null) {
            showQuestion(previous);
        }
    }
}
