package com.cyririo.android.missions.model.question;

import com.google.gson.annotations.SerializedName;

/**
 * How a MissionQuestion is answered, read by Gson from the mission's "QuestionAnswerTypes" array.
 */
public class MissionQuestionAnswerType {

    @SerializedName("Id")
    private Integer id;

    @SerializedName("Definition")
    private Definition definition;

    public Integer getId() {
        return id;
    }

    public Definition getDefinition() {
        return definition;
    }

    /**
     * The answer's kind ("IntegerRange": a whole number from Min to Max, asked with a number
     * picker) and its bounds.
     */
    public static class Definition {
        public static final String INTEGER_RANGE = "IntegerRange";

        @SerializedName("Type")
        private String type;

        @SerializedName("Min")
        private int min;

        @SerializedName("Max")
        private int max;

        public boolean isIntegerRangeQuestion() {
            return INTEGER_RANGE.equalsIgnoreCase(type);
        }

        public int getMin() {
            return min;
        }

        public int getMax() {
            return max;
        }
    }
}
