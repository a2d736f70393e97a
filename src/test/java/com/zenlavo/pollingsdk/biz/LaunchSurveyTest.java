/*
 * Launches surveys through PollingSDKContext against the survey server started by PollingTestBase.
 * It checks the launch outcomes, the stored response, the usage reports and the Rhino logic
 * engine's question visibility. launch() passes each outcome to a callback that appends to
 * outcomes, then idles the main looper so the result has arrived before the newest entry is read.
 * Tests call initialize() first, except when checking the uninitialized case.
 */
package com.zenlavo.pollingsdk.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.zenlavo.pollingsdk.PollingTestBase;
import com.zenlavo.pollingsdk.biz.logicengines.RhinoJSLogicEngine;
import com.zenlavo.pollingsdk.controller.SurveyController;
import com.zenlavo.pollingsdk.init.LaunchStatus.LaunchStateEnum;
import com.zenlavo.pollingsdk.model.Choice;
import com.zenlavo.pollingsdk.model.Question;
import com.zenlavo.pollingsdk.rmodel.RAnswer;
import com.zenlavo.pollingsdk.rmodel.RAnswerChoice;
import com.zenlavo.pollingsdk.rmodel.RAnswerSet;
import com.zenlavo.pollingsdk.rmodel.RSurvey;
import com.zenlavo.pollingsdk.sync.JSONHelper;
import com.zenlavo.pollingsdk.sync.model.ResponseInstanceKey;
import com.zenlavo.pollingsdk.view.PollingHostActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchSurveyTest extends PollingTestBase {
    /**
     * Collects launch outcomes in order; launch() reads only the newest one.
     */
    private final List<LaunchStateEnum> outcomes = new ArrayList<>();

    private LaunchStateEnum launch(Long survey) {
        // The context session-7 and metadata room=A end up in the response stored under survey,
        // token rat-1 and session-7.
        PollingSDKContext.INSTANCE.launchSurvey(survey, "session-7", Collections.singletonMap("room", "A"), outcomes::add);
        idle();
        return outcomes.get(outcomes.size() - 1);
    }

    @Test
    public void launchingAReadySurveyKeepsItsResponseAndStartsAtItsFirstQuestion() throws Exception {
        initialize();
        assertEquals(LaunchStateEnum.SUCCESS, launch(SIMPLE));
        // A successful launch sets the current question to question 11, starts PollingHostActivity
        // and stores the response.
        assertEquals(id(11, "0"), SurveyController.INSTANCE.getCurrentQuestion().getId());
        assertEquals(PollingHostActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        String stored = PollingSDKContext.INSTANCE.storageManager.getRSurvey(new ResponseInstanceKey(SIMPLE, "rat-1", "session-7"));
        assertEquals("A", JSONHelper.parseRSurvey(stored).getAnswerSet().getMetadata().get("room"));
        // Exactly one usage report, survey_opened, reaches the server.
        assertEquals(Collections.singletonList("survey_opened"), reports());
    }

    @Test
    public void aLaunchFailsBeforeInitAndForSurveysNotReadyOrWithNothingToAsk() throws Exception {
        // Before initialize() nothing can launch. Afterwards, a closed survey and the unknown id
        // 999 both give NOT_READY, and HIDDEN gives NO_VALID_QUESTIONS.
        assertEquals(LaunchStateEnum.SDK_NOT_INITIALIZED, launch(SIMPLE));
        initialize();
        assertEquals(LaunchStateEnum.NOT_READY, launch(CLOSED));
        assertEquals(LaunchStateEnum.NOT_READY, launch(999L));
        assertEquals(LaunchStateEnum.NO_VALID_QUESTIONS, launch(HIDDEN));

        // an auto poll not answered yet shows no results: coming back reports an open again
        assertEquals(LaunchStateEnum.SUCCESS, launch(POLL));
        // A second launch of the same poll also succeeds, and the last two reports are both
        // survey_opened.
        assertEquals(LaunchStateEnum.SUCCESS, launch(POLL));
        List<String> events = reports();
        assertEquals("survey_opened", events.get(events.size() - 2));
        assertEquals("survey_opened", events.get(events.size() - 1));
    }

    @Test
    public void theLogicEngineShowsAQuestionOnlyWhileItsConditionHolds() throws Exception {
        initialize();
        // Initialization has already set up the Rhino engine for the app before any survey
        // launches.
        assertTrue(RhinoJSLogicEngine.isInitialized(app));
        launch(SIMPLE);
        SurveyStarted started = SurveyController.INSTANCE.getSurveyStarted();
        RSurvey<RAnswerSet, RAnswer> response = started.getResponse();
        // Question 12 becomes visible once choice a of question 11 is selected; until then,
        // question 13 comes after 11.
        Question followUp = started.getSurvey().getQuestion(id(12, "0"));
        // nothing answered: the server's chose() is false
        assertFalse(RhinoJSLogicEngine.isVisible(followUp, response));
        assertEquals(id(13, "0"), started.getNextQuestion(id(11, "0")).getId());

        RAnswer answer = new RAnswer(id(11, "0"));
        RAnswerChoice yes = new RAnswerChoice(Choice.choiceTypeEnum.TEXT);
        yes.setState(RAnswerChoice.ANSWER_STATE.SELECTED);
        answer.getChoices().put(id(11, "a"), yes);
        response.putAnswer(answer);
        // Selecting choice a of question 11 makes question 12 visible and the next question after
        // 11.
        assertTrue(RhinoJSLogicEngine.isVisible(followUp, response));
        assertEquals(id(12, "0"), started.getNextQuestion(id(11, "0")).getId());

        // The choice object is already inside the response, so setting it to UNSELECTED hides
        // question 12 again without storing the answer anew.
        yes.setState(RAnswerChoice.ANSWER_STATE.UNSELECTED);
        assertFalse(RhinoJSLogicEngine.isVisible(followUp, response));
        // Nothing follows question 17, so getNextQuestion returns null.
        assertNull(started.getNextQuestion(id(17, "0")));

        // a condition that fails to run shows the question
        Question broken = new Question(new JSONObject().put("id", id(99, "0")).put("condition", "noSuchRule("));
        assertTrue(RhinoJSLogicEngine.isVisible(broken, response));
    }
}
