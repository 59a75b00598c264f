/*
 * Models one mission given to a team, with its flight, aircraft configuration, location, team
 * members and tasks. It also keeps the mission's run state: a status string, its start, pause,
 * resume and completion dates, and an alternating list of pause and resume events. Data arrives
 * three ways: hand-parsed org.json in fromJson and fromFullJson, the Gson deserialize method, and
 * a Parcel whose read order mirrors writeToParcel; ORMLite stores the annotated fields, using
 * persister classes for nested objects. pause and resume add to the event history and act on
 * members' tasks, and the elapsed, remaining and standby methods read that history and the status
 * to choose the moment that counts as now.
 */
package com.cyririo.android.missions.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.jobapps.missions.database.TasksDatabaseAccess;
import com.cyririo.android.lead.manageteam.model.TeamMissionMember;
import com.cyririo.android.missions.model.question.MissionAnswer;
import com.cyririo.android.missions.model.question.MissionQuestion;
import com.cyririo.android.missions.model.question.MissionQuestionAnswerType;
import com.cyririo.android.missions.service.GlobalMissionService;
import com.cyririo.android.missions.view.BarcodeActivity;
import com.cyririo.android.offline.AirplaneConfigurationPersister;
import com.cyririo.android.offline.AirportLocationPersister;
import com.cyririo.android.offline.FlightPersister;
import com.cyririo.android.offline.JsonArrayPersister;
import com.cyririo.android.offline.MissionOtherClassPersister;
import com.cyririo.android.offline.MissionTypePersister;
import com.cyririo.android.offline.MissionVariantPersister;
import com.cyririo.android.offline.PausesListPersister;
import com.cyririo.android.offline.UserContactPersister;
import com.cyririo.android.resources.model.Airline;
import com.cyririo.android.util.DateUtil;
import com.cyririo.android.util.JsonDateHelper;
import com.cyririo.android.util.Log;
import com.cyririo.android.util.PreferencesHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance is one ORMLite row keyed by id, travels between Android components as a
 * Parcelable, and also acts as its own Gson deserializer through deserialize, which builds a fresh
 * Mission rather than filling this one.
 */
@DatabaseTable
public class Mission implements Parcelable, Cloneable,
        JsonDeserializer<Mission> {

    public static final String EXTRA_ID = "extraTeamMissionId";
    public static final String EXTRA_DATE = "extraDate";
    public static final String EXTRA_CLEANING = "extraCleaning";
    public static final String EXTRA_ARRIVE_SOURCE = "extraMissionArriveSource";
    /**
     * Unlike the other keys, this one is prefixed with the fully qualified class name.
     */
    public static final String EXTRA_SCAN_SOURCE = Mission.class.getName() + "extraStartScanSource";
    public static final String EXTRA_CLEANING_REASON = "extraCleaningReason";
    public static final String EXTRA_PAUSE_SYNC_ID = "extraPauseSyncId";

    public static final String ALL_TRAY_TABLES_CLEANED = "AllTrayTablesCleaned";
    public static final String ALL_COACH_TRAY_TABLES_CLEANED = "TrayTablesCleaned";
    public static final String DOWNLOAD_STATUS_JSON_FIELD = "HaveActualData";
    /**
     * Serves as the ORMLite column name, the Gson field name and the org.json key read in
     * fromJson, so the three spellings stay identical.
     */
    private static final String SHOULD_PAUSE_DURATION_ADJUST_TASK_PLANNED_DATES = "ShouldPauseDurationAdjustTaskPlannedDates";
    /**
     * Used as the Gson name and as the org.json key in fromJson; optBoolean there yields false
     * when the key is absent or not a boolean.
     */
    private static final String ALLOW_COMPLETE_TASK_NON_SEQUENTIAL = "AllowCompleteTaskNonsequential";
    private static final String TAG = Mission.class.getName();

    /**
     * Rebuilds a mission through the Parcel constructor, so the field order read in readFromParcel
     * must match the order written in writeToParcel exactly.
     */
    public static final Parcelable.Creator<Mission> CREATOR = new Creator<Mission>() {

        public Mission[] newArray(int size) {
            return new Mission[size];
        }

        public Mission createFromParcel(Parcel source) {
            return new Mission(source);
        }
    };

    /**
     * When true, getElapsedTime and getTaskElapsedTime subtract paused time, and resume pushes
     * each resumed task's planned end date later by the latest pause.
     */
    @DatabaseField(columnName = SHOULD_PAUSE_DURATION_ADJUST_TASK_PLANNED_DATES)
    @SerializedName(SHOULD_PAUSE_DURATION_ADJUST_TASK_PLANNED_DATES)
    private boolean shouldPauseDurationAdjustTaskPlannedDates;

    /**
     * Stored in the database and copied by the copy constructor and set, but not written to the
     * parcel, so a parcelled mission comes back with false here.
     */
    @DatabaseField
    private boolean needsAdditionalCleaning = false;
    @DatabaseField
    private String additionalNote = null;

    /**
     * Chooses how fromFullJson starts members' tasks and how getTaskRemainingTime computes: false
     * keeps strict task order, true lets every task run on its own schedule.
     */
    @SerializedName(ALLOW_COMPLETE_TASK_NON_SEQUENTIAL)
    @DatabaseField
    private boolean allowCompleteTaskNonSequential;

    /**
     * The isFirstStart and setFirstStart accessors go to PreferencesHelper instead of this field;
     * here the field is copied, stored and printed.
     */
    @DatabaseField
    private boolean firstStart = true;
    @DatabaseField
    private boolean assignedToMe = false;

    /**
     * Filled only by Gson from the AirplaneTailNumber key; fixupOnServerResponseAssign prefers it
     * over the flight's tail number when it builds a configuration.
     */
    @SerializedName("AirplaneTailNumber")
    private AirplaneTailNumber airplaneTailNumber;

    /**
     * Starts as an empty list; fromJson replaces it only when LocationDeviceDto is present and
     * non-null, since org.json isNull is true for a missing key as well.
     */
    @SerializedName("LocationDeviceDto")
    private List<LocationDevice> locationDevices = new ArrayList<>();

    /**
     * Keeps its empty default unless fromJson finds a non-null QuestionAnswerTypes array;
     * getAnswerTypeById searches this list.
     */
    @SerializedName("QuestionAnswerTypes")
    private ArrayList<MissionQuestionAnswerType> questionAnswerTypes = new ArrayList<>();

    /**
     * Searched by howManyBlanketQuestions and getMissionQuestionByCode, both of which call getCode
     * on every entry, so entries need a non-null code.
     */
    @SerializedName("Questions")
    private ArrayList<MissionQuestion> questions = new ArrayList<>();

    /**
     * Not read from JSON, not stored and not parcelled; it is filled through setAnswers or
     * addQuestionAnswer.
     */
    private ArrayList<MissionAnswer> answers = new ArrayList<>();

    /**
     * Whether input from the user interface is currently disabled.
     */
    private boolean userInputDisabled;

    /**
     * Maps the integer taskViewMode field to a mode; codes 1 and 2 are the only ones, so
     * obtainValue(0), which is what a missing TaskViewMode key gives through optInt, returns null.
     */
    public enum TaskViewMode {
        WORK_OBJECT_MAP(1),
        TASK_DESCRIPTION(2);

        /**
         * Filled once by the static block after all constants exist, keyed by each constant's
         * code.
         */
        private static final SparseArray<TaskViewMode> values = new SparseArray<TaskViewMode>();
        private int code;

        static {
            for (TaskViewMode value : EnumSet.allOf(TaskViewMode.class))
                values.put(value.getCode(), value);
        }

        public static TaskViewMode obtainValue(int key) {
            return values.get(key);
        }

        public static SparseArray<TaskViewMode> getValues() {
            return values;
        }

        TaskViewMode(int value) {
            this.code = value;
        }

        public int getCode() {
            return code;
        }

        /**
         * The lookup table keeps the code it was filled with at class load, so changing a code
         * here does not move its entry in values.
         */
        public void setCode(int code) {
            this.code = code;
        }

    }

    /**
     * Numeric lifecycle codes; in this class only Paused (41) and Resumed (40) are used, as the
     * status values of new PauseEvent entries. The mission's own status field is a string compared
     * against MissionStatus constants.
     */
    public enum Status {
        Placeholder(0),
        Assigned(8),
        Accepted(16),
        Arrived(24),
        Started(32),
        Resumed(40),
        Paused(41),
        Completed(64),
        AuditInvalidated(101),
        Audited(128),
        Deleted(196);


        Status(int value) {
            this.value = value;
        }

        private final int value;

        public int getValue() {
            return value;
        }
    }

    /**
     * Wraps the integer membershipStatus field; getMembershipStatus turns the stored int back into
     * a constant through obtainValue.
     */
    public enum MembershipStatus {
        None(0),
        Joined(1),
        Left(2);

        private static final SparseArray<MembershipStatus> values = new SparseArray<>();

        static {
            for (MembershipStatus value : EnumSet.allOf(MembershipStatus.class))
                values.put(value.getValue(), value);
        }

        MembershipStatus(Integer value) {
            this.value = value;
        }

        public Integer getValue() {
            return value;
        }

        /**
         * A null input and any value other than 0, 1 or 2 both give null, so callers of
         * getMembershipStatus must handle null.
         */
        public static MembershipStatus obtainValue(Integer value) {
            if (value == null) {
                return null;
            }
            return values.get(value);
        }

        private int value;
    }

    /**
     * Primary key of the ORMLite table and the key JSON and parcel readers fill first.
     */
    @SerializedName("Id")
    @DatabaseField(id = true)
    private int id;

    @SerializedName("Name")
    @DatabaseField
    private String name;

    @SerializedName("AllottedTime")
    @DatabaseField
    private int allottedTime;  // in seconds = allottedTime/60 minutes

    /**
     * Read from TimeUsed and parcelled, but none of the time calculations here use it; elapsed
     * time is derived from dates.
     */
    @SerializedName("TimeUsed")
    @DatabaseField
    private int usedTime;

    @SerializedName("MissionId")
    @DatabaseField
    private int missionId;

    /**
     * Raw status string; the text "null" means no status, and "Resumed" is turned into the started
     * value by fromJson, setStatus and getStatus, so running missions look alike whether fresh or
     * resumed.
     */
    @SerializedName("Status")
    @DatabaseField
    private String status;

    @SerializedName("CreatedDate")
    @DatabaseField
    private String createdDate;

    @SerializedName("AssignedDate")
    @DatabaseField
    private String assignedDate;

    /**
     * fromJson copies this from the flight, but getArrivalDate returns the flight's arrival date,
     * not this field.
     */
    @DatabaseField
    private String arrivalDate;

    @DatabaseField
    private String departureDate;

    @SerializedName("FinishCleaningDate")
    @DatabaseField
    private String finishCleaningDate;

    @SerializedName("StartDate")
    @DatabaseField
    private String startDate;

    @SerializedName("PausedDate")
    @DatabaseField
    private String pausedDate;

    @SerializedName("ResumedDate")
    @DatabaseField
    private String resumedDate;

    @SerializedName("CompletedDate")
    @DatabaseField
    private String completedDate;

    @DatabaseField
    private Boolean isFresh;

    @DatabaseField
    private boolean isFlight;

    /**
     * Not a database column; fromJson and fromFullJson never set it, so it is filled by Gson, the
     * parcel, setTasks, the copy constructor or set.
     */
    @SerializedName("Tasks")
    private ArrayList<UserTask> tasks;

    @SerializedName("MissionType")
    @DatabaseField(persisterClass = MissionTypePersister.class)
    private MissionType missionType;

    /**
     * Read from TeamMissionType by Gson and by fromJson when that key is non-null.
     */
    @SerializedName("TeamMissionType")
    private MissionType defaultMissionType;

    /**
     * Never read from JSON as is; fromJson, deserialize and fixupOnServerResponseAssign build it
     * from the airline and a tail number taken from the mission or its flight.
     */
    @DatabaseField(persisterClass = AirplaneConfigurationPersister.class)
    private AirplaneConfiguration airplaneConfiguration;

    @SerializedName("AirportLocation")
    @DatabaseField(persisterClass = AirportLocationPersister.class)
    private AirportLocation airportLocation;

    @SerializedName("Flight")
    @DatabaseField(persisterClass = FlightPersister.class)
    private Flight flight;

    @SerializedName("Lead")
    @DatabaseField(persisterClass = UserContactPersister.class)
    private UserContact lead;

    @SerializedName("Variant")
    @DatabaseField(persisterClass = MissionVariantPersister.class)
    private MissionVariant variant;

    @SerializedName("AllTasksCompleted")
    @DatabaseField
    private boolean allTasksComplete = false;

    /**
     * Raw integer behind MembershipStatus; fromJson and fromFullJson read it with optInt, so a
     * missing key stores 0, which maps to None.
     */
    @DatabaseField
    private int membershipStatus;

    /**
     * Ids of the merged members of the mission instance.
     */
    @DatabaseField(persisterClass = JsonArrayPersister.class)
    private JSONArray teamMemberIds;
    /**
     * Keyed by member id and not stored in the database, so it exists only after fromFullJson,
     * deserialize, setTeamMembers or a copy.
     */
    private HashMap<Integer, TeamMissionMember> teamMembers;

    /**
     * Kept in time order as pause, resume, pause, resume; the standby sums pair entries at
     * positions 0 and 1, 2 and 3, and so on, and a trailing unmatched pause marks a mission still
     * paused.
     */
    @SerializedName("PausesHistory")
    @DatabaseField(persisterClass = PausesListPersister.class)
    private ArrayList<PauseEvent> pauseEvents;
    /**
     * Identifier of the latest pause or resume event, taken lazily from pauseEvents by
     * getPauseResumeSyncId, updatePauseResumeSyncId and setPausedEvents.
     */
    @DatabaseField
    private String syncId;

    @SerializedName("TailScanRequiredOnStart")
    @DatabaseField
    private boolean tailScanRequiredOnStart;

    @SerializedName("TailScanRequiredOnComplete")
    @DatabaseField
    private boolean tailScanRequiredOnComplete;

    @SerializedName("TailScannedOnStart")
    @DatabaseField
    private int tailScannedOnStart;

    @SerializedName("TailScannedOnComplete")
    @DatabaseField
    private int tailScannedOnComplete;

    /**
     * Server-side standby total in seconds; getStandbyTime falls back to it, converted to
     * milliseconds, only when there is no pause history.
     */
    @SerializedName("StandByTime")
    @DatabaseField
    private int standbyTime;

    /**
     * Nullable: fromJson stores null when the key is missing or JSON null, and the copy
     * constructor and set keep that null.
     */
    @SerializedName("HomeBaseDepartureOffset")
    @DatabaseField
    private Integer homeBaseDepartureOffset;

    /**
     * Nullable Boolean, so "not answered" (null) differs from false; neither JSON reader fills it.
     */
    @DatabaseField
    private Boolean allTrayTablesCleaned;

    @DatabaseField
    private Boolean allCoachTrayTablesCleaned;

    @SerializedName("JobId")
    @DatabaseField
    private int jobId;

    /**
     * fromJson uses 1 when the key is absent; the value picks which flight location becomes the
     * airport location.
     */
    @SerializedName("ScheduleReference")
    @DatabaseField
    private int scheduleReference;

    /**
     * Raw code for TaskViewMode; 0 after a missing key, which TaskViewMode.obtainValue turns into
     * null.
     */
    @SerializedName("TaskViewMode")
    @DatabaseField
    private int taskViewMode;

    @SerializedName("HasDynamicDuration")
    @DatabaseField
    private boolean hasDynamicDuration;

    /**
     * Three states: true, false or null when the server sends null or leaves it out; writeToParcel
     * encodes null as byte 2.
     */
    @SerializedName("AllowComputedLengthExceedDefault")
    @DatabaseField
    private Boolean allowComputedLengthExceedDefault;

    @SerializedName("PlannedMissionEndTime")
    @DatabaseField
    private String plannedMissionEndTime;

    /**
     * fromJson stores 0 when NormalAllottedTime is null or absent.
     */
    @SerializedName("NormalAllottedTime")
    @DatabaseField
    private int normalAllottedTime;

    @SerializedName("AutoCompleteOnLeadLastTaskCompletion")
    @DatabaseField
    private boolean isAutoCompleteOnLeadLastTaskCompletion;

    @SerializedName("DisableCheatingPrevention")
    @DatabaseField
    private boolean disableCheatingPrevention;

    /**
     * Not read from any JSON; only setAllSecurityChecksPerformedByLead, the parcel and copies
     * change it.
     */
    @DatabaseField
    private boolean allSecurityChecksPerformedByLead;

    @SerializedName("SafetyCard")
    @DatabaseField
    private boolean hasSafetyCard;

    @DatabaseField
    private String safetyCardComment;

    @DatabaseField
    private boolean isSafetyCardPlacedCorrect;

    /**
     * When true and the server sends no AirportLocation, fromJson leaves airportLocation null
     * instead of taking the flight's scheduled location.
     */
    @DatabaseField
    private boolean hasOtherLocationThanSchedule;

    @DatabaseField
    private int airportId = 0;

    @DatabaseField
    private boolean joined = false;

    /**
     * Filled by fromFullJson only when MissionOtherClasses is an array; the lookups by id and code
     * go through GlobalMissionService with this list.
     */
    @SerializedName("MissionOtherClasses")
    @DatabaseField(persisterClass = MissionOtherClassPersister.class)
    private ArrayList<MissionOtherClass> missionOtherClasses;


    /**
     * No-argument constructor used by ORMLite and Gson, which then fill fields directly.
     */
    public Mission() {
    }

    public Mission(Parcel parcel) {
        readFromParcel(parcel);
    }

    /**
     * Copies field by field; lists, maps, the lead and other nested objects are shared with m, so
     * changing a task in one mission changes it in the other.
     */
    public Mission(Mission m) {
        id = m.id;
        name = m.name;
        allottedTime = m.allottedTime;
        usedTime = m.usedTime;
        missionId = m.missionId;
        status = m.status;
        createdDate = m.createdDate;
        assignedDate = m.assignedDate;
        arrivalDate = m.arrivalDate;
        departureDate = m.departureDate;
        finishCleaningDate = m.finishCleaningDate;
        startDate = m.startDate;
        pausedDate = m.pausedDate;
        resumedDate = m.resumedDate;
        completedDate = m.completedDate;
        isFresh = m.isFresh;
        isFlight = m.isFlight;
        tasks = m.tasks;
        missionType = m.missionType;
        airplaneConfiguration = m.airplaneConfiguration;
        airportLocation = m.airportLocation;
        // Unlike the other nested objects, the flight is rebuilt through the Flight copy
        // constructor rather than shared; set, by contrast, shares m.flight.
        flight = new Flight(m.flight);
        lead = m.lead;
        variant = m.variant;
        allTasksComplete = m.allTasksComplete;
        needsAdditionalCleaning = m.needsAdditionalCleaning;
        additionalNote = m.additionalNote;
        firstStart = m.firstStart;
        membershipStatus = m.membershipStatus;
        teamMemberIds = m.teamMemberIds;
        teamMembers = m.teamMembers;
        assignedToMe = m.assignedToMe;
        airportId = m.airportId;
        syncId = m.syncId;
        tailScanRequiredOnStart = m.tailScanRequiredOnStart;
        tailScanRequiredOnComplete = m.tailScanRequiredOnComplete;
        tailScannedOnStart = m.tailScannedOnStart;
        tailScannedOnComplete = m.tailScannedOnComplete;
        locationDevices = m.locationDevices;
        scanResult = m.scanResult;
        standbyTime = m.standbyTime;
        homeBaseDepartureOffset = m.getHomeBaseDepartureOffset();
        allTrayTablesCleaned = m.isAllTrayTablesCleaned();
        allCoachTrayTablesCleaned = m.isAllCoachTrayTablesCleaned();
        setMissionOtherClasses(m.getMissionOtherClasses());
        jobId = m.jobId;
        scheduleReference = m.scheduleReference;
        taskViewMode = m.taskViewMode;
        hasDynamicDuration = m.hasDynamicDuration;
        allowComputedLengthExceedDefault = m.allowComputedLengthExceedDefault;
        plannedMissionEndTime = m.plannedMissionEndTime;
        normalAllottedTime = m.normalAllottedTime;
        isAutoCompleteOnLeadLastTaskCompletion = m.isAutoCompleteOnLeadLastTaskCompletion;
        disableCheatingPrevention = m.disableCheatingPrevention;
        allSecurityChecksPerformedByLead = m.allSecurityChecksPerformedByLead;
        hasSafetyCard = m.hasSafetyCard;
        safetyCardComment = m.safetyCardComment;
        isSafetyCardPlacedCorrect = m.isSafetyCardPlacedCorrect();
        hasOtherLocationThanSchedule = m.hasOtherLocationThanSchedule();
        additionalNote = m.additionalNote;
        allCoachTrayTablesCleaned = m.allCoachTrayTablesCleaned;
        allTrayTablesCleaned = m.allTrayTablesCleaned;
        needsAdditionalCleaning = m.needsAdditionalCleaning;
        allowCompleteTaskNonSequential = m.allowCompleteTaskNonSequential();
        shouldPauseDurationAdjustTaskPlannedDates = m.shouldPauseDurationAdjustTaskPlannedDates();
    }

    /**
     * Reads the summary form only, so teamMembers, teamMemberIds and pauseEvents stay null until
     * set another way.
     */
    public Mission(JSONObject o) throws JSONException {
        fromJson(o);
    }

    /**
     * @param o        JSON object with the mission data.
     * @param fullJson whether the object also holds locations, members and pause history.
     */
    public Mission(JSONObject o, boolean fullJson) throws JSONException {
        // The full form also needs a Members array, because fromFullJson reads it with
        // getJSONArray and throws when it is absent.
        if (fullJson) {
            fromFullJson(o);
        } else {
            fromJson(o);
        }
    }

    /**
     * Reads a mission with org.json. Keys read with getX (Id, JobId, Name, TimeUsed, AllottedTime,
     * Status, MissionId, CreatedDate, AssignedDate, FinishCleaningDate, HasDynamicDuration) throw
     * JSONException when absent, while optX keys fall back to 0, false or an empty string. A
     * Flight object is expected, since dates, airline, tail number and location are taken from it.
     */
    private void fromJson(JSONObject jsonObject) throws JSONException {
        // UPPER_CAMEL_CASE maps Java field names such as id to Id, so nested objects without
        // SerializedName annotations still match the server's capitalised keys.
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
                .create();
        // Parsed first because dates, airline, tail number and the fallback location below are all
        // read from this flight.
        JSONObject jFlight = jsonObject.optJSONObject("Flight");
        if (jFlight != null) {
            flight = new Flight(jFlight);
        }

        id = jsonObject.getInt("Id");

        // The has-and-not-null guard turns a missing key and a JSON null into false, where
        // getBoolean alone would throw.
        isAutoCompleteOnLeadLastTaskCompletion = jsonObject.has("AutoCompleteOnLeadLastTaskCompletion") && !jsonObject.isNull("AutoCompleteOnLeadLastTaskCompletion")
                ? jsonObject.getBoolean("AutoCompleteOnLeadLastTaskCompletion") : false;

        disableCheatingPrevention = jsonObject.has("DisableCheatingPrevention") && !jsonObject.isNull("DisableCheatingPrevention")
                ? jsonObject.getBoolean("DisableCheatingPrevention") : false;

        hasSafetyCard = jsonObject.has("SafetyCard") && !jsonObject.isNull("SafetyCard")
                ? jsonObject.getBoolean("SafetyCard") : false;

        shouldPauseDurationAdjustTaskPlannedDates = jsonObject.has(SHOULD_PAUSE_DURATION_ADJUST_TASK_PLANNED_DATES)
                && !jsonObject.isNull(SHOULD_PAUSE_DURATION_ADJUST_TASK_PLANNED_DATES)
                ? jsonObject.getBoolean(SHOULD_PAUSE_DURATION_ADJUST_TASK_PLANNED_DATES) : false;

        jobId = jsonObject.getInt("JobId");
        scheduleReference = jsonObject.has("ScheduleReference") ? jsonObject.getInt("ScheduleReference") : 1;

        name = jsonObject.getString("Name");
        usedTime = jsonObject.getInt("TimeUsed");
        allottedTime = jsonObject.getInt("AllottedTime");
        status = jsonObject.getString("Status");
        // org.json getString turns a JSON null into the text "null", so that text is mapped back
        // to a real null here; "Resumed" becomes the started value so a resumed mission reads as a
        // running one.
        if (status.equalsIgnoreCase("null")) {
            status = null;
        } else if (status.equalsIgnoreCase(MissionStatus.RESUMED)) {
            status = MissionStatus.STARTED;
        }
        missionId = jsonObject.getInt("MissionId");
        // Same null-text rule as for the status: {"CreatedDate": null} arrives as "null" and is
        // stored as null.
        createdDate = fixNulls(jsonObject.getString("CreatedDate"));
        assignedDate = fixNulls(jsonObject.getString("AssignedDate"));
        arrivalDate = flight.getArrivalDate();
        departureDate = flight.getDepartureDate();
        setFinishCleaningDate(fixNulls(jsonObject.getString("FinishCleaningDate")));
        // optString returns an empty string for a missing key, so an absent StartDate is stored as
        // "" rather than null.
        startDate = fixNulls(jsonObject.optString("StartDate"));
        pausedDate = fixNulls(jsonObject.optString("PausedDate"));
        resumedDate = fixNulls(jsonObject.optString("ResumedDate"));
        completedDate = fixNulls(jsonObject.optString("CompletedDate"));
        // The empty string is the stored form of "no completion date"; getCompletedDate turns both
        // "" and "null" back into null.
        if (completedDate == null) {
            completedDate = "";
        }
        pausedDate = fixNulls(jsonObject.optString("PausedDate"));
        resumedDate = fixNulls(jsonObject.optString("ResumedDate"));
        standbyTime = jsonObject.optInt("StandByTime");
        allowCompleteTaskNonSequential = jsonObject.optBoolean(ALLOW_COMPLETE_TASK_NON_SEQUENTIAL);

        JSONObject jMissionType = jsonObject.optJSONObject("MissionType");
        if (jMissionType != null) {
            missionType = new MissionType(jMissionType);
        }

        // Always replaced: a tail-number object from the mission, which must carry a Model object,
        // wins over the flight's tail number and model, and the airplane id is set only when one
        // is available.
        airplaneConfiguration = new AirplaneConfiguration();
        airplaneConfiguration.setAirline(flight.getAirline());
        if (!jsonObject.isNull("AirplaneTailNumber")) {
            JSONObject jsonAirplaneTail = jsonObject.getJSONObject("AirplaneTailNumber");
            AirplaneTailNumber tailNumber = new AirplaneTailNumber(jsonAirplaneTail);
            AirplaneModel model = new AirplaneModel(jsonAirplaneTail.getJSONObject("Model"));
            airplaneConfiguration.setTailNumber(tailNumber);
            airplaneConfiguration.setModel(model);
            if (jsonAirplaneTail.has("AirplaneId")) {
                airplaneConfiguration.setId(jsonAirplaneTail.getInt("AirplaneId"));
            }
        } else {
            airplaneConfiguration.setTailNumber(flight.getAirplaneTailNumber());
            airplaneConfiguration.setModel(flight.getAirplaneModel());
            if (flight.getAirplaneTailNumber() != null) {
                airplaneConfiguration.setId(flight.getAirplaneTailNumber().getAirplaneId());
            }
        }

        hasOtherLocationThanSchedule = jsonObject.optBoolean("HasOtherLocationThanSchedule");
        // Order of precedence: an explicit AirportLocation, otherwise the flight's location for
        // the current scheduleReference, unless the mission is marked as elsewhere, which leaves
        // the location null.
        if (!jsonObject.isNull("AirportLocation")) {
            airportLocation = new AirportLocation(jsonObject.getJSONObject("AirportLocation"));
        } else {
            if (!hasOtherLocationThanSchedule) {
                airportLocation = flight.getCurrentLocationBasedOnScheduleReference(scheduleReference);
            }
        }

        // A missing Lead gets a placeholder contact, so lead is non-null after fromJson;
        // fromFullJson may replace it with the member flagged as lead.
        JSONObject jLead = jsonObject.optJSONObject("Lead");
        if (jLead != null) {
            lead = new UserContact(jLead);
        } else {
            lead = new UserContact(0, "", "", "");
        }

        JSONObject jVariant = jsonObject.optJSONObject("Variant");
        if (jVariant != null) {
            variant = new MissionVariant(jVariant);
        }

        allTasksComplete = jsonObject.optBoolean("AllTasksCompleted");
        membershipStatus = jsonObject.optInt("MembershipStatus");
        tailScanRequiredOnStart = jsonObject.optBoolean("TailScanRequiredOnStart");
        tailScanRequiredOnComplete = jsonObject.optBoolean("TailScanRequiredOnComplete");
        // Missing scan counts default to 0.
        tailScannedOnStart = jsonObject.optInt("TailScannedOnStart", 0);
        tailScannedOnComplete = jsonObject.optInt("TailScannedOnComplete", 0);

        // Each entry is parsed with the Gson built above, so its keys map through
        // UPPER_CAMEL_CASE; the list is presized to the array length.
        if (!jsonObject.isNull("LocationDeviceDto")) {
            JSONArray locations = jsonObject.getJSONArray("LocationDeviceDto");
            locationDevices = new ArrayList<>(locations.length());
            for (int i = 0; i < locations.length(); i++) {
                LocationDevice location = gson.fromJson(locations.getJSONObject(i).toString(),
                        LocationDevice.class);
                locationDevices.add(location);
            }
        }
        if (!jsonObject.isNull("TeamMissionType")) {
            defaultMissionType = new MissionType(jsonObject.getJSONObject("TeamMissionType"));
        }

        // Stores null for a missing or null offset, keeping "no offset" apart from 0.
        homeBaseDepartureOffset = jsonObject.has("HomeBaseDepartureOffset") && !jsonObject.isNull("HomeBaseDepartureOffset") ? jsonObject.getInt("HomeBaseDepartureOffset") : null;
        this.taskViewMode = jsonObject.optInt("TaskViewMode");
        hasDynamicDuration = jsonObject.getBoolean("HasDynamicDuration");
        // isNull is true for a missing key too, so both cases store null rather than throwing.
        allowComputedLengthExceedDefault = jsonObject.isNull("AllowComputedLengthExceedDefault") ? null : jsonObject.getBoolean("AllowComputedLengthExceedDefault");
        plannedMissionEndTime = !jsonObject.isNull("PlannedMissionEndTime") ? jsonObject.getString("PlannedMissionEndTime") : null;
        normalAllottedTime = jsonObject.isNull("NormalAllottedTime") ? 0 : jsonObject.getInt("NormalAllottedTime");
        // Replaces the default list only when the key holds a non-null value; each entry is
        // converted through its JSON text by the same Gson.
        if (!jsonObject.isNull("QuestionAnswerTypes")) {
            JSONArray questionAnswerTypesArray = jsonObject.optJSONArray("QuestionAnswerTypes");
            questionAnswerTypes = new ArrayList<>(questionAnswerTypesArray.length());
            for (int i = 0; i < questionAnswerTypesArray.length(); i++) {
                MissionQuestionAnswerType missionQuestionAnswerTypeItem = gson.fromJson(
                        questionAnswerTypesArray.optJSONObject(i).toString()
                        , MissionQuestionAnswerType.class);
                questionAnswerTypes.add(missionQuestionAnswerTypeItem);
            }
        }
        if (!jsonObject.isNull("Questions")) {
            JSONArray questionsArray = jsonObject.optJSONArray("Questions");
            questions = new ArrayList<>(questionsArray.length());
            for (int i = 0; i < questionsArray.length(); i++) {
                MissionQuestion missionQuestionItem = gson.fromJson(
                        questionsArray.optJSONObject(i).toString()
                        , MissionQuestion.class);
                questions.add(missionQuestionItem);
            }

        }
    }

    /**
     * Fills everything fromJson reads, then builds the location lookup, other classes, team
     * members and pause history. fromJson must run first because the member loop reads
     * allowCompleteTaskNonSequential, startDate and the status it sets.
     */
    private void fromFullJson(JSONObject o) throws JSONException {
        fromJson(o);
        // Missing or null Locations become an empty array, so members are built with an empty
        // lookup.
        JSONArray locationsJson = o.has("Locations") && !o.isNull("Locations") ? o.getJSONArray("Locations") : new JSONArray();
        SparseArray<PlaneRowLocation> locationsSparseArray = new SparseArray<>(locationsJson.length());
        for (int i = 0; i < locationsJson.length(); i++) {
            PlaneRowLocation t = new PlaneRowLocation(locationsJson.getJSONObject(i));
            // Keyed by location id; a repeated id keeps the entry read last.
            locationsSparseArray.put(t.getId(), t);
        }

        JSONArray missionOtherClassesJson = o.optJSONArray("MissionOtherClasses");
        if (missionOtherClassesJson != null) {
            missionOtherClasses = new ArrayList<>(missionOtherClassesJson.length());
            for (int i = 0; i < missionOtherClassesJson.length(); i++) {
                JSONObject t = missionOtherClassesJson.getJSONObject(i);
                MissionOtherClass mt = new MissionOtherClass(t);
                missionOtherClasses.add(mt);
            }
        }

        // getJSONArray throws when Members is absent, so the full form always carries a member
        // list.
        JSONArray membersJson = o.getJSONArray("Members");
        teamMembers = new HashMap<>(membersJson.length());
        teamMemberIds = new JSONArray();
        for (int i = 0; i < membersJson.length(); i++) {
            JSONObject t = membersJson.getJSONObject(i);
            // Each member is built with the location lookup and the sequential flag, so its tasks
            // can be linked to row locations before being started below.
            TeamMissionMember m = new TeamMissionMember(t, locationsSparseArray, allowCompleteTaskNonSequential());
            if (!allowCompleteTaskNonSequential()) {
                // Sequential mode: only each member's first task is given the mission start date,
                // and only while the mission is running and that task has not started yet.
                UserTask task = m.getTasks() != null && m.getTasks().size() != 0 ? m.getTasks().get(0) : null;
                if (flightHasRunningMission()) {
                    if (task != null && task.getStartDate() == null) {
                        task.setSequentialTaskAsStarted(this.startDate);
                    }
                }
            } else {
                // Non-sequential mode: every task of the member is marked started from the mission
                // start date and the mission's allotted time, whatever the mission status.
                for (UserTask tasks : m.getTasks()) {
                    tasks.setNonSequentialTaskAsStarted(this.startDate, getAllottedTime());
                }
            }
            // A repeated member id replaces the earlier map entry, while teamMemberIds still gets
            // one slot per array index.
            teamMembers.put(m.getId(), m);
            // Overrides the lead read by fromJson; if several members are flagged as lead, the
            // last one wins.
            if (m.isLead()) {
                lead = m.getUserContact();
            }
            teamMemberIds.put(i, m.getId());
        }
        // Leaves pauseEvents non-null in every case, so later code can read the history without a
        // null check.
        JSONArray jPauseList = o.optJSONArray("PausesHistory");
        if (jPauseList != null) {
            pauseEvents = new ArrayList<>(jPauseList.length());
            for (int i = 0; i < jPauseList.length(); i++) {
                pauseEvents.add(new PauseEvent(jPauseList.getJSONObject(i)));
            }
        } else {
            pauseEvents = new ArrayList<>();
        }
        membershipStatus = o.optInt("MembershipStatus");
    }

    /**
     * Compares without case, so "NULL" also becomes null; value must not be null itself, which
     * holds for getString and optString results.
     */
    private String fixNulls(String value) {
        return value.equalsIgnoreCase("null") ? null : value;
    }

    /**
     * Reads in the exact order writeToParcel writes. Fields that are not written, such as
     * pauseEvents, teamMembers, variant, membershipStatus and the question lists, come back at
     * their field defaults.
     */
    private void readFromParcel(Parcel parcel) {
        setId(parcel.readInt());
        setName(parcel.readString());
        usedTime = parcel.readInt();
        setAllottedTime(parcel.readInt());
        // setStatus turns "Resumed" into the started value; its pausing of tasks has no effect
        // here because tasks are read later.
        setStatus(parcel.readString());
        setMissionId(parcel.readInt());
        setCreatedDate(parcel.readString());
        setAssignedDate(parcel.readString());
        setArrivalDate(parcel.readString());
        setDepartureDate(parcel.readString());
        setFinishCleaningDate(parcel.readString());
        setStartDate(parcel.readString());
        setPausedDate(parcel.readString());
        setResumedDate(parcel.readString());
        setCompletedDate(parcel.readString());

        // The count written before the array only signals whether an array follows; the array
        // itself gives the length.
        if (parcel.readInt() > 0) {
            Parcelable[] t = parcel.readParcelableArray(UserTask.class.getClassLoader());
            if (t != null) {
                tasks = new ArrayList<>(t.length);
                for (int i = 0; i < t.length; i++) {
                    tasks.add((UserTask) t[i]);
                }
            }
        } else {
            // A mission written with null or empty tasks comes back with an empty, non-null list.
            tasks = new ArrayList<>();
        }
        airplaneConfiguration = parcel.readParcelable(AirplaneConfiguration.class.getClassLoader());
        airportLocation = parcel.readParcelable(AirportLocation.class.getClassLoader());
        missionType = parcel.readParcelable(MissionType.class.getClassLoader());
        lead = parcel.readParcelable(UserContact.class.getClassLoader());
        flight = parcel.readParcelable(Flight.class.getClassLoader());
        allTasksComplete = parcel.readByte() > 0;
        scheduleReference = parcel.readInt();
        jobId = parcel.readInt();
        taskViewMode = parcel.readInt();
        hasDynamicDuration = parcel.readByte() > 0;
        byte allowComputedLengthExceedDefaultByte = parcel.readByte();
        // Decodes the three-state byte: 2 means null, 0 false, anything else true.
        allowComputedLengthExceedDefault = allowComputedLengthExceedDefaultByte == 2 ? null : (allowComputedLengthExceedDefaultByte != 0);
        plannedMissionEndTime = parcel.readString();
        normalAllottedTime = parcel.readInt();
        isAutoCompleteOnLeadLastTaskCompletion = parcel.readByte() > 0;
        disableCheatingPrevention = parcel.readByte() > 0;
        allSecurityChecksPerformedByLead = parcel.readByte() > 0;
        hasSafetyCard = parcel.readByte() > 0;
        isSafetyCardPlacedCorrect = parcel.readByte() > 0;
        safetyCardComment = parcel.readString();
        hasOtherLocationThanSchedule = parcel.readByte() > 0;
        allowCompleteTaskNonSequential = parcel.readByte() > 0;
        shouldPauseDurationAdjustTaskPlannedDates = parcel.readByte() > 0 ? true : false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(getId());
        parcel.writeString(getName());
        parcel.writeInt(usedTime);
        parcel.writeInt(getAllottedTime());
        // getStatus writes the normalised status, so "null" text becomes a null string and
        // "Resumed" becomes the started value.
        parcel.writeString(getStatus());
        parcel.writeInt(getMissionId());
        parcel.writeString(createdDate);
        parcel.writeString(assignedDate);
        parcel.writeString(arrivalDate);
        parcel.writeString(departureDate);
        parcel.writeString(getFinishCleaningDate());
        parcel.writeString(startDate);
        parcel.writeString(pausedDate);
        parcel.writeString(resumedDate);
        parcel.writeString(completedDate);
        // A count of 0 tells the reader no array follows, which covers both null and empty lists.
        if (tasks != null && tasks.size() > 0) {
            parcel.writeInt(tasks.size());
            UserTask[] t = new UserTask[tasks.size()];
            tasks.toArray(t);
            parcel.writeParcelableArray(t, i);
        } else {
            parcel.writeInt(0);
        }
        parcel.writeParcelable(airplaneConfiguration, i);
        parcel.writeParcelable(airportLocation, i);
        parcel.writeParcelable(missionType, i);
        parcel.writeParcelable(lead, i);
        parcel.writeParcelable(flight, i);
        parcel.writeByte((byte) (allTasksComplete ? 1 : 0));
        parcel.writeInt(scheduleReference);
        parcel.writeInt(jobId);
        parcel.writeInt(taskViewMode);
        parcel.writeByte((byte) (hasDynamicDuration ? 1 : 0));
        // Null is encoded as 2 so the reader can tell it from false (0) and true (1).
        if (allowComputedLengthExceedDefault == null) {
            parcel.writeByte((byte) 2);
        } else {
            parcel.writeByte((byte) (allowComputedLengthExceedDefault ? 1 : 0));
        }
        parcel.writeString(plannedMissionEndTime);
        parcel.writeInt(normalAllottedTime);
        parcel.writeByte((byte) (isAutoCompleteOnLeadLastTaskCompletion ? 1 : 0));
        parcel.writeByte((byte) (disableCheatingPrevention ? 1 : 0));
        parcel.writeByte((byte) (allSecurityChecksPerformedByLead ? 1 : 0));
        parcel.writeByte((byte) (hasSafetyCard ? 1 : 0));
        parcel.writeByte((byte) (isSafetyCardPlacedCorrect ? 1 : 0));
        parcel.writeString(safetyCardComment);
        parcel.writeByte((byte) (hasOtherLocationThanSchedule ? 1 : 0));
        parcel.writeByte((byte) (allowCompleteTaskNonSequential ? 1 : 0));
        parcel.writeByte((byte) (shouldPauseDurationAdjustTaskPlannedDates ? 1 : 0));
    }

    public int getAllottedTime() {
        return allottedTime;
    }

    public void setAllottedTime(int allottedTime) {
        this.allottedTime = allottedTime;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public AirplaneConfiguration getAirplaneConfiguration() {
        return airplaneConfiguration;
    }

    public void setAirplaneConfiguration(AirplaneConfiguration tailNumberAirplane) {
        this.airplaneConfiguration = tailNumberAirplane;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getJobId() {
        return jobId;
    }

    public int getScheduleReference() {
        return scheduleReference;
    }

    public String getPlannedMissionEndTime() {
        return plannedMissionEndTime;
    }

    public void setPlannedMissionEndTime(String plannedMissionEndTime) {
        this.plannedMissionEndTime = plannedMissionEndTime;
    }

    public ArrayList<MissionQuestionAnswerType> getQuestionAnswerTypes() {
        return questionAnswerTypes;
    }

    public void setQuestionAnswerTypes(ArrayList<MissionQuestionAnswerType> questionAnswerTypes) {
        this.questionAnswerTypes = questionAnswerTypes;
    }

    public ArrayList<MissionQuestion> getQuestions() {
        return questions;
    }

    public void setQuestions(ArrayList<MissionQuestion> questions) {
        this.questions = questions;
    }

    /**
     * Counts questions whose code equals either of the two codes compared here; each question must
     * have a non-null code, and an empty list gives 0.
     */
    public int howManyBlanketQuestions() {
        int count = 0;
        for (MissionQuestion missionQuestionItem : getQuestions()) {
            if (missionQuestionItem.getCode().equals("Q#DBR") ||
                    missionQuestionItem.getCode().equals("Q#BPB")) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the first question with that exact, case-sensitive code, or null when none matches.
     */
    public MissionQuestion getMissionQuestionByCode(String questionCode) {
        for (MissionQuestion missionQuestion : getQuestions()) {
            if (missionQuestion.getCode().equals(questionCode)) {
                return missionQuestion;
            }
        }
        return null;
    }

    /**
     * Skips answer types with a null id; the int argument is boxed, so equals matches an Integer
     * with the same value.
     */
    public MissionQuestionAnswerType getAnswerTypeById(int id) {
        for (MissionQuestionAnswerType item : getQuestionAnswerTypes()) {
            if (item.getId() != null && item.getId().equals(id)) {
                return item;
            }
        }
        return null;
    }


    public Boolean isAllowComputedLengthExceedDefault() {
        return allowComputedLengthExceedDefault;
    }

    public void setAllowComputedLengthExceedDefault(Boolean allowComputedLengthExceedDefault) {
        this.allowComputedLengthExceedDefault = allowComputedLengthExceedDefault;
    }

    /**
     * Sums paused time from the history, pairing entries at positions (0,1), (2,3) and so on, and
     * counts a pair only when it is a pause followed by a resume. With [pause 10:00, resume 10:05,
     * pause 10:20] the loop checks i=1, adds the 10:00–10:05 pair, then stops at i=3, so a pause
     * still in progress adds nothing.
     */
    public long getStandbyTime() {
        int standByTime = 0;
        if (pauseEvents != null && pauseEvents.size() > 0) {
            int i = 1;
            while (i < pauseEvents.size()) {
                PauseEvent pauseEvent = pauseEvents.get(i - 1);
                PauseEvent resumeEvent = pauseEvents.get(i);
                if (MissionStatus.PAUSED.equalsIgnoreCase(pauseEvent.getMissionStatus()) &&
                        MissionStatus.RESUMED.equalsIgnoreCase(resumeEvent.getMissionStatus())) {
                    standByTime += resumeEvent.diff(pauseEvent);
                }
                i += 2;
            }
            return standByTime;
        }
        // With no history, the server's standby seconds are turned into milliseconds, matching the
        // unit that getElapsedTime subtracts from a millisecond difference.
        if (standbyTime > 0) {
            return DateUtil.toMillisecondsFromSeconds(standbyTime);
        } else {
            return standByTime;
        }
    }

    /**
     * Takes the last two history entries as the latest pause and resume, so the list needs at
     * least two entries; resume calls it after appending its resume event.
     */
    private long getLatestStandByTime() {
        PauseEvent lastPauseEvent = pauseEvents.get(pauseEvents.size() - 2);
        PauseEvent lastResumedEvent = pauseEvents.get(pauseEvents.size() - 1);

        return lastResumedEvent.diff(lastPauseEvent);
    }

    public boolean isAutoCompleteOnLeadLastTaskCompletion() {
        return isAutoCompleteOnLeadLastTaskCompletion;
    }

    public boolean isDisableCheatingPrevention() {
        return disableCheatingPrevention;
    }


    public int getMissionId() {
        return missionId;
    }

    public void setMissionId(int missionId) {
        this.missionId = missionId;
    }

    /**
     * Normalises on every read: "null" text gives null and "Resumed" gives the started value, so
     * comparisons through getStatus never see "Resumed".
     */
    public String getStatus() {
        if ("null".equalsIgnoreCase(status)) {
            return null;
        }
        if (MissionStatus.RESUMED.equalsIgnoreCase(status)) {
            return MissionStatus.STARTED;
        }
        return status;
    }

    /**
     * Sets the mission status. Pausing also pauses the tasks in progress;
     * a resumed mission is stored as started.
     */
    public void setStatus(String status) {
        this.status = status;
        if (MissionStatus.PAUSED.equalsIgnoreCase(status)) {
            setTasksInProgressPausedStatus();
        }
        if (MissionStatus.RESUMED.equalsIgnoreCase(status)) {
            this.status = MissionStatus.STARTED;
        }
    }

    /**
     * Returns true for an empty task list, since no task lacks an end date; tasks must not be
     * null.
     */
    public boolean areAllTaskCompleted() {
        for (UserTask task : tasks) {
            if (task.getEndDate() == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * A list handed in while the mission is paused may still show tasks as started, so they are
     * switched to paused to match the mission.
     */
    public void setTasks(ArrayList<UserTask> t) {
        tasks = t;
        if (MissionStatus.PAUSED.equalsIgnoreCase(getStatus())) {
            setTasksInProgressPausedStatus();
        }
    }

    /**
     * Updates all tasks that are in progress to have a paused status.
     */
    public void setTasksInProgressPausedStatus() {
        if (tasks != null) {
            for (UserTask task : getTasksInProgress()) {
                task.setStatus("Paused");
            }
        }
    }

    /**
     * Collect users tasks with status started or paused into a list.
     */
    public ArrayList<UserTask> getTasksInProgress() {
        // Always returns a new list, empty when tasks is null, so callers may iterate without a
        // null check.
        ArrayList<UserTask> tasksInProgress = new ArrayList<>();
        if (tasks == null) {
            return tasksInProgress;
        }
        for (UserTask task : tasks) {
            if (task.statusIn("Started", "Paused")) {
                tasksInProgress.add(task);
            }
        }
        return tasksInProgress;
    }

    /**
     * Treats "", "null" and null alike as "not completed"; fromJson stores "" for a missing date.
     */
    public String getCompletedDate() {
        if (completedDate != null && (completedDate.length() == 0 || completedDate.equalsIgnoreCase("null"))) {
            return null;
        }
        return completedDate;
    }

    // Allotted time minus elapsed time; may be negative.
    public final int getRemainingTime() {
        // Both operands are in seconds; for example 1800 allotted and 2000 elapsed gives -200, and
        // the long elapsed value is narrowed to int.
        return (int) (getAllottedTime() - getElapsedTime());
    }

    /**
     * Counts in seconds.
     */
    public long getElapsedTime() {
        // The reference moment comes from getMissionNow: the current time while running, the last
        // pause while paused, the completion date once completed, and none otherwise, which yields
        // 0.
        Date now = getMissionNow();
        if (now == null || startDate == null) {
            return 0;
        }
        Date d = JsonDateHelper.parseDate(getStartDate());


        // Example: started 10:00, now 10:30, one finished 5-minute pause; with the flag on the
        // result is 1500 seconds, with it off 1800.
        if(shouldPauseDurationAdjustTaskPlannedDates) {
            return DateUtil.toUnixTimeStamp(now.getTime() - d.getTime() - getStandbyTime());
        } else {
            return DateUtil.toUnixTimeStamp(now.getTime() - d.getTime());
        }

    }

    /**
     * Expects a non-null status, since status is compared with equalsIgnoreCase before any null
     * check.
     */
    private Date getMissionNow() {
        if (!status.equalsIgnoreCase(MissionStatus.STARTED) && !status.equalsIgnoreCase(MissionStatus.RESUMED)) {
            if (status.equalsIgnoreCase(MissionStatus.PAUSED)) {
                // Uses the last pause from the history through getPausedDate, not the pausedDate
                // field.
                return JsonDateHelper.parseDate(getPausedDate());
            } else if (status.equalsIgnoreCase(MissionStatus.COMPLETED)) {
                return JsonDateHelper.parseDate(completedDate);
            }
            return null;
        }
        return new Date();
    }

    /**
     * Derived from the history: the last event's date when it is a pause, otherwise null, even if
     * the pausedDate field holds a value.
     */
    public String getPausedDate() {
        if (pauseEvents != null && pauseEvents.size() > 0) {
            PauseEvent pauseEvent = pauseEvents.get(pauseEvents.size() - 1);
            if (MissionStatus.PAUSED.equalsIgnoreCase(pauseEvent.getMissionStatus())) {
                return pauseEvent.date;
            }
        }
        return null;
    }

    /**
     * Sequential missions return allotted minus elapsed seconds. Non-sequential missions may first
     * overwrite the task's allotted time: when the mission started after the task's planned start,
     * from mission start to the planned end; otherwise, for tasks referenced to mission start,
     * from mission start plus the variance in minutes to the planned end. Each call can change the
     * task's allotted time.
     */
    public long getTaskRemainingTime(UserTask task) {
        if(!allowCompleteTaskNonSequential()) {
            return task.getAllottedTime() - getTaskElapsedTime(task);
        }else {
            if(startDate != null && task.getPlannedEndDate() != null && DateUtil.computeDateDifferences(JsonDateHelper.parseDate(startDate), JsonDateHelper.parseDate(task.getPlannedStartDate())) > 0) {
                task.setAllottedTime(Math.round(DateUtil.toUnixTimeStamp(DateUtil.computeDateDifferences(JsonDateHelper.parseDate(task.getPlannedEndDate()), JsonDateHelper.parseDate(startDate)))));
            }else if(task.getTaskStartReferencePoint() == TaskReferencePoint.MISSION_START.ordinal() && startDate != null){
                task.setAllottedTime(Math.round(DateUtil.toUnixTimeStamp(DateUtil.computeDateDifferences(JsonDateHelper.parseDate(task.getPlannedEndDate()), new Date(JsonDateHelper.parseDate(startDate).getTime() + DateUtil.toMillisecondsFromMinutes(task.getTaskStartReferenceVariance()))))));
            }
            return task.getAllottedTime() - getTaskElapsedTime(task);
        }

    }

    /**
     * Counts seconds from the task's start to a chosen end: a completed task's own end date, or
     * for a started or paused task the current time, last pause or mission completion depending on
     * the mission status. Any other case returns 0.
     */
    public long getTaskElapsedTime(UserTask task) {
        if (task.getStartDate() == null) {
            return 0;
        }else {
            Date now = null;
            if (task.statusIn("Completed")) {
                now = JsonDateHelper.parseDate(task.getEndDate());
            } else if (task.statusIn("Started", "Paused")) {
                if (MissionStatus.STARTED.equalsIgnoreCase(status) || MissionStatus.RESUMED.equalsIgnoreCase(status)) {
                    now = new Date();
                } else if (MissionStatus.PAUSED.equalsIgnoreCase(status)) {
                    now = JsonDateHelper.parseDate(getPausedDate());
                }else if (MissionStatus.COMPLETED.equalsIgnoreCase(status)) {
                    now = JsonDateHelper.parseDate(completedDate);
                }
            }
            if (now == null) {
                return 0;
            }
            Date d = JsonDateHelper.parseDate(task.getStartDate());

            long standbyTime = getTaskStandbyTime(task);

            // Only pauses that fall inside this task's span are removed, as computed by
            // getTaskStandbyTime.
            if(shouldPauseDurationAdjustTaskPlannedDates) {
                return DateUtil.toUnixTimeStamp(now.getTime() - 	d.getTime() - standbyTime );
            } else {
                return DateUtil.toUnixTimeStamp(now.getTime() -  d.getTime() );

            }

        }
    }

    /**
     * Uses the same fixed pairing as getStandbyTime, but counts a pause–resume pair only when the
     * task contains both the pause and the resume moments.
     */
    public long getTaskStandbyTime(UserTask task) {
        long standByTime = 0;
        if (pauseEvents != null && pauseEvents.size() > 0) {
            int i = 1;
            while (i < pauseEvents.size()) {
                PauseEvent pauseEvent = pauseEvents.get(i - 1);
                PauseEvent resumeEvent = pauseEvents.get(i);
                if (MissionStatus.PAUSED.equalsIgnoreCase(pauseEvent.getMissionStatus()) &&
                        MissionStatus.RESUMED.equalsIgnoreCase(resumeEvent.getMissionStatus())) {
                	
                	Date pauseDate = JsonDateHelper.parseDate(pauseEvent.date);
                	Date resumeDate = JsonDateHelper.parseDate(resumeEvent.date);
                	
                	if (task.contains(pauseDate) && task.contains(resumeDate))
                		standByTime += resumeEvent.diff(pauseEvent);
                }
                i += 2;
            }
        }
        return standByTime;
    }

    /**
     * A task counts as quick while its remaining time exceeds two thirds of its allotted time.
     * Example: 900 allotted gives a threshold of 600, so 700 remaining (200 used) is quick and 500
     * is not. Null and expired tasks are never quick.
     */
    public Boolean isTaskQuick(UserTask task) {
        double quickThreshold = 1.5;
        Boolean isQuick = false;
        if (task == null) {
            return isQuick;
        } else if ("Expired".equalsIgnoreCase(task.getStatus())) {
            return isQuick;
        }
        // Read before the allotted time below, because getTaskRemainingTime may rewrite the task's
        // allotted time in non-sequential mode.
        float remainingTime = (float) getTaskRemainingTime(task);
        float originalRemainingTime = (float) task.getAllottedTime();
        if (remainingTime > (originalRemainingTime / quickThreshold)) {
            isQuick = true;
        }
        return isQuick;
    }

    /**
     * Sets the status to started directly, records the resume date and resumes every member's
     * paused tasks; teamMembers must not be null.
     */
    public void resume(String resumedDate) {
        status = MissionStatus.STARTED;
        this.resumedDate = resumedDate;
        if (pauseEvents == null) {
            pauseEvents = new ArrayList<>();
        }
        // Appends a resume event only when the history is non-empty and does not already end in a
        // resume, so a repeated resume does not add a second one.
        if (!pauseEvents.isEmpty() && !MissionStatus.RESUMED.equalsIgnoreCase(pauseEvents.get(pauseEvents.size() - 1).getMissionStatus())) {
            pauseEvents.add(new PauseEvent(resumedDate, Status.Resumed.getValue(), UUID.randomUUID().toString()));
        }
        for (TeamMissionMember member : teamMembers.values()) {
            for (UserTask task : member.getPausedTasks()) {
                task.resume(JsonDateHelper.parseDate(resumedDate));
                // The planned end date moves by the latest pause length; the resume event appended
                // above lets getLatestStandByTime pair the last pause with this resume.
                if(shouldPauseDurationAdjustTaskPlannedDates) {
                    if( task.getPlannedEndDate() != null && !task.isPlannedEndDatePassed()) {
                        try {
                            JsonDateHelper.parseDate(task.getPlannedEndDate());
                            Log.d(TAG, "!!!! setting " + DateUtil.adjutstDate(JsonDateHelper.toMillis(task.getPlannedEndDate()), getLatestStandByTime()).getTime());
                            task.setPlannedEndDate(JsonDateHelper.parseDate(DateUtil.adjutstDate(
                                    JsonDateHelper.toMillis(task.getPlannedEndDate()), getLatestStandByTime())));
                        } catch (NumberFormatException e) {
                            Log.d(TAG, "Trying to set android fault " + e.toString());
                            CyririoErrorHelper.logException("Negative planned end date",
                                    new Exception("PlannedEndDate" +DateUtil.adjutstDate(JsonDateHelper.toMillis(task.getPlannedEndDate()), getLatestStandByTime()).getTime() ));
                        }

                        // Runs after the try block whether or not the date was moved, so the
                        // database gets the task's current planned end date either way.
                        TasksDatabaseAccess.getInstance().updatePlannedEndDate(task.getMissionTaskId(),
                                task.getPlannedEndDate());
                    }
                }
            }
        }
    }

    /**
     * Sets the status to paused, records the date, adds a pause event only when the history does
     * not already end in a pause, and pauses every member's running tasks; teamMembers must not be
     * null.
     */
    public void pause(String pausedDate) {
        status = MissionStatus.PAUSED;
        this.pausedDate = pausedDate;
        boolean shouldPause = true;
        if (pauseEvents == null) {
            pauseEvents = new ArrayList<>();
            shouldPause = true;
        } else if (pauseEvents.size() > 0) {
            shouldPause = !MissionStatus.PAUSED.equalsIgnoreCase(pauseEvents.get(pauseEvents.size() - 1).getMissionStatus());
        }
        if (shouldPause) {
            PauseEvent pauseEvent = new PauseEvent(pausedDate, Status.Paused.getValue(), UUID.randomUUID().toString());
            pauseEvents.add(pauseEvent);
        }
        for (TeamMissionMember member : teamMembers.values()) {
            for (UserTask task : member.getTasksInProgress()) {
                task.pause(JsonDateHelper.parseDate(pausedDate));
            }

        }
    }

    /**
     * Matches on the task id, unlike getTaskByMissionTaskId, and reports through
     * CyririoErrorHelper both a null list and a missing id before returning null.
     */
    public UserTask getTaskById(int taskId) {
        if (tasks == null) {
            CyririoErrorHelper.logException(new Exception("Mission get task by id tasks list is null " + taskId));
            return null;
        }

        for (UserTask task : tasks) {

            if (task.getId() == taskId) {

                return task;
            }
        }

        CyririoErrorHelper.logException(new Exception("Mission get task by id task is not found " + taskId));
        return null;
    }

    /**
     * Matches on the mission task id and returns null without logging when the list is null or
     * nothing matches.
     */
    public UserTask getTaskByMissionTaskId(int missionTaskId) {
        if (tasks == null) return null;

        for (UserTask task : tasks) {
            if (task.getMissionTaskId() == missionTaskId) {
                return task;
            }
        }
        return null;
    }

    /**
     * True when the task's planned end is at or before the mission start; false when either date
     * is missing.
     */
    public boolean isPlannedTaskDateBeforeMissionStart(UserTask task) {
        if(task.getPlannedEndDate() != null && getStartDate() != null) {
             return DateUtil.computeDateDifferences(JsonDateHelper.parseDate(task.getPlannedEndDate()),
                JsonDateHelper.parseDate(getStartDate())) <= 0;

        } else {
            return false;
        }
    }

    /**
     * Returns 0 when there is no lead.
     */
    public int getLeadId() {
        if (lead != null) {
            return lead.getUserId();
        } else {
            return 0;
        }
    }

    /**
     * Compares times in whole seconds. Flights in the Assigned or Completed state first report
     * Cleaning while the mission runs, or Completed when it is completed or audited. Otherwise:
     * before arrival EnRoute; between arrival and departure AtGateDelayed when departure is under
     * 7200 seconds away (departing in 90 minutes gives 5400) and AtGate otherwise; after departure
     * Unknown.
     */
    public Flight.ScheduleStatus getScheduleStatus() {
        long arrivalTime = JsonDateHelper.parseDate(flight.getArrivalDate()).getTime() / 1000;
        long departureTime = JsonDateHelper.parseDate(flight.getDepartureDate()).getTime() / 1000;
        long currentTime = new Date().getTime() / 1000;

        if (Flight.MissionStatus.Assigned == flight.getMissionStatus()
                || Flight.MissionStatus.Completed == flight.getMissionStatus()) {
            if (flightHasRunningMission()) {
                return Flight.ScheduleStatus.Cleaning;
            }
            if (statusIn(MissionStatus.COMPLETED, MissionStatus.AUDITED)) {
                return Flight.ScheduleStatus.Completed;
            }
        }
        if (currentTime < arrivalTime) {
            return Flight.ScheduleStatus.EnRoute;
        } else if (currentTime < departureTime) {
            if (departureTime - currentTime < 2 * 60 * 60) {
                return Flight.ScheduleStatus.AtGateDelayed;
            }
            return Flight.ScheduleStatus.AtGate;
        }
        return Flight.ScheduleStatus.Unknown;
    }

    /**
     * statusIn goes through getStatus, which never returns "Resumed", so a resumed mission matches
     * through the started value.
     */
    private boolean flightHasRunningMission() {
        return statusIn(MissionStatus.STARTED, MissionStatus.PAUSED, MissionStatus.RESUMED);
    }

    /**
     * Overwrites this instance in place with m's references, keeping this object's identity;
     * unlike the copy constructor it shares m's flight and also takes m's question lists.
     */
    public void set(Mission m) {
        id = m.id;
        name = m.name;
        allottedTime = m.allottedTime;
        usedTime = m.usedTime;
        missionId = m.missionId;
        status = m.status;
        createdDate = m.createdDate;
        assignedDate = m.assignedDate;
        arrivalDate = m.arrivalDate;
        departureDate = m.departureDate;
        finishCleaningDate = m.finishCleaningDate;
        startDate = m.startDate;
        pausedDate = m.pausedDate;
        resumedDate = m.resumedDate;
        completedDate = m.completedDate;
        isFresh = m.isFresh;
        isFlight = m.isFlight;
        tasks = m.tasks;
        missionType = m.missionType;
        airplaneConfiguration = m.airplaneConfiguration;
        airportLocation = m.airportLocation;
        flight = m.flight;
        lead = m.lead;
        variant = m.variant;
        allTasksComplete = m.allTasksComplete;
        needsAdditionalCleaning = m.needsAdditionalCleaning;
        additionalNote = m.additionalNote;
        firstStart = m.firstStart;
        membershipStatus = m.membershipStatus;
        teamMemberIds = m.teamMemberIds;
        teamMembers = m.teamMembers;
        assignedToMe = m.assignedToMe;
        airportId = m.airportId;
        syncId = m.syncId;
        tailScanRequiredOnStart = m.tailScanRequiredOnStart;
        tailScanRequiredOnComplete = m.tailScanRequiredOnComplete;
        tailScannedOnStart = m.tailScannedOnStart;
        tailScannedOnComplete = m.tailScannedOnComplete;
        locationDevices = m.locationDevices;
        scanResult = m.scanResult;
        standbyTime = m.standbyTime;
        homeBaseDepartureOffset = m.getHomeBaseDepartureOffset();
        allTrayTablesCleaned = m.isAllTrayTablesCleaned();
        allCoachTrayTablesCleaned = m.isAllCoachTrayTablesCleaned();
        setMissionOtherClasses(m.getMissionOtherClasses());
        jobId = m.jobId;
        scheduleReference = m.scheduleReference;
        taskViewMode = m.taskViewMode;
        hasDynamicDuration = m.hasDynamicDuration;
        allowComputedLengthExceedDefault = m.allowComputedLengthExceedDefault;
        plannedMissionEndTime = m.plannedMissionEndTime;
        normalAllottedTime = m.normalAllottedTime;
        isAutoCompleteOnLeadLastTaskCompletion = m.isAutoCompleteOnLeadLastTaskCompletion;
        disableCheatingPrevention = m.disableCheatingPrevention;
        allSecurityChecksPerformedByLead = m.allSecurityChecksPerformedByLead;
        hasSafetyCard = m.hasSafetyCard;
        safetyCardComment = m.safetyCardComment;
        isSafetyCardPlacedCorrect = m.isSafetyCardPlacedCorrect();
        hasOtherLocationThanSchedule = m.hasOtherLocationThanSchedule();
        allowCompleteTaskNonSequential = m.allowCompleteTaskNonSequential();
        shouldPauseDurationAdjustTaskPlannedDates = m.shouldPauseDurationAdjustTaskPlannedDates();
        questionAnswerTypes = m.getQuestionAnswerTypes();
        questions = m.getQuestions();
    }

    /**
     * Clears the run state and the mission type so the mission can be started again; tasks, team
     * members and the flight are left as they are.
     */
    public void resetMission() {
        status = null;
        completedDate = null;
        startDate = null;
        pauseEvents = null;
        pausedDate = null;
        resumedDate = null;
        missionType = null;
    }

    /**
     * Sets each task with a positive maximum to that maximum times the multiplier, truncated: 600
     * × 1.25 gives 750 and 333 × 0.9 gives 299. Tasks with no maximum keep their time.
     */
    public void adjustTaskTime(float multiplier) {
        for (TeamMissionMember teamMember : teamMembers.values()) {
             for (UserTask task : teamMember.getTasks()) {
                 if(task.getMaximumAllottedTime() > 0){
                     task.setAllottedTime((int) (task.getMaximumAllottedTime() * multiplier));
                 }
             }
        }
    }

    /**
     * Once syncId is set it is returned unchanged; only a null syncId is taken from the last
     * history event.
     */
    public String getPauseResumeSyncId() {
        if (syncId == null && pauseEvents != null && pauseEvents.size() > 0) {
            syncId = pauseEvents.get(pauseEvents.size() - 1).syncId;
        }
        return syncId;
    }

    /**
     * A new id is accepted only while none is set; otherwise, or when newSyncId is null, syncId
     * follows the last history event if there is one.
     */
    public void updatePauseResumeSyncId(String newSyncId) {
        if (syncId == null && newSyncId != null) {
            syncId = newSyncId;
        } else if (pauseEvents != null && pauseEvents.size() > 0) {
            syncId = pauseEvents.get(pauseEvents.size() - 1).syncId;
        }

    }

    /**
     * Never returns null: a missing history is replaced by a new empty list stored on the mission.
     */
    public ArrayList<PauseEvent> getPauseEvents() {
        if (pauseEvents == null) {
            pauseEvents = new ArrayList<>();
        }
        return pauseEvents;
    }

    /**
     * An odd count means the history ends in an unmatched pause, so only then is the last event's
     * id adopted: with 3 events the third one's id, with 2 events syncId stays null.
     */
    public void setPausedEvents(ArrayList<PauseEvent> events) {
        pauseEvents = events;
        if (syncId == null && pauseEvents != null && pauseEvents.size() > 0 && pauseEvents.size()%2 != 0) {
            syncId = pauseEvents.get(pauseEvents.size() - 1).syncId;
        }
    }

    /**
     * Reads a preference through PreferencesHelper, not the firstStart field, so the value is not
     * part of the stored or parcelled mission.
     */
    public boolean isFirstStart(Context context) {
        return PreferencesHelper.getCurrentMissionFirstStart(context);
    }

    public void setFirstStart(Context context, boolean fs) {
        PreferencesHelper.setCurrentMissionFirstStart(context, fs);
    }

    public boolean isAssignedToMe() {
        return assignedToMe;
    }

    public void setAssignedToMe(boolean m) {
        assignedToMe = m;
    }

    public int getAirportId() {
        return airportId;
    }

    public void setAirportId(int airportId) {
        this.airportId = airportId;
    }

    public boolean isJoined() {
        return joined;
    }

    public void setJoined(boolean joined) {
        this.joined = joined;
    }

    /**
     * Returns null for any stored value that is not a known membership code.
     */
    public MembershipStatus getMembershipStatus() {
        return MembershipStatus.obtainValue(membershipStatus);
    }

    /**
     * ms must not be null, since its value is read directly.
     */
    public void setMembershipStatus(MembershipStatus ms) {
        this.membershipStatus = ms.getValue();
    }

    public boolean isTailScanRequiredOnStart() {
        return tailScanRequiredOnStart;
    }

    public void setTailScanRequiredOnStart(boolean tailScanRequiredOnStart) {
        this.tailScanRequiredOnStart = tailScanRequiredOnStart;
    }

    public boolean isTailScanRequiredOnComplete() {
        return tailScanRequiredOnComplete;
    }

    public void setTailScanRequiredOnComplete(boolean tailScanRequiredOnComplete) {
        this.tailScanRequiredOnComplete = tailScanRequiredOnComplete;
    }

    public ArrayList<MissionOtherClass> getMissionOtherClasses() {
        return missionOtherClasses;
    }

    public void setMissionOtherClasses(ArrayList<MissionOtherClass> missionOtherClasses) {
        this.missionOtherClasses = missionOtherClasses;
    }

    /**
     * teamMembers and teamMemberIds must already exist; the id is appended to the end of the array
     * even if it is already there.
     */
    public void addTeamMember(TeamMissionMember teamMember) {
        teamMembers.put(teamMember.getId(), teamMember);
        teamMemberIds.put(teamMember.getId());
    }

    /**
     * Compares mission task ids, not task ids; tasks must not be null.
     */
    public boolean containsTaskId(int taskId) {
        for (UserTask task : tasks) {
            if (task.getMissionTaskId() == taskId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the received task into every local task with the same mission task id; a null input
     * is ignored.
     */
    public void updateTask(UserTask receivedTask) {
        if (receivedTask == null) {
            return;
        }
        for (UserTask task : tasks) {
            if (task.getMissionTaskId() == receivedTask.getMissionTaskId()) {
                task.copyTask(receivedTask);
            }
        }
    }

    /**
     * A fresh Gson without this deserializer registered fills the fields first, which avoids
     * calling this method again; locations, task states, the aircraft configuration and team
     * members are then added by hand.
     */
    @Override
    public Mission deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {

        JsonObject jsonObject = json.getAsJsonObject();

        Mission mission = new Gson().fromJson(json, Mission.class);

        // Missing or null Locations give an empty lookup, so tasks merge with nothing.
        JsonArray locationsJson = jsonObject.get("Locations") != null && !jsonObject.get("Locations").isJsonNull() ? jsonObject.getAsJsonArray("Locations") : new JsonArray();
        SparseArray<PlaneRowLocation> locations = new SparseArray<>(locationsJson.size());
        for (int i = 0; i < locationsJson.size(); i++) {

            PlaneRowLocation location = new Gson().fromJson(locationsJson.get(i), PlaneRowLocation.class);
            locations.put(location.getId(), location);
        }

        // The Tasks key must yield a list, since mission.tasks is read without a null check;
        // started tasks in a paused mission are shown as paused.
        for (int i = 0; i < mission.tasks.size(); i++) {
            mission.tasks.get(i).mergeLocations(locations);
            if (mission.statusIn(MissionStatus.PAUSED) && mission.tasks.get(i).statusIn("Started")) {
                mission.tasks.get(i).setStatus("Paused");
            }
        }

        // Expects Flight to be present and the AirplaneTailNumber key to exist, even if null,
        // because get returns null for a missing key before isJsonNull is called.
        mission.airplaneConfiguration = new AirplaneConfiguration();
        mission.airplaneConfiguration.setAirline(mission.flight.getAirline());
        if (!jsonObject.get("AirplaneTailNumber").isJsonNull()) {
            AirplaneTailNumberWithModel tailNumberWithModel = new Gson().fromJson(jsonObject.get("AirplaneTailNumber"), AirplaneTailNumberWithModel.class);
            mission.airplaneConfiguration.setTailNumber(tailNumberWithModel);
            mission.airplaneConfiguration.setModel(tailNumberWithModel.getModel());
        } else {
            mission.airplaneConfiguration.setTailNumber(mission.flight.getAirplaneTailNumber());
            mission.airplaneConfiguration.setModel(mission.flight.getAirplaneModel());
        }


        // The Members key must exist; a JSON null leaves teamMembers and teamMemberIds as Gson
        // left them.
        JsonArray membersJson = !jsonObject.get("Members").isJsonNull() ? jsonObject.getAsJsonArray("Members") : null;
        if (membersJson != null) {
            mission.teamMembers = new HashMap<>(membersJson.size());
            mission.teamMemberIds = new JSONArray();


            for (int i = 0; i < membersJson.size(); i++) {
                TeamMissionMember m = new Gson().fromJson(membersJson.get(i), TeamMissionMember.
                        class);
                for (int j = 0; j < m.getTasks().size(); j++) {
                    m.getTasks().get(j).mergeLocations(locations);
                }
                mission.teamMembers.put(m.getId(), m);
                if (m.isLead()) {
                    mission.lead = m.getUserContact();
                }
                // JSONArray.put by index declares JSONException, which is logged so one bad id
                // does not stop the member loop.
                try {
                    mission.teamMemberIds.put(i, m.getId());
                } catch (JSONException e) {
                    CyririoErrorHelper.logException("JSONException", e);
                }
            }
        }

        return mission;
    }

    /**
     * Looks up the member for userId, then for each entry finds that member's task by the entry's
     * Id and records the IsSecuritySearch flag (false when absent) and the user id as text.
     * Entries without a matching task are skipped.
     */
    public void setTaskSecurityCompleted(JSONArray securitySearchTasks, int userId) {
        if (getTeamMembers() == null) {
            return;
        }
        for (int i = 0; i < securitySearchTasks.length(); i++) {
            TeamMissionMember teamMissionMember = getTeamMembers().get(userId);
            if (teamMissionMember != null) {
                try {

                    int missionTaskId = securitySearchTasks.getJSONObject(i).getInt("Id");
                    UserTask taskByMissionTaskId = teamMissionMember.getTaskByMissionTaskId(missionTaskId);
                    if (taskByMissionTaskId != null) {
                        taskByMissionTaskId.setSecuritySearch(securitySearchTasks.getJSONObject(i).optBoolean("IsSecuritySearch"));
                        taskByMissionTaskId.setSecuritySearchDoneByUserId("" + userId);
                    }
                } catch (JSONException e) {
                    CyririoErrorHelper.logException("Error setting security search as completed", e);
                }

            }

        }
    }

    /**
     * Prefers the first task that started but has not ended, then the first that has not started;
     * returns -1 when every task has ended or the list is empty.
     */
    public int getNextTaskToDisplay() {
        for (int i = 0; i < tasks.size(); i++) {
            if (tasks.get(i).getStartDate() != null &&
                    tasks.get(i).getEndDate() == null) {
                return i;
            }
        }
        for (int i = 0; i < tasks.size(); i++) {
            if (tasks.get(i).getStartDate() == null &&
                    tasks.get(i).getEndDate() == null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Copies the argument, not this, through Object.clone, which gives a shallow copy sharing all
     * nested objects; returns null if cloning fails.
     */
    public Mission copy(Mission active) {
        Mission missionCopy = null;
        try {
            missionCopy = (Mission) active.clone();
        } catch (CloneNotSupportedException e) {
            Log.e(Mission.class.getName(), "!!! ex" + e.toString());
        }
        return missionCopy;
    }

    /**
     * teamMembers must not be null, since it is read without a check.
     */
    public boolean hasSecuritySearchTasks() {
        for (TeamMissionMember teamMember : getTeamMembers().values()) {
            if (teamMember.hasSecurityTasks()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Derives the flight's mission status from the SasStatus Gson filled in. The configuration is
     * set only when none exists: the Gson-filled tail number when present, otherwise the flight's.
     * flight must be non-null.
     */
    public void fixupOnServerResponseAssign() {
        flight.setMissionStatus(Flight.MissionStatus.fromInteger(flight.getSasStatus()));
        if (airplaneConfiguration == null) {
            airplaneConfiguration = new AirplaneConfiguration();
            airplaneConfiguration.setAirline(flight.getAirline());
            if (airplaneTailNumber != null) {
                airplaneConfiguration.setTailNumber(airplaneTailNumber);
                airplaneConfiguration.setModel(airplaneTailNumber.getModel());
            } else {
                airplaneConfiguration.setTailNumber(flight.getAirplaneTailNumber());
                airplaneConfiguration.setModel(flight.getAirplaneModel());
            }
        }
    }

    /**
     * Compares case-sensitively against getStatus and returns false when the status is null or the
     * text "null".
     */
    public boolean statusIn(String... statuses) {
        for (String s : statuses) {
            if (getStatus() != null && s.equals(getStatus())) {
                return true;
            }
        }
        return false;
    }

    public AirplaneTailNumber getAirplaneTailNumber() {
        return airplaneTailNumber;
    }

    /**
     * Prefers the configuration's tail number, then the flight's, and returns null when neither
     * exists.
     */
    public String getAirplaneNumber() {
        if (airplaneConfiguration != null && airplaneConfiguration.getTailNumber() != null) {
            return airplaneConfiguration.getTailNumber().getCode();
        } else if(flight != null && flight.getAirplaneTailNumber() != null) {
            return flight.getAirplaneTailNumber().getCode();
        }
        return null;
    }

    /**
     * airplaneConfiguration must not be null.
     */
    public Airline getAirline() {
        return airplaneConfiguration.getAirline();
    }

    /**
     * Null when there is no airportLocation, as when HasOtherLocationThanSchedule was set without
     * an AirportLocation.
     */
    public String getLocationName() {
       return getAirportLocation() != null ? getAirportLocation().getName() : null;
    }

    public void setMissionType(MissionType missionType) {
        this.missionType = missionType;
    }

    public MissionType getMissionType() {
        return missionType;
    }

    public AirportLocation getAirportLocation() {
        return airportLocation;
    }

    public void setAirportLocation(AirportLocation airportLocation) {
        this.airportLocation = airportLocation;
    }

    /**
     * missionType must not be null; resetMission sets it to null.
     */
    public String getMissionTypeFullName() {
        return missionType.getName();
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getSafetyCardComment() {
        return safetyCardComment;
    }

    public void setSafetyCardComment(String safetyCardComment) {
        this.safetyCardComment = safetyCardComment;
    }

    public boolean isSafetyCardPlacedCorrect() {
        return isSafetyCardPlacedCorrect;
    }

    public boolean hasOtherLocationThanSchedule() {
        return hasOtherLocationThanSchedule;
    }

    /**
     * A missionId above 0 counts as configured.
     */
    public boolean hasMissionConfiguration() {
        return missionId > 0;
    }

    public void setSafetyCardPlacedCorrectly(boolean safetyCardPlacedCorrectly) {
        isSafetyCardPlacedCorrect = safetyCardPlacedCorrectly;
    }

    public boolean hasSafetyCard() {
        return hasSafetyCard;
    }

    public boolean isUserInputDisabled() {
        return userInputDisabled;
    }

    public void setUserInputDisabled(boolean userInputDisabled) {
        this.userInputDisabled = userInputDisabled;
    }

    /**
     * Overload of setFlight(Flight) that sets the isFlight flag, not the flight object.
     */
    public void setFlight(boolean isFlight) {
        this.isFlight = isFlight;
    }

    public boolean getHasDynamicDuration() {
        return hasDynamicDuration;
    }

    public Boolean getAllTrayTablesCleaned() {
        return allTrayTablesCleaned;
    }

    public Boolean getAllCoachTrayTablesCleaned() {
        return allCoachTrayTablesCleaned;
    }

    public void setMembershipStatus(int membershipStatus) {
        this.membershipStatus = membershipStatus;
    }

    public JSONArray getTeamMemberIds() {
        return teamMemberIds;
    }

    public List<LocationDevice> getLocationDevices() {
        return locationDevices;
    }

    public boolean isRunning() {
        return flightHasRunningMission();
    }

    public BarcodeActivity.ScanResult getScanResult() {
        return scanResult;
    }

    public void setScanResult(BarcodeActivity.ScanResult scanResult) {
        this.scanResult = scanResult;
    }

    public MissionType getDefaultMissionType() {
        return defaultMissionType;
    }

    public Boolean isAllCoachTrayTablesCleaned() {
        return allCoachTrayTablesCleaned;
    }

    public void setAllCoachTrayTablesCleaned(Boolean allCoachTrayTablesCleaned) {
        this.allCoachTrayTablesCleaned = allCoachTrayTablesCleaned;
    }

    public Boolean isAllTrayTablesCleaned() {
        return allTrayTablesCleaned;
    }

    public void setAllTrayTablesCleaned(Boolean allTrayTablesCleaned) {
        this.allTrayTablesCleaned = allTrayTablesCleaned;
    }

    public ArrayList<MissionAnswer> getAnswers() {
        return answers;
    }

    public void setAnswers(ArrayList<MissionAnswer> answers) {
        this.answers = answers;
    }

    public void addQuestionAnswer(MissionAnswer answer) {
        getAnswers().add(answer);
    }

    public Integer getHomeBaseDepartureOffset() {
        return homeBaseDepartureOffset;
    }

    public void setHomeBaseDepartureOffset(Integer homeBaseDepartureOffset) {
        this.homeBaseDepartureOffset = homeBaseDepartureOffset;
    }

    public int getNormalAllottedTime() {
        return normalAllottedTime;
    }

    public int getTaskViewMode() {
        return taskViewMode;
    }

    public boolean isAllSecurityChecksPerformedByLead() {
        return allSecurityChecksPerformedByLead;
    }

    public void setAllSecurityChecksPerformedByLead(boolean allSecurityChecksPerformedByLead) {
        this.allSecurityChecksPerformedByLead = allSecurityChecksPerformedByLead;
    }

    public boolean isFlight() {
        return isFlight;
    }

    public void setIsFlight(boolean isFlight) {
        this.isFlight = isFlight;
    }

    public Flight getFlight() {
        return flight;
    }

    public void setFlight(Flight flight) {
        this.flight = flight;
    }

    public MissionVariant getVariant() {
        return variant;
    }

    public void setVariant(MissionVariant variant) {
        this.variant = variant;
    }

    public boolean getAllTasksComplete() {
        return allTasksComplete;
    }

    public void setAllTasksComplete(boolean allTasksComplete) {
        this.allTasksComplete = allTasksComplete;
    }

    public boolean needsAdditionalCleaning() {
        return needsAdditionalCleaning;
    }

    public void setNeedsAdditionalCleaning(boolean needsAdditionalCleaning) {
        this.needsAdditionalCleaning = needsAdditionalCleaning;
    }

    public String getAdditionalNote() {
        return additionalNote;
    }

    public void setAdditionalNote(String additionalNote) {
        this.additionalNote = additionalNote;
    }

    public HashMap<Integer, TeamMissionMember> getTeamMembers() {
        return teamMembers;
    }

    public void setTeamMembers(HashMap<Integer, TeamMissionMember> teamMembers) {
        this.teamMembers = teamMembers;
    }

    public boolean allowCompleteTaskNonSequential() {
        return allowCompleteTaskNonSequential;
    }

    public void setFresh(Boolean fresh) {
        isFresh = fresh;
    }

    public void setLeadId(int id) {
        if (lead != null) {
            lead.setUserId(id);
        } else {
            lead = new UserContact(id);
        }
    }

    public UserContact getLead () {
        return lead;
    }

    public void setLead (UserContact u) {
        lead = u;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    /**
     * Reads the flight's arrival date; the value stored by setArrivalDate is not returned here.
     */
    public String getArrivalDate() {
        return  flight.getArrivalDate();
    }

    public void setArrivalDate(String arrivalDate) {
        this.arrivalDate = arrivalDate;
    }

    public String getDepartureDate() {
        return departureDate;
    }

    public void setDepartureDate(String departureDate) {
        this.departureDate = departureDate;
    }

    public String getFinishCleaningDate() {
        return finishCleaningDate;
    }

    public void setFinishCleaningDate(String finishCleaningDate) {
        this.finishCleaningDate = finishCleaningDate;
    }

    public void setPausedDate(String pausedDate) {
        this.pausedDate = pausedDate;
    }

    public void setResumedDate(String resumedDate) {
        this.resumedDate = resumedDate;
    }

    public void setCompletedDate(String completedDate) {
        this.completedDate = completedDate;
    }

    public void setJobId(int jobId) {
        this.jobId = jobId;
    }

    public void setScheduleReference(int scheduleReference) {
        this.scheduleReference = scheduleReference;
    }

    public String getAssignedDate() {
        return assignedDate;
    }

    public void setAssignedDate(String assignedDate) {
        this.assignedDate = assignedDate;
    }

    public ArrayList<UserTask> getTasks() {
        return tasks;
    }

    public boolean shouldPauseDurationAdjustTaskPlannedDates() {
        return shouldPauseDurationAdjustTaskPlannedDates;
    }

    public void setShouldPauseDurationAdjustTaskPlannedDates(boolean shouldPauseDurationAdjustTaskPlannedDates) {
        this.shouldPauseDurationAdjustTaskPlannedDates = shouldPauseDurationAdjustTaskPlannedDates;
    }



    /**
     * Delegates the search to GlobalMissionService, passing the list that fromFullJson may leave
     * null.
     */
    public MissionOtherClass getMissionOtherClassById(int maId) {
        return GlobalMissionService.getMissionOtherClassById(getMissionOtherClasses(), maId);
    }

    public MissionOtherClass getMissionOtherClassByCode(String classCode) {
        return GlobalMissionService.getMissionOtherClassByCode(getMissionOtherClasses(), classCode);
    }

    /**
     * Scan result which is returned by barcode scanner library
     */
    private BarcodeActivity.ScanResult scanResult = BarcodeActivity.ScanResult.None;

    /**
     * Lists every field, including whole task lists and member maps, so the text can be long for
     * large missions.
     */
    public String toString() {
        return "Mission{" +
                "id=" + id +
                ", jobId=" + jobId +
                ", scheduleReference=" + scheduleReference +
                ", name='" + name + '\'' +
                ", allottedTime=" + allottedTime +
                ", usedTime=" + usedTime +
                ", missionId=" + missionId +
                ", status='" + status + '\'' +
                ", createdDate='" + createdDate + '\'' +
                ", assignedDate='" + assignedDate + '\'' +
                ", arrivalDate='" + arrivalDate + '\'' +
                ", departureDate='" + departureDate + '\'' +
                ", finishCleaningDate='" + finishCleaningDate + '\'' +
                ", startDate='" + startDate + '\'' +
                ", pausedDate='" + pausedDate + '\'' +
                ", resumedDate='" + resumedDate + '\'' +
                ", completedDate='" + completedDate + '\'' +
                ", tasks=" + tasks +
                ", missionType=" + missionType +
                ", airplaneConfiguration=" + airplaneConfiguration +
                ", airportLocation=" + airportLocation +
                ", flight=" + flight +
                ", lead=" + lead +
                ", variant=" + variant +
                ", allTasksComplete=" + allTasksComplete +
                ", plannedMissionEndTime='" + plannedMissionEndTime + '\'' +
                ", allowComputedLengthExceedDefault=" + allowComputedLengthExceedDefault +
                ", needsAdditionalCleaning=" + needsAdditionalCleaning +
                ", additionalNote='" + additionalNote + '\'' +
                ", pauseEvents=" + pauseEvents +
                ", teamMemberIds=" + teamMemberIds +
                ", firstStart=" + firstStart +
                ", assignedToMe=" + assignedToMe +
                ", membershipStatus=" + membershipStatus +
                ", tailScanRequiredOnStart=" + tailScanRequiredOnStart +
                ", tailScanRequiredOnComplete=" + tailScanRequiredOnComplete +
                ", tailScannedOnStart=" + tailScannedOnStart +
                ", tailScannedOnComplete=" + tailScannedOnComplete +
                ", standbyTime=" + standbyTime +
                ", allCoachTrayTablesCleaned=" + allCoachTrayTablesCleaned +
                ", allTrayTablesCleaned=" + allTrayTablesCleaned +
                ", teamMembers=" + teamMembers +
                ", locationDevices=" + locationDevices +
                ", scanResult=" + scanResult +
                ", defaultMissionType=" + defaultMissionType +
                ", missionOtherClasses=" + missionOtherClasses +
                ", homeBaseDepartureOffset=" + homeBaseDepartureOffset +
                ", hasDynamicDuration=" + hasDynamicDuration +
                ", normalAllottedTime=" + normalAllottedTime +
                ", taskViewMode=" + taskViewMode +
                ", isAutoCompleteOnLeadLastTaskCompletion=" + isAutoCompleteOnLeadLastTaskCompletion +
                ", disableCheatingPrevention=" + disableCheatingPrevention +
                ", hasSafetyCard=" + hasSafetyCard +
                ", safetyCardComment='" + safetyCardComment + '\'' +
                ", isSafetyCardPlacedCorrect=" + isSafetyCardPlacedCorrect +
                ", allSecurityChecksPerformedByLead=" + allSecurityChecksPerformedByLead +
                ", isFresh=" + isFresh +
                ", isFlight=" + isFlight +
                ", syncId='" + syncId + '\'' +
                ", airportId=" + airportId +
                ", joined=" + joined +
                ", hasOtherLocationThanSchedule=" + hasOtherLocationThanSchedule +
                ", airplaneTailNumber=" + airplaneTailNumber +
                ", userInputDisabled=" + userInputDisabled +
                ", allowCompleteTaskNonSequential=" + allowCompleteTaskNonSequential +
                ", shouldPauseDurationAdjustTaskPlannedDates=" + shouldPauseDurationAdjustTaskPlannedDates +
                '}';
    }
}
