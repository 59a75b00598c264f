/*
 * An ORMLite table row recording one choice per audit and outcome process, plus whether it was
 * submitted. The column name constants are public, and AuditOutcomeDb builds its where clauses
 * from them. userChoice is a nullable Boolean, so a row can record submission without any choice;
 * the not-null filters in AuditOutcomeDb rely on this.
 */
package com.cyririo.android.auditor.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The user's choice for an outcome process within an audit, and whether it was submitted.
 */
@DatabaseTable
public class AuditOutcomeUserChoice {

    public static final String AUDIT_ID_COLUMN = "auditId";
    public static final String OUTCOME_PROCESS_ID = "outcomeProcessId";
    public static final String USER_CHOICE = "userChoice";
    public static final String WAS_SUBMITTED = "wasSubmitted";

    /**
     * The database fills this in on insert; it stays 0 on a new object until saved.
     */
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(columnName = AUDIT_ID_COLUMN)
    private int auditId;

    @DatabaseField(columnName = OUTCOME_PROCESS_ID)
    private int outcomeProcessId;

    /**
     * Boxed so the column can hold null, meaning no choice made; choice lookups skip such rows.
     */
    @DatabaseField(columnName = USER_CHOICE)
    private Boolean userChoice;

    @DatabaseField(columnName = WAS_SUBMITTED)
    private boolean wasSubmitted;

    public AuditOutcomeUserChoice() {
    }

    public AuditOutcomeUserChoice(int auditId, int outcomeProcessId, Boolean userChoice, boolean wasSubmitted) {
        this.auditId = auditId;
        this.outcomeProcessId = outcomeProcessId;
        this.userChoice = userChoice;
        this.wasSubmitted = wasSubmitted;
    }

    /**
     * Leaves wasSubmitted false, so a row built this way never matches getWasSubmitted until set.
     */
    public AuditOutcomeUserChoice(int auditId, int outcomeProcessId, boolean userChoice) {
        this.auditId = auditId;
        this.outcomeProcessId = outcomeProcessId;
        this.userChoice = userChoice;
    }

    public int getAuditId() {
        return auditId;
    }

    public void setAuditId(int auditId) {
        this.auditId = auditId;
    }

    public int getOutcomeProcessId() {
        return outcomeProcessId;
    }

    public void setOutcomeProcessId(int outcomeProcessId) {
        this.outcomeProcessId = outcomeProcessId;
    }

    public Boolean getUserChoice() {
        return userChoice;
    }

    /**
     * Unboxes userChoice, so it throws NullPointerException when no choice is stored; check
     * getUserChoice for null first.
     */
    public boolean isUserChoice() {
        return userChoice;
    }

    public void setUserChoice(Boolean userChoice) {
        this.userChoice = userChoice;
    }

    public void setUserChoice(boolean userChoice) {
        this.userChoice = userChoice;
    }

    /**
     * Returns the same field as isWasSubmitted.
     */
    public boolean wasSubmitted() {
        return wasSubmitted;
    }

    public void setWasSubmitted(boolean wasSubmitted) {
        this.wasSubmitted = wasSubmitted;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isWasSubmitted() {
        return wasSubmitted;
    }

    /**
     * The generated id is left out of the text.
     */
    @Override
    public String toString() {
        return "AuditOutcomeUserChoice{" +
                "auditId=" + auditId +
                ", outcomeProcessId=" + outcomeProcessId +
                ", userChoice=" + userChoice +
                ", wasSubmitted=" + wasSubmitted +
                '}';
    }
}
