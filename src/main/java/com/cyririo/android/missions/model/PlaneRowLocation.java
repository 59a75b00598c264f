/*
 * Models one located item on a plane layout, with an id, row number, type, name, letter, section,
 * start and end flags, an order value and a screen rectangle, and converts it between JSONObject,
 * Gson and Android parcels; the class is also marked as an ORMLite table. Geometry lives in two
 * places: the Gson-annotated x, y, width and height ints, and the area Rect. The JSONObject
 * constructor and deserialize build area from the four values, while toJson and writeToParcel read
 * only area, so area must be set before either is called. merge combines only the start and end
 * flags, and mergeData copies the other data but not the flags, order or section.
 */
package com.cyririo.android.missions.model;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.table.DatabaseTable;

import java.lang.reflect.Type;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable
public class PlaneRowLocation implements Parcelable, JsonDeserializer<PlaneRowLocation> {

    public static final String IS_START_LOCATION_JSON = "IsStartLocation";
    public static final String IS_END_LOCATION_JSON = "IsEndLocation";
    private static final String TASK_ORDER = "TaskOrder";
    private static final String SECTION_NAME = "SectionName";
    private static final String ROW_NUMBER_JSON = "RowNumber";
    private static final String TYPE_NAME_JSON = "TypeName";
    private static final String TYPE_SEAT = "Seat";
    private static final String WIDTH_JSON = "Width";
    private static final String NAME_JSON = "Name";
    private static final String LETTER_JSON = "Letter";
    private static final String X_JSON = "X";
    private static final String Y_JSON = "Y";
    private static final String HEIGHT_JSON = "Height";
    private static final String ID_JSON = "Id";
    /**
     * Accepted seat letters. The JSON constructor uses them to turn a name such as "c" into its
     * listed uppercase form "C". A name not in the list is kept as given.
     */
    private static final String[] SEAT_NAMES = {"A", "B", "C", "D", "E", "F", "G", "H", "J", "K", "L", "M", "N", "O", "P"};

    public PlaneRowLocation() {
    }

    /**
     * Stores the x, y, height and width ints and area separately without deriving one from the
     * other, so the caller must pass values that agree. The taskOrder argument goes into
     * itemOrder.
     */
    public PlaneRowLocation(int id, int rowNumber, String type, String name, String sectionName, String letter, Boolean isStartLocation, Boolean isEndLocation, int taskOrder, int x, int y, int height, int width, Rect area) {
        this.id = id;
        this.rowNumber = rowNumber;
        this.type = type;
        this.name = name;
        this.sectionName = sectionName;
        this.letter = letter;
        this.isStartLocation = isStartLocation;
        this.isEndLocation = isEndLocation;
        this.itemOrder = taskOrder;
        this.x = x;
        this.y = y;
        this.height = height;
        this.width = width;
        this.area = area;
    }

    /**
     * Builds area from origin and size: x=5, y=10, w=20, h=8 gives Rect(5, 10, 25, 18). The
     * separate x, y, width and height fields stay 0, id stays 0, and rowNumber takes num.
     */
    public PlaneRowLocation(int num, String type, String name, String letter, int x, int y, int w, int h) {
        rowNumber = num;
        this.type = type;
        this.name = name;
        this.letter = letter;
        this.area = new Rect(x, y, x+w, y + h);
    }

    public PlaneRowLocation(Parcel in) {
        readFromParcel(in);
    }


    /**
     * Copies every field but keeps the same Rect instance as the source, because getArea returns
     * the field itself, so changing the copy's area in place also changes the source.
     */
    public PlaneRowLocation(PlaneRowLocation planeRowLocation) {
        id = planeRowLocation.getId();
        rowNumber = planeRowLocation.getRowNumber();
        type = planeRowLocation.getType();
        name = planeRowLocation.getName();
        sectionName = planeRowLocation.getSectionName();
        letter = planeRowLocation.getLetter();
        isStartLocation = planeRowLocation.getIsStartLocation();
        isEndLocation = planeRowLocation.getIsEndLocation();
        itemOrder  = planeRowLocation.getItemOrder();
        x = planeRowLocation.getX();
        y = planeRowLocation.getY();
        height = planeRowLocation.getHeight();
        width = planeRowLocation.getWidth();
        area = planeRowLocation.getArea();
    }

    /**
     * Fills only id, the start and end flags and the order from the task link. area stays null and
     * rowNumber keeps its default of -1, so an area must be set before toJson or writeToParcel.
     */
    public PlaneRowLocation(TaskLocations taskLoc) {
        id = taskLoc.getAirplaneItemId();
        isStartLocation = taskLoc.getIsStartLocation();
        isEndLocation = taskLoc.getIsEndLocation();
        itemOrder = taskLoc.getTaskOrder();
    }

    public PlaneRowLocation(JSONObject jsonObject) throws JSONException {
        // Missing keys fall back as follows: Id and TaskOrder to 0, RowNumber to -1, strings to
        // the empty string, coordinates to 0 and the flags to false.
        id = jsonObject.optInt(ID_JSON);
        rowNumber = jsonObject.optInt(ROW_NUMBER_JSON, -1);
        String typeValue = jsonObject.optString(TYPE_NAME_JSON);
        // Type text that matches "Seat" in any case, such as "SEAT", is stored as "Seat". Any
        // other value is kept unchanged.
        if (TYPE_SEAT.equalsIgnoreCase(typeValue)){
            type = TYPE_SEAT;
        } else {
            type = typeValue;
        }
        name = jsonObject.optString(NAME_JSON);
        sectionName = jsonObject.optString(SECTION_NAME);
        // Only the name is normalized against the seat letters. The Letter value read below is
        // stored as it is.
        for (String letter: SEAT_NAMES){
            if (letter.equalsIgnoreCase(name)){
                name = letter;
            }
        }
        letter = jsonObject.optString(LETTER_JSON);
        int thisX =jsonObject.optInt(X_JSON, 0);
        int thisY = jsonObject.optInt(Y_JSON, 0);
        int thisWidth = jsonObject.optInt(WIDTH_JSON, 0);
        int thisHeight = jsonObject.optInt(HEIGHT_JSON, 0);
        // The x, y, width and height fields are not set here, so only area carries the geometry.
        // For example, X=10, Y=20, Width=30, Height=40 gives Rect(10, 20, 40, 60).
        area = new Rect(thisX, thisY, thisX + thisWidth, thisY + thisHeight);

        isStartLocation = jsonObject.optBoolean(IS_START_LOCATION_JSON);
        isEndLocation = jsonObject.optBoolean(IS_END_LOCATION_JSON);
        itemOrder = jsonObject.optInt(TASK_ORDER, 0);
    }

    /**
     * Derives width and height from area, so Rect(10, 20, 40, 60) yields Width 30 and Height 40.
     * SectionName and TaskOrder are not written, and putOpt skips any null string or flag, which
     * leaves that key out.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.putOpt(ID_JSON,id);
        jsonObject.putOpt(ROW_NUMBER_JSON, rowNumber);
        jsonObject.putOpt(TYPE_NAME_JSON, type);
        jsonObject.putOpt(NAME_JSON, name);
        jsonObject.putOpt(LETTER_JSON, letter);
        jsonObject.putOpt(X_JSON, area.left);
        jsonObject.putOpt(Y_JSON, area.top);
        jsonObject.putOpt(WIDTH_JSON, area.right - area.left);
        jsonObject.putOpt(HEIGHT_JSON, area.bottom - area.top);
        jsonObject.putOpt(IS_START_LOCATION_JSON, isStartLocation);
        jsonObject.putOpt(IS_END_LOCATION_JSON, isEndLocation);
        return jsonObject;
    }

    /**
     * Takes id, row, type, name, letter and area from newRow. It keeps this object's start and end
     * flags, itemOrder, sectionName and the separate x, y, width and height ints. The Rect is
     * shared with newRow, not copied.
     */
    public void mergeData(PlaneRowLocation newRow){
           id = newRow.id;
           rowNumber = newRow.rowNumber;
           type = newRow.type;
           name = newRow.name;
           letter = newRow.letter;
           area = newRow.area;
    }

    /**
     * Reads in exactly the order writeToParcel writes, so a change to one must be mirrored in the
     * other. The four ints are left, top, right and bottom, not x, y, width and height.
     * sectionName and the x, y, width and height ints are not in the parcel and come back as null
     * or 0.
     */
    private void readFromParcel(Parcel parcel){
        id = parcel.readInt();
        type = parcel.readString();
        name = parcel.readString();
        letter = parcel.readString();
        rowNumber = parcel.readInt();
        area = new Rect(parcel.readInt(),parcel.readInt(),parcel.readInt(),parcel.readInt());
        isStartLocation = parcel.readInt() > 0;
        isEndLocation = parcel.readInt() > 0;
        itemOrder = parcel.readInt();
    }

    public int getItemOrder() {
        return itemOrder;
    }

    public void setItemOrder(int taskOrder) {
        this.itemOrder = taskOrder;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeString(type);
        parcel.writeString(name);
        parcel.writeString(letter);
        parcel.writeInt(rowNumber);
        parcel.writeInt(area.left);
        parcel.writeInt(area.top);
        parcel.writeInt(area.right);
        parcel.writeInt(area.bottom);
        // A null flag is written as 0, so after a round trip it reads back as false.
        parcel.writeInt(isStartLocation != null && isStartLocation ? 1 : 0);
        parcel.writeInt(isEndLocation != null && isEndLocation ? 1 : 0);
        parcel.writeInt(itemOrder);
    }

    public static Parcelable.Creator<PlaneRowLocation> CREATOR = new Parcelable.Creator<PlaneRowLocation>() {
        @Override
        public PlaneRowLocation[] newArray(int size) {
            return new PlaneRowLocation[size];
        }

        @Override
        public PlaneRowLocation createFromParcel(Parcel source) {

            return new PlaneRowLocation(source);
        }

    };

    @Override
    public int describeContents() {
        return 0;
    }

    public int getRowNumber() {
        return rowNumber;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getLetter() {
        return letter;
    }

    public void setRowNumber(int num) {
        rowNumber = num;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLetter(String letter) {
        this.letter = letter;
    }

    public Rect getArea() {
        return area;
    }

    public Boolean getIsEndLocation() {
        return isEndLocation;
    }

    public void setIsEndLocation(Boolean isEndLocation) {
        this.isEndLocation = isEndLocation;
    }

    public Boolean getIsStartLocation() {
        return isStartLocation;
    }

    public void setArea(Rect area) {
        this.area = area;
    }

    public void setIsStartLocation(Boolean isStartLocation) {
        this.isStartLocation = isStartLocation;
    }

    public String getSectionName() {
        return sectionName;
    }

    public void setSectionName(String sectionName) {
        this.sectionName = sectionName;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }


    /**
     * Starts at -1 when no row number is given, which is the same fallback the JSON constructor
     * uses.
     */
    @SerializedName(ROW_NUMBER_JSON)
    private int rowNumber = -1;

    @SerializedName(ID_JSON)
    private int id;


    @SerializedName(TYPE_NAME_JSON)
    private String type;

    @SerializedName(NAME_JSON)
    private String name;

    @SerializedName(SECTION_NAME)
    private String sectionName;

    @SerializedName(LETTER_JSON)
    private String letter;

    /**
     * Boxed, so it can be null. merge unboxes it, and writeToParcel treats null as false.
     */
    @SerializedName(IS_START_LOCATION_JSON)
    private Boolean isStartLocation;

    @SerializedName(IS_END_LOCATION_JSON)
    private Boolean isEndLocation;

    @SerializedName(TASK_ORDER)
    private int itemOrder;

    @SerializedName(X_JSON)
    private int x;

    @SerializedName(Y_JSON)
    private int y;

    @SerializedName(HEIGHT_JSON)
    private int height;

    @SerializedName(WIDTH_JSON)
    private int width;

    /**
     * Has no serialized name. deserialize fills it from x, y, width and height after parsing.
     */
    private Rect area;

    /**
     * ORs the flags of both objects, so a flag set on either side stays set. Both objects' flags
     * must be non-null because they are unboxed.
     */
    public void merge(PlaneRowLocation otherLoc) {
        setIsStartLocation(isStartLocation || otherLoc.getIsStartLocation());
        setIsEndLocation(isEndLocation || otherLoc.getIsEndLocation());
    }

    @Override
    public String toString() {
        return "PlaneRowLocation{" +
                "id=" + id +
                ", rowNumber=" + rowNumber +
                ", type='" + type + '\'' +
                ", name='" + name + '\'' +
                ", sectionName='" + sectionName + '\'' +
                ", letter='" + letter + '\'' +
                ", isStartLocation=" + isStartLocation +
                ", isEndLocation=" + isEndLocation +
                ", itemOrder=" + itemOrder +
                ", area=" + area +
                '}';
    }

    /**
     * A plain new Gson has no adapter registered, so fromJson fills the annotated fields by
     * reflection without calling back into this method. area is then built from those fields: X=2,
     * Y=3, Width=4, Height=5 gives Rect(2, 3, 6, 8).
     */
    @Override
    public PlaneRowLocation deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        Gson googleJson = new Gson();
        PlaneRowLocation planeRowLocation = googleJson.fromJson(json, PlaneRowLocation.class);
        planeRowLocation.setArea(new Rect(planeRowLocation.x, planeRowLocation.y, planeRowLocation.x + planeRowLocation.width, planeRowLocation.y + planeRowLocation.height ));
        return planeRowLocation;
    }


}
