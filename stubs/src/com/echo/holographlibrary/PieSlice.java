// Stand-in for the HoloGraph pie chart: one slice, sized by its value relative to the others.
package com.echo.holographlibrary;

public class PieSlice {

    private float value;
    private int color;

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
