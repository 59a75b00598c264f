/*
 * Describes one named block of the scan: a required section parsed first, then optional sections
 * tried in list order. A hex size field read from the required section's text sets the optional
 * sections' character budget, and they stop when it is used up or data runs out.
 */
package com.cyririo.android.barcode.boardingPass;

import java.util.List;

public class BoardingPassSectionGroup {
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BoardingPassField getVariableSizeField() {
        return variableSizeField;
    }

    public void setVariableSizeField(BoardingPassField variableSizeField) {
        this.variableSizeField = variableSizeField;
    }

    public BoardingPassSection getRequiredSection() {
        return requiredSection;
    }

    public void setRequiredSection(BoardingPassSection requiredSection) {
        this.requiredSection = requiredSection;
    }

    public List<BoardingPassSection> getOptionalSections() {
        return optionalSections;
    }

    public void setOptionalSections(List<BoardingPassSection> optionalSections) {
        this.optionalSections = optionalSections;
    }

    /**
     * Prefixes every result key produced by this group's fields.
     */
    private String name;
    /**
     * Located within the required section's text, not the whole scan.
     */
    private BoardingPassField variableSizeField;
    private List<BoardingPassSection> optionalSections;
    private BoardingPassSection requiredSection;

}
