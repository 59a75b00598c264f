/*
 * Gson model for a future-flights reply, pairing the "Deleted" flag with the "List" of
 * FutureFlight entries through the field annotations; the no-argument constructor lets Gson build
 * it before filling the fields.
 */
package com.cyririo.android.server;

import com.google.gson.annotations.SerializedName;
import com.cyririo.android.missions.model.FutureFlight;

import java.util.List;

public class FutureFlightResponse {

    @SerializedName("Deleted")
    private boolean deleted;

    @SerializedName("List")
    private List<FutureFlight> list;

    public FutureFlightResponse() {
    }

    /**
     * The success argument is stored as the deleted flag.
     */
    public FutureFlightResponse(boolean success, List<FutureFlight> list) {
        this.deleted = success;
        this.list = list;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean success) {
        this.deleted = success;
    }

    public List<FutureFlight> getList() {
        return list;
    }

    public void setList(List<FutureFlight> list) {
        this.list = list;
    }

    @Override
    public String toString() {
        return "FutureFlightResponse{" +
                "deleted=" + deleted +
                ", list=" + list +
                '}';
    }


}
