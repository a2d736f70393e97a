/*
 * Base screen for surveys and polls: it passes lifecycle and state saving to the SurveyController
 * singleton, paints the background colour, and starts the background image load. It also inflates
 * an exit overlay whose buttons either hide it or save the answers and leave. A host activity that
 * implements PollingHostActivityCallbacks receives section names and exit requests. Subclasses
 * supply the layout and, through hasExitMessage, decide whether Home shows the overlay or goes
 * back. createInitialFragment picks the first screen from the survey type and the poll show
 * option.
 */
package com.zenlavo.pollingsdk.view;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zenlavo.pollingsdk.R;
import com.zenlavo.pollingsdk.controller.SurveyController;
import com.zenlavo.pollingsdk.exception.FailedToSave;
import com.zenlavo.pollingsdk.model.Question;
import com.zenlavo.pollingsdk.model.SurveyInfo;
import com.zenlavo.pollingsdk.reporting.ReportService;
import com.zenlavo.pollingsdk.rmodel.RAnswerChoice;
import com.zenlavo.pollingsdk.tasks.LoadBackgroundImageTask;
import com.zenlavo.pollingsdk.utils.Const;
import com.zenlavo.pollingsdk.utils.Logger;
import com.zenlavo.pollingsdk.view.styling.StyleUtil;

import java.util.UUID;

public abstract class BaseSurveyFragment extends Fragment implements SurveyNavigationCallback {

    /**
     * Set in onViewCreated; persistAnswersAndExit, onActionBarHomePressed and onBackPressed read
     * it, so they expect the view to exist.
     */
    protected View mExitOverlay;
    /**
     * Holds the host activity only while attached and only if it implements the interface; it is
     * null otherwise, so its uses here are null-checked.
     */
    protected PollingHostActivityCallbacks mCallbacks;

    static final String TAG = "CVT_Polling" + SimpleSurveyFragment.class;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Logger.V)
            Log.v(TAG, "LifeCycle onCreate called - savedInstanceState : " + savedInstanceState);

        // The controller gets the bundle before any view is built, so state written by
        // onSaveInstanceState is back in place when onViewCreated reads the section label.
        SurveyController.INSTANCE.onCreate(savedInstanceState, this);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The subclass layout must contain survey_background and exit_overlay_stub, which
        // onViewCreated looks up.
        View view = inflater.inflate(getLayoutResourceId(), container, false);

        //set the style for the background
        view.setBackgroundColor(StyleUtil.getSurveyBackgroundColor());
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (Logger.V)
            Log.v(TAG, "LifeCycle onViewCreated called - savedInstanceState : " + savedInstanceState);
        ImageView background = view.findViewById(R.id.survey_background);
        // The image arrives asynchronously; until then, or if none comes back, the colour set in
        // onCreateView shows.
        setSurveyBackground(background);
        // setupExitOverlay calls getView(), which is non-null only after onCreateView has
        // returned, as it has here.
        setupExitOverlay();
        // mCallbacks is only set when the host implements PollingHostActivityCallbacks.
        if (mCallbacks != null) {
            mCallbacks.pollingSectionNameUpdate(SurveyController.INSTANCE.getCurrentSectionHeaderLabel());
        }
    }

    protected abstract int getLayoutResourceId();

    private void setSurveyBackground(ImageView background) {

        // Uses the display's pixel size rather than the view's. For example, a 1080x1920 display
        // makes the task request a 1080x1920 bitmap.
        WindowManager manager = getActivity().getWindowManager();
        Display display = manager.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        int deviceWidth = outMetrics.widthPixels;
        int deviceHeight = outMetrics.heightPixels;

        LoadBackgroundImageTask backgroundImageTask = new LoadBackgroundImageTask(background, deviceWidth, deviceHeight);
        backgroundImageTask.execute();
    }

    private void setupExitOverlay() {
        // The stub is looked up in this fragment's own layout, not in the rest of the window.
        ViewStub exitOverlayStub = getView().findViewById(R.id.exit_overlay_stub);
        // A stub inflates only once; each view from onCreateView brings a fresh stub, so this runs
        // once per view. For polling surveys, both buttons then get poll wording below.
        mExitOverlay = exitOverlayStub.inflate();

        View continueButton = mExitOverlay.findViewById(R.id.continue_survey);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Continue only hides the overlay and changes no survey state.
                mExitOverlay.setVisibility(View.GONE);
            }
        });

        View exitButton = mExitOverlay.findViewById(R.id.exit_survey);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Leaving from an EndFragment is not reported as an abandonment; every other
                // screen reports the survey id first.
                if (!((Object) BaseSurveyFragment.this instanceof EndFragment)) {
                    //log a abandoned
                    UUID surveyId = SurveyController.INSTANCE.getSurveyId();

                    ReportService.surveyAbandoned(surveyId);
                }

                // Answers are saved even on abandonment, so partial responses are kept.
                persistAnswersAndExit();
            }
        });

        //if this is polling then change the text
        if (SurveyController.INSTANCE.getSurveyTypeEnum() == SurveyInfo.surveyTypeEnum.POLLING) {
            ((Button) mExitOverlay.findViewById(R.id.exit_survey)).setText(R.string.survey_exit_poll);
            ((Button) mExitOverlay.findViewById(R.id.continue_survey)).setText(R.string.survey_continue_poll);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (Logger.V) {
            Log.v(TAG, "LifeCycle onSaveInstanceState called");
        }
        super.onSaveInstanceState(outState);

        // The controller writes its state into the same bundle that onCreate passes back to it
        // later.
        SurveyController.INSTANCE.onSaveInstanceState(outState);
    }

    @Override
    public void onAttach(Context context) {
        if (Logger.V) {
            Log.v(TAG, "LifeCycle onAttach called");
        }
        super.onAttach(context);

        // Only a context implementing the interface is taken; any other host runs without section
        // updates or exit notifications.
        if (context instanceof PollingHostActivityCallbacks) {
            mCallbacks = (PollingHostActivityCallbacks) context;
        }
    }

    @Override
    public void onDetach() {
        if (Logger.V) {
            Log.v(TAG, "LifeCycle onDetach called");
        }
        super.onDetach();
        // Cleared so a detached fragment never calls into the old activity.
        mCallbacks = null;
    }

    @Override
    public void onRespondQuestion(Question question, UUID choiceId, RAnswerChoice rAnswer) {
        // Question fragments' responses go straight to the controller; nothing is cached here.
        SurveyController.INSTANCE.answer(question, choiceId, rAnswer);
    }

    @Override
    public void persistAnswersAndExit() {
        try {
            // The save runs first, so a failure skips both hiding the overlay and the normal exit.
            saveAnswers();
        } catch(FailedToSave e) {
            // On a failed save, exitWithError shows an error and requests the one exit.
            exitWithError(R.string.survey_error_saving);
            return;
        }
        //cant hurt to hide it
        if (mExitOverlay.getVisibility() == View.VISIBLE) {
            mExitOverlay.setVisibility(View.GONE);
        }
        // Without a callback host the answers are saved, but nothing leaves the survey.
        if (mCallbacks != null) {
            mCallbacks.pollingExit();
        }
    }

    protected void saveAnswers() throws FailedToSave{
        try {
            // The trace is logged and the exception rethrown so the caller chooses the recovery;
            // an override should keep throwing FailedToSave on failure.
            SurveyController.INSTANCE.saveAnswers();
        } catch(FailedToSave e) {
            e.printStackTrace();
            throw e;
        }
    }


    @Override
    public void exitWithError(final int stringResId) {
        //show the error and exit on the UI thread
        FragmentActivity activity = getActivity();
        // Without a callback host nothing happens: no toast and no exit. Otherwise both are posted
        // to the UI thread, so callers off that thread can use this.
        if (activity instanceof PollingHostActivityCallbacks) {
            final PollingHostActivityCallbacks callbacks = (PollingHostActivityCallbacks) activity;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // The message is resolved inside the runnable, and the toast is shown before
                    // the host is asked to exit.
                    BaseSurveyFragment.this.showErrorToast(BaseSurveyFragment.this.getResources().getString(stringResId));
                    callbacks.pollingExit();
                }
            });
        }
    }

    @Override
    public boolean onActionBarHomePressed() {
            // When hasExitMessage is true, the confirm overlay appears; otherwise the activity
            // handles the press as Back.
            if (hasExitMessage()) {
                mExitOverlay.setVisibility(View.VISIBLE);
            } else {
                getActivity().onBackPressed();
            }
        // Runs in both branches; it needs the fragment's view for the window token.
        hideKeyboard();
        // Always reports the press as handled.
        return true;
    }

    protected abstract boolean hasExitMessage();

    @Override
    public Context getContext() {
        // Returns the host activity, which is null while the fragment is detached.
        return getActivity();
    }

    protected void showErrorToast(String errorMessage) {

        if (Logger.V) {
            Log.v(TAG, "showError");
        }
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflated without a parent because the Toast owns the view; the layout must contain
        // required_text.
        View layout = inflater.inflate(R.layout.survey_required_popup, null);
        Toast toast = new Toast(getActivity());
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);

        TextView error = layout.findViewById(R.id.required_text);
        error.setText(errorMessage);

        toast.show();
    }

    @Override
    public boolean onBackPressed() {
        boolean result = false;
        // Back is consumed only to dismiss a visible overlay; otherwise false lets the host handle
        // it.
        if (mExitOverlay.getVisibility() == View.VISIBLE) {
            result = true;
            mExitOverlay.setVisibility(View.GONE);
        }
        return result;
    }

    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Needs an attached fragment with a view; getView() is null before onCreateView and after
        // the view is destroyed.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /**
     * Creates the initial Fragment for the current survey, based on the survey type
     * and the poll show option.
     */
    public static BaseSurveyFragment createInitialFragment() {

        BaseSurveyFragment fragment;

        // SIMPLE surveys always start with SimpleSurveyFragment; every other type is treated as a
        // poll.
        if (SurveyController.INSTANCE.getSurveyTypeEnum() == SurveyInfo.surveyTypeEnum.SIMPLE) {
            fragment = new SimpleSurveyFragment();
        } else {
            //polling
            Const.POLL_SHOW_OPTION showOption = SurveyController.INSTANCE.getShowOption();
            // Results come first when the show option is results, or when it is auto and the
            // current question is already answered. For example, auto with an unanswered question
            // gives StandardSurveyFragment, while results gives ResultsFragment either way.
            if ((SurveyController.INSTANCE.isCurrentQuestionAnswered() && showOption == Const.POLL_SHOW_OPTION.auto) ||
                    showOption == Const.POLL_SHOW_OPTION.results) {
                // Opening results is reported here, as it is on the last question's Finish path in
                // QuestionFragment.
                ReportService.resultsOpened(SurveyController.INSTANCE.getSurveyId());
                fragment = ResultsFragment.newInstance();
            } else {
                fragment = StandardSurveyFragment.newInstance();
            }
        }
        return fragment;
    }

    /**
     * The navigation hooks do nothing at this level.
     */
    @Override
    public void moveNext() {
    }

    @Override
    public void movePrevious() {
    }

    @Override
    public void onSetQuestionPosition(int position) {
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The base never handles Up itself.
        return false;
    }

}
