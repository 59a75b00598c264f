/*
 * Holds one form version as a plain bean with a no-arg constructor and paired getters and setters;
 * it carries the same id, name, tags and user roles as ObservationFormVersion, but keeps the form
 * detail as a raw String instead of a FormDetails object.
 */
package com.cyririo.android.observation.model;

import com.cyririo.android.observation.util.ObservationTags;
import com.cyririo.android.observation.util.ObservationUserRole;

import java.util.List;

public class FormVersionParser {
    private int id;
    private String name;
    private ObservationTags tags;
    /**
     * Kept as unparsed text; no method here turns it into a FormDetails.
     */
    private String formDetail;
    private List<ObservationUserRole> currentUserRoles;

    public FormVersionParser() {}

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

    public ObservationTags getTags() {
        return tags;
    }

    public void setTags(ObservationTags tags) {
        this.tags = tags;
    }

    public String getFormDetail() {
        return formDetail;
    }

    public void setFormDetail(String formDetail) {
        this.formDetail = formDetail;
    }

    public List<ObservationUserRole> getCurrentUserRoles() {
        return currentUserRoles;
    }

    public void setCurrentUserRoles(List<ObservationUserRole> currentUserRoles) {
        this.currentUserRoles = currentUserRoles;
    }

    /**
     * Wraps name and formDetail in single quotes; null fields print as the word null.
     */
    @Override
    public String toString() {
        return "FormVersionParser{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", tags=" + tags +
                ", formDetail='" + formDetail + '\'' +
                ", currentUserRoles=" + currentUserRoles +
                '}';
    }
}
