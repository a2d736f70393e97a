/*
 * Singleton that drives the survey on screen. start takes the started survey and the first
 * question from the launch data. moveNext asks SurveyStarted for the next visible question and
 * pushes the current id onto history; movePrevious pops it, so back returns to questions actually
 * shown rather than to survey order. answer writes choices into the response, isComplete checks
 * them against the question's limits, and saveAnswers stores the whole response and starts an
 * upload. Call start before the rest, since survey and response lookups go through started.
 */
package com.zenlavo.pollingsdk.controller;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.zenlavo.pollingsdk.biz.PollingSDKContext;
import com.zenlavo.pollingsdk.biz.SDKLaunchContextData;
import com.zenlavo.pollingsdk.biz.SurveyContext;
import com.zenlavo.pollingsdk.biz.SurveyStarted;
import com.zenlavo.pollingsdk.exception.FailedToSave;
import com.zenlavo.pollingsdk.model.Question;
import com.zenlavo.pollingsdk.model.Survey;
import com.zenlavo.pollingsdk.model.SurveyInfo;
import com.zenlavo.pollingsdk.model.SurveyStyle;
import com.zenlavo.pollingsdk.rmodel.RAnswer;
import com.zenlavo.pollingsdk.rmodel.RAnswerChoice;
import com.zenlavo.pollingsdk.sync.JSONHelper;
import com.zenlavo.pollingsdk.sync.UploadSyncProcess;
import com.zenlavo.pollingsdk.utils.Const;
import com.zenlavo.pollingsdk.utils.Logger;
import com.zenlavo.pollingsdk.view.SurveyNavigationCallback;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

/**
 * The survey being answered on screen: its current question and the way back, its answers and their saving.
 */
public enum SurveyController {
    INSTANCE;

    private static final String TAG = "CVT_Polling" + SurveyController.class;
    private static final String CURRENT_KEY = "survey_controller_current";
    private static final String HISTORY_KEY = "survey_controller_history";

    /**
     * Not written to the Bundle: onCreate restores only the position and relies on started still
     * being set in this process.
     */
    private SurveyStarted started;
    private Question currentQuestion;
    /**
     * Ids of questions left through moveNext, most recent last.
     */
    private final ArrayList<UUID> history = new ArrayList<UUID>();

    public void start(SDKLaunchContextData data) {
        started = data.getSurveyStarted();
        currentQuestion = data.getCurrentQuestion();
        // Drops the back stack of any earlier survey, so back cannot lead into it.
        history.clear();
    }

    public SurveyStarted getSurveyStarted() {
        return started;
    }

    /** Takes back the position a screen saved. */
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState, SurveyNavigationCallback callback) {
        if (savedInstanceState != null && savedInstanceState.containsKey(CURRENT_KEY)) {
            // The saved id is looked up in the current survey; an id it lacks gives a null current
            // question.
            currentQuestion = survey().getQuestion((UUID) savedInstanceState.getSerializable(CURRENT_KEY));
            history.clear();
            // Cleared first so the restored stack is not appended to the stack already held.
            history.addAll((ArrayList<UUID>) savedInstanceState.getSerializable(HISTORY_KEY));
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        // Needs a current question. History is stored as a copy, so later moves do not change the
        // saved list.
        outState.putSerializable(CURRENT_KEY, currentQuestion.getId());
        outState.putSerializable(HISTORY_KEY, new ArrayList<UUID>(history));
    }

    private Survey survey() {
        return started.getSurvey();
    }

    public Question getCurrentQuestion() {
        return currentQuestion;
    }

    public String getCurrentSectionHeaderLabel() {
        return currentQuestion.getSection();
    }

    public UUID getSurveyId() {
        return survey().getId();
    }

    public SurveyInfo.surveyTypeEnum getSurveyTypeEnum() {
        return survey().getSurveyTypeEnum();
    }

    public Const.POLL_SHOW_OPTION getShowOption() {
        return survey().getShowOption();
    }

    public SurveyStyle getSurveyStyle() {
        return started == null ? null : survey().getStyle();
    }

    /** The question with its answer; an unanswered question gets an empty answer (no version, so not sent). */
    public QuestionResponse getQuestionResponseByQuestionId(UUID questionId) {
        RAnswer answer = started.getResponse().getAnswer(questionId);
        if (answer == null) {
            answer = new RAnswer(questionId);
            // The new answer is put into the response, so later answer calls and saveAnswers work
            // on this same object.
            started.getResponse().putAnswer(answer);
        }
        return new QuestionResponse(survey().getQuestion(questionId), answer);
    }

    /** Records a choice's answer as a new version; selecting in a one-choice question unselects the others. */
    public void answer(Question question, UUID choiceId, RAnswerChoice rAnswer) {
        RAnswer answer = getQuestionResponseByQuestionId(question.getId()).getrAnswer();
        // A maximum of 1 means single choice. With 0 (no limit) or more, choices already selected
        // stay selected.
        if (rAnswer.getState() == RAnswerChoice.ANSWER_STATE.SELECTED && question.getMaxResponses() == 1) {
            for (RAnswerChoice other : answer.getChoices().values()) {
                // Unselects every choice, including the one being answered; the put below then
                // overwrites that choice's entry. Example: A is selected and B is chosen, so A
                // becomes unselected and B is stored as selected.
                other.setState(RAnswerChoice.ANSWER_STATE.UNSELECTED);
            }
        }
        answer.getChoices().put(choiceId, rAnswer);
        // Each call bumps the version: null becomes 1, then 1 becomes 2.
        answer.setVersion(answer.getVersion() == null ? 1L : answer.getVersion() + 1);
    }

    /** Keeps the response on the device and, while the SDK is initialised, sends what is unsent in the background. */
    public void saveAnswers() throws FailedToSave {
        // Stored before the initialisation check, so answers stay on the device even when no
        // upload can start.
        started.getStorageManager().storeRSurvey(started.getKey(), JSONHelper.serializeRSurvey(started.getResponse()));
        if (!PollingSDKContext.INSTANCE.initialized()) {
            return;
        }
        try {
            UploadSyncProcess.getInstance(PollingSDKContext.INSTANCE.getContext()).backgroundSync();
        } catch (MalformedURLException e) {
            if (Logger.E) Log.e(TAG, "no survey server to send answers to", e);
        }
    }

    public boolean isCurrentQuestionAnswered() {
        return countSelected(currentQuestion) > 0;
    }

    /**
     * Whether the answer lets the respondent move on: at least the question's minimum of choices, and a constant
     * sum that was started must reach its total.
     */
    public boolean isComplete(Question question) {
        int selected = countSelected(question);
        if (selected < question.getMinResponses()) {
            return false;
        }
        // Types other than constant sum pass once the minimum is met. A constant sum with nothing
        // selected also passes (when the minimum is 0), so the total is enforced only once a value
        // is given.
        if (question.getQuestionTypeEnum() != Question.QuestionTypeEnum.CONSTANT_SUM || selected == 0) {
            return true;
        }
        int sum = 0;
        for (RAnswerChoice choice : selectedChoices(question)) {
            // Values that are not numbers count 0, and intValue truncates. Example: max 100 with
            // values 60 and 40 sums to 100 and is complete; 60 with "x" sums to 60 and is not.
            sum += choice.getValue() instanceof Number ? ((Number) choice.getValue()).intValue() : 0;
        }
        return sum == question.getMax();
    }

    private int countSelected(Question question) {
        return selectedChoices(question).size();
    }

    private ArrayList<RAnswerChoice> selectedChoices(Question question) {
        ArrayList<RAnswerChoice> selected = new ArrayList<RAnswerChoice>();
        // Unlike getQuestionResponseByQuestionId, creates no answer; a missing answer gives an
        // empty list.
        RAnswer answer = started.getResponse().getAnswer(question.getId());
        if (answer != null) {
            for (Map.Entry<UUID, RAnswerChoice> entry : answer.getChoices().entrySet()) {
                if (entry.getValue().getState() == RAnswerChoice.ANSWER_STATE.SELECTED) {
                    selected.add(entry.getValue());
                }
            }
        }
        return selected;
    }

    public boolean isFirstQuestion(UUID questionId) {
        // Recomputed on each call from the current answers, so answering a question can change
        // which question is first.
        Question first = started.getFirstQuestion();
        return first != null && first.getId().equals(questionId);
    }

    public boolean isLastQuestion(UUID questionId) {
        // Also true for an id the survey lacks, because getNextQuestion never gets past it and
        // returns null.
        return started.getNextQuestion(questionId) == null;
    }

    /** Goes to the next question that shows for the answers so far; null at the end, where it stays. */
    public Question moveNext() {
        Question next = started.getNextQuestion(currentQuestion.getId());
        if (next != null) {
            // At the end nothing is pushed and the current question stays, so repeated calls there
            // leave history as it is.
            history.add(currentQuestion.getId());
            currentQuestion = next;
        }
        return next;
    }

    /** Goes back to the question shown before; null on the first. */
    public Question movePrevious() {
        if (history.isEmpty()) {
            return null;
        }
        // History holds ids, which survive the Bundle, and each id is turned back into a question
        // here.
        currentQuestion = survey().getQuestion(history.remove(history.size() - 1));
        return currentQuestion;
    }

    public Bitmap getBackgroundImage(int width, int height) {
        SurveyStyle style = getSurveyStyle();
        return style == null ? null : decode(style.getBackgroundImage(), width, height);
    }

    public Bitmap getHeaderImage(Question question) {
        int width = Resources.getSystem().getDisplayMetrics().widthPixels;
        // The target is the screen width with half that as height, a 2:1 header.
        return decode(question.getImage(), width, width / 2);
    }

    /** The image at its path, scaled down by powers of two while it stays at least the given size. */
    private static Bitmap decode(String path, int width, int height) {
        // Relative paths resolve through SurveyContext to the downloaded images. A missing path or
        // file gives null rather than a decode error.
        String file = path == null ? null : SurveyContext.INSTANCE.getImageAbsolutePath(path);
        if (file == null || !new File(file).isFile()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file, options);
        options.inSampleSize = 1;
        // Doubles the sample size while the halved image still meets both targets. Example:
        // 4000x3000 for 1000x500 reaches 4, giving 1000x750; 8 would give 500 wide, which is below
        // 1000.
        while (options.outWidth / (options.inSampleSize * 2) >= width && options.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file, options);
    }
}
