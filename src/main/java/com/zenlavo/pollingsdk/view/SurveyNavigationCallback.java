package com.zenlavo.pollingsdk.view;

import android.content.Context;

/**
 * A survey screen as its questions and its host see it.
 */
public interface SurveyNavigationCallback extends QuestionFragment.OnQuestionChangeListener {
    void exitWithError(int stringResId);

    boolean onActionBarHomePressed();

    Context getContext();

    /** True when the screen used the press. */
    boolean onBackPressed();

    void onSetQuestionPosition(int position);

    boolean onSupportNavigateUp();
}
