package com.cyririo.android.newsfeed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.cyririo.android.Device;
import com.cyririo.android.R;
import com.cyririo.android.newsfeed.model.Comment;
import com.cyririo.android.newsfeed.model.NewsCacheRedesign;
import com.cyririo.android.newsfeed.model.NewsPost;
import com.cyririo.android.newsfeed.model.NewsPostRedesign;
import com.cyririo.android.newsfeed.redesign.AddNewsPostActivity;
import com.cyririo.android.newsfeed.redesign.PostDownDrillActivity;
import com.cyririo.android.profile.ProfileActivity;
import com.cyririo.android.stats.LeaderboardActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Api;
import stubserver.State;

/** The news feeds, from the app's start against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class NewsfeedJobsTest {

    private static final int AGENT_ID = 101;
    private static final byte[] PHOTO = {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0, 1, 2, 3, 4};

    private int mark;

    @Before
    public void setUp() {
        Device.setUp();
        mark = state().received.size();
    }

    // The home feed

    @Test
    public void homeFeedShowsPostsAndALikeAndUnlikeReachServerAndCache() {
        RecyclerView list = feed(Device.signIn(Device.AGENT, Device.AGENT_PASSWORD));
        View card = card(list, 5012);
        assertEquals("Ben Carter", text(card, R.id.user_name));
        assertEquals("1 likes", text(card, R.id.like_no_txt));
        assertEquals("2 comments", text(card, R.id.comments_no_txt));

        card.findViewById(R.id.btn_like).performClick();
        Device.await("the like", () -> Api.has(post(5012).getAsJsonArray("LikerIds"), AGENT_ID));
        Device.await("the card's update", () -> "2 likes".equals(text(card, R.id.like_no_txt)));
        assertEquals(list.getContext().getString(R.string.newsfeed_unlike), text(card, R.id.btn_like_txt));
        NewsPostRedesign cached = NewsCacheRedesign.getById(RuntimeEnvironment.getApplication(), 5012);
        assertEquals(2, cached.getLikesCount());
        assertTrue(cached.isUserLiked());

        card.findViewById(R.id.btn_like).performClick();
        Device.await("the unlike", () -> !Api.has(post(5012).getAsJsonArray("LikerIds"), AGENT_ID));
        Device.await("the card's update", () -> "1 likes".equals(text(card, R.id.like_no_txt)));
        assertFalse(NewsCacheRedesign.getById(RuntimeEnvironment.getApplication(), 5012).isUserLiked());
    }

    @Test
    public void feedLoadsTheNextPageAsTheListScrolls() {
        RecyclerView list = feed(Device.signIn(Device.AGENT, Device.AGENT_PASSWORD));
        list.scrollBy(0, 100000);
        Device.await("the second page", () -> list.getAdapter().getItemCount() > 10);
        assertTrue(received("GET", "/NewsService/news/v2/", "page=2&count=10"));
        int visible = 0;
        for (JsonElement e : state().list("news", "posts")) {
            JsonObject p = e.getAsJsonObject();
            if (!p.get("Private").getAsBoolean() || p.get("OwnerId").getAsInt() == AGENT_ID) visible++;
        }
        assertEquals(visible, list.getAdapter().getItemCount());
    }

    @Test
    public void aPostWithNoLikesOrCommentsShowsNoCountsRow() {
        RecyclerView list = feed(Device.signIn(Device.AGENT, Device.AGENT_PASSWORD));
        assertEquals(View.GONE, card(list, 5011).findViewById(R.id.likes_comments_numbers).getVisibility());
        assertEquals(View.VISIBLE, card(list, 5012).findViewById(R.id.likes_comments_numbers).getVisibility());
    }

    @Test
    public void cyririoLinksInAPostOpenTheirScreens() {
        Activity home = Device.signIn(Device.AGENT, Device.AGENT_PASSWORD);
        WebView content = (WebView) card(feed(home), 5012).findViewById(R.id.news_feed_content);
        assertTrue(shadowOf(content).getLastLoadDataWithBaseURL().data.contains("cyririo://profile/user/102"));

        assertTrue(shadowOf(content).getWebViewClient().shouldOverrideUrlLoading(content, "cyririo://profile/user/102"));
        Intent profile = shadowOf(home).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        shadowOf(content).getWebViewClient().shouldOverrideUrlLoading(content, "cyririo://stats");
        assertEquals(LeaderboardActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // an image link has no screen: the user is told so
        shadowOf(content).getWebViewClient().shouldOverrideUrlLoading(content, "cyririo://image/user/102");
        assertEquals("Unknown URL target", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
        assertFalse(shadowOf(content).getWebViewClient().shouldOverrideUrlLoading(content, "https://example.com/"));
    }

    // Write a post, comment, post detail

    @Test
    public void writeAPostWithAPhotoThenDeleteItFromTheFeed() {
        Activity home = Device.signIn(Device.AGENT, Device.AGENT_PASSWORD);
        RecyclerView list = feed(home);
        shadowOf(home).clickMenuItem(R.id.add_new_post);
        AddNewsPostActivity add = Device.next(home);
        ((EditText) add.findViewById(R.id.news_message_edit)).setText("Gate 12 is spotless");
        add.findViewById(R.id.add_photo_btn).performClick();
        Uri photo = Uri.parse("content://media/external/images/media/7");
        shadowOf(add.getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(PHOTO));
        pickResult(add, new Intent().setData(photo));
        add.findViewById(R.id.post_news_btn).performClick();
        Device.await("the post", add::isFinishing);

        JsonObject post = newest(state().list("news", "posts"));
        assertEquals(AGENT_ID, post.get("OwnerId").getAsInt());
        assertTrue(post.get("Message").getAsString().contains("Gate 12 is spotless"));
        assertArrayEquals(PHOTO, state().images.get(post.getAsJsonArray("Photos").get(0).getAsString()));

        backTo(home);
        int id = post.get("Id").getAsInt();
        Device.await("the new post on the feed", () -> card(list, id) != null);
        View card = card(list, id);
        card.performLongClick();
        card.findViewById(R.id.delete_news_post).performClick();
        Device.await("the delete", () -> post(id) == null);
        Device.await("the card to go", () -> card(list, id) == null);
    }

    @Test
    public void discardingADraftAsksFirstAndSendsNothing() {
        Activity home = Device.signIn(Device.AGENT, Device.AGENT_PASSWORD);
        shadowOf(home).clickMenuItem(R.id.add_new_post);
        AddNewsPostActivity add = Device.next(home);
        add.onBackPressed();
        assertTrue("an empty draft just closes", add.isFinishing());

        shadowOf(home).clickMenuItem(R.id.add_new_post);
        add = Device.next(home);
        ((EditText) add.findViewById(R.id.news_message_edit)).setText("half a thought");
        add.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(add.getString(R.string.news_discard_post), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(add.isFinishing());
        add.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.await("the draft's screen to close", add::isFinishing);
        assertFalse(received("POST", "/NewsService/news/a/v2/", ""));
    }

    @Test
    public void postDetailShowsLikersAndCommentsAndACommentIsAddedThenDeleted() {
        Activity home = Device.signIn(Device.AGENT, Device.AGENT_PASSWORD);
        card(feed(home), 5007).findViewById(R.id.btn_comment).performClick();
        PostDownDrillActivity detail = Device.next(home);
        RecyclerView comments = (RecyclerView) detail.findViewById(R.id.comments_list);
        RecyclerView likers = (RecyclerView) detail.findViewById(R.id.voters_photos_list);
        Device.await("likers and comments", () -> likers.getAdapter().getItemCount() == 2 && comments.getAdapter().getItemCount() == 1);

        ((EditText) detail.findViewById(R.id.news_message_edit)).setText("Proud of this crew");
        detail.findViewById(R.id.post_news_btn).performClick();
        Device.await("the comment", () -> comments.getAdapter().getItemCount() == 2);
        JsonObject comment = newest(state().list("news", "comments"));
        assertEquals("Proud of this crew", comment.get("Comment").getAsString());
        assertEquals(5007, comment.get("NewsId").getAsInt());
        assertEquals("2 comments", text(detail.findViewById(R.id.reaction_section), R.id.comments_no_txt));
        assertEquals(2, NewsCacheRedesign.getById(detail, 5007).getCommentsCount());

        layOut(comments);
        View row = comments.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Proud of this crew", text(row, R.id.second_text));
        row.performLongClick();
        row.findViewById(R.id.delete_comment).performClick();
        Device.await("the comment's delete", () -> Api.byId(state().list("news", "comments"), comment.get("Id").getAsInt()) == null);
        Device.await("the row to go", () -> comments.getAdapter().getItemCount() == 1);
        assertEquals(1, NewsCacheRedesign.getById(detail, 5007).getCommentsCount());
    }

    @Test
    public void offlineACommentDeleteAndThePostDetailStopTheirSpinners() {
        Activity home = Device.signIn(Device.AGENT, Device.AGENT_PASSWORD);
        RecyclerView list = feed(home);
        card(list, 5007).findViewById(R.id.btn_comment).performClick();
        PostDownDrillActivity detail = Device.next(home);
        RecyclerView comments = (RecyclerView) detail.findViewById(R.id.comments_list);
        Device.await("the comments", () -> comments.getAdapter().getItemCount() == 1);
        layOut(comments);
        View row = comments.findViewHolderForAdapterPosition(0).itemView;
        row.performLongClick();

        Device.setNetwork(false);
        ImageView delete = (ImageView) row.findViewById(R.id.delete_comment);
        delete.performClick();
        Device.settle();
        assertEquals("the delete icon, not the loading one", R.drawable.news_delete_icon, shadowOf(delete.getDrawable()).getCreatedFromResId());
        assertEquals(detail.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());
        assertEquals(1, comments.getAdapter().getItemCount());

        detail.finish();
        card(list, 5012).findViewById(R.id.comments_no_txt).performClick();
        PostDownDrillActivity offline = Device.next(home);
        Device.settle();
        assertEquals(View.GONE, offline.findViewById(R.id.comments_progressbar).getVisibility());
        assertEquals(View.GONE, offline.findViewById(R.id.voters_progressbar).getVisibility());
    }

    // The older feed

    @Test
    public void olderFeedListsPostsLikesOneAndSendsANewPost() {
        Device.signIn(Device.AGENT, Device.AGENT_PASSWORD);
        NewsfeedActivity older = Device.launch(new Intent(RuntimeEnvironment.getApplication(), NewsfeedActivity.class));
        ListView stream = (ListView) older.findViewById(R.id.streamListView);
        Device.await("the server's posts", () -> position(stream, 5004) >= 0);
        View row = stream.getAdapter().getView(position(stream, 5004), null, stream);
        assertEquals("Ben Carter", text(row, R.id.newsfeedPostAuthor));
        row.findViewById(R.id.newsfeedPostLike).performClick();
        Device.await("the like", () -> Api.has(post(5004).getAsJsonArray("LikerIds"), AGENT_ID));

        shadowOf(older).clickMenuItem(R.id.add_new_message);
        ((EditText) older.findViewById(R.id.newsfeedEditText)).setText("Old feed, new post");
        older.findViewById(R.id.newsfeedSendNewPostButton).performClick();
        Device.await("the post", () -> newest(state().list("news", "posts")).get("Message").getAsString().contains("Old feed, new post"));
        assertEquals(AGENT_ID, newest(state().list("news", "posts")).get("OwnerId").getAsInt());
        Device.await("the post's id on its row", () -> ((NewsPost) stream.getAdapter().getItem(0)).getPostId() > 0);
    }

    @Test
    public void olderFeedCommentsAndLikesPagesShowAndSendTheirPost() {
        Device.signIn(Device.AGENT, Device.AGENT_PASSWORD);
        NewsfeedActivity older = Device.launch(new Intent(RuntimeEnvironment.getApplication(), NewsfeedActivity.class));
        ListView stream = (ListView) older.findViewById(R.id.streamListView);
        Device.await("the server's posts", () -> position(stream, 5011) >= 0 && position(stream, 5012) >= 0);
        stream.getAdapter().getView(position(stream, 5011), null, stream).findViewById(R.id.newsfeedPostComments).performClick();
        ListView comments = (ListView) older.findViewById(R.id.newsfeedCommentsList);
        ((EditText) older.findViewById(R.id.newsfeedCommentEditText)).setText("Checklist read");
        older.findViewById(R.id.newsfeedSendNewCommentButton).performClick();
        Device.await("the comment", () -> "Checklist read".equals(Api.str(newest(state().list("news", "comments")), "Comment")));
        assertEquals(5011, newest(state().list("news", "comments")).get("NewsId").getAsInt());
        assertTrue(comments.getAdapter().getCount() > 0);

        older.onBackPressed();
        stream.getAdapter().getView(position(stream, 5012), null, stream).findViewById(R.id.newsfeedPostLikes).performClick();
        GridView likers = (GridView) older.findViewById(R.id.newsfeedLikersGrid);
        Device.await("the likers", () -> likers.getAdapter().getCount() == post(5012).getAsJsonArray("LikerIds").size());
    }

    @Test
    public void olderFeedCommentSentAfterTheScreenCameBackIsConfirmed() {
        Device.signIn(Device.AGENT, Device.AGENT_PASSWORD);
        NewsfeedActivity older = Device.launch(new Intent(RuntimeEnvironment.getApplication(), NewsfeedActivity.class));
        ListView stream = (ListView) older.findViewById(R.id.streamListView);
        Device.await("the server's posts", () -> position(stream, 5011) >= 0);
        stream.getAdapter().getView(position(stream, 5011), null, stream).findViewById(R.id.newsfeedPostComments).performClick();
        // Another screen covers this one for a while, then the user comes back to it.
        Device.leaveAndComeBack(older);

        ListView comments = (ListView) older.findViewById(R.id.newsfeedCommentsList);
        EditText box = (EditText) older.findViewById(R.id.newsfeedCommentEditText);
        box.setText("Back from the break");
        older.findViewById(R.id.newsfeedSendNewCommentButton).performClick();
        Device.await("the comment", () -> "Back from the break".equals(Api.str(newest(state().list("news", "comments")), "Comment")));
        int id = newest(state().list("news", "comments")).get("Id").getAsInt();
        Device.await("the comment's id from the server on its row", () -> commentIds(comments).contains(id));
        assertFalse(commentIds(comments).contains(Comment.PENDING_ID));
    }

    @Test
    public void olderFeedCommentWhoseDeleteFailsComesBackInItsPlace() {
        Device.signIn(Device.AGENT, Device.AGENT_PASSWORD);
        NewsfeedActivity older = Device.launch(new Intent(RuntimeEnvironment.getApplication(), NewsfeedActivity.class));
        ListView stream = (ListView) older.findViewById(R.id.streamListView);
        Device.await("the server's posts", () -> position(stream, 5007) >= 0);
        stream.getAdapter().getView(position(stream, 5007), null, stream).findViewById(R.id.newsfeedPostComments).performClick();
        ListView comments = (ListView) older.findViewById(R.id.newsfeedCommentsList);
        Device.await("the agent's comment", () -> commentIds(comments).contains(6003));
        List<Integer> before = commentIds(comments);
        int row = before.indexOf(6003) + 1;
        // Offline, a long press on his own comment, then its delete icon.
        Device.setNetwork(false);
        comments.getOnItemLongClickListener().onItemLongClick(comments, null, row, row);
        comments.getAdapter().getView(row, null, comments).findViewById(R.id.newsfeedDeleteButton).performClick();
        assertFalse(commentIds(comments).contains(6003));
        Device.await("the failed delete's toast", () -> older.getString(R.string.newsfeed_fail_delete_comment).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before, commentIds(comments));
    }

    // helpers

    /** The home feed's list, laid out on a tall screen once its first page has come. */
    static RecyclerView feed(Activity home) {
        RecyclerView list = (RecyclerView) home.findViewById(R.id.news_feed_list);
        Device.await("the first page", () -> {
            layOut(list);
            return card(list, 5012) != null;
        });
        return list;
    }

    static void layOut(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.AT_MOST));
        v.layout(0, 0, 480, v.getMeasuredHeight());
    }

    /** The card of a post among the laid-out rows (CardView tags its content view with the post id). */
    static View card(RecyclerView list, int postId) {
        layOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            Object tag = row.findViewById(R.id.news_feed_content).getTag();
            if (tag != null && (int) tag == postId) return row;
        }
        return null;
    }

    private static List<Integer> commentIds(ListView comments) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < comments.getAdapter().getCount(); i++) {
            Object item = comments.getAdapter().getItem(i);
            if (item instanceof Comment) ids.add(((Comment) item).getCommentId());
        }
        return ids;
    }

    private static int position(ListView stream, int postId) {
        for (int i = 0; i < stream.getAdapter().getCount(); i++) {
            Object item = stream.getAdapter().getItem(i);
            if (item instanceof NewsPost && ((NewsPost) item).getPostId() == postId) return i;
        }
        return -1;
    }

    /** Answers the photo picker the fragment opened, as the gallery would. */
    private static void pickResult(Activity activity, Intent result) {
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, result);
    }

    /** Android resumes the screen below once the one above it finishes. */
    static void backTo(Activity below) {
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(below);
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(below);
        });
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static State state() {
        return Device.server().state();
    }

    private static JsonObject post(int id) {
        synchronized (state()) {
            return Api.byId(state().list("news", "posts"), id);
        }
    }

    /** The last entity added to a list. */
    private static JsonObject newest(com.google.gson.JsonArray a) {
        synchronized (state()) {
            return a.get(a.size() - 1).getAsJsonObject();
        }
    }

    private boolean received(String method, String path, String query) {
        synchronized (state().received) {
            return state().received.subList(mark, state().received.size()).stream().anyMatch(r -> r.method().equals(method)
                    && r.path().startsWith(path) && (query.isEmpty() || r.query() != null && r.query().contains(query)));
        }
    }
}
