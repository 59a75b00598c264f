/*
 * Backs a job menu list. It holds a mutable list of WorkMenuItem that callers fill through
 * getMenuItems. getView renders each item into a recycled row that shows a numeric badge or an
 * asterisk, the job name, a selection state and an icon loaded with Picasso. The counter and
 * selection methods only change item fields and never call notifyDataSetChanged, so rows show the
 * new values only when the list redraws. Icon color is chosen from the name's text color after the
 * selection state is applied, so getView must run setSelected before setIconImage.
 */
package com.cyririo.android.jobapps.controller;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyririo.android.R;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.cache.model.JobDetails;
import com.cyririo.android.jobapps.model.WorkMenuItem;
import com.cyririo.android.login.model.Job;
import com.cyririo.android.util.PreferencesHelper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class WorkMenuAdapter extends BaseAdapter {
    /**
     * Returned by reference from getMenuItems, so items added by callers are what the adapter
     * counts and renders.
     */
    private ArrayList<WorkMenuItem> menuItems;

    /**
     * Caches the row's child views and is stored as the row's tag, so a recycled row skips the
     * findViewById lookups.
     */
    private class ViewHolder {
        public ImageView icon;
        public LinearLayout container;
        public TextView notification;
        public TextView name;
        public ImageView asteriskNotification;

        public ViewHolder(Context context, View view) {
            icon = (ImageView) view.findViewById(R.id.workMenuItemJobIcon);
            notification = (TextView) view.findViewById(R.id.workMenuItemNotification);
            asteriskNotification = (ImageView) view.findViewById(R.id.workAsteriskNotification);
            name = (TextView) view.findViewById(R.id.workMenuItemName);
            container=(LinearLayout)view.findViewById(R.id.menu_item);
        }

        /**
         * Updates the visual state
         */
        public void setSelected(final boolean selected)
        {
            // Marks every child selected or not, so selected-state drawables and colors apply;
            // getView then reads the name's resulting text color to pick the icon color.
            notification.setSelected(selected);
            asteriskNotification.setSelected(selected);
            name.setSelected(selected);
            icon.setSelected(selected);
        }

    }

    public WorkMenuAdapter() {
        menuItems = new ArrayList<>();
    }

    public ArrayList<WorkMenuItem> getMenuItems() {
        return menuItems;
    }

    @Override
    public int getCount() {
        return menuItems.size();
    }

    @Override
    public Object getItem(int position) {
        return menuItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The job id doubles as the row id, so two items with the same jobId share an id.
        return menuItems.get(position).jobId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result = convertView;
        ViewHolder holder;

        if (result == null) {
            // Inflated without a parent; the holder is attached as the tag so later recycles reuse
            // it.
            result = LayoutInflater.from(parent.getContext()).inflate(R.layout.work_menu_item, null);
            holder = new ViewHolder(parent.getContext(), result);
            result.setTag(holder);
        } else
            holder = (ViewHolder) result.getTag();

        WorkMenuItem menuItem = menuItems.get(position);
        if (menuItem.notificationCount > 0) {
            holder.notification.setVisibility(View.VISIBLE);
            holder.notification.setText(String.valueOf(menuItem.notificationCount));
        } else {
            holder.notification.setVisibility(View.INVISIBLE);
        }
        // The asterisk wins over the number. With placeholder 2 and count 3, the asterisk shows
        // and the number is GONE. With placeholder 0 and count 3, the number shows "3". With both
        // counts at 0, both are GONE.
        if (menuItem.placeholderNotificationCount > 0) {
            holder.asteriskNotification.setVisibility(View.VISIBLE);
            holder.notification.setVisibility(View.GONE);
        } else {
             if (menuItem.notificationCount > 0) {
                holder.notification.setVisibility(View.VISIBLE);
                holder.notification.setText(String.valueOf(menuItem.notificationCount));
            } else {
                holder.notification.setVisibility(View.GONE);
            }
            holder.asteriskNotification.setVisibility(View.GONE);
        }

        holder.name.setText(menuItem.jobName);

        holder.setSelected(menuItem.selected);

        // Black by default; white only when the selection state left the name text white.
        JobDetails.IconColor textIconColor = JobDetails.IconColor.BLACK;
        if (holder.name.getCurrentTextColor()== ContextCompat.getColor(CyriRioApplication.getInstance().getApplicationContext(), R.color.white))
            textIconColor = JobDetails.IconColor.WHITE;
	
	setIconImage(menuItem,holder,textIconColor);

        // Hardcoded icon for job id 4 (cabin cleaning)
        if (menuItem.jobId == 4) {
            Log.d("WorkMenuAdapter", "setIcon for Job: "+menuItem);

            Context context = CyriRioApplication.getInstance().getApplicationContext();
            holder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.job_icon_cabin_cleaning));
        }
        return result;

    }

    private void setIconImage(WorkMenuItem menuItem,ViewHolder holder,JobDetails.IconColor iconColor) {
	// With no URL any pending load is cancelled and the icon is cleared.
	String jobItemAmazonUrl = Job.getIconUrl(menuItem.jobId, iconColor);

	// The icon URL is the stored images base URL plus "/" plus the job's icon path. A failed load
	// shows call_error, and nothing is shown while loading.
	if(jobItemAmazonUrl!=null) {
	    Picasso.with(CyriRioApplication.getInstance().getApplicationContext())
		    .load(PreferencesHelper.getAmazonImagesUrl(CyriRioApplication.getInstance().getApplicationContext()) + "/" + jobItemAmazonUrl)
		    .error(R.drawable.call_error)
		    .noPlaceholder()
		    .into(holder.icon);
	} else {
	    // A recycled view may still have a load pending for another row's icon; cancelling stops
	    // it from landing on this row.
	    Picasso.with(CyriRioApplication.getInstance().getApplicationContext()).cancelRequest(holder.icon);
	    holder.icon.setImageDrawable(null);
	}
    }

    /**
     * Resets both counters on every item; getView hides both badges on the next redraw.
     */
    public void clearNotificationCounters() {
        for (WorkMenuItem menuItem : menuItems) {
            menuItem.notificationCount = 0;
            menuItem.placeholderNotificationCount = 0;
        }
    }

    /**
     * Resets both counters on every item whose jobId matches, not just the first.
     */
    public void clearNotificationCount(int jobId) {
        for (WorkMenuItem menuItem : menuItems) {
            if (menuItem.jobId == jobId) {
                menuItem.notificationCount = 0;
                menuItem.placeholderNotificationCount = 0;
            }
        }
    }

    /**
     * Replaces the count rather than adding to it. Calling with 5 and then 2 leaves 2.
     */
    public void addNotificationCount(int jobId, int notificationCount ) {
        for (WorkMenuItem menuItem : menuItems) {
            if (menuItem.jobId == jobId) {
                menuItem.notificationCount = notificationCount;
            }
        }
    }

    public void addPlaceholderNotificationCount(int jobId, int placeholderNotificationCount) {
        for (WorkMenuItem menuItem : menuItems) {
            if (menuItem.jobId == jobId) {
                menuItem.placeholderNotificationCount = placeholderNotificationCount;
            }
        }
    }
        
        /**
         * Selects only the item at position. An out-of-range position, such as -1, leaves no item
         * selected.
         */
        public void setSelectedItem(int position)
        {
        	for(int index=0; index<menuItems.size(); index++)
        	{
        		menuItems.get(index).selected=(index==position);
        	}
        }
        
        /**
         * Falls back to the first item when none is selected, which throws
         * IndexOutOfBoundsException on an empty list.
         */
        public WorkMenuItem getSelectedItem()
        {
        	for(WorkMenuItem menuItem : menuItems)
        	{
        		if(menuItem.selected)
        			return menuItem;
        	}
        	
        	return menuItems.get(0);
        }        

    /**
     * Clears every selection, then selects each item whose jobId matches. With an unknown jobId
     * none is selected, and getSelectedItem returns the first item.
     */
    public void setSelectedItemByJobId(int jobId) {
        for(int index=0; index<menuItems.size(); index++)
        {       menuItems.get(index).selected=false;
            if (menuItems.get(index).jobId == jobId)
            {
                menuItems.get(index).selected=true;
            }
        }
    }
}
