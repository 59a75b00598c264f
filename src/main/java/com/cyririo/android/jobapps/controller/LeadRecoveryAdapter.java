/*
 * Shows unrecovered mission items as rows with the item name, mission location, start and
 * completion times, tail number and item photo. The current mission's id is read once when the
 * adapter is created; rows whose item has no linked mission but belongs to that mission get it
 * filled in while they are drawn. A section header is set on each row from that row's mission id
 * and the one before it: an active-mission header above the first row if it belongs to the current
 * mission, and a previous-missions header at the first row of another mission, either at the top
 * or directly after a current-mission row. Items are appended in the order given and looked up by
 * id.
 */
package com.cyririo.android.jobapps.controller;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.cyririo.android.R;
import com.cyririo.android.missions.model.MissionOtherItem;
import com.cyririo.android.missions.service.GlobalMissionService;
import com.cyririo.android.util.BitmapCache;
import com.cyririo.android.util.DateTimeUtils;
import com.cyririo.android.util.JsonDateHelper;
import com.cyririo.android.util.PreferencesHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LeadRecoveryAdapter extends BaseAdapter implements ListAdapter {

    /**
     * Backing list in display order; positions map directly to indexes.
     */
    private ArrayList<MissionOtherItem> missionOtherItems = new ArrayList<MissionOtherItem>();
    /**
     * Read once at construction, so a current mission must already exist; a later change of
     * current mission does not update this value.
     */
    private int currentMissionId = GlobalMissionService.getInstance().getCurrentMission().getId();

    public LeadRecoveryAdapter(Context ctxt) {
    }

    @Override
    public int getCount() {
        return missionOtherItems.size();
    }

    @Override
    public Object getItem(int i) {
        return missionOtherItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The item's own id serves as the row id.
        return missionOtherItems.get(i).id;
    }

    @Override
    public View getView(int i, View v, ViewGroup viewGroup) {
        // Inflates and caches a ViewHolder only for new rows; recycled rows reuse their cached
        // views.
        if (v == null) {
            v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.reported_item_list_item, viewGroup, false);
            v.setTag(new ViewHolder(v));
        }

        ViewHolder vh = (ViewHolder) v.getTag();

        MissionOtherItem moi = (MissionOtherItem) getItem(i);

        vh.itemName.setText(MissionOtherItem.getItemName(moi.itemType, moi.category));
        // The current mission is stored on the item, so later redraws of this row skip this
        // lookup.
        if (moi.mission == null && moi.missionId == currentMissionId)
            moi.mission = GlobalMissionService.getInstance().getCurrentMission();

        if (moi.mission != null) {
            vh.location.setText(moi.mission.getLocationName());
            String startDate = moi.mission.getStartDate();
            if (startDate != null) {
                // Mission dates are kept as strings, parsed here and formatted for display.
                Date startDateParsed = JsonDateHelper.parseDate(startDate);
                vh.startTime.setText(DateTimeUtils.formatDateTime(viewGroup.getContext(), startDateParsed.getTime(),
                        1));
            } else {
                vh.startTime.setText("--");
            }
            String completedDate = moi.mission.getCompletedDate();
            if (completedDate != null) {
                Date completedDateParsed = JsonDateHelper.parseDate(completedDate);
                vh.completeTime.setText(DateTimeUtils.formatDateTime(viewGroup.getContext(), completedDateParsed.getTime(),
                        1));
                vh.completeTime.setVisibility(View.VISIBLE);
            } else {
                vh.completeTime.setText("--");
                // The completion time row is hidden, not just blanked, when the mission has no
                // completed date.
                vh.completeTime.setVisibility(View.GONE);
            }
            vh.tailNumber.setText(moi.mission.getAirplaneNumber());
        } else {
            // Without a mission every mission field gets a placeholder, so a recycled row shows
            // none of the previous row's values.
            vh.startTime.setText("--");
            vh.completeTime.setText("--");
            vh.completeTime.setVisibility(View.GONE);
            vh.tailNumber.setText("");
            vh.location.setText(viewGroup.getResources().getString(R.string.gate_label_with_dashes));
        }

        String amazonImagesUrl = PreferencesHelper.getAmazonImagesUrl(viewGroup.getContext());
        // Try to load item imageHash
        String imageHash = "";
        // Uses the value of the first property named photoUrl; if none exists, imageHash keeps its
        // initial value.
        for (int k = 0; k < moi.getPropertiesValues().size(); k++) {
            if (moi.getPropertiesValues().get(k).getName().equals("photoUrl")) {
                imageHash = moi.getPropertiesValues().get(k).getValue();
                break;
            }
        }
        // The image URI is built from the configured images base URL and the hash, then loaded
        // through the shared Picasso instance.
        Uri imagePath = BitmapCache.buildBitmapUri(amazonImagesUrl, imageHash);
        BitmapCache.getPicassoInstance(viewGroup.getContext()).load(imagePath).into(vh.itemPicture);

        // Check sections
        if (i == 0 && moi.missionId == currentMissionId) {
            vh.separator.setVisibility(View.VISIBLE);
            vh.separator.setText(R.string.lead_recovery_active_mission_header);
        } else if (i == 0 && moi.missionId != currentMissionId) {
            vh.separator.setVisibility(View.VISIBLE);
            vh.separator.setText(R.string.lead_recovery_previous_missions_header);
        } else if (((MissionOtherItem) getItem(i - 1)).missionId == currentMissionId && moi.missionId != currentMissionId) {
            vh.separator.setVisibility(View.VISIBLE);
            vh.separator.setText(R.string.lead_recovery_previous_missions_header);
        } else {
            vh.separator.setVisibility(View.GONE);
        }

        return v;
    }

    /**
     * Appends without notifying; the caller is responsible for refreshing the list.
     */
    public void add(List<MissionOtherItem> tempItems) {
        this.missionOtherItems.addAll(tempItems);
    }

    /**
     * Linear search by item id; returns null when absent.
     */
    public MissionOtherItem getById(int id) {
        for (int i = 0; i < missionOtherItems.size(); i++) {
            MissionOtherItem item = missionOtherItems.get(i);
            if (item.id == id)
                return item;
        }
        return null;
    }

    /**
     * Caches the row's child views so getView does not look them up again on each bind.
     */
    public class ViewHolder {
        public final TextView itemName;
        public final TextView location;
        public final ImageView itemPicture;
        public final TextView startTime;
        public final TextView completeTime;
        public final TextView tailNumber;
        public final TextView separator;

        public final View root;

        public ViewHolder(View view) {
            itemPicture = (ImageView) view.findViewById(R.id.itemPicture);
            itemName = (TextView) view.findViewById(R.id.itemName);
            location = (TextView) view.findViewById(R.id.itemLocation);
            startTime = (TextView) view.findViewById(R.id.missionStartTime);
            completeTime = (TextView) view.findViewById(R.id.missionCompleteTime);
            tailNumber = (TextView) view.findViewById(R.id.missionTailNumber);
            separator = (TextView) view.findViewById(R.id.itemMissionSeparator);
            root = view;
        }
    }
}
