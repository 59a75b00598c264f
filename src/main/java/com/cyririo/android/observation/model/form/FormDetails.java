/*
 * Holds the parsed content of a form: ordered sections listing question ids, the questions keyed
 * by id, answer configurations, comment hints and allowed tag types. questionForPosition maps a
 * flat index across all sections to a question by counting through the sections in order and then
 * looking the id up in the questions map. Both the section arrays and the map must therefore be
 * set and agree on ids.
 */
package com.cyririo.android.observation.model.form;

import com.cyririo.android.observation.model.form.answerconfig.FormAnswerConfig;
import com.cyririo.android.observation.model.form.question.FormQuestion;
import com.cyririo.android.observation.util.AllowedTag;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class FormDetails {
    private List<FormSection> sections;
    private boolean allowPartialSubmit;
    /**
     * LinkedHashMap returns question ids in insertion order when iterated, unlike
     * answerConfigurations and commentHints.
     */
    private LinkedHashMap<String, FormQuestion> questions;
    private HashMap<String, FormAnswerConfig> answerConfigurations;
    private HashMap<String, String> commentHints;
    private LinkedHashMap<String, AllowedTag> allowedTagTypes;

    public List<FormSection> getSections() {
        return sections;
    }

    public void setSections(List<FormSection> sections) {
        this.sections = sections;
    }

    public LinkedHashMap<String, FormQuestion> getQuestions() {
        return questions;
    }

    public HashMap<String, FormAnswerConfig> getAnswerConfigurations() {
        return answerConfigurations;
    }

    public void setAnswerConfigurations(HashMap<String, FormAnswerConfig> answerConfigurations) {
        this.answerConfigurations = answerConfigurations;
    }

    public HashMap<String, String> getCommentHints() {
        return commentHints;
    }

    public void setCommentHints(HashMap<String, String> commentHints) {
        this.commentHints = commentHints;
    }

    public LinkedHashMap<String, AllowedTag> getAllowedTagTypes() {
        return allowedTagTypes;
    }

    public void setAllowedTagTypes(LinkedHashMap<String, AllowedTag> allowedTagTypes) {
        this.allowedTagTypes = allowedTagTypes;
    }

    /**
     * Subtracts each section's length until the index fits: with sections of 3 and 2 ids, position
     * 4 becomes 1 and returns the second id of the second section. A position at or past the total
     * returns null, a negative one throws ArrayIndexOutOfBoundsException, and an id absent from
     * questions also gives null.
     */
    public FormQuestion questionForPosition(int position) {
        for (FormSection formSection : this.sections) {
            if (position >= formSection.getQuestions().length) {
                position -= formSection.getQuestions().length;
            } else {
                String questionId = formSection.getQuestions()[position];
                return getQuestions().get(questionId);
            }
        }
        return null;
    }

    public void setQuestions(LinkedHashMap<String, FormQuestion> questions) {
        this.questions = questions;
    }

    public boolean isAllowPartialSubmit() {
        return allowPartialSubmit;
    }

    public void setAllowPartialSubmit(boolean allowPartialSubmit) {
        this.allowPartialSubmit = allowPartialSubmit;
    }

    /**
     * Same lookup as getQuestions().get(id); an unknown id gives null.
     */
    public FormQuestion getQuestionById(String id) {
        return questions.get(id);
    }

    @Override
    public String toString() {
        return "FormDetails{" +
                "sections=" + sections +
                ", allowPartialSubmit=" + allowPartialSubmit +
                ", questions=" + questions +
                ", answerConfigurations=" + answerConfigurations +
                ", commentHints=" + commentHints +
                ", allowedTagTypes=" + allowedTagTypes +
                '}';
    }
}
