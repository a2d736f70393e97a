package com.pelnenix.bearing.client.eventguide.schedule;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.pelnenix.bearing.client.global.controller.AViewController;

/**
 * The schedule's filter screen, started for a result with the extra filterQueryString: the
 * categories first, a category's rows to pick from next. Apply returns the filter's query string
 * (extra filterQueryString, RESULT_OK); Back from the categories cancels.
 */
public class ScheduleFilterActivity extends AViewController {
    private static final String ITEMS_TAG = "scheduleFilterItems";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            showCategories(new ScheduleFilter(getIntent().getStringExtra("filterQueryString")));
        }
    }

    public void applySelectedFilter(ScheduleFilter filter) {
        setResult(RESULT_OK, new Intent().putExtra("filterQueryString", filter.getFilterQueryString()));
        finish();
    }

    public void showCancelButton() {
        showHomeButton(android.R.drawable.ic_menu_close_clear_cancel);
    }

    public void showUpButton() {
        showHomeButton(0);
    }

    public void launchFilterItemFragment(String category, ScheduleFilter filter) {
        Bundle args = new Bundle();
        args.putString("filterQueryString", filter.getFilterQueryString());
        args.putString("filterCategory", category);
        show(new ScheduleFilterItemFragment(), args, ITEMS_TAG);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        Fragment items = getSupportFragmentManager().findFragmentByTag(ITEMS_TAG);
        if (items != null) {
            showCategories(((ScheduleFilterItemFragment) items).getScheduleFilter());
        } else {
            super.onBackPressed();
        }
    }

    private void showCategories(ScheduleFilter filter) {
        Bundle args = new Bundle();
        args.putString("filterQueryString", filter.getFilterQueryString());
        show(new ScheduleFilterCategoryFragment(), args, null);
    }

    private void show(Fragment fragment, Bundle args, String tag) {
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment, tag).commit();
    }

    private void showHomeButton(int indicatorResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(indicatorResId);
        }
    }
}
