/*
 * Mutable holder for a flight pairing: an inbound leg (flight number, arrival date, airport id),
 * an outbound leg (flight number, departure date, airport id) and an optional id. Callers build it
 * in one of three ways: with every field, with both legs but no id, or with a single leg picked by
 * a ScheduleReferenceEnum. After that they read or change fields through the accessors. Dates are
 * kept as the strings given, with no parsing or checks.
 */
package com.cyririo.android.auditor.model;

import com.cyririo.android.missions.model.ScheduleReferenceEnum;

public class CustomFlight {

    /**
     * Boxed so it can stay null; only the seven-argument constructor and setId fill it.
     */
    private Integer id;

    private String inboundFlightNumber;
    private String arrivalDate;
    private Integer inboundAirportId;

    private String outboundFlightNumber;
    private String departureDate;
    private Integer outboundAirportId;

    public CustomFlight() {
    }

    public CustomFlight(int id,
                        String inboundFlightNumber,
                        String arrivalDate,
                        Integer inboundAirportId,
                        String outboundFlightNumber,
                        String departureDate,
                        Integer outboundAirportId) {
        this.id = id;
        this.inboundFlightNumber = inboundFlightNumber;
        this.arrivalDate = arrivalDate;
        this.inboundAirportId = inboundAirportId;
        this.outboundFlightNumber = outboundFlightNumber;
        this.departureDate = departureDate;
        this.outboundAirportId = outboundAirportId;
    }

    /**
     * Leaves id null, so getId must not be called until setId has run.
     */
    public CustomFlight(String inboundFlightNumber,
                        String arrivalDate,
                        Integer inboundAirportId,
                        String outboundFlightNumber,
                        String departureDate,
                        Integer outboundAirportId) {
        this.inboundFlightNumber = inboundFlightNumber;
        this.arrivalDate = arrivalDate;
        this.inboundAirportId = inboundAirportId;
        this.outboundFlightNumber = outboundFlightNumber;
        this.departureDate = departureDate;
        this.outboundAirportId = outboundAirportId;
    }

    /**
     * Fills one leg only. ARRIVAL writes the inbound fields, and any other value, null included,
     * writes the outbound ones. For example (flight, eta, 7, ARRIVAL) sets inboundFlightNumber,
     * arrivalDate and inboundAirportId to those values, and leaves id and all outbound fields
     * null.
     */
    public CustomFlight(String flightNumberStr,
                        String etaStr,
                        Integer airportId,
                        ScheduleReferenceEnum sre) {

        if(sre == ScheduleReferenceEnum.ARRIVAL) {
        this.inboundFlightNumber = flightNumberStr;
        this.arrivalDate = etaStr;
        this.inboundAirportId = airportId;
        } else {
            this.outboundFlightNumber = flightNumberStr;
            this.departureDate = etaStr;
            this.outboundAirportId = airportId;
        }

    }

    /**
     * Unboxes the Integer field, so it throws NullPointerException while id is null.
     */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getInboundFlightNumber() {
        return inboundFlightNumber;
    }

    public void setInboundFlightNumber(String inboundFlightNumber) {
        this.inboundFlightNumber = inboundFlightNumber;
    }

    public String getArrivalDate() {
        return arrivalDate;
    }

    public void setArrivalDate(String arrivalDate) {
        this.arrivalDate = arrivalDate;
    }
    /**
     * Unboxes like getId; when the single-leg constructor built only an outbound leg, this field
     * is null and the call throws.
     */
    public int getInboundAirportId() {
        return inboundAirportId;
    }

    public void setInboundAirportId(int inboundAirportId) {
        this.inboundAirportId = inboundAirportId;
    }

    public String getOutboundFlightNumber() {
        return outboundFlightNumber;
    }

    public void setOutboundFlightNumber(String outboundFlightNumber) {
        this.outboundFlightNumber = outboundFlightNumber;
    }

    public String getDepartureDate() {
        return departureDate;
    }

    public void setDepartureDate(String departureDate) {
        this.departureDate = departureDate;
    }
    /**
     * Throws NullPointerException when only the inbound leg was set, for the same unboxing reason.
     */
    public int getOutboundAirportId() {
        return outboundAirportId;
    }

    public void setOutboundAirportId(int outboundAirportId) {
        this.outboundAirportId = outboundAirportId;
    }

    /**
     * Unset boxed and string fields print as null rather than failing, since string concatenation
     * accepts null.
     */
    @Override
    public String toString() {
        return "CustomFlight{" +
                "id=" + id +
                ", inboundFlightNumber='" + inboundFlightNumber + '\'' +
                ", arrivalDate='" + arrivalDate + '\'' +
                ", inboundAirportId=" + inboundAirportId +
                ", outboundFlightNumber='" + outboundFlightNumber + '\'' +
                ", departureDate='" + departureDate + '\'' +
                ", outboundAirportId=" + outboundAirportId +
                '}';
    }
}
