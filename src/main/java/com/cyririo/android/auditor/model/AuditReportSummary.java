/*
 * Flat, display-oriented digest of an audit, filled field by field (AuditReport.getSummary is one
 * such filler) and moved between Android components as a Parcelable. Fields are public and
 * unvalidated, so any of them may be null. The nullable score travels behind a presence byte and
 * the Joda DateTime through Java serialization; every other field uses its own Parcelable or
 * string form.
 */
package com.cyririo.android.auditor.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyririo.android.contacts.model.CompanyUserContact;
import com.cyririo.android.missions.model.AirplaneModel;
import com.cyririo.android.missions.model.AirplaneTailNumber;
import com.cyririo.android.missions.model.MissionType;
import com.cyririo.android.profile.model.Airport;
import com.cyririo.android.resources.model.Airline;
import com.cyririo.android.talk.model.UserCompany;

import org.joda.time.DateTime;

public class AuditReportSummary implements Parcelable
{
	/**
	 * Built from the simple class name, giving the key AuditReportSummaryextraSummary.
	 */
	public static final String EXTRA_SUMMARY = AuditReportSummary.class.getSimpleName() + "extraSummary";

	/**
	 * AuditReport.getSummary does not set this field, but it is parcelled like the rest.
	 */
	public String title;
	public CompanyUserContact auditor;
	public DateTime createdDate;
	public Airport airport;
	public Airline airline;
	public AirplaneModel airplaneModel;
	public AirplaneTailNumber tailNumber;
	public MissionType missionType;
	/**
	 * Also left unset by AuditReport.getSummary.
	 */
	public UserCompany auditedCompany;
	/**
	 * Boxed so that a missing score can be told apart from zero.
	 */
	public Double score;
	public String comments;
	public boolean isPartial;
	/**
	 * Text in the form CODE #number, or null when unknown; getArrivalSegment replaces null with a
	 * placeholder.
	 */
	public String arrivalSegment;
	public String departureSegment;

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The field order must match the Parcel constructor.
		dest.writeString(this.title);
		// Each nested object is written through its own Parcelable implementation; a null is
		// written as a null marker and read back as null.
		dest.writeParcelable(this.auditor, flags);
		// Joda DateTime is Serializable, so it goes through Java serialization instead of
		// Parcelable.
		dest.writeSerializable(this.createdDate);
		dest.writeParcelable(this.airport, flags);
		dest.writeParcelable(this.airline, flags);
		dest.writeParcelable(this.airplaneModel, flags);
		dest.writeParcelable(this.tailNumber, flags);
		dest.writeParcelable(this.missionType, flags);
		dest.writeParcelable(this.auditedCompany, flags);
		// Flag byte 0 means null and 1 means a double follows. The reader checks the same byte, so
		// a score of 0.0 comes back as 0.0 and not as null.
		if (score == null)
		{
			dest.writeByte((byte) 0);
		}
		else
		{
			dest.writeByte((byte) 1);
			dest.writeDouble(this.score);
		}
		dest.writeString(this.comments);
		dest.writeByte(this.isPartial ? (byte) 1 : (byte) 0);
		dest.writeString(this.arrivalSegment);
		dest.writeString(this.departureSegment);
	}

	public AuditReportSummary()
	{
	}

	private AuditReportSummary(Parcel in)
	{
		this.title = in.readString();
		// Each nested read passes the loader of the expected class so that the Parcelable type can
		// be found while unparcelling.
		this.auditor = in.readParcelable(CompanyUserContact.class.getClassLoader());
		this.createdDate = (DateTime) in.readSerializable();
		this.airport = in.readParcelable(Airport.class.getClassLoader());
		this.airline = in.readParcelable(Airline.class.getClassLoader());
		this.airplaneModel = in.readParcelable(AirplaneModel.class.getClassLoader());
		this.tailNumber = in.readParcelable(AirplaneTailNumber.class.getClassLoader());
		this.missionType = in.readParcelable(MissionType.class.getClassLoader());
		this.auditedCompany = in.readParcelable(UserCompany.class.getClassLoader());
		if (in.readByte() == 0)
		{
			score = null;
		}
		else
		{
			score = in.readDouble();
		}
		this.comments = in.readString();
		this.isPartial = in.readByte() != 0;
		this.arrivalSegment = in.readString();
		this.departureSegment = in.readString();
	}

	/**
	 * Returns -- instead of null so that display code always gets text.
	 */
	public String getArrivalSegment() {
		return arrivalSegment == null ? "--" : arrivalSegment;
	}

	public void setArrivalSegment(String arrivalSegment) {
		this.arrivalSegment = arrivalSegment;
	}

	public String getDepartureSegment() {
		return departureSegment == null ? "--" : departureSegment;
	}

	public void setDepartureSegment(String departureSegment) {
		this.departureSegment = departureSegment;
	}

	public static final Parcelable.Creator<AuditReportSummary> CREATOR = new Parcelable.Creator<AuditReportSummary>()
	{
		public AuditReportSummary createFromParcel(Parcel source)
		{
			return new AuditReportSummary(source);
		}

		public AuditReportSummary[] newArray(int size)
		{
			return new AuditReportSummary[size];
		}
	};

	@Override
	public String toString() {
		return "AuditReportSummary{" +
				"title='" + title + '\'' +
				", auditor=" + auditor +
				", createdDate=" + createdDate +
				", airport=" + airport +
				", airline=" + airline +
				", airplaneModel=" + airplaneModel +
				", tailNumber=" + tailNumber +
				", missionType=" + missionType +
				", auditedCompany=" + auditedCompany +
				", score=" + score +
				", comments='" + comments + '\'' +
				", isPartial=" + isPartial +
				", arrivalSegment='" + arrivalSegment + '\'' +
				", departureSegment='" + departureSegment + '\'' +
				'}';
	}
}
