package com.cyririo.android.observation.model.mission;

/**
 * A comment on one answer of an observation. answerPos and commentPos place it in the form (the
 * answer's rank, the comment's order); deleted marks a comment to remove.
 */
public class AnswerComment {

    private Integer id;
    private String questionId;
    private Integer answerPos;
    private Integer commentPos;
    private String comment;
    private int commentedByUser;
    private String updatedAt;
    private Boolean deleted;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    public Integer getAnswerPos() {
        return answerPos;
    }

    public void setAnswerPos(Integer answerPos) {
        this.answerPos = answerPos;
    }

    public Integer getCommentPos() {
        return commentPos;
    }

    public void setCommentPos(Integer commentPos) {
        this.commentPos = commentPos;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public int getCommentedByUser() {
        return commentedByUser;
    }

    public void setCommentedByUser(int commentedByUser) {
        this.commentedByUser = commentedByUser;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public Boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    @Override
    public String toString() {
        return "AnswerComment{" +
                "id=" + id +
                ", questionId='" + questionId + '\'' +
                ", answerPos=" + answerPos +
                ", commentPos=" + commentPos +
                ", comment='" + comment + '\'' +
                ", commentedByUser=" + commentedByUser +
                ", updatedAt='" + updatedAt + '\'' +
                ", deleted=" + deleted +
                '}';
    }
}
