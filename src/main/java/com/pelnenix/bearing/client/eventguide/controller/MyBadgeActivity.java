/*
 * Hosts MyBadgeDialogFragment and passes it the intent extras as arguments. The dialog is added
 * only on first creation because the fragment manager restores the existing one after recreation,
 * and dismissing the dialog finishes this activity.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

public class MyBadgeActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            Fragment newFragment = new MyBadgeDialogFragment();
            newFragment.setArguments(getIntent().getExtras());

            getSupportFragmentManager().beginTransaction()
                    .add(newFragment, "my_badge_fragment_tag")
                    .commit();
        }
    }
}
