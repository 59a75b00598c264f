/*
 * Carries the values for creating a new audit: an optional custom flight and six integer fields
 * (official type, then ids for airport location, mission type, audited company, tail number and
 * project). It does no parsing or validation, only holding the values and printing them in
 * toString.
 */
package com.cyririo.android.auditor.model;

public class NewAuditRequest {

    /**
     * The only reference field; it may be null, in which case toString prints "null".
     */
    private CustomFlight flight;
    private int officialType;
    private int airportLocationId;
    private int missionTypeId;
    private int companyAuditedId;
    private int tailNumberId;
    private int projectId;

    /**
     * Leaves every int at 0 and flight null until the setters are called.
     */
    public NewAuditRequest() {
    }

    /**
     * Six int parameters follow each other, so swapping two arguments still compiles; keep call
     * sites in this exact order.
     */
    public NewAuditRequest(CustomFlight customFlight, int officialType, int airportLocationId, int missionTypeId, int companyAuditedId, int tailNumberId, int projectId) {
        this.flight = customFlight;
        this.officialType = officialType;
        this.airportLocationId = airportLocationId;
        this.missionTypeId = missionTypeId;
        this.companyAuditedId = companyAuditedId;
        this.tailNumberId = tailNumberId;
        this.projectId = projectId;
    }

    public CustomFlight getFlight() {
        return flight;
    }

    public void setFlight(CustomFlight flight) {
        this.flight = flight;
    }

    public int getOfficialType() {
        return officialType;
    }

    public void setOfficialType(int officialType) {
        this.officialType = officialType;
    }

    public int getAirportLocationId() {
        return airportLocationId;
    }

    public void setAirportLocationId(int airportLocationId) {
        this.airportLocationId = airportLocationId;
    }

    public int getMissionTypeId() {
        return missionTypeId;
    }

    public void setMissionTypeId(int missionTypeId) {
        this.missionTypeId = missionTypeId;
    }

    public int getCompanyAuditedId() {
        return companyAuditedId;
    }

    public void setCompanyAuditedId(int companyAuditedId) {
        this.companyAuditedId = companyAuditedId;
    }

    public int getTailNumberId() {
        return tailNumberId;
    }

    public void setTailNumberId(int tailNumberId) {
        this.tailNumberId = tailNumberId;
    }

    public int getProjectId() {
        return projectId;
    }

    public void setProjectId(int projectId) {
        this.projectId = projectId;
    }

    /**
     * Lists every field, with the flight rendered through its own toString.
     */
    @Override
    public String toString() {
        return "NewAuditRequest{" +
                "flight=" + flight +
                ", officialType=" + officialType +
                ", airportLocationId=" + airportLocationId +
                ", missionTypeId=" + missionTypeId +
                ", companyAuditedId=" + companyAuditedId +
                ", tailNumberId=" + tailNumberId +
                ", projectId=" + projectId +
                '}';
    }
}
