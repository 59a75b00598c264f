/*
 * Builds a team member's status snapshot from a JSON object: the user id, last upload date, the
 * start, download and session flags, any completed tasks and a numeric membership status. The
 * membership status is kept as a raw int and converted to and from Mission.MembershipStatus only
 * through its getter and setter.
 */
package com.cyririo.android.missions.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MissionTeamMemberUpdate {

    public int id;
    public String lastUploadDate;
    public boolean confirmStartStatus;
    public boolean downloadDataStatus;
    public ArrayList<CompletedTaskUpdate> completedTasks;
    public boolean hasActiveSession;
    private int membershipStatus = 0;

    public MissionTeamMemberUpdate(JSONObject json) throws JSONException {
        id = json.getInt("UserId");
        // A missing key yields an empty string, which is kept; only the text "null", in any case,
        // is turned into a real null.
        lastUploadDate = json.optString("LastUploadDate");
        if ("null".equalsIgnoreCase(lastUploadDate)) {
            lastUploadDate = null;
        }
        confirmStartStatus = json.optBoolean("ConfirmStartStatus");
        downloadDataStatus = json.optBoolean("DownloadDataStatus");
        hasActiveSession = json.optBoolean("HasActiveSession");
        // isNull is true both for a missing key and for JSON null, and in either case
        // completedTasks stays null rather than empty.
        if (!json.isNull("CompletedTasks")) {
            JSONArray tasks = json.optJSONArray("CompletedTasks");
            // Each array element is parsed by CompletedTaskUpdate in the array's order.
            completedTasks = new ArrayList<CompletedTaskUpdate>(tasks.length());
            for (int i = 0; i < tasks.length(); i++) {
                completedTasks.add(new CompletedTaskUpdate(tasks.getJSONObject(i)));
            }
        }

        // membership status
        membershipStatus = json.optInt("MembershipStatus", 0);
    }

    /**
     * Converts the stored int, 0 unless the JSON supplied one, through
     * Mission.MembershipStatus.obtainValue.
     */
    public Mission.MembershipStatus getMembershipStatus() {
        return Mission.MembershipStatus.obtainValue(membershipStatus);
    }

    public void setMembershipStatus(Mission.MembershipStatus membershipStatus) {
        this.membershipStatus = membershipStatus.getValue();
    }
}
