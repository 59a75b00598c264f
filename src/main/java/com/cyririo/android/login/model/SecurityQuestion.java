/*
 * Holds one security question read from a server JSON object and carries it between Android
 * components as a Parcelable. The answer is never read from JSON. It is set directly on the public
 * field and travels only through the parcel.
 */
package com.cyririo.android.login.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class SecurityQuestion implements Parcelable
{

    public int id;
    public boolean isPredefined;
    public String question;
    public String answer;

    /**
     * Reads "Id", "Question" and "IsPredefined", and any missing key throws JSONException. The
     * answer stays null.
     */
    public SecurityQuestion(JSONObject json) throws JSONException
    {
        this.id = json.getInt("Id");
        this.question = json.getString("Question");
        this.isPredefined = json.getBoolean("IsPredefined");
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: id, question, predefined
     * flag, answer. Changing one order without the other shifts every following field.
     */
    protected SecurityQuestion(Parcel in)
    {
        this.id = in.readInt();
        this.question = in.readString();
        this.isPredefined = in.readByte() != 0;
        this.answer = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(this.id);
        dest.writeString(this.question);
        dest.writeByte((byte) (this.isPredefined ? 1 : 0));
        // A null answer is written as an empty string, so after a parcel round trip answer is
        // non-null.
        dest.writeString(this.answer == null ? "" : this.answer);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public static final Creator<SecurityQuestion> CREATOR = new Creator<SecurityQuestion>()
    {
        @Override
        public SecurityQuestion createFromParcel(Parcel in)
        {
            return new SecurityQuestion(in);
        }

        @Override
        public SecurityQuestion[] newArray(int size)
        {
            return new SecurityQuestion[size];
        }
    };
}
