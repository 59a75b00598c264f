/*
 * Groups criteria for a flight request. These are airline, airplane model and job id sets, one
 * airport id, arrival and departure offset pairs, and a schedule reference code. It is a plain
 * mutable holder: values go in through the full constructor or setters and come out unchanged
 * through getters, with a toString that shows array contents.
 */
package com.cyririo.android.auditor.model;

import java.util.Arrays;

public class FlightWithDepartureRequest {

    /**
     * Arrays are stored and returned by reference, so changes a caller makes to one after passing
     * it in show up here.
     */
    private int[] airlineIds;
    private int airportId;
    /**
     * Boxed elements, unlike the other id arrays, so entries may be null.
     */
    private Integer[] airplaneModelIds;
    /**
     * The four offsets are plain ints in whatever unit the caller uses; nothing here checks sign
     * or range.
     */
    private int offsetArrivalInterval;
    private int offsetArrivalBefore;
    private int offsetDepartureInterval;
    private int offsetDepartureBefore;
    private int[] jobIds;
    /**
     * An int code rather than an enum; this class does not check which values are valid.
     */
    private int scheduleReference;

    /**
     * Leaves all three arrays null and every int at 0 until setters run.
     */
    public FlightWithDepartureRequest() {
    }

    /**
     * Copies no arrays; each argument array is kept as given.
     */
    public FlightWithDepartureRequest(int[] airlineIds,
                                      int airportId,
                                      Integer[] airplaneModelIds,
                                      int offsetArrivalInterval,
                                      int offsetArrivalBefore,
                                      int offsetDepartureInterval,
                                      int offsetDepartureBefore,
                                      int[] jobIds,
                                      int scheduleReference) {
        this.airlineIds = airlineIds;
        this.airportId = airportId;
        this.airplaneModelIds = airplaneModelIds;
        this.offsetArrivalInterval = offsetArrivalInterval;
        this.offsetArrivalBefore = offsetArrivalBefore;
        this.offsetDepartureInterval = offsetDepartureInterval;
        this.offsetDepartureBefore = offsetDepartureBefore;
        this.jobIds = jobIds;
        this.scheduleReference = scheduleReference;
    }

    public int[] getAirlineIds() {
        return airlineIds;
    }

    public void setAirlineIds(int[] airlineIds) {
        this.airlineIds = airlineIds;
    }

    public int getAirportId() {
        return airportId;
    }

    public void setAirportId(int airportId) {
        this.airportId = airportId;
    }

    public Integer[] getAirplaneModelIds() {
        return airplaneModelIds;
    }

    public void setAirplaneModelIds(Integer[] airplaneModelIds) {
        this.airplaneModelIds = airplaneModelIds;
    }

    public int getOffsetArrivalInterval() {
        return offsetArrivalInterval;
    }

    public void setOffsetArrivalInterval(int offsetArrivalInterval) {
        this.offsetArrivalInterval = offsetArrivalInterval;
    }

    public int getOffsetArrivalBefore() {
        return offsetArrivalBefore;
    }

    public void setOffsetArrivalBefore(int offsetArrivalBefore) {
        this.offsetArrivalBefore = offsetArrivalBefore;
    }

    public int getOffsetDepartureInterval() {
        return offsetDepartureInterval;
    }

    public void setOffsetDepartureInterval(int offsetDepartureInterval) {
        this.offsetDepartureInterval = offsetDepartureInterval;
    }

    public int getOffsetDepartureBefore() {
        return offsetDepartureBefore;
    }

    public void setOffsetDepartureBefore(int offsetDepartureBefore) {
        this.offsetDepartureBefore = offsetDepartureBefore;
    }

    public int[] getJobIds() {
        return jobIds;
    }

    public void setJobIds(int[] jobIds) {
        this.jobIds = jobIds;
    }

    public int getScheduleReference() {
        return scheduleReference;
    }

    public void setScheduleReference(int scheduleReference) {
        this.scheduleReference = scheduleReference;
    }

    /**
     * Arrays.toString prints element contents and prints null for an unset array, so an instance
     * built with no arguments still formats.
     */
    @Override
    public String toString() {
        return "FlightWithDepartureRequest{" +
                "airlineIds=" + Arrays.toString(airlineIds) +
                ", airportId=" + airportId +
                ", airplaneModelIds=" + Arrays.toString(airplaneModelIds) +
                ", offsetArrivalInterval=" + offsetArrivalInterval +
                ", offsetArrivalBefore=" + offsetArrivalBefore +
                ", offsetDepartureInterval=" + offsetDepartureInterval +
                ", offsetDepartureBefore=" + offsetDepartureBefore +
                ", jobIds=" + Arrays.toString(jobIds) +
                ", scheduleReference=" + scheduleReference +
                '}';
    }
}
