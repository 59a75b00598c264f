package com.cyririo.android.observation.model.form.answerconfig;

import com.google.gson.JsonElement;

/**
 * How a question is answered: its type (SINGLE_CHOICE, MULTIPLE_CHOICE, RANGE, DATE, TIME, TEXT)
 * and a definition whose shape depends on the type, kept as JSON and parsed by the reader into
 * the matching AnswerConfigDefinition class.
 */
public class FormAnswerConfig {

    private String type;
    private JsonElement definition;

    public String getType() {
        return type;
    }

    public JsonElement getDefinition() {
        return definition;
    }

    @Override
    public String toString() {
        return "FormAnswerConfig{" +
                "type='" + type + '\'' +
                ", definition=" + definition +
                '}';
    }
}
