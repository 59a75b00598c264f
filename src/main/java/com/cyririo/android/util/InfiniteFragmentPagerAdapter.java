package com.cyririo.android.util;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;

import com.cyririo.android.util.BasicFragmentPagerAdapter.PageInfo;

import java.util.ArrayList;

/**
 * A pager that goes round: its pages repeat without end, pager position p showing page
 * p % getRealCount(). Each position gets its own fragment instance, made from the page's class
 * and arguments.
 */
public class InfiniteFragmentPagerAdapter extends FragmentPagerAdapter {

    private final Context context;
    private final ArrayList<PageInfo> pages = new ArrayList<>();

    public InfiniteFragmentPagerAdapter(FragmentActivity activity) {
        super(activity.getSupportFragmentManager());
        context = activity;
    }

    public void addPage(Class<?> pageClass, Bundle arguments) {
        pages.add(new PageInfo(pageClass, arguments));
        notifyDataSetChanged();
    }

    public void setPageArguments(int index, Bundle arguments) {
        pages.get(index).arguments = arguments;
    }

    protected PageInfo getPage(int index) {
        return pages.get(index);
    }

    public int getRealCount() {
        return pages.size();
    }

    /** The fragment the pager holds at a position, or null. */
    public Fragment getFragment(FragmentActivity activity, int viewId, int position) {
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + viewId + ":" + position);
    }

    @Override
    public Fragment getItem(int position) {
        PageInfo page = pages.get(position % pages.size());
        return Fragment.instantiate(context, page.pageClass.getName(), page.arguments);
    }

    @Override
    public int getCount() {
        return pages.isEmpty() ? 0 : Integer.MAX_VALUE;
    }
}
