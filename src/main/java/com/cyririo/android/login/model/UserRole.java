/*
 * Represents a user's role within a company, read from server JSON, written back to JSON and
 * passed in parcels. The type field is never stored or transmitted. Both constructors derive it
 * from roleId, so only companyId, roleId and roleName travel in either form.
 */
package com.cyririo.android.login.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class UserRole implements Parcelable {
    public int roleId;
    public int companyId;
    public String roleName;
    public Type type;

    /**
     * Uses opt getters, so missing keys give 0 and "" instead of throwing. A missing "RoleId"
     * therefore yields roleId 0 and type CompanyRegular.
     */
    public UserRole(JSONObject json) {
        companyId = json.optInt("CompanyId");
        roleId = json.optInt("RoleId");
        roleName = json.optString("RoleName");

        type = Type.valueOf(roleId);
    }

    /**
     * Reads company id before role id, matching writeToParcel. Type is recomputed rather than
     * read.
     */
    private UserRole(Parcel in) {
        companyId = in.readInt();
        roleId = in.readInt();
        roleName = in.readString();

        type = Type.valueOf(roleId);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("CompanyId",companyId);
        json.put("RoleId",roleId);
        json.put("RoleName",roleName);

        return json;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.companyId);
        dest.writeInt(this.roleId);
        dest.writeString(this.roleName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UserRole> CREATOR = new Creator<UserRole>() {
        @Override
        public UserRole createFromParcel(Parcel in) {
            return new UserRole(in);
        }

        @Override
        public UserRole[] newArray(int size) {
            return new UserRole[size];
        }
    };

    /**
     * Each constant's value is the role id that valueOf maps to it. The exception is None, whose
     * value -1 has no case of its own, so valueOf(-1) returns None only through the default
     * branch.
     */
    public enum Type {
        None(-1),
        CompanyRegular(0),
        Corporate(1073741821),
        CompanySupervisor(1073741822),
        CompanyAdministrator(1073741823),
        SentinelSystemStart(1073741824),
        SystemAdministrator(Integer.MAX_VALUE);

        private int value;

        Type(int type) {
            this.value = type;
        }

        /**
         * Overloads the built-in name-based valueOf(String) by parameter type, so both lookups
         * exist. Example: 1073741823 gives CompanyAdministrator, and 5 gives None.
         */
        public static Type valueOf(int type) {
            switch (type) {
                case 0:
                    return CompanyRegular;
                case 1073741821:
                    return Corporate;
                case 1073741822:
                    return CompanySupervisor;
                case 1073741823:
                    return CompanyAdministrator;
                case 1073741824:
                    return SentinelSystemStart;
                case Integer.MAX_VALUE:
                    return SystemAdministrator;
                default:
                    return None;
            }
        }

        public int getValue() {
            return value;
        }
    }

}
