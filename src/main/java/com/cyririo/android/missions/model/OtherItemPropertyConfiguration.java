/*
 * Describes one configurable property of an item: its id, name and rank, flags for editable,
 * enabled, required and viewable, plus a display name, source and type. It can be built directly,
 * from a Parcel or from JSON, and can be written back to both. The Parcel form carries all ten
 * fields. The JSON constructor and toJson cover only seven of them, so a JSON round trip drops
 * displayName, source and type.
 */
package com.cyririo.android.missions.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class OtherItemPropertyConfiguration implements Parcelable {

    /**
     * Set from and written to the JSON key "editable".
     */
    private boolean editable;
    /**
     * Stored under the JSON key "enabled", not "enable".
     */
    private boolean enable;
    private int id;
    private String name;
    private int rank;
    private boolean required;
    private boolean viewable;
    private String displayName;
    /**
     * Not read from JSON; only the full constructor, a Parcel or setSource sets it.
     */
    private int source;
    private String type;

    public static final Parcelable.Creator<OtherItemPropertyConfiguration> CREATOR = new Parcelable.Creator<OtherItemPropertyConfiguration>() {
        public OtherItemPropertyConfiguration createFromParcel(Parcel in) {
            return new OtherItemPropertyConfiguration(in);
        }

        public OtherItemPropertyConfiguration[] newArray(int size) {
            return new OtherItemPropertyConfiguration[size];
        }
    };

    /**
     * Leaves every flag false, the numbers 0 and the strings null.
     */
    public OtherItemPropertyConfiguration() {
    }

    public OtherItemPropertyConfiguration(boolean editable, boolean enable, int id, String name, int rank, boolean required, boolean viewable, String displayName, int source, String type) {
        this.editable = editable;
        this.enable = enable;
        this.id = id;
        this.name = name;
        this.rank = rank;
        this.required = required;
        this.viewable = viewable;
        this.displayName = displayName;
        this.source = source;
        this.type = type;
    }

    /**
     * Leaves displayName and type null and source 0.
     */
    public OtherItemPropertyConfiguration(boolean editable, boolean enable, int id, String name, int rank, boolean required, boolean viewable) {
        this.editable = editable;
        this.enable = enable;
        this.id = id;
        this.name = name;
        this.rank = rank;
        this.required = required;
        this.viewable = viewable;
    }

    /**
     * Booleans are stored as single bytes, and any non-zero byte reads as true; the order must
     * match writeToParcel.
     */
    protected OtherItemPropertyConfiguration(Parcel in) {
        editable = in.readByte() != 0;
        enable = in.readByte() != 0;
        id = in.readInt();
        name = in.readString();
        rank = in.readInt();
        required = in.readByte() != 0;
        viewable = in.readByte() != 0;
        displayName = in.readString();
        source = in.readInt();
        type = in.readString();
    }

    /**
     * Missing keys fall back to false, 0 or an empty string instead of throwing, even though the
     * signature declares JSONException.
     */
    public OtherItemPropertyConfiguration(JSONObject json) throws JSONException {
        editable = json.optBoolean("editable");
        enable = json.optBoolean("enabled");
        id = json.optInt("id");
        name = json.optString("name");
        rank = json.optInt("rank");
        required = json.optBoolean("required");
        viewable = json.optBoolean("viewable");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (editable ? 1 : 0));
        dest.writeByte((byte) (enable ? 1 : 0));
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(rank);
        dest.writeByte((byte) (required ? 1 : 0));
        dest.writeByte((byte) (viewable ? 1 : 0));
        dest.writeString(displayName);
        dest.writeInt(source);
        dest.writeString(type);
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean isViewable() {
        return viewable;
    }

    public void setViewable(boolean viewable) {
        this.viewable = viewable;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Writes the same seven keys the JSON constructor reads, with "enabled" for the enable field;
     * put with a null name removes that key.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("editable", editable);
        json.put("enabled", enable);
        json.put("required", required);
        json.put("viewable", viewable);
        json.put("rank", rank);
        return json;
    }

    @Override
    public String toString() {
        return "OtherItemPropertyConfiguration{" +
            "editable=" + editable +
            ", enable=" + enable +
            ", id=" + id +
            ", name='" + name + '\'' +
            ", rank=" + rank +
            ", required=" + required +
            ", viewable=" + viewable +
            '}';
    }

}
