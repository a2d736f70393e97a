package com.zenlavo.pollingsdk.view;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenlavo.pollingsdk.R;
import com.zenlavo.pollingsdk.controller.QuestionResponse;
import com.zenlavo.pollingsdk.controller.SurveyController;
import com.zenlavo.pollingsdk.exception.FailedToSave;
import com.zenlavo.pollingsdk.model.Choice;
import com.zenlavo.pollingsdk.model.Question;
import com.zenlavo.pollingsdk.reporting.ReportService;
import com.zenlavo.pollingsdk.rmodel.RAnswerChoice;
import com.zenlavo.pollingsdk.tasks.LoadHeaderImageTask;
import com.zenlavo.pollingsdk.utils.Const;
import com.zenlavo.pollingsdk.utils.Logger;
import com.zenlavo.pollingsdk.view.styling.StyleableNextButtonLayout;

import java.util.UUID;

/**
 * Generic question base fragment
 */
public abstract class QuestionFragment extends Fragment {

    private static final String TAG = "CVT_Polling" + QuestionFragment.class;


    /**
     * Callback interface for all question fragments to talk to containing Activity/Fragment
     * @see QuestionFragment
     */
    public interface OnQuestionChangeListener {
        public void onRespondQuestion(Question question, UUID choiceId, RAnswerChoice rAnswer);

        public void movePrevious();
        public void moveNext();

        /**
         * Request that the user answers be saved and the survey exits.
         */
        public void persistAnswersAndExit();
    }

    /**
     * Taken from the parent fragment in onAttach. When this is null, answer() drops responses.
     */
    protected OnQuestionChangeListener mListener;

    private View mPrevButton;
    private StyleableNextButtonLayout mNextButton;

    /**
     * Looked up in onCreate from the question id argument. It stays null for EndFragment.
     */
    protected QuestionResponse mQuestionResponse;

    /**
     * Creates an end fragment to display at the end of the survey/poll.
     *
     * @return The newly instantiated EndFragment.
     */
    public static EndFragment newEndFragmentInstance() {
        return new EndFragment();
    }

    /**
    * Creates an end fragment to display at the end of the survey/poll.
    *
    * @return The newly instantiated SimpleSurveyEndFragment.
    */
    public static SimpleSurveyEndFragment newSimpleSurveyEndFragmentInstance() {
        return new SimpleSurveyEndFragment();
    }

    /**
     * Class based factory method for QuestionFragments. Creates a QuestionFragment
     * subclass according to the mQuestion type stored on the mQuestionResponse
     *
     * @param questionResponse
     *            - providing mQuestion information to the newly created
     *            QuestionFragment
     */
    public static QuestionFragment newInstance(QuestionResponse questionResponse, boolean nextEnabled, boolean showFooter, boolean hasRequiredQuestionIndicator) {
        // Only the question id goes into the arguments. onCreate fetches the response again from
        // SurveyController, so the controller must still hold it when the fragment is recreated.
        // Both text types share one fragment, and any other type throws IllegalArgumentException
        // naming the type.
        QuestionFragment fragment;

        Question.QuestionTypeEnum questionType = questionResponse.getQuestion().getQuestionTypeEnum();
        switch (questionType) {
            case PICKLIST:
                fragment = new SimplePicklistQuestionFragment();
                break;
            case CONSTANT_SUM:
                fragment = new ConstantSumQuestionFragment();

                break;
            case DATE_TIME:
                fragment = new DateTimeQuestionFragment();

                break;
            case LONG_TEXT:
                fragment = new TextBoxQuestionFragment();
                break;
            case SHORT_TEXT:
                fragment = new TextBoxQuestionFragment();
                break;
            case PICKLIST_IMAGE:
                fragment = new ImagePicklistQuestionFragment();
                break;
            case SLIDING_SCALE:
                fragment = new SlidingScaleQuestionFragment();
                break;
            case RANK_ORDER:
                fragment = new RankOrderQuestionFragment();
                break;
            default:
                throw new IllegalArgumentException(questionType.toString());
        }

        Bundle args = new Bundle();
        // The key says index, but the value stored is the question's UUID.
        args.putSerializable("survey_question_index_key", questionResponse.getQuestion().getId());
        args.putBoolean("survey_question_next_enabled_key", nextEnabled);
        args.putBoolean("survey_question_footer_buttons", showFooter);
        args.putBoolean("survey_question_required", hasRequiredQuestionIndicator);

        fragment.setArguments(args);

        return fragment;
    }

    public String getRequiredString() {
        return getResources().getString(R.string.survey_answer_required);
    }


    @Override
    public void onAttach(Context activityOrFragment) {
        super.onAttach(activityOrFragment);
        if (Logger.D) Log.d(TAG, "onAttach activity = " + activityOrFragment);
        // A listener that is already set is kept. Only the parent fragment is checked, not the
        // activity.
        if (mListener == null) {
            //use the parent fragment as the listener
            Fragment parent = getParentFragment();
            if (parent instanceof OnQuestionChangeListener) {
                mListener = (OnQuestionChangeListener) parent;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // EndFragment has no question, so it skips the lookup.
        if (this instanceof EndFragment) {//dont get the question
            if (Logger.D) Log.d(TAG, "onCreate EndFragment");
            return;
        }
        UUID questionId = (UUID) getArguments().getSerializable("survey_question_index_key");
        mQuestionResponse = SurveyController.INSTANCE.getQuestionResponseByQuestionId(questionId);
        if (Logger.D) Log.d(TAG, "onCreate " + mQuestionResponse.getQuestion().getQuestionTypeEnum().toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(getLayoutResourceId(), container, false);

        ViewStub requiredViewStub = root.findViewById(R.id.required_stub);
        ViewStub headerViewStub = root.findViewById(R.id.header_stub);
        ViewStub footerViewStub = root.findViewById(R.id.footer_stub);

        //inflate the header which contains the question text and subtitle
        headerViewStub.inflate();
        // This must follow the stub inflate above, because it looks up R.id.header inside the
        // inflated layout.
        inflateHeader(root);
        // The indicator only shows when it was requested and the question needs at least one
        // response. A minimum of 0 counts as optional.
        if (hasRequiredQuestionIndicator() && mQuestionResponse.getQuestion().getMinResponses() > 0) {
            requiredViewStub.inflate();
        }

        //the footer may not need to be inflated as not all questions use the footer.
        if (shouldInflateFooter()) {
            // Without the footer, mNextButton stays null and setNextEnabled has no effect.
            footerViewStub.inflate();
            inflateFooter(root);
        }

        //only set the initial next button state on a new fragment
        if (savedInstanceState == null) {
            setNextEnabled(getArguments().getBoolean("survey_question_next_enabled_key"));
        }

        return root;
    }

    /**
     * Missing arguments count as false here and in shouldInflateFooter.
     */
    private boolean hasRequiredQuestionIndicator() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            return arguments.getBoolean("survey_question_required");
        }
        return false;
    }

    private boolean shouldInflateFooter() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            return arguments.getBoolean("survey_question_footer_buttons");
        }
        return false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach, answer() drops responses, and mQuestionResponse is null until onCreate
        // runs again.
        mListener = null;
        mQuestionResponse = null;
    }


    /**
     * Returns the resource id of the Layout xml
     */
    protected abstract int getLayoutResourceId();

    /**
     * Returns the question hint string to apppear beneath the question text.
     */
    protected abstract String getQuestionHintString();

    /**
     * May be called every time a user provides a response within the QuestionFragment
     * in order to indicate that the response should be recorded.
     **/
    protected void answer(UUID choiceId, RAnswerChoice.ANSWER_STATE state, Object value, Choice.choiceTypeEnum choiceType) {
        if (Logger.D) Log.d(TAG, "answer: choiceId=" + choiceId + " rAnswer.state=" + state + " rAnswer.value=" + value);

        // Responses are only forwarded when they differ from the stored answer for this choice.
        // For example, a stored answer with the same state and value "3" is not resent, while
        // value "4" is. A stored null value always counts as changed.
        RAnswerChoice previousChoice = mQuestionResponse.getrAnswer().getAnswerForChoice(choiceId);
        boolean changed = true;
        if (previousChoice != null) {
            Object prevValue = previousChoice.getValue();
            RAnswerChoice.ANSWER_STATE prevState = previousChoice.getState();
            changed = (prevState != state || prevValue == null || !prevValue.equals(value));
        }

        // With no listener the response is dropped, not queued.
        if (!changed || mListener == null)
            return;


        // A new RAnswerChoice is built each time, so the stored previous answer is not modified
        // here.
        RAnswerChoice rAnswer = new RAnswerChoice(choiceType);
        rAnswer.setState(state);
        rAnswer.setValue(value);
        mListener.onRespondQuestion(mQuestionResponse.getQuestion(), choiceId, rAnswer);
    }

    protected void inflateHeader(View root) {
        Question currentQuestion = mQuestionResponse.getQuestion();
        View questionHeader = root.findViewById(R.id.header);

        TextView header = questionHeader.findViewById(R.id.question_header_label);
        header.setText(currentQuestion.getLabel());

        TextView hintView = questionHeader.findViewById(R.id.question_header_hint);
        String questionHintString = getQuestionHintString();
        hintView.setText(questionHintString);

        //check for an image header
        LoadHeaderImageTask headerImageTask = new LoadHeaderImageTask(currentQuestion, questionHeader);
        headerImageTask.execute();
    }

    private void inflateFooter(View root) {
        final Question currentQuestion = mQuestionResponse.getQuestion();
        View questionFooter = root.findViewById(R.id.footer);

        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.button_next) {
                    onClickNext();
                }
                if (id == R.id.button_previous) {
                    onClickPrevious();
                }
            }
        };

        mPrevButton = questionFooter.findViewById(R.id.button_previous);
        if (!SurveyController.INSTANCE.isFirstQuestion(currentQuestion.getId())) {
            mPrevButton.setOnClickListener(onClick);
        } else {
            // INVISIBLE rather than GONE, so the button keeps its space and the footer layout does
            // not shift.
            mPrevButton.setVisibility(View.INVISIBLE);
        }

        mNextButton = questionFooter.findViewById(R.id.button_next);
        mNextButton.setOnClickListener(onClick);

        //only on last question, if user clicks next, then end the survey
        if (SurveyController.INSTANCE.isLastQuestion(currentQuestion.getId())) {

            TextView nextText = questionFooter.findViewById(R.id.button_next_text);
            String finishText = getString(R.string.survey_finish_survey);
            nextText.setText(finishText);

            //a polling question may be the last one, then show the results
            mNextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Const.POLL_SHOW_OPTION pollShowOption = SurveyController.INSTANCE.getShowOption();
                    // For auto or results, answers are saved and the results screen replaces this
                    // one. A failed save shows the error and exits instead, as Next does.
                    if (pollShowOption == Const.POLL_SHOW_OPTION.auto || pollShowOption == Const.POLL_SHOW_OPTION.results) {
                        //save any answers that have been chosen for this question.
                        try {
                            SurveyController.INSTANCE.saveAnswers();
                        } catch (FailedToSave e) {
                            if (Logger.E) Log.e(TAG, "Error saving answer", e);
                            ((SurveyNavigationCallback) mListener).exitWithError(R.string.survey_error_saving);
                            return;
                        }
                        //send a view results event
                        ReportService.resultsOpened(SurveyController.INSTANCE.getSurveyId());

                        // getId() is this fragment's container id, so the results fragment takes
                        // its place there under the tag "survey_fragment".
                        getActivity().getSupportFragmentManager().beginTransaction().replace(getId(),
                                ResultsFragment.newInstance(), "survey_fragment").commit();

                    } else {
                        //regular survey that is ended
                        QuestionFragment.this.onClickNext();
                    }
                }
            });
        }
    }

    protected void onClickPrevious() {
        mListener.movePrevious();
    }

    protected void onClickNext() {
        mListener.moveNext();
    }

    public void setNextEnabled(boolean enabled) {
        // Null when the footer was not inflated.
        if (mNextButton != null){
            mNextButton.setEnabledSoft(enabled);
        }
    }

    /**
     * By default there is no required popup. Subclasses override both methods.
     */
    public boolean hasRequiredPopup() {
        return false;
    }

    public void showRequiredPopup() {

    }
}
