/*
 * Holds one answer to a mission question as question id, question code and answer text, with
 * getJsonObject building a Gson JsonObject from them.
 */
package com.cyririo.android.missions.model.question;

import com.google.gson.JsonObject;

public class MissionAnswer {
    /**
     * The field names match the property names that getJsonObject writes.
     */
    Integer QuestionId;
    String QuestionCode;
    String Answer;

    public Integer getQuestionId() {
        return QuestionId;
    }

    public void setQuestionId(Integer questionId) {
        QuestionId = questionId;
    }

    public String getQuestionCode() {
        return QuestionCode;
    }

    public void setQuestionCode(String questionCode) {
        QuestionCode = questionCode;
    }

    public String getAnswer() {
        return Answer;
    }

    public void setAnswer(String answer) {
        Answer = answer;
    }

    public JsonObject getJsonObject() {
        JsonObject jsonObject = new JsonObject();
        // Each property is added even when null; Gson's addProperty stores a null as JsonNull, so
        // the key is kept.
        jsonObject.addProperty("QuestionId", getQuestionId());
        jsonObject.addProperty("QuestionCode", getQuestionCode());
        jsonObject.addProperty("Answer", getAnswer());
        return jsonObject;
    }

    @Override
    public String toString() {
        return "{" +
                "QuestionId=" + QuestionId +
                ", QuestionCode='" + QuestionCode + '\'' +
                ", Answer='" + Answer + '\'' +
                '}';
    }
}
