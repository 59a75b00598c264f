/*
 * A company user contact that also holds an airport. The airport is mapped from the Airport key by
 * Gson and stored in an ORMLite table column through AirportPersister. A profile can be built from
 * a contact and company, from a team member, from a JSON object or from a Parcel. In the parcel
 * form the parent's fields are written first and the airport last, and the parcel constructor
 * reads them in that same order.
 */
package com.cyririo.android.profile.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.cyririo.android.contacts.model.AirportPersister;
import com.cyririo.android.contacts.model.CompanyUserContact;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.lead.manageteam.model.TeamMember;
import com.cyririo.android.talk.model.UserCompany;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable
public class CompanyUserProfile extends CompanyUserContact {

    @SerializedName("Airport")
    @DatabaseField(persisterClass = AirportPersister.class)
    private Airport airport;

    public CompanyUserProfile(){
        
    }
    
    public CompanyUserProfile(UserContact userContact, UserCompany company) {
        super(userContact, company);
    }
    
    

    /**
     * Fields are copied one at a time from the team member. The airport code is whatever
     * getAirportCode() returns on this partly built object, because it is called before
     * setAirport. The company comes from the UserAccountInfo singleton, not from the team member.
     */
    public CompanyUserProfile(TeamMember teamMember) {
    	setPhoneNumber(teamMember.getPhoneNumber());
        setUserId(teamMember.getId());
        setAirport(new Airport(teamMember.getAirportId(), getAirportCode()));
        setFirstName(teamMember.getFirstName());
        setLastName(teamMember.getLastName());
        setAmazonPhoto(teamMember.getAmazonPhoto());
        setEmail(teamMember.getEmail());
        setOnline(teamMember.isOnline());
        setCompany(new UserCompany(UserAccountInfo.getInstance().getCompanyId(), UserAccountInfo.getInstance()
                .getCompanyName()));
        setJobTitle(teamMember.getJobTitle());
    }

    public CompanyUserProfile(JSONObject jsonObject) throws JSONException {
        super(jsonObject);

        // This reads the airport from the CurrentAirport key, not the Airport key named in the
        // Gson annotation; if CurrentAirport is missing, getJSONObject throws JSONException.
        airport = new Airport(jsonObject.getJSONObject("CurrentAirport"));
    }

    public Airport getAirport() {
        return airport;
    }

    public void setAirport(Airport airport) {
        this.airport = airport;
    }

    public CompanyUserProfile(Parcel parcel) {
        super(parcel);
        // This runs after super(parcel) so the parent's fields are consumed first, matching the
        // order used in writeToParcel.
        airport = parcel.readParcelable(Airport.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeParcelable(airport, i);
    }

    public static Parcelable.Creator<CompanyUserProfile> CREATOR = new Parcelable.Creator<CompanyUserProfile>() {
        @Override
        public CompanyUserProfile createFromParcel(Parcel source) {
            return new CompanyUserProfile(source);
        }

        @Override
        public CompanyUserProfile[] newArray(int size) {
            return new CompanyUserProfile[size];
        }
    };
}
