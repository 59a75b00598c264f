/*
 * Holds the limits and choices for a date answer: minDate and maxDate are kept as text and are
 * turned into epoch milliseconds only when asked, by parsing with the yyyy-MM-dd pattern, with 0
 * returned for a bound that is not set.
 */
package com.cyririo.android.observation.model.form.answerconfig;

import com.cyririo.android.observation.util.ObservationString;

import java.util.List;

import org.joda.time.format.DateTimeFormat;

public class AnswerConfigDefinitionDate {
    private String minDate;
    private String maxDate;
    private List<AnswerChoice> choices;

    public String getMinDate() {
        return minDate;
    }

    public void setMinDate(String minDate) {
        this.minDate = minDate;
    }

    public String getMaxDate() {
        return maxDate;
    }

    public void setMaxDate(String maxDate) {
        this.maxDate = maxDate;
    }

    public List<AnswerChoice> getChoices() {
        return choices;
    }

    public void setChoices(List<AnswerChoice> choices) {
        this.choices = choices;
    }

    /**
     * Joda parses the text in the JVM default time zone, so the result is local midnight of that
     * day. A null or empty minDate gives 0, and text that does not match yyyy-MM-dd makes Joda
     * throw IllegalArgumentException.
     */
    public long getMinDateLong(){
        if(getMinDate() != null && !getMinDate().isEmpty()){
            return DateTimeFormat.forPattern(ObservationString.ANSWER_CONFIG_DATE).parseDateTime(getMinDate()).getMillis();
        }
        return 0;
    }

    /**
     * Works the same way as getMinDateLong, but for maxDate, and returns 0 when the bound is null
     * or empty.
     */
    public long getMaxDateLong(){
        if(getMaxDate() != null && !getMaxDate().isEmpty()){
            return DateTimeFormat.forPattern(ObservationString.ANSWER_CONFIG_DATE).parseDateTime(getMaxDate()).getMillis();
        }
        return 0;
    }

    @Override
    public String toString() {
        return "AnswerConfigDefinitionDate{" +
                "minDate='" + minDate + '\'' +
                ", maxDate='" + maxDate + '\'' +
                ", choices=" + choices +
                '}';
    }
}
