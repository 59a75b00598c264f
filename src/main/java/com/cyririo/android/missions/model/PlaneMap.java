/*
 * Holds a list of PlaneRowLocation entries that can be passed in a Parcel. The parcel form is the
 * row count followed by eight values for each row: row number, type, name, letter, then left, top,
 * width and height of the row's area. readFromParcel must read the values in exactly the order
 * writeToParcel writes them.
 */
package com.cyririo.android.missions.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class PlaneMap extends ArrayList<PlaneRowLocation> implements Parcelable {
	private static final long serialVersionUID = -40533973326663846L;

	public static final Parcelable.Creator<PlaneMap> CREATOR = new Parcelable.Creator<PlaneMap>() {
        public PlaneMap[] newArray(int size) {
            return new PlaneMap[size];
        }

        public PlaneMap createFromParcel(Parcel in) {
            return new PlaneMap(in);
        }
    };

    public PlaneMap(Parcel parcel) {
    	readFromParcel(parcel);
    }
    
    public PlaneMap() {
    	// NO-OP
    }

	/**
	 * Reads the count written first, then rebuilds each row from its eight values, passing width
	 * and height to the PlaneRowLocation constructor.
	 */
	private void readFromParcel(Parcel parcel) {
		int size = parcel.readInt();
		for (int i = 0; i < size; i++) {
			int rowNumber = parcel.readInt();
			String type = parcel.readString();
			String name = parcel.readString();
			String letter = parcel.readString();
			int left = parcel.readInt();
			int top = parcel.readInt();
			int width = parcel.readInt();
			int height = parcel.readInt();
			this.add(new PlaneRowLocation(rowNumber, type, name, letter, left, top, width, height));
		}
	}
    
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int arg1) {
		out.writeInt(size());
		for (int i = 0; i < size(); i++) {
			PlaneRowLocation row = get(i);
			out.writeInt(row.getRowNumber());
			out.writeString(row.getType());
			out.writeString(row.getName());
			out.writeString(row.getLetter());
			// The area goes out as left, top, width and height rather than its right and bottom
			// edges; for example, a rectangle from (10,20) to (50,80) is written as 10, 20, 40,
			// 60.
			out.writeInt(row.getArea().left);
			out.writeInt(row.getArea().top);
			out.writeInt(row.getArea().width());
			out.writeInt(row.getArea().height());
		}
	}

	
}
