// Stand-in for the Firebase Realtime Database client: the value read at one location, as
// Map / List / String / Boolean / Long / Double, or null when nothing is stored there.
package com.google.firebase.database;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class DataSnapshot {

    private final DatabaseReference ref;
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public Object getValue() {
        return value;
    }

    /** The value as the given class; a value of another shape is mapped through its JSON form. */
    public <T> T getValue(Class<T> valueType) {
        if (value == null || valueType.isInstance(value)) {
            return valueType.cast(value);
        }
        try {
            Gson gson = new Gson();
            return gson.fromJson(gson.toJsonTree(value), valueType);
        } catch (JsonParseException | IllegalStateException | NumberFormatException e) {
            throw new DatabaseException("Can't convert " + value + " at " + ref + " to " + valueType.getName());
        }
    }

    @Override
    public String toString() {
        return "DataSnapshot { ref = " + ref + ", value = " + value + " }";
    }
}
