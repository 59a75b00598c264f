/*
 * Builds descriptor lists with Gson in one of two ways. A file holding one descriptor object is
 * wrapped in a one-element list, and a string holding a JSON array of descriptors becomes a list
 * of them.
 */
package com.cyririo.android.barcode.boardingPass;

import com.google.gson.Gson;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BoardingPassDescriptorLoader {
    public static final List<BoardingPassDescriptor> loadBoardingPassDescriptors(String filePath) throws FileNotFoundException {
        Gson gson = new Gson();
        // FileReader decodes with the platform default charset.
        FileReader reader = new FileReader(filePath);
        BoardingPassDescriptor boardingPassDescriptor;
        try {
            boardingPassDescriptor =  gson.fromJson(reader, BoardingPassDescriptor.class);
        } finally {
            try {
                // The reader is closed even when Gson throws, and a failure to close is ignored.
                reader.close();
            } catch (IOException ignored) {
            }
        }
        List<BoardingPassDescriptor> boardingPassDescriptorList = new ArrayList<BoardingPassDescriptor>();
        boardingPassDescriptorList.add(boardingPassDescriptor);
        return boardingPassDescriptorList;
    }

    public static final List<BoardingPassDescriptor> loadBoardingPassDescriptorsFromString(String str) {
        Gson gson = new Gson();
        BoardingPassDescriptor[] boardingPassDescriptors = gson.fromJson(str, BoardingPassDescriptor[].class);
        // Arrays.asList returns a fixed-size list backed by the array, so adding or removing
        // throws UnsupportedOperationException.
        List<BoardingPassDescriptor> boardingPassDescriptorList = Arrays.asList(boardingPassDescriptors);
        return boardingPassDescriptorList;
    }
}
