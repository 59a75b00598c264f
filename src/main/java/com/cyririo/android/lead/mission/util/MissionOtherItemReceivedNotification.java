/*
 * Turns a notification's JSON payload into public fields describing an agent and the item they
 * reported, with accessors used to build user-facing text. The constructor reads the keys in
 * sequence. A JSONException at any key stops reading and is logged, yet the object is still built,
 * with the remaining fields left at null or 0.
 */
package com.cyririo.android.lead.mission.util;

import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.lead.manageteam.model.TeamMemberPositionWithPoints;
import com.cyririo.android.missions.model.MissionOtherItem;
import com.cyririo.android.notification.NotificationConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class MissionOtherItemReceivedNotification {
    public String agentName;
    public int agentPositionIndex;
    public int agentSubposition;
    public String agentPosition;
    public int itemType;
    public int itemCategoryId;
    public String itemCategory;
    public int id;

    /**
     * The id argument is assigned last, so if parsing fails it stays 0 rather than taking the
     * passed value.
     */
    public MissionOtherItemReceivedNotification(JSONObject jsonObject, int id){
        try {
            this.agentName = jsonObject.getString(NotificationConstants.FIRST_NAME);
            // Full name is first and last name joined by one space, e.g. "Ana" and "Ruiz" give
            // "Ana Ruiz".
            this.agentName = this.agentName + " " + jsonObject.getString(NotificationConstants.LAST_NAME);

            this.agentPositionIndex = jsonObject.getInt(NotificationConstants.POSITION);
            // The position label is derived from the numeric index rather than read from the
            // payload.
            this.agentPosition = TeamMemberPositionWithPoints.getPositionName(agentPositionIndex);
            this.agentSubposition = jsonObject.getInt(NotificationConstants.SUB_POSITION);
            // The OTHER_ITEM_ID key supplies the item type, which getItemName later combines with
            // the category id.
            this.itemType = jsonObject.getInt(NotificationConstants.OTHER_ITEM_ID);
            this.itemCategory = jsonObject.getString(NotificationConstants.CATEGORY);
            this.itemCategoryId = jsonObject.getInt(NotificationConstants.CATEGORY_ID);
            this.id = id;
        } catch (JSONException e) {
            CyririoErrorHelper.logException(e);
        }
    }

    public String getAgentName(){
        return this.agentName;
    }

    public String getItemName() {
        // The name is looked up on each call from type and category id, not stored.
        return MissionOtherItem.getItemName(this.itemType, this.itemCategoryId);
    }

    public String getItemCategory(){
        return this.itemCategory;
    }

    @Override
    public String toString() {
        return "MissionOtherItemReceivedNotification{" +
                "agentName='" + agentName + '\'' +
                ", agentPositionIndex=" + agentPositionIndex +
                ", agentSubposition=" + agentSubposition +
                ", agentPosition='" + agentPosition + '\'' +
                ", itemType=" + itemType +
                ", itemCategoryId=" + itemCategoryId +
                ", itemCategory=" + itemCategory +
                ", id=" + id +
                '}';
    }
}
