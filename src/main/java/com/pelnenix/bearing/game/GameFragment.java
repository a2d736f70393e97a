/*
 * Hosts the game screen, a tab strip bound to a pager of game pages. Each time a page is selected,
 * the activity title changes to that page's title, a leaderboard page refreshes, and a base game
 * page logs a page-view metric. While the fragment is started, the toolbar elevation is turned
 * off. Each start also loads the opened event's game info in the background and shows either its
 * end date or an ended message.
 */
package com.pelnenix.bearing.game;

import android.app.Activity;
import android.content.ContentResolver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.util.ElevationUtility;
import com.pelnenix.bearing.game.model.GameInfo;
import com.google.android.material.tabs.TabLayout;

/**
 * Main Fragment for Game Play
 */
public class GameFragment extends Fragment {
    private ViewPager pager;
    private GamePagerAdapter adapter;

    public GameFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.game_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TabLayout tabs = view.findViewById(R.id.game_tabs);

        pager = view.findViewById(R.id.game_pager);
        // The adapter is kept in a field because setTitle uses it to get page titles and page
        // fragments.
        pager.setAdapter(adapter = new GamePagerAdapter(getChildFragmentManager()));
        ViewPager.OnPageChangeListener pagerListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setTitle(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };

        pager.addOnPageChangeListener(pagerListener);

        tabs.setupWithViewPager(pager);
        // ViewPager does not report the page it starts on through onPageSelected, so the title,
        // refresh and metrics steps run here for the first page.
        setTitle(0);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with onStop, which turns the elevation back on.
        ElevationUtility.setToolbarElevation(getActivity(), false);

        // Runs on every start, so the clock text is reloaded each time the screen comes back.
        updateClock();
    }

    @Override
    public void onStop() {
        super.onStop();
        ElevationUtility.setToolbarElevation(getActivity(), true);
    }

    private void setTitle(int position) {
        // We pass along the position which was selected
        getActivity().setTitle(adapter.getPageTitle(position));

        //Refresh the leaderboard
        adapter.startUpdate(pager);
        // The startUpdate, instantiateItem, finishUpdate sequence is the PagerAdapter calling
        // order; it returns the fragment for this position so it can be acted on directly.
        Object item = adapter.instantiateItem(pager, position);
        adapter.finishUpdate(pager);
        if (item instanceof LeaderboardFragment) {
            ((LeaderboardFragment) item).refreshLeaderboard();
        }
        // Checked separately from the leaderboard check, so a page that is both is refreshed and
        // also logged.
        if (item instanceof BaseGameFragment) {
            ((BaseGameFragment) item).logEventPageViewedMetrics();
        }
    }

    private void updateClock() {
        // The event id is read on the main thread and reaches the task as eventOids[0].
        final String eventOid = new OpenedEvent().getOid();
        new AsyncTask<String, Void, GameInfo>() {
            @Override
            protected GameInfo doInBackground(String... eventOids) {
                Activity activity = GameFragment.this.getActivity();
                // The fragment may be detached by the time this runs; returning null makes
                // onPostExecute leave the clock as it is.
                if (activity == null) {
                    return null;
                }
                ContentResolver contentResolver = activity.getContentResolver();
                if (contentResolver == null) {
                    return null;
                }

                // With no opened event id there is nothing to load, so the clock is not changed.
                if (TextUtils.isEmpty(eventOids[0])) {
                    return null;
                }

                return GameInfo.load(contentResolver, eventOids[0]);
            }

            @Override
            protected void onPostExecute(GameInfo gameInfo) {
                super.onPostExecute(gameInfo);

                if (gameInfo == null) {
                    return;
                }

                View view = GameFragment.this.getView();
                // The view may be destroyed while the load runs, and then the clock views cannot
                // be found.
                if (view == null) {
                    return;
                }

                View clockIcon = view.findViewById(R.id.game_clock_icon);
                TextView clockText = view.findViewById(R.id.game_clock_text);

                // Once the game has ended, the icon is hidden and the end date is replaced by the
                // ended text.
                if (gameInfo.hasEnded()) {
                    clockIcon.setVisibility(View.GONE);
                    clockText.setText(getString(R.string.game_game_ended));
                } else {
                    clockIcon.setVisibility(View.VISIBLE);
                    clockText.setText(getString(R.string.game_end_date, gameInfo.getFormattedEndDate()));
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, eventOid);
    }
}
