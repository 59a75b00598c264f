/*
 * Accessors for one profile statistic: audit, user, mission and airplane tail ids, plus aircraft,
 * airline, tail and mission type values, with setters for all but the audit id and aircraft type
 * code.
 */
package com.cyririo.android.profile.model;

public interface IProfileStat {
    int getAuditId();

    String getAircraftTypeCode();

    String getAirlineCode();

    String getAirplaneTailCode();

    String getMissionTypeName();

    int getUserId();

    int getMissionId();

    int getAirplaneTailId();

    void setAirplaneTailId(int airplaneTailId);

    void setMissionId(int missionId);

    void setUserId(int userId);

    void setAirplaneTailCode(String airplaneTailCode);

    void setMissionTypeName(String missionTypeName);

    void setAirlineCode(String airlineCode);
}
