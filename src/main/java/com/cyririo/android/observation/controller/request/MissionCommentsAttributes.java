package com.cyririo.android.observation.controller.request;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * One comment on the whole mission in a mission request.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MissionCommentsAttributes {

    private Integer commentedByUser;
    private String comment;

    public void setCommentedByUser(Integer commentedByUser) {
        this.commentedByUser = commentedByUser;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    @Override
    public String toString() {
        return "MissionCommentsAttributes{" +
                "commentedByUser=" + commentedByUser +
                ", comment='" + comment + '\'' +
                '}';
    }
}
