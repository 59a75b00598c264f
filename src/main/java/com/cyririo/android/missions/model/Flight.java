/*
 * Holds one flight from the missions API response and moves it between three forms: an org.json
 * object (read by the JSONObject constructor and written by toJson), a Parcel (written by
 * writeToParcel and read back by the Parcel constructor through CREATOR), and Gson, which binds
 * the annotated fields to the same key constants. Segment numbers that arrive as "null" are shown
 * as "--" and turned back into "null" on output. Planned missions and schedule references are
 * lists searched by job id and schedule reference number, and the first match is returned. Nested
 * objects and lists are shared by reference, including by the copy constructor.
 */
package com.cyririo.android.missions.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.cyririo.android.jobapps.missions.model.PlannedMission;
import com.cyririo.android.profile.model.Airport;
import com.cyririo.android.resources.model.Airline;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Flight representation, built from the missions API response.
 */
public class Flight implements Parcelable {

    /**
     * Log Tag
     */
    private final static String TAG = Flight.class.getCanonicalName();


    public static final String ID_JSON = "Id";
    private static final String CREATED_DATE_JSON = "CreatedDate";
    private static final String SAS_STATUS_JSON = "SasStatus";
    private static final String IS_AUTOMATIC_JSON = "IsAutomatic";
    private static final String ARRIVING_SEG_ID_JSON = "ArrivingSegId";
    private static final String ARRIVING_SEG_NUMBER_JSON = "ArrivingSegNumber";
    private static final String ARRIVING_SEG_DELAY_JSON = "ArrivingSegDelay";
    private static final String DEPARTING_SEG_ID_JSON = "DepartingSegId";
    private static final String DEPARTING_SEG_NUMBER_JSON = "DepartingSegNumber";
    private static final String DEPARTING_SEG_DELAY_JSON = "DepartingSegDelay";
    private static final String ARRIVAL_DATE_JSON = "ArrivalDate";
    private static final String DEPARTURE_DATE_JSON = "DepartureDate";
    public static final String SHOULD_SPLIT_SEGMENTS = "ShouldSplitSegments";
    public static final String SCHEDULE_REFERENCES = "ScheduleReferences";

    private static final String ARRIVING_SEG_AIRPORT_JSON = "ArrivingSegAirport";
    private static final String DEPARTING_SEG_AIRPORT_JSON = "DepartingSegAirport";

    private static final String AIRPLANE_MODEL_JSON = "AirplaneModel";
    private static final String AIRPLANE_TAIL_NUMBER_JSON = "AirplaneTailNumber";
    private static final String AIRLINE_JSON = "Airline";
    private static final String REGIONAL_CARRIER_AIRLINE = "RegionalCarrierAirline";

    private static final String EXTENDED_PROPERTIES = "ExtendedProperties";
    /**
     * Placeholder shown for a segment number that came in as "null" or was never set; toJson sends
     * it back out as the string "null".
     */
    private static final String DASHES = "--";

    public static final String EXTRA_ID = "flightId";
    public static final String EXTRA_DATA = "flightDto";
    public static final String PLANNED_MISSIONS = "PlannedMissions";


    /**
     * Missions Statuses
     */
    public enum MissionStatus {
        /**
         * Each constant carries the integer the server uses in the SasStatus field; getValue
         * returns it and fromInteger maps it back.
         */
        None            (-1),
        Placeholder     (0),
        Assigned        (1),
        Completed       (8);

        private final int id;

        MissionStatus(int id) {
            this.id = id;
        }

        /**
         * Codes other than 0, 1 and 8 fall through to None, so an unrecognised status such as 5
         * becomes None and is later written out as -1.
         */
        public static MissionStatus fromInteger(int x) {
            switch (x) {
                case 0:
                    return Placeholder;
                case 1:
                    return Assigned;
                case 8:
                    return Completed;
            }
            return None;
        }

        public int getValue() {
            return id;
        }
    }

    public enum ScheduleStatus {
        Unknown, EnRoute, AtGate, AtGateDelayed, Cleaning, Completed
    };


    @SerializedName(ID_JSON)
    private int id;

    @SerializedName(CREATED_DATE_JSON)
    private String createdDate;

    /**
     * Only the Gson mapping of SasStatus fills this field; the JSONObject and Parcel constructors
     * turn the same integer into missionStatus instead.
     */
    @SerializedName(SAS_STATUS_JSON)
    private int sasStatus;

    private MissionStatus missionStatus;

    @SerializedName(IS_AUTOMATIC_JSON)
    private boolean isAutomatic;

    @SerializedName(ARRIVING_SEG_ID_JSON)
    private String arrivingSegmentId;

    @SerializedName(ARRIVING_SEG_NUMBER_JSON)
    private String arrivingSegmentNumber;

    /**
     * Held as an int rather than a flag; isArrivingSegmentDelayed() reports true for any value
     * above 0.
     */
    @SerializedName(ARRIVING_SEG_DELAY_JSON)
    private int isArrivingSegmentDelayed;

    @SerializedName(DEPARTING_SEG_ID_JSON)
    private String departingSegmentId;

    @SerializedName(DEPARTING_SEG_NUMBER_JSON)
    private String departingSegmentNumber;

    /**
     * Same encoding as the arriving delay: any value above 0 counts as delayed.
     */
    @SerializedName(DEPARTING_SEG_DELAY_JSON)
    private int isDepartingSegmentDelayed;

    @SerializedName(ARRIVAL_DATE_JSON)
    private String arrivalDate;

    @SerializedName(DEPARTURE_DATE_JSON)
    private String departureDate;

    @SerializedName(ARRIVING_SEG_AIRPORT_JSON)
    private Airport arrivingSegmentAirport;

    @SerializedName(DEPARTING_SEG_AIRPORT_JSON)
    private Airport departingSegmentAirport;

    @SerializedName(AIRPLANE_MODEL_JSON)
    private AirplaneModel airplaneModel;

    @SerializedName(AIRPLANE_TAIL_NUMBER_JSON)
    private AirplaneTailNumber airplaneTailNumber;

    @SerializedName(AIRLINE_JSON)
    private Airline airline;

    /**
     * Stays null when the key is absent or JSON null; an empty array gives an empty list, and
     * toJson keeps that difference.
     */
    @SerializedName(PLANNED_MISSIONS)
    private ArrayList<PlannedMission> plannedMissions;

    @SerializedName(SHOULD_SPLIT_SEGMENTS)
    private boolean shouldSplitSegments;

    @SerializedName(SCHEDULE_REFERENCES)
    private ArrayList<ScheduleReferences> scheduleReferences;

    @SerializedName(REGIONAL_CARRIER_AIRLINE)
    private Airline regionalCarrierAirline;

    @SerializedName(EXTENDED_PROPERTIES)
    private ArrayList<ExtendedProperties> extendedProperties;

    public Flight() {
    }

    /**
     * Copies field references only, so the lists and nested objects are shared: adding to the
     * copy's plannedMissions also changes the original's list.
     */
    public Flight(final Flight flight) {
        this.id = flight.id;
        this.createdDate = flight.createdDate;
        this.missionStatus = flight.missionStatus;
        this.isAutomatic = flight.isAutomatic;
        this.arrivingSegmentId = flight.arrivingSegmentId;
        this.arrivingSegmentNumber = flight.arrivingSegmentNumber;
        this.isArrivingSegmentDelayed = flight.isArrivingSegmentDelayed;
        this.departingSegmentId = flight.departingSegmentId;
        this.departingSegmentNumber = flight.departingSegmentNumber;
        this.isDepartingSegmentDelayed = flight.isDepartingSegmentDelayed;
        this.arrivalDate = flight.arrivalDate;
        this.departureDate = flight.departureDate;
        this.arrivingSegmentAirport = flight.arrivingSegmentAirport;
        this.departingSegmentAirport = flight.departingSegmentAirport;
        this.airplaneModel = flight.airplaneModel;
        this.airplaneTailNumber = flight.airplaneTailNumber;
        this.airline = flight.airline;
        this.plannedMissions = flight.plannedMissions;
        this.regionalCarrierAirline = flight.regionalCarrierAirline;
        this.extendedProperties = flight.extendedProperties;
        this.shouldSplitSegments = flight.shouldSplitSegments;
        this.scheduleReferences = flight.scheduleReferences;
    }

    /**
     * Id, ArrivalDate, DepartureDate, AirplaneModel and Airline are required, and their get calls
     * throw JSONException when a key is missing, which aborts the whole build; every other key is
     * read with opt calls, which give "", 0 or false when absent.
     */
    public Flight(JSONObject jsonObject) throws JSONException {

        id = jsonObject.getInt(ID_JSON);
        createdDate = jsonObject.optString(CREATED_DATE_JSON);
        // optInt gives 0 for a missing key, so a flight without SasStatus becomes Placeholder, not
        // None.
        missionStatus = MissionStatus.fromInteger(jsonObject.optInt(SAS_STATUS_JSON));
        isAutomatic = jsonObject.optBoolean(IS_AUTOMATIC_JSON);
        arrivingSegmentId = jsonObject.optString(ARRIVING_SEG_ID_JSON);
        arrivingSegmentNumber = jsonObject.optString(ARRIVING_SEG_NUMBER_JSON);
        // org.json's optString returns the text "null" for a JSON null, so both a JSON null and
        // the literal string become "--"; a missing key gives "" and stays empty.
        if (arrivingSegmentNumber.equalsIgnoreCase("null")) {
            arrivingSegmentNumber = DASHES;
        }
        isArrivingSegmentDelayed = jsonObject.optInt(ARRIVING_SEG_DELAY_JSON);
        departingSegmentId = jsonObject.optString(DEPARTING_SEG_ID_JSON);
        departingSegmentNumber = jsonObject.optString(DEPARTING_SEG_NUMBER_JSON);
        if (departingSegmentNumber.equalsIgnoreCase("null")) {
            departingSegmentNumber = DASHES;
        }
        isDepartingSegmentDelayed = jsonObject.optInt(DEPARTING_SEG_DELAY_JSON);

        // Both has and isNull are checked so that an explicit JSON null never reaches
        // getJSONObject, which would throw.
        if (jsonObject.has(REGIONAL_CARRIER_AIRLINE) && !jsonObject.isNull(REGIONAL_CARRIER_AIRLINE)) {
            regionalCarrierAirline = new Airline(jsonObject.getJSONObject(REGIONAL_CARRIER_AIRLINE));
        }

        arrivalDate = jsonObject.getString(ARRIVAL_DATE_JSON);
        departureDate = jsonObject.getString(DEPARTURE_DATE_JSON);

        // optJSONObject returns null for a missing, null or non-object value, which leaves the
        // airport null, and toJson then omits the key.
        JSONObject arrivingAirport = jsonObject.optJSONObject(ARRIVING_SEG_AIRPORT_JSON);
        if (arrivingAirport != null) {
            arrivingSegmentAirport = new Airport(arrivingAirport);
        }

        JSONObject departingAirport = jsonObject.optJSONObject(DEPARTING_SEG_AIRPORT_JSON);
        if (departingAirport != null) {
            departingSegmentAirport = new Airport(departingAirport);
        }

        // Unlike the tail number just below, the model is required: a missing or null
        // AirplaneModel throws here.
        airplaneModel = new AirplaneModel(jsonObject.getJSONObject(AIRPLANE_MODEL_JSON));
        JSONObject tailNumberJSON = jsonObject.optJSONObject(AIRPLANE_TAIL_NUMBER_JSON);
        if (tailNumberJSON != null) {
            airplaneTailNumber = new AirplaneTailNumber(tailNumberJSON);
        }

        airline = new Airline(jsonObject.getJSONObject(AIRLINE_JSON));

        // Extended Properties can be null
        JSONArray extendedPropertiesJSON = null;

        // Same guard as for the regional carrier, so a JSON null leaves the list null instead of
        // throwing.
        if (jsonObject.has(EXTENDED_PROPERTIES) && !jsonObject.isNull(EXTENDED_PROPERTIES)) {
            extendedPropertiesJSON = jsonObject.getJSONArray(EXTENDED_PROPERTIES);
        }

        if (extendedPropertiesJSON != null) {
            extendedProperties = new ArrayList<>();
            // Each element must be an object, because getJSONObject(i) throws otherwise; an empty
            // array yields an empty, non-null list.
            for (int i = 0; i < extendedPropertiesJSON.length(); i++) {
                extendedProperties.add(new ExtendedProperties(extendedPropertiesJSON.getJSONObject(i)));
            }
        }

        JSONArray plannedMissionsJSON = null;

        // PlannedMissions can be null
        if (jsonObject.has(PLANNED_MISSIONS) && !jsonObject.isNull(PLANNED_MISSIONS)) {
            plannedMissionsJSON = jsonObject.getJSONArray(PLANNED_MISSIONS);
        }

        // Each element is parsed by the PlannedMission constructor in array order, so later
        // lookups return the earliest matching entry.
        if (plannedMissionsJSON != null) {
            plannedMissions = new ArrayList<>();
            for (int i = 0; i < plannedMissionsJSON.length(); i++) {
                plannedMissions.add(new PlannedMission(plannedMissionsJSON.getJSONObject(i)));
            }
        }

        // optBoolean gives false when the key is absent.
        this.shouldSplitSegments = jsonObject.optBoolean(SHOULD_SPLIT_SEGMENTS);

        JSONArray scheduleReferencesJSON = null;

        if (jsonObject.has(SCHEDULE_REFERENCES) && !jsonObject.isNull(SCHEDULE_REFERENCES)) {
            scheduleReferencesJSON = jsonObject.getJSONArray(SCHEDULE_REFERENCES);
        }
        // Entries keep array order, which decides which entry the schedule reference lookups
        // return first.
        if (scheduleReferencesJSON != null) {
            this.scheduleReferences = new ArrayList<>();
            for(int i = 0; i < scheduleReferencesJSON.length(); i++) {
                this.scheduleReferences.add(new ScheduleReferences(scheduleReferencesJSON.getJSONObject(i)));
            }
        }
    }

    /**
     * The declared return type is Object, but the value is always the JSONObject built here.
     * putOpt does nothing for a null value, so null strings and null objects are left out of the
     * output rather than written as JSON null.
     */
    public Object toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.putOpt(ID_JSON, this.id);
        jsonObject.putOpt(CREATED_DATE_JSON, this.createdDate);
        // missionStatus wins when set, so Completed is sent as 8; an instance filled only by Gson
        // has a null missionStatus and falls back to the raw sasStatus.
        jsonObject.putOpt(SAS_STATUS_JSON, this.missionStatus != null ? this.missionStatus.getValue() : this.sasStatus);
        jsonObject.putOpt(IS_AUTOMATIC_JSON, this.isAutomatic);
        jsonObject.putOpt(ARRIVING_SEG_ID_JSON, this.arrivingSegmentId);

        // Send "--" back as "null". Read through the getters, which give "--" for a flight built
        // in the app without segment numbers (CreateMissionActivity), so that it can be stored.
        if (getArrivingSegmentNumber().equalsIgnoreCase(DASHES)){
            jsonObject.putOpt(ARRIVING_SEG_NUMBER_JSON, "null");
        } else {
            // Any other value, including the empty string from a missing key, goes out unchanged.
            jsonObject.putOpt(ARRIVING_SEG_NUMBER_JSON, this.arrivingSegmentNumber);
        }

        jsonObject.putOpt(ARRIVING_SEG_DELAY_JSON, this.isArrivingSegmentDelayed);
        jsonObject.putOpt(DEPARTING_SEG_ID_JSON, this.departingSegmentId);

        // Send "--" back as "null"
        if (getDepartingSegmentNumber().equalsIgnoreCase(DASHES)){
            jsonObject.putOpt(DEPARTING_SEG_NUMBER_JSON, "null");
        } else {
            jsonObject.putOpt(DEPARTING_SEG_NUMBER_JSON, this.departingSegmentNumber);
        }

        jsonObject.putOpt(DEPARTING_SEG_DELAY_JSON, this.isDepartingSegmentDelayed);
        jsonObject.putOpt(ARRIVAL_DATE_JSON, this.arrivalDate);
        jsonObject.putOpt(DEPARTURE_DATE_JSON, this.departureDate);

        // Airports are written only when present, matching the optional reads in the JSONObject
        // constructor.
        if (arrivingSegmentAirport != null) {
            jsonObject.putOpt(ARRIVING_SEG_AIRPORT_JSON, this.arrivingSegmentAirport.toJsonObject());
        }

        if (departingSegmentAirport != null) {
            jsonObject.putOpt(DEPARTING_SEG_AIRPORT_JSON, this.departingSegmentAirport.toJsonObject());
        }

        // airplaneModel and airline are dereferenced without a check, so toJson requires both to
        // be set, as the JSONObject constructor guarantees; on a Flight from the no-argument
        // constructor it throws NullPointerException here.
        jsonObject.putOpt(AIRPLANE_MODEL_JSON, this.airplaneModel.toJson());

        if (this.airplaneTailNumber != null) {
            jsonObject.putOpt(AIRPLANE_TAIL_NUMBER_JSON, this.airplaneTailNumber.toJson());
        }

        jsonObject.putOpt(AIRLINE_JSON, this.airline.toJson());

        if (this.regionalCarrierAirline != null) {
            jsonObject.putOpt(REGIONAL_CARRIER_AIRLINE, this.regionalCarrierAirline.toJson());
        }

        // Lists are written only when non-null, so a list that was absent on input stays absent
        // and an empty list becomes [].
        if (plannedMissions != null) {
            JSONArray plannedMissionsJSON = new JSONArray();
            for (int i = 0; i < plannedMissions.size(); i++) {
                // Indices run from 0 upward, so the array keeps the list's order.
                plannedMissionsJSON.put(i, plannedMissions.get(i).getJson());
            }
            jsonObject.putOpt(PLANNED_MISSIONS, plannedMissionsJSON);
        }

        if (extendedProperties != null) {
            JSONArray extendedPropertiesJSON = new JSONArray();
            for (int i = 0; i < extendedProperties.size(); i++) {
                extendedPropertiesJSON.put(i, extendedProperties.get(i).toJson());
            }
            jsonObject.putOpt(EXTENDED_PROPERTIES, extendedPropertiesJSON);
        }

        if(scheduleReferences != null) {
            JSONArray scheduleReferencesJSON = new JSONArray();
            for (int i=0; i< scheduleReferences.size(); i++) {
                scheduleReferencesJSON.put(i, this.scheduleReferences.get(i).transformToJson());
            }
            // Plain put is used here, but the array is never null at this point, so the effect is
            // the same as putOpt.
            jsonObject.put(SCHEDULE_REFERENCES, scheduleReferencesJSON);
        }

        return jsonObject;
    }

    /**
     * Builds a smaller payload than toJson: the current location of the given schedule reference
     * plus the creation forms of model, tail number and airline. It needs a schedule reference
     * entry with that number, a location on it, and a tail number; otherwise a null is
     * dereferenced and NullPointerException is thrown.
     */
    public JSONObject getCreationJson (int scheduleReference) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("AirportLocation",
                getCurrentLocationBasedOnScheduleReference(scheduleReference).getCreationJson());

        jsonObject.put(AIRPLANE_MODEL_JSON, this.airplaneModel.getCreationJson());
        jsonObject.put(AIRPLANE_TAIL_NUMBER_JSON, this.airplaneTailNumber.getCreationJson());
        jsonObject.put(AIRLINE_JSON, this.airline.getCreationJson());

        return jsonObject;
    }

    /**
     * Reads values in exactly the order writeToParcel writes them; a field added to one method
     * must be added at the same position in the other, or every later value is read into the wrong
     * field.
     */
    protected Flight(Parcel parcel) {
        id = parcel.readInt();
        createdDate = parcel.readString();
        // The status travels as its integer; a null missionStatus is written as -1 and read back
        // as None.
        missionStatus = MissionStatus.fromInteger(parcel.readInt());
        isAutomatic = parcel.readByte() != 0;
        arrivingSegmentId = parcel.readString();
        arrivingSegmentNumber = parcel.readString();
        isArrivingSegmentDelayed = parcel.readInt();
        departingSegmentId = parcel.readString();
        departingSegmentNumber = parcel.readString();
        isDepartingSegmentDelayed = parcel.readInt();
        arrivalDate = parcel.readString();
        departureDate = parcel.readString();
        arrivingSegmentAirport = parcel.readParcelable(Airport.class.getClassLoader());
        departingSegmentAirport = parcel.readParcelable(Airport.class.getClassLoader());
        airplaneModel = parcel.readParcelable(AirplaneModel.class.getClassLoader());
        airplaneTailNumber = parcel.readParcelable(AirplaneTailNumber.class.getClassLoader());
        airline = parcel.readParcelable(Airline.class.getClassLoader());
        // Android's writeList writes a marker for a null list, so a null plannedMissions or
        // scheduleReferences list comes back as null rather than empty.
        plannedMissions = parcel.readArrayList(PlannedMission.class.getClassLoader());
        shouldSplitSegments = parcel.readByte() == 0 ? false : true;
        scheduleReferences = parcel.readArrayList(ScheduleReferences.class.getClassLoader());
        regionalCarrierAirline = parcel.readParcelable(Airline.class.getClassLoader());
        // Extended properties travel as a count (-1 for a null list) and a name and value each.
        int extendedPropertiesCount = parcel.readInt();
        // A count of -1 leaves the list null, and 0 gives an empty list, so the null/empty
        // difference survives the round trip.
        if (extendedPropertiesCount >= 0) {
            extendedProperties = new ArrayList<>(extendedPropertiesCount);
            for (int i = 0; i < extendedPropertiesCount; i++) {
                // Java evaluates arguments from left to right, so the first readString is the name
                // and the second is the value, matching the write order.
                extendedProperties.add(new ExtendedProperties(parcel.readString(), parcel.readString()));
            }
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the contract with the Parcel constructor; reorder both together or not at
        // all.
        dest.writeInt(id);
        dest.writeString(createdDate);
        // A null status is written as None's value, -1, which fromInteger maps back to None on
        // read.
        dest.writeInt(missionStatus == null ? MissionStatus.None.getValue() :  missionStatus.getValue());
        dest.writeByte((byte) (isAutomatic ? 1 : 0));
        dest.writeString(arrivingSegmentId);
        // The raw field is written, not the getter, so a null segment number stays null across the
        // parcel.
        dest.writeString(arrivingSegmentNumber);
        dest.writeInt(isArrivingSegmentDelayed);
        dest.writeString(departingSegmentId);
        dest.writeString(departingSegmentNumber);
        dest.writeInt(isDepartingSegmentDelayed);
        dest.writeString(arrivalDate);
        dest.writeString(departureDate);
        dest.writeParcelable(arrivingSegmentAirport, flags);
        dest.writeParcelable(departingSegmentAirport, flags);
        dest.writeParcelable(airplaneModel, flags);
        dest.writeParcelable(airplaneTailNumber, flags);
        dest.writeParcelable(airline, flags);
        dest.writeList(plannedMissions);
        dest.writeByte((byte) (shouldSplitSegments ? 1 : 0));
        dest.writeList(scheduleReferences);
        dest.writeParcelable(regionalCarrierAirline, flags);
        // The -1 sentinel marks a null list; otherwise the size is followed by name and value
        // pairs, which the reader consumes in the same order.
        dest.writeInt(extendedProperties == null ? -1 : extendedProperties.size());
        if (extendedProperties != null) {
            for (ExtendedProperties property : extendedProperties) {
                dest.writeString(property.getName());
                dest.writeString(property.getValue());
            }
        }
    }

    /**
     * Names match case-insensitively and the first match wins, so with entries "FoodCode" and
     * "foodcode" only the first is read; it returns null when the list is null or nothing matches.
     * Every entry's name must be non-null, or getName().equalsIgnoreCase throws.
     */
    public String getExtendedPropertyValue(String name){
        if (extendedProperties == null){
            return null;
        }
        for (int i =0; i< extendedProperties.size(); i++){
            if(extendedProperties.get(i).getName().equalsIgnoreCase(name)){
                return extendedProperties.get(i).getValue();
            }
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this to rebuild a Flight from a Parcel; it just calls the Parcel constructor.
     */
    public static final Creator<Flight> CREATOR = new Creator<Flight>() {
        @Override
        public Flight createFromParcel(Parcel in) {
            return new Flight(in);
        }

        @Override
        public Flight[] newArray(int size) {
            return new Flight[size];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    /**
     * Returns only the Gson-filled value; for flights built by the JSONObject or Parcel
     * constructors it stays 0 and getMissionStatus holds the status.
     */
    public int getSasStatus() {
        return sasStatus;
    }

    public MissionStatus getMissionStatus() {
        return missionStatus;
    }

    public void setMissionStatus(MissionStatus ms) {
        this.missionStatus = ms;
    }

    public boolean isAutomatic() {
        return isAutomatic;
    }

    public void setAutomatic(boolean automatic) {
        isAutomatic = automatic;
    }

    public String getArrivingSegmentId() {
        return arrivingSegmentId;
    }

    public void setArrivingSegmentId(String arrivingSegmentId) {
        this.arrivingSegmentId = arrivingSegmentId;
    }

    public ArrayList<ExtendedProperties> getExtendedProperties() {
        return extendedProperties;
    }

    public void setExtendedProperties(ArrayList<ExtendedProperties> extendedProperties) {
        this.extendedProperties = extendedProperties;
    }

    /**
     * @param flightId : Only applied when it matches this flight's id
     * @param foodCode : The code to be set
     */
    public void setFoodCodeProperty(int flightId, String foodCode)
    {
        // Ignored for a different flight
        if (flightId != getId() || extendedProperties == null)
        {
            return;
        }
        // Every entry named foodCode, in any case, is updated, not only the first; entries with a
        // null name are skipped, and nothing is added when no entry matches.
        for (int i = 0; i < extendedProperties.size(); i++){
            if (extendedProperties.get(i).getName() != null && extendedProperties.get(i).getName().equalsIgnoreCase("foodCode")){
                extendedProperties.get(i).setValue(foodCode);
            }
        }
    }

    /**
     * The getter also writes "--" into the field when it is null, so after one call the stored
     * value, the parcel and toString all show "--".
     */
    public String getArrivingSegmentNumber() {
        if (arrivingSegmentNumber == null) {
            arrivingSegmentNumber = DASHES;
        }
        return arrivingSegmentNumber;
    }

    public void setArrivingSegmentNumber(String arrivingSegmentNumber) {
        this.arrivingSegmentNumber = arrivingSegmentNumber;
    }

    public boolean isArrivingSegmentDelayed() {
        // Any positive delay value counts as delayed
        return isArrivingSegmentDelayed > 0;
    }

    public void setArrivingSegmentDelayed(int isArrivingSegmentDelayed) {
        this.isArrivingSegmentDelayed = isArrivingSegmentDelayed;
    }

    public String getDepartingSegmentId() {
        return departingSegmentId;
    }

    public void setDepartingSegmentId(String departingSegmentId) {
        this.departingSegmentId = departingSegmentId;
    }

    /**
     * Same lazy replacement as the arriving getter: a null field is replaced by "--" on first
     * read.
     */
    public String getDepartingSegmentNumber() {
        if (departingSegmentNumber == null) {
            departingSegmentNumber = DASHES;
        }
        return departingSegmentNumber;
    }

    public void setDepartingSegmentNumber(String departingSegmentNumber) {
        this.departingSegmentNumber = departingSegmentNumber;
    }

    public boolean isDepartingSegmentDelayed() {
        // Any positive delay value counts as delayed
        return isDepartingSegmentDelayed > 0;
    }

    public void setDepartingSegmentDelayed(int isDepartingSegmentDelayed) {
        this.isDepartingSegmentDelayed = isDepartingSegmentDelayed;
    }

    public String getArrivalDate() {
        return arrivalDate;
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

    public Airport getArrivingSegmentAirport() {
        return arrivingSegmentAirport;
    }

    public void setArrivingSegmentAirport(Airport arrivingSegmentAirport) {
        this.arrivingSegmentAirport = arrivingSegmentAirport;
    }

    public Airport getDepartingSegmentAirport() {
        return departingSegmentAirport;
    }

    public void setDepartingSegmentAirport(Airport departingSegmentAirport) {
        this.departingSegmentAirport = departingSegmentAirport;
    }

    public AirplaneModel getAirplaneModel() {
        return airplaneModel;
    }

    public void setAirplaneModel(AirplaneModel airplaneModel) {
        this.airplaneModel = airplaneModel;
    }

    public AirplaneTailNumber getAirplaneTailNumber() {
        return airplaneTailNumber;
    }

    public void setAirplaneTailNumber(AirplaneTailNumber airplaneTailNumber) {
        this.airplaneTailNumber = airplaneTailNumber;
    }

    public Airline getAirline() {
        return airline;
    }

    public void setAirline(Airline airline) {
        this.airline = airline;
    }

    public Airline getRegionalCarrierAirline() {
        return regionalCarrierAirline;
    }

    public void setRegionalCarrierAirline(Airline regionalCarrierAirline) {
        this.regionalCarrierAirline = regionalCarrierAirline;
    }

    public ArrayList<PlannedMission> getPlannedMissions() {
        return plannedMissions;
    }

    public void setPlannedMissions(ArrayList<PlannedMission> plannedMissions) {
        this.plannedMissions = plannedMissions;
    }

    /**
     * Returns the same field as isShouldSplitSegments.
     */
    public boolean shouldSplitSegments() {
        return shouldSplitSegments;
    }

    public void setShouldSplitSegments(boolean shouldSplitSegments) {
        this.shouldSplitSegments = shouldSplitSegments;
    }

    /**
     * Returns the mission type of the first planned mission whose job id and schedule reference
     * both match; it returns null when the list is null or no entry matches.
     */
    public com.cyririo.android.resources.model.MissionType getMissionTypeBasedOnScheduleReference(int jobId, int scheduleReference) {
        if (plannedMissions == null) {
            return null;
        }

        for (int i = 0; i < plannedMissions.size(); i++) {
            if (plannedMissions.get(i).getJobId() == jobId &&
                    plannedMissions.get(i).getScheduleReference() == scheduleReference) {
                return plannedMissions.get(i).getMissionType();
            }
        }

        return null;
    }

    /**
     * Uses the same match as the mission type lookup, so both methods read from the same planned
     * mission entry.
     */
    public MissionVariant getMissionVariantBasedOnScheduleReference(int jobId, int scheduleReference) {
        if (plannedMissions == null) {
            return null;
        }

        for (int i = 0; i < plannedMissions.size(); i++) {
            if (plannedMissions.get(i).getJobId() == jobId &&
                    plannedMissions.get(i).getScheduleReference() == scheduleReference) {
                return plannedMissions.get(i).getMissionVariant();
            }
        }

        return null;
    }

    public ArrayList<ScheduleReferences> getScheduleReferences() {
        return scheduleReferences;
    }

    public void setScheduleReferences(ArrayList<ScheduleReferences> scheduleReferences) {
        this.scheduleReferences = scheduleReferences;
    }

    public boolean isShouldSplitSegments() {
        return shouldSplitSegments;
    }

    public int getIsDepartingSegmentDelayed() {
        return isDepartingSegmentDelayed;
    }

    public void setIsDepartingSegmentDelayed(int isDepartingSegmentDelayed) {
        this.isDepartingSegmentDelayed = isDepartingSegmentDelayed;
    }

    public int getIsArrivingSegmentDelayed() {
        return isArrivingSegmentDelayed;
    }

    public void setIsArrivingSegmentDelayed(int isArrivingSegmentDelayed) {
        this.isArrivingSegmentDelayed = isArrivingSegmentDelayed;
    }

    /**
     * Returns the location of the first entry with an equal schedule reference number; the result
     * is null when the list is null, when no entry matches, or when the matching entry has no
     * location.
     */
    public AirportLocation getCurrentLocationBasedOnScheduleReference(int scheduleReference) {
        if (scheduleReferences == null) {
            return null;
        }
        for (int i = 0; i < scheduleReferences.size(); i++) {
            if (scheduleReference == scheduleReferences.get(i).getScheduleReference()) {
                return scheduleReferences.get(i).getCurrentLocation();
            }
        }
        return null;
    }

    /**
     * On a null or empty list, this replaces the list with one new entry for the given number.
     * Otherwise it only updates entries that already match and never adds one: with entries 1 and
     * 2, a call for 3 leaves the list unchanged.
     */
    public void setCurrentLocationBasedOnScheduleReference(AirportLocation location, int scheduleReference) {
        // Add ScheduleReference with given CurrentLocation
        if(scheduleReferences == null || scheduleReferences.isEmpty()) {
            scheduleReferences = new ArrayList<>();
            ScheduleReferences sr = new ScheduleReferences();
            sr.setScheduleReference(scheduleReference);
            sr.setCurrentLocation(location);
            scheduleReferences.add(sr);
            return;
        }

        // Update the CurrentLocation of every entry with the same ScheduleReference
        for (int i = 0; i < scheduleReferences.size(); i++) {
            if (scheduleReference == scheduleReferences.get(i).getScheduleReference()) {
                ScheduleReferences sr = scheduleReferences.get(i);
                sr.setCurrentLocation(location);
                // setCurrentLocation has already changed the element in place, and set stores the
                // same object back at the same index.
                scheduleReferences.set(i, sr);
            }
        }
        return;
    }

    /**
     * True as soon as any entry has the given number; false for a null or empty list.
     */
    public boolean hasScheduleReference(int scheduleReference) {
        if (scheduleReferences == null) {
            return false;
        }
        for (int i = 0; i < scheduleReferences.size(); i++) {
            if (scheduleReference == scheduleReferences.get(i).getScheduleReference()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fields are read directly, so a null segment number prints as null unless a getter has
     * already replaced it with "--".
     */
    @Override
    public String toString() {
        return "Flight{" +
                "id=" + id +
                ", createdDate='" + createdDate + '\'' +
                ", missionStatus=" + missionStatus +
                ", isAutomatic=" + isAutomatic +
                ", arrivingSegmentId='" + arrivingSegmentId + '\'' +
                ", arrivingSegmentNumber='" + arrivingSegmentNumber + '\'' +
                ", isArrivingSegmentDelayed=" + isArrivingSegmentDelayed +
                ", departingSegmentId='" + departingSegmentId + '\'' +
                ", departingSegmentNumber='" + departingSegmentNumber + '\'' +
                ", isDepartingSegmentDelayed=" + isDepartingSegmentDelayed +
                ", arrivalDate='" + arrivalDate + '\'' +
                ", departureDate='" + departureDate + '\'' +
                ", arrivingSegmentAirport=" + arrivingSegmentAirport +
                ", departingSegmentAirport=" + departingSegmentAirport +
                ", airplaneModel=" + airplaneModel +
                ", airplaneTailNumber=" + airplaneTailNumber +
                ", airline=" + airline +
                ", plannedMissions=" + plannedMissions +
                ", regionalCarrierAirline=" + regionalCarrierAirline +
                ", extendedProperties=" + extendedProperties +
                ", shouldSplitSegments=" + shouldSplitSegments +
                ", scheduleReferences=" + scheduleReferences +
                '}';
    }
}
