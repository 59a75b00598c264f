/*
 * A UserContact with the user's company and current airport code added. It is stored in an ORMLite
 * table, sent through Parcels and read from JSON. The company column is stored through
 * UserCompanyPersister, and Gson maps both fields by their SerializedName. The Parcel constructor
 * reads company and currentAirportCode after the superclass fields, in the same order
 * writeToParcel writes them.
 */
package com.cyririo.android.contacts.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.cyririo.android.server.ServiceObject;
import com.cyririo.android.talk.model.UserCompany;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable
public class CompanyUserContact extends UserContact {
	
	/**
	 * Builds instances from a Parcel or from JSON. The JSON path runs through fromJSONObject.
	 */
	public static Parcelable.Creator<CompanyUserContact> CREATOR = new ServiceObject.Creator<CompanyUserContact>() {
		@Override
		public CompanyUserContact[] newArray(int size) {
			return new CompanyUserContact[size];
		}

		@Override
		public CompanyUserContact createFromParcel(Parcel source) {
			return new CompanyUserContact(source);
		}

		@Override
		public CompanyUserContact createFromJSON(JSONObject json) throws JSONException {
			return new CompanyUserContact(json);
		}
	};

	@DatabaseField(persisterClass = UserCompanyPersister.class)
	@SerializedName("Company")
	private UserCompany company;

	/**
	 * This field has no DatabaseField annotation, so it is not stored in the table. It is only
	 * parceled and mapped by Gson.
	 */
	@SerializedName("CurrentAirportCode")
	private String currentAirportCode;
	
	/**
	 * Copies the contact's identity fields and passes the company id as the last superclass
	 * argument, so company must not be null.
	 */
	public CompanyUserContact(UserContact userContact, UserCompany company) {
		super(userContact.getUserId(), userContact.getEmail(), userContact.getFirstName(), userContact.getLastName(), userContact.getAmazonPhoto(),
				company.getId());
		this.company = company;
	}

	/**
	 * company and currentAirportCode stay null with this constructor.
	 */
	public CompanyUserContact(UserContact userContact) {
		super(userContact);
	}

	public CompanyUserContact(JSONObject json) throws JSONException {
		fromJSONObject(json);
	}

	public CompanyUserContact(Parcel source) {
		super(source);
		company = source.readParcelable(UserCompany.class.getClassLoader());
		currentAirportCode = source.readString();
	}
	
	public CompanyUserContact() {
	}

	@Override
	public void fromJSONObject(JSONObject json) throws JSONException {
		super.fromJSONObject(json);

		// A missing Company object gives a placeholder company with id 0 and name "Free Agent", so
		// getCompany is non-null after JSON parsing. currentAirportCode is not read from JSON
		// here.
		JSONObject jsCompany = json.optJSONObject("Company");

		if (jsCompany != null)
			this.company = new UserCompany(jsCompany);
		else
			this.company = new UserCompany(0, "Free Agent", "FA");
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);

		dest.writeParcelable(company, flags);
		dest.writeString(currentAirportCode);
	}

	public UserCompany getCompany() {
		return company;
	}

	public void setCompany(UserCompany company) {
		this.company = company;
	}
	
	public String getCurrentAirportCode() {
		return currentAirportCode;
	}

	public void setCurrentAirportId(String currentAirportCode) {
		this.currentAirportCode = currentAirportCode;
	}

	@Override
	public String toString() {
		return super.toString() + " " +
				"CompanyUserContact{" +
				"company=" + company +
				", currentAirportCode='" + currentAirportCode + '\'' +
				'}';
	}
}
