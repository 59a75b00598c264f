/*
 * Pairs a security question with a typed answer and carries the pair between components as a
 * Parcelable. Both fields are public and may be null.
 */
package com.cyririo.android.login.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SecurityAnswer implements Parcelable {
	public SecurityQuestion question;
	public String answer;


	public SecurityAnswer(){}
	/**
	 * Reads the question and then the answer, the same order writeToParcel uses. A null question
	 * comes back as null.
	 */
	protected SecurityAnswer(Parcel in) {
		question = (SecurityQuestion)in.readParcelable(SecurityQuestion.class.getClassLoader());
		answer = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The nested question is written through its own writeToParcel.
		dest.writeParcelable(question, flags);
		dest.writeString(answer);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<SecurityAnswer> CREATOR = new Creator<SecurityAnswer>() {

		@Override
		public SecurityAnswer createFromParcel(Parcel source) {
			return new SecurityAnswer(source);
		}

		@Override
		public SecurityAnswer[] newArray(int size) {
			return new SecurityAnswer[size];
		}
	};

}
