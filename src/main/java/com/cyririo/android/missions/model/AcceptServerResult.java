/*
 * Parses a server result that carries an airplane configuration, two tail-scan flags and an
 * allotted time, on top of what ServiceResult reads from the same JSON object. The @SerializedName
 * annotations reuse the key constants the constructor reads, so Gson mapping and manual parsing
 * use the same key names.
 */
package com.cyririo.android.missions.model;

import com.google.gson.annotations.SerializedName;
import com.cyririo.android.server.ServiceResult;

import org.json.JSONException;
import org.json.JSONObject;

public class AcceptServerResult extends ServiceResult {
    private static final String AIRPLANE_CONFIGURATION = "AirplaneConfiguration";
    private static final String TAIL_REQUIRED_ON_START = "TailScanRequiredOnStart";
    private static final String TAIL_REQUIRED_ON_COMPLETE = "TailScanRequiredOnComplete";
    private static final String ALLOTED_TIME = "AllotedTime";

    /**
     * Every field here is final except allottedTime, which setAllottedTime can change after
     * parsing.
     */
    @SerializedName(AIRPLANE_CONFIGURATION) private final AirplaneConfiguration airplaneConfiguration;
    @SerializedName(TAIL_REQUIRED_ON_START) private final boolean mTailScanRequiredOnStart;
    @SerializedName(TAIL_REQUIRED_ON_COMPLETE) private final boolean mTailScanRequiredOnComplete;
    @SerializedName(ALLOTED_TIME) private int allottedTime;

    /**
     * The base class parses the same object first. "AirplaneConfiguration" and "AllotedTime" are
     * required, and a missing or wrongly typed value throws JSONException. Both tail-scan flags
     * use optBoolean, so they default to false when absent.
     */
    public AcceptServerResult(JSONObject json) throws JSONException {
        super(json);
        airplaneConfiguration = new AirplaneConfiguration(json.getJSONObject(AIRPLANE_CONFIGURATION));
        mTailScanRequiredOnStart = json.optBoolean(TAIL_REQUIRED_ON_START);
        mTailScanRequiredOnComplete = json.optBoolean(TAIL_REQUIRED_ON_COMPLETE);
        allottedTime = json.getInt(ALLOTED_TIME);
    }

    public AirplaneConfiguration getAirplaneConfiguration() {
        return airplaneConfiguration;
    }

    public boolean isTailScanRequiredOnComplete() {
        return mTailScanRequiredOnComplete;
    }

    public boolean isTailScanRequiredOnStart() {
        return mTailScanRequiredOnStart;
    }

    public int getAllottedTime() {
        return allottedTime;
    }

    public void setAllottedTime(int allottedTime) {
        this.allottedTime = allottedTime;
    }

    @Override
    public String toString() {
        return "AcceptServerResult{"
                + "airplaneConfiguration=" + airplaneConfiguration
                + ", mTailScanRequiredOnComplete=" + mTailScanRequiredOnComplete
                + ", mTailScanRequiredOnStart=" + mTailScanRequiredOnStart
                + ", allottedTime=" + allottedTime
                + '}';
    }
}
