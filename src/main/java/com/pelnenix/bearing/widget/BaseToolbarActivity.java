package com.pelnenix.bearing.widget;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.controller.BaseGameActivity;
import com.pelnenix.view.util.CCToolbar;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen with the app's toolbar: its layout (specifyContentViewId) is set in onCreate and its
 * R.id.toolbar becomes the action bar.
 */
public abstract class BaseToolbarActivity extends BaseGameActivity {

    /** Hears when the search item (R.id.action_search) of the screen's menu expands or collapses. */
    public interface ExpandSearchDelegate {
        void onExpandSearchView(MenuItem item);

        void onCollapseSearchView();
    }

    private final List<ExpandSearchDelegate> expandSearchDelegates = new ArrayList<>();

    protected abstract int specifyContentViewId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(specifyContentViewId());
        CCToolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.updateTheme(this, ContextCompat.getColor(this, getActionBarTitleColor()),
                    ContextCompat.getColor(this, getActionBarBackgroundColor()));
        }
    }

    /** Shows the toolbar's up button (a tap comes to onOptionsItemSelected as android.R.id.home). */
    public void showUpButton() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    public void addExpandSearchDelegate(ExpandSearchDelegate delegate) {
        if (!expandSearchDelegates.contains(delegate)) {
            expandSearchDelegates.add(delegate);
        }
    }

    public void removeExpandSearchDelegate(ExpandSearchDelegate delegate) {
        expandSearchDelegates.remove(delegate);
    }

    /** Follows the search item's SearchView: opened by its search button, closed by its close button. */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem search = menu.findItem(R.id.action_search);
        if (search != null && search.getActionView() instanceof SearchView) {
            SearchView searchView = (SearchView) search.getActionView();
            searchView.setOnSearchClickListener(view -> onSearchViewExpanded(search, true));
            searchView.setOnCloseListener(() -> {
                onSearchViewExpanded(search, false);
                return false;
            });
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private void onSearchViewExpanded(MenuItem search, boolean expanded) {
        searchViewExpanded = expanded;
        for (ExpandSearchDelegate delegate : new ArrayList<>(expandSearchDelegates)) {
            if (expanded) {
                delegate.onExpandSearchView(search);
            } else {
                delegate.onCollapseSearchView();
            }
        }
    }
}
