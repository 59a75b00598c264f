/*
 * Request body for one observation mission, serialized by Jackson: the form version, start and end
 * dates, observer, tags and mission ID, plus lists of mission comments, mission statuses and
 * AnswerAttributes answers. NON_NULL drops every reference field left null, so unset lists and
 * strings are not sent.
 */
package com.cyririo.android.observation.controller.request;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ObservationMissionRequest {

    /**
     * A primitive is never null, so NON_NULL cannot drop it: an unset form version goes out as 0.
     */
    private int formVersionId;
    private String startDate;
    private String endDate;
    /**
     * observer and missionId are boxed and stay null, and so are omitted, until their int setters
     * are called.
     */
    private Integer observer;
    private String tags;
    private Integer missionId;

    private List<MissionCommentsAttributes> missionCommentsAttributes;
    private List<MissionStatusesAttributes> missionStatusesAttributes;

    /**
     * Each answer is serialized under its own NON_NULL rule from AnswerAttributes.
     */
    private List<AnswerAttributes> answersAttributes;

    /**
     * Unboxes missionId, so setMissionId must run first; getObserver below unboxes observer in the
     * same way.
     */
    public int getMissionId() {
        return missionId;
    }

    public void setMissionId(int missionId) {
        this.missionId = missionId;
    }

    public int getFormVersionId() {
        return formVersionId;
    }

    public void setFormVersionId(int formVersionId) {
        this.formVersionId = formVersionId;
    }

    /**
     * Dates are kept as strings exactly as given; their format is up to the caller.
     */
    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public int getObserver() {
        return observer;
    }

    public void setObserver(int observer) {
        this.observer = observer;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public List<AnswerAttributes> getAnswersAttributes() {
        return answersAttributes;
    }


    public void setAnswersAttributes(List<AnswerAttributes> answersAttributes) {
        this.answersAttributes = answersAttributes;
    }

    public List<MissionStatusesAttributes> getMissionStatusesAttributes() {
        return missionStatusesAttributes;
    }

    public void setMissionStatusesAttributes(List<MissionStatusesAttributes> missionStatusesAttributes) {
        this.missionStatusesAttributes = missionStatusesAttributes;
    }

    public List<MissionCommentsAttributes> getMissionCommentsAttributes() {
        return missionCommentsAttributes;
    }

    public void setMissionCommentsAttributes(List<MissionCommentsAttributes> missionCommentsAttributes) {
        this.missionCommentsAttributes = missionCommentsAttributes;
    }

    @Override
    public String toString() {
        return "ObservationMissionRequest{" +
                "formVersionId=" + formVersionId +
                ", startDate='" + startDate + '\'' +
                ", endDate='" + endDate + '\'' +
                ", observer=" + observer +
                ", tags=" + tags +
                ", missionId=" + missionId +
                ", missionCommentsAttributes=" + missionCommentsAttributes +
                ", missionStatusesAttributes=" + missionStatusesAttributes +
                ", answersAttributes=" + answersAttributes +
                '}';
    }
}
