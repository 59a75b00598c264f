/*
 * Models an item reported during a mission: it is stored as an ORMLite row, passed between Android
 * components as a Parcelable or a Bundle, built from server JSON, and turned back into JSON for
 * the report, update, delete and recover operations. Static helpers look up display names through
 * the current mission in GlobalMissionService and prefetch class button images with Picasso. Only
 * teamMemberJson is persisted; the JSON, Parcel and Bundle constructors rebuild teamMember from
 * it, and refreshTeamMember does the same for other instances. uniqueId is sent as the "SyncId" in
 * every outgoing JSON, so errors coming back from the server can be matched to their item.
 */
package com.cyririo.android.missions.model;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.cyririo.android.R;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.lead.manageteam.model.TeamMember;
import com.cyririo.android.missions.service.GlobalMissionService;
import com.cyririo.android.offline.JsonObjectPersister;
import com.cyririo.android.offline.MissionOtherCategoryPersister;
import com.cyririo.android.offline.OtherItemsPropertyValuePersister;
import com.cyririo.android.server.ServerErrorCodes;
import com.cyririo.android.sync.ISyncError;
import com.cyririo.android.util.JsonDateHelper;
import com.cyririo.android.util.KeyValueAsStringDTO;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable
public class MissionOtherItem implements Parcelable {

    private static final String TAG = MissionOtherItem.class.getName();

    public static final String EXTRA_ITEM = "extraMissionItem";

    public static final String ITEM_TYPE_FIELD = "itemType";
    public static final String ITEM_ID_FIELD = "id";
    public static final String ITEM_CATEGORY_FIELD = "type";

    public static final String CACHE_FILE_NAME = "mission_item_types.txt";

    public static final String TEAM_MEMBER_JSON_FIELD = "teamMemberJson";

    /**
     * Set to true only by downloadMissionOtherClassesButtonImages, and nothing here resets it to
     * false.
     */
    private static Boolean itemsLoaded = false;

    /**
     * The prefetch runs only when the service, its current mission and that mission's class list
     * all exist. fetch() warms Picasso's cache without a target view. itemsLoaded becomes true
     * even when the list is empty.
     */
    public static void downloadMissionOtherClassesButtonImages() {
        if (GlobalMissionService.getInstance() != null) {
            if (GlobalMissionService.getInstance().getCurrentMission() != null) {
                if (GlobalMissionService.getInstance().getCurrentMission().getMissionOtherClasses() != null) {
                    Mission mission = GlobalMissionService.getInstance().getCurrentMission();
                    for (int i = 0; i < mission.getMissionOtherClasses().size(); i++) {
                        if (!mission.getMissionOtherClasses().get(i).getButtonImageUrl().isEmpty()) {
                            Picasso.with(CyriRioApplication.getInstance().getApplicationContext())
                                    .load(mission.getMissionOtherClasses().get(i).getButtonImageUrl())
                                    .fetch();
                        }
                    }
                    itemsLoaded = true;
                }
            }
        }
    }

    /**
     * Resolves the type against the current mission's type/category table and falls back to the
     * generic localized item label when no match is found.
     */
    public static String getItemName(int itemType, int category) {
        ItemTypes type = GlobalMissionService.getOtherItemTypeFromCurrentMission(itemType, category);
        if (type != null) {
            return type.getName();
        }
        return CyriRioApplication.getInstance().getApplicationContext().getString(R.string.mission_other_item);
    }

    /**
     * Parcel order is missionId and then itemId; the reading constructor must follow the same
     * order.
     */
    public static class MissionItemPair implements Parcelable {
        public int missionId;
        public int itemId;

        public MissionItemPair(Parcel in) {
            missionId = in.readInt();
            itemId = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(missionId);
            dest.writeInt(itemId);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<MissionItemPair> CREATOR = new Creator<MissionItemPair>() {
            @Override
            public MissionItemPair createFromParcel(Parcel in) {
                return new MissionItemPair(in);
            }

            @Override
            public MissionItemPair[] newArray(int size) {
                return new MissionItemPair[size];
            }
        };

        public MissionItemPair(int missionId, int itemId) {
            this.missionId = missionId;
            this.itemId = itemId;
        }
    }

    public static class PhotoId {
        public int teamMissionId;
        public int itemId;
    }

   @DatabaseField (id = true)
   public int id;

    @DatabaseField
    public int missionId;

    @DatabaseField
    public Boolean isDeleted = false;

    /**
     * Not persisted; it is derived from teamMemberJson and stays null until one of the
     * constructors or refreshTeamMember parses that JSON.
     */
    public TeamMember teamMember;

    /**
     * This is the persisted form of the reporting team member, stored through JsonObjectPersister.
     */
    @DatabaseField(persisterClass = JsonObjectPersister.class)
    private JSONObject teamMemberJson;

    @DatabaseField
    public Boolean isRecovered = false;

    @DatabaseField
    private String reportedDate;

    public Mission mission;

    @DatabaseField
    private boolean hasPhoto;

    @DatabaseField
    private String name;

    @DatabaseField(persisterClass = OtherItemsPropertyValuePersister.class)
    private ArrayList<KeyValueAsStringDTO> propertiesValues;

    @DatabaseField
    public String picture;

    @DatabaseField
    public int category;

    @DatabaseField
    public int itemType;

    @DatabaseField(persisterClass = MissionOtherCategoryPersister.class)
    public MissionOtherCategory categoryObject;

    public String uniqueId;
    public String scannedData;

    public enum Status {
        None,
        Created,
        Reported,
        PictureSubmitted
    }

    /**
     * The numbers match the "Operation" codes written into the outgoing JSON: 1 report, 2 update,
     * 3 delete, 4 recover.
     */
    public enum Action {
        None (0),
        Report (1),
        Update (2),
        Delete (3),
        Recover (4);
        private int value = 0;
        Action(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * This overloads the enum's built-in valueOf(String). Any int outside 1 to 4, including 0,
         * maps to None. For example, valueOf(3) returns Delete and valueOf(7) returns None.
         */
        public static Action valueOf(int value) {
            switch (value) {
                case 1: return Report;
                case 2: return Update;
                case 3: return Delete;
                case 4: return Recover;
            }
            return None;
        }
    }



    public MissionOtherItem() {
        uniqueId = UUID.randomUUID().toString();
    }

    /**
     * Restores only id, itemType and the team member. The categoryObject that getItemBundle stores
     * is not read back, so category, missionId and uniqueId stay at their defaults. On a JSON
     * parse error the error is logged and teamMember stays null.
     */
    public MissionOtherItem(Bundle bundle) {
        this.id = bundle.getInt(ITEM_ID_FIELD);
        this.itemType = bundle.getInt(ITEM_TYPE_FIELD);

        try {
            this.teamMemberJson = new JSONObject(bundle.getString(TEAM_MEMBER_JSON_FIELD));
            this.teamMember = new TeamMember(this.teamMemberJson);
        } catch (JSONException e) {
            CyririoErrorHelper.logException(e);
        }
    }

    /**
     * teamMemberJson must be non-null here, because it is written with toString().
     */
    public Bundle getItemBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt(ITEM_ID_FIELD, this.id);
        bundle.putInt(ITEM_TYPE_FIELD, this.itemType);
        bundle.putParcelable(ITEM_CATEGORY_FIELD, this.categoryObject);
        bundle.putString(TEAM_MEMBER_JSON_FIELD, this.teamMemberJson.toString());

        return bundle;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so any field added or reordered
     * must be changed in both places.
     */
    public MissionOtherItem(Parcel in) {
        this.id = in.readInt();
        this.missionId = in.readInt();
        this.uniqueId = in.readString();
        this.category = in.readInt();

        categoryObject = (MissionOtherCategory) in.readValue(MissionOtherCategory.class.getClassLoader());

        this.itemType = in.readInt();
        byte isDeletedVal = in.readByte();
        // Three states are kept: the byte 0x02 restores null, 0x00 restores false, and any other
        // byte restores true.
        isDeleted = isDeletedVal == 0x02 ? null : isDeletedVal != 0x00;
        byte isRecoveredVal = in.readByte();
        isRecovered = isRecoveredVal == 0x02 ? null : isRecoveredVal != 0x00;
        this.reportedDate = in.readString();
        this.scannedData = in.readString();
        // A null string means no team member was written. A parse failure is logged and leaves
        // teamMember unset.
        String teamMemberString = in.readString();
        if (teamMemberString != null) {
            try {
                this.teamMemberJson = new JSONObject(teamMemberString);
                this.teamMember = new TeamMember(this.teamMemberJson);
            } catch (JSONException e) {
                CyririoErrorHelper.logException(e);
            }
        }
        hasPhoto = in.readByte() != 0x00;
        name = in.readString();
        // A presence byte comes before the list, so that a null list and an empty list stay
        // distinct.
        if (in.readByte() == 0x01) {
            propertiesValues = new ArrayList<KeyValueAsStringDTO>();
            in.readList(propertiesValues, KeyValueAsStringDTO.class.getClassLoader());
        } else {
            propertiesValues = null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(missionId);
        dest.writeString(uniqueId);
        dest.writeInt(category);

        // writeValue records the value's type so that readValue can rebuild the category with the
        // given class loader. A null category round-trips as null.
        dest.writeValue(categoryObject);

        dest.writeInt(itemType);
        // Boolean objects can be null, so 0x02 encodes null next to 0x01 for true and 0x00 for
        // false.
        if (isDeleted == null) {
            dest.writeByte((byte) (0x02));
        } else {
            dest.writeByte((byte) (isDeleted ? 0x01 : 0x00));
        }
        if (isRecovered == null) {
            dest.writeByte((byte) (0x02));
        } else {
            dest.writeByte((byte) (isRecovered ? 0x01 : 0x00));
        }
        dest.writeString(reportedDate);

        dest.writeString(scannedData);

        // always write the slot so the reader stays aligned
        if(teamMemberJson!=null)
            dest.writeString(teamMemberJson.toString());
        else
            dest.writeString(null);

        // This byte and everything after it must stay after the team member string slot, or the
        // reader goes out of step.
        dest.writeByte((byte) (hasPhoto ? 0x01 : 0x00));
        dest.writeString(name);
        if (propertiesValues == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(propertiesValues);
        }
    }

    @SuppressWarnings("unused")
    public static final Creator<MissionOtherItem> CREATOR = new Creator<MissionOtherItem>() {
        @Override
        public MissionOtherItem createFromParcel(Parcel in) {
            return new MissionOtherItem(in);
        }

        @Override
        public MissionOtherItem[] newArray(int size) {
            return new MissionOtherItem[size];
        }
    };


    public String getReportedDate() {
        return reportedDate;
    }

    public void setReportedDate(String reportedDate) {
        this.reportedDate = reportedDate;
    }

    public static Boolean getItemsLoaded() {
        return itemsLoaded;
    }

    /**
     * Looks the class up by its code in the current mission and returns default_string when no
     * class has that code.
     */
    public static String getItemCategoryName(Context context, String categoryCode, String default_string) {
        MissionOtherClass missionOtherClass = GlobalMissionService.getInstance().getMissionOtherClassByCode(categoryCode);
        if (missionOtherClass != null) {
            return missionOtherClass.getName();
        }
        return default_string;
    }

    /**
     * "Category", "IsDeleted", "IsRecovered" and "Properties" are required, and getX throws
     * JSONException when any of them is missing. "Id", "ItemType", "HasPhoto" and "Name" fall back
     * to 0, false and "". missionId is not set from JSON and stays 0.
     */
    public MissionOtherItem(JSONObject jsonObject) throws JSONException {
        this.id = jsonObject.optInt("Id");
        this.uniqueId = UUID.randomUUID().toString();
        this.categoryObject = new MissionOtherCategory(jsonObject.getJSONObject("Category"));
        // category is always copied from the parsed category object, so the two fields agree for
        // items built from JSON.
        this.category = this.categoryObject.getId();
        this.itemType = jsonObject.optInt("ItemType");
        this.isDeleted = jsonObject.getBoolean("IsDeleted");
        this.isRecovered = jsonObject.getBoolean("IsRecovered");
        // isNull is true both for an absent key and for a JSON null, and either case leaves
        // teamMember and teamMemberJson null.
        if (!jsonObject.isNull("ReportedMember")) {

            this.teamMemberJson = jsonObject.getJSONObject("ReportedMember");
            this.teamMember = new TeamMember(teamMemberJson);
        }
        this.hasPhoto = jsonObject.optBoolean("HasPhoto");
        this.name = jsonObject.optString("Name");

        this.propertiesValues = new ArrayList<KeyValueAsStringDTO>(jsonObject.getJSONArray("Properties").length());

        for (int i = 0; i < jsonObject.getJSONArray("Properties").length(); i++) {
            KeyValueAsStringDTO property = new KeyValueAsStringDTO(jsonObject.getJSONArray("Properties").getJSONObject(i));
            propertiesValues.add(property);
        }
    }

    /**
     * Builds the payload for a new report (Operation 1). JSONExceptions thrown inside are logged
     * and swallowed, so a partly filled object can be returned. putOpt skips null values, so
     * "ReportedDate" is omitted when the date helpers return null. A null propertiesValues is sent
     * as an empty array.
     */
    public JSONObject getSubmitJson() throws JSONException {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("TeamMissionId", missionId);
            jsonObject.putOpt("ItemType", itemType);
            JSONArray propertyValuesArray = new JSONArray();

            if (propertiesValues != null) {
                for (KeyValueAsStringDTO dto : propertiesValues) {
                    propertyValuesArray.put(dto.getJson());
                }
            }
            jsonObject.putOpt("HasPhoto", isHasPhoto());

            jsonObject.putOpt("PropertyValues", propertyValuesArray);
            jsonObject.putOpt("ReportedDate", JsonDateHelper.parseDateToGMT(JsonDateHelper.parseDate(reportedDate)));
            jsonObject.putOpt("Operation", MissionOtherItem.Action.Report.getValue());
            jsonObject.putOpt("SyncId", uniqueId);
            // "ScannedData" is included only when a scan produced non-empty text.
            if (scannedData != null && scannedData.length() > 0) {
                jsonObject.putOpt("ScannedData", scannedData);
            }

        } catch (JSONException e) {
            Log.e(MissionOtherItem.class.getName(), "and the items " + e.getMessage());
        }
        return jsonObject;
    }

    /**
     * Recovery needs only the server id, the operation code 4 and the sync id.
     */
    public JSONObject getRecoverJson() throws JSONException{
        JSONObject jsonObject = new JSONObject();
        jsonObject.putOpt("EntityId",id );
        jsonObject.putOpt("Operation", MissionOtherItem.Action.Recover.getValue());
        jsonObject.putOpt("SyncId", uniqueId);
        return jsonObject;
    }

    /**
     * Builds the update payload (Operation 2). Unlike getSubmitJson, this method expects
     * propertiesValues to be non-null.
     */
    public JSONObject getEditJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.putOpt("EntityId", id);
        jsonObject.putOpt("ItemType", itemType);
        jsonObject.putOpt("TeamMissionId", missionId);
        jsonObject.putOpt("Operation", MissionOtherItem.Action.Update.getValue());
        jsonObject.putOpt("SyncId", uniqueId);

        JSONArray propertyValuesArray = new JSONArray();
        for (int i = 0; i < getPropertiesValues().size(); i++) {
            propertyValuesArray.put(getPropertiesValues().get(i).getJson());
        }

        jsonObject.putOpt("PropertyValues", propertyValuesArray);

        return jsonObject;
    }

    /**
     * Deletion sends only the server id, the operation code 3 and the sync id.
     */
    public JSONObject getDeleteJson() throws JSONException{
        JSONObject jsonObject = new JSONObject();
        jsonObject.putOpt("EntityId", id);
        jsonObject.putOpt("Operation", MissionOtherItem.Action.Delete.getValue());
        jsonObject.putOpt("SyncId",uniqueId);
        return jsonObject;
    }


    /**
     * Takes a snapshot of an item for display or notification. The item's teamMember must already
     * be set, because its id and names are read.
     */
    public static class ReportedEvent {
        private int id;
        private int missionId;
        private int categoryId;
        private int agentId;
        private String agentName;
        private String itemCategory;
        private String itemName;

        public ReportedEvent(Context context, MissionOtherItem item) {
            this.id = item.id;
            this.missionId = item.missionId;
            this.categoryId = item.category;
            this.agentId = item.teamMember.getId();
            this.agentName = item.teamMember.getFirstName() + " " + item.teamMember.getLastName();
            MissionOtherClass missionOtherClass = GlobalMissionService.getInstance().getMissionOtherClassById(this.categoryId);
            // The category name is looked up by numeric id and becomes "" when the current mission
            // has no matching class.
            itemCategory = (missionOtherClass != null) ? missionOtherClass.getName() : "";
            itemName = MissionOtherItem.getItemName(item.itemType, item.category);
        }

        public int getId() {
            return id;
        }

        public int getCategoryId() {
            return categoryId;
        }

        public int getMissionId() {
            return missionId;
        }

        public void setMissionId(int missionId) {
            this.missionId = missionId;
        }

        public int getAgentId() {
            return agentId;
        }

        public String getAgentName() {
            return agentName;
        }

        public String getItemCategory() {
            return itemCategory;
        }

        public String getItemName() {
            return itemName;
        }
    }

    /**
     * Uses the external cache when external storage is mounted and the internal cache otherwise.
     * The method makes sure the "missionOther" subfolder exists, and mkdir does nothing if it
     * already does. It returns the path without creating the file; for example, the id "abc" gives
     * <cache>/missionOther/abc.png.
     */
    public static File getPhoto(Context context, String missionItemUniqueId) {
        File root = android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED) ? context.getExternalCacheDir() : context.getCacheDir();
        File myDir = new File(root, "missionOther");
        myDir.mkdir();
        File photo = FileUtils.getFile(myDir, missionItemUniqueId + ".png");
        return photo;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String content) {
        this.picture = content;
    }

    /**
     * Re-parses teamMember from the persisted JSON. It is needed for instances whose teamMember
     * was never built, such as rows loaded through ORMLite.
     */
    public void refreshTeamMember() throws JSONException {
        this.teamMember = new TeamMember(this.teamMemberJson);
    }

    public boolean isHasPhoto() {
        return hasPhoto;
    }

    public void setHasPhoto(boolean hasPhoto) {
        this.hasPhoto = hasPhoto;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    public ArrayList<KeyValueAsStringDTO> getPropertiesValues() {
        return propertiesValues;
    }

    public void setPropertiesValues(ArrayList<KeyValueAsStringDTO> propertiesValues) {
        this.propertiesValues = propertiesValues;
    }

    /**
     * The constructor never sets errorDetails, so getErrorDetails returns null unless a caller
     * assigns the field.
     */
    public static class SyncError implements ISyncError {
        public ServerErrorCodes.ServerError error;
        public String uniqueId;
        public String errorDetails;

        public SyncError(ServerErrorCodes.ServerError error, String uniqueId) {
            this.error = error;
            this.uniqueId = uniqueId;
        }

        @Override
        public String getErrorDetails() {
            return this.errorDetails;
        }
    }
    public String getScannedData() {
        return scannedData;
    }

    public void setScannedData(String scannedData) {
        this.scannedData = scannedData;
    }

    /**
     * The output leaves out id, missionId, reportedDate, scannedData and categoryObject.
     */
    @Override
    public String toString() {
        return "MissionOtherItem{" +
                "name='" + name + '\'' +
                ", propertiesValues=" + propertiesValues +
                ", hasPhoto=" + hasPhoto +
                ", teamMemberJson=" + teamMemberJson +
                ", isRecovered=" + isRecovered +
                ", teamMember=" + teamMember +
                ", category=" + category +
                ", uniqueId='" + uniqueId + '\'' +
                ", itemType=" + itemType +
                ", picture='" + picture + '\'' +
                ", isDeleted=" + isDeleted +
                '}';
    }
}
