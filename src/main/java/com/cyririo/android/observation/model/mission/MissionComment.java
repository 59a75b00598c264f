package com.cyririo.android.observation.model.mission;

/**
 * A comment on a whole observation, entered when it is finished.
 */
public class MissionComment {

    private Integer localMissionId;
    private int commentPos;
    private String comment;
    private int commentedByUser;

    public void setLocalMissionId(Integer localMissionId) {
        this.localMissionId = localMissionId;
    }

    public void setCommentPos(int commentPos) {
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

    @Override
    public String toString() {
        return "MissionComment{" +
                "localMissionId=" + localMissionId +
                ", commentPos=" + commentPos +
                ", comment='" + comment + '\'' +
                ", commentedByUser=" + commentedByUser +
                '}';
    }
}
