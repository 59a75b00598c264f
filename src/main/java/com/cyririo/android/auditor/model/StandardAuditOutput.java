/*
 * Describes one standard audit outcome with an id, name, description and two flags marking a
 * failed photo or comment requirement. Gson fills it through the SerializedName keys, and
 * Parcelable support lets it pass between Android components, with writeToParcel and
 * readFromParcel keeping one shared field order.
 */
package com.cyririo.android.auditor.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class StandardAuditOutput implements Parcelable {

    @SerializedName("Id")
    private int id;

    @SerializedName("Name")
    private String name;

    @SerializedName("Description")
    private String description;

    /**
     * Gson leaves both flags false when their keys are missing from the JSON.
     */
    @SerializedName("IsPhotoRequiredFailed")
    private boolean isPhotoRequiredFailed;

    @SerializedName("IsCommentRequiredFailed")
    private boolean isCommentRequiredFailed;

    /**
     * These strings match the SerializedName keys above, so renaming a key means updating both
     * places.
     */
    private static final String ID = "Id";
    private static final String NAME = "Name";
    private static final String DESCRIPTION = "Description";
    private static final String IS_PHOTO_REQUIRED_FAILED = "IsPhotoRequiredFailed";
    private static final String IS_COMMENT_REQUIRED_FAILED = "IsCommentRequiredFailed";


    /**
     * No-argument constructor; Gson can use it to create an instance before setting fields from
     * JSON.
     */
    public StandardAuditOutput() {
    }

    public StandardAuditOutput(int id, String name, String description, boolean isPhotoRequiredFailed, boolean isCommentRequiredFailed) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.isPhotoRequiredFailed = isPhotoRequiredFailed;
        this.isCommentRequiredFailed = isCommentRequiredFailed;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isPhotoRequiredFailed() {
        return isPhotoRequiredFailed;
    }

    public void setIsPhotoRequiredFailed(boolean photoRequiredFailed) {
        isPhotoRequiredFailed = photoRequiredFailed;
    }

    public boolean isCommentRequiredFailed() {
        return isCommentRequiredFailed;
    }

    public void setIsCommentRequiredFailed(boolean commentRequiredFailed) {
        isCommentRequiredFailed = commentRequiredFailed;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(description);
        // Each flag is one byte, 1 for true and 0 for false, and readFromParcel treats any nonzero
        // byte as true.
        dest.writeByte((byte) (isPhotoRequiredFailed ? 1 : 0));
        dest.writeByte((byte) (isCommentRequiredFailed ? 1 : 0));
    }
    /**
     * Delegates to readFromParcel, which must consume values in the order writeToParcel produced
     * them: id, name, description, then the two flags.
     */
    public StandardAuditOutput(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Android looks up this field by name to rebuild single instances and arrays when unparceling.
     */
    public static Parcelable.Creator<StandardAuditOutput> CREATOR = new Parcelable.Creator<StandardAuditOutput>() {

        @Override
        public StandardAuditOutput[] newArray(int size) {
            return new StandardAuditOutput[size];
        }

        @Override
        public StandardAuditOutput createFromParcel(Parcel source) {
            return new StandardAuditOutput(source);
        }


    };

    /**
     * Any mismatch with the order in writeToParcel shifts every later read onto the wrong value.
     */
    private void readFromParcel(Parcel in) {
        id = in.readInt();
        name = in.readString();
        description = in.readString();
        isPhotoRequiredFailed = in.readByte() != 0;
        isCommentRequiredFailed = in.readByte() != 0;
    }

    @Override
    public String toString() {
        return "StandardAuditOutput{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", isPhotoRequiredFailed=" + isPhotoRequiredFailed +
                ", isCommentRequiredFailed=" + isCommentRequiredFailed +
                '}';
    }
}
