/*
 * Represents one answer inside a mission: the question it answers, the chosen values, who
 * answered, its rank, tags, two photo lists (ObservationPhoto and PhotoStub) and comments. It
 * points to its mission both by the local row key and by the nullable server mission id. The
 * @JsonInclude setting makes Jackson drop null properties when writing JSON. The primitive
 * localMissionId is still always written, as 0 when it was never set.
 */
package com.cyririo.android.observation.model.mission;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.cyririo.android.observation.model.database.PhotoStub;
import com.cyririo.android.observation.util.ObservationTags;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ObservationMissionAnswer {
    /**
     * This is a primitive, so it can never be absent; 0 means no local mission was assigned.
     */
    private int localMissionId;
    private Integer missionId;
    private String questionId;
    /**
     * Holds the selected values as strings. ObservationMission counts an answer as given only when
     * this list is non-empty, so an empty list and null both read as unanswered.
     */
    private List<String> choices;
    private Integer answeredByUser;
    private Integer id;
    private Integer rank;
    private ObservationTags tags;
    private String assignAdditionalPhotoIds;
    private List<ObservationPhoto> photos;
    private List<PhotoStub> unSyncedPhotos;
    private List<AnswerComment> answerComments;

    public String getQuestionId() {
        return questionId;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    public List<String> getChoices() {
        return choices;
    }

    public void setChoices(List<String> choices) {
        this.choices = choices;
    }

    public Integer getAnsweredByUser() {
        return answeredByUser;
    }

    public void setAnsweredByUser(Integer answeredByUser) {
        this.answeredByUser = answeredByUser;
    }

    /**
     * Reads the field id under the name answerId, so the accessor pair exposes answerId while
     * toString prints id.
     */
    public Integer getAnswerId() {
        return id;
    }

    /**
     * Takes a primitive int, so this setter can assign a value but can never put id back to null.
     */
    public void setAnswerId(int answerId) {
        this.id = answerId;
    }

    public int getLocalMissionId() {
        return localMissionId;
    }

    public void setLocalMissionId(int localMissionId) {
        this.localMissionId = localMissionId;
    }

    public Integer getMissionId() {
        return missionId;
    }

    public void setMissionId(Integer missionId) {
        this.missionId = missionId;
    }

    public Integer getRank() {
        return rank;
    }

    public void setRank(Integer rank) {
        this.rank = rank;
    }

    public String getAssignAdditionalPhotoIds() {
        return assignAdditionalPhotoIds;
    }

    public void setAssignAdditionalPhotoIds(String assignAdditionalPhotoIds) {
        this.assignAdditionalPhotoIds = assignAdditionalPhotoIds;
    }

    public List<ObservationPhoto> getPhotos() {
        return photos;
    }

    public void setPhotos(List<ObservationPhoto> photos) {
        this.photos = photos;
    }

    public List<PhotoStub> getUnSyncedPhotos() {
        return unSyncedPhotos;
    }

    public void setUnSyncedPhotos(List<PhotoStub> unSyncedPhotos) {
        this.unSyncedPhotos = unSyncedPhotos;
    }

    /**
     * The accessors use the name comments while the field is answerComments, which is the name
     * toString prints.
     */
    public List<AnswerComment> getComments() {
        return answerComments;
    }

    public void setComments(List<AnswerComment> answerComments) {
        this.answerComments = answerComments;
    }

    public ObservationTags getTags() {
        return tags;
    }

    public void setTags(ObservationTags tags) {
        this.tags = tags;
    }

    @Override
    public String toString() {
        return "ObservationMissionAnswer{" +
                "localMissionId=" + localMissionId +
                ", missionId=" + missionId +
                ", questionId=" + questionId +
                ", choices='" + choices + '\'' +
                ", answeredByUser=" + answeredByUser +
                ", id=" + id +
                ", rank=" + rank +
                ", tags=" + tags +
                ", assignAdditionalPhotoIds=" + assignAdditionalPhotoIds +
                ", photos=" + photos +
                ", unSyncedPhotos=" + unSyncedPhotos +
                ", answerComments=" + answerComments +
                '}';
    }

}
