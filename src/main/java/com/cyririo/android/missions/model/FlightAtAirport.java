/*
 * Holds one flight as seen at an airport: departure and arrival details, the tail with its model,
 * an airport location and a planned mission type. Everything is set through the constructor or the
 * setters and read back through the getters. There is no JSON annotation or parsing here, so
 * values come only from code that builds the object. toString prints every field and puts the
 * String ones in quotes.
 */
package com.cyririo.android.missions.model;

import com.cyririo.android.profile.model.Airport;

public class FlightAtAirport {

    /**
     * Kept as a plain code alongside the departureAirport object. Nothing here keeps the two in
     * step, so setting one leaves the other unchanged.
     */
    private String departureAirportCode;
    /**
     * Dates are stored as raw strings, with no parsing or format check.
     */
    private String departureDate;
    /**
     * A primitive int, so the no-argument constructor leaves it at 0 rather than null.
     */
    private int flightId;
    private String flightNumber;
    /**
     * This is the fully qualified MissionType from the resources model package. It is a different
     * type from the MissionType in this package that FlightMissionInfo uses, and the two are not
     * interchangeable.
     */
    private com.cyririo.android.resources.model.MissionType plannedMissionType;
    private AirplaneTailNumberWithModel tail;
    private AirportLocation location;
    private Airport arivalAirport;
    private Airport departureAirport;
    private String arivalDate;
    private String arivalFlightNumber;


    /**
     * Leaves every reference field null and flightId at 0, so callers fill the object through the
     * setters.
     */
    public FlightAtAirport() {
    }

    /**
     * Arguments are positional and five of them are Strings. Swapping, for example, departureDate
     * and arivalDate still compiles and silently stores them in the wrong fields.
     */
    public FlightAtAirport(String departureAirportCode,
                           String departureDate,
                           int flightId,
                           String flightNumber,
                           com.cyririo.android.resources.model.MissionType plannedMissionType,
                           AirplaneTailNumberWithModel tail,
                           AirportLocation location,
                           Airport arivalAirport,
                           Airport departureAirport,
                           String arivalDate,
                           String arivalFlightNumber) {
        this.departureAirportCode = departureAirportCode;
        this.departureDate = departureDate;
        this.flightId = flightId;
        this.flightNumber = flightNumber;
        this.plannedMissionType = plannedMissionType;
        this.tail = tail;
        this.location = location;
        this.arivalAirport = arivalAirport;
        this.departureAirport = departureAirport;
        this.arivalDate = arivalDate;
        this.arivalFlightNumber = arivalFlightNumber;
    }


    public String getDepartureAirportCode() {
        return departureAirportCode;
    }

    public void setDepartureAirportCode(String departureAirportCode) {
        this.departureAirportCode = departureAirportCode;
    }

    public String getDepartureDate() {
        return departureDate;
    }

    public void setDepartureDate(String departureDate) {
        this.departureDate = departureDate;
    }

    public int getFlightId() {
        return flightId;
    }

    public void setFlightId(int flightId) {
        this.flightId = flightId;
    }

    public String getFlightNumber() {
        return flightNumber;
    }

    public void setFlightNumber(String flightNumber) {
        this.flightNumber = flightNumber;
    }

    public com.cyririo.android.resources.model.MissionType getPlannedMissionType() {
        return plannedMissionType;
    }

    public void setPlannedMissionType(com.cyririo.android.resources.model.MissionType plannedMissionType) {
        this.plannedMissionType = plannedMissionType;
    }

    public AirplaneTailNumberWithModel getTail() {
        return tail;
    }

    public void setTail(AirplaneTailNumberWithModel tail) {
        this.tail = tail;
    }

    public AirportLocation getLocation() {
        return location;
    }

    public void setLocation(AirportLocation location) {
        this.location = location;
    }

    public Airport getArivalAirport() {
        return arivalAirport;
    }

    public void setArivalAirport(Airport arivalAirport) {
        this.arivalAirport = arivalAirport;
    }

    public Airport getDepartureAirport() {
        return departureAirport;
    }

    public void setDepartureAirport(Airport departureAirport) {
        this.departureAirport = departureAirport;
    }

    public String getArivalDate() {
        return arivalDate;
    }

    public void setArivalDate(String arivalDate) {
        this.arivalDate = arivalDate;
    }

    public String getArivalFlightNumber() {
        return arivalFlightNumber;
    }

    public void setArivalFlightNumber(String arivalFlightNumber) {
        this.arivalFlightNumber = arivalFlightNumber;
    }

    @Override
    public String toString() {
        // Object-valued fields are appended through their own toString. A null field prints as
        // null, and any nested detail depends on those classes.
        return "FlightAtAirport{" +
                "departureAirportCode='" + departureAirportCode + '\'' +
                ", departureDate='" + departureDate + '\'' +
                ", flightId=" + flightId +
                ", flightNumber='" + flightNumber + '\'' +
                ", plannedMissionType=" + plannedMissionType +
                ", tail=" + tail +
                ", location=" + location +
                ", arivalAirport=" + arivalAirport +
                ", departureAirport=" + departureAirport +
                ", arivalDate='" + arivalDate + '\'' +
                ", arivalFlightNumber='" + arivalFlightNumber + '\'' +
                '}';
    }
}
