/*
 * Models one scored section of an audit report, built by parsing a JSONObject by hand and passed
 * between Android components as a Parcelable. The JSON constructor fills in defaults for absent
 * values. Later reads therefore see a NaN score, false flags, empty strings and an empty
 * user-score list instead of missing data. writeToParcel and the private Parcel constructor handle
 * the fields in the same sequence, and CREATOR connects that constructor to Android's
 * unparcelling.
 */
package com.cyririo.android.auditor.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Section result in an audit report
 */
public class AuditReportSection implements Parcelable
{
	/**
	 * Built from the simple class name, giving the key AuditReportSectionextraSection.
	 */
	public static final String EXTRA_SECTIONS = AuditReportSection.class.getSimpleName() + "extraSection";

	@SerializedName("Id")
	private int id;
	@SerializedName("Name")
	private String name;
	@SerializedName("OverallScore")
	private Double overallScore;
	@SerializedName("IsPassed")
	private Boolean isPassed;
	@SerializedName("IsObserved")
	private Boolean isObserved;
	/**
	 * Has no SerializedName; the JSON constructor fills it from the UserScores array.
	 */
	private ArrayList<AuditReportUserElement> userScores;
	@SerializedName("RefCode")
	private String refCode;
	@SerializedName("ShortName")
	private String shortName;

	public AuditReportSection(JSONObject jsonObject) throws JSONException {
		// NaN marks a missing score. It remains when OverallScore is absent or JSON null, the two
		// cases in which getDouble would throw.
		overallScore = Double.NaN;
		id = jsonObject.getInt("Id");
		name = jsonObject.getString("Name");
		if(jsonObject.has("OverallScore") && !jsonObject.isNull("OverallScore")) overallScore = jsonObject.getDouble("OverallScore");
		// optBoolean yields false when the key is absent or not a boolean, so neither flag is null
		// after this constructor.
		isPassed = jsonObject.optBoolean("IsPassed");
		isObserved = jsonObject.optBoolean("IsObserved");
		// isNull is also true for a missing key, so both an absent key and a JSON null become an
		// empty string.
		refCode = jsonObject.isNull("RefCode") ? "" : jsonObject.optString("RefCode");
		shortName = jsonObject.isNull("ShortName") ? "" : jsonObject.optString("ShortName");

		// optJSONArray returns null when the key is absent or is not an array; that case falls
		// back to an empty list, so userScores is never null after parsing.
		final JSONArray userScoreJson = jsonObject.optJSONArray("UserScores");

		if (userScoreJson != null) {
			userScores = new ArrayList<AuditReportUserElement>(userScoreJson.length());
			for (int i = 0; i < userScoreJson.length(); i++) {
				// getJSONObject throws JSONException when an element is not an object, which
				// aborts the whole constructor.
				userScores.add(new AuditReportUserElement(userScoreJson.getJSONObject(i)));
			}
		} else {
			userScores = new ArrayList<AuditReportUserElement>();
		}
	}

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public Boolean getIsObserved()
	{
		return isObserved;
	}

	public void setIsObserved(Boolean observed)
	{
		isObserved = observed;
	}

	/**
	 * Maps null to NaN so callers get a primitive. Test the result with Double.isNaN, because NaN
	 * never equals itself.
	 */
	public double getOverallScore()
	{
		return overallScore == null ? Double.NaN : overallScore;
	}

	public void setOverallScore(double overallScore)
	{
		this.overallScore = overallScore;
	}

	public boolean isPassed()
	{
		return isPassed;
	}

	public void setPassed(boolean passed)
	{
		isPassed = passed;
	}

	public ArrayList<AuditReportUserElement> getUserScores()
	{
		return userScores;
	}

	public void setUserScores(ArrayList<AuditReportUserElement> userScores)
	{
		this.userScores = userScores;
	}

	public String getRefCode()
	{
		return refCode;
	}

	public String getShortName()
	{
		return shortName;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(this.id);
		dest.writeString(this.name);
		dest.writeDouble(this.overallScore);
		dest.writeByte(isPassed ? (byte) 1 : (byte) 0);
		dest.writeByte(isObserved ? (byte) 1 : (byte) 0);
		// The whole ArrayList goes through Java serialization and is read back with
		// readSerializable in the private constructor.
		dest.writeSerializable(this.userScores);
		dest.writeString(this.refCode);
		dest.writeString(this.shortName);
	}

	@Override
	public String toString()
	{
		return "AuditReportSection{" +
				"id=" + id +
				", name='" + name + '\'' +
				", overallScore=" + overallScore +
				", isPassed=" + isPassed +
				", isObserved=" + isObserved +
				", refCode='" + refCode + '\'' +
				", shortName='" + shortName + '\'' +
				", userScores=" + userScores +
				'}';
	}

	public static final Parcelable.Creator<AuditReportSection> CREATOR = new Parcelable.Creator<AuditReportSection>()
	{
		public AuditReportSection createFromParcel(Parcel source)
		{
			return new AuditReportSection(source);
		}

		public AuditReportSection[] newArray(int size)
		{
			return new AuditReportSection[size];
		}
	};

	/**
	 * Reads the fields in exactly the order writeToParcel wrote them; a different order would
	 * assign values to the wrong fields.
	 */
	private AuditReportSection(Parcel in)
	{
		this.id = in.readInt();
		this.name = in.readString();
		this.overallScore = in.readDouble();
		this.isPassed = in.readByte() != 0;
		this.isObserved = in.readByte() != 0;
		this.userScores = (ArrayList<AuditReportUserElement>) in.readSerializable();
		this.refCode = in.readString();
		this.shortName = in.readString();
	}
}
