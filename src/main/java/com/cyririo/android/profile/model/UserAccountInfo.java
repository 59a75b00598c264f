/*
 * Holds the signed-in user's company, language, rights, roles, airport and server time offset, and
 * moves them between a server JSON object, an Android Parcel and one shared cached instance. The
 * JSON path runs through fromJSONObject and toJSONObject, and the Parcel path through the Parcel
 * constructor and writeToParcel. getInstance fills the shared instance from PreferencesHelper on
 * first use, and setUserAccountInfo replaces it. isAdministrator and isSupervisor read only the
 * roles list that either path fills.
 */
package com.cyririo.android.profile.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.login.model.AgentRightType;
import com.cyririo.android.login.model.Language;
import com.cyririo.android.login.model.UserRole;
import com.cyririo.android.server.ServiceObject;
import com.cyririo.android.util.PreferencesHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserAccountInfo implements ServiceObject {

	private int companyId;
	private String companyName;
	private int companyUserId;
	private String companyLogoUrl;
	private Language language;
	private String jobTitle;
	private List<AgentRightType> rights;
	private int serverTimeOffset;
	private Airport airport;
	private boolean privilegedCompany = false;
	/**
	 * Starts empty, so the role checks return false when neither JSON nor Parcel supplied any
	 * roles.
	 */
	private ArrayList<UserRole> roles = new ArrayList<>();

	/**
	 * While this is null, each getInstance call asks PreferencesHelper again.
	 */
	private static UserAccountInfo INSTANCE;
	
	/**
	 * Uses the application-wide context, and later calls return the same object until
	 * setUserAccountInfo replaces it.
	 */
	public static UserAccountInfo getInstance(){
		if (INSTANCE == null){
			INSTANCE = PreferencesHelper.retrieveUserAccountInfo(CyriRioApplication.getInstance().getApplicationContext());
		}
		return INSTANCE;
	}

	public static void setUserAccountInfo(UserAccountInfo accountInfo) {
		INSTANCE = accountInfo;
	}
	
	public UserAccountInfo() {

	}

	public UserAccountInfo(JSONObject json) throws JSONException {
		fromJSONObject(json);
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; adding or moving a field on one
	 * side only shifts every later read.
	 */
	public UserAccountInfo(Parcel in) {
		companyId = in.readInt();
		companyName = in.readString();
		companyUserId = in.readInt();
		companyLogoUrl = in.readString();
		language = in.readParcelable(Language.class.getClassLoader());
		// Parcel.readArray always returns an Object[], so the elements are cast one by one
		Object[] rightValues = in.readArray(Integer.class
				.getClassLoader());

		rights = new ArrayList<AgentRightType>(rightValues.length);
		for (int i = 0; i < rightValues.length; i++) {
			// Each stored Integer becomes an AgentRightType again through valueOf, reversing
			// getValue in writeToParcel.
			rights.add(AgentRightType.valueOf((Integer) rightValues[i]));
		}

		serverTimeOffset = in.readInt();
		airport = in.readParcelable(Airport.class.getClassLoader());

		in.readTypedList(roles, UserRole.CREATOR);

		// The flag travels as one byte, 1 for true and 0 for false.
		privilegedCompany = in.readByte() > 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Rights are flattened to their Integer values so the Parcel array carries plain Integers,
		// which the Parcel constructor maps back.
		Integer[] rightValues = new Integer[getRights().size()];
		for (int i = 0; i < getRights().size(); i++) {
			rightValues[i] = getRights().get(i).getValue();
		}

		dest.writeInt(companyId);
		dest.writeString(companyName);
		dest.writeInt(companyUserId);
		dest.writeString(companyLogoUrl);
		dest.writeParcelable(language, flags);
		dest.writeArray(rightValues);
		dest.writeInt(serverTimeOffset);
		dest.writeParcelable(airport, flags);
		dest.writeTypedList(roles);
		
		dest.writeByte((byte) (privilegedCompany ? 1 : 0));
	}

	/**
	 * Keys read with getInt, getString or getJSONObject are required: if one is absent, a
	 * JSONException is thrown and the fields set before it stay set. Keys read with opt methods
	 * fall back to an empty string, 0 or false.
	 */
	@Override
	public void fromJSONObject(JSONObject json) throws JSONException {
		companyId = json.getInt("CurrentCompanyId");
		companyName = json.optString("CompanyName");
		companyUserId = json.getInt("CurrentCompanyUserId");
		companyLogoUrl = json.getString("CompanyLogo");
		language = new Language(json.getJSONObject("UserLanguage"));
		jobTitle = json.optString("JobTitle");
		// With "Rights" such as [2, 7], two rights are added in that order; if the key is missing
		// or not an array, the list holds just AgentRightType.None.
		JSONArray rightsJson = json.optJSONArray("Rights");
		if (rightsJson != null) {
			rights = new ArrayList<AgentRightType>(rightsJson.length());
			for (int i = 0; i < rightsJson.length(); i++) {
				getRights().add(AgentRightType.valueOf(rightsJson.getInt(i)));
			}
		} else {
			rights = new ArrayList<AgentRightType>();
			getRights().add(AgentRightType.None);
		}
		setServerTimeOffset(json.optInt("UtcServerTimeOffset"));
		airport = new Airport(json.getJSONObject("CurrentUserAirport"));
		
		// isNull is true both for a missing key and for a JSON null; in that case roles keep their
		// earlier value, which is an empty list on a new object.
		if (!json.isNull("Roles")){
			JSONArray rolesArray = json.getJSONArray("Roles");
			roles = new ArrayList<>(rolesArray.length());
			for (int i = 0; i < rolesArray.length(); i++) {
				roles.add(new UserRole(rolesArray.getJSONObject(i)));
			}
		}
		
		privilegedCompany = json.optBoolean("ViewCompleteProfile");
		
	}

	@Override
	public JSONObject toJSONObject() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("CurrentCompanyId", companyId);
		json.put("CompanyName", companyName);
		json.put("CurrentCompanyUserId", companyUserId);
		json.put("CompanyLogo", companyLogoUrl);
		// language and airport must be non-null here, as fromJSONObject makes them.
		json.put("UserLanguage", language.toJson());
		json.put("UtcServerTimeOffset", serverTimeOffset);
		JSONArray rightsArray = new JSONArray();
		for (int i = 0; i < rights.size(); i++) {
			rightsArray.put(rights.get(i).getValue());
		}
		json.put("Rights", rightsArray);
		json.put("CurrentUserAirport", airport.toJsonObject());
		
		// Roles are written only when there is at least one; fromJSONObject skips the missing key
		// and keeps its empty list.
		if (roles != null && roles.size() > 0){
			JSONArray rolesArray = new JSONArray();
			for (UserRole userRole : roles) {
				rolesArray.put(userRole.toJson());
			}
			json.put("Roles", rolesArray);
		}
		
		json.put("ViewCompleteProfile", isPrivilegedCompany());
		return json;
	}

	/**
	 * Lets Android rebuild the object from a Parcel and lets ServiceObject callers build it from
	 * JSON, each by delegating to the matching constructor.
	 */
	public static Parcelable.Creator<UserAccountInfo> CREATOR = new ServiceObject.Creator<UserAccountInfo>() {

		@Override
		public UserAccountInfo[] newArray(int size) {
			return new UserAccountInfo[size];
		}

		@Override
		public UserAccountInfo createFromParcel(Parcel in) {
			return new UserAccountInfo(in);
		}

		@Override
		public UserAccountInfo createFromJSON(JSONObject json)
				throws JSONException {
			return new UserAccountInfo(json);
		}

	};

	public List<AgentRightType> getRights() {
		return rights;
	}

	public void setRights(List<AgentRightType> rights) {
		this.rights = rights;
	}

	public Language getLanguage() {
		return language;
	}

	public void setLanguage(Language language) {
		this.language = language;
	}

	public int getCompanyUserId() {
		return companyUserId;
	}

	public void setCompanyUserId(int companyUserId) {
		this.companyUserId = companyUserId;
	}

	public int getCompanyId() {
		return companyId;
	}

	public void setCompanyId(int currentCompanyId) {
		this.companyId = currentCompanyId;
	}

	public int getServerTimeOffset() {
		return serverTimeOffset;
	}

	public void setServerTimeOffset(int serverTimeOffset) {
		this.serverTimeOffset = serverTimeOffset;
	}

	public Airport getAirport() {
		return airport;
	}

	public void setAirport(Airport airport) {
		this.airport = airport;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getCompanyLogoUrl() {
		return companyLogoUrl;
	}

	public void setCompanyLogoUrl(String companyLogoUrl) {
		this.companyLogoUrl = companyLogoUrl;
	}

	public String getJobTitle() {
		return jobTitle;
	}

	public void setJobTitle(String jobTitle) {
		this.jobTitle = jobTitle;
	}

	/**
	 * Returns true at the first CompanyAdministrator role; an empty roles list gives false.
	 */
	public boolean isAdministrator() {
		for (UserRole userRole : roles) {
			if (userRole.type.equals(UserRole.Type.CompanyAdministrator)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Same scan as isAdministrator, matching CompanySupervisor instead.
	 */
	public boolean isSupervisor() {
		for (UserRole userRole : roles) {
			if (userRole.type.equals(UserRole.Type.CompanySupervisor)) {
				return true;
			}
		}

		return false;
	}

	
	public boolean isPrivilegedCompany() {
		return privilegedCompany;
	}
	
}
