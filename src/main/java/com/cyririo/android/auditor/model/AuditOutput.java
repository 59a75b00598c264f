/*
 * An audit answer built on AuditOutputSimple. It adds a committed outcome value, a pending temp
 * value, a comment, a checked flag, an answer time and photos. Edits go into tempOutputValue with
 * modified set. saveChanges commits the pending value through setOutputValue, which stamps
 * lastAnsweredDate, and resetChanges discards it. getJSON sends the pending value while modified
 * is true, otherwise the committed one. Parcel I/O writes the superclass ids first, then this
 * class's fields, in one fixed order that both methods must share.
 */
package com.cyririo.android.auditor.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import com.google.gson.annotations.SerializedName;
import com.cyririo.android.errors.AsyncRequestException;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.util.DateUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuditOutput extends AuditOutputSimple implements Parcelable {

  //-- EXTRAS
  public static final String EXTRA_AUDIT_OUTPUT = "extraAuditOutput";
  public static final String EXTRA_AUDIT_OUTPUT_ID = "extraAuditOutputId";
  public static final String EXTRA_AUDIT_OUTCOME_ID = "extraAuditOutcomeId";
  public static final String EXTRA_PHOTO_URI = "extraPhotoUri";
  public static final String EXTRA_COMMENT = "extraComment";

  @SuppressWarnings("unused")
  private final static String TAG = AuditOutput.class.getName();
  public static final String TEMP_DIRECTORY = "tempOutcomes/";
  private String tempPhoto;
  @SerializedName("OutcomeValue")
  private Integer outputValue;
  @SerializedName("Comment")
  private String comment;
  /**
   * The initializer runs while outputValue is still null, so this starts null; the JSON and parcel
   * paths assign it again.
   */
  private Integer tempOutputValue = outputValue;
  private boolean modified; // Whether the output value has been changed and the temporary value applies
  @SerializedName("LastAnsweredDate")
  private long lastAnsweredDate;
  @SerializedName("IsChecked")
  private boolean isChecked;
  private boolean hasPhoto;
  /**
   * Each pair holds a photo name and an optional local Uri; photos read from JSON get a null Uri.
   */
  private ArrayList<Pair<String, Uri>> photos = new ArrayList<>();

  public AuditOutput() {

  }

  /**
   * <pre>
   * Converts from Json to AuditOutput
   *
   * saves: id, outcomeId, outcome value, photos, comment, isChecked, lastAnsweredDate
   *
   * @param in Json object passed from server to convert to AuditOutput
   */
  public AuditOutput(JSONObject in) {
    // The superclass reads Id and OutcomeId and only logs a failure, so parsing continues here
    // even with missing ids.
    super(in);
    try {
      // isNull is true both for a missing key and for JSON null, and both leave the output
      // unanswered.
      if (!in.isNull("OutcomeValue"))
        outputValue = in.getInt("OutcomeValue");
      else // Not answered
        outputValue = null;
      tempOutputValue = outputValue;
      // optJSONArray gives null for a missing key or a non-array value, which keeps the empty list
      // from the field initializer.
      JSONArray array = in.optJSONArray("Photo");
      if (array != null) {
        photos = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
          photos.add(new Pair<>(array.getString(i), null));
        }
      }
      // Set only here and by setHasPhoto; later changes to the photo list don't update it.
      hasPhoto = !photos.isEmpty();
      // A missing Comment key gives an empty string, not null.
      comment = in.optString("Comment");
      isChecked = in.optBoolean("IsChecked", false);
      lastAnsweredDate = in.optLong("LastAnsweredDate", 0);
    } catch (JSONException e) {
      CyririoErrorHelper.logException(e);
    }
  }

  public AuditOutput(Parcel in) {
    readFromParcel(in);
  }

  @Override
  protected void readFromParcel(Parcel in) {
    // The superclass fields come first, mirroring writeToParcel.
    super.readFromParcel(in);

    tempPhoto = in.readString();
    // Each nullable Integer is stored as a presence byte, followed by the int only when present.
    // For example, null is written as just 0, and 3 is written as 1 then 3.
    if (in.readByte() == 0)
      tempOutputValue = null;
    else
      tempOutputValue = in.readInt();
    if (in.readByte() == 0)
      outputValue = null;
    else
      outputValue = in.readInt();
    modified = in.readByte() != 0;
    lastAnsweredDate = in.readLong();
    comment = in.readString();
    isChecked = in.readByte() != 0;
    hasPhoto = in.readByte() != 0;
    int photoCount = in.readInt();
    photos = new ArrayList<>(photoCount);
    for (int i = 0; i < photoCount; i++) {
      String name = in.readString();
      // A null Uri written by writeParcelable reads back as null.
      Uri uri = in.readParcelable(Uri.class.getClassLoader());
      photos.add(new Pair<>(name, uri));
    }
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest,flags);
    dest.writeString(tempPhoto);
    if (tempOutputValue == null)
      dest.writeByte((byte) 0);
    else {
      dest.writeByte((byte) 1);
      dest.writeInt(tempOutputValue);
    }
    if (outputValue == null)
      dest.writeByte((byte) 0);
    else {
      dest.writeByte((byte) 1);
      dest.writeInt(outputValue);
    }
    dest.writeByte((byte) (modified ? 1 : 0));
    dest.writeLong(lastAnsweredDate);
    dest.writeString(comment);
    dest.writeByte((byte) (isChecked ? 1 : 0));
    dest.writeByte((byte) (hasPhoto ? 1 : 0));
    dest.writeInt(photos.size());
    for (Pair<String, Uri> photo : photos) {
      dest.writeString(photo.first);
      dest.writeParcelable(photo.second, flags);
    }
  }


  /**
   * This hides the superclass CREATOR, so unparcelling through AuditOutput yields this subclass
   * with all its fields.
   */
  public static Creator<AuditOutput> CREATOR = new Creator<AuditOutput>() {
    @Override
    public AuditOutput[] newArray(int size) {
      return new AuditOutput[size];
    }

    @Override
    public AuditOutput createFromParcel(Parcel source) {
      return new AuditOutput(source);
    }
  };


  public Integer getOutputValue() {
    return outputValue;
  }

  /**
   * Any call stamps the time, null included. For example, setOutputValue(null) makes isAnswered
   * true while hasOutcomeValue stays false.
   */
  public void setOutputValue(Integer outputValue) {
    this.outputValue = outputValue;
    lastAnsweredDate = DateUtil.currentUnixTimestamp();
  }

  public boolean isAnswered() {
    return lastAnsweredDate > 0;
  }

  public boolean isAuditedPassed() {
    return hasOutcomeValue() && outputValue == OutputValueEnum.PASS.getValue();
  }

  public boolean isAuditedFailed() {
    // Fails when the committed value is FAIL, or when a committed value exists and the pending
    // value is FAIL. A pending FAIL with no committed value doesn't count.
    return hasOutcomeValue()
      && (outputValue == OutputValueEnum.FAIL.getValue() ||
      (getTempOutputValue() != null && getTempOutputValue() == OutputValueEnum.FAIL.getValue()));
  }

  public boolean hasOutcomeValue() {
    return outputValue != null;
  }

  public void setModified(boolean modified) {
    this.modified = modified;
  }

  public Boolean isModified() {
    return this.modified;
  }

  public Integer getTempOutputValue() {
    return tempOutputValue;
  }

  public void setTempOutputValue(Integer tempValue) {
    tempOutputValue = tempValue;
  }

  /**
   * <pre>
   * Save changes to {@link AuditOutput#outputValue}
   * </pre>
   */
  public void saveChanges() {
    // A null pending value leaves the committed value and tempPhoto unchanged, so saveChanges
    // can't clear an answer. modified is not reset here.
    if (tempOutputValue != null) {
      setOutputValue(tempOutputValue);
      tempPhoto = null;
    }
  }

  /**
   * <pre>
   * Reset changes in {@link AuditOutput#tempOutputValue}
   * </pre>
   */
  public void resetChanges() {
    // Unlike saveChanges, this also clears modified, so getJSON goes back to sending the committed
    // value.
    tempOutputValue = outputValue;
    tempPhoto = null;
    modified = false;

  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * <pre>
   * Creates JSONObject from AuditOutput
   *
   * @return JSONObject propagated
   * @throws org.json.JSONException
   */
  public JSONObject getJSON() throws JSONException {
    // Only Id, OutcomeId and OutcomeValue are sent; comment, photos and the checked flag are not.
    JSONObject output = new JSONObject();
    output.put("Id", super.getId());
    output.put("OutcomeId", super.getOutcomeId());
    // While modified, the pending value wins even when null. For example, committed 1 with pending
    // null sends OutcomeValue as null.
    if (modified) {
      if (tempOutputValue == null) {
        output.put("OutcomeValue", JSONObject.NULL);
      } else {
        output.put("OutcomeValue", tempOutputValue);
      }
    } else {
      if (outputValue == null) {
        output.put("OutcomeValue", JSONObject.NULL);
      } else {
        output.put("OutcomeValue", outputValue);
      }
    }

    return output;
  }

  public ArrayList<Pair<String, Uri>> getPhotos() {
    // Fills the list from the superclass photo names only when this list is empty, skipping null
    // names. The live list is returned, so callers' changes to it persist.
    if (super.getPhotoList() != null) {
      if (photos.isEmpty()) {
        for (int i = 0; i < super.getPhotoList().size(); i++) {
          if (super.getPhotoList().get(i) != null)
            photos.add(new Pair<>(super.getPhotoList().get(i), null));
        }
      }
    }
    return photos;
  }

  public String getComment() {
    return comment;
  }

  public void setComment(String comment) {
    this.comment = comment;
  }

  /**
   * hasPhoto is not updated to match the new list.
   */
  public void setPhotos(ArrayList<Pair<String, Uri>> photos) {
    this.photos = photos;
  }

  public boolean hasPhoto() {
    return hasPhoto;
  }

  public void setHasPhoto(boolean hasPhoto) {
    this.hasPhoto = hasPhoto;
  }

  @Override
  public String toString() {
    return super.toString() + "  AuditOutput{" +
      ", tempPhoto='" + tempPhoto + '\'' +
      ", outcomeValue=" + outputValue +
      ", tempOutputValue=" + tempOutputValue +
      ", modified=" + modified +
      ", lastAnsweredDate=" + lastAnsweredDate +
      ", comment='" + comment + '\'' +
      '}';
  }

  public boolean isChecked() {
    return isChecked;
  }



  /**
   * Inside AuditOutput, the simple name Exception refers to this nested type rather than
   * java.lang.Exception.
   */
  public static class Exception extends AsyncRequestException {
    public Exception(AsyncRequestException e) {
      super(e);
    }

    public Exception(Throwable t) {
      super(t);
    }
  }
}
