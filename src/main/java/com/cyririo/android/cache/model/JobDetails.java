/*
 * Stores a job with its code, name, optional supervisor job and list of named images as one
 * ORMLite row keyed by id. getIconBasedOnState scans the images for the entry whose name equals an
 * IconColor constant's name and returns its value.
 */
package com.cyririo.android.cache.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.cyririo.android.missions.model.ExtendedProperties;
import com.cyririo.android.offline.ExtendedPropertiesPersister;

import java.util.ArrayList;

/*--------------------------------------------------
 * SCHEMA OF RESPONSE
 {
"Id": 51,
"Code": "51",
"Images": [
{
"Name": "Black",
"Value": "iVBORw0KGgoAAAANSUhEUgAAABgAAAAYCAYAAADgdz34AAAAAXNSR0IArs4c6QAAAAlwSFlzAA...="
}
],
"Name": "...",
"SupervisorJobId": 48
}
 *--------------------------------------------------*/

@DatabaseTable
public class JobDetails {

    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private String code;
    /**
     * The image list is not a native column type, so ExtendedPropertiesPersister converts it to
     * and from a stored value.
     */
    @DatabaseField(persisterClass = ExtendedPropertiesPersister.class)
    private ArrayList<ExtendedProperties> images;
    @DatabaseField
    private String name;
    /**
     * Boxed so a job with no supervisor can keep null in the column.
     */
    @DatabaseField
    private Integer supervisorJobId;

//--------------------------------------------------
// Constructor for ORMLite
//--------------------------------------------------

    public JobDetails() {

    }

    public JobDetails(int id, String code, ArrayList<ExtendedProperties> images, String name, Integer supervisorJobId) {
        this.id = id;
        this.code = code;
        this.images = images;
        this.name = name;
        this.supervisorJobId = supervisorJobId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public ArrayList<ExtendedProperties> getImages() {
        return images;
    }

    public void setImages(ArrayList<ExtendedProperties> images) {
        this.images = images;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getSupervisorJobId() {
        return supervisorJobId;
    }

    public void setSupervisorJobId(Integer supervisorJobId) {
        this.supervisorJobId = supervisorJobId;
    }

    /**
     * The match ignores case and the first hit wins: BLACK matches an entry named "Black" and
     * returns its Value string; a null list or no match gives null.
     */
    public String getIconBasedOnState(IconColor iconColor) {
        if (images != null) {
            for (int i = 0; i < images.size(); i++) {
                ExtendedProperties jobIcon = images.get(i);
                if (jobIcon.getName().equalsIgnoreCase(iconColor.name()))
                    return images.get(i).getValue();
            }
        }
        return null;
    }


//--------------------------------------------------
// Icon color enum
//--------------------------------------------------

    public static enum IconColor {
        /**
         * Constant names are the text compared with image names, so renaming a constant changes
         * which image it finds.
         */
        BLACK, WHITE, BLUE, DEFAULT, iconColor;
    }

    @Override
    public String toString() {
        // Prints the image list through ExtendedProperties' own toString.
        return "JobDetails{" +
                "id=" + id +
                ", code='" + code + '\'' +
                ", images=" + images +
                ", name='" + name + '\'' +
                ", supervisorJobId=" + supervisorJobId +
                '}';
    }
}
