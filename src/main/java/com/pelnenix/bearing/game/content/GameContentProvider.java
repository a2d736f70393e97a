package com.pelnenix.bearing.game.content;

import android.content.ContentResolver;
import android.net.Uri;

import com.pelnenix.bearing.client.util.db.AppContentProvider;

/**
 * Serves the game's tables of the app database (game_info, player_progress, player_actions,
 * achievements; each row keeps its event_oid) at content://AUTHORITY/table-name.
 */
public class GameContentProvider extends AppContentProvider {
    public static final String AUTHORITY = "com.pelnenix.bearing.game";

    public static Uri getUri(String table) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY)
                .appendPath(table.replace('_', '-')).build();
    }

    @Override
    protected void notifyChanged(Uri uri) {
        getContext().getContentResolver().notifyChange(getUri(source(uri)), null);
    }
}
