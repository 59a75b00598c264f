/*
 * Turns a JSON value into a Joda DateTime for Gson: the element is read as a string, parsed by
 * JsonDateHelper.parseDate, and that result goes to the DateTime constructor.
 */
package com.cyririo.android.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.cyririo.android.util.JsonDateHelper;

import java.lang.reflect.Type;

import org.joda.time.DateTime;

public class DateTimeFromJsonNETDeserializer implements JsonDeserializer<DateTime> {

    @Override
    public DateTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return new DateTime(JsonDateHelper.parseDate(json.getAsString()));
    }
}
