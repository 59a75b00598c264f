/*
 * Shared constant values for missions: keys for Bundle and Intent extras, JSON property names for
 * mission data, section names, reference codes for kinds of other items, and category ids. The
 * class holds constants only and runs no code. MissionLeadViewAgentTask writes its arguments under
 * EXTRA_AGENT_NAME, TYPE and EXTRA_MISSION, and reads EXTRA_AGENT_ID from the nested mission
 * Bundle. Writer and reader must therefore use these exact constants, because a Bundle lookup
 * under any other string finds nothing.
 */
package com.cyririo.android.jobapps.missions;

/**
 * Helper class to hold constants for the missions bundles and events.
 */
public class MissionConstants {

    /**
     * Names for the kinds of other items. Lost and found, maintenance, security and boarding pass
     * each have a reference code and a category id further down; blockout has only a category id.
     */
    public static final String BLOCKOUT = "blockOut";
    public static final String SECURITY = "security";
    public static final String MAINTENANCE = "maintenance";
    public static final String LOST_AND_FOUND = "lostandfound";
    public static final String BOARDING_PASS = "boardingPass";

    //Back icon padding left
    public static final int LEFT_PADDING_BACK_ICON = 16;
    /**
     * Holds the same string as EXTRA_MISSION, so both names read and write the same extra.
     */
    public static final String EXTRA_MISSION_INFO = "mission";

    //Misison Sections
    public static final String HOME_SECTION = "Home";
    /**
     * Section names are compared as exact strings, so their case must be kept as written.
     */
    public static final String ROSTER_SECTION = "Roster";
    public static final String TALK_SECTION = "TalkSection";

    public static final int ZERO = 0;

    public static final String SELECTED_ROW = "selectedRow";
    public static final String SELECTED_SEAT = "selectedSeat";
    public static final String LEAD_OTHER_ITEM_MENU = "LeadOtherItemMenu";
    public static final String LEAD_OTHER_RECOVERY = "LeadOtherRecovery";
    public static final String MISSION_SCREEN = "missionScreen";

    /**
     * MissionLeadViewAgentTask compares its TYPE argument with this value. On a match it switches
     * the activity footer to the view-only buttons.
     */
    public static final String AGENT_TASKS_VIEW_ONLY_SOURCE = "agentTasksViewOnly";
    public static final String LEAD_VIEW_AGENT_TASKS = "leadViewAgentTasks";

    //Report
    public static final String ITEM_SNAPSHOT_PATH = "itemSnapshot.png";

    //Json constants
    public static final String HAS_DYNAMIC_DURATION = "HasDynamicDuration";
    public static final String UNASSIGNED = "UNASSIGNED";
    /**
     * org.json matches property names case-sensitively, so each value must match the spelling in
     * the JSON exactly.
     */
    public static final String START_DATE_JSON = "StartDate";
    public static final String MISSION_ID_JSON = "MissionId";
    public static final String NAME_JSON = "Name";
    public static final String ID_JSON = "Id";
    public static final String STATUS_JSON = "Status";
    /**
     * The value is CompletedDate, with a d that the constant name lacks; search by the value when
     * tracing the JSON.
     */
    public static final String COMPLETE_DATE_JSON = "CompletedDate";
    public static final String CREATED_DATE_JSON = "CreatedDate";
    public static final String ASSIGNED_DATE_JSON = "AssignedDate";
    public static final String MEMBERS_JSON = "Members";
    public static final String LEAD_JSON = "Lead";
    public static final String PAUSES_HISTORY_JSON = "PausesHistory";
    public static final String VARIANT_JSON = "Variant";
    public static final String FINISH_CLEANING_DATE_JSON = "FinishCleaningDate";
    public static final String TIME_USED_JSON = "TimeUsed";
    public static final String ALLOTTED_TIME_JSON = "AllottedTime";
    public static final String NORMAL_ALLOTTED_TIME_JSON = "NormalAllottedTime";
    public static final String HOME_BASE_DEPARTURE_OFFSET = "HomeBaseDepartureOffset";
    public static final String ALLOW_COMPUTED_LENGTH_EXCEED_DEFAULT = "AllowComputedLengthExceedDefault";
    public static final String STAND_BY_TIME_JSON = "StandByTime";
    public static final String JOB_ID_JSON = "JobId";
    /**
     * Holds the same string as MISSION_ID_JSON, so both constants address one property.
     */
    public static final String MISSION_ID = "MissionId";
    public static final String MISSION_TYPE_JSON = "MissionType";
    public static final String MISSION_TYPE_ID = "MissionTypeId";
    public static final String TASKS_JSON = "Tasks";
    public static final String FLIGHT_JSON = "Flight";
    public static final String LOCATIONS_JSON = "Locations";
    public static final String SCHEDULE_REFERENCE_JSON = "ScheduleReference";
    public static final String TEAM_MISSION_TYPE_JSON = "TeamMissionType";
    public static final String MISSION_OTHER_CLASSES_JSON = "MissionOtherClasses";

    //Locations
    public static final String LOCATION_DEVICE_DTO_JSON = "LocationDeviceDto";

    //Tail Number
    public static final String AIRPLANE_TAIL_NUMBER_JSON = "AirplaneTailNumber";
    /**
     * These four values form pairs: whether a tail scan is required, and whether it was done, at
     * start and at completion.
     */
    public static final String TAIL_SCANNED_ON_START_JSON = "TailScannedOnStart";
    public static final String TAIL_SCAN_REQUIRED_ON_START_JSON = "TailScanRequiredOnStart";
    public static final String TAIL_SCANNED_ON_COMPLETE_JSON = "TailScannedOnComplete";
    public static final String TAIL_SCAN_REQUIRED_ON_COMPLETE_JSON = "TailScanRequiredOnComplete";

    //Safety Card
    public static final String SAFETY_CARD = "SafetyCard";
    public static final String IS_SAFETY_CARD_PLACED_CORRECT = "IsSafetyCardPlacedCorrect";
    public static final String SAFETY_CARD_COMMENT = "SafetyCardComment";

    public static final String ALL_SECURITY_CHECKS_PERFORMED_BY_LEAD = "AllSecurityChecksPerformedByLead";

    //Airport location
    public static final String AIRPORT_LOCATION_JSON = "AirportLocation";
    public static final String ALL_TASKS_COMPLETED_JSON = "AllTasksCompleted";
    public static final String RESUMED_DATE_JSON = "ResumedDate";
    public static final String PAUSED_DATE_JSON = "PausedDate";
    /**
     * The key is ScreenType, although the constant is named TYPE. MissionLeadViewAgentTask stores
     * the name of its source screen under it.
     */
    public static final String TYPE = "ScreenType";
    public static final String ACTIVITY = "activity";
    /**
     * MissionLeadViewAgentTask nests the whole mission Bundle under this key. It then reads the
     * agent id and the task id to open from that inner Bundle, not from the outer arguments.
     */
    public static final String EXTRA_MISSION = "mission";
    public static final String AUTO_COMPLETE_ON_LEAD_LAST_TASK_COMPLETION = "AutoCompleteOnLeadLastTaskCompletion";
    public static final String TASK_VIEW_MODE = "TaskViewMode";
    public static final String PLANNED_MISSION_END_TIME = "PlannedMissionEndTime";

    //Scan
    public static final int SCAN_BARCODE_REQUEST_CODE = 1;
    /**
     * Item extras use mixed spellings, such as categoryId and categoryrefcode, so the exact
     * strings must be used on both the sending and the receiving side.
     */
    public static final String ITEM_TYPE_PROPERTY_VALUES_EXTRA = "itemTypePropertyValues";
    public static final String ITEM_DESCRIPTION_EXTRA = "description";
    public static final String ITEM_CATEGORY_EXTRA = "categoryId";
    public static final String ITEM_CATEGORY_REF_CODE_EXTRA = "categoryrefcode";
    public static final String ITEM_TYPE_EXTRA = "itemType";
    public static final String ITEM_COUNT_EXTRA = "itemCountExtra";
    public static final String SCANNED_DATA = "scannedData";
    public static final String ITEM_TO_EDIT_EXTRA = "item";

    //Needs additional cleaning
    public static final String ADDITIONAL_CLEANING_IS_NEEDED = "NeedsAdditionalCleaning";
    public static final String NEEDS_ADDITIONAL_CLEANING_NOTE = "AdditionalNote";

    public static final String DISABLE_CHEATING_PREVENTION = "DisableCheatingPrevention";
    public static final String CONFIRMATION_NUMBER = "confirmationNumber";
    public static final String FIRST_NAME = "firstName";
    public static final String LAST_NAME = "lastName";
    public static final String EXTRA_TASKS = "tasks";

    public static final String EXTRA_MISSION_PAGE = "MissionPageExtra";

    public static final String SELECTED_SECTION_NAME = "selectedSectionName";

    //Agent extras
    public static final String EXTRA_AGENT = "agent";
    /**
     * Bundle.getInt returns 0 when this key is absent. MissionLeadViewAgentTask then uses 0 as the
     * team member id.
     */
    public static final String EXTRA_AGENT_ID = "agentId";
    public static final String EXTRA_AGENT_NAME = "agentName";

    public static final String AIRPLANE_LOCATION_EXTRA = "airplaneLocation";

    public static final String MISSION_ROSTER_ONLY = "MissionRosterOnly";

    //Categories reference codes
    public static final String LOST_AND_FOUND_REFCODE = "MOC#1";
    /**
     * The number after # matches the category ids below: 1, 2, 3 and 5. The number 4 belongs to
     * blockout, which has no reference code here.
     */
    public static final String MAINTENANCE_REFCODE = "MOC#2";
    public static final String SECURITY_REFCODE = "MOC#3";
    public static final String BOARDING_PASS_REFCODE = "MOC#5";
    public static final String MISSION_OTHER_ITEMS = "MissionOtherItems";
    /**
     * Lost and found is 1, maintenance 2, security 3, blockout 4 and boarding pass 5. These ids
     * pair with the names and reference codes above.
     */
    public static int LOST_AND_FOUND_CATEGORY_ID = 1;
    public static int MAINTENANCE_CATEGORY_ID = 2;
    public static int SECURITY_CATEGORY_ID = 3;
    public static int BLOCKOUT_CATEGORY_ID = 4;
    public static int BOARDING_PASS_CATEGORY_ID = 5;
    /**
     * NOTES and NOTES_ONLY differ only by the suffix Only, so a mistyped key would select the
     * other entry.
     */
    public static final String NOTES = "MissionNotes";
    public static final String NOTES_ONLY = "MissionNotesOnly";
}
