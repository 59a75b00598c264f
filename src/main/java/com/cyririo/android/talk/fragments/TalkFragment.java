/*
 * Hosts the talk tabs, with a ViewPager filled by ViewPagerAdapter and a TabLayout that follows
 * it, and registers the call log content observer again each time one arrives over EventBus. The
 * fragment listens on EventBus only between onResume and onPause. onDestroy unregisters the kept
 * observer from the content resolver.
 */
package com.cyririo.android.talk.fragments;

import android.os.Bundle;
import android.provider.CallLog;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyririo.android.NotifiedFragment;
import com.cyririo.android.R;
import com.cyririo.android.home.AbstractGlobalActivity;
import com.cyririo.android.talk.CallLogContentObserver;
import com.cyririo.android.talk.adapters.ViewPagerAdapter;

import de.greenrobot.event.EventBus;

public class TalkFragment extends NotifiedFragment {

    public final static String CALLEE_ID = "CalleeId";
    TabLayout talkTabs;
    ViewPager talkViewPager;
    /**
     * Set from the first event only; later events register this same instance again, not the one
     * they carry.
     */
    public CallLogContentObserver callLogObserver;
    public TalkFragment(){
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.talk_tabs_fragment, container, false);
        initViews(rootView);
        initTabs();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        // Selects the activity's more control only when the host is an AbstractGlobalActivity.
        if(getActivity() instanceof AbstractGlobalActivity) {
            ((AbstractGlobalActivity)getActivity()).more .setSelected(true);
        }
    }

    private void initViews(View view) {
        talkTabs = view.findViewById(R.id.talk_tabs);
        talkViewPager = view.findViewById(R.id.talk_view_pager);

    }

    private void initTabs(){
        // Uses the child fragment manager, so the tab fragments are owned by this fragment.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager(), getContext());
        talkViewPager.setAdapter(adapter);
        talkTabs.setupWithViewPager(talkViewPager);
    }

    public  void onEvent(CallLogContentObserver observer){
        if(callLogObserver == null){
            callLogObserver = observer;
        }
        // The observer unregisters itself once the call is logged, so it is registered again for
        // each call; the unregister first keeps it from being registered twice.
        getContext().getContentResolver().unregisterContentObserver(callLogObserver);
        getContext().getContentResolver().registerContentObserver(
                CallLog.Calls.CONTENT_URI, false, callLogObserver
        );
        // Clears the observer's triggered flag after registering it again, ready for the next
        // change to the call log.
        callLogObserver.setUpdateTriggered(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        // The observer is set only after the first event, so it is unregistered and dropped only
        // when one has arrived.
        if(callLogObserver != null){
            getContext().getContentResolver().unregisterContentObserver(callLogObserver);
            callLogObserver = null;
        }
        super.onDestroy();
    }
}
