/*
 * Gson model for the metadata JSON text carried in an add-teammate server reply, holding the
 * source lead's first and last name under the keys SourceLeadFirstName and SourceLeadLastName.
 */
package com.cyririo.android.lead.manageteam.model;

import com.google.gson.annotations.SerializedName;

public class ErrorResponseMetadata {

    @SerializedName("SourceLeadFirstName")
    private String sourceLeadFirstName;

    @SerializedName("SourceLeadLastName")
    private String sourceLeadLastName;

    /**
     * Gson can build instances through this no-argument constructor and set the fields by
     * reflection; a key absent from the JSON leaves its field null.
     */
    public ErrorResponseMetadata() {
    }

    public ErrorResponseMetadata(String sourceLeadFirstName, String sourceLeadLastName) {
        this.sourceLeadFirstName = sourceLeadFirstName;
        this.sourceLeadLastName = sourceLeadLastName;
    }

    public String getSourceLeadFirstName() {
        return sourceLeadFirstName;
    }

    public void setSourceLeadFirstName(String sourceLeadFirstName) {
        this.sourceLeadFirstName = sourceLeadFirstName;
    }

    public String getSourceLeadLastName() {
        return sourceLeadLastName;
    }

    public void setSourceLeadLastName(String sourceLeadLastName) {
        this.sourceLeadLastName = sourceLeadLastName;
    }

    @Override
    public String toString() {
        return "ErrorResponseMetadata{" +
                "sourceLeadFirstName='" + sourceLeadFirstName + '\'' +
                ", sourceLeadLastName='" + sourceLeadLastName + '\'' +
                '}';
    }
}
