/*
 * Lets the user pick people to add to an existing channel: it lists members not already in that
 * channel, filters them by search, and tracks the picked ids in selectedUserSet. A bottom bar
 * shows the count and opens a sliding layer, where picks are edited in the copy dupSelectedUserSet
 * and committed by the OK header. Next sends the union of picked and current ids to
 * ChannelServer.getChannelsByMembers. The ChannelsEvent reply arrives through EventBus between
 * onResume and onPause, and it decides between offering an existing channel, asking for
 * confirmation, or adding users one by one through MatterMostServer. Connectivity events and
 * checks disable Next and the search while offline.
 */
package com.cyririo.android.channels.view;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.ArraySet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.gson.Gson;
import com.slidinglayer.SlidingLayer;
import com.cyririo.android.R;
import com.cyririo.android.channels.controller.ChannelMemberAdapter;
import com.cyririo.android.channels.model.Channel;
import com.cyririo.android.channels.model.ChannelMember;
import com.cyririo.android.channels.model.Post;
import com.cyririo.android.channels.server.channelservice.ChannelServer;
import com.cyririo.android.channels.server.mattermost.MatterMostServer;
import com.cyririo.android.network.CheckNetworkConnectivity;
import com.cyririo.android.network.ConnectivityChangeReceiver;
import com.cyririo.android.network.NetworkConnectionUtil;
import com.cyririo.android.newsfeed.redesign.adapters.DividerItemDecoration;
import com.cyririo.android.views.LoadingInfoView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class ChannelAddMemberFragment extends Fragment {
    /**
     * Used as the fragment-manager tag by handleBack and by the existing-channel confirm handler
     * to find and hide this fragment.
     */
    static final String TAG = ChannelAddMemberFragment.class.getName();


    @InjectView(R.id.add_member_loading_view)
    LoadingInfoView loadingInfoView;
    @InjectView(R.id.add_member_view)
    View addMemberView;
    @InjectView(R.id.add_member_existing_view)
    View addMemberExistingView;
    @InjectView(R.id.add_member_confirmation_view)
    View addMemberConfirmationView;
    @InjectView(R.id.channel_user_search)
    SearchView userSearchView;
    @InjectView(R.id.list_view_channel_member)
    RecyclerView memberListView;
    @InjectView(R.id.selected_users_slide)
    SlidingLayer selectedUsersSlideView;
    @InjectView(R.id.list_view_selected_channel_member)
    RecyclerView selectedMemberListView;
    @InjectView(R.id.sliding_header_image)
    ImageView slidingHeaderImage;
    @InjectView(R.id.sliding_header_title_ok)
    TextView slidingHeadOKTextView;
    /**
     * Guards the soft-input mode change in onCreateView so it is applied once per instance, not on
     * each view recreation.
     */
    private boolean isFirstTime = true;
    private View bottomView;
    private TextView countSelectedUserTextView;
    /**
     * The committed selection of member getMattermostId values; it drives the count bar, the Next
     * button and the final add calls.
     */
    private Set<String> selectedUserSet = new ArraySet<>();
    private ChannelMemberAdapter adapter;
    private List<ChannelMember>members = new ArrayList<>();
    private View searchTextView;
    /**
     * Resolved in onCreate. removeCurrentChannelMembers, checkForAddUser and addUsersToMatterMost
     * all read it, so the fragment expects arguments with a channel id known to ChannelServer.
     */
    private Channel selectedChannel;
    private TextView nextTextView;
    /**
     * Set once initializeFlightsListSlider has adjusted the layer's layout params, so that work
     * happens on the first open only.
     */
    private boolean isFlightLayerInitialized;
    /**
     * Draft copy edited while the sliding layer is open. onOpen refills it from selectedUserSet,
     * and the OK header assigns it back, after which both fields refer to the same set until the
     * next onOpen.
     */
    private Set<String> dupSelectedUserSet = new ArraySet<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each guard returns early, leaving selectedChannel null, when the id is missing, empty or
        // not found locally.
        String channelId = getArguments().getString(Channel.CHANNEL_ID);
        if (channelId == null) {
            return;
        }

        if (channelId.isEmpty()) {
            return;
        }

        Channel channel = ChannelServer.getInstance().getChannelById(channelId);
        if (channel == null) {
            return;
        }

        selectedChannel = channel;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // Inflated without attaching; the fragment manager adds it to container.
        View rootView = inflater.inflate(R.layout.fragment_channel_add_member, container, false);

        // add title to action bar
        TextView actionBarTitle = (TextView) getActivity().findViewById(R.id.action_bar_title);
        // The title, home image and Next text live in the activity's toolbar, so this fragment
        // rewrites them each time its view is created.
        actionBarTitle.setText("Add Member");
        LinearLayout.LayoutParams titleRightLayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        titleRightLayout.setMargins(30, 0, 0, 0);
        actionBarTitle.setLayoutParams(titleRightLayout);

        // action bar home image
        ImageView actionBarHomeImage = (ImageView) getActivity().findViewById(R.id.action_home_image);
        actionBarHomeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        // The home image keeps its back listener but is hidden while this screen is shown.
        actionBarHomeImage.setVisibility(View.GONE);

        nextTextView = (TextView) getActivity().findViewById(R.id.action_bar_title_next);
        nextTextView.setText("Next");
        nextTextView.setVisibility(View.VISIBLE);
        // Starts disabled. Only displaySelectedUserCount, through setNextTextView, enables it,
        // once at least one user is picked and the network is up.
        nextTextView.setEnabled(false);
        nextTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkForAddUser();

            }
        });

        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.custom_action_bar);

        // The toolbar's navigation icon and the hardware back key both go through handleBack,
        // which hides this fragment and shows DirectMessageInfoFragment.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                handleBack();
            }
        });

        // Must run before any injected field is used below; the ViewInjector binds them from
        // rootView.
        ButterKnife.inject(this, rootView);

        Bundle arguments = getArguments();
        // Users passed in under selectedUsers start out picked, replacing the empty initial set.
        if (arguments != null && arguments.containsKey("selectedUsers")) {
            ArrayList<String> users = arguments.getStringArrayList("selectedUsers");
            selectedUserSet = new ArraySet<>();
            selectedUserSet.addAll(users);
        }

        // Keeps the search field expanded and focused rather than collapsed to an icon.
        userSearchView.setIconifiedByDefault(false);
        userSearchView.setFocusable(true);
        userSearchView.setIconified(false);
        userSearchView.requestFocusFromTouch();

        // Recolours the platform search widget's internal plate, close icon and magnifier, found
        // by their ids.
        int highlightedTxtColor = getResources().getColor(R.color.hint_news_feed_color);
        View searchPlate = userSearchView.findViewById(R.id.search_plate);
        searchPlate.setBackgroundColor(getResources().getColor(R.color.white));
        ImageView imageCross = (ImageView) userSearchView.findViewById(R.id.search_close_btn);
        imageCross.getDrawable().setColorFilter(highlightedTxtColor, PorterDuff.Mode.SRC_ATOP);

        ImageView imageView = (ImageView) userSearchView.findViewById(R.id.search_mag_icon);
        imageView.getDrawable().setColorFilter(highlightedTxtColor, PorterDuff.Mode.SRC_ATOP);


        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(15, 0, 0, 0);
        actionBarTitle.setLayoutParams(titleRightLayout);
        searchPlate.setLayoutParams(layoutParams);

        // setQueryHint takes a CharSequence, so the hint colour is set through an HTML font tag
        // turned into styled text by Html.fromHtml.
        userSearchView.setQueryHint(Html.fromHtml("<font color = #dbdbdb>" + getResources().getString(R.string.add_teammate_search_for_team_members_hint_text) + "</font>"));
        members = new ArrayList<>();
        // Starts from the full member list from ChannelServer and drops anyone already in the
        // selected channel.
        members =removeCurrentChannelMembers(ChannelServer.getInstance().getAllChannelMemberWithAdditionalSort());
        
        adapter = new ChannelMemberAdapter(this, members);
        userSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                // On submit, a query with no matches only shows a toast and leaves the list as it
                // was. Otherwise the matches, minus current channel members, replace the adapter's
                // rows.
                List<ChannelMember> members1 = ChannelServer.getInstance().searchUserQueryInDB(query);

                if (members1.isEmpty()) {
                    Toast.makeText(getContext(), "No user found", Toast.LENGTH_SHORT).show();
                } else {
                    List<ChannelMember> tempMembers = removeCurrentChannelMembers(members1);
                    adapter.notifyDataSetChanged(tempMembers);
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // Clearing the text restores the full list and also refreshes the members field.
                // Non-empty text re-queries on every change, so results follow typing without a
                // submit.
                if (newText.isEmpty()) {
                    members = removeCurrentChannelMembers(ChannelServer.getInstance().getAllChannelMemberWithAdditionalSort());
                    adapter.notifyDataSetChanged(members);
                } else {
                    List<ChannelMember> mem = ChannelServer.getInstance().searchUserQueryInDB(newText);
                    List<ChannelMember> tempMembers = removeCurrentChannelMembers(mem);
                    adapter.notifyDataSetChanged(tempMembers);
                }
                return true;
            }
        });

        searchTextView = userSearchView.findViewById(R.id.search_src_text);
        searchTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // While the search text has focus, the count bar is hidden. Losing focus lets
                // displaySelectedUserCount decide whether to show it again.
                if (hasFocus) {
                    bottomView.setVisibility(View.GONE);
                } else {
                    displaySelectedUserCount();
                }
            }
        });
        // get bottom view which is custom drawn
        View.inflate(getActivity(), R.layout.see_all_channel_layout, (ViewGroup) rootView);
        // The count bar comes from see_all_channel_layout, appended into rootView by the line
        // above, so it can only be looked up after that inflate.
        bottomView = rootView.findViewById(R.id.bottom_view);

        LinearLayoutManager layoutManager1 =
                new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);

        // The selected list in the sliding layer gets its own layout manager; its adapter is
        // rebuilt in setSelectedChannelMemberListView each time the layer opens.
        selectedMemberListView.setLayoutManager(layoutManager1);
        selectedMemberListView.addItemDecoration(new DividerItemDecoration(
                getContext(), 175));



        selectedUsersSlideView.setStickTo(-5);
        selectedUsersSlideView.setOffsetWidth(0);
        // User drags are turned off, so the layer only opens through the count bar and closes
        // through the header OK text or header image.
        selectedUsersSlideView.setSlidingEnabled(false);
        selectedUsersSlideView.setOnInteractListener(new SlidingLayer.OnInteractListener() {
            @Override
            public void onOpen() {
                // On open, the offset is set to the bar's height, the bar is hidden, and the
                // search text and close icon are disabled. dupSelectedUserSet is recopied so edits
                // in the layer start from the committed picks. The toolbar and offline banner are
                // hidden while the layer covers the screen.
                selectedUsersSlideView.setOffsetWidth(bottomView.getHeight());
                bottomView.clearAnimation();
                bottomView.setVisibility(View.GONE);
                searchTextView.setEnabled(false);
                dupSelectedUserSet = new ArraySet<>();
                dupSelectedUserSet.addAll(selectedUserSet);

                imageCross.setEnabled(false);
                Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.custom_action_bar);
                if (toolbar != null) {
                    toolbar.setVisibility(View.GONE);
                }
                View noConnection = getActivity().findViewById(R.id.no_internet_connection_banner);
                if (noConnection != null) {
                    noConnection.setVisibility(View.GONE);
                }

            }

            @Override
            public void onClose() {
                // On close the toolbar comes back, and the offline banner is shown again only if a
                // fresh connectivity check fails.
                Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.custom_action_bar);
                if (toolbar != null) {
                    toolbar.setVisibility(View.VISIBLE);
                }
                View noConnection = getActivity().findViewById(R.id.no_internet_connection_banner);

                if (noConnection != null) {
                    boolean value = CheckNetworkConnectivity.checkNow(getActivity());
                    if (!value) {
                        noConnection.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onOpened() {
                userSearchView.setEnabled(false);
            }

            @Override
            public void onClosed() {
                // Undoes the offset added in onOpen by scrolling back by the same amount, then
                // zeroes it so a later close does not scroll again.
                if (selectedUsersSlideView.getOffsetWidth() > 0) {
                    selectedUsersSlideView.scrollBy(0, -selectedUsersSlideView.getOffsetWidth());
                    selectedUsersSlideView.setOffsetWidth(0);
                }
                bottomView.setVisibility(View.VISIBLE);
                searchTextView.setEnabled(true);
                // Rebinds the main list so its rows reflect the selection that stands after the
                // layer, whether it was committed by OK or discarded by the header image.
                memberListView.getAdapter().notifyDataSetChanged();
                displaySelectedUserCount();
                imageCross.setEnabled(true);

                // Search is re-enabled above, then disabled again here if the device is offline,
                // so the final state follows connectivity.
                if (!CheckNetworkConnectivity.checkNow(getActivity())) {
                    searchTextView.setEnabled(false);
                    userSearchView.setEnabled(false);
                } else {

                    searchTextView.setEnabled(true);
                    userSearchView.setEnabled(true);
                }

            }
        });

        bottomView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while the layer is already open; the first open also sets up
                // its layout params.
                if (!selectedUsersSlideView.isOpened()) {

                    if (!isFlightLayerInitialized) {
                        initializeFlightsListSlider();
                    }
                    selectedUsersSlideView.openLayer(true);
                    setSelectedChannelMemberListView();
                }
            }
        });

        countSelectedUserTextView = (TextView) bottomView.findViewById(R.id.count_selected_user_txt);

        slidingHeadOKTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Commits the draft by taking dupSelectedUserSet as the selection. The header
                // image in the next listener closes without this, discarding the layer's edits.
                selectedUserSet = dupSelectedUserSet;
                selectedUsersSlideView.closeLayer(true);
            }
        });

        slidingHeaderImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedUsersSlideView.closeLayer(true);
            }
        });

        // The root view needs focus to receive key events. Back is consumed and routed to
        // handleBack; other keys fall through.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    handleBack();
                    return true;
                } else {
                    return false;
                }
            }
        });

        // Focus is cleared before displaySelectedUserCount runs at the end, since that method only
        // shows the count bar when the search view lacks focus.
        userSearchView.clearFocus();

        if (isFirstTime) {
            isFirstTime = false;
            // Resize mode keeps the list and bar above the keyboard, and the keyboard is asked to
            // show on first display.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        LinearLayoutManager layoutManager =
                new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        memberListView.setLayoutManager(layoutManager);

        memberListView.setAdapter(adapter);

        memberListView.addItemDecoration(new DividerItemDecoration(
                getContext(), 175));
        // Sets the bar and Next state from any users preselected through the arguments.
        displaySelectedUserCount();
        return rootView;
    }

    // called when user press next
    private void checkForAddUser() {
        // Shows the loading view and hides the form, bar and toolbar until the ChannelsEvent reply
        // arrives in onEvent. With picked {u3} and channel members {u1,u2}, the set holds three
        // ids and Gson writes them as a JSON array of three strings in set iteration order.
        // Duplicates collapse in the set first.
        loadingInfoView.startLoading();
        loadingInfoView.setVisibility(View.VISIBLE);
        addMemberView.setVisibility(View.GONE);
        bottomView.setVisibility(View.GONE);
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.custom_action_bar);
        if (toolbar != null) {
            toolbar.setVisibility(View.GONE);
        }


        Gson gson = new Gson();
        Set<String> usersSet = new ArraySet<>();
        usersSet.addAll(selectedUserSet);
        usersSet.addAll(selectedChannel.getMembers());

        String PUT_USER_IDS = gson.toJson(usersSet);

        // The literal "DG" is passed as is. The result comes back later as a ChannelsEvent rather
        // than as a return value.
        ChannelServer.getInstance().getChannelsByMembers("DG",PUT_USER_IDS);
    }



    // result of looking up channels by the chosen members
    public void onEvent(ChannelServer.ChannelsEvent channelsEvent) {
        // Called by EventBus for ChannelsEvent posts only while registered. On failure, the
        // loading view is removed, the form and toolbar are restored and Next is re-evaluated, so
        // the user can press it again.
        Log.d(TAG, "onEVENT: " + channelsEvent);
        if (channelsEvent.isSuccess()) {
            handleChannelCallBack(channelsEvent);
        } else {
            loadingInfoView.stopLoading(true);
            loadingInfoView.setVisibility(View.GONE);
            addMemberView.setVisibility(View.VISIBLE);
            Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.custom_action_bar);
            if (toolbar != null) {
                toolbar.setVisibility(View.VISIBLE);
            }
            displaySelectedUserCount();
            Toast.makeText(getContext(), "Something went wrong, please try again", Toast.LENGTH_SHORT).show();
        }
    }

    // called after a successful channel lookup from checkForAddUser
    private void handleChannelCallBack(final ChannelServer.ChannelsEvent channelsEvent) {
        loadingInfoView.stopLoading(true);
        loadingInfoView.setVisibility(View.GONE);
        // A non-empty list means a channel with this member set already exists, and the user is
        // offered the first one instead of adding members.
        if (channelsEvent.getChannels() != null && channelsEvent.getChannels().size() > 0) {
            // Existing conversation with the same channel exists

            addMemberExistingView.setVisibility(View.VISIBLE);
            addMemberConfirmationView.setVisibility(View.GONE);

            Button confirmAdd = (Button) addMemberExistingView.findViewById(R.id.confirm_add_btn);

            confirmAdd.setOnClickListener(new View.OnClickListener() {
                @Override

                //onclick yes after finding an existing channel
                public void onClick(View view) {

                    ChannelConversationActivity activity = (ChannelConversationActivity) getActivity();
                    // Builds a SingleChannelEvent for the first matching channel and hands it to
                    // the activity after hiding this fragment and DirectMessageInfoFragment. The
                    // activity is cast, so this fragment must be hosted by
                    // ChannelConversationActivity.
                    ChannelServer.SingleChannelEvent singleChannelEvents = ChannelServer.getInstance().getNewSingleChannelEvent(true, channelsEvent.getChannels().get(0), "");

                    getActivity().getSupportFragmentManager().beginTransaction().hide(getActivity().getSupportFragmentManager().
                            findFragmentByTag(ChannelAddMemberFragment.TAG)).commit();

                    getActivity().getSupportFragmentManager().beginTransaction().hide(getActivity()
                            .getSupportFragmentManager().findFragmentByTag(DirectMessageInfoFragment.TAG)).commit();

                    activity.onEvent(singleChannelEvents);
                }


            });

            TextView newConversation = (TextView) addMemberExistingView.findViewById(R.id.no_thanks_txt_view);
            newConversation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {


                    handleBack();
                }
            });


        } else {

            // With no existing match, a channel with no posts gets the users added at once; a
            // channel with posts first shows the confirmation view.
            List<Post> posts = ((ChannelConversationActivity)getActivity()).getCurrentChannelPost(selectedChannel.getChannelId());
            if(posts == null || posts.isEmpty()) {
                addUsersToMatterMost();
            }
            else {

                addMemberExistingView.setVisibility(View.GONE);
                addMemberConfirmationView.setVisibility(View.VISIBLE);

                Button confirmAdd = (Button) addMemberConfirmationView.findViewById(R.id.confirm_add_btn);
                confirmAdd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        addUsersToMatterMost();
                    }
                });

                TextView newConversation = (TextView) addMemberConfirmationView.findViewById(R.id.no_thanks_txt_view);
                newConversation.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        handleBack();
                    }
                });



            }

        }
    }

    // called by handleChannelCallBack and Yes of addMemberConfirmationView
    private void addUsersToMatterMost() {
        loadingInfoView.startLoading();
        loadingInfoView.setVisibility(View.VISIBLE);
        addMemberConfirmationView.setVisibility(View.GONE);

        String channelId = selectedChannel.getChannelId();
        // One-element arrays let the anonymous callbacks change the shared counter and failure
        // flag. The counter starts at the number of picked users, and each callback decrements it.
        // With three users it goes 3, 2, 1, 0, so only the third callback to return, in whatever
        // order, runs the finishing block. A single false success sets failed, and it stays set.
        final int[] callCount = {selectedUserSet.size()};
        final boolean[] failed = {false};
        for(String userId : selectedUserSet) {
            MatterMostServer.getInstance().addMMUserToChannel(channelId, userId, new MatterMostServer.IMatterMostCallback() {
                @Override
                public void callback(boolean success, String message) {
                    callCount[0]--;
                    failed[0] |= !success;
                    if(callCount[0] == 0) {
                        // The channel is re-fetched from the server whether or not some adds
                        // failed, so local membership catches up with the adds that did succeed.
                        ChannelServer.getInstance().getChannelByIDFromServer(selectedChannel.getChannelId());
                        ChannelConversationActivity activity = (ChannelConversationActivity)getActivity();
                        loadingInfoView.stopLoading(true);
                        loadingInfoView.setVisibility(View.GONE);

                        // On any failure, the form and toolbar come back with a toast and the
                        // selection is kept. Only when all adds succeed does the activity open the
                        // channel conversation.
                        if (failed[0]) {
                            addMemberView.setVisibility(View.VISIBLE);
                            Toolbar toolbar = (Toolbar) activity.findViewById(R.id.custom_action_bar);
                            if (toolbar != null) {
                                toolbar.setVisibility(View.VISIBLE);
                            }
                            displaySelectedUserCount();
                            Toast.makeText(getContext(), "Something went wrong, please try again", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        activity.openChannelConversationFragment(selectedChannel.getChannelId());
                    }

                }
            });
        }

    }




    // removes the user who are already in the group of selected channnel
    private List<ChannelMember> removeCurrentChannelMembers(List<ChannelMember> members) {
        // Keeps the input order and drops members whose getMattermostId is in the selected
        // channel's member list, copied into a set for lookup. Example: with channel members
        // {u1,u2}, input [u1,u3,u2,u4] gives [u3,u4].
        List<ChannelMember> tempMembers = new ArrayList<>();
        Set<String> selectedChannelMembers = new ArraySet<>();
        selectedChannelMembers.addAll(selectedChannel.getMembers());
        for(ChannelMember member : members) {
            if(!selectedChannelMembers.contains(member.getMattermostId())) {
                tempMembers.add(member);
            }
        }
        return tempMembers;
    }


    // get the selected user list from db and display
    private void setSelectedChannelMemberListView() {
        // Loads ChannelMember rows for the committed ids from the local DB and sorts them by
        // "first last" name with String.compareTo, so "Ann Lee" comes before "Bob Ray". Case
        // matters, since uppercase letters sort before lowercase. A null entry compares equal to
        // anything.
        ArrayList<String> selectedChannelMembers = new ArrayList<>();
        selectedChannelMembers.addAll(selectedUserSet);
        List<ChannelMember> selectedMembers = ChannelServer.getInstance().getChannelMemberByIDsFromDB
                (selectedChannelMembers);

        if (selectedMembers != null && !selectedMembers.isEmpty()) {
            Collections.sort(selectedMembers, new Comparator<ChannelMember>() {
                @Override
                public int compare(ChannelMember lhs, ChannelMember rhs) {
                    if (lhs == null || rhs == null) {
                        return 0;
                    }
                    String lhsStr = lhs.getFirstName() + " " + lhs.getLastName();
                    String rhsStr = rhs.getFirstName() + " " + rhs.getLastName();
                    return lhsStr.compareTo(rhsStr);
                }
            });

        }
        ChannelMemberAdapter channelMemberAdapter = new ChannelMemberAdapter(this, selectedMembers);
        selectedMemberListView.setAdapter(channelMemberAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registers only if not already registered, since EventBus rejects a second registration
        // of the same subscriber. onPause unregisters, so events posted while paused are not
        // delivered here.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }



    /**
     * Records one pick or unpick by member id. While the layer is open, the change goes to the
     * draft dupSelectedUserSet and the count waits for OK. Otherwise it goes to selectedUserSet,
     * and the bar and Next update at once. Adding a present id or removing an absent one changes
     * nothing.
     */
    public void setUserSelectionChanged(boolean isSelected, ChannelMember member) {

        if (selectedUsersSlideView.isOpened()) {

            if (isSelected) {
                dupSelectedUserSet.add(member.getMattermostId());
            } else {
                dupSelectedUserSet.remove(member.getMattermostId());
            }
        } else {

            if (isSelected) {
                selectedUserSet.add(member.getMattermostId());
            } else {
                selectedUserSet.remove(member.getMattermostId());
            }
            displaySelectedUserCount();
        }
    }

    // user members count of who are selected
    private void displaySelectedUserCount() {

        // With the search view unfocused, an empty selection hides the bar and disables Next.
        // Otherwise the bar reads, for example, "1 Person Selected" or "3 People Selected" and
        // Next is enabled. With focus, only Next changes, and the bar keeps the visibility the
        // focus listener set.
        if (!userSearchView.hasFocus()) {
            if (selectedUserSet.isEmpty()) {
                bottomView.setVisibility(View.GONE);
                setNextTextView(false);
            } else {
                int userCount = selectedUserSet.size();
                String msg = userCount == 1 ? " Person Selected" : " People Selected";
                String userCountStr = userCount + "" + msg;

                countSelectedUserTextView.setText(userCountStr);
                bottomView.setVisibility(View.VISIBLE);
                setNextTextView(true);
            }

        } else {
            if (selectedUserSet.isEmpty()) {
                setNextTextView(false);

            } else {
                setNextTextView(true);
            }
        }
    }

    /**
     * Checks the committed set only, so picks made in the open layer are not reflected until OK.
     */
    public boolean isUserSelected(String mattermostId) {
        return selectedUserSet.contains(mattermostId);
    }

    private void initializeFlightsListSlider() {
        // Pins the sliding layer to the parent's bottom at full height; the cast requires the
        // layer to sit in a RelativeLayout.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                selectedUsersSlideView.getLayoutParams();
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.height = RecyclerView.LayoutParams.MATCH_PARENT;
        selectedUsersSlideView.setLayoutParams(layoutParams);

        isFlightLayerInitialized = true;
    }

    private void handleBack() {

        // Hides rather than removes this fragment, then sets DirectMessageInfoFragment's display
        // flag to false and shows it, in two separate transactions. The tag lookup and cast expect
        // that fragment to be present in the same activity.
        getActivity().getSupportFragmentManager().beginTransaction().hide(getActivity().getSupportFragmentManager().findFragmentByTag(TAG)).commit();

        DirectMessageInfoFragment fragment = ((DirectMessageInfoFragment)getActivity().getSupportFragmentManager()
                .findFragmentByTag((DirectMessageInfoFragment.TAG)));
        fragment.setDisplay(false);
        getActivity().getSupportFragmentManager().beginTransaction().show(fragment).commit();
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    // called when the connectivity changes
    public void onEvent(final ConnectivityChangeReceiver.ConnectivityChangeEvent event) {

        // EventBus's onEvent runs on the posting thread, so the view changes are moved to the UI
        // thread. Reconnecting re-evaluates Next through displaySelectedUserCount rather than
        // enabling it outright, so Next stays off when nothing is picked.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (event.isConnected()) {
                    displaySelectedUserCount();
                    searchTextView.setEnabled(true);
                    userSearchView.setEnabled(true);
                } else {
                    setNextTextView(false);
                    searchTextView.setEnabled(false);
                    userSearchView.setEnabled(false);

                }
            }


        });
    }

    private void setNextTextView(boolean enable) {
        // nextTextView is set in onCreateView, so calls that arrive before then are ignored.
        if (nextTextView == null)
            return;

        if (enable) {

            // Enabling is skipped while offline, leaving the button as it was. Disabling always
            // applies and greys the text.
            if (NetworkConnectionUtil.getInstance().isConnected()) {
                nextTextView.setTextColor(getActivity().getResources().getColor(R.color.white));
                nextTextView.setEnabled(true);
            }
        } else {
            nextTextView.setTextColor(getActivity().getResources().getColor(R.color.hint_news_feed_color));
            nextTextView.setEnabled(false);
        }
    }
}
