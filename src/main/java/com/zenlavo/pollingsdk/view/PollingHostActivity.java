/*
 * Hosts the survey in a single tagged fragment, and passes back presses and the action bar's up
 * arrow to that fragment first. It falls back to the activity's default handling when no fragment
 * is found or the fragment declines the press. It also sets the title from section names and
 * finishes when asked.
 */
package com.zenlavo.pollingsdk.view;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zenlavo.pollingsdk.R;
import com.zenlavo.pollingsdk.controller.SurveyController;

/**
 * Hosts the screens of the launched survey. Without a launched survey (e.g. after the process was ended) there
 * is nothing to show, and it closes.
 */
public class PollingHostActivity extends AppCompatActivity implements PollingHostActivityCallbacks {
    private static final String SURVEY_FRAGMENT = "survey_fragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        boolean launched = SurveyController.INSTANCE.getSurveyStarted() != null;
        // Passing null when no survey is launched stops saved fragments from being restored into
        // an activity that is about to finish.
        super.onCreate(launched ? savedInstanceState : null);
        if (!launched) {
            finish();
            return;
        }
        setContentView(R.layout.polling_host);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // On recreation the fragment manager restores the tagged fragment itself, so it is added
        // only on a fresh start.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.survey_fragment_container, BaseSurveyFragment.createInitialFragment(), SURVEY_FRAGMENT).commit();
        }
    }

    private BaseSurveyFragment surveyFragment() {
        return (BaseSurveyFragment) getSupportFragmentManager().findFragmentByTag(SURVEY_FRAGMENT);
    }

    @Override
    public void pollingSectionNameUpdate(String sectionName) {
        setTitle(sectionName);
    }

    @Override
    public void pollingExit() {
        finish();
    }

    @Override
    public void onBackPressed() {
        BaseSurveyFragment fragment = surveyFragment();
        if (fragment == null || !fragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        BaseSurveyFragment fragment = surveyFragment();
        return fragment != null ? fragment.onActionBarHomePressed() : super.onSupportNavigateUp();
    }
}
