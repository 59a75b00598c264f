/*
 * Drives a fragment pager from a list of TabInfo entries. getItem builds each page's fragment from
 * its class name and arguments, and instantiateItem records the created fragment per position
 * behind a weak reference. update replaces a tab's info and, if that position's fragment is still
 * alive, pushes the new arguments into it through UpdateableFragment. Notification counts live on
 * each TabInfo, and changing one triggers notifyDataSetChanged.
 */
package com.cyririo.android.profile.model.controller;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class TabAdapter extends FragmentStatePagerAdapter implements NotifiableAdapter {
	
	public static class TabInfo {
		public TabInfo(Class<? extends Fragment> clazz, String title, Bundle instanceArguments) {
			this.clazz = clazz;
			this.args = instanceArguments;
			this.title = title;
		}
		
		/**
		 * Sets the same fields as the other constructor plus an initial notification count, which
		 * the first constructor leaves at 0.
		 */
		public TabInfo(Class<? extends Fragment> clazz, Bundle instanceArguments, String title, int notificationCount) {
			this.clazz = clazz;
			this.args = instanceArguments;
			this.title = title;
			this.notificationCount = notificationCount;
		}
		
		public Class<? extends Fragment> clazz;
		public Bundle args;
		public String title;
		public int notificationCount;
	}
	
	private ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();
	private final Context mContext;
	/**
	 * Weak references do not keep fragments alive; once a fragment is collected,
	 * getRegisteredFragment returns null for its position.
	 */
	private SparseArray<WeakReference<Fragment>> registeredFragments;
    
	public TabAdapter(Context context, FragmentManager fm) {
		super(fm);
		mContext = context;
		registeredFragments = new SparseArray<WeakReference<Fragment>>(4);
	}

	@Override
    public Fragment getItem(int position) {
        
        return Fragment.instantiate(mContext, tabs.get(position).clazz.getName(), tabs.get(position).args);
    }
		
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		registeredFragments.put(position, new WeakReference<Fragment>(fragment));
		return fragment;
	}
	
	@Override
	public int getCount() {
		return tabs.size();
	}
	
	@Override
    public CharSequence getPageTitle(int position) {
        return tabs.get(position).title;
    }
	
	public interface UpdateableFragment {
		public void setValues(Bundle values);
	}
	
	public void add(TabInfo tabInfo) {
		tabs.add(tabInfo);
	}
	
	public void remove(int index) {
		tabs.remove(index);
	}
	
	public void update(int index, TabInfo tab) {
		tabs.set(index, tab);
		
		Fragment fragment = getRegisteredFragment(index);
		if (fragment != null)
			((UpdateableFragment)fragment).setValues(tab.args);
	}
	
	public Fragment getRegisteredFragment(int index) {
		WeakReference<Fragment> reference = registeredFragments.get(index);
		
		if (reference != null)
			return reference.get();
		
		return null;
	}
	
	@Override
	public int getNotificationCount(int position) {
		return tabs.get(position).notificationCount;
	}

	@Override
	public void setNotificationCount(int position, int value) {
		tabs.get(position).notificationCount = value;
		
		// Observers of the pager data are notified after the count changes.
		notifyDataSetChanged();
	}
}
