/*
 * Extends the category with a display sequence, three press flags, a list of item types and a list
 * of property configurations. The property list is stored by ORMLite through a custom persister,
 * while itemTypes has no DatabaseField, so it comes only from JSON, a Parcel or the argument
 * constructor. Property questions all go through getProperty, which builds a name-keyed map once
 * and caches it. setProperties clears that map and the cached feature set. The Parcel write and
 * read steps run in the same order as the parent's, with a presence byte before each list.
 */
package com.cyririo.android.missions.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.cyririo.android.jobapps.missions.model.MissionOtherClassFeatureSet;
import com.cyririo.android.offline.OtherItemClassPropertyListPersister;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable
public class MissionOtherClass extends MissionOtherCategory implements Parcelable {

    public static final String EXTRA_ARRAY_LIST = "com.cyririo.android.missions.model.MissionOtherClass.list";
    /**
     * The three codes returned by getPropertyEditableState and the hasReporting methods: NONE when
     * a property is missing or disabled, OPTIONAL when it is enabled but not required, REQUIRED
     * when it is enabled and required.
     */
    public static final int PROPERTY_EDITABLE_NONE = 0;
    public static final int PROPERTY_EDITABLE_OPTIONAL = 1;
    public static final int PROPERTY_EDITABLE_REQUIRED = 2;
    /**
     * The Display Sequence given to the display of the list of Item Classes
     */
    @DatabaseField
    private int displaySequence;

    @DatabaseField
    private boolean photoOnPress;

    @DatabaseField
    private boolean scanOnPress;

    @DatabaseField
    private boolean successiveScan;

    /**
     * Has no DatabaseField, so a row loaded by ORMLite leaves this list null and getItemTypeById
     * returns null for every id.
     */
    private ArrayList<ItemTypes> itemTypes;

 /* Constructors */

    /**
     * Required by ORMLite
     */
    public MissionOtherClass() {
    }
    /**
     * ORMLite stores this list through OtherItemClassPropertyListPersister.
     */
    @DatabaseField(persisterClass = OtherItemClassPropertyListPersister.class)
    private ArrayList<OtherItemPropertyConfiguration> properties;
    /**
     * These three are not persisted or parceled. featuresSet and propertiesMap are filled lazily
     * on first use, and jsonObject keeps either the source JSON or the result toJson built.
     */
    private MissionOtherClassFeatureSet featuresSet;
    private HashMap<String, OtherItemPropertyConfiguration> propertiesMap;
    private JSONObject jsonObject;

    /**
     * Constructor from arguments
     */
    public MissionOtherClass(String buttonImageUrl, String description, int id, String name, String refCode, int displaySequence,
                             boolean photoOnPress, boolean scanOnPress, boolean successiveScan, ArrayList<ItemTypes> itemTypes, ArrayList<OtherItemPropertyConfiguration> properties) {
        // Both lists are kept by reference, so later changes the caller makes to them show through
        // this instance.
        super(buttonImageUrl, description, id, name, refCode);

        this.displaySequence = displaySequence;
        this.photoOnPress = photoOnPress;
        this.scanOnPress = scanOnPress;
        this.successiveScan = successiveScan;
        this.itemTypes = itemTypes;
        this.properties = properties;
    }

    /**
     * Constructor from JSON Object
     *
     * @param jsonObject the object from which to construct the classes list
     * @throws JSONException in case JSON parsing encounters an error
     */
    public MissionOtherClass(JSONObject jsonObject) throws JSONException {
        super(jsonObject);

        // Missing keys default to 0 and false, just as the parent's fields do.
        this.displaySequence = jsonObject.optInt("displaySequence");
        this.photoOnPress = jsonObject.optBoolean("photoOnPress");
        this.scanOnPress = jsonObject.optBoolean("scanOnPress");
        this.successiveScan = jsonObject.optBoolean("successiveScan");

        // itemTypes is optional: an absent key or a JSON null leaves the list null instead of
        // empty.
        if (jsonObject.has("itemTypes") && !jsonObject.isNull("itemTypes")) {

            JSONArray array = jsonObject.getJSONArray("itemTypes");

            if (array != null) {

                this.itemTypes = new ArrayList<ItemTypes>(array.length());

                for (int i = 0; i < array.length(); i++) {

                    ItemTypes object = new ItemTypes(array.getJSONObject(i));

                    this.itemTypes.add(object);
                }
            }
        }
        // properties is required: getJSONArray throws JSONException when the key is missing or is
        // not an array, and that exception leaves this constructor. The loop fetches the array
        // again by key on each pass.
        if(jsonObject.getJSONArray("properties")!= null) {
            this.properties = new ArrayList<OtherItemPropertyConfiguration>(jsonObject.getJSONArray("properties").length());

            for (int i = 0; i < jsonObject.getJSONArray("properties").length(); i++) {

                OtherItemPropertyConfiguration otherItemPropertyConfiguration = new OtherItemPropertyConfiguration(jsonObject.getJSONArray("properties").getJSONObject(i));

                this.properties.add(otherItemPropertyConfiguration);
            }
        }
        // Keeping the input here makes toJson return this very object, not a rebuilt one.
        this.jsonObject = jsonObject;
        this.featuresSet = null;
        this.propertiesMap = null;
    }

    public int getDisplaySequence() {
        return this.displaySequence;
    }

    public void setDisplaySequence(int displaySequence) {
        this.displaySequence = displaySequence;
    }

    public boolean isPhotoOnPress() {
        return this.photoOnPress;
    }

    public void setPhotoOnPress(boolean photoOnPress) {
        this.photoOnPress = photoOnPress;
    }

    public boolean isScanOnPress() {
        return this.scanOnPress;
    }

    public void setScanOnPress(boolean scanOnPress) {
        this.scanOnPress = scanOnPress;
    }

    public boolean isSuccessiveScan() {
        return this.successiveScan;
    }

    public void setSuccessiveScan(boolean successiveScan) {
        this.successiveScan = successiveScan;
    }

    public ArrayList<ItemTypes> getItemTypes() {
        return this.itemTypes;
    }

    public void setItemTypes(ArrayList<ItemTypes> itemTypes) {
        this.itemTypes = itemTypes;
    }

    public ArrayList<OtherItemPropertyConfiguration> getProperties() {
        return this.properties;
    }

    public void setProperties(ArrayList<OtherItemPropertyConfiguration> properties) {
        this.properties = properties;
        // Clearing both caches makes the next getProperty or getFeaturesSet call rebuild them from
        // the new list.
        this.featuresSet = null;
        this.propertiesMap = null;
    }

    /**
     * Constructor from Parcel
     */
    protected MissionOtherClass(Parcel in) {
        super(in);
        this.displaySequence = in.readInt();
        // Booleans travel as bytes, and any nonzero byte reads as true.
        this.photoOnPress = in.readByte() != 0;
        this.scanOnPress = in.readByte() != 0;
        this.successiveScan = in.readByte() != 0;
        // A 0x01 presence byte means a list follows. Any other value means writeToParcel had null,
        // so no list data is read and the field stays null.
        if (in.readByte() == 0x01) {
            itemTypes = new ArrayList<ItemTypes>();
            in.readList(itemTypes, ItemTypes.class.getClassLoader());
        } else {
            itemTypes = null;
        }
        if (in.readByte() == 0x01) {
            properties = new ArrayList<OtherItemPropertyConfiguration>();
            in.readList(properties, OtherItemPropertyConfiguration.class.getClassLoader());
        } else {
            properties = null;
        }
        // The caches are not parceled, so they start empty and are rebuilt on demand.
        this.featuresSet = null;
        this.propertiesMap = null;
    }

    /**
     * These five return one of the PROPERTY_EDITABLE codes, not a boolean. For example, an enabled
     * PHOTO_URL property that is not required gives 1.
     */
    public int hasReportingPhoto() {
        return getPropertyEditableState(MissionOtherItemsProperties.PHOTO_URL.getName());
    }

    public int hasReportingBagTag() {
        return getPropertyEditableState(MissionOtherItemsProperties.BAG_TAG_NUMBER.getName());
    }

    public int hasReportingBoardingPass() {
        return getPropertyEditableState(MissionOtherItemsProperties.PASSENGER_NAME_RECORD.getName());
    }

    public int hasReportingWorkObjectItemType() {
        return getPropertyEditableState(MissionOtherItemsProperties.AIRCRAFT_ITEM.getName());
    }

    public int hasFreeText() {
        return getPropertyEditableState(MissionOtherItemsProperties.FREE_TEXT.getName());
    }

    /**
     * Traces as missing or disabled giving 0, enabled and not required giving 1, enabled and
     * required giving 2.
     */
    private int getPropertyEditableState(String propertyName) {
        OtherItemPropertyConfiguration property = getProperty(propertyName);
        if (property != null && property.isEnable()) {
            return property.isRequired() ? PROPERTY_EDITABLE_REQUIRED : PROPERTY_EDITABLE_OPTIONAL;
        }
        return PROPERTY_EDITABLE_NONE;
    }

    public boolean hasPropertyEnabled(String propertyName) {
        OtherItemPropertyConfiguration property = getProperty(propertyName);
        return (property != null && property.isEnable());
    }

    /**
     * A disabled property never counts as required, even if its own required flag is set.
     */
    public boolean hasPropertyRequired(String propertyName) {
        OtherItemPropertyConfiguration property = getProperty(propertyName);
        return (property != null && property.isEnable() && property.isRequired());
    }

    /**
     * Unlike hasPropertyEnabled, this is true for a configured property even when it is disabled.
     */
    public boolean hasProperty(String propertyName) {
        OtherItemPropertyConfiguration property = getProperty(propertyName);
        return (property != null);
    }

    public OtherItemPropertyConfiguration getProperty(String propertyName) {
        if (properties == null) {
            return null;
        }
        // The map is built once from properties. On duplicate names the first entry in list order
        // wins, so for two entries named "x" only the earlier is found. Changes made through the
        // list from getProperties are not seen once the map exists; only setProperties clears it.
        if (propertiesMap == null) {
            propertiesMap = new HashMap<String, OtherItemPropertyConfiguration>();
            for (OtherItemPropertyConfiguration otherItemPropertyConfiguration : properties) {
                if (!propertiesMap.containsKey(otherItemPropertyConfiguration.getName())) {
                    propertiesMap.put(otherItemPropertyConfiguration.getName(), otherItemPropertyConfiguration);
                }
            }
        }
        // Unknown names give null, which the has methods above treat as absent.
        if (propertiesMap.containsKey(propertyName)) {
            return propertiesMap.get(propertyName);
        } else {
            return null;
        }
    }

    public MissionOtherClassFeatureSet getFeaturesSet() {
        if (featuresSet == null) {
            // Built from this instance on the first call and reused after that, until
            // setProperties clears it.
            featuresSet = MissionOtherClassFeatureSet.createFromMissionOtherClass(this);
        }
        return featuresSet;
    }

    /**
     * A linear scan that returns the first item type with a matching id, or null when the list is
     * null or nothing matches.
     */
    public ItemTypes getItemTypeById(int descriptionId) {
        if (itemTypes == null) {
            return null;
        }
        for (ItemTypes descriptionItem : itemTypes) {
            if (descriptionItem.getId() == descriptionId) {
                return descriptionItem;
            }
        }
        return null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parent's fields go first because the Parcel constructor calls super(in) before it
        // reads anything of its own.
        super.writeToParcel(dest, flags);

        dest.writeInt(this.displaySequence);
        // Booleans are written as 0x01 or 0x00 bytes, which the Parcel constructor reads back as
        // nonzero for true.
        dest.writeByte((byte) (this.photoOnPress ? 0x01 : 0x00));
        dest.writeByte((byte) (this.scanOnPress ? 0x01 : 0x00));
        dest.writeByte((byte) (this.successiveScan ? 0x01 : 0x00));
        // The presence byte lets a null list come back as null instead of an empty list.
        if (itemTypes == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(itemTypes);
        }
        if (properties == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(properties);
        }
    }

    /**
     * This class declares its own CREATOR, so unparceling it builds a MissionOtherClass with all
     * its extra fields and not just a parent category.
     */
    public static final Parcelable.Creator<MissionOtherClass> CREATOR = new Parcelable.Creator<MissionOtherClass>() {
        @Override
        public MissionOtherClass createFromParcel(Parcel source) {
            return new MissionOtherClass(source);
        }

        @Override
        public MissionOtherClass[] newArray(int size) {
            return new MissionOtherClass[size];
        }
    };

    /**
     * When the instance came from JSON, this returns that original object, so later setter changes
     * are not reflected. Otherwise it builds the object once and caches it, starting from the
     * parent's getJsonObject. Each list is written as an array in the form the JSON constructor
     * reads, and a null list leaves its key out.
     */
    public JSONObject toJson() throws JSONException {
            if (jsonObject == null) {
                jsonObject = getJsonObject();
                jsonObject.put("displaySequence",displaySequence);
                jsonObject.put("photoOnPress",photoOnPress);
                jsonObject.put("scanOnPress",scanOnPress);
                jsonObject.put("successiveScan",successiveScan);
                if (itemTypes != null) {
                    JSONArray itemTypesJson = new JSONArray();
                    for (ItemTypes itemType : itemTypes) {
                        // Each item type is written with id, name, rank and xpPoints.
                        itemTypesJson.put(new JSONObject().put("id", itemType.getId()).put("name", itemType.getName())
                                .put("rank", itemType.getRank()).put("xpPoints", itemType.getXpPoints()));
                    }
                    jsonObject.put("itemTypes",itemTypesJson);
                }
                if (properties != null) {
                    JSONArray propertiesJson = new JSONArray();
                    for (OtherItemPropertyConfiguration property : properties) {
                        // Each property writes itself through its own toJson, so its key names are
                        // set by OtherItemPropertyConfiguration.
                        propertiesJson.put(property.toJson());
                    }
                    jsonObject.put("properties",propertiesJson);
                }
            }
            return jsonObject;
    }

    @Override
    public String toString() {
        // The parent's toString is nested inside, and each list prints through its elements' own
        // toString.
        return "MissionOtherClass{" +
                super.toString() +
                ", displaySequence=" + displaySequence +
                ", photoOnPress=" + photoOnPress +
                ", scanOnPress=" + scanOnPress +
                ", successiveScan=" + successiveScan +
                ", itemTypes=" + itemTypes +
                ", properties=" + properties +
                '}';
    }

    @Override
    public int describeContents() {
        // Zero declares that no special objects, such as file descriptors, are in the parceled
        // data.
        return 0;
    }
}
