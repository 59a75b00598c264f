/*
 * Builds a GsonBuilder with custom (de)serialization registered for five model classes, so JSON
 * for those types goes through their own adapter logic. Callers call create() on the result, or
 * add more settings first.
 */
package com.cyririo.android.server;

import com.google.gson.GsonBuilder;
import com.cyririo.android.auditor.model.ResetLocationAuditResponse;
import com.cyririo.android.lead.manageteam.model.TeamMember;
import com.cyririo.android.lead.manageteam.model.TeamMissionMember;
import com.cyririo.android.missions.model.AirplaneTailNumberWithModel;
import com.cyririo.android.missions.model.PlaneRowLocation;

public class UtilBuilderConverter {

    /**
     * Every call returns a new builder, so registrations or options one caller adds never affect
     * another. Each call also creates fresh adapter instances.
     */
    public static GsonBuilder getBuilder() {
        GsonBuilder builder = new GsonBuilder();

        // Each model class acts as its own type adapter
        builder.registerTypeAdapter(AirplaneTailNumberWithModel.class, new AirplaneTailNumberWithModel());
        builder.registerTypeAdapter(TeamMember.class, new TeamMember());
        builder.registerTypeAdapter(PlaneRowLocation.class, new PlaneRowLocation());
        builder.registerTypeAdapter(TeamMissionMember.class, new TeamMissionMember());
        builder.registerTypeAdapter(ResetLocationAuditResponse.class, new ResetLocationAuditResponse());
        return builder;
    }

}
