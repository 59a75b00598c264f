package com.cyririo.android.views;

import java.util.ArrayList;
import java.util.List;

/**
 * The airplane drawn by AirplaneSimpleView: its tail number, the URL of its diagram image and the
 * areas of parts on it.
 */
public class AirplaneType {

    private int tailNumberId;
    private String diagramUrl;
    private final List<AirplaneArea> areas = new ArrayList<>();

    public int getTailNumberId() {
        return tailNumberId;
    }

    public void setTailNumberId(int tailNumberId) {
        this.tailNumberId = tailNumberId;
    }

    public String getDiagramUrl() {
        return diagramUrl;
    }

    public void setDiagramUrl(String diagramUrl) {
        this.diagramUrl = diagramUrl;
    }

    public List<AirplaneArea> getAreas() {
        return areas;
    }
}
