/*
 * Supplies a bar chart's data: values arranged as groups of items, primary and secondary labels
 * per item, and range steps with their values and labels.
 */
package com.cyririo.android.views.model.barchart;

public interface BarChartModel {
    int getItemGroupsCount();
    int getItemsInGroupCount(int group);
    int getItem(int group, int index);

    String[] getItemsPrimaryLabels();
    String getItemPrimaryLabel(int index);
    boolean isFixedItemPrimaryLabeling();

    String[] getItemsSecondaryLabels();
    String getItemSecondaryLabel(int index);
    boolean isFixedItemSecondaryLabeling();

    int getRangeStepsCount();
    float getRangeStepValue(int index);
    String getRangeStepLabel(float value);
}
