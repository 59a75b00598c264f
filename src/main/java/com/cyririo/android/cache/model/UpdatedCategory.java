/*
 * Groups the photos reported as updated for one category, built from a JSON object and passed
 * between Android components as a Parcelable. Each photo entry is parsed and parceled by
 * UpdatedPhotoInfo, so this type only handles the list and the category number.
 */
package com.cyririo.android.cache.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdatedCategory implements Parcelable {

    private ArrayList<UpdatedPhotoInfo> updatedPhotos;
    private int category;

    /**
     * Throws JSONException when "Category" or "UpdatedPhotos" is missing; an empty array gives an
     * empty list.
     */
    public UpdatedCategory(JSONObject json) throws JSONException {
        category = json.getInt("Category");
        JSONArray updatedPhotosResp = json.getJSONArray("UpdatedPhotos");
        // Sized to the array length so the list does not regrow while filling.
        updatedPhotos = new ArrayList<UpdatedPhotoInfo>(updatedPhotosResp.length());
        for (int i = 0; i < updatedPhotosResp.length(); i++) {
            updatedPhotos.add(new UpdatedPhotoInfo(updatedPhotosResp.getJSONObject(i)));
        }
    }

    /**
     * Reads the list then the category, mirroring writeToParcel; readTypedList fills the fresh
     * list through UpdatedPhotoInfo.CREATOR.
     */
    public UpdatedCategory(Parcel in) {
        updatedPhotos = new ArrayList<UpdatedPhotoInfo>();
        in.readTypedList(updatedPhotos, UpdatedPhotoInfo.CREATOR);
        category = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each element is written by UpdatedPhotoInfo.writeToParcel, so both classes' field orders
        // must stay in step.
        dest.writeTypedList(updatedPhotos);
        dest.writeInt(category);
    }

    /**
     * Android needs this public static CREATOR to rebuild instances from a Parcel.
     */
    public static Creator<UpdatedCategory> CREATOR = new Creator<UpdatedCategory>() {
        @Override
        public UpdatedCategory[] newArray(int size) {
            return new UpdatedCategory[size];
        }

        @Override
        public UpdatedCategory createFromParcel(Parcel source) {
            return new UpdatedCategory(source);
        }
    };

	/*--------------------------------------------------
     * JAVA GETTATERS & SETTERS
	 *--------------------------------------------------*/

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public ArrayList<UpdatedPhotoInfo> getUpdatedPhotos() {
        return updatedPhotos;
    }

    public void setUpdatedPhotos(ArrayList<UpdatedPhotoInfo> updatedPhotos) {
        this.updatedPhotos = updatedPhotos;
    }

    @Override
    public String toString() {
        return "UpdatedCategory{" +
                "updatedPhotos=" + updatedPhotos +
                ", category=" + category +
                '}';
    }
}
