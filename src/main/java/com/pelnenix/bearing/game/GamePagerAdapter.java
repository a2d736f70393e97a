/*
 * Supplies the game's two pages, the achievements at position 0 and the leaderboard at position 1.
 * The titles match each fragment's getTitleId.
 */
package com.pelnenix.bearing.game;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * The game's pages: the player's achievements, then the leaderboard.
 */
public class GamePagerAdapter extends FragmentPagerAdapter {

    public GamePagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
        // Every position other than 0 yields the leaderboard; getCount limits the positions to 0
        // and 1.
        return position == 0 ? new AchievementsFragment() : new LeaderboardFragment();
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return ApplicationDelegate.getContext().getString(position == 0 ? R.string.game_achievements_title
                : R.string.game_leaderboard_title);
    }
}
