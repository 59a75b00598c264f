/*
 * Represents one item location in an airplane, stored by ORMLite with Id as key, read from JSON
 * and passed in parcels. Static helpers reduce a collection of locations to their distinct item
 * types. inferTypesMap keeps, for each type id, the name and dimensions of the first location
 * seen. inferTypeList returns those types sorted by name. isOfMatrixLocationType classifies a
 * single location by its dimension count.
 */
package com.cyririo.android.missions.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@DatabaseTable
public class AirplaneItemLocation implements Parcelable {
    public static final String EXTRA_ID = "extraAirplaneLocationId";
    public static final int SeatLocationType = 1;

    @DatabaseField(id = true) public int Id;
    /**
     * The JSON constructor never sets this, so it stays 0 unless assigned. It is still stored and
     * parcelled.
     */
    @DatabaseField public int airplaneId;
    @DatabaseField public String Name;
    @DatabaseField public int Type;
    @DatabaseField public int RowNumber;
    @DatabaseField public String sectionName;
    @DatabaseField public int Dimensions;
    @DatabaseField public boolean TypeOtherItemsDisabled;
    @DatabaseField public String TypeName;

    /**
     * Null input gives an empty list. The sort ignores case, and inferTypesMap replaces a null
     * type name with "". Example: type names "seat" and "Galley" come out as Galley, seat.
     */
    public static Collection<WorkObjectItemType> inferTypeList(Collection<AirplaneItemLocation> locations) {
        if (locations == null) {
            return new ArrayList<>();
        } else {
            Map<Integer, WorkObjectItemType> map = inferTypesMap(locations);
            ArrayList<WorkObjectItemType> sortedList = new ArrayList<>(map.values());

            Collections.sort(sortedList, new Comparator<WorkObjectItemType>() {
                @Override public int compare(WorkObjectItemType first, WorkObjectItemType second) {
                    return first.getName().compareToIgnoreCase(second.getName());
                }
            });

            return sortedList;
        }
    }

    public static Map<Integer, WorkObjectItemType> inferTypesMap(Collection<AirplaneItemLocation> locations) {
        if (locations == null) {
            return new HashMap<>();
        } else {
            Map<Integer, WorkObjectItemType> map = new HashMap<>();
            for (AirplaneItemLocation location : locations) {
                // Only the first location seen for a type id sets that type's name and dimensions.
                // Later locations with the same Type but a different TypeName or Dimensions are
                // ignored, so the result depends on the collection's iteration order.
                if (!map.containsKey(location.Type)) {
                    map.put(location.Type, new WorkObjectItemType(location.Type, (location.TypeName == null) ? "" : location.TypeName, location.Dimensions));
                }
            }

            return map;
        }
    }

    public AirplaneItemLocation() {
    }

    /**
     * Opt getters mean missing ints become 0, missing strings become "", Dimensions defaults to 0
     * and TypeOtherItemsDisabled to false. airplaneId is not read here.
     */
    public AirplaneItemLocation(JSONObject json) {
        Id = json.optInt("Id");
        Name = json.optString("Name");
        RowNumber = json.optInt("RowNumber");
        Type = json.optInt("Type");
        sectionName = json.optString("SectionName");
        TypeName = json.optString("TypeName");

        Dimensions = json.optInt("Dimensions", 0);
        TypeOtherItemsDisabled = json.optBoolean("TypeOtherItemsDisabled", false);
    }

    public AirplaneItemLocation(Parcel in) {
        readParcel(in);
    }

    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel dest, int i) {
        dest.writeInt(Id);
        dest.writeInt(airplaneId);
        dest.writeString(Name);
        dest.writeInt(Type);
        dest.writeInt(RowNumber);
        dest.writeString(sectionName);
        dest.writeInt(Dimensions);
        // The boolean is sent as the int 1 or 0, and readParcel treats any positive value as true.
        dest.writeInt(TypeOtherItemsDisabled ? 1 : 0);
        dest.writeString(TypeName);
    }

    /**
     * Field order must match writeToParcel exactly. Reordering either side silently corrupts every
     * following field.
     */
    private void readParcel(Parcel parcel) {
        Id = parcel.readInt();
        airplaneId = parcel.readInt();
        Name = parcel.readString();
        Type = parcel.readInt();
        RowNumber = parcel.readInt();
        sectionName = parcel.readString();
        Dimensions = parcel.readInt();
        TypeOtherItemsDisabled = parcel.readInt() > 0;
        TypeName = parcel.readString();
    }

    /**
     * Only exactly 2 counts. The JSON default of 0, or 1, gives false.
     */
    public boolean isOfMatrixLocationType() {
        return Dimensions == 2;
    }

    @Override public String toString() {
        return "AirplaneItemLocation{" + "Id=" + Id + ", airplaneId=" + airplaneId + ", Name='" + Name + '\'' + ", Type=" + Type + ", RowNumber=" + RowNumber + ", sectionName='" + sectionName + '\'' + ", TypeName='" + TypeName + '\'' + ", Dimensions='" + Dimensions + '\'' + ", TypeOtherItemsDisabled='" + TypeOtherItemsDisabled + '\'' + '}';
    }

    public static Parcelable.Creator<AirplaneItemLocation> CREATOR = new Parcelable.Creator<AirplaneItemLocation>() {
        @Override public AirplaneItemLocation[] newArray(int i) {
            return new AirplaneItemLocation[i];
        }

        @Override public AirplaneItemLocation createFromParcel(Parcel parcel) {
            return new AirplaneItemLocation(parcel);
        }
    };
}
