/*
 * Lists searchable users page by page and fetches again from the first page whenever the search
 * text changes. Each request carries the stored token, the page and size, a true flag and the
 * search text, or null when the box is empty. Scrolling near the end loads the next page through
 * the endless scroll listener, and each response either shows the empty-state text or appends
 * users to the adapter. getUsers holds the pending request so that a text change can cancel it
 * before starting over. The adapter's event listener is registered in onResume and dropped in
 * onPause.
 */
package com.cyririo.android.talk.fragments;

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
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.firebase.UserOnlineStatus;
import com.cyririo.android.newsfeed.redesign.views.EndlessScrollListener;
import com.cyririo.android.profile.model.CompanyUserProfile;
import com.cyririo.android.retrofitservices.ErrorHandling;
import com.cyririo.android.retrofitservices.SearchServiceRetrofit;
import com.cyririo.android.talk.adapters.ContactsAdapter;
import com.cyririo.android.util.KeyboardUtil;
import com.cyririo.android.util.PermissionUtil;
import com.cyririo.android.util.PreferencesHelper;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ContactsFragment extends NotifiedFragment{

    private final static int FIRST_PAGE = 1;
    private final static int PAGE_SIZE = 10;
    RecyclerView callLogEntriesRecycleView;
    private ContactsAdapter contactsAdapter;
    TextView noContacts;
    private EndlessScrollListener scrollListerner;
    private LinearLayoutManager layoutManager;
    /**
     * Latest search request; afterTextChanged acts only once this has been set by a load.
     */
    private Call<ArrayList<CompanyUserProfile>> getUsers;
    private ProgressBar progressBar;
    private EditText searchTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.search_list_layout, container, false);
        initViews(rootView);
        // Must come before initSearchSection and loadUsers, because the text watcher and the
        // response callback use contactsAdapter and scrollListerner.
        initCallLogsAdapter();
        initSearchSection();
        loadUsers(FIRST_PAGE, PAGE_SIZE);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(contactsAdapter != null) {
            // The isRegistered guard keeps a resume from registering the adapter a second time.
            if(!contactsAdapter.isRegistered()) {
                contactsAdapter.registerEventListener();
            }
        }
    }

    private void initViews(View view){
        callLogEntriesRecycleView = view.findViewById(R.id.container_list);
        noContacts = view.findViewById(R.id.no_results);
        progressBar = view.findViewById(R.id.progressBar);
        searchTextView =  view.findViewById(R.id.search_bar);
    }

    private void addPagination(){
        scrollListerner = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
               // Every later page asks for PAGE_SIZE items and ignores the count that the listener
               // passes.
               loadUsers(page, PAGE_SIZE);
            }
        };
        callLogEntriesRecycleView.addOnScrollListener(scrollListerner);
    }

    private void loadUsers(int page, int size){
        // The search term is null when the box has no text and the box's full text otherwise, so
        // clearing the box asks for the unfiltered list.
        getUsers = SearchServiceRetrofit.getInstance().getApi().searchTalkUsers(
                PreferencesHelper.getToken(CyriRioApplication.getInstance().getApplicationContext()),
                page, size, true, searchTextView.getText().length() == 0 ?  null:  searchTextView.getText().toString()
        );
        getUsers.enqueue(new Callback<ArrayList<CompanyUserProfile>>() {
            @Override
            public void onResponse(Call<ArrayList<CompanyUserProfile>> call, Response<ArrayList<CompanyUserProfile>> response) {
                // Hidden on every response; afterTextChanged shows it again before each new
                // search.
                progressBar.setVisibility(View.GONE);
                if(!response.isSuccessful()) {
                    ErrorHandling.handleHttpsErrors(getContext(), response);
                    noContacts.setVisibility(View.VISIBLE);
                } else {
                    // Example: page 1 answered with null or [] shows the empty text; page 3
                    // answered with [] hides it and passes the body to addAll.
                    if(page == FIRST_PAGE && (response.body() == null || response.body().isEmpty())){
                        noContacts.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    } else {
                        noContacts.setVisibility(View.GONE);
                        contactsAdapter.addAll(response.body());
                    }
                }
            }

            @Override
            public void onFailure(Call<ArrayList<CompanyUserProfile>> call, Throwable e) {
                // afterTextChanged cancels the old request before starting a new search, and
                // Retrofit reports that cancelled call here; returning early keeps it from hiding
                // the spinner and showing the empty text over the new search.
                if (call.isCanceled()) {
                    return;
                }
                CyririoErrorHelper.logException(e);
                progressBar.setVisibility(View.GONE);
                noContacts.setVisibility(View.VISIBLE);
            }
        });
    }

    private void initCallLogsAdapter(){
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        callLogEntriesRecycleView.setLayoutManager(layoutManager);
        contactsAdapter = new ContactsAdapter(this, new ArrayList<>());
        callLogEntriesRecycleView.setAdapter(contactsAdapter);
        addPagination();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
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

    private void initSearchSection() {
        // Skips wiring the search box when the activity is closing, while onCreateView still runs
        // the first load afterwards.
        if (getActivity().isFinishing()) {
            return;
        }
        //adding filter on search
        searchTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Search and Done only hide the keyboard, and returning true consumes every editor
                // action; the search itself is driven by the text watcher.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                    KeyboardUtil.hideKeyboard(searchTextView, getActivity());
                }
                return true;
            }
        });

        setOnTextChangedListener();
    }

    private void setOnTextChangedListener() {
        searchTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Every edit restarts the list: cancel the pending request, reset the scroll
                // listener's state, empty the adapter, show the spinner and fetch page 1 with the
                // new text. Typing two letters therefore sends two searches, and the first is
                // cancelled if it is still pending.
                if(getUsers != null) {
                    getUsers.cancel();
                    scrollListerner.resetState();
                    noContacts.setVisibility(View.GONE);
                    contactsAdapter.clear();
                    progressBar.setVisibility(View.VISIBLE);
                    loadUsers(FIRST_PAGE, PAGE_SIZE);
                }

            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the registration done in onResume, so the adapter gets no events while paused.
        if(contactsAdapter != null) {
            contactsAdapter.unregisterEventBusListener();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Drops every online-status subscription once the screen is no longer visible.
        UserOnlineStatus.getInstance().unSubscribeForAll();
    }

}
