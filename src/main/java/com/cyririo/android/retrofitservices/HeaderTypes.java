package com.cyririo.android.retrofitservices;

import com.cyririo.android.server.ServiceRequestCreator;

/**
 * Fixed headers a Retrofit client can add to every request (RestManager.createRetrofitService).
 */
public enum HeaderTypes {
    ACCEPT_HEADER("Accept", "application/json"),
    CONTENT_TYPE("Content-type", "application/json"),
    /** Background calls that must not extend the user's session. */
    UPDATE_SESSION_HEADER_FALSE(ServiceRequestCreator.UPDATE_SESSION_HEADER, "false");

    private final String name;
    private final String value;

    HeaderTypes(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
