/*
 * Holds one audit read from server JSON: its locations, processes, team mission, creator and
 * outcome settings. It can also be passed between Android components as a Parcel. The JSON
 * constructor fills the fields, falling back to defaults or null for optional keys. writeToParcel
 * and readFromParcel must keep the same field order. The getters for mission type, airplane and
 * airport fall back to the team mission when the audit's own value is null. One static slot holds
 * a single audit that any caller can set or read. updateLocationOutcomes copies output ids from a
 * server reply into the matching location's outcomes.
 */
package com.cyririo.android.auditor.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.google.gson.annotations.SerializedName;
import com.cyririo.android.contacts.model.CompanyUserContact;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.missions.model.AirplaneConfiguration;
import com.cyririo.android.missions.model.AirportLocation;
import com.cyririo.android.missions.model.Mission;
import com.cyririo.android.missions.model.MissionType;

import java.util.ArrayList;
import java.util.EnumSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MissionAudit implements Parcelable
{
    public final static String EXTRA_ID = "com.cyririo.android.auditor.model.missionaudit.id";
    public final static String EXTRA_AUDIT_TYPE = "com.cyririo.android.auditor.model.missionaudit.type";
    public static final String STARTED = "Started";
    public static final String NOT_STARTED = "NotStarted";
    public static final String FLIGHT_ID = "FlightId";
    public static final String NOT_CREATED = "NotCreated";

    /**
     * The Gson annotations map fields to the same JSON keys that the JSONObject constructor reads
     * by hand, so a renamed key must be changed in both places.
     */
    @SerializedName("Id")
    private int id;
    @SerializedName("Type")
    private int type;

    @SerializedName("Airplane")
    private AirplaneConfiguration airplaneConfiguration;
    @SerializedName("AirportLocation")
    private AirportLocation airportLocation;

    @SerializedName("DateStarted")
    private String dateStarted;
    @SerializedName("Status")
    private String status;
    @SerializedName("Locations")
    private ArrayList<Location> locations;
    @SerializedName("Processes")
    private ArrayList<Activity> processes;

    @SerializedName("MoreInfo")
    private String moreInfo;

    @SerializedName("Creator")
    private CompanyUserContact creator;

    public boolean isPhotoRequiredFailedOutcome() {
        return isPhotoRequiredFailedOutcome;
    }

    public void setIsPhotoRequiredFailedOutcome(boolean isPhotoRequiredFailedOutcome) {
        this.isPhotoRequiredFailedOutcome = isPhotoRequiredFailedOutcome;
    }

    /**
     * Parsed with getBoolean, so this key is required and a missing value throws, unlike the
     * comment flag, which uses optBoolean and defaults to false.
     */
    @SerializedName(value = "IsPhotoRequiredFailedOutcome")
    private boolean isPhotoRequiredFailedOutcome;

    @SerializedName("IsCommentRequiredFailedOutcome")
    private boolean isCommentRequiredFailedOutcome;

    /**
     * Static and never written to a Parcel, so it holds at most one audit for the whole process;
     * each setCachedAudit call replaces the previous one, and null clears it.
     */
    private static MissionAudit CACHED_AUDIT;

    @SerializedName("TeamMission")
    private Mission teamMission;

    @SerializedName("AuditCompleteDate")
    private String auditCompletedDate;

    @SerializedName("MissionType")
    private MissionType missionType;

    @SerializedName("IsEditableByCurrentUser")
    private boolean isEditableByCurrentUser;

    /**
     * Stored as a raw code and turned into an enum only in outcomePreselectionMode(); it is an
     * Integer-free int, so an absent key is stored as 0.
     */
    @SerializedName("OutcomePreselectionMode")
    private int outcomePreselectionMode;
    /**
     * Boxed so that a JSON null or missing key can stay null instead of becoming 0, which would
     * read as NONE.
     */
    @SerializedName("DefaultOutcomeValue")
    private Integer defaultOutcomeValue;

    public static MissionAudit getCachedAudit()
    {
        return CACHED_AUDIT;
    }

    public static void setCachedAudit(MissionAudit audit)
    {
        CACHED_AUDIT = audit;
    }

    /**
     * Requires the keys Id, Status, IsPhotoRequiredFailedOutcome and Locations, because get* calls
     * throw JSONException when these are absent. The other keys are optional: opt* calls give 0,
     * false or an empty string, and isNull checks leave the objects null.
     */
    public MissionAudit(JSONObject object) throws JSONException
    {
        super();
        setId(object.getInt("Id"));
        type = object.optInt("Type");
        // TeamMission must be parsed before Airplane, because the airplane override below reads
        // teamMission.
        if (!object.isNull("TeamMission"))
        {
            setTeamMission(new Mission(object.getJSONObject("TeamMission")));
        }
        if (!object.isNull("MissionType"))
        {
            missionType = new MissionType(object.getJSONObject("MissionType"));
        }
        if (!object.isNull("Airplane"))
        {
            // The override only runs when the audit JSON carries its own Airplane; without one the
            // field stays null and getAirplaneConfiguration falls back to the team mission when
            // called.
            airplaneConfiguration = new AirplaneConfiguration(object.getJSONObject("Airplane"));

            // Prefer the team mission's airplane when it carries a tail number
            if (teamMission != null && teamMission.getAirplaneConfiguration() != null && teamMission.getAirplaneConfiguration().getTailNumber() != null) {
                airplaneConfiguration = teamMission.getAirplaneConfiguration();
            }
        }
        if (!object.isNull("AirportLocation")) {
            airportLocation = new AirportLocation(object.getJSONObject("AirportLocation"));
        }
        if (!object.isNull("Creator"))
        {
            creator = new CompanyUserContact(object.getJSONObject("Creator"));
        }

        setStatus(object.getString("Status"));
        this.dateStarted = (object.optString("DateStarted"));
        this.moreInfo = object.optString("MoreInfo");

        isPhotoRequiredFailedOutcome = object.getBoolean("IsPhotoRequiredFailedOutcome");
        isCommentRequiredFailedOutcome = object.optBoolean("IsCommentRequiredFailedOutcome");
        // optJSONArray returns null for a missing key, and parseAuditDictionary then leaves
        // processes null rather than an empty list.
        parseAuditDictionary(object.optJSONArray("Processes"));

        // Locations are added in JSON order; updateLocation and the linear scans below rely on
        // this list being non-null.
        JSONArray jArray = object.getJSONArray("Locations");

        locations = new ArrayList<Location>(jArray.length());
        for (int i = 0; i < jArray.length(); i++)
        {
            locations.add(new Location(jArray.getJSONObject(i)));
        }

        // The isNull guard maps both a missing key and a JSON null to a Java null, so callers can
        // test for completion with == null.
        auditCompletedDate = object.isNull("AuditCompleteDate") ? null : object.getString("AuditCompleteDate");
        isEditableByCurrentUser = object.optBoolean("IsEditableByCurrentUser");

        // Defaults to 0, which AuditOutcomePreselectionMode maps to DefaultInitialValue.
        outcomePreselectionMode = object.optInt("OutcomePreselectionMode", 0);
        // isNull is also true for a missing key, so only a present non-null value is stored. For
        // example, a value of 2 is stored as 2, and defaultOutcomeValue() then returns FAIL.
        defaultOutcomeValue = object.isNull("DefaultOutcomeValue") ? null : object.optInt("DefaultOutcomeValue");
    }

    /**
     * Used by CREATOR; the field order is defined by readFromParcel.
     */
    public MissionAudit(Parcel in)
    {
        super();
        this.readFromParcel(in);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; any change to one must be
     * mirrored in the other or every later field is misread. missionType, airplaneConfiguration
     * and airportLocation are not in the Parcel, so after a round trip they are null and their
     * getters answer from the team mission.
     */
    private void readFromParcel(Parcel in)
    {
        id = in.readInt();
        status = in.readString();
        this.dateStarted = in.readString();
        this.teamMission = in.readParcelable(Mission.class.getClassLoader());
        creator = in.readParcelable(CompanyUserContact.class.getClassLoader());
        locations = new ArrayList<Location>();
        in.readTypedList(locations, Location.CREATOR);
        // readTypedList fills an existing list, so an empty one is installed first and then filled
        // through the getter.
        this.setProcesses(new ArrayList<Activity>());
        in.readTypedList(this.getProcesses(), Activity.CREATOR);
        this.moreInfo = in.readString();
        isPhotoRequiredFailedOutcome = in.readByte() != 0;
        isEditableByCurrentUser = in.readByte() != 0;
        outcomePreselectionMode = in.readInt();
        // readSerializable is used so that a null Integer survives the round trip, which readInt
        // could not represent.
        defaultOutcomeValue = (Integer) in.readSerializable();
        isCommentRequiredFailedOutcome = in.readByte() != 0;
        type = in.readInt();
        auditCompletedDate = in.readString();
    }

    /**
     * Replaces processes with a new list of Activity objects, one per array element, in array
     * order. A null array leaves the field as it was. optJSONObject yields null for an element
     * that is not an object, and that null is passed to the Activity constructor.
     */
    private void parseAuditDictionary(JSONArray dict) throws JSONException
    {
        if (dict != null)
        {
            this.setProcesses(new ArrayList<Activity>());
            for (int i = 0; i < dict.length(); i++)
            {
                JSONObject activityJson = dict.optJSONObject(i);

                Activity activity = new Activity(activityJson);
                this.getProcesses().add(activity);
            }
        }
    }

    /**
     * Builds the request body from Id and MoreInfo only. On JSONException it logs the error and
     * returns whatever was put so far.
     */
    public JSONObject getJSON()
    {
        JSONObject requestObject = null;

        try
        {
            requestObject = new JSONObject();
            requestObject.put("Id", id);
            requestObject.put("MoreInfo", moreInfo);
        }
        catch (JSONException ex)
        {
            CyririoErrorHelper.logException(ex);
        }
        return requestObject;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getStatus()
    {
        return status;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public Mission getTeamMission()
    {
        return teamMission;
    }

    public void setTeamMission(Mission teamMission)
    {
        this.teamMission = teamMission;
    }

    public String getMoreInfo()
    {
        return moreInfo;
    }

    public void setMoreInfo(String moreInfo)
    {
        this.moreInfo = moreInfo;
    }

    public String getAuditCompletedDate()
    {
        return auditCompletedDate;
    }

    public void setAuditCompletedDate(String auditCompletedDate)
    {
        this.auditCompletedDate = auditCompletedDate;
    }

    /**
     * The write order here is the contract with readFromParcel; flags is passed through to the
     * nested Parcelables.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(id);
        dest.writeString(status);
        dest.writeString(this.dateStarted);
        dest.writeParcelable(teamMission, flags);
        dest.writeParcelable(creator, flags);
        dest.writeTypedList(locations);
        dest.writeTypedList(this.getProcesses());
        dest.writeString(moreInfo);
        // Booleans travel as bytes 1 or 0; the reader treats any nonzero byte as true.
        byte isPhotoRequiredFailedOutcome = (byte) (this.isPhotoRequiredFailedOutcome ? 1 : 0);
        dest.writeByte(isPhotoRequiredFailedOutcome);
        dest.writeByte((byte) (this.isEditableByCurrentUser ? 1 : 0));
        dest.writeInt(this.outcomePreselectionMode);
        // Written as Serializable to keep a null Integer distinct from 0.
        dest.writeSerializable(defaultOutcomeValue);
        dest.writeByte((byte) (this.isCommentRequiredFailedOutcome ? 1 : 0));
        dest.writeInt(this.type);
        dest.writeString(this.auditCompletedDate);
    }

    /**
     * Used by Android to rebuild MissionAudit instances and arrays from a Parcel.
     */
    public static Parcelable.Creator<MissionAudit> CREATOR = new Parcelable.Creator<MissionAudit>()
    {
        public MissionAudit createFromParcel(Parcel in)
        {
            return new MissionAudit(in);
        }

        public MissionAudit[] newArray(int size)
        {
            return new MissionAudit[size];
        }
    };

    /**
     * Returns the same list as getLocations, and setAuditOutputDictionary stores into the same
     * field as setLocations.
     */
    public ArrayList<Location> getAuditLocationDictionary()
    {
        return locations;
    }

    public void setAuditOutputDictionary(ArrayList<Location> locations)
    {
        this.locations = locations;
    }

    public boolean isCommentRequiredFailedOutcome()
    {
        return isCommentRequiredFailedOutcome;
    }

    public void setIsCommentRequiredFailedOutcome(boolean isCommentRequiredFailedOutcome)
    {
        this.isCommentRequiredFailedOutcome = isCommentRequiredFailedOutcome;
    }

    public String getDateStarted()
    {
        return dateStarted;
    }

    public void setDateStarted(String dateStarted)
    {
        this.dateStarted = dateStarted;
    }

    public ArrayList<Location> getLocations()
    {
        return locations;
    }

    public void setLocations(ArrayList<Location> locations)
    {
        this.locations = locations;
    }

    /**
     * Replaces the entry in place; an index outside 0..size-1 throws IndexOutOfBoundsException.
     */
    public void updateLocation(int index, Location location) {
        locations.set(index, location);
    }

    public ArrayList<Activity> getProcesses()
    {
        return processes;
    }

    public void setProcesses(ArrayList<Activity> processes)
    {
        this.processes = processes;
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    /**
     * The audit's own value wins. Otherwise the team mission's value is used, and null is returned
     * only when both are absent. The two getters below follow the same order.
     */
    public MissionType getMissionType() {
        if (missionType != null) {
            return missionType;
        } else if (teamMission != null) {
            return teamMission.getMissionType();
        } else {
            return null;
        }
    }

    public CompanyUserContact getCreator() {
        return creator;
    }

    public void setCreator(CompanyUserContact creator) {
        this.creator = creator;
    }

    public void setMissionType(MissionType missionType) {
        this.missionType = missionType;
    }

    public AirplaneConfiguration getAirplaneConfiguration() {
        if (airplaneConfiguration != null) {
            return airplaneConfiguration;
        } else if (teamMission != null) {
            return teamMission.getAirplaneConfiguration();
        } else {
            return null;
        }
    }

    public void setAirplaneConfiguration(AirplaneConfiguration airplaneConfiguration) {
        this.airplaneConfiguration = airplaneConfiguration;
    }

    public AirportLocation getAirportLocation() {
        if (airportLocation != null) {
            return airportLocation;
        } else if (teamMission != null) {
            return teamMission.getAirportLocation();
        } else {
            return null;
        }
    }

    public void setAirportLocation(AirportLocation airportLocation) {
        this.airportLocation = airportLocation;
    }

    /**
     * Locks on this audit while it finds the first location whose airplane location id equals
     * locationId. For each updated entry, it looks up the outcome by its outcome type id and
     * stores the server's audit output id on it. It returns early when there are no updates. An
     * unknown locationId, or an entry whose outcome is not found, is skipped without error.
     */
    public void updateLocationOutcomes(int locationId, AuditWithExpandedLocationsDto auditWithExpandedLocationsDto) {
        synchronized (this) {
            if (auditWithExpandedLocationsDto.getUpdatedLocations() == null ||
                auditWithExpandedLocationsDto.getUpdatedLocations().size() == 0) {
                return;
            }
            Location location = null;
            for (Location tempLocation : locations) {
                if (tempLocation.getAirplaneLocation().getId() == locationId) {
                    location = tempLocation;
                    break;
                }
            }
            if (location != null) {
                for (AuditExpandedLocationEntry locationEntry : auditWithExpandedLocationsDto.getUpdatedLocations()) {
                    // outcomeId and auditOutputId are cast down to int before matching and
                    // storing.
                    AuditOutput outcome = location.getOutcomeByOutcomeTypeId((int)locationEntry.outcomeId);
                    if (outcome != null) {
                        outcome.setId((int)locationEntry.auditOutputId);
                    }
                }
            }
        }
    }

    public boolean isEditableByCurrentUser() {
        return isEditableByCurrentUser;
    }

    /**
     * Maps the stored code through the enum's lookup table; a code with no constant gives null.
     */
    public AuditOutcomePreselectionMode outcomePreselectionMode() {
        return AuditOutcomePreselectionMode.obtainValue(outcomePreselectionMode);
    }

    /**
     * Returns null both when no default was sent and when the code has no OutputValueEnum
     * constant.
     */
    public OutputValueEnum defaultOutcomeValue() {
        return OutputValueEnum.obtainValue(defaultOutcomeValue);
    }

    public void setEditableByCurrentUser(boolean editableByCurrentUser) {
        isEditableByCurrentUser = editableByCurrentUser;
    }


    /**
     * Linear scan that returns the first location whose airplane location id matches, or null when
     * none does.
     */
    public Location getLocation(int locationId) {
        for (Location tempLocation : locations) {
            if (tempLocation.getAirplaneLocation().getId() == locationId) {
                return tempLocation;
            }
        }
        return null;
    }

    /**
     * Nested objects are rendered through their own toString.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("MissionAudit");
        builder.append("{id=").append(id);
        builder.append(", type=").append(type);
        builder.append(", teamMission=").append(teamMission);
        builder.append(", missionType=").append(missionType);
        builder.append(", airplaneConfiguration=").append(airplaneConfiguration);
        builder.append(", airportLocation=").append(airportLocation);
        builder.append(", dateStarted='").append(dateStarted).append('\'');
        builder.append(", status='").append(status).append('\'');
        builder.append(", locations=").append(locations);
        builder.append(", processes=").append(processes);
        builder.append(", moreInfo='").append(moreInfo).append('\'');
        builder.append(", creator=").append(creator);
        builder.append(", isPhotoRequiredFailedOutcome=").append(isPhotoRequiredFailedOutcome);
        builder.append(", isCommentRequiredFailedOutcome=").append(isCommentRequiredFailedOutcome);
        builder.append(", auditCompletedDate='").append(auditCompletedDate).append('\'');
        builder.append(", isEditableByCurrentUser=").append(isEditableByCurrentUser);
        builder.append(", outcomePreselectionMode=").append(outcomePreselectionMode).append('\'');
        builder.append(", defaultOutcomeValue=").append(defaultOutcomeValue);
        builder.append('}');
        return builder.toString();
    }

    /**
     * Pairs each audit kind with an integer code. The static block builds a code-to-constant
     * table; for example, obtainValue(1) returns AirplaneAudit, while obtainValue(5) or a null
     * argument returns null.
     */
    public enum AuditType {
        MissionAudit(0),
        AirplaneAudit(1);

        private static final SparseArray<AuditType> values = new SparseArray<AuditType>();
        static
        {
            for(AuditType type : EnumSet.allOf(AuditType.class)) {
                values.put(type.getValue(), type);
            }
        }

        int value;

        AuditType(int value)
        {
            this.value = value;
        }

        /**
         * Unboxes its argument, so a null would throw NullPointerException; the constants above
         * pass int literals and so use the int constructor.
         */
        AuditType(Integer value)
        {
            this.value = value;
        }

        public Integer getValue()
        {
            return value;
        }


        public static AuditType obtainValue(Integer value)
        {
            if (value == null)
            {
                return null;
            }
            else
            {
                return values.get(value);
            }
        }
    }

    /**
     * Integer codes for how outcomes are preselected, with the same lookup pattern as AuditType.
     * Code 0 is the one the JSON constructor uses when the key is absent.
     */
    public enum AuditOutcomePreselectionMode {
        DefaultInitialValue(0),
        None(1),
        ExactOutcomeInitialValue(2);

        private static final SparseArray<AuditOutcomePreselectionMode> values = new SparseArray<AuditOutcomePreselectionMode>();
        static
        {
            for(AuditOutcomePreselectionMode type : EnumSet.allOf(AuditOutcomePreselectionMode.class)) {
                values.put(type.getValue(), type);
            }
        }

        int value;

        AuditOutcomePreselectionMode(int value)
        {
            this.value = value;
        }

        AuditOutcomePreselectionMode(Integer value)
        {
            this.value = value;
        }

        public Integer getValue()
        {
            return value;
        }


        public static AuditOutcomePreselectionMode obtainValue(Integer value)
        {
            if (value == null)
            {
                return null;
            }
            else
            {
                return values.get(value);
            }
        }
    }
}
