/*
 * Groups the id lists that tag a mission or answer, each held as strings, and offers converters
 * that parse most lists to integers. Every getInteger method follows one pattern: a null list
 * yields a new empty list, and otherwise each element is turned into text with String.valueOf and
 * parsed with Integer.parseInt, keeping order and duplicates. flightNumbers and emailRecipients
 * have no integer form. getJsonString writes the object with Gson, while the @JsonInclude setting
 * applies only to Jackson, and the two serializers follow their own rules.
 */
package com.cyririo.android.observation.util;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ObservationTags {
    /**
     * Every list starts as null. Null and empty are different states here, since both Gson and
     * Jackson under NON_NULL leave a null list out of the output but write an empty one as [].
     */
    private List<String> tailIds;
    private List<String> userIds;
    private List<String> flightNumbers;
    private List<String> projectIds;
    private List<String> locationIds;
    private List<String> emailRecipients;
    private List<String> internalSharedIds;
    private List<String> businessPartnerIds;
    private List<String> missionTypeIds;
    private List<String> gateIds;

    /**
     * These two lists are left out of toString, unlike the others, although Gson still writes
     * them.
     */
    private List<String> createLocationIds;
    private List<String> createRoleIds;

    public List<String> getTailIds() {
        return tailIds;
    }

    public void setTailIds(List<String> tailIds) {
        this.tailIds = tailIds;
    }

    public List<String> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<String> userIds) {
        this.userIds = userIds;
    }

    public List<String> getFlightNumbers() {
        return flightNumbers;
    }

    public void setFlightNumbers(List<String> flightNumbers) {
        this.flightNumbers = flightNumbers;
    }

    public List<String> getProjectIds() {
        return projectIds;
    }

    public void setProjectIds(List<String> projectIds) {
        this.projectIds = projectIds;
    }

    public List<String> getLocationIds() {
        return locationIds;
    }

    public List<String> getCreateLocationIds() {
        return createLocationIds;
    }

    public void setCreateLocationIds(List<String> createLocationIds) {
        this.createLocationIds = createLocationIds;
    }


    public List<String> getCreateRoleIds() {
        return createRoleIds;
    }

    public void setCreateRoleIds(List<String> createRoleIds) {
        this.createRoleIds = createRoleIds;
    }


    public List<String> getEmailRecipients() {
        return emailRecipients;
    }

    public void setEmailRecipients(List<String> emailRecipients) {
        this.emailRecipients = emailRecipients;
    }

    public List<String> getInternalSharedIds() {
        return internalSharedIds;
    }

    public void setInternalSharedIds(List<String> internalSharedIds) {
        this.internalSharedIds = internalSharedIds;
    }

    /**
     * Example: locationIds ["12", "7", "12"] gives [12, 7, 12]. An element such as "abc", "", a
     * null element (which becomes the text null) or a number beyond int range makes parseInt throw
     * NumberFormatException, and no partial list is returned.
     */
    public List<Integer> getIntegerLocationIds() {
        List<Integer> integerLocationIds = new ArrayList<>();
        if(this.locationIds != null) {
            // Iterating as Object and calling String.valueOf lets the loop handle whatever element
            // type the list really holds at run time, because generic types are erased.
            for (Object locationIdStr : locationIds) {
                integerLocationIds.add(Integer.parseInt(String.valueOf(locationIdStr)));
            }
        }
        return integerLocationIds;
    }

    /**
     * Applies the same conversion as getIntegerLocationIds to createLocationIds.
     */
    public List<Integer> getIntegerCreateLocationIds() {
        List<Integer> integerLocationIds = new ArrayList<>();
        if(this.createLocationIds != null) {
            for (Object locationIdStr : createLocationIds) {
                integerLocationIds.add(Integer.parseInt(String.valueOf(locationIdStr)));
            }
        }
        return integerLocationIds;
    }

    /**
     * Applies the same conversion to createRoleIds.
     */
    public List<Integer> getIntegerCreateRoleIds() {
        List<Integer> integerLocationIds = new ArrayList<>();
        if(this.createRoleIds != null) {
            for (Object locationIdStr : createRoleIds) {
                integerLocationIds.add(Integer.parseInt(String.valueOf(locationIdStr)));
            }
        }
        return integerLocationIds;
    }

    /**
     * Applies the same conversion to projectIds. Each call builds a fresh list, so changing the
     * result does not touch the stored strings.
     */
    public List<Integer> getIntegerProjectIds() {
        List<Integer> integerLocationIds = new ArrayList<>();
        if(this.projectIds != null) {
            for (Object projectIdStr : projectIds) {
                integerLocationIds.add(Integer.parseInt(String.valueOf(projectIdStr)));
            }
        }
        return integerLocationIds;
    }

    /**
     * The local list shadows the userIds field, which is why the loop has to read this.userIds
     * explicitly.
     */
    public List<Integer> getIntegerUserIds() {
        List<Integer> userIds = new ArrayList<>();
        if(this.userIds != null) {
            for (Object userIdStr : this.userIds) {
                userIds.add(Integer.parseInt(String.valueOf(userIdStr)));
            }
        }
        return userIds;
    }

    /**
     * Uses the same shadowing as getIntegerUserIds: the local tailIds hides the field, so
     * this.tailIds is the source.
     */
    public List<Integer> getIntegerTailIds() {
        List<Integer> tailIds = new ArrayList<>();
        if(this.tailIds != null) {
            for (Object tailIdStr : this.tailIds) {
                tailIds.add(Integer.parseInt(String.valueOf(tailIdStr)));
            }
        }
        return tailIds;
    }

    /**
     * Converts internalSharedIds with the same parsing rules, and here too a local list shadows
     * the field.
     */
    public List<Integer> getInternalSharedUserIntegerIds() {
        List<Integer> internalSharedIds = new ArrayList<>();
        if(this.internalSharedIds != null) {
            for (Object internalSharedIdStr : this.internalSharedIds) {
                internalSharedIds.add(Integer.parseInt(String.valueOf(internalSharedIdStr)));
            }
        }
        return internalSharedIds;
    }

    public void setLocationIds(List<String> locationIds) {
        this.locationIds = locationIds;
    }

    public List<String> getBusinessPartnerIds() {
        return businessPartnerIds;
    }

    public void setBusinessPartnerIds(List<String> businessPartnerIds) {
        this.businessPartnerIds = businessPartnerIds;
    }

    /**
     * Converts businessPartnerIds with the same rules; a null list gives an empty result.
     */
    public List<Integer> getIntegerBusinessPartnerIds() {
        List<Integer> businessPartnerIntegerIds = new ArrayList<>();
        if(this.businessPartnerIds != null) {
            for (Object businessPartnerIdStr : this.businessPartnerIds) {
                businessPartnerIntegerIds.add(Integer.parseInt(String.valueOf(businessPartnerIdStr)));
            }
        }
        return businessPartnerIntegerIds;
    }

    public List<String> getMissionTypeIds() {
        return missionTypeIds;
    }

    public void setMissionTypeIds(List<String> missionTypeIds) {
        this.missionTypeIds = missionTypeIds;
    }

    /**
     * Converts missionTypeIds with the same rules; a null list gives an empty result.
     */
    public List<Integer> getIntegerMissionTypeIds() {
        List<Integer> missionTypeIntegerIds = new ArrayList<>();
        if(this.missionTypeIds != null) {
            for (Object missionTypeIdStr : this.missionTypeIds) {
                missionTypeIntegerIds.add(Integer.parseInt(String.valueOf(missionTypeIdStr)));
            }
        }
        return missionTypeIntegerIds;
    }

    public List<String> getGateIds() {
        return gateIds;
    }

    public void setGateIds(List<String> gateIds) {
        this.gateIds = gateIds;
    }

    /**
     * Converts gateIds with the same rules; a null list gives an empty result.
     */
    public List<Integer> getIntegerGateIds() {
        List<Integer> gateIntegerIds = new ArrayList<>();
        if(this.gateIds != null) {
            for (Object gateIdStr : this.gateIds) {
                gateIntegerIds.add(Integer.parseInt(String.valueOf(gateIdStr)));
            }
        }
        return gateIntegerIds;
    }

    @Override
    public String toString() {
        return "ObservationTags{" +
                "tailIds=" + tailIds +
                ", userIds=" + userIds +
                ", flightNumbers=" + flightNumbers +
                ", projectIds=" + projectIds +
                ", locationIds=" + locationIds +
                ", emailRecipients=" + emailRecipients +
                ", internalSharedIds=" + internalSharedIds +
                ", businessPartnerIds=" + businessPartnerIds +
                ", missionTypeIds=" + missionTypeIds +
                ", gateIds=" + gateIds +
                '}';
    }

    /**
     * Builds a new Gson with default settings on each call. Gson skips null fields by default, so
     * only the lists that were set appear, createLocationIds and createRoleIds included, each
     * under its Java field name.
     */
    public String getJsonString(){
        return new Gson().toJson(this);
    }
}
