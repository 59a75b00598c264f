/*
 * Models a form version with its parsed FormDetails and the current user's roles, and derives
 * lookups from that role list. getProjectIds and getRoleIds walk the roles in list order to build
 * parallel lists, and getUserRoleById searches the same list. All three expect currentUserRoles to
 * be set, since a null list makes the loop throw NullPointerException.
 */
package com.cyririo.android.observation.model;

import com.cyririo.android.observation.model.form.FormDetails;
import com.cyririo.android.observation.util.ObservationTags;
import com.cyririo.android.observation.util.ObservationUserRole;

import java.util.ArrayList;
import java.util.List;

public class ObservationFormVersion {
    private int id;
    private String name;
    private ObservationTags tags;
    private FormDetails formDetail;
    private List<ObservationUserRole> currentUserRoles;

    public ObservationFormVersion() {}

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

    public FormDetails getFormDetails() {
        return formDetail;
    }

    public void setFormDetails(FormDetails formDetail) {
        this.formDetail = formDetail;
    }

    public ObservationTags getTags() {
        return tags;
    }

    public void setTags(ObservationTags tags) {
        this.tags = tags;
    }

    public List<ObservationUserRole> getCurrentUserRoles() {
        return currentUserRoles;
    }

    public void setCurrentUserRoles(List<ObservationUserRole> currentUserRoles) {
        this.currentUserRoles = currentUserRoles;
    }

    /**
     * Keeps one entry per role in the same order, duplicates included, so index i here matches the
     * role at index i of currentUserRoles and of getRoleIds.
     */
    public List<Integer> getProjectIds() {
        final List<Integer> projectIds = new ArrayList<>();
        for (ObservationUserRole currentUserRole : currentUserRoles) {
            projectIds.add(currentUserRole.getProjectId());
        }
        return projectIds;
    }

    public List<Integer> getRoleIds() {
        final List<Integer> roleIds = new ArrayList<>();
        for (ObservationUserRole currentUserRole : currentUserRoles) {
            roleIds.add(currentUserRole.getId());
        }
        return roleIds;
    }

    /**
     * Linear search that returns the first role whose id equals the argument; if two roles share
     * an id the later one is never returned, and no match gives null.
     */
    public ObservationUserRole getUserRoleById(int id) {
        for (ObservationUserRole currentUserRole : currentUserRoles) {
            if (id == currentUserRole.getId()) return currentUserRole;
        }
        return null;
    }

    @Override
    public String toString() {
        return "ObservationFormVersion{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", tags=" + tags +
                ", formDetail=" + formDetail +
                ", currentUserRoles=" + currentUserRoles +
                '}';
    }
}
