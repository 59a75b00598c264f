package com.cyririo.android.util;

/**
 * A named value of any JSON type, such as an entry of a news post's data definition. Gson writes
 * it as {"key": ..., "value": ...}.
 */
public class KeyValueAsObjectDTO {

    private String key;
    private Object value;

    public KeyValueAsObjectDTO(String key, Object value) {
        this.key = key;
        this.value = value;
    }
}
