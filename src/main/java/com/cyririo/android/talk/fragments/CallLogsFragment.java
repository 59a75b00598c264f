/*
 * Shows a paged list of call log entries fetched from a remote service, and puts new entries on
 * top when they arrive over EventBus. onCreateView binds the views, builds the list with its
 * scroll-driven pager, then requests the first page. Each response either shows the empty-state
 * text or appends rows to the adapter. The fragment is registered on EventBus from onResume to
 * onPause, and the adapter's own listener follows the same window. The request held in
 * getCallEntryLog is cancelled when the view is destroyed.
 */
package com.cyririo.android.talk.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyririo.android.NotifiedFragment;
import com.cyririo.android.R;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.firebase.UserOnlineStatus;
import com.cyririo.android.newsfeed.redesign.views.EndlessScrollListener;
import com.cyririo.android.retrofitservices.CommunicationServiceRetrofit;
import com.cyririo.android.retrofitservices.ErrorHandling;
import com.cyririo.android.talk.CallLogContentObserver;
import com.cyririo.android.talk.adapters.CallLogsAdapter;
import com.cyririo.android.talk.model.CallLogEntry;
import com.cyririo.android.util.PermissionUtil;
import com.cyririo.android.util.PreferencesHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CallLogsFragment extends NotifiedFragment{

    /**
     * Page numbers start at 1, and only a response to this page can show the empty-state text.
     */
    private final static int FIRST_PAGE = 1;
    private final static int PAGE_SIZE = 10;
    RecyclerView callLogEntriesRecycleView;
    private CallLogsAdapter callLogAdapter;
    TextView noCalls;
    private EndlessScrollListener scrollListerner;
    private LinearLayoutManager layoutManager;
    /**
     * Holds only the latest request; each page load replaces it, so onDestroyView can cancel only
     * that one.
     */
    private Call<ArrayList<CallLogEntry>> getCallEntryLog;
    private ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.list_fragment_layout, container, false);
        initViews(rootView);
        initCallLogsAdapter();
        // Runs after initCallLogsAdapter because the response callback appends to callLogAdapter.
        loadCallLogs(FIRST_PAGE, PAGE_SIZE);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause; EventBus rejects a second registration of the
        // same subscriber, so the two calls must stay balanced.
        EventBus.getDefault().register(this);

        if(callLogAdapter != null) {
            // The isRegistered guard keeps a resume from registering the adapter a second time.
            if(!callLogAdapter.isRegistered()) {
                callLogAdapter.registerEventListener();
            }
        }
    }

    private void initViews(View view){
        callLogEntriesRecycleView = view.findViewById(R.id.container_list);
        noCalls = view.findViewById(R.id.no_results);
        progressBar = view.findViewById(R.id.progressBar);
    }

    private void addPagination(){
        // The listener calls onLoadMore as the user scrolls, with the page to load and its item
        // count, and both values go straight to loadCallLogs.
        scrollListerner = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
               loadCallLogs(page, totalItemsCount);
            }
        };
        callLogEntriesRecycleView.addOnScrollListener(scrollListerner);
    }

    /**
     * Sends the request with the stored token and handles the answer on the callback: an HTTP
     * error or a failure shows the empty-state text, and any other successful body is appended to
     * the adapter unless it is an empty first page.
     */
    private void loadCallLogs(int page, int size){
        getCallEntryLog = CommunicationServiceRetrofit.getInstance().getApi().getCallLog(
                PreferencesHelper.getToken(CyriRioApplication.getInstance().getApplicationContext()),
                page, size
        );
        getCallEntryLog.enqueue(new Callback<ArrayList<CallLogEntry>>() {
            @Override
            public void onResponse(Call<ArrayList<CallLogEntry>> call, Response<ArrayList<CallLogEntry>> response) {
                // Hidden on every response, and nothing in this class shows it again, so later
                // pages load without a spinner.
                progressBar.setVisibility(View.GONE);
                Toast.makeText(getActivity(), "Due to Android app store restrictions the call log feature is temporarily disabled",
                        Toast.LENGTH_LONG).show();
                if(!response.isSuccessful()) {
                    ErrorHandling.handleHttpsErrors(getContext(), response);
                    noCalls.setVisibility(View.VISIBLE);
                } else {
                    // Example: page 1 answered with [] shows the empty text; page 2 answered with
                    // [] takes the else branch and hides it.
                    if(page == FIRST_PAGE && (response.body() == null || response.body().isEmpty())){
                        noCalls.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    } else {
                        noCalls.setVisibility(View.GONE);
                        callLogAdapter.addAll(response.body());
                    }
                }
            }

            @Override
            public void onFailure(Call<ArrayList<CallLogEntry>> call, Throwable e) {
                CyririoErrorHelper.logException(e);
               progressBar.setVisibility(View.GONE);
                noCalls.setVisibility(View.VISIBLE);
            }
        });
    }

    private void initCallLogsAdapter(){
        // Must be created before addPagination, because the scroll listener is built around this
        // layoutManager.
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        callLogEntriesRecycleView.setLayoutManager(layoutManager);
        callLogAdapter = new CallLogsAdapter(this, new ArrayList<>());
        callLogEntriesRecycleView.setAdapter(callLogAdapter);
        addPagination();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 3 gets a toast; other codes go to the parent handler.
        switch (requestCode) {
            case 3:
                if (PermissionUtil.verifyPermissions(grantResults)) {
                    Toast.makeText(getContext(),"Permission was granted", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(),"Permission was denied", Toast.LENGTH_LONG).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * EventBus handler, delivered only while registered between onResume and onPause; inserting at
     * position 0 puts the newest call first.
     */
    public void onEvent(CallLogContentObserver event){
        callLogAdapter.add(0, event.getCallLogEntry());
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
        if(callLogAdapter != null) {
            callLogAdapter.unregisterEventBusListener();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Drops every online-status subscription once the screen is no longer visible.
        UserOnlineStatus.getInstance().unSubscribeForAll();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The call log answer needs this screen; a call still pending is cancelled with it.
        if(getCallEntryLog != null) {
            getCallEntryLog.cancel();
        }
    }

}
