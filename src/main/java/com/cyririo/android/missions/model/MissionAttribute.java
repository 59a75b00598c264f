/*
 * Represents a mission attribute with an id, text, a Default or Dropdown type and a list of
 * values, each holding an id, a value and a photo string. It is built from JSON or from a Parcel.
 * The nested value class is not Parcelable, so writeToParcel and readFromParcel flatten the values
 * by hand: a count, then id, value and photo for each.
 */
package com.cyririo.android.missions.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class MissionAttribute
        implements Parcelable {

    public static final Creator<MissionAttribute> CREATOR = new Creator<MissionAttribute>() {
        @Override
        public MissionAttribute[] newArray(int size) {
            return (new MissionAttribute[size]);
        }

        @Override
        public MissionAttribute createFromParcel(Parcel in) {
            return (new MissionAttribute(in));
        }
    };

    private String text;
    private MissionAttributeType type;
    private int id;
    private ArrayList<MissionAttributeValue> values;

    /**
     * Requires the keys Id, Text, Type and Values. Type is an index into MissionAttributeType, 0
     * for Default and 1 for Dropdown, and an index outside that range throws
     * ArrayIndexOutOfBoundsException.
     */
    public MissionAttribute(JSONObject attrObject)
            throws JSONException {
        setId(attrObject.getInt("Id"));
        setText(attrObject.getString("Text"));
        setType(MissionAttributeType.values()[attrObject.getInt("Type")]);
        // The list is created before the loop so each parsed value can be appended through
        // getValues. An empty Values array leaves the list empty.
        setValues(new ArrayList<>());
        JSONArray values = attrObject.getJSONArray("Values");
        for (int i = 0; i < values.length(); i++) {
            getValues().add(new MissionAttributeValue(values.getJSONObject(i)));
        }
    }

    public MissionAttribute(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Must mirror writeToParcel step for step: id, text, type ordinal, value count, then id, value
     * and photo for each value.
     */
    private void readFromParcel(Parcel in) {
        setId(in.readInt());
        setText(in.readString());
        setType(MissionAttributeType.values()[in.readInt()]);
        // The count written first tells how many value triples follow.
        int size = in.readInt();
        setValues(new ArrayList<>(size));
        for (int i = 0; i < size; i++) {
            MissionAttributeValue value = new MissionAttributeValue();
            value.setId(in.readInt());
            value.setValue(in.readString());
            value.setPhoto(in.readString());
            getValues().add(value);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(getId());
        dest.writeString(getText());
        dest.writeInt(getType().ordinal());
        dest.writeInt(getValues().size());
        for (int i = 0; i < getValues().size(); i++) {
            dest.writeInt(getValues().get(i).getId());
            dest.writeString(getValues().get(i).getValue());
            dest.writeString(getValues().get(i).getPhoto());
        }
    }

    public String getText() {
        return (text);
    }

    public void setText(String name) {
        this.text = name;
    }

    public MissionAttributeType getType() {
        return (type);
    }

    public void setType(MissionAttributeType type) {
        this.type = type;
    }

    public int getId() {
        return (id);
    }

    public void setId(int id) {
        this.id = id;
    }

    public ArrayList<MissionAttributeValue> getValues() {
        return (values);
    }

    public void setValues(ArrayList<MissionAttributeValue> values) {
        this.values = values;
    }

    @Override
    public int describeContents() {
        return (0);
    }

    public enum MissionAttributeType {
        Default,
        Dropdown
    }

    /**
     * A non-static inner class, so each value holds a reference to its enclosing MissionAttribute
     * and can only be created through one, as readFromParcel does.
     */
    public class MissionAttributeValue {
        private int id;
        private String photo;
        private String value;

        public MissionAttributeValue(JSONObject value)
                throws JSONException {
            setId(value.getInt("Id"));
            setValue(value.getString("Value"));
            // getString needs the Photo key to be present, so a value without it throws
            // JSONException.
            setPhoto(value.getString("Photo"));
        }

        public MissionAttributeValue() {
        }

        public int getId() {
            return (id);
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getValue() {
            return (value);
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getPhoto() {
            return (photo);
        }

        public void setPhoto(String photo) {
            this.photo = photo;
        }

        /**
         * Writes the same three keys that the JSON constructor reads, so the result can be parsed
         * back into a value.
         */
        public JSONObject toJSON()
                throws JSONException {
            JSONObject cl = new JSONObject();
            cl.put("Id", getId());
            cl.put("Value", getValue());
            cl.put("Photo", getPhoto());
            return (cl);
        }
    }
}
