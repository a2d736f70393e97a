/*
 * Hosts MyNoteDetailFragment in the content frame, passing it the arguments that NavigatorUrl
 * reads from the launching intent.
 */
package com.pelnenix.bearing.client.eventguide.mynotes.view;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.mynotes.view.fragment.MyNoteDetailFragment;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.widget.GuideActivity;

/**
 * The note screen, opened by "nx://notesDetail?oid=" (the note's oid; "listName" titles it).
 */
public class MyNoteDetailActivity extends GuideActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation; after recreation the fragment manager restores the fragment with
        // its arguments, and adding another would show two.
        if (savedInstanceState == null) {
            Bundle args = NavigatorUrl.arguments(getIntent());
            Fragment fragment = new MyNoteDetailFragment();
            fragment.setArguments(args);
            exchangeFragmentByTag(fragment, "centerFragment", R.id.content_frame);
        }
    }
}
