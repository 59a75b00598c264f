package com.cyririo.android.newsfeed.redesign;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.cyririo.android.R;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.firebase.NotificationFirebase;
import com.cyririo.android.home.AbstractGlobalActivity;
import com.cyririo.android.newsfeed.NewsfeedActivity;
import com.cyririo.android.newsfeed.model.NewsCacheRedesign;
import com.cyririo.android.newsfeed.model.NewsPostRedesign;
import com.cyririo.android.newsfeed.redesign.adapters.NewsFeedAdapter;
import com.cyririo.android.newsfeed.redesign.views.EndlessScrollListener;
import com.cyririo.android.retrofitservices.ErrorHandling;
import com.cyririo.android.retrofitservices.NewsServiceRetrofit;
import com.cyririo.android.retrofitservices.model.PaginationResponse;
import com.cyririo.android.util.PreferencesHelper;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The home screen after sign-in: the news feed, one card per post, newest first. The cached feed
 * shows until the server's first page arrives; further pages load as the list nears its end. A
 * "NewsFeedId" extra (from a comment notification) opens that post once it is listed.
 */
public class NewsfeedRedesignActivity extends AbstractGlobalActivity {

    private static final String TAG = NewsfeedRedesignActivity.class.getName();

    private final List<NewsPostRedesign> newsPosts = new ArrayList<>();
    private NewsFeedAdapter adapter;
    private EndlessScrollListener scrollListener;

    @Override
    public int getLayoutId() {
        return R.layout.activity_newsfeed_redesign;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initSimpleCustomActionBar();
        ((TextView) findViewById(R.id.action_bar_title)).setText(R.string.news_header_text);

        RecyclerView newsList = (RecyclerView) findViewById(R.id.news_feed_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        newsList.setLayoutManager(layoutManager);
        adapter = new NewsFeedAdapter(this, newsPosts);
        newsList.setAdapter(adapter);
        scrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                loadNews(page);
            }
        };
        newsList.addOnScrollListener(scrollListener);

        adapter.addAll(new ArrayList<>(NewsCacheRedesign.getAll(this)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        newsFeed.setSelected(true);
        NotificationFirebase.getInstance().refresh();
        loadNews(1);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.newsfeed_redesign, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.add_new_post) {
            startActivity(new Intent(this, AddNewsPostActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Page 1 replaces the list (and the cache's copy of its posts); later pages are appended.
     */
    private void loadNews(final int page) {
        NewsServiceRetrofit.getInstance().getApi().getNewsList(PreferencesHelper.getToken(this), page, EndlessScrollListener.TOTAL_ITEM)
                .enqueue(new Callback<PaginationResponse<NewsPostRedesign>>() {
                    @Override
                    public void onResponse(Call<PaginationResponse<NewsPostRedesign>> call, Response<PaginationResponse<NewsPostRedesign>> response) {
                        if (isFinishing()) {
                            return;
                        }
                        if (response.isSuccessful()) {
                            ArrayList<NewsPostRedesign> posts = new ArrayList<>(response.body().getList());
                            if (page == 1) {
                                adapter.clear();
                                scrollListener.resetState();
                            }
                            adapter.addAll(posts);
                            NewsCacheRedesign.addAll(getApplicationContext(), posts);
                            openNotifiedPost();
                        } else {
                            ErrorHandling.handleHttpsErrors(NewsfeedRedesignActivity.this, response);
                        }
                    }

                    @Override
                    public void onFailure(Call<PaginationResponse<NewsPostRedesign>> call, Throwable t) {
                        CyririoErrorHelper.logException(TAG, t);
                    }
                });
    }

    /**
     * Opens the post a notification pointed at, once it is in the list, and only once.
     */
    private void openNotifiedPost() {
        int postId = getIntent().getIntExtra(NewsfeedActivity.NEWS_FEED_ID, -1);
        if (postId < 0) {
            return;
        }
        for (NewsPostRedesign post : newsPosts) {
            if (post.getId() == postId) {
                getIntent().removeExtra(NewsfeedActivity.NEWS_FEED_ID);
                Intent intent = new Intent(this, PostDownDrillActivity.class);
                intent.putExtra("ShouldScroll", true);
                intent.putExtra("SelectedNewsPost", post);
                startActivity(intent);
                return;
            }
        }
    }
}
