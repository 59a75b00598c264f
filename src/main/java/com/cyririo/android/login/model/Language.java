/*
 * Describes a company language that is stored as an ORMLite row, built from server JSON or from a
 * Parcel, and written back to both forms. The JSON constructor and toJson use the same three keys,
 * so a language survives a round trip through JSON. The Parcel constructor reads fields in the
 * order that writeToParcel writes them.
 */
package com.cyririo.android.login.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable
public class Language implements Parcelable {
	
	/**
	 * Key for passing a language id between components.
	 */
	public static final String EXTRA_LANGUAGE_ID = "com.cyririo.android.language-id";
	public static final String AMHARIC = "am";

    @DatabaseField(id = true)
    private int languageId;
    @DatabaseField
    private String name;
    @DatabaseField
    private String culture;
    
    /**
     * Required by ORMLite to create instances when reading rows.
     */
    Language() {
    }
    
    /**
     * Any missing key throws JSONException. CompanyLanguageId becomes the primary key.
     */
    public Language(JSONObject object) throws JSONException {
        languageId = object.getInt("CompanyLanguageId");
        name = object.getString("Name");
        culture = object.getString("Culture");
    }
    
    /**
     * Field order must stay in step with writeToParcel: id, name, culture.
     */
    public Language(Parcel in) {
        languageId = in.readInt();
        name = in.readString();
        culture = in.readString();
    }

    public int getLanguageId() {
        return languageId;
    }
    public void setLanguageId(int languageId) {
        this.languageId = languageId;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getCulture() {
        return culture;
    }
    public void setCulture(String culture) {
        this.culture = culture;
    }
    
    public static final Creator<Language> CREATOR = new Creator<Language>() {
        
        @Override
        public Language[] newArray(int size) {
            return new Language[size];
        }
        
        @Override
        public Language createFromParcel(Parcel source) {
            return new Language(source);
        }
    };
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(languageId);
        dest.writeString(name);
        dest.writeString(culture);
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    /**
     * Uses the same keys the JSON constructor reads, so new Language(lang.toJson()) gives back
     * equal fields.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("CompanyLanguageId", languageId);
        obj.put("Name", name);
        obj.put("Culture", culture);
        return obj;
    }
}
