/*
 * Shows a paged, searchable list of users and lets the screen be closed from the toolbar or a done
 * menu item. onCreate binds the views, sets up the list with an endless-scroll listener and the
 * text listeners, then requests page one. Every request goes through searchUsers, which keeps the
 * live call in getSearchFriendsCall and appends results to searchedUsers, the list the adapter
 * displays. Text edits of at least two characters cancel that call, clear the list and restart at
 * page one, and the scroll listener's onLoadMore asks for later pages through the same method.
 */
package com.cyririo.android.friends;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.cyririo.android.NotificationActionBarActivity;
import com.cyririo.android.R;
import com.cyririo.android.contacts.model.CompanyUserContact;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.firebase.UserOnlineStatus;
import com.cyririo.android.friends.adapters.SearchUsersAdapter;
import com.cyririo.android.newsfeed.redesign.views.EndlessScrollListener;
import com.cyririo.android.retrofitservices.ErrorHandling;
import com.cyririo.android.retrofitservices.SearchServiceRetrofit;
import com.cyririo.android.retrofitservices.model.PaginationResponseUpperCase;
import com.cyririo.android.util.KeyboardUtil;
import com.cyririo.android.util.PreferencesHelper;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SearchUsersActivity extends NotificationActionBarActivity {

    private static final String TAG = SearchUsersActivity.class.getName();

    /**
     * Page numbers start at 1. FIRST_PAGE also marks a request as a fresh search, the only kind
     * that shows and hides the progress bar and decides the empty-list text.
     */
    private static final int FIRST_PAGE = 1;
    private static final int PAGE_SIZE = 10;

    /**
     * A query must be longer than this to start a new search, so with 1 a search starts at the
     * second character.
     */
    protected static final int MINIMUM_CHARACTER_COUNT = 1;

    @InjectView(R.id.search_frame)
    EditText searchEditTxt;

    @InjectView(R.id.searched_users)
    RecyclerView usersRecyclerView;

    @InjectView(R.id.search_progress)
    ProgressBar progressBar;

    @InjectView(R.id.no_contacts)
    TextView noContactsTxt;


    /**
     * Same list object the adapter renders, so it is changed here in place and each change is
     * followed by notifyDataSetChanged.
     */
    private ArrayList<CompanyUserContact> searchedUsers = new ArrayList<>();
    private SearchUsersAdapter searchUsersAdapter;
    private LinearLayoutManager layoutManager;
    /**
     * Most recent request. It is non-null from the first searchUsers call in onCreate onward, and
     * afterTextChanged cancels it before starting a new search.
     */
    private Call<PaginationResponseUpperCase<CompanyUserContact>> getSearchFriendsCall;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.search_users);
        ButterKnife.inject(this);

        initCustomActionBar();
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);
        setActionBarTitle();

        // Order matters: the adapter and its scroll listener must exist before the first search,
        // whose results are appended to searchedUsers and shown through the adapter.
        initSearchAdapter();
        handleNavigationListener();
        performSearch();
        // Initial load with an empty box, so the query sent is null.
        searchUsers(FIRST_PAGE, PAGE_SIZE);
    }

    private void setActionBarTitle() {
        TextView actionBarTitle = (TextView) findViewById(R.id.action_bar_title);
        actionBarTitle.setText(R.string.contacts_header_find_friends);
    }

    private void initSearchAdapter() {
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        usersRecyclerView.setLayoutManager(layoutManager);
        searchUsersAdapter = new SearchUsersAdapter(this, searchedUsers);
        usersRecyclerView.setAdapter(searchUsersAdapter);
        addPagination();
    }

    private void addPagination() {
        // Clearing first means only one endless-scroll listener is attached at a time; each call
        // installs a fresh listener instance.
        usersRecyclerView.clearOnScrollListeners();
        usersRecyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int currentPage, int pageSize) {
                searchUsers(currentPage, pageSize);
            }
        });
    }

    private void handleNavigationListener() {
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_users, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.done:
                KeyboardUtil.hideKeyboard(searchEditTxt, this);
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void performSearch() {

        searchEditTxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Search or done on the keyboard only hides it and swaps in a new scroll listener;
                // the query itself is re-run by the text watcher below.
                if (id == EditorInfo.IME_ACTION_SEARCH || id == EditorInfo.IME_ACTION_DONE) {
                    KeyboardUtil.hideKeyboard(searchEditTxt, SearchUsersActivity.this);
                    addPagination();
                }
                return true;
            }
        });

        searchEditTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Two conditions: the text must be longer than MINIMUM_CHARACTER_COUNT, so typing
                // 'a' does nothing but 'ab' searches, and a call must already exist to cancel.
                // Shortening the text to one character or clearing it keeps the previous results
                // on screen.
                if (editable.length() > MINIMUM_CHARACTER_COUNT && getSearchFriendsCall != null) {
                    // If the old call is still pending, cancelling makes it end in onFailure with
                    // isCanceled true, so its results are not mixed into the cleared list.
                    getSearchFriendsCall.cancel();
                    searchedUsers.clear();
                    searchUsersAdapter.notifyDataSetChanged();
                    searchUsers(FIRST_PAGE, PAGE_SIZE);
                }
            }
        });

    }

    /**
     * Sends one page request with the current text and appends the results on success. Only
     * FIRST_PAGE requests show the progress bar and decide the empty-list text; later pages just
     * grow the list.
     */
    private void searchUsers(final int currentPage, int pageSize) {
        if (currentPage == FIRST_PAGE) {
            progressBar.setVisibility(View.VISIBLE);
        }

        // An empty box sends null rather than an empty string as the query.
        getSearchFriendsCall = SearchServiceRetrofit.getInstance()
                .getApi()
                .searchAllUsers(PreferencesHelper.getToken(this),
                        currentPage,
                        pageSize,
                        searchEditTxt.getText().length() == 0 ? null : searchEditTxt.getText().toString(),
                        true,
                        false);
        getSearchFriendsCall.enqueue(new Callback<PaginationResponseUpperCase<CompanyUserContact>>() {
            @Override
            public void onResponse(Call<PaginationResponseUpperCase<CompanyUserContact>> call, Response<PaginationResponseUpperCase<CompanyUserContact>> response) {
                if (response.isSuccessful()) {
                    if (currentPage == FIRST_PAGE) {
                        progressBar.setVisibility(View.GONE);
                        // The empty text is shown only when page one returns no users.
                        if (response.body().getList().isEmpty()) {
                            noContactsTxt.setVisibility(View.VISIBLE);
                        }

                    }

                    searchedUsers.addAll(response.body().getList());
                    // Any result, from any page, hides the empty text again.
                    if (!searchedUsers.isEmpty()) {
                        noContactsTxt.setVisibility(View.GONE);
                    }
                    searchUsersAdapter.notifyDataSetChanged();
                } else {
                    // Unsuccessful responses go to the shared HTTP error handler and leave the
                    // list untouched.
                    ErrorHandling.handleHttpsErrors(SearchUsersActivity.this, response);
                }
            }

            @Override
            public void onFailure(Call<PaginationResponseUpperCase<CompanyUserContact>> call, Throwable t) {
                CyririoErrorHelper.logException("Search failed", t);
                // A cancelled call belongs to a search that was replaced, so it must not change
                // the views; it is still logged above.
                if (call.isCanceled()) {
                    return;
                }
                // On a real failure of page one, hide the spinner and show the empty text unless
                // earlier results remain.
                if (currentPage == FIRST_PAGE) {
                    progressBar.setVisibility(View.GONE);
                    if (searchedUsers.isEmpty()) {
                        noContactsTxt.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        UserOnlineStatus.getInstance().unSubscribeForAll();
    }


}
