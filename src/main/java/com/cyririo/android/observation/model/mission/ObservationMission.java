/*
 * Models one observation mission as both an ORMLite table row and an in-memory object. Only the
 * fields marked @DatabaseField become columns: the local key, the server id, the sync flag, the
 * observer and the full JSON text. Answers, comments, tags, status, dates and the delete right
 * live only on the object. getSetOfAnsweredQuestionIDs reads the answers list to report which
 * questions have at least one choice.
 */
package com.cyririo.android.observation.model.mission;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.cyririo.android.observation.util.ObservationTags;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@DatabaseTable
public class ObservationMission {
    /**
     * These column names are meant for queries. ORMLite names each column after its field by
     * default, so MISSION_ID_COLUMN, LOCAL_MISSION_ID_COLUMN and IS_SYNC_COLUMN must change
     * together with the fields id, localMissionId and isSYNC.
     */
    public final static String MISSION_ID_COLUMN = "id";
    public final static String LOCAL_MISSION_ID_COLUMN = "localMissionId";
    public final static String IS_SYNC_COLUMN = "isSYNC";
    public final static String UNSYNCD_MISSION_POSITION = "position";

    /**
     * SQLite fills this local primary key on insert and ORMLite writes it back into the object. On
     * a new object it stays 0 until the row is created.
     */
    @DatabaseField(columnDefinition = "INTEGER PRIMARY KEY AUTOINCREMENT", generatedId = true)
    private int localMissionId;
    /**
     * The server-side id is nullable and separate from localMissionId, so a stored row can still
     * have this value null.
     */
    @DatabaseField
    private Integer id;
    private int formVersionId;
    private String formName;
    private String startDate;
    private String endDate;
    /**
     * Stored in the column named by IS_SYNC_COLUMN. On a new object it starts false.
     */
    @DatabaseField
    private boolean isSYNC;
    @DatabaseField
    private Integer observer;
    private String updatedAt;
    private boolean hasDeleteRight;
    private List<ObservationMissionAnswer> answers;
    private List<MissionComment> missionComments;
    private ObservationTags tags;
    private ObservationMissionStatus currentMissionStatus;
    /**
     * A persisted text column that toString leaves out, so logged missions never show it.
     */
    @DatabaseField
    private String missionFullJson;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public int getFormVersionId() {
        return formVersionId;
    }

    public void setFormVersionId(int formVersionId) {
        this.formVersionId = formVersionId;
    }

    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public Integer getObserver() {
        return observer;
    }

    public void setObserver(Integer observer) {
        this.observer = observer;
    }

    /**
     * Boxes the primitive key, so the result is never null and reads 0 before the row is inserted.
     */
    public Integer getLocalMissionId() {
        return localMissionId;
    }

    /**
     * The argument is unboxed into the int field, so passing null throws NullPointerException.
     */
    public void setLocalMissionId(Integer localMissionId) {
        this.localMissionId = localMissionId;
    }

    public boolean isSYNC() {
        return isSYNC;
    }

    public void setSYNC(boolean SYNC) {
        isSYNC = SYNC;
    }

    public List<ObservationMissionAnswer> getAnswers() {
        return answers;
    }

    public void setAnswers(List<ObservationMissionAnswer> answers) {
        this.answers = answers;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public List<MissionComment> getMissionComments() {
        return missionComments;
    }

    public void setMissionComments(List<MissionComment> missionComments) {
        this.missionComments = missionComments;
    }

    public ObservationTags getTags() {
        return tags;
    }

    public void setTags(ObservationTags tags) {
        this.tags = tags;
    }

    public ObservationMissionStatus getCurrentMissionStatus() {
        return currentMissionStatus;
    }

    public void setCurrentMissionStatus(ObservationMissionStatus currentMissionStatus) {
        this.currentMissionStatus = currentMissionStatus;
    }

    public boolean isHasDeleteRight() {
        return hasDeleteRight;
    }

    public void setHasDeleteRight(boolean hasDeleteRight) {
        this.hasDeleteRight = hasDeleteRight;
    }

    public String getMissionFullJson() {
        return missionFullJson;
    }

    public void setMissionFullJson(String missionFullJson) {
        this.missionFullJson = missionFullJson;
    }

    /**
     * Collects the questionId of each answer whose choices list is non-null and non-empty. The
     * answers list must be set before calling, or the loop throws NullPointerException. Repeated
     * question ids collapse into one entry, and the set keeps no order. Example: answers for q1
     * with ["a"], q2 with an empty list and q3 with null choices give {q1}.
     */
    public Set<String> getSetOfAnsweredQuestionIDs(){
        Set<String> answerList = new HashSet<>();
        for(ObservationMissionAnswer answer : this.answers){
            if(answer.getChoices() != null && !answer.getChoices().isEmpty()){
                answerList.add(answer.getQuestionId());
            }
        }
        return answerList;
    }

    @Override
    public String toString() {
        return "ObservationMission{" +
                "localMissionId=" + localMissionId +
                ", id=" + id +
                ", formVersionId=" + formVersionId +
                ", formName='" + formName + '\'' +
                ", startDate='" + startDate + '\'' +
                ", endDate='" + endDate + '\'' +
                ", isSYNC=" + isSYNC +
                ", observer=" + observer +
                ", updatedAt='" + updatedAt + '\'' +
                ", hasDeleteRight=" + hasDeleteRight +
                ", answers=" + answers +
                ", missionComments=" + missionComments +
                ", tags=" + tags +
                ", currentMissionStatus=" + currentMissionStatus +
                '}';
    }
}
