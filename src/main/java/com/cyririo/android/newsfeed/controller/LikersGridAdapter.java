/*
 * Fills a grid of square profile photos, four per row, from a list of pairs. The first value of
 * each pair identifies a liker, and the second is passed to ProfileService to load the photo.
 */
package com.cyririo.android.newsfeed.controller;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.cyririo.android.R;
import com.cyririo.android.server.ProfileService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LikersGridAdapter extends BaseAdapter implements ListAdapter {

	public final static int COLUMNS = 4;
	public static int COLUMN_SPACING = 1;
	private int photoSize;
	private List<Pair<Integer, String>> likers = new ArrayList<Pair<Integer, String>>();

	public LikersGridAdapter(Context context) {
	}

	public void addAll(List<Pair<Integer, String>> likerList) {
		likers.addAll(likerList);
	}

	public void clear() {
		likers.clear();
	}

	public void setPhotoSize(int photoSize) {
		this.photoSize = photoSize;
	}

	@Override
	public int getCount() {
		return likers.size();
	}

	@Override
	public Pair<Integer, String> getItem(int position) {
		return likers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View root = convertView;
		if (root == null) {
			// Inflate the view
			root = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.newsfeed_liker_grid_item, null);

			// Division binds before subtraction, so a parent 400 px wide with no padding gives 400
			// / 4 - 1 = 99 px squares. This runs only when a cell is first inflated and replaces
			// any value given to setPhotoSize.
			photoSize = (parent.getWidth() - parent.getPaddingLeft() - parent
					.getPaddingRight())
					/ COLUMNS - COLUMN_SPACING;
			// Set fixed size
			root.setLayoutParams(new AbsListView.LayoutParams(photoSize,
					photoSize));
		}

		// The inflated root is cast to ImageView, so the root of the item layout must be one.
		ProfileService.getInstance().setUserProfilePhoto(
				likers.get(position).second, (ImageView) root);
		return root;
	}

	public void remove(int likerId) {
		Iterator<Pair<Integer, String>> iter = likers.iterator();
		while (iter.hasNext()) {
			// Removes every pair with this id, not just the first; the Integer is unboxed for the
			// comparison.
			if (iter.next().first == likerId)
				iter.remove();
		}
	}

	public void add(Pair<Integer, String> liker) {
		likers.add(liker);
	}
}
