/*
 * Holds the integer codes and string keys used to read and write notification payloads and their
 * metadata. Keys are matched exactly, case included. As a result, several constants that look
 * alike hold distinct keys, while some pairs hold the very same key. Changing a value changes
 * which entry a lookup finds, not just a name.
 */
package com.cyririo.android.notification;

/**
 * Class containing constants to access a Notification metadata
 */
public class NotificationConstants {

    /**
     * Lower-camel key, while most keys below start with a capital letter.
     */
    public static final String USER_METADATA = "userMetadata";
    /**
     * Integer codes, not keys; all the other constants in this class are strings.
     */
    public static final int GENERAL_CONFIGURATION_CHANGE = 2;
    public static final int TASK_START_END_DATES_CHANGED = 32;

    public static final String USER_ID = "UserId";
    public static final String POSITION = "Position";
    public static final String SUB_POSITION = "SubPosition";
    public static final String FIRST_NAME = "FirstName";
    public static final String LAST_NAME = "LastName";
    /**
     * The REQUESTED_ pair here and the REQUEST_ pair further down hold different keys:
     * RequestedAgentFirstName versus RequestAgentFirstName.
     */
    public static final String REQUESTED_AGENT_ID = "RequestedAgentId";
    public static final String REQUESTED_AGENT_FIRST_NAME = "RequestedAgentFirstName";
    public static final String REQUESTED_AGENT_LAST_NAME = "RequestedAgentLastName";
    public static final String MEMBER_ID = "MemberId";

    /**
     * Lower-camel senderId, unlike the capitalised keys around it.
     */
    public static final String SENDER_ID = "senderId";
    public static final String IS_READ = "IsRead";
    public static final String FROM = "From";
    public static final String BODY = "Body";
    public static final String SUBJECT = "Subject";
    public static final String COMMENT = "Comment";
    public static final String AGENT_FIRST_NAME = "AgentFirstName";
    public static final String AGENT_LAST_NAME = "AgentLastName";
    public static final String REQUEST_AGENT_FIRST_NAME = "RequestAgentFirstName";
    public static final String REQUEST_AGENT_LAST_NAME = "RequestAgentLastName";
    public static final String CATEGORY = "Category";
    public static final String CATEGORY_ID = "CategoryId";
    public static final String TITLE = "Title";

    public static final String TASK_ID = "TaskId";
    public static final String TEAM_MISSION_TASK_ID = "TeamMissionTaskId";
    /**
     * The task name key is just Name.
     */
    public static final String TASK_NAME = "Name";
    /**
     * Same Duration key as DURATION further down.
     */
    public static final String TASK_DURATION = "Duration";
    public static final String TASKS_DURATIONS = "TaskDurations";
    public static final String TASKS = "Tasks";

    public static final String IS_LEAD = "IsLead";
    public static final String MISSION_STATUS = "MissionStatus";
    public static final String ASSIGNED_TEAM_ID = "AssignedTeamId";
    public static final String ASSIGNED_TEAM_JOB_GROUP_ID = "AssignedTeamJobGroupId";
    public static final String DEFAULT_MISSION_TYPE = "DefaultMissionType";

    /**
     * This and the other values in braces hold brace-wrapped text rather than a field-style name.
     */
    public static final String MISSION_TYPE_STRING = "{mission_type}";
    public static final String DEFAULT_MISSION_TYPE_ID = "DefaultMissionTypeId";
    public static final String MISSION_TYPE_NAME = "MissionTypeName";
    public static final String TAIL_NUMBER_CODE = "TailNumberCode";
    public static final String LEAD_USER_ID = "LeadUserId";
    public static final String ASSIGNED_LEAD_USER_ID = "AssignedLeadUserId";

    public static final String AWARD_ID = "AwardId";
    public static final String BONUS_XP = "BonusXp";

    public static final String EXPIRED_TOKEN = "ExpiredToken";

    public static final String REVIEWED = "reviewed";
    /**
     * Holds ResumeDate, without the d the constant's name suggests.
     */
    public static final String RESUMED_DATE = "ResumeDate";
    public static final String PAUSED_DATE = "PausedDate";
    public static final String ASSIGNED_DATE = "AssignedDate";

    public static final String FEED_ID = "FeedId";
    public static final String TEAM_ID = "TeamId";
    public static final String SOURCE_TEAM_ID = "SourceTeamId";
    public static final String LEAD_FIRST_NAME = "LeadFirstName";
    public static final String LEAD_LAST_NAME = "LeadLastName";
    public static final String TARGET_LEAD_FIRST_NAME = "TargetLeadFirstName";
    public static final String TARGET_LEAD_LAST_NAME = "TargetLeadLastName";
    public static final String TEAM_AIRPORT_ID = "TeamAirportId";
    public static final String OLD_MISSION_TYPE_STRING = "{old_mission_type}";
    public static final String OLD_DEFAULT_MISSION_TYPE_NAME = "OldDefaultMissionTypeName";
    public static final String TAIL_NUMBER = "{tail_number}";
    public static final String OLD_TAIL_NUMBER_STRING = "{old_tail_number}";
    public static final String OLD_TAIL_NUMBER_CODE = "OldTailNumberCode";
    /**
     * Gate constants use AirportLocation keys: this one reads the location name, GATE_NUMBER the
     * id, and the OLD_ ones their previous values.
     */
    public static final String GATE_NUMBER_NAME = "AirportLocationName";
    public static final String MISSION_GATE_STRING = "{mission_gate}";
    public static final String OLD_MISSION_GATE_STRING = "{old_mission_gate}";
    public static final String OLD_GATE_NAME = "OldAirportLocationName";
    public static final String OLD_GATE_NUMBER = "OldAirportLocationId";

    public static final String STATUS = "Status";
    public static final String OPERATION = "Operation";
    public static final String TEAM_MEMBER_ID = "TeamMissionMemberId";

    /**
     * NOTE_TYPE and METADATA_NOTE_TYPE both hold NoteType.
     */
    public static final String NOTE_TYPE = "NoteType";
    public static final String METADATA = "metadata";
    public static final String RECEIVERS = "receivers";
    /**
     * Lower-camel entityId, distinct from METADATA_ENTITY_IT's EntityId.
     */
    public static final String ENTITY_ID = "entityId";
    /**
     * type and subType differ from METADATA_TYPE and METADATA_SUB_TYPE only in the case of the
     * first letter.
     */
    public static final String TYPE = "type";
    public static final String SUB_TYPE = "subType";
    public static final String MESSAGE = "message";
    /**
     * Same JobId key as JOB_ID_UPPER; JOB_ID holds jobId, which a case-sensitive lookup treats as
     * another key.
     */
    public static final String METADATA_JOB_ID = "JobId";
    public static final String METADATA_ENTITY_IT = "EntityId";
    public static final String METADATA_NOTE_TYPE = "NoteType";
    public static final String METADATA_TYPE = "Type";
    public static final String METADATA_SUB_TYPE = "SubType";
    public static final String METADATA_ID = "Id";
    public static final String METADATA_DATE_CREATED = "DateCreated";
    public static final String OTHER_ITEM_ID = "OtherItemTypeId";

    public static final String ALLOTTED_TIME = "AllottedTime";
    /**
     * Holds AdjustedAllotedTime, spelled that way; a lookup only matches that exact text.
     */
    public static final String ADJUST_ALLOTTED_TIME = "AdjustedAllotedTime";

    public static final String ARRIVAL_DATE = "ArrivalDate";
    public static final String CURRENT_PLANNED_END_DATE = "CurrentPlannedEndDate";
    public static final String CURRENT_PLANNED_START_DATE = "CurrentPlannedStartDate";
    public static final String OFFICIAL_START_DATE = "OfficialStartDate";
    /**
     * Holds TeamMissionTasksPlannedDates, a different word than the constant's name.
     */
    public static final String PLANNED_MISSION_START_TIME = "TeamMissionTasksPlannedDates";
    public static final String PREVIOUS_PLANNED_END_DATE = "PreviousPlannedEndDate";
    public static final String PREVIOUS_PROPERTY_VALUE = "PreviousPropertyValue";
    public static final String NEW_PROPERTY_VALUE = "NewPropertyValue";
    public static final String PROPERTY_NAME = "PropertyName";
    public static final String PREVIOUS_PLANNED_START_DATE = "PreviousPlannedStartDate";

    public static final String NEW_STATUS = "NewStatus";
    public static final String CONVERSATION_ID = "ConversationId";

    public static final String LEVEL_NAME = "LevelName";

    public static final String HAS_PENDING_MISSIONS = "HasPendingMissions";

    public static final String HAS_USER_METADATA = "hasUserMetadata";

    /**
     * Lower-camel dateCreated, distinct from METADATA_DATE_CREATED's DateCreated.
     */
    public static final String DATE_CREATED = "dateCreated";
    public static final String JOB_ID_UPPER = "JobId";
    public static final String FROM_USER = "FromUser";
    public static final String JOB_ID = "jobId";
    public static final String IS_SILENT = "isSilent";
    public static final String ICON_URL = "IconUrl";
    /**
     * Sender fields use lower camel case, unlike FROM_USER just above.
     */
    public static final String SENDER_FIRST_NAME = "senderFirstName";
    public static final String SENDER_LAST_NAME = "senderLastName";
    public static final String SENDER_PHOTO = "senderPhoto";

    public static final String DELIVERED = "delivered";
    public static final String REF_CODE = "RefCode";
    public static final String DURATION = "Duration";
    public static final String GATE_NUMBER = "AirportLocationId";
    /**
     * Lower-case id, distinct from METADATA_ID's Id.
     */
    public static final String ID = "id";
    public static final String FLIGHT_ID = "FlightId";
}
