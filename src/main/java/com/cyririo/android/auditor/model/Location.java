/*
 * Models one airplane row location under audit. It holds its PlaneRowLocation, a list of
 * ProcessAuditOutputs each holding AuditOutput entries, and flags for viewed and
 * selected-for-audit state. An instance is built from a JSON object, through Gson via the
 * @SerializedName keys, or from a Parcel, and is written back to a Parcel in the same field order.
 * The lookup, save and pass methods walk the process list and then each process's outputs, so they
 * need outputs to be non-null. The two default flags hold the viewed and selected values as loaded
 * from JSON, while the current flags change through setters.
 */
package com.cyririo.android.auditor.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.cyririo.android.missions.model.PlaneRowLocation;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Location implements Parcelable {

	public static final String EXTRA_ID = "com.cyririo.android.auditor.model.location.id";
	public static final String EXTRA_LOCATION = "com.cyririo.android.auditor.model.location";
	@SerializedName("Location")
	private PlaneRowLocation airplaneLocation;
	/**
	 * Stored only through setIsPassed or setPassed and read by getPassed, the Parcel and toString;
	 * getIsPassed ignores it. Must stay non-null, as writeToParcel unboxes it.
	 */
	private Boolean isPassed = false;
	@SerializedName("Processes")
	private ArrayList<ProcessAuditOutputs> outputs;
	@SerializedName("IsChecked")
    private boolean isViewed = false;
	@SerializedName("IsAudited")
    private boolean selectedForAudit = false;
    private boolean isDefaultAudited = false;
    private boolean isDefaultSelectedAudited = false;

    public Location() {
    }

    public Location(Parcel parcel) {
        readFromParcel(parcel);
    }

    public Location(JSONObject json) throws JSONException {

        // getJSONObject throws JSONException when the Location key is missing. Processes is
        // optional, and an absent array leaves an empty list.
        setAirplaneLocation(new PlaneRowLocation(json.getJSONObject("Location")));
        JSONArray processes = json.optJSONArray("Processes");
        setProcesses(new ArrayList<ProcessAuditOutputs>());
        if (processes != null) {
            for (int j = 0; j < processes.length(); j++) {
                ProcessAuditOutputs process = new ProcessAuditOutputs(processes.getJSONObject(j));
                getProcesses().add(process);
            }
        }
        setIsPassed(false);
        // optBoolean yields false for a missing key.
        isViewed = json.optBoolean("IsChecked");
        selectedForAudit = json.optBoolean("IsAudited");
        // Copies the loaded flags, so later setViewed or setSelectedForAudit calls leave these
        // snapshot values unchanged.
        isDefaultAudited = new Boolean(isViewed);
        isDefaultSelectedAudited = new Boolean(selectedForAudit);

    }

    public JSONObject getJSON() {
		return null;
	};

	/**
	 * Returns the first output across all processes whose id matches, or null when none does; the
	 * list must be non-null, which the no-arg constructor does not ensure.
	 */
	public AuditOutput getOutcomeById(int id) {
		for (ProcessAuditOutputs proc : outputs) {
			for (AuditOutput o : proc.getOutputs()) {
				if (o.getId()==id) return o;
			}
		}
		return null;
	}

	/**
	 * Same scan as getOutcomeById but matches the outcome type id, so when several outputs share
	 * one type only the first in list order is returned.
	 */
	public AuditOutput getOutcomeByOutcomeTypeId(int id){
        for (ProcessAuditOutputs proc: outputs){
            for (AuditOutput o: proc.getOutputs()){
                if (o.getOutcomeId() == id) return o;
            }
        }
        return null;
    }

    /**
     * Calls saveChanges on every output in every process, in list order.
     */
    public void saveChanges(){
        for (ProcessAuditOutputs proc: outputs){
            for (AuditOutput o: proc.getOutputs()){
                o.saveChanges();
            }
        }
    }
	
	public PlaneRowLocation getAirplaneLocation() {
		return airplaneLocation;
	}

	public void setAirplaneLocation(PlaneRowLocation airplaneLocation) {
		this.airplaneLocation = airplaneLocation;
	}

	/**
	 * getProcesses and getOutputs return the same field, and setProcesses and setOutputs both
	 * replace it.
	 */
	public ArrayList<ProcessAuditOutputs> getProcesses() {
		return outputs;
	}

	public void setProcesses(ArrayList<ProcessAuditOutputs> processes) {
		this.outputs = processes;
	}

	/**
	 * Derived, not stored: false as soon as any output reports isAuditedFailed, otherwise true,
	 * including when the list or every process's outputs are empty.
	 */
	public Boolean getIsPassed() {
        for (ProcessAuditOutputs proc: outputs){
            for (AuditOutput o: proc.getOutputs()){
                if (o.isAuditedFailed()){
                    return false;
                }
            }
        }
        return true;
	}

	public void setIsPassed(Boolean value) {
		isPassed = value;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Written as isPassed, location, outputs, then four flags as 1 or 0. readFromParcel must
		// keep this exact order.
		dest.writeInt(isPassed ? 1 : 0);
		dest.writeParcelable(airplaneLocation, flags);
		dest.writeTypedList(outputs);
        dest.writeInt(isViewed ? 1 : 0);
        dest.writeInt(selectedForAudit ? 1 : 0);
        dest.writeInt(isDefaultAudited ? 1 : 0);
        dest.writeInt(isDefaultSelectedAudited ? 1 : 0);
	}

    /**
     * A new list is needed because readTypedList fills the list it is given; the class loader lets
     * the nested Parcelable class be found.
     */
    private void readFromParcel(Parcel in) {
        isPassed = in.readInt() == 1;
        airplaneLocation = (PlaneRowLocation) in.readParcelable(PlaneRowLocation.class
                .getClassLoader());
        outputs = new ArrayList<ProcessAuditOutputs>();
        in.readTypedList(outputs, ProcessAuditOutputs.CREATOR);
        isViewed = in.readInt() == 1;
        selectedForAudit = in.readInt() == 1;
        isDefaultAudited = in.readInt() == 1;
        isDefaultSelectedAudited = in.readInt() == 1;

    }

    public static final Parcelable.Creator<Location> CREATOR = new Parcelable.Creator<Location>() {
        @Override
        public Location[] newArray(int size) {
            return new Location[size];
        }

        @Override
        public Location createFromParcel(Parcel parcel) {
            return new Location(parcel);
        }
    };

    public boolean isViewed() {
        return isViewed;
    }

    public void setViewed(boolean viewed) {
        isViewed = viewed;
    }

    public boolean isSelectedForAudit() {
        return selectedForAudit;
    }

    public void setSelectedForAudit(boolean selectedForAudit) {
        this.selectedForAudit = selectedForAudit;
    }

    public boolean isDefaultAudited() {
        return isDefaultAudited;
    }

    public void setDefaultAudited(boolean defaultAudited) {
        isDefaultAudited = defaultAudited;
    }

    public Boolean getPassed() {
        return isPassed;
    }

    public void setPassed(Boolean passed) {
        isPassed = passed;
    }

    public ArrayList<ProcessAuditOutputs> getOutputs() {
        return outputs;
    }

    public void setOutputs(ArrayList<ProcessAuditOutputs> outputs) {
        this.outputs = outputs;
    }

    public boolean isDefaultSelectedAudited() {
        return isDefaultSelectedAudited;
    }

    public void setDefaultSelectedAudited(boolean defaultSelectedAudited) {
        isDefaultSelectedAudited = defaultSelectedAudited;
    }

    @Override
    public String toString() {
        return "Location{" +
                "airplaneLocation=" + airplaneLocation +
                ", isPassed=" + isPassed +
                ", outputs=" + outputs +
                ", isViewed=" + isViewed +
                ", selectedForAudit=" + selectedForAudit +
                ", isDefaultAudited=" + isDefaultAudited +
                ", isDefaultSelectedAudited=" + isDefaultSelectedAudited +
                '}';
    }
}
