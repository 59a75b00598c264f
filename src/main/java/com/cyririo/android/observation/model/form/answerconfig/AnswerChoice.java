package com.cyririo.android.observation.model.form.answerconfig;

/**
 * One choice of a choice answer configuration; for typed answers (DATE, TIME, TEXT) the app builds
 * one whose id holds the entered value and whose value holds the type.
 */
public class AnswerChoice {

    private String id;
    private String value;
    private boolean isDefault;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    @Override
    public String toString() {
        return "AnswerChoice{" +
                "id='" + id + '\'' +
                ", value='" + value + '\'' +
                ", isDefault=" + isDefault +
                '}';
    }
}
