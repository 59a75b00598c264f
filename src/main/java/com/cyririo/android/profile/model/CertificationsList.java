/*
 * A list of Certification objects that can be built from a JSON array of objects with Id, Name and
 * Photo keys, or passed through an Android Parcel. writeToParcel writes the element count and then
 * each certification's id, name and photo in that order. readFromParcel reads them back in the
 * same order, so the two methods must change together.
 */
package com.cyririo.android.profile.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CertificationsList extends ArrayList<Certification> implements Parcelable {

	public CertificationsList() {
		super();
	}
	
	/**
	 * Each element must be a JSON object holding Id, Name and Photo; a missing key or a non-object
	 * element makes the org.json getters throw JSONException, and the constructor propagates it
	 * instead of returning a partial list.
	 */
	public CertificationsList(JSONArray jArray) throws JSONException {
		super();
		for(int i = 0; i < jArray.length(); i++) {
			JSONObject jCert = jArray.getJSONObject(i);
			int id = jCert.getInt("Id");
			String name = jCert.getString("Name");
			String photo = jCert.getString("Photo");
			add(new Certification(id, name, photo));
		}
	}
	
	public CertificationsList(Parcel p) {
		super();
		
		readFromParcel(p);
	}
	
	private void readFromParcel(Parcel p) {
		// Clearing first leaves the list holding only what the parcel carries; a stored size of
		// zero gives an empty list.
		clear();
		int size = p.readInt();
		for(int i = 0; i < size; i++ ) {
			int id = p.readInt();
			String name = p.readString();
			String photo = p.readString();
			add(new Certification(id, name, photo));
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		int size = this.size();
		dest.writeInt(size);
		for(int i = 0; i < size; i++ ) {
			Certification cert = get(i);
			dest.writeInt(cert.getId());
			dest.writeString(cert.getName());
			dest.writeString(cert.getPhoto());
		}
	}
	
    public static final Parcelable.Creator<CertificationsList> CREATOR = new Parcelable.Creator<CertificationsList>() {

		@Override
		public CertificationsList createFromParcel(Parcel p) {
			return new CertificationsList(p);
		}

		@Override
		public CertificationsList[] newArray(int size) {
			return new CertificationsList[size];
		}

    };
}
