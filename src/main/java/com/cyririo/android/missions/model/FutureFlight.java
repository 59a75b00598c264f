/*
 * Models an upcoming flight that Gson deserializes: airports, tail, flight numbers, date strings,
 * planned missions and a list of schedule references, each with a current location. The lookup
 * methods scan those lists linearly by schedule reference, and for planned missions also by job
 * id. Each returns the first match or null. The location setter either seeds the schedule
 * reference list or updates matching entries in place, so
 * getCurrentLocationBasedOnScheduleReference and hasScheduleReference see its changes.
 */
package com.cyririo.android.missions.model;

import com.google.gson.annotations.SerializedName;
import com.cyririo.android.jobapps.missions.model.PlannedMission;
import com.cyririo.android.profile.model.Airport;
import com.cyririo.android.resources.model.Airline;

import java.util.ArrayList;

public class FutureFlight {

    @SerializedName("UplineAirport")
    private Airport uplineAirport;
    @SerializedName("DownlineAirport")
    private Airport downlineAirport;
    @SerializedName("ArrivalAirportLocation")
    private AirportLocation arrivalAirportLocation;
    @SerializedName("AirplaneTailNumber")
    private AirplaneTailNumber airplaneTailNumber;
    @SerializedName("Id")
    private int id;
    @SerializedName("ArrivalFlightNumber")
    private String arrivalFlightNumber;
    @SerializedName("FlightNumber")
    private String flightNumber;
    @SerializedName("RegionalCarrierAirline")
    private Airline regionalCarrierAirline;
    /**
     * Read through both shouldSplitSegments() and isShouldSplitSegments(), which return this same
     * field.
     */
    @SerializedName("ShouldSplitSegments")
    private boolean shouldSplitSegments;
    @SerializedName("ArrivalDate")
    private String arrivalDate;
    @SerializedName("DepartureDate")
    private String departureDate;
    /**
     * May be null when the JSON omits the key. The mission lookups below check for that.
     */
    @SerializedName("PlannedMissions")
    private ArrayList<PlannedMission> plannedMissions;
    @SerializedName("ScheduleReferences")
    private ArrayList<ScheduleReferences> scheduleReferences;


    public FutureFlight() {
    }

    /**
     * Sets only the two airports, the two flight numbers and the two dates. Tail, location, id,
     * airline, missions and schedule references stay null, 0 or false.
     */
    public FutureFlight(String arrivalFlightNumber, String arrivalDate, String departureDate, Airport downlineAirport, String flightNumber, Airport uplineAirport) {
        this.arrivalFlightNumber = arrivalFlightNumber;
        this.arrivalDate = arrivalDate;
        this.departureDate = departureDate;
        this.downlineAirport = downlineAirport;
        this.flightNumber = flightNumber;
        this.uplineAirport = uplineAirport;
    }


    public AirplaneTailNumber getAirplaneTailNumber() {
        return airplaneTailNumber;
    }

    public void setAirplaneTailNumber(AirplaneTailNumber airplaneTailNumber) {
        this.airplaneTailNumber = airplaneTailNumber;
    }

    public AirportLocation getArrivalAirportLocation() {
        return arrivalAirportLocation;
    }

    public void setArrivalAirportLocation(AirportLocation arrivalAirportLocation) {
        this.arrivalAirportLocation = arrivalAirportLocation;
    }

    public String getArrivalDate() {
        return arrivalDate;
    }

    public void setArrivalDate(String arrivalDate) {
        this.arrivalDate = arrivalDate;
    }

    public String getArrivalFlightNumber() {
        return arrivalFlightNumber;
    }

    public void setArrivalFlightNumber(String arrivalFlightNumber) {
        this.arrivalFlightNumber = arrivalFlightNumber;
    }

    public String getDepartureDate() {
        return departureDate;
    }

    public void setDepartureDate(String departureDate) {
        this.departureDate = departureDate;
    }

    public Airport getDownlineAirport() {
        return downlineAirport;
    }

    public void setDownlineAirport(Airport downlineAirport) {
        this.downlineAirport = downlineAirport;
    }

    public ArrayList<ScheduleReferences> getScheduleReferences() {
        return scheduleReferences;
    }

    public void setScheduleReferences(ArrayList<ScheduleReferences> scheduleReferences) {
        this.scheduleReferences = scheduleReferences;
    }

    /**
     * Expects scheduleReferences to be non-null, since the loop reads its size directly. Returns
     * the location of the first entry whose reference matches, or null if none does.
     */
    public AirportLocation getCurrentLocationBasedOnScheduleReference(int scheduleReference) {
        for (int i = 0; i < scheduleReferences.size(); i ++){
            if (scheduleReference == scheduleReferences.get(i).getScheduleReference()) {
                return scheduleReferences.get(i).getCurrentLocation();
            }
        }
        return null;
    }

    public void setCurrentLocationBasedOnScheduleReference(AirportLocation airportLocation, int scheduleReference) {
        // A null or empty list is replaced by a new list holding one entry for the given reference
        // and location. Any earlier list object is dropped.
        if(scheduleReferences == null || scheduleReferences.isEmpty()) {
            scheduleReferences = new ArrayList<>();
            ScheduleReferences sr = new ScheduleReferences();
            sr.setScheduleReference(scheduleReference);
            sr.setCurrentLocation(airportLocation);
            scheduleReferences.add(sr);
        } else {
            // With a non-empty list, every entry matching the reference is updated, and no entry
            // is added when none matches. For example, with references 5 and 7 present, a call
            // with 9 changes nothing, and a later lookup of 9 still returns null.
            for (int i = 0; i < scheduleReferences.size(); i ++){
                if (scheduleReference == scheduleReferences.get(i).getScheduleReference()) {
                    ScheduleReferences sr = scheduleReferences.get(i);
                    sr.setCurrentLocation(airportLocation);
                    // Writes back the same object that was just changed in place.
                    scheduleReferences.set(i, sr);
                }
            }
        }
    }

    public String getFlightNumber() {
        return flightNumber;
    }

    public void setFlightNumber(String flightNumber) {
        this.flightNumber = flightNumber;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Airport getUplineAirport() {
        return uplineAirport;
    }

    public void setUplineAirport(Airport uplineAirport) {
        this.uplineAirport = uplineAirport;
    }

    public Airline getRegionalCarrierAirline() {
        return regionalCarrierAirline;
    }

    public void setRegionalCarrierAirline(Airline regionalCarrierAirline) {
        this.regionalCarrierAirline = regionalCarrierAirline;
    }

    public boolean shouldSplitSegments() {
        return shouldSplitSegments;
    }

    public void setShouldSplitSegments(boolean shouldSplitSegments) {
        this.shouldSplitSegments = shouldSplitSegments;
    }

    public boolean isShouldSplitSegments() {
        return shouldSplitSegments;
    }

    public ArrayList<PlannedMission> getPlannedMissions() {
        return plannedMissions;
    }

    public void setPlannedMissions(ArrayList<PlannedMission> plannedMissions) {
        this.plannedMissions = plannedMissions;
    }

    /**
     * Both jobId and scheduleReference must match on the same planned mission. For job 4 and
     * reference 2, an entry with job 4 and reference 3 is skipped. Returns the resources model
     * MissionType of the first match, or null when the list is null or nothing matches.
     */
    public com.cyririo.android.resources.model.MissionType getMissionTypeBasedOnScheduleReference(int jobId, int scheduleReference) {
        if (plannedMissions == null) return null;
        for (int i = 0; i < plannedMissions.size(); i ++){
            if (plannedMissions.get(i).getJobId() == jobId && plannedMissions.get(i).getScheduleReference() == scheduleReference) {
                return plannedMissions.get(i).getMissionType();
            }
        }
        return null;
    }

    /**
     * Uses the same matching rule as the mission type lookup, but returns the entry's
     * MissionVariant from this package.
     */
    public MissionVariant getMissionVariantBasedOnScheduleReference(int jobId, int scheduleReference) {
        if (plannedMissions == null) return null;
        for (int i = 0; i<plannedMissions.size(); i++) {
            if (plannedMissions.get(i).getJobId() == jobId && plannedMissions.get(i).getScheduleReference() == scheduleReference) {
                return plannedMissions.get(i).getMissionVariant();
            }
        }
        return null;
    }

    /**
     * Like the location lookup, this needs scheduleReferences to be non-null. It returns true as
     * soon as any entry has the reference.
     */
    public boolean hasScheduleReference(int scheduleReference) {
        for (int i = 0; i< scheduleReferences.size(); i ++) {
            if (scheduleReferences.get(i).getScheduleReference() == scheduleReference) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "FutureFlight{" +
                "airplaneTailNumber=" + airplaneTailNumber +
                ", arrivalAirportLocation=" + arrivalAirportLocation +
                ", arrivalDate='" + arrivalDate + '\'' +
                ", arrivalFlightNumber='" + arrivalFlightNumber + '\'' +
                ", departureDate='" + departureDate + '\'' +
                ", downlineAirport=" + downlineAirport +
                ", flightNumber='" + flightNumber + '\'' +
                ", id=" + id +
                ", plannedMissions=" + plannedMissions +
                ", uplineAirport=" + uplineAirport +
                ", regionalCarrierAirline=" + regionalCarrierAirline +
                ", shouldSplitSegments=" + shouldSplitSegments +
                ", scheduleReferences=" + scheduleReferences +
                '}';
    }
}
