/*
 * Holds one bulletin as received from JSON through Gson field names and carries it between
 * activities as a Parcelable. Raw fields keep server values: view status and type stay ints and
 * become enums on demand, and the send date stays a string that is parsed on each read. The body
 * is HTML-entity-decoded lazily by getBody. Instances sort by DEFAULT_COMPARATOR, which puts None
 * and Sent bulletins ahead of the others and otherwise orders newest first. Nested types add
 * attachments, holders for download and signature-upload events, a request exception, and lookups
 * from numeric codes to enums and from attachment type plus file name to an icon drawable.
 */
package com.cyririo.android.bulletins.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.cyririo.android.R;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.errors.ApplicationException;
import com.cyririo.android.errors.AsyncRequestException;
import com.cyririo.android.util.JsonDateHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bulletin information.
 */
public final class Bulletin implements Parcelable, Comparable<Bulletin> {

    /**
     * Entity sequences decoded by getBody. Entry i is replaced by transforms[i], so both arrays
     * must stay the same length and in step. The bare "&lt;span" entry covers a span with
     * attributes, whose closing "&gt;" is then turned into ">" by the last entry, so "&lt;span
     * style=x&gt;" becomes "<span style=x>". Only these sequences are decoded, so "&lt;p&gt;"
     * becomes "&lt;p>".
     */
    private final static String[] transformables = new String[]{
            "&lt;br&gt;",
            "&lt;b&gt;",
            "&lt;/b&gt;",
            "&lt;i&gt;",
            "&lt;/i&gt;",
            "&lt;ul&gt;",
            "&lt;/ul&gt;",
            "&lt;ol&gt;",
            "&lt;/ol&gt;",
            "&lt;li&gt;",
            "&lt;/li&gt;",
            "&amp;",
            "&lt;span&gt;",
            "&lt;/span&gt;",
            "&lt;span",
            "&quot;",
            "&lt;div&gt;",
            "&lt;/div&gt;",
            "&gt;"
    };
    private final static String[] transforms = new String[]{
            "<br>",
            "<b>",
            "</b>",
            "<i>",
            "</i>",
            "<ul>",
            "</ul>",
            "<ol>",
            "</ol>",
            "<li>",
            "</li>",
            "&",
            "<span>",
            "</span>",
            "<span",
            "\"",
            "<div>",
            "</div>",
            ">"
    };

    /**
     * Intent extra key made of the simple class name followed by "extraId", giving
     * "BulletinextraId".
     */
    public static final String EXTRA_ID = Bulletin.class.getSimpleName() + "extraId";

    public static final String BULLETINS_DIRECTORY = "Bulletins";

    @SerializedName("Id")
    private int id;

    @SerializedName("Subject")
    private String subject;

    /**
     * Kept as the raw JSON string. getDateSent and the comparator parse it each time they use it.
     */
    @SerializedName("DateSent")
    private String dateSent;

    /**
     * Stores a ViewStatus value from 0 to 3. The adapter and the comparator compare against this
     * int directly.
     */
    @SerializedName("ViewStatus")
    private int viewStatus;

    /**
     * Stores a Type value. getType maps any unknown code to Other.
     */
    @SerializedName("Type")
    private int type;

    @SerializedName("Body")
    private String body;

    @SerializedName("OwnerUser")
    private UserContact ownerUser;

    @SerializedName("AttachmentBulletins")
    private ArrayList<Attachment> attachments;

    @SerializedName("UnreadCount")
    private int unreadCount;

    @SerializedName("Signature")
    private String signature;

    @SerializedName("SignatureRequired")
    private boolean signatureRequired = false;

    @SerializedName("MessageId")
    private int messageId;

    /**
     * compareTo delegates here, so natural ordering and this comparator always agree.
     */
    public static final Comparator<Bulletin> DEFAULT_COMPARATOR = new DefaultComparator();

    public Bulletin() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding or reordering a field on
     * one side without the other makes every later field read from the wrong position.
     */
    protected Bulletin(Parcel in) {
        id = in.readInt();
        subject = in.readString();
        dateSent = in.readString();
        viewStatus = in.readInt();
        type = in.readInt();
        body = in.readString();
        ownerUser = (UserContact) in.readValue(UserContact.class.getClassLoader());
        // A 0x01 flag byte precedes a non-null attachment list, so a null list comes back as null
        // rather than as an empty list.
        if (in.readByte() == 0x01) {
            attachments = new ArrayList<Attachment>();
            in.readList(attachments, Attachment.class.getClassLoader());
        } else {
            attachments = null;
        }
        unreadCount = in.readInt();
        signature = in.readString();
        // Any non-zero byte reads as true. writeToParcel only writes 0x01 or 0x00.
        signatureRequired = in.readByte() != 0x00;
        messageId = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(subject);
        dest.writeString(dateSent);
        dest.writeInt(viewStatus);
        dest.writeInt(type);
        dest.writeString(body);
        // writeValue records the kind of value alongside it, which lets readValue rebuild
        // ownerUser, including a null owner.
        dest.writeValue(ownerUser);
        if (attachments == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(attachments);
        }
        dest.writeInt(unreadCount);
        dest.writeString(signature);
        dest.writeByte((byte) (signatureRequired ? 0x01 : 0x00));
        dest.writeInt(messageId);
    }

    public static final Parcelable.Creator<Bulletin> CREATOR = new Parcelable.Creator<Bulletin>() {
        @Override
        public Bulletin createFromParcel(Parcel in) {
            return new Bulletin(in);
        }

        @Override
        public Bulletin[] newArray(int size) {
            return new Bulletin[size];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Type getType() {
        // Any code outside 0 to 5 becomes Other.
        return Type.valueOf(type);
    }

    public void setType(Type type) {
        this.type = type.value;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * Decoding overwrites the body field, so once this has run, toString and writeToParcel also
     * see the decoded text, and a later call runs the table again over it. A null body yields an
     * empty string and leaves the field null. replaceAll treats each entry as a regular
     * expression, and none of the entries or replacements contains a regex or replacement
     * metacharacter.
     */
    public String getBody() {
        if (body == null) {
            return "";
        }
        // Order matters because "&amp;" is handled after the tag entities. For example,
        // "&amp;lt;b&amp;gt;" first becomes "&lt;b&gt;", and the final "&gt;" entry then turns it
        // into "&lt;b>" rather than "<b>".
        for (int i = 0; i < transformables.length; i++) {
            body = body.replaceAll(transformables[i], transforms[i]);
        }
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public UserContact getOwnerUser() {
        return ownerUser;
    }

    public void setOwnerUser(UserContact ownerUser) {
        this.ownerUser = ownerUser;
    }

    public int getViewStatus() {
        return viewStatus;
    }

    public void setViewStatus(int viewStatus) {
        this.viewStatus = viewStatus;
    }

    public ArrayList<Attachment> getAttachments() {
        return attachments;
    }

    public void setAttachments(ArrayList<Attachment> attachments) {
        this.attachments = attachments;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public boolean isSignatureRequired() {
        return signatureRequired;
    }

    public void setSignatureRequired(boolean signatureRequired) {
        this.signatureRequired = signatureRequired;
    }

    @Override
    public int compareTo(Bulletin o) {
        return DEFAULT_COMPARATOR.compare(this, o);
    }

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    @Override
    public String toString() {
        return "Bulletin{" +
                "id=" + id +
                ", subject='" + subject + '\'' +
                ", dateSent='" + dateSent + '\'' +
                ", viewStatus=" + viewStatus +
                ", type=" + type +
                ", body='" + body + '\'' +
                ", ownerUser=" + ownerUser +
                ", attachments=" + attachments +
                ", unreadCount=" + unreadCount +
                ", signature='" + signature + '\'' +
                ", signatureRequired=" + signatureRequired +
                ", messageId=" + messageId +
                '}';
    }

    /**
     * Inside Bulletin, the simple name Exception refers to this nested class rather than
     * java.lang.Exception.
     */
    public static class Exception extends AsyncRequestException {

        public Exception(ApplicationException applicationException) {
            super(applicationException);
        }

        public Exception(AsyncRequestException asyncRequestException) {
            super(asyncRequestException);
        }
    }

    public DateTime getDateSent() {
        // Parses the stored string on every call and returns a new DateTime each time, so a
        // changed dateSent is reflected at once.
        return new DateTime(JsonDateHelper.parseDate(dateSent));
    }

    public void setDateSent(String dateSent) {
        this.dateSent = dateSent;
    }

    /**
     * Holder for the result of one attachment download. All fields are public and are filled by
     * the constructor.
     */
    public static class FileDownloadEvent {

        public FileDownloadEvent(boolean ready,
                                 int attachmentId,
                                 File file,
                                 String filename) {
            this.ready = ready;
            this.attachmentId = attachmentId;
            this.file = file;
            this.fileName = filename;
        }

        public boolean ready;
        public int attachmentId;
        public File file;
        public String fileName;
    }

    public static class SignatureUploadEvent {

        /**
         * Shorthand for a successful signature upload for the given bulletin.
         */
        public SignatureUploadEvent(int bulletinId) {
            this.bulletinId = bulletinId;
            success = true;
        }

        public SignatureUploadEvent(int bulletinId, boolean success) {
            this.bulletinId = bulletinId;
            this.success = success;
        }

        public int bulletinId;
        public boolean success;
    }


    private final static class DefaultComparator implements Comparator<Bulletin> {
        @Override
        public int compare(Bulletin lhs, Bulletin rhs) {
            // When the statuses differ and either side is None (0) or Sent (1), the lower status
            // sorts first. Viewed (2) against Signed (3), or equal statuses, fall through to the
            // date. For example, Sent against Viewed returns 1 - 2 = -1, which puts the Sent
            // bulletin first.
            if (lhs.viewStatus != rhs.viewStatus) {
                if ((lhs.viewStatus == ViewStatus.Sent.value
                        || rhs.viewStatus == ViewStatus.Sent.value
                        || lhs.viewStatus == ViewStatus.None.value
                        || rhs.viewStatus == ViewStatus.None.value)) {
                    return lhs.viewStatus - rhs.viewStatus;
                }
            }
            // newest first
            return Long.compare(new DateTime(JsonDateHelper.parseDate(rhs.dateSent)).getMillis(),
                    new DateTime(JsonDateHelper.parseDate(lhs.dateSent)).getMillis());
        }
    }

    public enum Type {
        HumanResources(0), SOP(1), CompanyNews(2), Safety(3), Other(4), AUDIT (5);

        public final int value;
        public final int iconId;

        /**
         * The icon is chosen from the numeric value. Other (4) and AUDIT (5) both get the generic
         * "other" icon through the default branch.
         */
        Type(int value) {
            this.value = value;
            switch (value) {
                case 0:
                    iconId = R.drawable.human_resources_icon;
                    break;
                case 1:
                    iconId = R.drawable.sop_icon;
                    break;
                case 2:
                    iconId = R.drawable.company_news_icon;
                    break;
                case 3:
                    iconId = R.drawable.safety_icon;
                    break;
                default:
                    iconId = R.drawable.bulletins_other_icon;
            }

        }

        public static Type valueOf(int type) {
            switch (type) {
                case 0:
                    return HumanResources;
                case 1:
                    return SOP;
                case 2:
                    return CompanyNews;
                case 3:
                    return Safety;
                case 4:
                    return Other;
                case 5:
                    return AUDIT;
                default:
                    return Other;
            }
        }
    }

    public enum ViewStatus {
        None(0), Sent(1), Viewed(2), Signed(3);

        public final int value;

        ViewStatus(int value) {
            this.value = value;
        }

        /**
         * Overloads the built-in valueOf(String). Unknown codes fall back to None.
         */
        public static ViewStatus valueOf(int viewStatus) {
            switch (viewStatus) {
                case 0:
                    return None;
                case 1:
                    return Sent;
                case 2:
                    return Viewed;
                case 3:
                    return Signed;
                default:
                    return None;
            }
        }
    }

    public static class Attachment implements Parcelable {

        public static final String EXTRA_ID = Attachment.class.getSimpleName() + "extraId";

        @SerializedName("Id")
        public int id;

        @SerializedName("AttachmentType")
        public int attachmentType;

        @SerializedName("AttachmentUri")
        public String attachmentUri;

        @SerializedName("AttachmentName")
        public String attachmentName;

        /**
         * getInt and getString throw JSONException when Id, AttachmentUri or AttachmentType is
         * missing. A missing AttachmentName becomes an empty string.
         */
        public Attachment(JSONObject details) throws JSONException {
            this.id = details.getInt("Id");
            this.attachmentUri = details.getString("AttachmentUri");
            this.attachmentType = details.getInt("AttachmentType");
            this.attachmentName = details.optString("AttachmentName");
        }

        /**
         * Field order here matches writeToParcel: id, uri, type, name.
         */
        public Attachment(Parcel in) {
            id = in.readInt();
            attachmentUri = in.readString();
            attachmentType = in.readInt();
            attachmentName = in.readString();
        }

        /**
         * @param id             - attachment id
         * @param attachmentType - attachment type
         * @param body           - attachment uri, also used as its name
         */
        public Attachment(int id, int attachmentType, String body) {
            this.id = id;
            this.attachmentType = attachmentType;
            this.attachmentUri = body;
            this.attachmentName = body;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
            dest.writeString(attachmentUri);
            dest.writeInt(attachmentType);
            dest.writeString(attachmentName);
        }

        public static final Parcelable.Creator<Attachment> CREATOR = new Parcelable.Creator<Attachment>() {
            @Override
            public Attachment createFromParcel(Parcel in) {
                return new Attachment(in);
            }

            @Override
            public Attachment[] newArray(int size) {
                return new Attachment[size];
            }
        };
    }

    /**
     * Audio extensions are checked first, case-insensitively, and override the attachment type, so
     * a Document named "talk.MP3" gets the mp3 icon. type must not be null, because switching on a
     * null enum throws NullPointerException.
     */
    public static int getAttachmentIconRes(AttachmentType type, String fileName) {
        if(!TextUtils.isEmpty(fileName)){
            if (fileName.toLowerCase().endsWith(".wav")) {
                return R.drawable.bulletin_wav_icon;
            } else if (fileName.toLowerCase().endsWith(".mp3")) {
                return R.drawable.bulletin_mp3_icon;
            }
        }
        switch (type) {
            case Picture:
                // This check matches only two spellings: ".gif" and ".GIF" match, while ".Gif"
                // falls through to the jpg icon.
                if (!TextUtils.isEmpty(fileName)
                        && (fileName.endsWith(".gif") || fileName.endsWith(".GIF"))) {
                    return R.drawable.bulletin_gif_icon;
                } else {
                    return R.drawable.bulletin_jpg_icon;
                }
            case Document: {
                // An empty or null name gets the generic document icon. "notes.TXT" gets the txt
                // icon because the name is lower-cased before the comparison.
                if (TextUtils.isEmpty(fileName)) {
                    return R.drawable.bulletin_doc_icon;
                } else if (fileName.toLowerCase().endsWith(".doc")
                        || fileName.toLowerCase().endsWith(".docx")) {
                    return R.drawable.bulletin_word_icon;
                } else if (fileName.toLowerCase().endsWith(".txt")) {
                    return R.drawable.bulletin_txt_icon;
                }
                return R.drawable.bulletin_doc_icon;
            }
            case PdfDocument:
                return R.drawable.bulletin_pdf_icon;
            case ExcelDocument:
                return R.drawable.bulletin_xls_icon;
            case PowerpointDocument:
                return R.drawable.bulletin_ppt_icon;
            case Movie:
                return R.drawable.bulletin_mov_icon;
            case Archive:
                return R.drawable.bulletin_file_icon;
            case None:
                return R.drawable.bulletin_file_icon;
            // Url, and any constant not listed above, reaches here and gets the generic file icon.
            default:
                return R.drawable.bulletin_file_icon;
        }
    }

    public enum AttachmentType {

        None(0), Movie(1), Picture(2), Archive(3), Document(4), PdfDocument(5), ExcelDocument(6), PowerpointDocument(7), Url(8);

        private final int value;

        AttachmentType(int id) {
            this.value = id;
        }

        /**
         * 0 and any unknown code both map to None.
         */
        public static AttachmentType valueOf(int attachmentType) {
            switch (attachmentType) {
                case 1:
                    return Movie;
                case 2:
                    return Picture;
                case 3:
                    return Archive;
                case 4:
                    return Document;
                case 5:
                    return PdfDocument;
                case 6:
                    return ExcelDocument;
                case 7:
                    return PowerpointDocument;
                case 8:
                    return Url;
                default:
                    return None;
            }
        }

        public int getValue() {
            return value;
        }
    }
}
