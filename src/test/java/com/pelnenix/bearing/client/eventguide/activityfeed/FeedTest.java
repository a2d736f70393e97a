/*
 * Drives the activity feed and the post detail screen end to end under Robolectric against the
 * hub's store, checking paging, likes, comments, flags, login gating, posting, resume and
 * broadcast handling. Each test signs in first and opens screens through open(), which records
 * every ActivityController so close() can end them all. Feed cards are read through card(), which
 * scrolls and then forces a layout so the requested view holder exists. Results are checked both
 * on screen and in the store rows that marks() reads, mostly through await() conditions.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnenix.bearing.AppTestBase;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views.CommentListActivity;
import com.pelnenix.bearing.client.eventguide.controller.FeedActivity;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.client.model.ModelFixtures;
import com.pelnenix.bearing.client.model.UserProfile;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

public class FeedTest extends AppTestBase {

    /**
     * Every controller opened by open(), in opening order; tests pick one by index (0 the first
     * screen, 1 the second) to pause and resume it, and close() ends them all after each test.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private FeedActivity feed;
    private RecyclerView list;

    @Before
    public void signedIn() throws Exception {
        // The profile row is written both in the local model and in the hub's store with the same
        // event and token t1, so the app sees a signed-in user for ev-harbor and later tests can
        // find the store row by that token.
        download("ev-harbor");
        ModelFixtures.signIn("lena");
        ModelFixtures.row(new UserProfile(), "p1", "event_oid", "ev-harbor", "access_token", "t1");
        hub.store().add("user_profiles", new JSONObject().put("event_oid", "ev-harbor").put("access_token", "t1"));
    }

    @After
    public void close() {
        // Pause, stop and destroy take each opened screen through the rest of its lifecycle before
        // the next test starts.
        opened.forEach(screen -> screen.pause().stop().destroy());
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() creates, starts and resumes the activity; the controller is kept so close() and
        // the resume tests can reach it later.
        opened.add(Robolectric.buildActivity(screen, intent).setup());
        return screen.cast(opened.get(opened.size() - 1).get());
    }

    private void openFeed(boolean loaded) throws Exception {
        feed = open(FeedActivity.class, new IntentBuilder().buildBaseActivityIntentFromNxUrl(app, "nx://eventCompass"));
        list = feed.findViewById(R.id.activity_feed_recyclerview);
        // With loaded false the condition holds at once, which suits the signed-out case where no
        // items ever arrive.
        await(() -> !loaded || list.getAdapter().getItemCount() > 0);
    }

    private static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // 1 << 30 is MeasureSpec.EXACTLY, so the decor view is measured at exactly 480 by 800
        // pixels; this forced pass lets RecyclerView create and bind its child views right away.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, 1 << 30), View.MeasureSpec.makeMeasureSpec(800, 1 << 30));
        root.layout(0, 0, 480, 800);
    }

    private View card(int position) {
        // findViewHolderForAdapterPosition returns null for a position with no bound view, so the
        // list is scrolled there and laid out first.
        list.scrollToPosition(position);
        layout(feed);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private JSONArray marks(String oid, String list) {
        // Reads a share's likes or flags array from the store row with that oid; optJSONArray
        // yields null if the row has no such key.
        return hub.store().find("shares", "oid", oid).optJSONArray(list);
    }

    private AlertDialog dialog(String tag) {
        // Idling the main looper lets the DialogFragment transaction and its dialog creation run,
        // so findFragmentByTag can find it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return (AlertDialog) ((DialogFragment) feed.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void feedShowsNewestFirstAndPages() throws Exception {
        // Eleven shares stamped 08:10 to 08:20 are added to the event's own posts; the event's own
        // two still sort first, as cards 0 and 1.
        for (int i = 10; i < 21; i++) {
            hub.store().add("shares", new JSONObject().put("oid", "old-" + i).put("event_oid", "ev-harbor")
                    .put("published", "2031-05-11T08:" + i + ":00Z"));
        }
        openFeed(true);
        assertEquals(10, list.getAdapter().getItemCount());
        assertEquals("The dock room is full, come early.", text(card(0), R.id.cc_social_feed_caption));
        assertEquals("Shared from Opening Keynote", text(card(1), R.id.cc_social_feed_shared_from_session));
        assertEquals("1 comment", text(card(1), R.id.cc_social_feed_comment_button));
        // Scrolling far past the end asks for the next page; 13 items means the first page of 10
        // plus the remaining 3, the 11 added and the event's two.
        list.scrollBy(0, 10_000);
        await(() -> list.getAdapter().getItemCount() == 13);
    }

    @Test
    public void likeAndUnlikeAPost() throws Exception {
        openFeed(true);
        assertEquals("1 like", text(card(1), R.id.cc_social_feed_like_button));
        card(1).findViewById(R.id.cc_social_feed_like_button).performClick();
        // The likes array grows from the one existing like to two once the signed-in user's like
        // is saved, and the card label follows; a second click brings both back to one.
        await(() -> marks("sh-1", "likes").length() == 2 && "2 likes".equals(text(card(1), R.id.cc_social_feed_like_button)));
        card(1).findViewById(R.id.cc_social_feed_like_button).performClick();
        await(() -> marks("sh-1", "likes").length() == 1 && "1 like".equals(text(card(1), R.id.cc_social_feed_like_button)));
    }

    @Test
    public void postDetailPagesCommentsAndPostsOne() throws Exception {
        // The test keeps this array and later reads the comment the screen posts from it.
        JSONArray comments = hub.store().collection("share_comments");
        for (int i = 0; i < 10; i++) {
            comments.put(new JSONObject().put("share_oid", "sh-1").put("data", new JSONObject().put("id", "n" + i)
                    .put("attributes", new JSONObject().put("body", "Note " + i))));
        }
        openFeed(true);
        card(1).findViewById(R.id.cc_social_feed_comment_button).performClick();
        // The feed starts the detail for a result; Robolectric only records that start, so the
        // test builds the activity from the recorded intent.
        CommentListActivity post = open(CommentListActivity.class, shadowOf(feed).getNextStartedActivityForResult().intent);
        ListView rows = post.findViewById(android.R.id.list);
        // 11 rows before paging, 12 once View previous loads the older comment, 13 after posting.
        await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 11);
        layout(post);
        // Row 1 holds the View previous control; once the older comment loads, row 1 shows that
        // comment instead.
        post.viewPrevious(rows.getChildAt(1).findViewById(R.id.social_post_view_previous));
        await(() -> rows.getAdapter().getCount() == 12);
        assertEquals("Agreed, loved the demo.", text(rows.getChildAt(1), R.id.comment_body));

        ((TextView) post.findViewById(R.id.comment_text)).setText("See you at the panel");
        post.findViewById(R.id.comment_submit_button).performClick();
        await(() -> rows.getAdapter().getCount() == 13);
        // Index 11 is the twelfth entry: the fixture comment, the ten added, then the posted one,
        // which also makes the card read 12 comments.
        assertEquals("See you at the panel", comments.getJSONObject(11).getJSONObject("data").getJSONObject("attributes").getString("body"));
        assertEquals("12 comments", text(post.getWindow().getDecorView(), R.id.cc_social_feed_comment_button));
        post.onBackPressed();
        // The back press finishes the detail with the result code it hands back to the feed.
        assertEquals(4632, shadowOf(post).getResultCode());
    }

    @Test
    public void optionsFlagAfterAskingUnflagWithout() throws Exception {
        openFeed(true);
        card(0).findViewById(R.id.cc_social_feed_post_options_menu).performClick();
        AlertDialog options = dialog("post_options_dialog");
        assertEquals("Flag as inappropriate", options.getListView().getAdapter().getItem(0));
        // Picking item 0 on an unflagged post asks for confirmation first; only the positive
        // button records the user's oid in the flags array.
        options.getListView().performItemClick(null, 0, 0);
        dialog("DefaultAlertDialogFragment").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> marks("sh-2", "flags").length() == 1);
        assertEquals("u-lena", marks("sh-2", "flags").getString(0));

        card(0).findViewById(R.id.cc_social_feed_post_options_menu).performClick();
        options = dialog("post_options_dialog");
        // Once flagged, item 0 reads Remove flag, and picking it clears the flag with no
        // confirmation dialog.
        assertEquals("Remove flag", options.getListView().getAdapter().getItem(0));
        options.getListView().performItemClick(null, 0, 0);
        await(() -> marks("sh-2", "flags").length() == 0);
    }

    @Test
    public void signedOutOfLoginOnlyFeedIsAskedToLogIn() throws Exception {
        // A null access token signs the user out, and the event's features make the feed login
        // only.
        ModelFixtures.row(new UserProfile(), "p1", "event_oid", "ev-harbor", "access_token", null);
        Event.getSelectedEvent().setFeatures(List.of("activity_feed_require_login", "internal_sharing"));
        openFeed(false);
        // Idling for a second gives any request time to go out; none may reach a feeds path.
        idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(hub.requests().stream().noneMatch(r -> r.contains("/feeds/")));
        assertEquals("Log in to see the activity feed", text(feed.getWindow().getDecorView(), R.id.empty_list_title));
        feed.findViewById(R.id.empty_list_action_button).performClick();
        assertTrue(shadowOf(app).getNextStartedActivity().getComponent().getClassName().endsWith("AuthenticationController"));
    }

    @Test
    public void aNewPostAndItsCommentShowThePostersName() throws Exception {
        // Giving the profile a user and an attendee ties the new post and its comment to that
        // attendee, whose name must show on both.
        hub.store().find("user_profiles", "access_token", "t1").put("user_oid", "u-lena").put("attendee_oid", "att-lena");
        int mine = post("Coffee at the dock");
        assertEquals("Lena Vogt", text(card(mine), R.id.cc_social_feed_attendee_name));

        CommentListActivity detail = openDetail(mine);
        ListView rows = detail.findViewById(android.R.id.list);
        await(() -> rows.getAdapter() != null);
        ((TextView) detail.findViewById(R.id.comment_text)).setText("On my way");
        detail.findViewById(R.id.comment_submit_button).performClick();
        await(() -> rows.getAdapter().getCount() == 2);
        layout(detail);
        assertEquals("Lena Vogt On my way", text(rows.getChildAt(1), R.id.comment_author) + " " + text(rows.getChildAt(1), R.id.comment_body));
    }

    @Test
    public void theOwnPostOfAUserWithoutAnAttendeeOffersShare() throws Exception {
        // This profile has an ident but no attendee_oid; the detail of the user's own post must
        // still offer the share action.
        hub.store().find("user_profiles", "access_token", "t1").put("user_oid", "u-lena").put("ident", "lena");
        CommentListActivity detail = openDetail(post("Sunset at the pier"));
        assertNotNull(shadowOf(detail).getOptionsMenu().findItem(R.id.action_share));
    }

    @Test
    public void aResumedFeedPastItsLastPageFetchesTheFirstPageAgain() throws Exception {
        openFeed(true);
        int shown = list.getAdapter().getItemCount();
        hub.store().add("shares", new JSONObject().put("oid", "sh-new").put("event_oid", "ev-harbor")
                .put("published", "2031-05-12T12:00:00Z").put("content", "Doors open"));
        // Resuming after the last page was read must fetch page one again, so the newer share
        // appears at the top and the count grows by one.
        opened.get(0).pause().resume();
        await(() -> list.getAdapter().getItemCount() == shown + 1);
        assertEquals("Doors open", text(card(0), R.id.cc_social_feed_caption));
    }

    @Test
    public void changesOfAPostNotInTheFeedLeaveTheFeedAlone() throws Exception {
        openFeed(true);
        int shown = list.getAdapter().getItemCount();
        // A post with an oid the feed never showed; like-changed and deleted broadcasts for it
        // must neither add nor remove a card.
        FeedItem elsewhere = new FeedItem(new JSONObject().put("oid", "sh-elsewhere").put("object", new JSONObject()));
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        broadcasts.sendBroadcast(new Intent("com.pelnenix.activityfeed.feedItemLikeChanged").putExtra("changedFeedItemLike", elsewhere));
        broadcasts.sendBroadcast(new Intent("com.pelnenix.activityfeed.feedItemDeleted").putExtra("changedFeedItemDeleted", elsewhere));
        // LocalBroadcastManager delivers through a main-thread handler, so idling runs the
        // receivers before the count is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(shown, list.getAdapter().getItemCount());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aRecycledCardShowsNoSharedFromOfItsLastPost() throws Exception {
        openFeed(true);
        // Holder 1 shows a post shared from a session; rebinding it to position 0, a post with no
        // session, must clear that text rather than keep the old value.
        RecyclerView.ViewHolder shared = list.findViewHolderForAdapterPosition(1);
        ((RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter()).bindViewHolder(shared, 0);
        assertEquals("", text(shared.itemView, R.id.cc_social_feed_shared_from_session));
    }

    @Test
    public void aResumedPostKeepsOneAccessHandler() throws Exception {
        openFeed(true);
        CommentListActivity detail = openDetail(1);
        // Controller 1 is the detail; a pause and resume must not add a second access_handler
        // fragment.
        opened.get(1).pause().resume();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, detail.getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> "access_handler".equals(fragment.getTag())).count());
    }

    @Test
    public void aCommentTypedAfterSigningOutIsCleared() throws Exception {
        openFeed(true);
        CommentListActivity detail = openDetail(1);
        // The user signs out while the detail is open; text typed afterwards must be cleared,
        // leaving the field empty.
        ModelFixtures.row(new UserProfile(), "p1", "event_oid", "ev-harbor", "access_token", null);
        TextView comment = detail.findViewById(R.id.comment_text);
        comment.setText("S");
        assertEquals("", comment.getText().toString());
    }

    /** Posts the message from the post screen and gives its card's position in the feed. */
    private int post(String message) throws Exception {
        // The post screen is opened from its nx URL and, like every screen here, joins opened.
        var post = open(com.pelnenix.bearing.client.socialsharing.views.SocialPostActivity.class,
                new IntentBuilder().buildBaseActivityIntentFromNxUrl(app, "nx://socialpost"));
        ((TextView) post.findViewById(R.id.social_post_message)).setText(message);
        // The listener is registered before the submit click so the shared broadcast cannot be
        // missed; the feed opens only after it arrives.
        List<Intent> shared = listen("com.pelnenix.socialPostShared");
        post.findViewById(R.id.social_post_submit).performClick();
        await(() -> shared.size() == 1);
        openFeed(true);
        // Cards are scanned from the top until one's caption equals the message; that index is
        // returned.
        int mine = 0;
        while (!message.equals(text(card(mine), R.id.cc_social_feed_caption))) {
            mine++;
        }
        return mine;
    }

    /**
     * Opens the detail as the feed does, through the card's comment button, and builds it from the
     * intent the feed started for a result.
     */
    private CommentListActivity openDetail(int position) {
        card(position).findViewById(R.id.cc_social_feed_comment_button).performClick();
        return open(CommentListActivity.class, shadowOf(feed).getNextStartedActivityForResult().intent);
    }
}
