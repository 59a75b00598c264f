/*
 * Records a photo taken for a mission or answer that is not yet synced, as a row in the
 * unSyncedPhoto table linking mission ids, answer id, question id and answer rank to a file
 * location. The location persists as the uriPath string, while the Uri object lives only in
 * memory. The column name constants are for building queries against this table.
 */
package com.cyririo.android.observation.model.database;

import android.net.Uri;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Saved when taking photo for unsynced mission/answer
 */
@DatabaseTable(tableName = "unSyncedPhoto")
public class PhotoStub {
    /**
     * The field stored in this column is named id, so queries must use this constant and not the
     * field name.
     */
    public static final String SERVER_ID_COLUMN = "serverId";
    /**
     * Each remaining constant equals the name of its field, since those fields take ORMLite's
     * default column name; renaming a field without changing its constant breaks every query that
     * uses it.
     */
    public static final String LOCAL_MISSION_ID_COLUMN = "localMissionId";
    public static final String MISSION_ID_COLUMN = "missionId";
    public static final String ANSWER_ID_COLUMN = "answerId";
    public static final String QUESTION_ID_COLUMN = "questionId";
    public static final String ANSWER_RANK_COLUMN = "answerRank";

    /**
     * The database assigns this on insert, so it is null on a new stub until the row is created.
     */
    @DatabaseField(columnName = "localId", generatedId = true, columnDefinition = "INTEGER PRIMARY KEY AUTOINCREMENT")
    private Integer localId;

    @DatabaseField(columnName = SERVER_ID_COLUMN)
    private Integer id;

    /**
     * Integer wrappers let each link be null, so a row can carry a local mission id, a server
     * mission id, or both.
     */
    @DatabaseField
    private Integer localMissionId;

    @DatabaseField
    private Integer missionId;

    @DatabaseField
    private Integer answerId;

    @DatabaseField
    private String questionId;

    @DatabaseField
    private Integer answerRank;

    //no need to save in db (nor in the mission's full JSON)
    private transient Uri uri;

    /**
     * Stored text form of the location; nothing here rebuilds uri from it, so after a row is read
     * uri stays null until setUri is called.
     */
    @DatabaseField
    private String uriPath;

    public PhotoStub() {
    }

    public Integer getLocalId() {
        return localId;
    }

    public void setLocalId(Integer localId) {
        this.localId = localId;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getLocalMissionId() {
        return localMissionId;
    }

    public void setLocalMissionId(Integer localMissionId) {
        this.localMissionId = localMissionId;
    }

    public Integer getMissionId() {
        return missionId;
    }

    public void setMissionId(Integer missionId) {
        this.missionId = missionId;
    }

    public Integer getAnswerId() {
        return answerId;
    }

    public void setAnswerId(Integer answerId) {
        this.answerId = answerId;
    }

    public String getQuestionId() {
        return questionId;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    public Integer getAnswerRank() {
        return answerRank;
    }

    public void setAnswerRank(Integer answerRank) {
        this.answerRank = answerRank;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public String getUriPath() {
        return uriPath;
    }

    public void setUriPath(String uriPath) {
        this.uriPath = uriPath;
    }

    @Override
    public String toString() {
        return "PhotoStub{" +
                "localId=" + localId +
                ", id=" + id +
                ", localMissionId=" + localMissionId +
                ", missionId=" + missionId +
                ", answerId=" + answerId +
                ", questionId='" + questionId + '\'' +
                ", answerRank=" + answerRank +
                ", uriPath='" + uriPath + '\'' +
                ", uri=" + uri +
                '}';
    }
}
