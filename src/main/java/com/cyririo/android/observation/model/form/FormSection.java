package com.cyririo.android.observation.model.form;

import java.util.Arrays;

/**
 * A titled group of the form's questions, listed by question id; collapse asks for the section to
 * start folded.
 */
public class FormSection {

    private String id;
    private String title;
    private String[] questions;
    private Boolean collapse;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String[] getQuestions() {
        return questions;
    }

    public void setQuestions(String[] questions) {
        this.questions = questions;
    }

    public Boolean getCollapse() {
        return collapse;
    }

    public void setCollapse(Boolean collapse) {
        this.collapse = collapse;
    }

    @Override
    public String toString() {
        return "FormSection{" +
                "id='" + id + '\'' +
                ", title='" + title + '\'' +
                ", questions=" + Arrays.toString(questions) +
                ", collapse=" + collapse +
                '}';
    }
}
