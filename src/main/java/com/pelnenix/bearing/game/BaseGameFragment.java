/*
 * Base of the game's pages: a summary text over a list that has an empty view. Subclasses supply a
 * title and load, which is called on every onStart so the content is fetched again each time the
 * page starts. A load ends by handing its summary and rows to showRows. logEventPageViewedMetrics
 * reports the page to analytics under its title text.
 */
package com.pelnenix.bearing.game;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;

import java.util.List;

/**
 * A page of the game: a summary line over a list, loaded each time the page starts.
 */
public abstract class BaseGameFragment extends Fragment {

    /** The page's title (string resource). */
    public abstract int getTitleId();

    /** Loads the page's content in the background and shows it with showRows. */
    protected abstract void load();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.game_page, container, false);
        ((ListView) view.findViewById(R.id.game_list)).setEmptyView(view.findViewById(R.id.game_empty));
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both subclasses load asynchronously, so onStart returns before the content arrives.
        load();
    }

    protected void showRows(CharSequence summary, List<String> rows) {
        View view = getView();
        // getView is null once the view has been destroyed, so results that arrive late are
        // dropped.
        if (view == null) {
            return;
        }
        ((TextView) view.findViewById(R.id.game_summary)).setText(summary);
        ((ListView) view.findViewById(R.id.game_list)).setAdapter(
                new ArrayAdapter<>(view.getContext(), android.R.layout.simple_list_item_1, rows));
    }

    public void logEventPageViewedMetrics() {
        TrackedParameterMap pageParameters = new TrackedParameterMap();
        // The title resource is resolved to its text, and the page's arguments go along with it.
        pageParameters.put(TrackedParameterType.VIEW_TITLE, ApplicationDelegate.getContext().getString(getTitleId()));
        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED, TrackedParameterType.VIEW_TYPE_LIST,
                null, getArguments(), pageParameters);
    }
}
