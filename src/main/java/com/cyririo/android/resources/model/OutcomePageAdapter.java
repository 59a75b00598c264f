/*
 * Supplies fragment pages to a ViewPager from a list of page classes and arguments, keeping a dot
 * indicator's count in step with added pages. Each page gets a fresh id from a counter. Because
 * getItemPosition reports every page as changed, a replaced page is built anew under a new
 * fragment tag.
 */
package com.cyririo.android.resources.model;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;

import com.cyririo.android.R;
import com.cyririo.android.resources.DotPageIndicatorView;

import java.util.ArrayList;
import java.util.List;

public class OutcomePageAdapter extends FragmentPagerAdapter {

    static class PageInfo {
        private Class<?> pageClass;
        private Bundle arguments;
        private long id;

        public PageInfo(Class<?> pageClass, Bundle arguments) {
            this.pageClass = pageClass;
            this.arguments = arguments;
        }
    }

    private Context context;
    private List<PageInfo> pages;
	private DotPageIndicatorView dotIndicatorView;
    private long nextId;
    
    public OutcomePageAdapter(FragmentActivity fragmentActivity, DotPageIndicatorView dotIndicatorView) {
        super(fragmentActivity.getSupportFragmentManager());
        this.context = fragmentActivity;
        this.dotIndicatorView = dotIndicatorView;
        pages = new ArrayList<PageInfo>();
    }

    public void addPage(Class<?> pageClass, Bundle arguments) {
    	PageInfo page = new PageInfo(pageClass, arguments);
    	page.id = nextId++;
    	pages.add(page);
    	dotIndicatorView.addDot();
    	notifyDataSetChanged();
    }

    public void changePage(int index, Class<?> pageClass, Bundle arguments) {
    	PageInfo page = new PageInfo(pageClass, arguments);
    	page.id = nextId++;
    	// The page count is unchanged, so no dot is added, and the index must already exist or
    	// List.set throws. The new id stops FragmentPagerAdapter from reusing the old page's
    	// fragment.
    	pages.set(index, page);
    	notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return pages.get(position).id;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the ViewPager drop and rebuild every page on notifyDataSetChanged.
        return POSITION_NONE;
    }

    public Fragment getFragment(FragmentActivity activity, int index) {
       	// Rebuilds the tag FragmentPagerAdapter gives its fragments from the pager's view id and
       	// the page's item id. findFragmentByTag returns null when no fragment has that tag.
       	return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.outcomesPager + ":" + getItemId(index));
    }
    
    @Override
    public Fragment getItem(int index) {
    	PageInfo t =pages.get(index); 
        return Fragment.instantiate(context, t.pageClass.getName(), t.arguments);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

}
