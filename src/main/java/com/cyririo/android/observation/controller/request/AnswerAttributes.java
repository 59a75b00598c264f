/*
 * Holds one answer of an observation request for JSON serialization by Jackson, with its question,
 * choices, answering user, rank, tags, photos and comments. The NON_NULL rule leaves out every
 * field that is still null, so a caller sends only what it sets. Photo and comment entries nest as
 * lists of PhotosAttributes and AnswerCommentAttributes.
 */
package com.cyririo.android.observation.controller.request;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class AnswerAttributes {

    private Integer id;
    private String questionId;
    private String choices;
    private Integer answeredByUser;
    /**
     * Stored boxed so it can stay null and be left out of the JSON; the int accessors below box
     * and unbox it.
     */
    private  Integer rank;
    private String tags;
    private  List<PhotosAttributes> photosAttributes;
    private  String _destroy;
    private String assignAdditionalPhotoIds;
    private List<AnswerCommentAttributes> answerCommentsAttributes;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getQuestionId() {
        return questionId;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    public String getChoices() {
        return choices;
    }

    public void setChoices(String choices) {
        this.choices = choices;
    }

    public Integer getAnsweredByUser() {
        return answeredByUser;
    }

    public void setAnsweredByUser(Integer answeredByUser) {
        this.answeredByUser = answeredByUser;
    }

    /**
     * Unboxes rank, so rank must have been set before this is called.
     */
    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getAssignAdditionalPhotoIds() {
        return assignAdditionalPhotoIds;
    }

    public void setAssignAdditionalPhotoIds(String assignAdditionalPhotoIds) {
        this.assignAdditionalPhotoIds = assignAdditionalPhotoIds;
    }

    /**
     * Overload of the int setter; passing null clears rank so NON_NULL omits it again.
     */
    public void setRank(Integer rank) {
        this.rank = rank;
    }

    public List<AnswerCommentAttributes> getAnswerCommentsAttributes() {
        return answerCommentsAttributes;
    }

    public void setAnswerCommentsAttributes(List<AnswerCommentAttributes> answerCommentsAttributes) {
        this.answerCommentsAttributes = answerCommentsAttributes;
    }

    public List<PhotosAttributes> getPhotosAttributes() {
        return photosAttributes;
    }

    public void setPhotosAttributes(List<PhotosAttributes> photosAttributes) {
        this.photosAttributes = photosAttributes;
    }

    public String get_destroy() {
        return _destroy;
    }

    public void set_destroy(String _destroy) {
        this._destroy = _destroy;
    }

    /**
     * Fields print in a different order from their declaration; nested lists print through each
     * element's own toString.
     */
    @Override
    public String toString() {
        return "AnswerAttributes{" +
                "id=" + id +
                ", questionId='" + questionId + '\'' +
                ", choices='" + choices + '\'' +
                ", answeredByUser=" + answeredByUser +
                ", rank=" + rank +
                ", tags='" + tags + '\'' +
                ", assignAdditionalPhotoIds='" + assignAdditionalPhotoIds + '\'' +
                ", photosAttributes=" + photosAttributes +
                ", answerCommentsAttributes=" + answerCommentsAttributes +
                ", _destroy='" + _destroy + '\'' +
                '}';
    }
}
