package com.cyririo.android.observation.model.form.question;

import com.cyririo.android.observation.util.ObservationTags;

import java.util.ArrayList;
import java.util.List;

/**
 * One question of a form, answered as its answer configuration says; tags say which roles and
 * locations may answer it.
 */
public class FormQuestion {

    private String id;
    private String title;
    private String description;
    private String answerConfigurationCode;
    private Integer minAnswers;
    private Integer maxAnswers;
    /**
     * OPTIONAL, REQUIRED or NOT_ALLOWED.
     */
    private String includePhotos;
    private List<String> allowedTagTypes;
    private List<String> failureValues;
    /**
     * Choice ids selected before the user answers; a form that names none gives an empty list.
     */
    private List<String> preselectedValues = new ArrayList<>();
    private String hintRef;
    private ObservationTags tags;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getAnswerConfigurationCode() {
        return answerConfigurationCode;
    }

    public Integer getMinAnswers() {
        return minAnswers;
    }

    public Integer getMaxAnswers() {
        return maxAnswers;
    }

    public String getIncludePhotos() {
        return includePhotos;
    }

    public List<String> getAllowedTagTypes() {
        return allowedTagTypes;
    }

    /**
     * Choice ids that mark the answer as failed.
     */
    public List<String> getFailureValues() {
        return failureValues;
    }

    public List<String> getPreselectedValues() {
        return preselectedValues;
    }

    /**
     * Key of the form's comment hint for this question.
     */
    public String getHintRef() {
        return hintRef;
    }

    public ObservationTags getTags() {
        return tags;
    }

    @Override
    public String toString() {
        return "FormQuestion{" +
                "id='" + id + '\'' +
                ", title='" + title + '\'' +
                ", answerConfigurationCode='" + answerConfigurationCode + '\'' +
                ", minAnswers=" + minAnswers +
                ", maxAnswers=" + maxAnswers +
                ", includePhotos='" + includePhotos + '\'' +
                ", allowedTagTypes=" + allowedTagTypes +
                ", tags=" + tags +
                '}';
    }
}
