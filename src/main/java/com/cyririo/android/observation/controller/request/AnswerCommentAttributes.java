package com.cyririo.android.observation.controller.request;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * One comment of an answer in a mission request; a comment without text and with an id is
 * removed on the server.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AnswerCommentAttributes {

    private Integer id;
    private Integer commentedByUser;
    private String comment;

    public void setId(Integer id) {
        this.id = id;
    }

    public void setCommentedByUser(Integer commentedByUser) {
        this.commentedByUser = commentedByUser;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    @Override
    public String toString() {
        return "AnswerCommentAttributes{" +
                "id=" + id +
                ", commentedByUser=" + commentedByUser +
                ", comment='" + comment + '\'' +
                '}';
    }
}
