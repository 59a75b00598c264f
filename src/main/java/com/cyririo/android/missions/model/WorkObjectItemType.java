package com.cyririo.android.missions.model;

/**
 * One kind of airplane item location (seat row, galley, lavatory...), inferred from the item
 * locations that share its Type; dimensions 2 means the locations form a row/seat matrix.
 */
public class WorkObjectItemType {

    private final int id;
    private final String name;
    private final int dimensions;

    public WorkObjectItemType(int id, String name, int dimensions) {
        this.id = id;
        this.name = name;
        this.dimensions = dimensions;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getDimensions() {
        return dimensions;
    }

    /**
     * Same rule as AirplaneItemLocation.isOfMatrixLocationType.
     */
    public boolean isOfMatrixLocationType() {
        return dimensions == 2;
    }
}
