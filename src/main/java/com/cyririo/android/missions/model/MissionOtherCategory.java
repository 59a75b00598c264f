/*
 * Holds one category record that ORMLite stores as a table row with id as its key, and that can be
 * built from arguments, from JSON or from a Parcel. It can be written back out to a Parcel or to a
 * JSONObject. The Parcel constructor and writeToParcel share one fixed field order, and
 * MissionOtherClass extends both of them and appends its own fields after this class's fields.
 */
package com.cyririo.android.missions.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Other Category Model for Other Mission support.
 *
 */
@DatabaseTable
public class MissionOtherCategory implements Parcelable {

    private static final String TAG = MissionOtherCategory.class.getName();

    /** The image URL for the button */
    @DatabaseField
    private String buttonImageUrl;

    /** A description of the item class */
    @DatabaseField
    private String description;

    /** The OtherItemClass Database Identifier */
    @DatabaseField(id = true)
    private int id;

    /** The name of the item class */
    @DatabaseField
    private String name;

    /** The reference code of the item class */
    @DatabaseField
    private String refCode;

    /* Constructors */

    /**
     * Required by ORMLite
     */
    public MissionOtherCategory() {
    }

    /**
     * Constructor from arguments
     */
    public MissionOtherCategory(String buttonImageUrl, String description, int id, String name, String refCode) {
        this.buttonImageUrl = buttonImageUrl;
        this.description = description;
        this.id = id;
        this.name = name;
        this.refCode = refCode;
    }

    /**
     * Constructor from Parcel
     */
    protected MissionOtherCategory(Parcel in) {
        // Reads must follow the order writeToParcel writes: buttonImageUrl, description, id, name,
        // refCode. Swapping any two shifts every later value, and a string read where an int was
        // written breaks the subclass's reads that follow.
        this.buttonImageUrl = in.readString();
        this.description = in.readString();
        this.id = in.readInt();
        this.name = in.readString();
        this.refCode = in.readString();
    }

    /**
     * Constructor from JSON Object
     *
     * @param jsonObject the object from which to construct the MissionOtherCategory
     */
    public MissionOtherCategory(JSONObject jsonObject) {
        // The opt getters never throw on a missing key, so a partial object still builds and
        // absent keys take the optString and optInt defaults.
        this.buttonImageUrl = jsonObject.optString("buttonImageUrl");
        this.description = jsonObject.optString("description");
        // The id is the ORMLite key column (id = true), so when the key is absent the id becomes 0
        // and the row is stored under key 0.
        this.id = jsonObject.optInt("id");
        this.name = jsonObject.optString("name");
        this.refCode = jsonObject.optString("refCode");
    }

    /* Getters and Setters */

    public String getButtonImageUrl() {
        return buttonImageUrl;
    }

    public void setButtonImageUrl(String buttonImageUrl) {
        this.buttonImageUrl = buttonImageUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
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

    public String getRefCode() {
        return refCode;
    }

    public void setRefCode(String refCode) {
        this.refCode = refCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // The write order is the contract with the Parcel constructor, and MissionOtherClass
        // writes its own fields straight after these.
        dest.writeString(this.buttonImageUrl);
        dest.writeString(this.description);
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.refCode);
    }

    /**
     * Android looks up this static CREATOR to rebuild instances, and newArray only sizes an empty
     * array for typed unparceling.
     */
    public static final Creator<MissionOtherCategory> CREATOR = new Creator<MissionOtherCategory>() {
        public MissionOtherCategory createFromParcel(Parcel source) {
            return new MissionOtherCategory(source);
        }

        public MissionOtherCategory[] newArray(int size) {
            return new MissionOtherCategory[size];
        }
    };

    public JSONObject getJsonObject() throws JSONException {

        // A new object is built on every call, using the key names the JSON constructor reads.
        // MissionOtherClass.toJson starts from this result and adds its own keys to it.
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("buttonImageUrl", this.buttonImageUrl);
        jsonObject.put("id", this.id);
        jsonObject.put("name", this.name);
        jsonObject.put("refCode", this.refCode);

        return jsonObject;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes, so a null value prints as 'null' while the
        // id prints bare.
        return "MissionOtherCategory{" +
                "buttonImageUrl='" + buttonImageUrl + '\'' +
                ", description='" + description + '\'' +
                ", id=" + id +
                ", name='" + name + '\'' +
                ", refCode='" + refCode + '\'' +
                '}';
    }

}
