/*
 * Backs a ViewPager with a list of page descriptions, each a fragment class plus its argument
 * Bundle, and creates fragments lazily. pages and fragments are parallel lists of equal length.
 * addPage and changePage update both and notify observers. getItem fills the fragments slot on
 * first use, and destroyItem empties it so the next getItem builds a new instance.
 */
package com.cyririo.android.util;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;

public class BasicFragmentPagerAdapter extends FragmentPagerAdapter {
	private Context mContext;

	private ArrayList<PageInfo> pages;
    private ArrayList<Fragment> fragments;
    
    /**
     * Mutable: setPageArguments replaces arguments in place.
     */
    public static class PageInfo { 
		public Class<?> pageClass;
		public Bundle arguments;
		
		public PageInfo(Class<?> pageClass, Bundle arguments) {
			this.pageClass = pageClass;
			this.arguments = arguments;
		}
	}
	
	public BasicFragmentPagerAdapter(FragmentActivity activity) {
		super(activity.getSupportFragmentManager());
		mContext = activity;

		pages = new ArrayList<PageInfo>();
        fragments = new ArrayList<Fragment>();        
	}

	public void addPage(Class<?> pageClass, Bundle arguments) {
		pages.add(new PageInfo(pageClass, arguments));
        // Keeps fragments the same length as pages. The null slot means the fragment is built on
        // demand.
        fragments.add(null);
		notifyDataSetChanged();
	}

	public void changePage(int index, Class<?> pageClass, Bundle arguments) {
		pages.set(index, new PageInfo(pageClass, arguments));
		// Clearing the slot makes getItem, when next called for this position, build the new class
		// instead of returning the cached fragment.
		fragments.set(index, null);
		notifyDataSetChanged();
	}
	
	public void setPageArguments(int index, Bundle arguments) {
		// Does not touch the cached fragment or notify observers, so only fragments created after
		// this call receive the new arguments.
		PageInfo info = pages.get(index);
		info.arguments = arguments;
		pages.set(index, info);
	}
	
	public Bundle getPageArguments(int index) {		
		// An index at or past the end gives null, while a negative index still throws.
		if (pages.size()>index) return pages.get(index).arguments;
		else return null;
	}
	
	public Class<?> getPageClass(int index) {
		if (pages.size()>index) return pages.get(index).pageClass;
		else return null;
	}
	
	protected PageInfo getPage(int index) {
		return pages.get(index);		
	}	

	public Fragment getFragment(FragmentActivity activity, int viewId, int position) {		
		// Looks up the fragment FragmentPagerAdapter added under its tag "android:switcher:<view
		// id>:<position>". Returns null if none is there.
		android.support.v4.app.Fragment answer = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:"+viewId+":"+position);		
		return answer;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {		
		return super.instantiateItem(container, position);		
	}	
	
	@Override
	public Fragment getItem(int position) {
		// FYI: the arguments needs to be passed in during the addPage / changePage
				
		PageInfo info = pages.get(position);
		// The created fragment is kept, so later calls for the same position return it until
		// destroyItem clears the slot.
		Fragment answer = fragments.get(position);
		if (answer == null) {
			answer = Fragment.instantiate(mContext, info.pageClass.getName(), info.arguments);
			fragments.set(position, answer);
		}
        return answer;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
		// Emptying the slot after super detaches the fragment makes the next getItem for this
		// position create a fresh instance.
		fragments.set(position, null);
	}
	
	@Override
	public int getCount() {
		return pages.size();
	}

	/**
	 * Unlike addPage, this does not call notifyDataSetChanged.
	 */
	public void clear() {
		pages.clear();
        fragments.clear();
	}


}
