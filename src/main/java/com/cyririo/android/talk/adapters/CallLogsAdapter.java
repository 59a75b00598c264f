/*
 * Shows CallLogEntry items in a RecyclerView. Each row is a UserTalkViewHolder bound to the
 * entry's calling user, with a second line showing when the call happened. While registered on the
 * default EventBus, the adapter receives UserContact events and copies the online flag onto every
 * matching entry, refreshing the list only if something changed. Callers pair
 * registerEventListener with unregisterEventBusListener and can check isRegistered to know which
 * state it is in.
 */
package com.cyririo.android.talk.adapters;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyririo.android.R;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.talk.model.CallLogEntry;
import com.cyririo.android.util.DateUtil;
import com.cyririo.android.util.JsonDateHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class CallLogsAdapter extends RecyclerView.Adapter<UserTalkViewHolder> {

    /**
     * The list passed to the constructor is stored as is, so add, addAll and remove change the
     * caller's list. getItemCount treats null as empty, but the other methods need a list.
     */
    protected List<CallLogEntry> callLogEntries;
    private final Fragment fragment;
    private boolean isRegistered;


    public CallLogsAdapter(Fragment fragment, List<CallLogEntry> callLogEntries) {
        this.callLogEntries = callLogEntries;
        this.fragment = fragment;
    }


    public void registerEventListener() {
        isRegistered = true;
        EventBus.getDefault().register(this);
    }


    @Override
    public int getItemCount() {
        return callLogEntries == null ? 0 : callLogEntries.size();
    }


    @Override
    public UserTalkViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(
                R.layout.contact_talk_item, viewGroup, false);
        return new UserTalkViewHolder(fragment, itemView);
    }


    @Override
    public void onBindViewHolder(final UserTalkViewHolder holder, final int position) {

        // The holder gets the user first so its click listeners act on this row's user, then the
        // same user's details are drawn.
        holder.setUser(callLogEntries.get(position).getCallingUser());
        holder.bindUserInformation(callLogEntries.get(position).getCallingUser());

        // Html.fromHtml lets markup in the formatted string resources render as styled text.
        holder.getSecondTextLine().setText(Html.fromHtml(getCallDate(callLogEntries.get(position))));

    }


    private String getCallDate(CallLogEntry callLogEntry) {
        Date callDate = JsonDateHelper.parseDate(callLogEntry.getCallDate());

        long callDifference = System.currentTimeMillis() - callDate.getTime();

        // The conversion truncates, so a gap of 23h59m gives 0 and shows the hour format, while 25
        // hours gives 1 and shows month/day/year; a future call date gives a negative value and
        // also uses the hour format.
        long timSpan = TimeUnit.DAYS.convert(callDifference, TimeUnit.MILLISECONDS);


        String dateText;
        if (timSpan < 1) {
            dateText = DateFormat.format(DateUtil.HOUR_FORMAT, callDate).toString();
        } else {
            dateText = DateFormat.format(DateUtil.MONTH_DAY_YEAR_FORMAT, callDate).toString();
        }

        //only missed incoming calls get a special text
        switch (callLogEntry.getCallStatus()) {
            case NoAnswer:
                switch (callLogEntry.getCallDirection()) {
                    case Incoming:
                        return String.format(fragment.getString(R.string.called_date), dateText, fragment.getString(R.string.missed_call));
                }
        }


        return dateText;
    }


    public void addAll(ArrayList<CallLogEntry> callLogEntries) {
        this.callLogEntries.addAll(callLogEntries);
        notifyDataSetChanged();
    }


    public void add(int position, CallLogEntry callLogEntry) {
        callLogEntries.add(position, callLogEntry);
        notifyDataSetChanged();
    }


    public int getSize() {
        return callLogEntries.size();
    }


    public void remove(int position) {
        // Unlike add and addAll, removal does not notify the adapter, so the caller must refresh
        // the view itself.
        callLogEntries.remove(position);
    }


    public void onEvent(UserContact user) {
        boolean hasUpdate = false;
        // The loop keeps going after a match because the same user can appear in several log
        // entries, and each of them is updated.
        for (int index = 0; index < callLogEntries.size(); index++) {
            if (callLogEntries.get(index).getCallingUser().getUserId() == user.getUserId()) {
                if (user.isOnline() != callLogEntries.get(index).getCallingUser().isOnline()) {
                    callLogEntries.get(index).getCallingUser().setOnline(user.isOnline());
                    hasUpdate = true;
                }
            }
        }
        // A single notifyDataSetChanged after the loop covers all updated rows, and none is issued
        // when no online flag actually changed.
        if (hasUpdate) {
            notifyDataSetChanged();
        }
    }


    public void unregisterEventBusListener() {
        EventBus.getDefault().unregister(this);
        isRegistered = false;
    }


    public boolean isRegistered() {
        return isRegistered;
    }


}
