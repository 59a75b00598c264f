package com.cyririo.android.talk.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.cyririo.android.R;
import com.cyririo.android.talk.fragments.CallLogsFragment;
import com.cyririo.android.talk.fragments.ContactsFragment;

/**
 * The two tabs of Talk: the recent calls, then the contacts.
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {

    private final Context context;

    public ViewPagerAdapter(FragmentManager fragmentManager, Context context) {
        super(fragmentManager);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        return position == 0 ? new CallLogsFragment() : new ContactsFragment();
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getString(position == 0 ? R.string.talk_tab_calls : R.string.contacts_header_text);
    }
}
