/*
 * Holds one barcode layout filled in by Gson: the expected format code and leg count, the fields
 * that locate them in the raw scan, and the ordered section groups that BoardingPassParser walks
 * once this descriptor is matched.
 */
package com.cyririo.android.barcode.boardingPass;

import java.util.List;

public class BoardingPassDescriptor {

    public String toString = "{ getFormat "+getFormat()+
            "  getFormatField "+ getFormatField() +" " +
            "getNumberOfLegs " +getNumberOfLegs() +" " +
            "getNumberOfLegsField:"+getNumberOfLegsField()+" " +
            "getSectionGroups "+getSectionGroups() +"" +
            "}";

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public int getNumberOfLegs() {
        return numberOfLegs;
    }

    public void setNumberOfLegs(int numberOfLegs) {
        this.numberOfLegs = numberOfLegs;
    }

    public BoardingPassField getFormatField() {
        return formatField;
    }

    public void setFormatField(BoardingPassField formatField) {
        this.formatField = formatField;
    }

    public BoardingPassField getNumberOfLegsField() {
        return numberOfLegsField;
    }

    public void setNumberOfLegsField(BoardingPassField numberOfLegsField) {
        this.numberOfLegsField = numberOfLegsField;
    }

    public List<BoardingPassSectionGroup> getSectionGroups() {
        return sectionGroups;
    }

    public void setSectionGroups(List<BoardingPassSectionGroup> sectionGroups) {
        this.sectionGroups = sectionGroups;
    }

    private String format;
    /**
     * Matched against the leg-count text as a decimal string, so 1 matches "1" but not "01".
     */
    private int numberOfLegs;
    /**
     * Start and length of the format code within the whole scan, read before any section is
     * consumed.
     */
    private BoardingPassField formatField;
    /**
     * Located in the whole scan the same way; its untrimmed text must equal numberOfLegs as a
     * string.
     */
    private BoardingPassField numberOfLegsField;
    /**
     * Parsed in list order, each group consuming its part of the scan from the front.
     */
    private List<BoardingPassSectionGroup> sectionGroups;
}
