/*
 * Holds three related objects, a user company, a mission type and an airplane tail number with its
 * model, that Gson fills from the JSON keys Company, MissionType and TailNumber. It adds no logic
 * beyond constructors, accessors and toString.
 */
package com.cyririo.android.auditor.model;

import com.google.gson.annotations.SerializedName;
import com.cyririo.android.missions.model.AirplaneTailNumberWithModel;
import com.cyririo.android.missions.model.MissionType;
import com.cyririo.android.talk.model.UserCompany;

public class LastAuditInformation {

    @SerializedName("Company")
    private UserCompany company;
    @SerializedName("MissionType")
    private MissionType missionType;
    @SerializedName("TailNumber")
    private AirplaneTailNumberWithModel tailNumber;

    /**
     * Leaves all three fields null until they are set or filled by Gson.
     */
    public LastAuditInformation() {
    }

    /**
     * Stores the three references as given, without copying.
     */
    public LastAuditInformation(UserCompany company,
                                MissionType missionType,
                                AirplaneTailNumberWithModel tailNumber) {
        this.company = company;
        this.missionType = missionType;
        this.tailNumber = tailNumber;
    }

    public UserCompany getCompany() {
        return company;
    }

    public void setCompany(UserCompany company) {
        this.company = company;
    }

    public MissionType getMissionType() {
        return missionType;
    }

    public void setMissionType(MissionType missionType) {
        this.missionType = missionType;
    }

    public AirplaneTailNumberWithModel getTailNumber() {
        return tailNumber;
    }

    public void setTailNumber(AirplaneTailNumberWithModel tailNumber) {
        this.tailNumber = tailNumber;
    }

    /**
     * Relies on each nested object's own toString; null fields print as null.
     */
    @Override
    public String toString() {
        return "LastAuditInformation{" +
                "company=" + company +
                ", missionType=" + missionType +
                ", tailNumber=" + tailNumber +
                '}';
    }
}
