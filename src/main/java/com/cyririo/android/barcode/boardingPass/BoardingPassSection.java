/*
 * Describes one section of a group. Its size comes from a positive fixed size or else from a hex
 * size field at its start, and its fields are located by offsets within the section's own text.
 */
package com.cyririo.android.barcode.boardingPass;

import java.util.List;

public class BoardingPassSection {
    public BoardingPassField getSizeField() {
        return sizeField;
    }

    public void setSizeField(BoardingPassField sizeField) {
        this.sizeField = sizeField;
    }

    public List<BoardingPassField> getFields() {
        return fields;
    }

    public void setFields(List<BoardingPassField> fields) {
        this.fields = fields;
    }

    public int getSectionFixedSize() {
        return sectionFixedSize;
    }

    public void setSectionFixedSize(int sectionFixedSize) {
        this.sectionFixedSize = sectionFixedSize;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Used only to name the section in ParseException messages.
     */
    private int index;
    /**
     * Read only when sectionFixedSize is not positive; its hex value excludes the field's own
     * length.
     */
    private BoardingPassField sizeField;
    private List<BoardingPassField> fields;
    private int sectionFixedSize;
}
