/*
 * Shows a closing message and a Done button that asks the listener to keep the answers and leave.
 * The message comes from getQuestionHintString, so a subclass changes the text by overriding that
 * method alone.
 */
package com.zenlavo.pollingsdk.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenlavo.pollingsdk.R;

/**
 * The end of a poll: a thank-you and Done, which keeps the answers and leaves.
 */
public class EndFragment extends QuestionFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, since the fragment manager adds the returned view to the
        // container itself.
        View root = inflater.inflate(getLayoutResourceId(), container, false);
        ((TextView) root.findViewById(R.id.end_message)).setText(getQuestionHintString());
        root.findViewById(R.id.end_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.persistAnswersAndExit();
            }
        });
        return root;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.survey_end;
    }

    @Override
    protected String getQuestionHintString() {
        return getString(R.string.survey_poll_end);
    }
}
