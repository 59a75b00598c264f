/*
 * Decodes a scanned boarding-pass string into a flat map of field values using the first
 * descriptor whose format and leg-count text match the scan. It then walks that descriptor's
 * section groups in order and cuts each section off the front of the remaining text. Every group
 * parses its required section, reads a hex budget from it, and fills optional sections until the
 * budget is used or data runs out. The parse state lives in instance fields shared across calls,
 * so calls on one instance must not overlap.
 */
package com.cyririo.android.barcode.boardingPass;

import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BoardingPassParser {
    private List<BoardingPassDescriptor> descriptors;
    /**
     * Once set, stops the current group's optional sections and every later group; it is reset
     * only at the start of Parse.
     */
    private boolean haltParsing;
    private Map<String,String> parseResult;
    /**
     * Shrinks from the front as sections are consumed; each section's offsets are relative to what
     * is left.
     */
    private String remainingScanData;
    /**
     * Characters taken by the current group's optional sections, reset per group and compared with
     * that group's budget.
     */
    private int currentVariableSectionParsedSize =0;

    public BoardingPassParser(List<BoardingPassDescriptor> descriptors) {
        this.descriptors = descriptors;
    }

    public Map<String,String> Parse(String scanData) throws ParseException {
        haltParsing =false;
        if (scanData ==null || scanData.isEmpty())
            throw new ParseException("Empty scanned data",0);

        BoardingPassDescriptor boardingPassDescriptor = null;
        for(BoardingPassDescriptor descr : descriptors)
        {
            // A scan shorter than these fields makes substring throw
            // StringIndexOutOfBoundsException.
            String format = scanData.substring(descr.getFormatField().getStartAt(),descr.getFormatField().getStartAt() + descr.getFormatField().getLength());
            String nol = scanData.substring(descr.getNumberOfLegsField().getStartAt(),descr.getNumberOfLegsField().getStartAt() + descr.getNumberOfLegsField().getLength());
            if (descr.getFormat().equals(format) && String.valueOf(descr.getNumberOfLegs()).equals(nol)) {
                boardingPassDescriptor = descr;
                break;
            }
        }//end for: boardingPassDescriptor loop

        if (boardingPassDescriptor == null)
        {//no suitable descriptor found for the scanned data
            // The message shows only the first character of the scan.
            throw new ParseException(String.format("Unrecognized format %s ",scanData.charAt(0)),0);
        }

        parseResult = new HashMap<String,String>();
        remainingScanData = scanData;
        // The two header fields are read from the full scan without consuming it. They are keyed
        // by their own names with no group prefix and skip integer zero stripping, and the first
        // group's required section still starts at index 0.
        parseResult.put(boardingPassDescriptor.getFormatField().getName(), parseFieldValue(boardingPassDescriptor.getFormatField(), remainingScanData));
        parseResult.put(boardingPassDescriptor.getNumberOfLegsField().getName(), parseFieldValue(boardingPassDescriptor.getNumberOfLegsField(), remainingScanData));

        //Parse data in each provided section group
        for(BoardingPassSectionGroup sectionGroup : boardingPassDescriptor.getSectionGroups()) {

            parseSectionGroup(sectionGroup);

            if (haltParsing)
                break;

        }//end sectionGroup loop

        return parseResult;
    }

    private void parseSectionGroup(BoardingPassSectionGroup sectionGroup) throws ParseException {

        //Parse required section
        String sectionData = parseSection(sectionGroup, sectionGroup.getRequiredSection(),0,true);

        //get variable field length
        String variableSizeData = parseFieldValue(sectionGroup.getVariableSizeField(), sectionData);
        // The variable-size field is hexadecimal and counts characters, so "1A" gives the optional
        // sections a budget of 26.
        int sizeVariableSectionData = Integer.parseInt(variableSizeData,16);

        //if OptionalSections exist
        if (sizeVariableSectionData > 0)
        {
            currentVariableSectionParsedSize = 0;
            //parse and cut parsed substring to analyze next
            for(BoardingPassSection section : sectionGroup.getOptionalSections()) {

                // Stop once the group's variable size has been consumed.
                if (currentVariableSectionParsedSize >= sizeVariableSectionData)
                    break;
                parseSection(sectionGroup, section,sizeVariableSectionData,false);
                if (haltParsing)
                    break;

            }//end optional sections loop
        }//end if: sizeVariableSectionData
    }

    /**
     * Chooses the section size in this order: a positive fixed size; else the hex value of a size
     * field at the front of the remaining data plus that field's length; else whatever is left of
     * the group budget. A size field of length 2 reading "0F" gives 15 + 2 = 17 characters.
     */
    private String parseSection(BoardingPassSectionGroup sectionGroup, BoardingPassSection section, int maxSectionSize, boolean isRequired) throws ParseException {
        String result = null;
        int currentSectionFixedSize = 0;
        if (section.getSectionFixedSize() > 0)
        {
            currentSectionFixedSize = section.getSectionFixedSize();
        }
        else if (section.getSizeField() != null)
        {
                //parse section size
                String sectionSize = parseFieldValue(section.getSizeField(),remainingScanData);
                // Only an optional section with no room for its size field halts here; nothing is
                // consumed and null is returned.
                if (sectionSize == null && !isRequired)
                {
                    haltParsing =true;
                    return null;
                }
                // The value stored for the size field is this total as a decimal string, not the
                // raw hex text.
                currentSectionFixedSize = Integer.parseInt(sectionSize, 16) + section.getSizeField().getLength();
                //include size field value if defined
                addValueToResult(sectionGroup,section.getSizeField(), String.valueOf(currentSectionFixedSize));
        }
        else
        {
            // For a required section maxSectionSize is 0, so this gives zero or less, and the
            // section consumes nothing and returns null.
            currentSectionFixedSize = maxSectionSize - currentVariableSectionParsedSize;
        }

        if (currentSectionFixedSize > 0) {

            // Too little data fails a required section with ParseException but halts an optional
            // one without consuming anything.
            if (currentSectionFixedSize > remainingScanData.length()) {
                if (isRequired)
                    throw new ParseException(String.format("Invalid input. Expected a section size of %d but found %d  on group/section:%s_%d"
                            , currentSectionFixedSize, remainingScanData.length(), sectionGroup.getName(), section.getIndex()), 0);
                else
                {
                    haltParsing =true;
                }
            }


            if (!haltParsing)
            {
                //retrieve substring for section
                result = remainingScanData.substring(0, currentSectionFixedSize);
                //remove parsed substring from remaining scan data
                remainingScanData = remainingScanData.substring(currentSectionFixedSize);

                // Only optional sections count against the group budget.
                if (!isRequired)
                    currentVariableSectionParsedSize +=currentSectionFixedSize ;

                //Read section fields
                for (BoardingPassField field : section.getFields()) {
                    // Field offsets are relative to this section's text. A null or empty value
                    // adds no key, so an absent key means the field was blank or out of range.
                    String fieldValue = parseFieldValue(field, result);
                    if (fieldValue != null && !fieldValue.isEmpty())
                    {
                        addValueToResult(sectionGroup,field,fieldValue);
                    }
                }//end field loop
            }//end if: !haltParsing
            //else perhaps the last variable section was optional and was missing hence no more data in the barcode

        }//end if: currentSectionFixedSize > 0
        return result;
    }

    /**
     * Keys join the group name with the field name, its first letter uppercased, so group "leg1"
     * and field "seat" give "leg1Seat". For type "integer", leading zeros are removed but one
     * digit is kept: "007" becomes "7" and "000" becomes "0".
     */
    private void addValueToResult(BoardingPassSectionGroup sectionGroup, BoardingPassField field, String fieldValue) {
        String value = fieldValue;
        if ("integer".equals(field.getType())) {
            value = fieldValue.replaceFirst("^0+(?!$)","");
        }
        parseResult.put(String.format("%s%s", sectionGroup.getName(), Character.toUpperCase(field.getName().charAt(0)) + field.getName().substring(1))
                , value);
    }

    /**
     * A length below 1 takes everything from startAt to the end; otherwise the field must fit
     * entirely or null is returned. With startAt 2 and length 3, "ABCDEF" gives "CDE" and "ABCD"
     * gives null; values are trimmed.
     */
    private String parseFieldValue(BoardingPassField field, String value) {
        String result = null;
        if (field.getLength() < 1)
            result = value.substring(field.getStartAt());
        else if (value.length() >= field.getStartAt() + field.getLength()) {
            result = value.substring(field.getStartAt(), field.getStartAt() + field.getLength());
        }

        return result == null? result: result.trim();
    }

}
