package com.cyririo.android.barcode.boardingPass;

/**
 * One field of a boarding-pass barcode: its name, where it starts and how many characters it
 * takes (less than 1: to the end), and its type ("integer" values are read as numbers). Filled by
 * Gson from JSON keys named like the fields.
 */
public class BoardingPassField {
    private String name;
    private int startAt;
    private int length;
    private String type;

    public String getName() {
        return name;
    }

    public int getStartAt() {
        return startAt;
    }

    public int getLength() {
        return length;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return "BoardingPassField{name='" + name + "', startAt=" + startAt + ", length=" + length + ", type='" + type + "'}";
    }
}
