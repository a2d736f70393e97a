package com.zenlavo.pollingsdk.view;

/**
 * A poll: like a simple survey, with the poll's end screen (when its results are not shown instead).
 */
public class StandardSurveyFragment extends SimpleSurveyFragment {

    public static StandardSurveyFragment newInstance() {
        return new StandardSurveyFragment();
    }

    @Override
    protected QuestionFragment newEndFragment() {
        return QuestionFragment.newEndFragmentInstance();
    }
}
