/*
 * Shows a paged, searchable list of bulletins. onCreate binds the views, sets up the RecyclerView
 * with an adapter and an endless-scroll listener, requests page 1 and then attaches the search
 * listeners. loadBulletins starts a Retrofit call, keeps it in getBulletinsRequest and, on the
 * response, toggles the empty label and the spinner and appends the items to the adapter. Each
 * edit of the search text cancels the last stored request, resets the scroll state, clears the
 * adapter and asks for page 1 again. A result from reading a bulletin updates that bulletin's
 * status in the adapter.
 */
package com.cyririo.android.bulletins;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.cyririo.android.R;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.bulletins.adapter.BulletinsAdapter;
import com.cyririo.android.bulletins.model.Bulletin;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.firebase.UserOnlineStatus;
import com.cyririo.android.home.AbstractGlobalActivity;
import com.cyririo.android.newsfeed.redesign.views.EndlessScrollListener;
import com.cyririo.android.retrofitservices.BulletinServiceRetrofit;
import com.cyririo.android.retrofitservices.ErrorHandling;
import com.cyririo.android.retrofitservices.model.PaginationResponse;
import com.cyririo.android.services.ActivityType;
import com.cyririo.android.util.KeyboardUtil;
import com.cyririo.android.util.PreferencesHelper;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BulletinsActivity extends AbstractGlobalActivity {
    private static final String TAG = BulletinsActivity.class.getName();
    /**
     * onActivityResult reacts only to results carrying this request code.
     */
    public static final int REQUEST_CODE_READ_BULLETIN = 1;
    /**
     * Number of bulletins asked for per page, both for the first load and for every scroll load.
     */
    private static final int PAGE_SIZE = 10;
    private static final int FIRST_PAGE = 1;
    @InjectView(R.id.bulletins_list)
    RecyclerView bulletinsRecycleView;

    @InjectView(R.id.search_bar)
    EditText searchView;

    @InjectView(R.id.no_bulletins)
    TextView noBulletins;
    
    @InjectView(R.id.adapterProgressBar)
    ProgressBar progressBar;

    /**
     * Most recently started page request, kept so that a search edit can cancel it before starting
     * a new one.
     */
    private Call<PaginationResponse<Bulletin>> getBulletinsRequest;
    private EndlessScrollListener scrollListerner;
    private LinearLayoutManager layoutManager;
    BulletinsAdapter bulletinsAdapter;

    /**
     * Backing list handed to the adapter when it is built.
     */
    private ArrayList<Bulletin> bulletinsList = new ArrayList<Bulletin>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Injection must come before any step below, since they all use the bound view fields.
        ButterKnife.inject(this);
        registerNotification(ActivityType.MissionStatusChanged);

        initSimpleCustomActionBar();
        setActionBarTitle();
        initBulletinAdapter();

        // An empty search box is sent as a null query rather than an empty string.
        loadBulletins(FIRST_PAGE, PAGE_SIZE, searchView.getText().length() == 0 ?
                null : searchView.getText().toString());

        // Listeners are attached after the first load has started, so getBulletinsRequest is
        // already set when the first edit arrives.
        initSearchSection();
    }

    private void setActionBarTitle(){
        TextView tittleTextView = (TextView) findViewById(R.id.action_bar_title);
        tittleTextView.setText(R.string.bulletins_title);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CyriRioApplication.getInstance().setCurrentActivity(this);
        bulletins.setSelected(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_READ_BULLETIN) {
            Bulletin readBulletin = data.getParcelableExtra(ReadBulletinActivity.EXTRA_BULLETIN);

            // Only a real status is pushed to the adapter, matched by bulletin id; a None status
            // hands the result to the parent instead.
            if (readBulletin.getViewStatus() != Bulletin.ViewStatus.None.value) {
                bulletinsAdapter.setBulletinStatus(readBulletin.getId(), readBulletin.getViewStatus());
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    private void initSearchSection(){
        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Search and Done only hide the keyboard, because the search itself is driven by
                // the text watcher; returning true consumes every editor action.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                    KeyboardUtil.hideKeyboard(searchView, BulletinsActivity.this);
                }
                return true;
            }
        });

        setOnTextChangedListener();
    }

    private void setOnTextChangedListener() {
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
             
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing "ab" fires twice: the request for "a" is cancelled, the list is cleared
                // and page 1 is loaded for "ab". Resetting the scroll state restarts the page
                // count, and an empty box is sent here as "" rather than null.
                if (getBulletinsRequest != null) {
                    getBulletinsRequest.cancel();
                    scrollListerner.resetState();
                    noBulletins.setVisibility(View.GONE);
                    bulletinsAdapter.clear();
                    progressBar.setVisibility(View.VISIBLE);
                    loadBulletins(FIRST_PAGE, PAGE_SIZE, searchView.getText().toString());
                }
            }
        });

    }

    private void addPagination() {
        scrollListerner = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // The page number chosen by the scroll listener is passed straight through with
                // the current search text.
                loadBulletins(page, PAGE_SIZE, searchView.getText().length() == 0 ?
                        null : searchView.getText().toString());
            }
        };

        // Adds the scroll listener to RecyclerView
        bulletinsRecycleView.addOnScrollListener(scrollListerner);
    }

    private void initBulletinAdapter() {
        // Vertical list, not reversed, so the newest appended page sits at the bottom.
        layoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false);
        bulletinsRecycleView.setLayoutManager(layoutManager);
        bulletinsAdapter = new BulletinsAdapter(this, bulletinsList);
        bulletinsRecycleView.setAdapter(bulletinsAdapter);
        // Pagination needs layoutManager already created, since the scroll listener is built from
        // it.
        addPagination();
    }

    private void loadBulletins(final int page, int pageSize, final String query) {
        // The session token is read from preferences on every call; the false flag and the query
        // go to the API as given.
        getBulletinsRequest = BulletinServiceRetrofit.getInstance().getApi()
                .getBulletins(PreferencesHelper.getToken(CyriRioApplication.getInstance().getApplicationContext()),
                        page, pageSize, false, query);

        getBulletinsRequest.enqueue(new Callback<PaginationResponse<Bulletin>>() {
            @Override
            public void onResponse(Call<PaginationResponse<Bulletin>> call, Response<PaginationResponse<Bulletin>> response) {
                // An unsuccessful response is handed to the shared HTTP error handler and leaves
                // the list and the spinner untouched.
                if (!response.isSuccessful()) {
                    ErrorHandling.handleHttpsErrors(getApplicationContext(),response);
                    return;
                }
                // Only an empty first page shows the "no bulletins" label; an empty later page
                // just hides the spinner.
                if (page == FIRST_PAGE && (response.body().getList() == null || response.body().getList().isEmpty())) {
                    KeyboardUtil.hideKeyboard(searchView, BulletinsActivity.this);
                    progressBar.setVisibility(View.GONE);
                    noBulletins.setVisibility(View.VISIBLE);
                    return;
                } else {
                    progressBar.setVisibility(View.GONE);
                    noBulletins.setVisibility(View.GONE);
                }

                // A response for a non-empty query is dropped if the box no longer holds that
                // text, so a late reply for "ab" after the user typed "abc" adds nothing. Null or
                // empty queries are always appended.
                if (query == null || query.length() == 0
                        || (query != null && query.equals(searchView.getText().toString()))) {
                    bulletinsAdapter.addAll((ArrayList<Bulletin>) response.body().getList());
                }
            }

            @Override
            public void onFailure(Call<PaginationResponse<Bulletin>> call, Throwable t) {
                CyririoErrorHelper.logException(t);
                // A cancelled call comes from a search edit that has already started a new load,
                // so the spinner is left showing for it.
                if (!call.isCanceled()) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Drops every online-status subscription whenever the screen leaves view.
        UserOnlineStatus.getInstance().unSubscribeForAll();
    }

    @Override
    public int getLayoutId() {
        // Layout resource supplied to the parent activity.
        return R.layout.bulletins_layout;
    }


}
