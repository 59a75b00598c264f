package com.cyririo.android.views.model.barchart;

import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Supplies the paints and paddings for drawing a bar chart. Fill and stroke paints receive the
 * item's area, so a paint can depend on the bar's size and position.
 */
public interface BarChartStyle {
    // primary paint to fill item, form is specified by withdrawn item area
    Paint getItemFillPaint(Rect itemArea);
    // primary paint to stroke item, form is specified by withdrawn item area
    Paint getItemStrokePaint(Rect itemArea);
    // item label paint
    Paint getItemPrimaryLabelsPaint();
    // item label area padding
    Rect getItemPrimaryLabelsAreaPadding();

    // item label paint
    Paint getItemSecondaryLabelsPaint();
    // item label area padding
    Rect getItemSecondaryLabelsAreaPadding();

    Paint getGraphBaseAxisPaint();

    Paint getGraphRangeAxisPaint();
    int getSubRangeAxisCount();

    Paint getRangeLabelsPaint();
    Rect getRangeLabelsAreaPadding();

    float getItemSize(float itemWidth);

    enum RangeAxisAlign {
        TOP,
        CENTER,
        BOTTOM
    }

    RangeAxisAlign getRangeAxisAlign();
}
