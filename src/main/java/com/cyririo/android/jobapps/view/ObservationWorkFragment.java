/*
 * Shows a list of observations fed by an ObservationEndlessAdapter and toggles it between the
 * user's own observations and all others. The displayAll flag holds the mode. Each toggle
 * recolours the two buttons, shows or hides the create button, clears the old adapter, installs a
 * new one built for that mode and reloads it. onResume reattaches the current adapter and reloads,
 * so the list is fetched again each time the fragment resumes, including after ObservationActivity
 * closes. Pull-to-refresh reloads only when the list sits at its top.
 */
package com.cyririo.android.jobapps.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.cyririo.android.NotifiedFragment;
import com.cyririo.android.R;
import com.cyririo.android.observation.controller.adapter.ObservationEndlessAdapter;
import com.cyririo.android.observation.view.ObservationActivity;
import com.cyririo.android.util.Log;
import com.cyririo.android.views.LoadingInfoView;
import com.cyririo.android.views.controller.LoadingAnimationUtil;

/**
 * Lists observations, either the user's own or all others, and opens
 * ObservationActivity to create a new one.
 */

public class ObservationWorkFragment extends NotifiedFragment {

    @InjectView(R.id.myObservation)
    Button myObservationBtn;
    @InjectView(R.id.otherObservation)
    Button otherObservationBtn;
    @InjectView(R.id.createObservationButton)
    Button createObservationBtn;
    @InjectView(R.id.observationListView)
    ListView observationListView;
    @InjectView(R.id.observationSwipeRefresh)
    SwipeRefreshLayout swipeRefreshLayout;
    LoadingInfoView loadingInfoView;
    private ObservationEndlessAdapter endlessAdapter;
    /**
     * False selects the user's own observations and true selects all others. The flag is passed to
     * every new adapter and decides the button colours and whether the create button shows.
     */
    boolean displayAll = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().setTitle("Observations");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("ObservationWorkFragment EndlessAdapter", "onCreateView");
        View v = inflater.inflate(R.layout.observation_work, container, false);
        ButterKnife.inject(this, v);
        loadingInfoView = (LoadingInfoView) v.findViewById(R.id.loadingInfoView);
        // The loading helper gets the loading view and the list, and is notified when the adapter
        // is empty.
        final LoadingAnimationUtil loadingAnimationUtil = new LoadingAnimationUtil(loadingInfoView, observationListView);
        endlessAdapter = new ObservationEndlessAdapter(getActivity(),displayAll);
        endlessAdapter.setOnEmptyAdapterListener(loadingAnimationUtil);
        myObservationBtn.callOnClick();
        myObservationBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                myObservationBtnClicked();
            }
        });
        otherObservationBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                otherObservationBtnClicked();
            }
        });
        createObservationBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                createButtonClicked();
            }
        });

        // The initial highlight matches the current mode held in displayAll.
        (displayAll ? otherObservationBtn : myObservationBtn).setBackgroundColor(getResources().getColor(R.color.almostWhiteBlue));
        (displayAll ? myObservationBtn : otherObservationBtn).setBackgroundColor(getResources().getColor(R.color.cyririoBlue));
        // Creating is offered only in own-observations mode.
        createObservationBtn.setVisibility(displayAll ? View.GONE : View.VISIBLE);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloads only when the first row is visible; the refresh spinner is turned off
                // right away either way, without waiting for the reload.
                if (observationListView.getFirstVisiblePosition() == 0) {
                    endlessAdapter.reload();
                }
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        observationListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Only allow pull-to-refresh when the list is scrolled to the very top
                if (observationListView.getChildAt(0) != null) {
                    // With no child rows the previous enabled state is kept; the top-offset check
                    // also rejects a first row that is only partly scrolled into view.
                    swipeRefreshLayout.setEnabled(observationListView.getFirstVisiblePosition() == 0
                            && observationListView.getChildAt(0).getTop() == 0);
                }
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is set and reloaded on every resume, so the list is fetched again whenever
        // the user comes back.
        observationListView.setAdapter(endlessAdapter);
        endlessAdapter.reload();
    }

    private void createButtonClicked() {
        // A newly created observation can show on return because onResume reloads the list.
        startActivity(new Intent(getContext(), ObservationActivity.class));
    }

    /**
     * Switches to own-observations mode. The old adapter is cleared before being replaced so its
     * rows are dropped, and the new adapter gets its own loading helper.
     */
    private void myObservationBtnClicked() {
        myObservationBtn.setBackgroundColor(getResources().getColor(R.color.almostWhiteBlue));
        otherObservationBtn.setBackgroundColor(getResources().getColor(R.color.cyririoBlue));
        createObservationBtn.setVisibility(View.VISIBLE);
        displayAll = false;
        endlessAdapter.clearAll();
        final LoadingAnimationUtil loadingAnimationUtil = new LoadingAnimationUtil(loadingInfoView, observationListView);
        endlessAdapter = new ObservationEndlessAdapter(getActivity(),displayAll);
        endlessAdapter.setOnEmptyAdapterListener(loadingAnimationUtil);
        observationListView.setAdapter(endlessAdapter);
        endlessAdapter.reload();
    }

    /**
     * Mirror of myObservationBtnClicked for all-observations mode, which also hides the create
     * button.
     */
    private void otherObservationBtnClicked() {
        otherObservationBtn.setBackgroundColor(getResources().getColor(R.color.almostWhiteBlue));
        myObservationBtn.setBackgroundColor(getResources().getColor(R.color.cyririoBlue));
        createObservationBtn.setVisibility(View.GONE);
        displayAll = true;
        endlessAdapter.clearAll();
        final LoadingAnimationUtil loadingAnimationUtil = new LoadingAnimationUtil(loadingInfoView, observationListView);
        endlessAdapter = new ObservationEndlessAdapter(getActivity(),displayAll);
        endlessAdapter.setOnEmptyAdapterListener(loadingAnimationUtil);
        observationListView.setAdapter(endlessAdapter);
        endlessAdapter.reload();
    }
}
