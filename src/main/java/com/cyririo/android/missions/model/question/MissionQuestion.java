package com.cyririo.android.missions.model.question;

import com.google.gson.annotations.SerializedName;

/**
 * A question the mission asks on completion (e.g. Q#BPB, Q#DBR), read by Gson from the mission's
 * "Questions" array; its answer is sent back as a MissionAnswer.
 */
public class MissionQuestion {

    @SerializedName("Id")
    private Integer id;

    @SerializedName("Code")
    private String code;

    @SerializedName("Text")
    private String text;

    @SerializedName("AnswerTypeId")
    private int answerTypeId;

    public Integer getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getText() {
        return text;
    }

    public int getAnswerTypeId() {
        return answerTypeId;
    }
}
