/*
 * Shows the user's friends and pending friend requests in two paginated RecyclerViews fed by
 * Retrofit calls. onCreate binds views, registers three notification types, and wires each adapter
 * to a shared list plus an endless scroll listener that requests further pages. onResume loads
 * page 1 of a list only while that list is empty. Response callbacks fill the shared lists and
 * refresh the adapters. The request zone is shown when page 1 has requests, and the loading view
 * shows a no-friends message when page 1 of friends is empty. Request and acceptance notifications
 * reload page 1, and onStop detaches every online-status listener.
 */
package com.cyririo.android.friends;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.cyririo.android.R;
import com.cyririo.android.channels.server.channelservice.ChannelServer;
import com.cyririo.android.channels.server.mattermost.MatterMostServer;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.firebase.UserOnlineStatus;
import com.cyririo.android.friends.adapters.FriendsAdapter;
import com.cyririo.android.friends.adapters.FriendsRequestAdapter;
import com.cyririo.android.friends.model.PendingFriend;
import com.cyririo.android.home.AbstractGlobalActivity;
import com.cyririo.android.newsfeed.redesign.views.EndlessScrollListener;
import com.cyririo.android.retrofitservices.ErrorHandling;
import com.cyririo.android.retrofitservices.FriendsServiceRetrofit;
import com.cyririo.android.retrofitservices.model.PaginationResponseUpperCase;
import com.cyririo.android.services.ActivityNotification;
import com.cyririo.android.services.ActivityType;
import com.cyririo.android.util.PreferencesHelper;
import com.cyririo.android.views.LoadingInfoView;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FriendsActivity extends AbstractGlobalActivity {


    @InjectView(R.id.search_frame)
    TextView searchFrame;
    @InjectView(R.id.friends_requests_label)
    TextView friendsRequestLabel;
    @InjectView(R.id.friend_requests_list)
    RecyclerView friendsRequestRecycleView;
    @InjectView(R.id.friends_list)
    RecyclerView friendsRecyclerView;
    @InjectView(R.id.loading_info_view_friends)
    LoadingInfoView loading;
    @InjectView(R.id.friend_requests)
    LinearLayout friendRequests;
    @InjectView(R.id.divider)
    View divider;


    /**
     * Both lists are shared with their adapters. Page 1 replaces a list in place and later pages
     * are appended, followed by notifyDataSetChanged.
     */
    private ArrayList<UserContact> friendList = new ArrayList<>();
    private ArrayList<PendingFriend> friendRequestsList = new ArrayList<>();
    private FriendsAdapter friendsAdapter;
    private FriendsRequestAdapter friendsRequestAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any of the setup calls below, since they all use injected fields.
        ButterKnife.inject(this);
        registerNotification(ActivityType.MissionStatusChanged);
        registerNotification(ActivityType.FriendRequestReceived);
        registerNotification(ActivityType.ContactAccepted);
        initCustomActionBar();
        handleNavigationListener();
        setActionBarTitle();
        handleSearchClick();
        initFriendsAdapter();
        initFriendsRequestAdapter();
    }

    @Override
    protected void onResume() {
        super.onResume();
        more.setSelected(true);

        // When the server singleton already holds a user, channels are fetched; otherwise it logs
        // in first.
        if (MatterMostServer.getInstance().getUser() != null) {
            ChannelServer.getInstance().getUserChannelsFromServer();
        } else {
            MatterMostServer.getInstance().login();
        }
        // Loads page 1 only when the list is empty.
        if (friendRequestsList.isEmpty()) {
            loadFriendsRequest(1, 10);
        }
        if (friendList.isEmpty()) {
            loadFriends(1, 10);
        }
    }

    private void handleSearchClick() {
        // Opens user search on touch-down and consumes that event. Other touch actions return
        // false and are left to the view.
        searchFrame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Intent searchIntent = new Intent(FriendsActivity.this, SearchUsersActivity.class);
                    // If the search activity is already on top of the stack, it is reused instead
                    // of stacked again.
                    searchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(searchIntent);
                    return true;
                }
                return false;
            }
        });
    }

    private void setActionBarTitle() {
        TextView title = (TextView) findViewById(R.id.action_bar_title);
        title.setText(R.string.contacts_header_text);
    }

    private void handleNavigationListener() {
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                FriendsActivity.this.finish();

            }

        });
    }


    private void initFriendsAdapter() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        friendsRecyclerView.setLayoutManager(linearLayoutManager);
        friendsAdapter = new FriendsAdapter(this, friendList);
        friendsRecyclerView.setAdapter(friendsAdapter);
        // The scroll listener's page number and item count are forwarded as page and page size.
        // For example, onLoadMore(2, 10) requests page 2 with size 10.
        friendsRecyclerView.addOnScrollListener(new EndlessScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                FriendsActivity.this.loadFriends(page, totalItemsCount);
            }
        });
    }

    private void initFriendsRequestAdapter() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        friendsRequestRecycleView.setLayoutManager(linearLayoutManager);
        friendsRequestAdapter = new FriendsRequestAdapter(this, friendRequestsList);
        friendsRequestRecycleView.setAdapter(friendsRequestAdapter);
        friendsRequestRecycleView.addOnScrollListener(new EndlessScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                FriendsActivity.this.loadFriendsRequest(page, totalItemsCount);
            }
        });
    }

    private void loadFriendsRequest(final int page, int size) {
        // Sends the stored token, page, size and a fixed true flag. The callback runs later, so
        // results arrive after this method returns.
        Call<PaginationResponseUpperCase<PendingFriend>> call = FriendsServiceRetrofit.getInstance().getApi().getPendingFriendsRequests(PreferencesHelper.getToken(getApplicationContext()), page, size, true);
        call.enqueue(new Callback<PaginationResponseUpperCase<PendingFriend>>() {
            @Override
            public void onResponse(Call<PaginationResponseUpperCase<PendingFriend>> call, Response<PaginationResponseUpperCase<PendingFriend>> response) {
                // A non-successful response goes to the shared HTTP error handler, and the list
                // and adapter stay unchanged.
                if (!response.isSuccessful()) {
                    ErrorHandling.handleHttpsErrors(getApplicationContext(), response);
                    return;
                }
                // The request zone is only ever made visible here, and only for a non-empty first
                // page.
                if (page == 1 && !response.body().getList().isEmpty()) {
                    showHideFriendsRequestZone(View.VISIBLE);
                }
                // Page 1 replaces the list, so two page-1 loads in flight don't show requests twice.
                if (page == 1) {
                    friendRequestsList.clear();
                }
                friendRequestsList.addAll(response.body().getList());
                friendsRequestAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Call<PaginationResponseUpperCase<PendingFriend>> call, Throwable t) {
                // Failures are only logged; no retry is made and the list keeps its current
                // contents.
                CyririoErrorHelper.logException(t);
            }
        });
    }


    /**
     * The four views of the request section always change visibility together.
     */
    public void showHideFriendsRequestZone(int state) {
        friendsRequestRecycleView.setVisibility(state);
        friendsRequestLabel.setVisibility(state);
        friendRequests.setVisibility(state);
        divider.setVisibility(state);
    }


    /**
     * Hides the loading view, which may be showing the no-friends message, as soon as one friend
     * is added.
     */
    public void addNewFriend(UserContact user) {
            friendsAdapter.addFriend(user);
            loading.setVisibility(View.GONE);
    }

    /**
     * Sets the text before stopping with NoContent, then makes the view visible.
     */
    public void setNoFriends() {
        loading.setNoContentText(getString(R.string.contacts_no_friends));
        loading.stopLoading(LoadingInfoView.LoadingResult.NoContent);
        loading.setVisibility(View.VISIBLE);
    }

    private void loadFriends(final int page, int size) {
        Call<PaginationResponseUpperCase<UserContact>> call = FriendsServiceRetrofit.getInstance().getApi().getFriends(PreferencesHelper.getToken(this), page, size, true);
        call.enqueue(new Callback<PaginationResponseUpperCase<UserContact>>() {
            @Override
            public void onResponse(Call<PaginationResponseUpperCase<UserContact>> call, Response<PaginationResponseUpperCase<UserContact>> response) {
                if (!response.isSuccessful()) {
                    ErrorHandling.handleHttpsErrors(getApplicationContext(), response);
                    return;
                }

                // Only page 1 changes the loading view. An empty page 1 shows the no-friends
                // message, a non-empty page 1 hides the view, and page 2 or later leaves it as it
                // is.
                if (page == 1 && response.body().getList().isEmpty()) {
                    setNoFriends();
                } else if (page == 1 && !response.body().getList().isEmpty()) {
                    loading.setVisibility(View.GONE);
                }
                if (page == 1) {
                    friendList.clear();
                }
                // Later pages are appended after existing items, and the whole adapter is
                // refreshed.
                friendList.addAll(response.body().getList());
                friendsAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Call<PaginationResponseUpperCase<UserContact>> call, Throwable t) {
                CyririoErrorHelper.logException(t);
            }
        });
    }

    public void decreaseCounterOnMore() {
        more.setNotificationCount(more.getNotificationCount() - 1);
        more.setSelected(true);
    }

    @Override
    public void onNotification(ActivityNotification notification) {
        super.onNotification(notification);
        more.setSelected(true);

        switch (notification.type) {
            case FriendRequestReceived:
                // Empties the list at once and fetches page 1 again. The adapter is refreshed when
                // that response arrives.
                friendRequestsList.clear();
                loadFriendsRequest(1, 10);
                break;
            case ContactAccepted:
                friendList.clear();
                loadFriends(1, 10);
                break;
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        // The online-status singleton is shared, so this clears view bindings made by any screen,
        // not only this one.
        UserOnlineStatus.getInstance().unSubscribeForAll();
    }

    @Override
    public int getLayoutId() {
        return R.layout.friends_activity;
    }
}
