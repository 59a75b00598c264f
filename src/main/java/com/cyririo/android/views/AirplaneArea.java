package com.cyririo.android.views;

import java.util.ArrayList;
import java.util.List;

/**
 * A named set of parts of the airplane diagram; the view shows one area at a time.
 */
public class AirplaneArea {

    private String name;
    private final List<AirplanePart> parts = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<AirplanePart> getParts() {
        return parts;
    }
}
