/*
 * Pairs a list of mission history items with a count; Gson maps total from the JSON key total and
 * values from the field's own name.
 */
package com.cyririo.android.profile.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ItemHistoryData {

    @SerializedName("total")
    private int total;

    private List<MissionOtherHistoryItem> values;

    public int getTotal() {
        return total;
    }

    public List<MissionOtherHistoryItem> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return "ItemHistoryData{" +
                "total=" + total +
                ", values=" + values +
                '}';
    }
}
