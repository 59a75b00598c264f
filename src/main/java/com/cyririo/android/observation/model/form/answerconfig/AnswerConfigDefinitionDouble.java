package com.cyririo.android.observation.model.form.answerconfig;

import java.util.List;

/**
 * Definition of a SINGLE_CHOICE or MULTIPLE_CHOICE answer configuration: its choices.
 */
public class AnswerConfigDefinitionDouble {

    private List<AnswerChoice> choices;

    public List<AnswerChoice> getChoices() {
        return choices;
    }

    /**
     * Returns the first choice with this id, or null.
     */
    public AnswerChoice getAnswerChoiceById(String id) {
        if (choices != null) {
            for (AnswerChoice choice : choices) {
                if (choice.getId() != null && choice.getId().equals(id)) {
                    return choice;
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "AnswerConfigDefinitionDouble{" +
                "choices=" + choices +
                '}';
    }
}
