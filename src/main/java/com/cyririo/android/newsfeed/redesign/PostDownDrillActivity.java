/*
 * Shows one news post with its card, its likers and its comments. onCreate reads the post from the
 * "SelectedNewsPost" intent extra, inflates the layout and injects the views, then places the
 * add-comment fragment and builds the card. It then sets up and loads the likes section, and then
 * does the same for the comments section. Each init method creates the empty adapters that the
 * matching load method's Retrofit callback later fills, so the init call must come before its load
 * call. Voters arrive in one request, while comments are fetched in pages of 100 until a short
 * page arrives. refreshActivity and the public getters let other code adjust the comment list and
 * counts after a comment is added or removed.
 */
package com.cyririo.android.newsfeed.redesign;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.cyririo.android.NotificationActionBarActivity;
import com.cyririo.android.R;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.network.CheckNetworkConnectivity;
import com.cyririo.android.newsfeed.model.Comment;
import com.cyririo.android.newsfeed.model.NewsPostRedesign;
import com.cyririo.android.newsfeed.redesign.adapters.CommentsAdapter;
import com.cyririo.android.newsfeed.redesign.adapters.DividerItemDecoration;
import com.cyririo.android.newsfeed.redesign.adapters.FullLikesAdapter;
import com.cyririo.android.newsfeed.redesign.adapters.OnlyPhotosAdapter;
import com.cyririo.android.newsfeed.redesign.views.CardView;
import com.cyririo.android.retrofitservices.ErrorHandling;
import com.cyririo.android.retrofitservices.NewsServiceRetrofit;
import com.cyririo.android.retrofitservices.model.PaginationResponseUpperCase;
import com.cyririo.android.util.DateUtil;
import com.cyririo.android.util.PreferencesHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PostDownDrillActivity extends NotificationActionBarActivity {
    private static final String TAG = PostDownDrillActivity.class.getName();
    /**
     * Comments requested per page. A response holding exactly this many items is taken to mean
     * another page may follow, so 250 comments load as pages of 100, 100 and 50.
     */
    private static final int PAGE_SIZE = 100;
    @InjectView(R.id.action_bar_title)
    protected TextView screenTitle;
    @InjectView(R.id.voters_progressbar)
    protected ProgressBar votersProgressBar;
    @InjectView(R.id.comments_progressbar)
    protected ProgressBar commentsProgressBar;
    @InjectView(R.id.voters_photos_list)
    protected RecyclerView votersFullListRecycle;
    @InjectView(R.id.likes_horizontal_listview)
    protected RecyclerView horizontalLikesList;
    @InjectView(R.id.comments_list)
    protected RecyclerView commentsRecycleView;
    @InjectView(R.id.likes_txt)
    protected TextView likesText;
    @InjectView(R.id.comments_txt)
    protected TextView commentsText;
    @InjectView(R.id.scroll_container)
    protected ScrollView scrollView;
    /**
     * Built in initCardView from newsPost. initCommentsSection wires the card's comment button, so
     * the card must exist before that call.
     */
    private CardView cardView;
    private NewsPostRedesign newsPost;
    /**
     * Holds the body of the last successful voters response, which is the list both voter adapters
     * were filled from.
     */
    private ArrayList<UserContact> votersList;
    private OnlyPhotosAdapter votersPhotoHorizontalAdapter;
    private FullLikesAdapter votersAdapter;
    private CommentsAdapter commentsAdapter;
    /**
     * Becomes true once expandLikes swaps the horizontal photo strip for the full likes list.
     * Nothing in this class sets it back to false.
     */
    private boolean isLikesExpand;
    /**
     * One-based page index sent with the comments request. It starts at 1 and only grows, one step
     * per full page received.
     */
    private int commentPageNumber = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The post arrives serialized in the intent. Almost every step below dereferences
        // newsPost, so this extra has to be present.
        newsPost = (NewsPostRedesign) getIntent().getSerializableExtra("SelectedNewsPost");
        setContentView(R.layout.news_post_drill_down_activity);

        initCustomActionBar();

        // Injection must follow setContentView, because the views are looked up in the layout just
        // inflated.
        ButterKnife.inject(this);

        //close this screen when the back button is clicked.
        handleNavigationListener();
        screenTitle = (TextView) findViewById(R.id.action_bar_title);
        screenTitle.setText(R.string.news_header_text);

        // The single ShouldScroll flag does two things: it asks the fragment to open the keypad,
        // and below it scrolls the page to its end.
        openFragment(getIntent().getBooleanExtra("ShouldScroll", false));

        if (getIntent().getBooleanExtra("ShouldScroll", false)) {
            scrollView.fullScroll(View.FOCUS_DOWN);
        }

        // Order matters from here on. The card comes first because initCommentsSection uses its
        // comment button. Each init call precedes its load call, because the load callbacks write
        // into the adapters the init call creates.
        initCardView();

        initLikesSection();
        loadFullVoters();


        initCommentsSection();
        loadComments();
    }

    private void initCardView() {
        cardView = new CardView(this, newsPost);
        cardView.populateNewsPost();
        cardView.setOnclickListener();
        cardView.initVisibilities();
    }

    /*
    * This function used to get current to be use outside
    * */
    public ScrollView getScrollView() {
        return scrollView;
    }

/*
* This method used to set visibility of the likes label and both likes lists*/
    private void hideLikesSection(int visibilityValue) {
        likesText.setVisibility(visibilityValue);
        votersFullListRecycle.setVisibility(visibilityValue);
        horizontalLikesList.setVisibility(visibilityValue);
    }

    /* Set comment section visibility*/
    private void setCommentsSectionVisibility(int visibilityValue) {
        commentsText.setVisibility(visibilityValue);
        commentsRecycleView.setVisibility(visibilityValue);
    }

    private void initLikesSection() {

        // Both voter adapters start empty. Once loaded, they receive the same voters list: one
        // renders photos in this horizontal strip, the other renders full rows in the vertical
        // list.
        LinearLayoutManager horizontalManagerVoter = new LinearLayoutManager(PostDownDrillActivity.this, LinearLayoutManager.HORIZONTAL, false);
        horizontalLikesList.setLayoutManager(horizontalManagerVoter);


        votersPhotoHorizontalAdapter = new OnlyPhotosAdapter(this, new ArrayList<UserContact>());
        horizontalLikesList.setAdapter(votersPhotoHorizontalAdapter);
        horizontalLikesList.setItemAnimator(new DefaultItemAnimator());

        // This adapter backs the full vertical list, which stays hidden until expandLikes shows
        // it.
        votersAdapter = new FullLikesAdapter(this, new ArrayList<UserContact>());

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        votersFullListRecycle.setHasFixedSize(true);

        // use a linear layout manager
        LinearLayoutManager verticalLayoutManager = new LinearLayoutManager(getApplicationContext());
        votersFullListRecycle.setLayoutManager(verticalLayoutManager);
        votersFullListRecycle.addItemDecoration(new DividerItemDecoration(PostDownDrillActivity.this, 0));
        votersFullListRecycle.setAdapter(votersAdapter);
    }

    /*
    * This function used to init components for comments section
    * */
    private void initCommentsSection() {


        commentsAdapter = new CommentsAdapter(this, new ArrayList<Comment>());

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        commentsRecycleView.setHasFixedSize(true);

        // use a linear layout manager
        LinearLayoutManager verticalLayoutManager = new LinearLayoutManager(getApplicationContext());
        commentsRecycleView.setLayoutManager(verticalLayoutManager);
        commentsRecycleView.addItemDecoration(new DividerItemDecoration(PostDownDrillActivity.this, 0));
        commentsRecycleView.setAdapter(commentsAdapter);

        // Shown up front. loadComments hides the section again when the post has no comments or
        // nothing is loaded.
        commentsRecycleView.setVisibility(View.VISIBLE);

        // Tapping the card's comment button scrolls to the end of the page and posts Boolean true
        // on the default EventBus, which reaches any subscriber registered for Boolean events.
        cardView.getCommentBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollView.fullScroll(View.FOCUS_DOWN);

                // post update on eventBus.
                EventBus.getDefault().post(new Boolean(true));
            }
        });

    }


    /*
    * This function used to load new fragment to add the comment
    * */
    private void openFragment(Boolean shouldOpenKeypad) {
        // No fragment transaction is started once the activity is finishing. The fragment is
        // tagged with its class name so it can be found again by that tag.
        if (!this.isFinishing()) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.add_news_fragment, AddNewsCommentFragment.getInstance(false, newsPost.getId(), shouldOpenKeypad), AddNewsCommentFragment.class.getName())
                    .commit();
        }
    }

    /**
     * With a likes count of zero, this never touches the network: it empties both adapters and
     * hides the section. Otherwise it shows the section with its progress bar and fetches the
     * detailed voter list. The success path clears both adapters before adding, so calling this
     * again refills the lists instead of appending duplicates.
     */
    @SuppressWarnings("unchecked")
    public void loadFullVoters() {
        if (newsPost.getLikesCount() == 0) {
            votersAdapter.clear();
            votersPhotoHorizontalAdapter.clear();
            showVotersSection(View.GONE);
        } else {
            showVotersSection(View.VISIBLE);
            // When offline, the user gets a toast and the section is hidden, so the progress bar
            // does not spin with no request behind it.
            if (CheckNetworkConnectivity.checkNow(this)) {
                Call<List<UserContact>> votersCaller = NewsServiceRetrofit.getInstance().getApi().getVotersDetailed(PreferencesHelper.getToken(this), newsPost.getId());

                votersCaller.enqueue(new Callback<List<UserContact>>() {
                    @Override
                    public void onResponse(Call<List<UserContact>> call, Response<List<UserContact>> response) {
                        // The progress bar is hidden on every outcome: success, HTTP error and
                        // transport failure.
                        votersProgressBar.setVisibility(View.GONE);
                        if (response.isSuccessful()) {
                            votersAdapter.clear();
                            votersPhotoHorizontalAdapter.clear();

                            votersList = (ArrayList<UserContact>) response.body();
                            // If the list comes back empty despite a non-zero likes count, the
                            // label and both lists are hidden.
                            if (votersList.isEmpty()) {
                                hideLikesSection(View.GONE);
                            } else {

                                // Only the photo strip is revealed. The full list stays hidden
                                // until expandLikes.
                                horizontalLikesList.setVisibility(View.VISIBLE);
                                votersAdapter.addAll(votersList);
                                votersPhotoHorizontalAdapter.addAll(votersList);
                            }

                        } else {
                            // On an HTTP error, the lists keep whatever they held before this
                            // call.
                            ErrorHandling.handleHttpsErrors(PostDownDrillActivity.this, response);
                        }
                    }

                    @Override
                    public void onFailure(Call<List<UserContact>> call, Throwable t) {
                        votersProgressBar.setVisibility(View.GONE);
                        CyririoErrorHelper.logException("Get newsfeed voters error", t);
                    }
                });
            } else {
                handleNoWirelessConnection(this);
                showVotersSection(View.GONE);
            }
        }
    }

    /*
    * This function used to set visibility of the progress bar
    * of the likes, the label and the horizontal list, and always hides the full likes list
    * */
    private void showVotersSection(int visibility) {
        votersProgressBar.setVisibility(visibility);
        likesText.setVisibility(visibility);
        votersFullListRecycle.setVisibility(View.GONE);
        horizontalLikesList.setVisibility(visibility);
    }

    /**
     * Logs the missing connection and shows the server_error string as a long toast.
     */
    private void handleNoWirelessConnection(Context context) {
        CyririoErrorHelper.logMessage("No wireless connection");
        Toast.makeText(context, context.getString(R.string.server_error), Toast.LENGTH_LONG).show();
    }

    /**
     * Fetches comments one page at a time, filtered against the post's creation time. The request
     * for the next page is made only from the callback of the current one, so pages arrive in
     * order and each is appended. For example, 150 comments: page 1 returns 100, so
     * commentPageNumber becomes 2 and loadComments runs again; page 2 returns 50, so paging stops
     * and the view scrolls to its end.
     */
    private void loadComments() {

        //hide the comment section and show the divider if there are no comments.
        if (newsPost.getCommentsCount() == 0) {
            // The progress bar and label are hidden, but the list itself is untouched. A view with
            // id divider is shown in their place.
            showCommentsSection(View.GONE);
            (findViewById(R.id.divider)).setVisibility(View.VISIBLE);
        } else {
            if (CheckNetworkConnectivity.checkNow(this)) {
                // The created date is multiplied by 1000 to turn seconds into milliseconds. The
                // long literal keeps the product in long arithmetic, so 1,500,000,000 becomes
                // 1,500,000,000,000 without int overflow.
                Date createdDate = new Date(newsPost.getCreatedDate() * 1000L);

                // Sends the current page, PAGE_SIZE, a false flag and the creation time formatted
                // as a GMT date-time string.
                Call<PaginationResponseUpperCase<Comment>> commentsCaller = NewsServiceRetrofit.getInstance().getApi().getCommentsList(PreferencesHelper.getToken(this), newsPost.getId(), commentPageNumber, PAGE_SIZE, false,
                        DateUtil.convertDateToDateTimeString(createdDate, TimeZone.getTimeZone("GMT")));

                commentsCaller.enqueue(new Callback<PaginationResponseUpperCase<Comment>>() {
                    @Override
                    public void onResponse(Call<PaginationResponseUpperCase<Comment>> call, Response<PaginationResponseUpperCase<Comment>> response) {
                        // Hidden on the first page's response. Later pages run with no progress
                        // bar showing.
                        commentsProgressBar.setVisibility(View.GONE);
                        if (response.isSuccessful()) {

                            // Items are appended rather than replacing the list, which is what
                            // lets successive pages build up one list.
                            commentsAdapter.addItems(response.body().getList());

                            // The count is checked after appending, so the label and list are
                            // hidden only when the adapter holds nothing at all.
                            if (commentsAdapter.getItemCount() == 0) {
                                setCommentsSectionVisibility(View.GONE);
                            }
                            // a full page means there may be more comments to load
                            if (response.body().getList().size() == PAGE_SIZE) {
                                // A full page may not be the last one, so the next page is
                                // requested. When the total is an exact multiple of PAGE_SIZE, one
                                // more request runs and returns an empty page.
                                commentPageNumber++;
                                loadComments();
                            } else {
                                // The final scroll runs only after the last, short page has been
                                // added.
                                scrollView.fullScroll(View.FOCUS_DOWN);
                            }
                        } else {
                            // An HTTP error on any page ends paging. Comments from earlier pages
                            // stay in the adapter.
                            ErrorHandling.handleHttpsErrors(PostDownDrillActivity.this, response);
                        }
                    }

                    @Override
                    public void onFailure(Call<PaginationResponseUpperCase<Comment>> call, Throwable t) {
                        // A transport failure on any page likewise ends paging and keeps what was
                        // already loaded.
                        commentsProgressBar.setVisibility(View.GONE);
                        CyririoErrorHelper.logException("Get newsfeed votters error", t);
                    }
                });
            } else {
                handleNoWirelessConnection(this);
                // When offline, the label and progress bar are hidden, and no request is made.
                showCommentsSection(View.GONE);
            }
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    /**
     * close this screen when user click on back arrow in action bar
     */
    private void handleNavigationListener() {
        // The back arrow in the toolbar finishes this activity instead of relying on the default
        // up navigation.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Add the action bar menu which allow the users to add a new post
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.newsfeed_redesign, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the add_new_post item is handled here. Every other item id falls through to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.add_new_post:
                startActivity(new Intent(this, AddNewsPostActivity.class));

                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Swaps the compact photo strip for the full likes list. This class has no method that
     * reverses the swap.
     */
    public void expandLikes() {
        votersFullListRecycle.setVisibility(View.VISIBLE);
        horizontalLikesList.setVisibility(View.GONE);

        isLikesExpand = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    public CommentsAdapter getCommentsAdapter() {
        return commentsAdapter;
    }

    /**
     * Sets the progress bar and the label together. The comments list keeps its current
     * visibility.
     */
    public void showCommentsSection(int visibility) {
        commentsProgressBar.setVisibility(visibility);
        commentsText.setVisibility(visibility);
    }

    /**
     * Despite the name, this applies whatever visibility is passed, and only to the comments
     * progress bar.
     */
    public void hideCommentsProgress(int visibility) {
        commentsProgressBar.setVisibility(visibility);
    }

    public CardView getCardView() {
        return cardView;
    }

    public void setCardView(CardView cardView) {
        this.cardView = cardView;
    }

    public NewsPostRedesign getNewsPost() {
        return newsPost;
    }

    public void setNewsPost(NewsPostRedesign newsPost) {
        this.newsPost = newsPost;
    }

    /**
     * With isAdd true, this reveals the label, hides the progress bar, appends the comment and
     * raises the count by one. With isAdd false, it only lowers the count and leaves the list
     * untouched, so removing the item from the adapter is up to the caller. Either way, the card
     * is then redrawn from the updated post.
     */
    public void refreshActivity(boolean isAdd, Comment comment) {
        if (isAdd) {
            this.showCommentsSection(View.VISIBLE);
            this.hideCommentsProgress(View.GONE);
            this.getCommentsAdapter().add(comment);
        }
        // The post's own count is adjusted so the card shows it at once. For example, a count of 3
        // becomes 4 on add or 2 on remove.
        newsPost.setCommentsCount(newsPost.getCommentsCount() + (isAdd ? 1 : -1));
        // The card receives the updated post before populateCounts redraws its figures.
        cardView.setNewsPost(newsPost);
        cardView.populateCounts();

    }

}
