/*
 * Shows the candidates who could join the current job's team in a paged, searchable list, and
 * keeps that list, the stored team size and this screen in line with pushed team notifications.
 * Views are found in onViewCreated. onActivityCreated then builds the adapter with endless-scroll
 * paging, wires the search box and requests the first page. Later pages come from the scroll
 * listener, while each text change cancels the last request, clears the rows and starts again at
 * page 1. getPotentialTeammates is the request that the loader and the search watcher share. Every
 * notification ends by asking ManageTeamActivity to reload team info.
 */
package com.cyririo.android.lead.manageteam.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyririo.android.NotifiedFragment;
import com.cyririo.android.R;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.jobapps.missions.lead.WorkActivity;
import com.cyririo.android.lead.manageteam.activities.ManageTeamActivity;
import com.cyririo.android.lead.manageteam.adapters.AddTeammatesAdapter;
import com.cyririo.android.lead.manageteam.model.AddTeammateLeadAnswer;
import com.cyririo.android.lead.manageteam.model.TeamMember;
import com.cyririo.android.newsfeed.redesign.views.EndlessScrollListener;
import com.cyririo.android.notification.NotificationConstants;
import com.cyririo.android.notificationservice.receivers.ForcedNotificationHandler;
import com.cyririo.android.retrofitservices.ErrorHandling;
import com.cyririo.android.retrofitservices.TeamServiceRetrofit;
import com.cyririo.android.retrofitservices.model.PaginationResponse;
import com.cyririo.android.services.ActivityNotification;
import com.cyririo.android.util.KeyboardUtil;
import com.cyririo.android.util.PreferencesHelper;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddTeammatesFragment extends NotifiedFragment {

  /**
   * Paging starts at 1, and onResponse treats page 1 as the start of a fresh result set.
   */
  private static final int FIRST_PAGE = 1;
  private static final int PAGE_SIZE = 10;
  private EndlessScrollListener scrollListener;
  private RecyclerView potentialTeamMembersRecycleView;
  private EditText searchTextView;
  private TextView noMembers;
  private ProgressBar progressBar;
  private LinearLayoutManager layoutManager;
  /**
   * Holds the newest request so a search can cancel it. It is null until the first load, and the
   * text watcher checks for that.
   */
  private Call<PaginationResponse<TeamMember>> getPotentialTeammates;

  public AddTeammatesFragment() {
  }

  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    return inflater.inflate(R.layout.search_list_layout, container, false);
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The order matters: the adapter and layout manager must exist before pagination is added and
    // before any response casts the adapter. The views used here were found in onViewCreated,
    // which runs first.
    initPotentialMemberAdapter();
    initSearchSection();
    loadPotentialTeamMembers(FIRST_PAGE, PAGE_SIZE);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Redraws the existing rows on return, for example after pending flags were changed by
    // notifications.
    potentialTeamMembersRecycleView.getAdapter().notifyDataSetChanged();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    initViews(view);
    noMembers.setText(R.string.no_teammates);
  }

  private void initViews(View view) {
    potentialTeamMembersRecycleView = (RecyclerView) view.findViewById(R.id.container_list);
    noMembers = (TextView) view.findViewById(R.id.no_results);
    progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
    searchTextView = (EditText) view.findViewById(R.id.search_bar);
  }

  private void addPagination() {
    // EndlessScrollListener decides when to load more and which page number to pass. resetState in
    // the text watcher makes it count from the start again.
    scrollListener = new EndlessScrollListener(layoutManager) {
      @Override
      public void onLoadMore(int page, int totalItemsCount) {
        loadPotentialTeamMembers(page, PAGE_SIZE);
      }
    };
    potentialTeamMembersRecycleView.addOnScrollListener(scrollListener);
  }

  /**
   * Requests one page with the given size. An empty search box filters by the user's airport id
   * and sends no query. Typed text is sent as the query with no airport filter, so "ann" searches
   * by name alone.
   */
  private void loadPotentialTeamMembers(final int page, final int pageSize) {
    getPotentialTeammates =  TeamServiceRetrofit.getInstance().getApi()
            .getPotentialTeamMembers(
                    PreferencesHelper.getToken(getContext()),
                    PreferencesHelper.getCurrentJobId(getContext()),
                    page,
                    pageSize,
                    0,
                    false,
                    searchTextView.getText().toString().isEmpty() ? Integer.valueOf(PreferencesHelper.getUserAccountInfo(getContext()).getAirport().getId()) : null,
                    searchTextView.getText().toString().isEmpty() ?  null: searchTextView.getText().toString());
    // The callback runs after the request finishes, so the views and the adapter cast must still
    // be valid when it arrives.
    getPotentialTeammates.enqueue(new Callback<PaginationResponse<TeamMember>>() {
      @Override
      public void onResponse(Call<PaginationResponse<TeamMember>> call, Response<PaginationResponse<TeamMember>> response) {
        progressBar.setVisibility(View.GONE);
        // On an HTTP error, ErrorHandling deals with the response and the empty label is shown,
        // but rows already loaded stay in the list.
        if (!response.isSuccessful()) {
          ErrorHandling.handleHttpsErrors(getContext(), response);
          noMembers.setVisibility(View.VISIBLE);
        } else {
          // The "no teammates" label appears only when page 1 comes back null or empty. An empty
          // page 3, for instance, takes the else branch, adds nothing and hides the label.
          if (page == 1 && (response.body() == null || response.body().getList().isEmpty())) {
            noMembers.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
          } else {
            noMembers.setVisibility(View.GONE);
            ((AddTeammatesAdapter) potentialTeamMembersRecycleView.getAdapter()).addAll(response.body().getList());
          }
        }
      }

      @Override
      public void onFailure(Call<PaginationResponse<TeamMember>> call, Throwable t) {
        CyririoErrorHelper.logException(t);
        progressBar.setVisibility(View.GONE);
        noMembers.setVisibility(View.VISIBLE);
      }
    });
  }

  private void initPotentialMemberAdapter() {
    layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
    potentialTeamMembersRecycleView.setLayoutManager(layoutManager);

    // The adapter starts with no rows, and rows arrive only through addAll in onResponse.
    AddTeammatesAdapter adapter = new AddTeammatesAdapter(getActivity(), new ArrayList<TeamMember>());
    potentialTeamMembersRecycleView.setAdapter(adapter);
    // Must run after the layout manager is set, because the scroll listener is built from it.
    addPagination();
  }

  private void initSearchSection() {
    // If the activity is finishing, no listeners are attached, so typing will not trigger
    // searches.
    if (getActivity().isFinishing()) {
      return;
    }

    searchTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Search and Done only hide the keyboard; the search itself runs on each text change
        // through the watcher.
        if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
          KeyboardUtil.hideKeyboard(searchTextView, getActivity());
        }
        // Returning true consumes every editor action, including ones other than search and done.
        return true;
      }
    });
    setOnTextChangedListener();
  }

  @Override
  public void onNotification(ActivityNotification notification) {
    super.onNotification(notification);
    switch (notification.type) {
      case TeamMemberAdded:
        try {
          // Adds made by the current user are ignored here. Otherwise the added member leaves the
          // candidate list and the stored team size goes up by one, for example 4 to 5. A missing
          // sender id throws and is only logged.
          if (notification.jsonData.getInt(NotificationConstants.SENDER_ID) != PreferencesHelper.getUserId(getActivity())) {
            int memberId = notification.jsonData.optInt(NotificationConstants.ENTITY_ID);
            ((AddTeammatesAdapter) potentialTeamMembersRecycleView.getAdapter()).remove(memberId);
            int newTeamCount = PreferencesHelper.getTeamSize(getActivity()) + 1;
            PreferencesHelper.setTeamSize(getActivity(), newTeamCount);
          }
        } catch (JSONException e) {
          CyririoErrorHelper.logException(e);
        }
        break;

      case TeamMemberRemoved:
        // A non-lead is told which lead removed them and is sent back to WorkActivity. For the
        // lead, the stored team size drops by one, for example 5 to 4.
        if (!PreferencesHelper.getUserIsTeamLead(getActivity())) {
          try {
            String message = getString(R.string.notification_team_member_removed);
            // Puts the lead's first and last name, separated by a space, in place of every
            // "{lead_user_name}" in the string.
            message = message.replace(
                    "{lead_user_name}",
                    notification.jsonData.getJSONObject(NotificationConstants.METADATA).getString(NotificationConstants.LEAD_FIRST_NAME) + " " + notification.jsonData.getJSONObject(NotificationConstants.METADATA).getString(NotificationConstants.LEAD_LAST_NAME));
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();

            Intent intent = new Intent(getActivity(), WorkActivity.class);
            // CLEAR_TOP closes the activities stacked above an existing WorkActivity, this one
            // included.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
          } catch (JSONException e) {
            CyririoErrorHelper.logException(e);
          }
        } else {
          int newTeamCount = PreferencesHelper.getTeamSize(getActivity()) - 1;
          PreferencesHelper.setTeamSize(getActivity(), newTeamCount);
        }
        break;

      case TeamMemberPositionChanged:
        try {
          // optJSONObject gives null when metadata is missing, and then nothing happens.
          JSONObject metaData = notification.jsonData.optJSONObject(NotificationConstants.METADATA);
          if (metaData != null) {
            // Only acts when the new position is lead, so leadPositionOn is always true inside
            // this block.
            if (metaData.optBoolean(NotificationConstants.IS_LEAD)) {
              boolean leadPositionOn = metaData.optBoolean(NotificationConstants.IS_LEAD);

              UserContact contact = new UserContact(
                      notification.jsonData.getInt(NotificationConstants.ENTITY_ID),
                      "",
                      metaData.getString(NotificationConstants.FIRST_NAME),
                      metaData.getString(NotificationConstants.LAST_NAME));
              // If someone else became lead, this screen closes. If the current user became lead,
              // the screen stays open.
              if (leadPositionOn && contact.getUserId() != PreferencesHelper.getUserId(getActivity())) {
                getActivity().finish();
              }
            }
          }
        } catch (JSONException e) {
          CyririoErrorHelper.logException(getScreenTag(), "Failed to parse position changed", e);
        }
        break;

      case DisposeTeamMemberResponse:
        try {
          // Parsing can throw JSONException, which skips the whole switch and goes to the catch
          // below.
          AddTeammateLeadAnswer answer = new AddTeammateLeadAnswer(notification.jsonData);
          switch (answer.getResponse()) {
            case Accept:
              // If the lead, the affected user and the current user are one person, the forced
              // handler takes over. Otherwise the affected user is removed from the candidates.
              if (answer.getLead().getUserId() == answer.getAffectedUserId() && answer.getAffectedUserId() == PreferencesHelper.getUserId(getContext())) {
                ForcedNotificationHandler.handleLeadAddedToNewTeam(getContext());
              } else {
                ((AddTeammatesAdapter) potentialTeamMembersRecycleView.getAdapter()).remove(answer.getAffectedUserId());
              }
              break;
            case Reject:
              // A rejected invite stays in the list with its pending flag cleared. Users not in
              // the list are ignored.
              TeamMember teamMember = ((AddTeammatesAdapter) potentialTeamMembersRecycleView.getAdapter()).getTeamMemberById(answer.getAffectedUserId());
              if (teamMember != null) {
                teamMember.setPending(false);
                potentialTeamMembersRecycleView.getAdapter().notifyDataSetChanged();
              }
              break;
            case Timeout:
              // On timeout the row is kept only when the current user is the lead. The lead's own
              // case goes to the forced handler, and in any other case the affected user is
              // removed.
              if (answer.getLead().getUserId() == answer.getAffectedUserId() && answer.getAffectedUserId() == PreferencesHelper.getUserId(getActivity())) {
                ForcedNotificationHandler.handleLeadAddedToNewTeam(getContext());
              } else if (answer.getLead().getUserId() == UserContact.getCurrent(getContext()).getUserId()) {
                // The current user is the lead: the member stays in the list.
              } else {
                ((AddTeammatesAdapter) potentialTeamMembersRecycleView.getAdapter()).remove(answer.getAffectedUserId());
              }
              break;
          }
        } catch (JSONException e) {
          CyririoErrorHelper.logException("AddTeammateScreen", "Failed to parse add teammate lead answer", e);
          // Besides logging, the user sees a short toast with a fixed message.
          Toast.makeText(getActivity(), "Failed to parse add teammate lead answer", Toast.LENGTH_SHORT).show();
        }
        break;
    }
    ((ManageTeamActivity) getActivity()).getTeamInfo();
  }

  /**
   * Every edit reloads from page 1 once a first request exists. Typing "ann" fires three reloads,
   * each cancelling the one before.
   */
  private void setOnTextChangedListener() {
    searchTextView.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        if (getPotentialTeammates != null) {
          // Cancelling first stops a late answer from adding old rows to the list about to be
          // cleared.
          getPotentialTeammates.cancel();
          // scrollListener is already set because addPagination ran before initSearchSection.
          scrollListener.resetState();

          noMembers.setVisibility(View.GONE);

          ((AddTeammatesAdapter) potentialTeamMembersRecycleView.getAdapter()).clear();
          progressBar.setVisibility(View.VISIBLE);
          // The spinner stays visible until this page's response or failure hides it.
          loadPotentialTeamMembers(1, PAGE_SIZE);
        }
      }
    });
  }

  @Override
  public void onPause() {
    super.onPause();
    // Hides the keyboard so it does not stay open over the next screen.
    KeyboardUtil.hideKeyboard(searchTextView, getContext());
    // The null check covers a pause before any adapter is set. Otherwise the adapter is detached
    // from its event listener while paused.
    if (potentialTeamMembersRecycleView.getAdapter() != null) {
      ((AddTeammatesAdapter) potentialTeamMembersRecycleView.getAdapter()).unregisterEventListener();
    }
  }
}
