/*
 * Holds a company's display and behaviour flags, filled from JSON through Gson field names and
 * saved as one ORMLite table row per company. Each column name comes from a private constant, and
 * each field's serialized name equals its column name, so the JSON and table layouts line up. The
 * constructors, accessors and toString only copy or show these values and have no other logic.
 */
package com.cyririo.android.cache.model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class AppearanceSettings {
    /**
     * Column names are private constants, so the schema can only be changed here.
     */
    private static final String COMPANY_ID = "companyId";
    private static final String EQUIPMENT_NAME_VISIBLE = "equipmentNameVisible";
    private static final String FOOD_INDICATOR_VISIBLE = "foodIndicatorVisible";
    private static final String INTERNATIONAL_FLIGHT_INDICATOR_VISIBLE = "internationalFlightIndicatorVisible";
    private static final String INACTIVITY_ALERT_ENABLED = "inactivityAlertEnabled";
    private static final String HOME_BASE_DEPARTURE_VISIBLE = "homeBaseDepartureVisible";
    private static final String HOME_BASE_DEPARTURE_DISPLAY_NAME = "homeBaseDepartureDisplayName";
    private static final String FLIGHT_BAR_TEMPLATE = "flightBarTemplate";
    /**
     * The constant's name differs from its value: the column it names is "auditedCompanyEditable".
     */
    private static final String AUDITED_COMPANY_AUTO_POPULATE = "auditedCompanyEditable";

    /**
     * companyId is the ORMLite id field, so the table keeps one row per company and lookups by id
     * use it.
     */
    @DatabaseField(columnName = COMPANY_ID,
            id = true)
    @SerializedName("companyId")
    private int companyId;

    /**
     * Boolean fields default to false when the JSON omits them, because Gson builds the object
     * with the no-argument constructor.
     */
    @DatabaseField(columnName = EQUIPMENT_NAME_VISIBLE)
    @SerializedName("equipmentNameVisible")
    private boolean equipmentNameVisible;

    @DatabaseField(columnName = FOOD_INDICATOR_VISIBLE)
    @SerializedName("foodIndicatorVisible")
    private boolean foodIndicatorVisible;

    @DatabaseField(columnName = INTERNATIONAL_FLIGHT_INDICATOR_VISIBLE)
    @SerializedName("internationalFlightIndicatorVisible")
    private boolean internationalFlightIndicatorVisible;

    @DatabaseField(columnName = INACTIVITY_ALERT_ENABLED)
    @SerializedName("inactivityAlertEnabled")
    private boolean inactivityAlertEnabled;

    @DatabaseField(columnName = HOME_BASE_DEPARTURE_VISIBLE)
    @SerializedName("homeBaseDepartureVisible")
    private boolean homeBaseDepartureVisible;

    /**
     * The only reference-typed field, so it stays null when absent from the JSON or the row.
     */
    @DatabaseField(columnName = HOME_BASE_DEPARTURE_DISPLAY_NAME)
    @SerializedName("homeBaseDepartureDisplayName")
    private String homeBaseDepartureDisplayName;

    /**
     * Kept as a plain int; a missing value reads as 0.
     */
    @DatabaseField(columnName = FLIGHT_BAR_TEMPLATE)
    @SerializedName("flightBarTemplate")
    private int flightBarTemplate;

    /**
     * Matched to the JSON key "auditedCompanyEditable" and stored in the column of the same name.
     */
    @DatabaseField(columnName = AUDITED_COMPANY_AUTO_POPULATE)
    @SerializedName("auditedCompanyEditable")
    private boolean auditedCompanyEditable;

    /**
     * ORMLite needs a no-argument constructor to build rows; Gson also uses it, which gives the
     * defaults above.
     */
    public AppearanceSettings() {
    }

    /**
     * Arguments follow field declaration order; a mix-up between the adjacent booleans would not
     * be caught by the compiler.
     */
    public AppearanceSettings(int companyId, boolean equipmentNameVisible,
                              boolean foodIndicatorVisible, boolean internationalFlightIndicatorVisible,
                              boolean inactivityAlertEnabled, boolean homeBaseDepartureVisible,
                              String homeBaseDepartureDisplayName, int flightBarTemplate,
                              boolean auditedCompanyEditable) {
        this.companyId = companyId;
        this.equipmentNameVisible = equipmentNameVisible;
        this.foodIndicatorVisible = foodIndicatorVisible;
        this.internationalFlightIndicatorVisible = internationalFlightIndicatorVisible;
        this.inactivityAlertEnabled = inactivityAlertEnabled;
        this.homeBaseDepartureVisible = homeBaseDepartureVisible;
        this.homeBaseDepartureDisplayName = homeBaseDepartureDisplayName;
        this.flightBarTemplate = flightBarTemplate;
        this.auditedCompanyEditable = auditedCompanyEditable;
    }

    public int getCompanyId() {
        return companyId;
    }

    /**
     * Changing the id makes a later save address a different row, not rename the current one.
     */
    public void setCompanyId(int companyId) {
        this.companyId = companyId;
    }

    public boolean isEquipmentNameVisible() {
        return equipmentNameVisible;
    }

    public void setEquipmentNameVisible(boolean equipmentNameVisible) {
        this.equipmentNameVisible = equipmentNameVisible;
    }

    public boolean isFoodIndicatorVisible() {
        return foodIndicatorVisible;
    }

    public void setFoodIndicatorVisible(boolean foodIndicatorVisible) {
        this.foodIndicatorVisible = foodIndicatorVisible;
    }

    public boolean isInternationalFlightIndicatorVisible() {
        return internationalFlightIndicatorVisible;
    }

    public void setInternationalFlightIndicatorVisible(boolean internationalFlightIndicatorVisible) {
        this.internationalFlightIndicatorVisible = internationalFlightIndicatorVisible;
    }

    public boolean isInactivityAlertEnabled() {
        return inactivityAlertEnabled;
    }

    public void setInactivityAlertEnabled(boolean inactivityAlertEnabled) {
        this.inactivityAlertEnabled = inactivityAlertEnabled;
    }

    public boolean isHomeBaseDepartureVisible() {
        return homeBaseDepartureVisible;
    }

    public void setHomeBaseDepartureVisible(boolean homeBaseDepartureVisible) {
        this.homeBaseDepartureVisible = homeBaseDepartureVisible;
    }

    public String getHomeBaseDepartureDisplayName() {
        return homeBaseDepartureDisplayName;
    }

    /**
     * Accepts null, which toString prints as 'null' inside quotes.
     */
    public void setHomeBaseDepartureDisplayName(String homeBaseDepartureDisplayName) {
        this.homeBaseDepartureDisplayName = homeBaseDepartureDisplayName;
    }

    public int getFlightBarTemplate() {
        return flightBarTemplate;
    }

    public void setFlightBarTemplate(int flightBarTemplate) {
        this.flightBarTemplate = flightBarTemplate;
    }

    public boolean isAuditedCompanyEditable() {
        return auditedCompanyEditable;
    }

    public void setAuditedCompanyEditable(boolean auditedCompanyEditable) {
        this.auditedCompanyEditable = auditedCompanyEditable;
    }

    @Override
    public String toString() {
        // Lists every field; the display name is the only one wrapped in single quotes.
        return "AppearanceSettings{" +
                "companyId=" + companyId +
                ", equipmentNameVisible=" + equipmentNameVisible +
                ", foodIndicatorVisible=" + foodIndicatorVisible +
                ", internationalFlightIndicatorVisible=" + internationalFlightIndicatorVisible +
                ", inactivityAlertEnabled=" + inactivityAlertEnabled +
                ", homeBaseDepartureVisible=" + homeBaseDepartureVisible +
                ", homeBaseDepartureDisplayName='" + homeBaseDepartureDisplayName + '\'' +
                ", flightBarTemplate=" + flightBarTemplate +
                ", auditedCompanyEditable=" + auditedCompanyEditable +
                '}';
    }
}
