/*
 * Backs a two-page ViewPager. Page 0 is the team list and page 1 the list of members that can be
 * added. Both fragments are created in the constructor. instantiateItem then swaps each entry for
 * the instance the fragment manager actually returns, so getCurrentFragment hands out the fragment
 * that is really attached.
 */
package com.cyririo.android.lead.manageteam.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.cyririo.android.R;
import com.cyririo.android.lead.manageteam.fragments.AddTeammatesFragment;
import com.cyririo.android.lead.manageteam.fragments.MyTeamFragment;

import java.util.ArrayList;

public class TeamViewPageAdapter extends FragmentPagerAdapter {
    private final Context context;
    /**
     * Page indices used by getItem and getPageTitle, matching the order fragments are added to the
     * list.
     */
    public static final int MY_TEAM = 0;
    public static final int ADD_TEAM_MEMBERS = 1;

    private ArrayList<Fragment> fragments;


    public TeamViewPageAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
        fragments = new ArrayList<>();
        fragments.add(new MyTeamFragment());
        fragments.add(new AddTeammatesFragment());

    }

    @Override
    public Fragment getItem(int pos) {
        // Positions other than 0 and 1 give null; getCount keeps the pager within those two.
        switch (pos) {
            case MY_TEAM:
                return fragments.get(0);
            case ADD_TEAM_MEMBERS:
                return fragments.get(1);
            default:
                return null;
        }
    }

    /**
     * Keeps the list in step with the fragments the pager actually shows,
     * including ones the fragment manager restored.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object item = super.instantiateItem(container, position);
        fragments.set(position, (Fragment) item);
        return item;
    }

    /**
     * pos must be 0 or 1. Before instantiateItem has run for that page, this returns the instance
     * created in the constructor.
     */
    public Fragment getCurrentFragment(int pos) {
        return fragments.get(pos);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case MY_TEAM:
                return context.getString(R.string.manage_team_my_team_label);
            case ADD_TEAM_MEMBERS:
                return context.getString(R.string.manage_team_add_teammates_label);
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        // Has to match the two entries in the list and the two page constants.
        return 2;
    }


}
