/*
 * Holds one user record that ORMLite stores with one column per annotated field, and converts it
 * to and from JSON with lower camel-case keys such as "id" and "firstName". An instance can be
 * built empty, from explicit values, from a UserContact, or from a JSONObject. The JSON
 * constructor delegates to fromJSONObject, which overwrites every persisted field, and getJson
 * writes the same seven keys back out. toString and getFullName give readable forms for logs and
 * display.
 */
package com.cyririo.android.contacts.model;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements Serializable {
    /**
     * id = true makes this the table's primary key, so two users with the same id map to one row.
     */
    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private String email;
    @DatabaseField
    private String lastName;
    @DatabaseField
    private String firstName;
    @DatabaseField
    private int activeCompanyId;
    @DatabaseField
    private String amazonPhoto;
    @DatabaseField
    private boolean isActive;

    /**
     * ORMLite needs a no-argument constructor to build objects from rows. The strings stay null
     * and isActive stays false.
     */
    public User() {
        id = 0;
        activeCompanyId = 0;
    }

    public User(int id, String email, String lastName,
                String firstName, int activeCompanyId, String amazonPhoto,
                boolean isActive) {
        this.id = id;
        this.email = email;
        this.lastName = lastName;
        this.firstName = firstName;
        this.activeCompanyId = activeCompanyId;
        this.amazonPhoto = amazonPhoto;
        this.isActive = isActive;
    }

    /**
     * Copies the six fields the two classes share. isActive is not carried over and stays false,
     * because UserContact has no such field.
     */
    public User(UserContact userContact) {
        this.id = userContact.getUserId();
        this.email = userContact.getEmail();
        this.lastName = userContact.getLastName();
        this.firstName = userContact.getFirstName();
        this.activeCompanyId = userContact.getActiveCompanyId();
        this.amazonPhoto = userContact.getAmazonPhoto();
    }

    public User(JSONObject json) {
        this.fromJSONObject(json);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public int getActiveCompanyId() {
        return activeCompanyId;
    }

    public void setActiveCompanyId(int activeCompanyId) {
        this.activeCompanyId = activeCompanyId;
    }

    public String getAmazonPhoto() {
        return amazonPhoto;
    }

    public void setAmazonPhoto(String amazonPhoto) {
        this.amazonPhoto = amazonPhoto;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean isActive) {
        this.isActive = isActive;
    }

    /**
     * The opt getters never throw on a missing key. An absent "id" gives 0, an absent string key
     * gives "" rather than null, and an absent "isActive" gives false. So {"id":7} sets email,
     * both names and the photo to "" and does not keep their earlier values.
     */
    public void fromJSONObject(JSONObject user) {
        this.id = user.optInt("id");
        this.email = user.optString("email");
        this.firstName = user.optString("firstName");
        this.lastName = user.optString("lastName");
        this.activeCompanyId = user.optInt("activeCompanyId");
        this.amazonPhoto = user.optString("amazonPhoto");
        this.isActive = user.optBoolean("isActive");
    }

    /**
     * Keys match those read by fromJSONObject. JSONObject.put removes a key whose value is null,
     * so a null email is left out here and comes back as "" after a round trip.
     */
    public JSONObject getJson() throws JSONException {
        JSONObject user = new JSONObject();
        user.put("id", getId());
        user.put("firstName", getFirstName());
        user.put("lastName", getLastName());
        user.put("email", getEmail());
        user.put("activeCompanyId", getActiveCompanyId());
        user.put("amazonPhoto", getAmazonPhoto());
        user.put("isActive", isActive());
        return user;
    }

    @Override
    public String toString() {
        return "User{" +
                "id=" + id +
                ", email='" + email + '\'' +
                ", lastName='" + lastName + '\'' +
                ", firstName='" + firstName + '\'' +
                ", activeCompanyId=" + activeCompanyId +
                ", amazonPhoto='" + amazonPhoto + '\'' +
                ", isActive=" + isActive +
                '}';
    }

    /**
     * Concatenation turns a null part into the text "null". For example, firstName "Ann" with
     * lastName null gives "Ann null".
     */
    public String getFullName() {
        return firstName + " " + lastName;
    }
}
