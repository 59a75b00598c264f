/*
 * Pager adapter that builds each page from a PageInfo, which is a fragment class plus its
 * arguments, and uses the parent fragment's child fragment manager. addPage appends a page, adds
 * one indicator dot and notifies the pager. getItem creates the fragment by class name, and
 * getFragment finds a page fragment that already exists through the adapter's tag.
 */
package com.cyririo.android.jobapps.missions;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;

import com.cyririo.android.R;
import com.cyririo.android.resources.DotPageIndicatorView;

import java.util.ArrayList;

public class MissionTaskPageAdapter extends FragmentPagerAdapter {

    private Context mContext;
    private DotPageIndicatorView dotIndicatorView;

    private ArrayList<PageInfo> pages;

    public MissionTaskPageAdapter(Fragment fragment, DotPageIndicatorView indicatorView) {
        super(fragment.getChildFragmentManager());

        mContext = fragment.getActivity();
        dotIndicatorView = indicatorView;
        pages = new ArrayList<PageInfo>();
    }

    public void addPage(Class<?> fragmentClass, Bundle arguments) {
        pages.add(new PageInfo(fragmentClass, arguments));
        // One dot is added per addPage. changePage and setPages do not touch the indicator, so the
        // dot count follows addPage calls only.
        dotIndicatorView.addDot();

        notifyDataSetChanged();
    }

    public void changePage(int index, Class<?> fragmentClass, Bundle arguments) {
        // The index must already exist, or ArrayList.set throws IndexOutOfBoundsException.
        // FragmentPagerAdapter finds existing fragments by tag and getItemPosition is not
        // overridden, so a page whose fragment already exists keeps it. The new PageInfo is used
        // only when getItem next runs for that position.
        pages.set(index, new PageInfo(fragmentClass, arguments));

        notifyDataSetChanged();
    }

    public PageInfo getPage(int index) {
        return pages.get(index);
    }

    public Fragment getFragment(Fragment parent, int pager) {
        // This matches the tag FragmentPagerAdapter gives its fragments, which uses the pager view
        // id (both task pagers are missionTaskPager) and item id.
        return parent.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.missionTaskPager + ":" + pager);
    }

    @Override
    public Fragment getItem(int paramInt) {
        PageInfo pageInfo = pages.get(paramInt);

        // Fragment.instantiate creates the class by reflection, so each page class needs a public
        // no-argument constructor; the stored Bundle becomes the fragment's arguments.
        return Fragment.instantiate(mContext, pageInfo.getPageClass().getName(), pageInfo.getArguments());
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    public ArrayList<PageInfo> getPages() {
        return pages;
    }

    public void setPages(ArrayList<PageInfo> pages) {
        // Replacing the list neither notifies the pager nor changes the dots.
        this.pages = pages;
    }

    public DotPageIndicatorView getDotIndicatorView() {
        return dotIndicatorView;
    }

    public void setDotIndicatorView(DotPageIndicatorView dotIndicatorView) {
        this.dotIndicatorView = dotIndicatorView;
    }

    /**
     * Holds the fragment class and the arguments for one page; getItem reads both when it creates
     * that page.
     */
    public static class PageInfo {

        private Class<?> pageClass;
        private Bundle arguments;

        public PageInfo(Class<?> fragmentClass, Bundle arguments) {
            super();
            this.pageClass = fragmentClass;
            this.arguments = arguments;
        }

        public Class<?> getPageClass() {
            return pageClass;
        }

        public void setPageClass(Class<?> name) {
            this.pageClass = name;
        }

        public Bundle getArguments() {
            return arguments;
        }

        public void setArguments(Bundle arguments) {
            this.arguments = arguments;
        }
    }

}
