/*
 * Models one user task as it arrives from the server as JSON, is stored as a row of a local
 * ORMLite table, and is passed between Android components as a Parcel. fromJSONObject fills the
 * fields from a server object and can fold locally held location data, keyed by airplane item id,
 * into the server's locations; mergeLocations does the same from the taskLocations list.
 * readFromParcel and writeToParcel must keep one shared field order. The text status is derived
 * from the start and end dates in several places, and the two start methods work out planned dates
 * from reference points and variances before saving the task through TasksDatabaseAccess.
 */
package com.cyririo.android.missions.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.cyririo.android.jobapps.missions.database.TasksDatabaseAccess;
import com.cyririo.android.offline.TaskLocationsPersister;
import com.cyririo.android.server.ServerErrorCodes;
import com.cyririo.android.server.ServiceObject;
import com.cyririo.android.sync.ISyncError;
import com.cyririo.android.util.DateUtil;
import com.cyririo.android.util.JsonDateHelper;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The table's primary key is id, filled from the JSON key TaskId, while missionTaskId takes the
 * JSON key Id; the two ids come from different keys and are kept apart.
 */
@DatabaseTable
public class UserTask implements ServiceObject, Comparable<UserTask> {

    private static final String DESCRIPTION = "Description";
    private static final String TASK_TYPE_PHOTO = "TaskTypePhoto";
    private static final String STAND_BY_TIME = "StandByTime";
    private static final String USED_TIME = "UsedTime";
    private static final String NAME = "Name";
    private static final String TASK_TYPE_ID = "TaskTypeId";
    private static final String SECTION_ID = "SectionId";
    private static final String ORIENTATION_PATTERN = "OrientationPattern";

    private static final String END_DATE = "EndDate";
    public static final String START_DATE = "StartDate";
    public static final String ALLOTTED_TIME = "AllottedTime";
    private static final String XP = "XP";

    public static final String ID = "Id";
    public static final String EXTRA_TASK = "extraTask";
    public static final String EXTRA_ID = "extraTaskId";
    public static final String TASK_ID = "TaskId";

    private static final String TASK_START_REFERENCE_POINT = "TaskStartReferencePoint";

    private static final String TASK_START_REFERENCE_VARIANCE = "TaskStartReferenceVariance";

    private static final String TASK_END_REFERENCE_POINT = "TaskEndReferencePoint";
    private static final String TASK_END_REFERENCE_VARIANCE = "TaskEndReferenceVariance";

    private static final String TASK_LOCATIONS = "TaskLocations";

    public static final String MISSION_TASK_ID = "MissionTaskId";
    private static final String SECTION_NAME = "SectionName";
    private static final String TASK_TYPE_ICON_URL_BLACK = "TaskTypeIconUrlBlack";

    private static final String TASK_TYPE_ICON_URL_BLUE = "TaskTypeIconUrlBlue";
    private static final String SECURITY_SEARCH_DONE_BY_USER = "SecuritySearchDoneByUserId";
    public static final String USER_ID = "UserId";
    private static final String IS_SECURITY_SEARCH = "IsSecuritySearch";
    private static final String TASK_ORDER = "TaskOrder";
    public static final String PLANNED_START_DATE = "PlannedStartDate";
    public static final String PLANNED_END_DATE = "PlannedEndDate";
    private static final String NORMAL_TIME = "NormalTime";
    /**
     * SERVER_STATUS and TASK_STATUS share the text "Status": the first is the JSON key of the
     * integer serverStatus, the second the column name of the text status field.
     */
    private static final String SERVER_STATUS = "Status";

    public static final String TASK_STATUS = "Status";


    /**
     * SAVED IN DATABASE
     * */
    @DatabaseField(id = true)
    @SerializedName(TASK_ID)
    private int id;

    @DatabaseField(columnName = MISSION_TASK_ID)
    @SerializedName(ID)
    private int missionTaskId;

    @DatabaseField
    @SerializedName(USER_ID)
    private int userId;

    @DatabaseField
    @SerializedName(NAME)
    private String name;

    @DatabaseField
    @SerializedName(XP)
    private int xp;

    @DatabaseField(columnName = ALLOTTED_TIME)
    @SerializedName(ALLOTTED_TIME)
    private int allottedTime;

    /**
     * Filled from the JSON key NormalTime; fromJSONObject stores -1 when that key is absent.
     */
    @SerializedName(NORMAL_TIME)
    @DatabaseField
    private int maximumAllottedTime;

    /**
     * Kept at zero or above: fromJSONObject and getUsedTime both replace a negative value with 0.
     */
    @SerializedName(USED_TIME)
    @DatabaseField
    private int usedTime = 0;

    @SerializedName(STAND_BY_TIME)
    @DatabaseField
    private int standbyTime = 0;

    @SerializedName(START_DATE)
    @DatabaseField(columnName = START_DATE)
    private String startDate;

    @SerializedName(END_DATE)
    @DatabaseField
    private String endDate;

    @SerializedName(TASK_TYPE_PHOTO)
    @DatabaseField
    private String photo;

    /**
     * Has no JSON name and is derived locally. Values set in this class are "Assigned", "Started",
     * "Completed" and "Paused".
     */
    @DatabaseField(columnName = TASK_STATUS)
    private String status = "Assigned";

    /**
     * Stored in one column through the custom TaskLocationsPersister rather than as a separate
     * table.
     */
    @DatabaseField(persisterClass = TaskLocationsPersister.class)
    private ArrayList<PlaneRowLocation> locations;

    @SerializedName(TASK_TYPE_ID)
    @DatabaseField
    private int taskTypeId;

    @SerializedName(SECTION_ID)
    @DatabaseField
    private int sectionId;

    @SerializedName(SECTION_NAME)
    @DatabaseField
    private String sectionName;

    /**
     * Holds a TaskDirection ordinal; for every constant the ordinal equals its value (0 to 5), so
     * either can be stored. Default 0 is Undefined.
     */
    @SerializedName(ORIENTATION_PATTERN)
    @DatabaseField
    private int taskDirection = TaskDirection.Undefined.ordinal();

    /**
     * Set only by pause, as a date string; it has no JSON name, so a server parse leaves it alone.
     */
    @DatabaseField
    private String pauseDate;

    @SerializedName(TASK_TYPE_ICON_URL_BLACK)
    @DatabaseField
    private String iconBlack;

    @SerializedName(TASK_TYPE_ICON_URL_BLUE)
    @DatabaseField
    private String iconBlue;

    /**
     * Has a JSON name but no column, so it exists only on an object filled by Gson; mergeLocations
     * reads it.
     */
    @SerializedName(TASK_LOCATIONS)
    private ArrayList<TaskLocations> taskLocations;

    /**
     * Holds a ServerTaskStatus value; the default is Unknown, which is 0.
     */
    @DatabaseField
    @SerializedName(SERVER_STATUS)
    private int serverStatus = ServerTaskStatus.Unknown.getValue();

    @DatabaseField
    @SerializedName(TASK_ORDER)
    private int taskOrder;

    @DatabaseField(columnName = PLANNED_END_DATE)
    @SerializedName(PLANNED_END_DATE)
    private String plannedEndDate;

    @DatabaseField(columnName = PLANNED_START_DATE)
    @SerializedName(PLANNED_START_DATE)
    private String plannedStartDate;

    /**
     * The reference points are compared with TaskReferencePoint ordinals in
     * setNonSequentialTaskAsStarted; there the start variance is read as minutes.
     */
    @DatabaseField
    @SerializedName(TASK_START_REFERENCE_POINT)
    private int taskStartReferencePoint;

    @DatabaseField
    @SerializedName(TASK_END_REFERENCE_POINT)
    private int taskEndReferencePoint;

    @DatabaseField
    @SerializedName(TASK_END_REFERENCE_VARIANCE)
    private int taskEndReferenceVariance;

    @DatabaseField
    @SerializedName(TASK_START_REFERENCE_VARIANCE)
    private int taskStartReferenceVariance;

    /** We use this status to define whether the task waas accepted otr rejected */
    public static enum ServerTaskStatus{

        /**
         * The numbers are the server's integer codes and match each constant's ordinal.
         */
        Unknown(0), Completed(1), Rejected(2);

        private final int value;

        ServerTaskStatus(int value){
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Maps a server code back to a constant; any other code, such as 7 or -1, falls back to
         * Unknown instead of throwing.
         */
        public static ServerTaskStatus valueOf(int i) {
            switch (i){
                case 0:
                    return Unknown;
                case 1:
                    return Completed;
                case 2:
                    return Rejected;
            }

            return Unknown;
        }
    }

    @DatabaseField
    @SerializedName(DESCRIPTION)
    private String Description;

    @DatabaseField
    @SerializedName(IS_SECURITY_SEARCH)
    private boolean isSecuritySearch;

    @DatabaseField
    @SerializedName(SECURITY_SEARCH_DONE_BY_USER)
    private String securitySearchDoneByUserId;

    /** Task direction **/
    public enum TaskDirection{
        /**
         * Each value equals the constant's ordinal.
         */
        Undefined(0), Down(1), Up(2), LeftUpRightDown(3), LeftDownRightUp(4), NoArrow(5);

        private int value;

        TaskDirection(int val){
            value = val;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * ORMLite needs a no-argument constructor to build rows read from the table.
     */
    public UserTask() {

    }


    public UserTask(JSONObject jObject) throws JSONException {
        this.fromJSONObject(jObject);
    }

    public UserTask (Parcel in) {
        this.readFromParcel(in);
    }

    /**
     * Same as the JSON constructor, but location entries whose AirplaneItemId is a key in
     * mergeData are combined with the stored entry.
     */
    public UserTask(JSONObject jObject, SparseArray<PlaneRowLocation> mergeData) throws JSONException {
        this.fromJSONObject(jObject, mergeData);
    }

    @Override
    public void fromJSONObject(JSONObject jObject) throws JSONException {
        // Parses with no merge data, so every location is built from the server JSON alone.
        fromJSONObject (jObject, null);
    }

    public void fromJSONObject(JSONObject jObject, SparseArray<PlaneRowLocation> mergeData) throws JSONException {
        // getInt, getString and getBoolean throw JSONException when the key is missing or of the
        // wrong type, so TaskId, Id, Name, XP, AllottedTime, UsedTime, StartDate, EndDate,
        // TaskOrder and IsSecuritySearch are required; the opt calls fall back to 0 or "".
        setId(jObject.getInt(TASK_ID));
        missionTaskId = jObject.getInt(ID);
        setName(jObject.getString(NAME));
        setXp(jObject.getInt(XP));

        setAllottedTime(jObject.getInt(ALLOTTED_TIME));

        maximumAllottedTime = jObject.optInt(NORMAL_TIME, -1);

        usedTime = jObject.getInt(USED_TIME);
        if (usedTime < 0){
            usedTime = 0;
        }

        standbyTime = jObject.optInt(STAND_BY_TIME);

        // getString turns a JSON null into the text "null"; fixNull maps that, and an empty
        // string, to a Java null.
        setStartDate(fixNull(jObject.getString(START_DATE)));
        setEndDate(fixNull(jObject.getString(END_DATE)));

        // optString returns "" for a missing key, which fixNull also turns into null.
        setPlannedEndDate(fixNull(jObject.optString(PLANNED_END_DATE)));
        setPlannedStartDate(fixNull(jObject.optString(PLANNED_START_DATE)));

        setTaskStartReferenceVariance(jObject.optInt(TASK_START_REFERENCE_VARIANCE));
        setTaskEndReferenceVariance(jObject.optInt(TASK_END_REFERENCE_VARIANCE));

        setTaskEndReferencePoint(jObject.optInt(TASK_END_REFERENCE_POINT));
        setTaskStartReferencePoint(jObject.optInt(TASK_START_REFERENCE_POINT));

        setUserId(jObject.optInt(USER_ID));
        setTaskTypeId(jObject.optInt(TASK_TYPE_ID));
        // optString gives "" when the key is absent, so the description is empty rather than null.
        setDescription(jObject.optString(DESCRIPTION));

        // The end date is checked last, so a task with both dates ends as "Completed"; with
        // neither, the status keeps its earlier value, "Assigned" on a new object.
        if (getStartDate() != null){
            setStatus("Started");
        }

        if (getEndDate() != null){
            setStatus("Completed");
        }

        // isNull is true both when the key is missing and when it holds JSON null. In those cases,
        // and for an empty array, the task gets an empty location list and section -1 / "--".
        if (!jObject.isNull(TASK_LOCATIONS) && jObject.getJSONArray(TASK_LOCATIONS).length() > 0) {
            JSONArray taskLocationsJson = jObject.getJSONArray(TASK_LOCATIONS);

            // A fresh list replaces any locations held before, so a re-parse drops earlier
            // entries.
            setLocations(new ArrayList<PlaneRowLocation>(taskLocationsJson.length()));
            // Section id and name come from the first location only. The TaskLocations array is
            // not empty here, so getJSONObject(0) has an element to read.
            JSONObject firstLocationJson = taskLocationsJson.getJSONObject(0);
            setSectionId(firstLocationJson.optInt(SECTION_ID));
            setSectionName(firstLocationJson.optString(SECTION_NAME));
            PlaneRowLocation tmp;
            int airplaneItemId;
            for (int i=0; i < taskLocationsJson.length();i++){
                // With merge data each entry must carry AirplaneItemId, or getInt throws.
                if (mergeData != null) {
                    // Save the id used by the merge data.
                    airplaneItemId = taskLocationsJson.getJSONObject(i).getInt("AirplaneItemId");
                    // Add an object created by the server
                    tmp = new PlaneRowLocation(taskLocationsJson.getJSONObject(i));
                    // Get the object we have to merge with the server's object
                    PlaneRowLocation tmpMerge = mergeData.get(airplaneItemId);
                    // Check if there is data to merge
                    if (tmpMerge != null){
                        tmp.mergeData(tmpMerge);
                    }
                }else {
                    tmp = new PlaneRowLocation(taskLocationsJson.getJSONObject(i));
                }

                // Entries are folded by item order: e.g. JSON entries with item orders 1, 2, 1
                // give two list entries, the third merged into the first. The scan does not stop
                // at a match, so every entry with that item order receives the merge.
                boolean contains = false;
                for (int j=0; j < locations.size(); j++){
                    if (locations.get(j).getItemOrder() == tmp.getItemOrder()){
                        locations.get(j).merge(tmp);
                        contains = true;
                    }
                }

                if (!contains) {
                    getLocations().add(tmp);
                }
            }
        }else{
            setLocations(new ArrayList<PlaneRowLocation>());
            setSectionId(-1);
            setSectionName("--");
        }

        // A missing key gives 0, which is TaskDirection.Undefined.
        taskDirection = jObject.optInt(ORIENTATION_PATTERN);

        // A missing key gives 0, which is ServerTaskStatus.Unknown.
        serverStatus = jObject.optInt(SERVER_STATUS, 0);

        photo = jObject.optString(TASK_TYPE_PHOTO);

        iconBlack = jObject.optString(TASK_TYPE_ICON_URL_BLACK);
        iconBlue = jObject.optString(TASK_TYPE_ICON_URL_BLUE);

        taskOrder = jObject.getInt(TASK_ORDER);

        isSecuritySearch = jObject.getBoolean(IS_SECURITY_SEARCH);
        // isNull is true for a missing key and for JSON null, so both store null instead of the
        // text "null".
        securitySearchDoneByUserId = jObject.isNull(SECURITY_SEARCH_DONE_BY_USER) ? null : jObject.getString(SECURITY_SEARCH_DONE_BY_USER);
    }

    /**
     * Maps null, "" and "null" in any letter case (e.g. "NULL") to null; any other string is
     * returned unchanged.
     */
    private String fixNull(String string) {
        if (string == null || string.length() == 0 || string.equalsIgnoreCase("null")){
            string = null;
        }
        return string;
    }


    /**
     * Like the location part of fromJSONObject, but it reads the taskLocations list and adds to
     * the current locations list without resetting it. Both lists must be non-null before the
     * call. Entries with the same item order are merged, as in fromJSONObject.
     */
    public void mergeLocations(SparseArray<PlaneRowLocation> mergeData) {
        PlaneRowLocation tmp;
        int airplaneItemId;
        for (int i=0; i < this.taskLocations.size();i++){
            if (mergeData != null){
                // Save the id used by the merge data.
                airplaneItemId = this.taskLocations.get(i).getAirplaneItemId();
                // Add an object created by the server
                tmp = new PlaneRowLocation(this.taskLocations.get(i));
                // Get the object we have to merge with the server's object
                PlaneRowLocation tmpMerge = mergeData.get(airplaneItemId);
                // Check if there is data to merge
                if (tmpMerge != null){
                    tmp.mergeData(tmpMerge);
                }
            }else {
                tmp = new PlaneRowLocation(this.taskLocations.get(i));
            }

            boolean contains = false;
            for (int j=0; j < locations.size(); j++){
                if (locations.get(j).getItemOrder() == tmp.getItemOrder()){
                    locations.get(j).merge(tmp);
                    contains = true;
                }
            }

            if (!contains) {
                getLocations().add(tmp);
            }
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding or moving a field in one
     * method needs the same change in the other, or every later value is read into the wrong
     * field.
     */
    public void readFromParcel(Parcel in){
        setId(in.readInt());
        missionTaskId = in.readInt();
        setUserId(in.readInt());
        setName(in.readString());
        setXp(in.readInt());
        setAllottedTime(in.readInt());
        usedTime = in.readInt();
        standbyTime = in.readInt();
        setStartDate(in.readString());
        setEndDate(in.readString());
        setPhoto(in.readString());
        setStatus(in.readString());
        setTaskTypeId(in.readInt());
        setSectionId(in.readInt());
        setSectionName(in.readString());
        setTaskDirection(in.readInt());

        // The location count comes first so the loop knows how many parcelables follow.
        int length = in.readInt();

        setLocations(new ArrayList<PlaneRowLocation>(length));

        for (int i=0; i<length; i++) {
            getLocations().add((PlaneRowLocation) in.readParcelable(PlaneRowLocation.class.getClassLoader()));
        }

        setDescription(in.readString());
        serverStatus = in.readInt();
        iconBlack = in.readString();
        iconBlue = in.readString();
        taskOrder = in.readInt();
        securitySearchDoneByUserId = in.readString();
        // Parcel has no boolean read here, so the flag travels as a byte: nonzero means true.
        isSecuritySearch = in.readByte() != 0;

        plannedStartDate = in.readString();
        plannedEndDate = in.readString();

        taskStartReferencePoint = in.readInt();
        taskEndReferencePoint = in.readInt();
        taskEndReferenceVariance = in.readInt();
        taskStartReferenceVariance = in.readInt();
    }

    @Override
    public int describeContents() {
        // The parcel carries no file descriptors, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is the contract that readFromParcel follows.
        dest.writeInt(getId());
        dest.writeInt(missionTaskId);
        dest.writeInt(getUserId());
        dest.writeString(getName());
        dest.writeInt(getXp());
        dest.writeInt(getAllottedTime());
        // getUsedTime clamps a negative value to 0 before it is written.
        dest.writeInt(getUsedTime());
        dest.writeInt(standbyTime);
        dest.writeString(getStartDate());
        dest.writeString(getEndDate());
        dest.writeString(getPhoto());
        // getStatus can promote an "Assigned" status before it is written, so the parcel may carry
        // a newer status than the field held.
        dest.writeString(getStatus());
        dest.writeInt(getTaskTypeId());
        dest.writeInt(getSectionId());
        dest.writeString(getSectionName());
        dest.writeInt(getTaskDirection());

        // Requires a non-null locations list.
        dest.writeInt(getLocations().size());
        for (int i=0; i<getLocations().size(); i++){
            dest.writeParcelable(getLocations().get(i), flags);
        }

        dest.writeString(getDescription());
        dest.writeInt(serverStatus);
        dest.writeString(iconBlack);
        dest.writeString(iconBlue);
        dest.writeInt(taskOrder);
        dest.writeString(securitySearchDoneByUserId);
        dest.writeByte((byte) (isSecuritySearch ? 1 : 0));

        dest.writeString(plannedStartDate);
        dest.writeString(plannedEndDate);

        dest.writeInt(taskStartReferencePoint);
        dest.writeInt(taskEndReferencePoint);
        dest.writeInt(taskEndReferenceVariance);
        dest.writeInt(taskStartReferenceVariance);
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        return null;
    }

    /**
     * Serves both Parcel unmarshalling and the JSON path of ServiceObject.Creator; the JSON path
     * parses without merge data.
     */
    public static final Parcelable.Creator<UserTask> CREATOR = new ServiceObject.Creator<UserTask>() {

        @Override
        public UserTask[] newArray (int size) {
            return new UserTask[size];
        }

        @Override
        public UserTask createFromParcel(Parcel source) {
            return new UserTask(source);
        }

        @Override
        public UserTask createFromJSON(JSONObject source) throws JSONException {
            return new UserTask(source);
        }
    };

    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }

    public int getXp() {
        return xp;
    }
    public void setXp(int xp) {
        this.xp = xp;
    }

    public int getAllottedTime() {
        return allottedTime;
    }
    public void setAllottedTime(int allotedTime) {
        this.allottedTime = allotedTime;
    }

    /**
     * Normalised through fixNull, so an empty or "null" stored value reads as null.
     */
    public String getStartDate() {
        return fixNull(startDate);
    }
    /**
     * null or "null" in any case is stored as null; an empty string is stored as is but the getter
     * still reports null.
     */
    public void setStartDate(String startDate) {
        if (startDate != null && !startDate.equalsIgnoreCase("null")){
            this.startDate = startDate;
        }else{
            this.startDate = null;
        }
    }

    public String getEndDate() {
        return fixNull(endDate);
    }
    /**
     * Stored unchanged; getEndDate normalises the value when it is read.
     */
    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public ArrayList<PlaneRowLocation> getLocations() {
        return locations;
    }

    public void setLocations(ArrayList<PlaneRowLocation> locations) {
        this.locations = locations;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    /**
     * Has a side effect: only an "Assigned" status (any case) is promoted and written back. With
     * both dates set, the first check moves it to "Started", so the second no longer applies and
     * the result is "Started", unlike fromJSONObject, which yields "Completed".
     */
    public String getStatus() {

        if (status.equalsIgnoreCase("Assigned") && getStartDate() != null){
            setStatus("Started");
        }

        if (status.equalsIgnoreCase("Assigned") && getEndDate() != null){
            setStatus("Completed");
        }

        return status;
    }
    public void setStatus(String status) {
        this.status = status;
    }

    public int getUserId() {
        return userId;
    }
    public void setUserId(int userId) {
        this.userId = userId;
    }


    /**
     * Records the moment as a date string in pauseDate and marks the task "Paused"; the start date
     * is left unchanged.
     */
    public void pause (Date date){
        setStatus("Paused");
        pauseDate = JsonDateHelper.parseDate(date);
    }

    /**
     * Sets the status back to "Started" only; pauseDate keeps its value.
     */
    public void resume (Date date){
        setStatus("Started");
    }


    public int getTaskTypeId() {
        return taskTypeId;
    }
    public void setTaskTypeId(int taskTypeId) {
        this.taskTypeId = taskTypeId;
    }


    public int getSectionId() {
        return sectionId;
    }

    public void setSectionId(int sectionId) {
        this.sectionId = sectionId;
    }

    public String getSectionName() {
        return sectionName;
    }

    public void setSectionName(String sectionName) {
        this.sectionName = sectionName;
    }

    public int getTaskDirection() {
        return taskDirection;
    }

    public void setTaskDirection(int taskDirection) {
        this.taskDirection = taskDirection;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public int getMissionTaskId() {
        return missionTaskId;
    }

    /**
     * A negative stored value is reset to 0 and written back before being returned.
     */
    public int getUsedTime() {
        if (usedTime < 0){
            usedTime = 0;
        }
        return usedTime;
    }

    public int getMaximumAllottedTime() {
        return maximumAllottedTime;
    }

    public String getIconBlack() {
        return iconBlack;
    }

    public int getTaskOrder() {
        return taskOrder;
    }

    public int getTaskStartReferencePoint() {
        return taskStartReferencePoint;
    }

    public void setTaskStartReferencePoint(int taskStartReferencePoint) {
        this.taskStartReferencePoint = taskStartReferencePoint;
    }

    public void setTaskEndReferencePoint(int taskEndReferencePoint) {
        this.taskEndReferencePoint = taskEndReferencePoint;
    }

    public int getTaskStartReferenceVariance() {
        return taskStartReferenceVariance;
    }

    public void setTaskStartReferenceVariance(int taskStartReferenceVariance) {
        this.taskStartReferenceVariance = taskStartReferenceVariance;
    }

    public void setTaskEndReferenceVariance(int taskEndReferenceVariance) {
        this.taskEndReferenceVariance = taskEndReferenceVariance;
    }

    /**
     * True only when the date is strictly after the start and, if an end exists, strictly before
     * it; e.g. a date equal to the start gives false. No start date always gives false, and an
     * open task with no end contains every later date.
     */
    public boolean contains(Date dateToCheck){
        if (startDate == null){
            return false;
        }
        Date start = JsonDateHelper.parseDate(startDate);
        if (start.before(dateToCheck)){
            if (endDate == null || JsonDateHelper.parseDate(endDate).after(dateToCheck)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sorts tasks by taskOrder ascending; Integer.compare avoids the overflow a subtraction could
     * hit.
     */
    @Override
    public int compareTo(UserTask another) {
        return Integer.compare(getTaskOrder(), another.getTaskOrder());
    }

    /**
     * Passed means DateUtil.computeDateDifferences, given the planned start and the current time
     * adjusted by JsonDateHelper.adjustDate, returns zero or less; a missing or unparseable
     * planned start gives false.
     */
    public boolean isPlannedStartDatePassed(){
        return getPlannedStartDate() != null && JsonDateHelper.parseDate(getPlannedStartDate()) != null
                && DateUtil.computeDateDifferences(JsonDateHelper.parseDate(getPlannedStartDate()),
                JsonDateHelper.adjustDate(new Date())) <= 0;
    }

    /**
     * Same test for the planned end, but without the parse check used for the start.
     */
    public boolean isPlannedEndDatePassed(){
        return getPlannedEndDate() != null
                && (DateUtil.computeDateDifferences(JsonDateHelper.parseDate(getPlannedEndDate()),
                JsonDateHelper.adjustDate(new Date())) <= 0);
    }

    /**
     * Acts only when no start date is set, a start is given and the status is exactly "Assigned".
     * With MISSION_START, a start S and a variance of 15 minutes give a planned start of S+15min;
     * an end of NONE then gives S plus allottedTime seconds (600 gives S+10min); MISSION_END gives
     * S plus totalDuration seconds.
     */
    public void setNonSequentialTaskAsStarted(String startDate, int totalDuration) {
        if (getStartDate() == null && startDate != null && statusIn("Assigned")){
            /** Planned start: the given start plus the start reference variance */
            long taskStartReferenceVariance = JsonDateHelper.toMillis(startDate)
                    +  DateUtil.toMillisecondsFromMinutes(getTaskStartReferenceVariance());

            // The local named taskStartReferenceVariance holds a timestamp in milliseconds and
            // shadows the field of the same name. For any other start reference point the planned
            // start keeps its earlier value.
            if (taskStartReferencePoint == TaskReferencePoint.MISSION_START.ordinal()){
                setPlannedStartDate(JsonDateHelper.parseDate(taskStartReferenceVariance));
                if (taskEndReferencePoint == TaskReferencePoint.NONE.ordinal()){
                    long duration = DateUtil.toMillisecondsFromSeconds(getAllottedTime());
                    setPlannedEndDate(JsonDateHelper.parseDate(JsonDateHelper.toMillis(startDate) + duration));
                }
            }

            if (taskEndReferencePoint == TaskReferencePoint.MISSION_END.ordinal()){
                long duration = DateUtil.toMillisecondsFromSeconds(totalDuration);
                setPlannedEndDate(JsonDateHelper.parseDate(JsonDateHelper.toMillis(startDate) + duration));
            }

            // If the planned start has passed and is not before S, the task starts at the planned
            // time; if it is before S (e.g. a negative variance), it starts at S. If it is still
            // ahead, no start date is set and the status stays "Assigned".
            if (isPlannedStartDatePassed()
                    && JsonDateHelper.toMillis(getPlannedStartDate()) >= JsonDateHelper.toMillis(startDate)){
                setStartDate(plannedStartDate);
                setStatus("Started");
            }else
            if (JsonDateHelper.toMillis(getPlannedStartDate()) < JsonDateHelper.toMillis(startDate)){
                setStartDate(startDate);
                setStatus("Started");
            }
            // Saved whenever the outer check passes, including when the task did not start, so the
            // computed planned dates are stored.
            TasksDatabaseAccess.getInstance().saveTaskInDb(this);
        }
    }

    /**
     * The start date is always overwritten, even with null. The status becomes "Started" unless it
     * is already Completed, Started, Resumed or Paused with a start date set; e.g. a paused task
     * with a start date stays "Paused" but gets the new start.
     */
    public void setSequentialTaskAsStarted(String startDate){
        if (!statusIn("Completed", "Started", "Resumed", "Paused")|| this.startDate == null){
            setStatus("Started");
        }
        setStartDate(startDate);
        TasksDatabaseAccess.getInstance().saveTaskInDb(this);
    }


    public void setTaskOrder(int taskOrder) {
        this.taskOrder = taskOrder;
    }

    /**
     * This will overwrite all fields of this task with that of the task passed.
     * @param userTask
     */
    public void copyTask(UserTask userTask){
        // The fields are assigned by reference, so the locations and taskLocations lists are
        // shared with the source task; changing one task's list changes the other's.
        this.id = userTask.id;
        this.missionTaskId = userTask.missionTaskId;
        this.userId = userTask.userId;
        this.name = userTask.name;
        this.xp = userTask.xp;
        this.allottedTime = userTask.allottedTime;
        this.maximumAllottedTime = userTask.maximumAllottedTime;
        this.usedTime = userTask.usedTime;
        this.standbyTime = userTask.standbyTime;
        this.startDate = userTask.startDate;
        this.endDate = userTask.endDate;
        this.photo = userTask.photo;
        this.status = userTask.status;
        this.locations = userTask.locations;
        this.taskLocations = userTask.taskLocations;
        this.taskTypeId = userTask.taskTypeId;
        this.sectionId = userTask.sectionId;
        this.sectionName = userTask.sectionName;
        this.taskDirection = userTask.taskDirection;
        this.Description = userTask.Description;
        this.pauseDate = userTask.pauseDate;
        this.serverStatus = userTask.serverStatus;
        this.iconBlack = userTask.iconBlack;
        this.iconBlue = userTask.iconBlue;
        this.taskOrder = userTask.taskOrder;
        this.isSecuritySearch = userTask.isSecuritySearch;
        this.securitySearchDoneByUserId = userTask.securitySearchDoneByUserId;

        this.plannedStartDate = userTask.plannedStartDate;
        this.plannedEndDate = userTask.plannedEndDate;

        this.taskStartReferencePoint = userTask.taskStartReferencePoint;
        this.taskEndReferencePoint = userTask.taskEndReferencePoint;

        this.taskStartReferenceVariance = userTask.taskStartReferenceVariance;
        this.taskEndReferenceVariance = userTask.taskEndReferenceVariance;
    }

    @Override
    public String toString() {
        // Lists scalar fields for logging; the location lists are left out.
        return "UserTask{" +
                "id=" + id +
                ", missionTaskId=" + missionTaskId +
                ", userId=" + userId +
                ", name='" + name + '\'' +
                ", xp=" + xp +
                ", allottedTime=" + allottedTime +
                ", maximumAllottedTime=" + maximumAllottedTime +
                ", usedTime=" + usedTime +
                ", standbyTime=" + standbyTime +
                ", startDate='" + startDate + '\'' +
                ", endDate='" + endDate + '\'' +
                ", photo='" + photo + '\'' +
                ", status='" + status + '\'' +
                ", taskTypeId=" + taskTypeId +
                ", sectionName='" + sectionName + '\'' +
                ", taskDirection=" + taskDirection +
                ", Description='" + Description + '\'' +
                ", pauseDate='" + pauseDate + '\'' +
                ", serverStatus=" + serverStatus +
                ", iconBlack='" + iconBlack + '\'' +
                ", iconBlue='" + iconBlue + '\'' +
                ", taskOrder=" + taskOrder +
                ", isSecuritySearch=" + isSecuritySearch +
                ", securitySearchDoneByUserId='" + securitySearchDoneByUserId + '\'' +
                ", plannedStartDate='" + plannedStartDate + '\'' +
                ", plannedEndDate='" + plannedEndDate + '\'' +
                ", taskStartReferencePoint=" + taskStartReferencePoint +
                ", taskEndReferencePoint=" + taskEndReferencePoint +
                ", taskStartReferenceVariance=" + taskStartReferenceVariance +
                ", taskEndReferenceVariance=" + taskEndReferenceVariance +
                '}';
    }

    /**
     * Both planned-date getters pass through fixNull, so "" and "null" read as null.
     */
    public String getPlannedStartDate() {
        return fixNull(plannedStartDate);
    }

    public void setPlannedStartDate(String plannedStartDate) {
        this.plannedStartDate = plannedStartDate;
    }

    public String getPlannedEndDate() {
        return fixNull(plannedEndDate);
    }

    public void setPlannedEndDate(String plannedEndDate) {
        this.plannedEndDate = plannedEndDate;
    }

    public String getSecuritySearchDoneByUserId() {
        return securitySearchDoneByUserId;
    }

    public void setSecuritySearchDoneByUserId(String securitySearchDoneByUserId) {
        this.securitySearchDoneByUserId = securitySearchDoneByUserId;
    }

    public void setSecuritySearch(boolean securitySearch) {
        isSecuritySearch = securitySearch;
    }

    /**
     * Matches exactly and case-sensitively against getStatus(), which may first promote the
     * status; e.g. statusIn("Assigned") is false for an assigned task that has a start date. No
     * arguments give false.
     */
    public boolean statusIn(String ... statuses){
        for (String status : statuses){
            if (getStatus() != null && status.equals(getStatus())){
                return true;
            }
        }
        return false;
    }

    /**
     * Pairs a server error code with the id of the task it concerns and free-text details for sync
     * reporting.
     */
    public static class SyncError implements ISyncError {

        public ServerErrorCodes.ServerError error;
        public int id;

        public String errorDetails;

        public SyncError(ServerErrorCodes.ServerError error, int taskId, String details){
            this.error = error;
            id = taskId;
            errorDetails = details;
        }

        @Override
        public String toString(){
            // Joins error, task id and details with ", "; error must be non-null.
            return error.toString() + ", " + id + ", "  + errorDetails;
        }

        @Override
        public String getErrorDetails() {
            return errorDetails;
        }
    }
}
