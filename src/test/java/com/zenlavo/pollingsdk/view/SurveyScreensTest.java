/*
 * Drives the polling SDK's survey screens end to end under Robolectric. Most tests launch a survey
 * through PollingSDKContext, build PollingHostActivity from the intent that launch started, and
 * then work the current question fragment through its widgets, its next and previous buttons and
 * the exit overlay. The question in view is looked up again on each call, because each move to the
 * next screen swaps the child fragment. Results are checked on the widgets, on toasts, on the
 * answers the hub server stored and on the reports list, while some tests inflate the image choice
 * item alone to check its image loading, checkmark fade and text padding.
 */
package com.zenlavo.pollingsdk.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zenlavo.pollingsdk.PollingTestBase;
import com.zenlavo.pollingsdk.R;
import com.zenlavo.pollingsdk.biz.PollingSDKContext;
import com.zenlavo.pollingsdk.rmodel.RAnswer;
import com.zenlavo.pollingsdk.rmodel.RAnswerChoice;
import com.zenlavo.pollingsdk.sync.JSONHelper;
import com.zenlavo.pollingsdk.sync.model.ResponseInstanceKey;
import com.zenlavo.pollingsdk.view.styling.ImagePicklistCheckableView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SurveyScreensTest extends PollingTestBase {
    /**
     * Set by open() and replaced on each call, so after a second open() it points at the new host
     * activity.
     */
    private PollingHostActivity activity;

    /** Launches the survey as the host does and opens the screen the SDK starts. */
    private void open(Long survey) {
        // The launch must run and the looper must be idled first, so that the activity start the
        // SDK asks for is recorded; getNextStartedActivity then takes that intent, and setup()
        // creates, starts and resumes the host built from it.
        PollingSDKContext.INSTANCE.launchSurvey(survey, "session-7", Collections.singletonMap("room", "A"), state -> { });
        idle();
        activity = Robolectric.buildActivity(PollingHostActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        idle();
    }

    private Fragment surveyScreen() {
        // The outer survey fragment, which holds the question screens as children; a poll replaces
        // it with the results fragment.
        return activity.getSupportFragmentManager().findFragmentByTag("survey_fragment");
    }

    private Fragment screen() {
        // Looked up on every call rather than cached, since each next() or previous swaps the
        // fragment in this container.
        return surveyScreen().getChildFragmentManager().findFragmentById(R.id.survey_fragment_container);
    }

    private View view(int id) {
        return screen().getView().findViewById(id);
    }

    private View answerView(int index) {
        // The index is the child's position inside question_content, not a choice number, which is
        // why some screens address their widgets at positions 1 and 3.
        return ((LinearLayout) view(R.id.question_content)).getChildAt(index);
    }

    private void next() {
        view(R.id.button_next).performClick();
        // Idling lets the fragment transaction and any saving that the click starts finish before
        // the next screen is read.
        idle();
    }

    private static String text(View view) {
        // Throws ClassCastException for a view that is not a TextView.
        return ((TextView) view).getText().toString();
    }

    /** The file the shown image was decoded from. */
    private static String imageFile(View image) {
        // Robolectric's bitmap shadow records the path a bitmap was decoded from, so this names
        // the file rather than comparing pixels.
        return shadowOf(((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap()).getCreatedFromPath();
    }

    /** The values the survey server keeps, by question and choice ("" for a choice sent without a value). */
    private Map<String, String> sentAnswers() throws Exception {
        Map<String, String> sent = new HashMap<>();
        JSONArray answers = hub.store().collection("polling_answers");
        for (int i = 0; i < answers.length(); i++) {
            JSONArray choices = answers.getJSONObject(i).getJSONArray("answerChoices");
            for (int j = 0; j < choices.length(); j++) {
                JSONObject choice = choices.getJSONObject(j);
                // The key joins the first two characters of the choice id with everything from
                // index 35 on. For example, an id starting "11" and ending with "a" at index 35
                // gives "11a". optString gives "" when no value was sent, and a later answer with
                // the same key overwrites an earlier one.
                sent.put(choice.getString("choiceId").substring(0, 2) + choice.getString("choiceId").substring(35), choice.optString("value"));
            }
        }
        return sent;
    }

    @Test
    public void eachQuestionTypeTakesItsAnswerAndMovesOnAndTheAnswersAreSent() throws Exception {
        initialize();
        open(SIMPLE);
        // The activity title follows the screen shown; it changes to "Venue" when the image
        // question opens.
        assertEquals("About the session", activity.getTitle().toString());

        assertTrue(screen() instanceof SimplePicklistQuestionFragment);
        ((CheckBox) answerView(0)).setChecked(true);
        next();

        assertTrue(screen() instanceof TextBoxQuestionFragment);
        ((EditText) answerView(0)).setText("Great keynote");
        next();

        assertTrue(screen() instanceof ImagePicklistQuestionFragment);
        assertEquals("Venue", activity.getTitle().toString());
        // The second image choice is decoded from the file the storage manager keeps for its
        // image, and that file holds the same bytes as the server's image, so the image was
        // downloaded before it was shown.
        assertEquals(PollingSDKContext.INSTANCE.storageManager.getImageFile("rooms/b.png").getPath(),
                imageFile(answerView(1).findViewById(R.id.image)));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/images/dock.png")),
                Files.readAllBytes(PollingSDKContext.INSTANCE.storageManager.getImageFile("rooms/b.png").toPath()));
        for (int i = 0; i < 3; i++) {
            answerView(i).performClick();
        }
        // Three clicks leave only the first two checked, so this question limits how many choices
        // can be taken; the sent answers hold only 13a and 13b.
        assertFalse(((Checkable) answerView(2)).isChecked());
        next();

        assertTrue(screen() instanceof SlidingScaleQuestionFragment);
        ((SeekBar) answerView(1)).setProgress(3);
        next();

        assertTrue(screen() instanceof ConstantSumQuestionFragment);
        ((EditText) answerView(1)).setText("3");
        ((EditText) answerView(3)).setText("5");
        // Values of 3 and 5 (sum 8) keep the same screen, while 3 and 7 (sum 10) move on, so
        // next() checks the sum before leaving a constant-sum question.
        next();
        assertTrue(screen() instanceof ConstantSumQuestionFragment);
        ((EditText) answerView(3)).setText("7");
        next();

        assertTrue(screen() instanceof RankOrderQuestionFragment);
        answerView(2).performClick();
        // Clicking the third item ranks it second, which is why the sent ranks are a=1, c=2, b=3.
        assertEquals("2. Cloud", text(answerView(1)));
        next();

        assertTrue(screen() instanceof DateTimeQuestionFragment);
        // On the last question the next button reads as finish.
        assertEquals(activity.getString(R.string.survey_finish_survey), text(view(R.id.button_next_text)));
        ((DatePicker) answerView(1)).updateDate(2026, Calendar.MAY, 20);
        ((TimePicker) answerView(3)).setHour(14);
        ((TimePicker) answerView(3)).setMinute(30);
        // The date is sent as day/month/year with two-digit day and month, and the time as 24-hour
        // hours:minutes.
        next();

        assertTrue(screen() instanceof SimpleSurveyEndFragment);
        view(R.id.end_done).performClick();
        idle();
        // Answers are read only after the done button has closed the host, so sending has happened
        // by the time the activity finishes.
        assertTrue(activity.isFinishing());
        Map<String, String> expected = new HashMap<>();
        expected.put("11a", "");
        expected.put("12a", "Great keynote");
        expected.put("13a", "");
        expected.put("13b", "");
        expected.put("14a", "4");
        expected.put("15a", "3");
        expected.put("15b", "7");
        expected.put("16a", "1");
        expected.put("16c", "2");
        expected.put("16b", "3");
        expected.put("17a", "20/05/2026");
        expected.put("17b", "14:30");
        assertEquals(expected, sentAnswers());
    }

    @Test
    public void nextNeedsAnAnswerAndTheLogicSkipsTheFollowUpForNo() throws Exception {
        initialize();
        open(SIMPLE);
        // Pressing next with nothing chosen leaves the question in place and shows the
        // required-answer toast.
        next();
        assertTrue(screen() instanceof SimplePicklistQuestionFragment);
        assertEquals(activity.getString(R.string.survey_answer_required),
                text(ShadowToast.getLatestToast().getView().findViewById(R.id.required_text)));

        CheckBox yes = (CheckBox) answerView(0);
        yes.setChecked(true);
        ((CheckBox) answerView(1)).setChecked(true);
        // Checking the second box unchecks the first, so this question takes one choice.
        assertFalse(yes.isChecked());
        next();
        // The text question is skipped: with the second choice taken, the logic goes straight to
        // the image question.
        assertTrue(screen() instanceof ImagePicklistQuestionFragment);

        view(R.id.button_previous).performClick();
        idle();
        assertTrue(screen() instanceof SimplePicklistQuestionFragment);
        assertTrue(((CheckBox) answerView(1)).isChecked());
        // The stored survey is found by survey id, respondent token and the session passed to
        // launchSurvey; both choices keep a state, so a deselected choice is stored as UNSELECTED
        // rather than dropped.
        RAnswer kept = JSONHelper.parseRSurvey(PollingSDKContext.INSTANCE.storageManager
                .getRSurvey(new ResponseInstanceKey(SIMPLE, "rat-1", "session-7"))).getAnswer(id(11, "0"));
        assertEquals(RAnswerChoice.ANSWER_STATE.UNSELECTED, kept.getAnswerForChoice(id(11, "a")).getState());
        assertEquals(RAnswerChoice.ANSWER_STATE.SELECTED, kept.getAnswerForChoice(id(11, "b")).getState());
    }

    @Test
    public void aPollShowsTheCountedResultsAfterTheVoteAndWhenOpenedAgain() throws Exception {
        initialize();
        open(POLL);
        assertTrue(surveyScreen() instanceof StandardSurveyFragment);
        ((CheckBox) answerView(1)).setChecked(true);
        next();

        // After the vote the outer survey fragment itself is replaced, not just the question in
        // its container.
        assertTrue(surveyScreen() instanceof ResultsFragment);
        LinearLayout results = (LinearLayout) surveyScreen().getView().findViewById(R.id.results_list);
        assertEquals("Which track next year?", text(results.getChildAt(0)));
        // Each row after the question reads choice: percent (count); with one vote, Web gets 100%
        // (1) and Mobile 0% (0).
        assertEquals("Mobile: 0% (0)", text(results.getChildAt(1)));
        assertEquals("Web: 100% (1)", text(results.getChildAt(2)));
        assertTrue(reports().contains("results_opened"));

        activity.finish();
        open(POLL);
        assertTrue(surveyScreen() instanceof ResultsFragment);
        // The second open goes straight to the results, with no second survey_opened report.
        assertEquals(Arrays.asList("survey_opened", "results_opened", "results_opened"), reports());
    }

    @Test
    public void leavingMidwayAsksFirstThenKeepsTheAnswersAndReportsTheAbandon() throws Exception {
        initialize();
        open(SIMPLE);
        ((CheckBox) answerView(0)).setChecked(true);
        // The overlay is the exit button's parent, and it stays hidden until the user tries to
        // leave.
        View overlay = (View) activity.findViewById(R.id.exit_survey).getParent();
        assertEquals(View.GONE, overlay.getVisibility());
        activity.onSupportNavigateUp();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // Back while the overlay shows only hides it; the survey stays open.
        activity.onBackPressed();
        assertEquals(View.GONE, overlay.getVisibility());
        assertFalse(activity.isFinishing());

        activity.onSupportNavigateUp();
        activity.findViewById(R.id.exit_survey).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertTrue(reports().contains("survey_abandoned"));
        // Leaving midway still sends the answer already given, here the one checked choice of the
        // first question.
        assertEquals(Collections.singletonMap("11a", ""), sentAnswers());
    }

    @Test
    public void anImageChoiceShowsItsImageFromDiskAndFadesItsCheckmark() throws Exception {
        File png = new File(app.getFilesDir(), "choice.png");
        ImagePicklistCheckableView item = (ImagePicklistCheckableView)
                LayoutInflater.from(app).inflate(R.layout.survey_image_picklist_item, null);
        item.setText("Hall A");
        item.setImagePath(png.getAbsolutePath());
        // The image loads off the click path, so it shows only after the looper runs.
        idle();
        assertEquals(png.getPath(), imageFile(item.findViewById(R.id.image)));

        List<Boolean> told = new ArrayList<>();
        item.setOnCheckedChangeListener((view, checked) -> told.add(checked));
        View checkmark = item.findViewById(R.id.checkbox);
        item.performClick();
        assertTrue(item.isSelected());
        assertEquals(View.VISIBLE, checkmark.getVisibility());
        item.performClick();
        // Unchecking keeps the checkmark visible while it fades; it becomes invisible only after
        // 200 ms of looper time.
        assertEquals(View.VISIBLE, checkmark.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.INVISIBLE, checkmark.getVisibility());

        // A listener that refuses the change keeps the item unchecked, and the change listener is
        // not told.
        item.setAllowCheckListener((view, checked) -> false);
        item.performClick();
        assertFalse(item.isChecked());
        assertEquals(Arrays.asList(true, false), told);
    }

    @Test
    public void aPollWhoseAnswersCannotBeKeptSaysSoAndOpensNoResults() throws Exception {
        initialize();
        open(POLL);
        ((CheckBox) answerView(1)).setChecked(true);
        File responses = new File(app.getFilesDir(), "pollingsdk/responses");
        // list() gives null when the folder does not exist, so this relies on open() having
        // already created the responses folder.
        for (String name : responses.list()) {
            new File(responses, name + ".tmp").mkdir(); // a folder where the next write goes
        }
        next();
        // When saving fails, no results are shown; the error toast appears and the host closes.
        assertFalse(surveyScreen() instanceof ResultsFragment);
        assertEquals(activity.getString(R.string.survey_error_saving),
                text(ShadowToast.getLatestToast().getView().findViewById(R.id.required_text)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSurveyOpensInAnActivityWithoutTheHostCallbacks() throws Exception {
        initialize();
        PollingSDKContext.INSTANCE.launchSurvey(SIMPLE, "session-7", Collections.emptyMap(), state -> { });
        idle();
        // A plain FragmentActivity stands in for the SDK host, so the survey fragment must work
        // without the host's callbacks.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        BaseSurveyFragment survey = BaseSurveyFragment.createInitialFragment();
        // commitNow adds the fragment at once; the idle after it lets the fragment open its first
        // question.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, survey).commitNow();
        idle();
        assertTrue(survey.getChildFragmentManager().findFragmentById(R.id.survey_fragment_container)
                instanceof SimplePicklistQuestionFragment);
    }

    private ImagePicklistCheckableView imageChoice() {
        // Inflated with no parent, so the item is tested outside any survey screen.
        return (ImagePicklistCheckableView) LayoutInflater.from(app).inflate(R.layout.survey_image_picklist_item, null);
    }

    @Test
    public void aBitmapSetOnAnImageChoiceStaysOverItsEarlierImageLoad() {
        ImagePicklistCheckableView item = imageChoice();
        item.setImagePath(new File(app.getFilesDir(), "choice.png").getAbsolutePath());
        Bitmap own = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // The bitmap is set before the looper runs the pending load from the path, and it must not
        // be replaced when that load finishes.
        item.setImageBitmap(own);
        idle();
        assertSame(own, ((BitmapDrawable) ((ImageView) item.findViewById(R.id.image)).getDrawable()).getBitmap());
    }

    @Test
    public void anImageChoiceShowsTheCheckmarkAndTextPaddingOfTheStateItEndsIn() {
        ImagePicklistCheckableView item = imageChoice();
        View checkmark = item.findViewById(R.id.checkbox);
        View text = item.findViewById(R.id.text);
        // The first rect is the checked padding and the second the unchecked one, as the clicks
        // below show (8 then 2).
        item.setTextPaddingByState(new Rect(8, 0, 0, 0), new Rect(2, 0, 0, 0));
        item.performClick();
        assertEquals(8, text.getPaddingLeft());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        item.performClick();
        assertEquals(2, text.getPaddingLeft());
        // Re-checking during the fade-out must cancel it, so the checkmark stays visible once the
        // 200 ms pass.
        item.performClick(); // checked again during the fade-out
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.VISIBLE, checkmark.getVisibility());

        item.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        item.setChecked(true);
        assertEquals(View.VISIBLE, checkmark.getVisibility());
        // After a completed fade, checking again shows the checkmark at full opacity, not at the
        // alpha the fade ended on.
        assertEquals(1f, checkmark.getAlpha(), 0f);
    }
}
