package com.cyririo.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.cyririo.android.views.model.barchart.BarChartModel;
import com.cyririo.android.views.model.barchart.BarChartStyle;

/**
 * This is the main class that represents the chart. A chart is a view that
 * displays data in a graphical human readable view. Just like other views it
 * can either be instantiated from a layout definition File or directly from
 * Java code.<br />
 * <br />
 * In order to display chart information such as what data should be displayed
 * <b>you must associate a {@link BarChartModel} instance to the view</b>. The
 * model indicates all the data and the structure of that data to display within
 * the chart view. For more details, check the {@link BarChartModel}.<br />
 * <br />
 * How each element is drawn (labels, axis, items) is defined by a
 * {@link BarChartStyle}.<br />
 * <br />
 * The class is in charge of computing the required space to be able to draw
 * those components. <b>Once all is computed, it will only issue draw()
 * commands</b>.
 * 
 * @see BarChartModel
 * @see BarChartStyle
 * 
 */
public class BarChart extends View {
    /**
     * Step numbers passed to the listener start at 1.
     */
    public interface AnimationListener {

        /**
         * Will be issued before each animation step is drawn.
         */
        public void onAnimationStepStarted(int step);

        /**
         * Will be issued after drawing has taken place.
         */
        public void onAnimationStepFinished(int step);
    }

    // Helper class that will store all the information required to compute
    // proper drawing.
    private final class MeasureSpec {
        // Maximus amount of width required to draw the labels of all range
        // axis.
        int maxRangeLabelWidth;
        // Height required to draw the tallest range label.
        int maxRangeLabelHeight;
        // Amount of pixels required between each range label.
        int rangeLabelsVerticalSpacing;
        // The bounds of each the label for all range axis. Valid indexes go
        // [0,rangeLabels.length-1].
        Rect[] rangeLabelsBounds;
        // The bounds required to hold all range labels, including padding.
        Rect rangeLabelsAreaRect;
        // The bounds where the range labels are drawn, that is the
        // rangeLabelsAreaRect without its padding.
        Rect rangeLabelsDrawableAreaRect;
        // Height required to draw the tallest item primary label.
        int maxItemPrimaryLabelHeight;
        // The bounds of each item primary label. Valid indexes go
        // [0,itemPrimaryLabels.length-1].
        Rect[] itemPrimaryLabelsBounds;
        // The bounds required to hold all item primary labels, including
        // padding.
        Rect itemPrimaryLabelsAreaRect;
        // The bounds where the primary labels are drawn, that is the
        // itemPrimaryLabelsAreaRect without its padding.
        Rect itemPrimaryLabelsDrawableAreaRect;
        // Height required to draw the tallest item secondary label.
        int maxItemSecondaryLabelHeight;
        // The bounds of each item secondary label. Valid indexes go
        // [0,itemSecondaryLables.length-1].
        Rect[] itemSecondaryLabelsBounds;
        // The bounds required to hold all item secondary labels, including
        // padding.
        Rect itemSecondaryLabelsAreaRect;
        // The bounds where the secondary labels are drawn, that is the
        // itemSecondaryLabelsAreaRect without its padding.
        Rect itemSecondaryLabelsDrawableAreaRect;

        // The bounds of the whole graph area, including padding.
        Rect graphAreaRect;
        // The bounds where the graph is actually drawn, that is the
        // graphAreaRect without its padding.
        Rect graphDrawableAreaRect;
        // By style and range stopping there might be several axis.
        int rangeAxisCount;
        // The amount of space that exists between each of the range axis.
        float rangeAxisSpacing;
        // The maximum size in graph pixels each drawable item will use. This is
        // the final size to consider even if some of the item is invisible for
        // some reason.
        float maxItemSize;
        // The maximum size in graph pixels each item label for the primary axis
        // will use. This is the final size to consider even if some of the item
        // is invisible for some reason.
        float maxItemPrimaryLabelsWidth;
        // The maximum size in graph pixels each item label for the secondary
        // axis will use. This is the final size to consider even if some of the
        // item is invisible for some reason.
        float maxItemSecondaryLabelsWidth;
        // The bounds where each drawable item should be drawn, indexed by each
        // item group.
        Rect[][] itemBounds;

        /**
         * Everything is computed once, up front, and onDraw only reads the results.
         */
        public MeasureSpec(Rect bounds) {
            measure(bounds);
        }

        /**
         * This reads the arrays filled by refresh() and the current style, so a model and a style
         * must both be set first.
         */
        private final void measure(Rect bounds) {
            rangeLabelsBounds = new Rect[mRangeLabels.length];
            maxRangeLabelWidth = 0;
            maxRangeLabelHeight = 0;
            int rangeLabelsTotalHeight = 0;
            for (int i = 0; i < mRangeLabels.length; ++i) {
                final String label = mRangeLabels[i];
                final Rect labelBounds = new Rect(0, 0, 0, 0);
                // A null or empty label keeps zero-size bounds but still takes its index, so the
                // entries stay aligned with mRangeLabels.
                if (label != null && label.length() > 0) {
                    mStyle.getRangeLabelsPaint().getTextBounds(label, 0, label.length(), labelBounds);
                    maxRangeLabelWidth = maxRangeLabelWidth < labelBounds
                            .width() ? labelBounds.width() : maxRangeLabelWidth;
                    maxRangeLabelHeight = maxRangeLabelHeight < labelBounds
                            .height() ? labelBounds.height() : maxRangeLabelHeight;
                    rangeLabelsTotalHeight += labelBounds.height();
                }
                rangeLabelsBounds[i] = labelBounds;
            }

            itemPrimaryLabelsBounds = new Rect[mItemsPrimaryLabels.length];
            maxItemPrimaryLabelHeight = 0;
            for (int i = 0; i < mItemsPrimaryLabels.length; ++i) {
                final String label = mItemsPrimaryLabels[i];
                final Rect labelBounds = new Rect(0, 0, 0, 0);
                if (label != null && label.length() > 0) {
                    mStyle.getItemPrimaryLabelsPaint().getTextBounds(label, 0, label.length(), labelBounds);
                    maxItemPrimaryLabelHeight = maxItemPrimaryLabelHeight < labelBounds
                            .height() ? labelBounds.height() : maxItemPrimaryLabelHeight;
                }
                itemPrimaryLabelsBounds[i] = labelBounds;
            }

            itemSecondaryLabelsBounds = new Rect[mItemsSecondaryLabels.length];
            maxItemSecondaryLabelHeight = 0;
            for (int i = 0; i < mItemsSecondaryLabels.length; ++i) {
                final String label = mItemsSecondaryLabels[i];
                final Rect labelBounds = new Rect(0, 0, 0, 0);
                if (label != null && label.length() > 0) {
                    mStyle.getItemSecondaryLabelsPaint().getTextBounds(label, 0, label.length(), labelBounds);
                    maxItemSecondaryLabelHeight = maxItemSecondaryLabelHeight < labelBounds
                            .height() ? labelBounds.height() : maxItemSecondaryLabelHeight;
                }
                itemSecondaryLabelsBounds[i] = labelBounds;
            }

            final Rect rangeLabelsAreaPadding = mStyle.getRangeLabelsAreaPadding();
            final Rect itemPrimaryLabelsAreaPadding = mStyle.getItemPrimaryLabelsAreaPadding();
            final Rect itemSecondaryLabelsAreaPadding = mStyle.getItemSecondaryLabelsAreaPadding();

            // This area spans from the top of the bounds down to just above both item label
            // strips. Its width is the padding plus the widest range label.
            rangeLabelsAreaRect = new Rect(bounds.left, bounds.top, bounds.left + rangeLabelsAreaPadding.left
                    + maxRangeLabelWidth + rangeLabelsAreaPadding.right, bounds.bottom
                    - (itemSecondaryLabelsAreaPadding.bottom + maxItemSecondaryLabelHeight + itemSecondaryLabelsAreaPadding.top)
                    - (itemPrimaryLabelsAreaPadding.bottom + maxItemPrimaryLabelHeight + itemPrimaryLabelsAreaPadding.top));
            rangeLabelsDrawableAreaRect = new Rect(rangeLabelsAreaRect.left + rangeLabelsAreaPadding.left,
                    rangeLabelsAreaRect.top + rangeLabelsAreaPadding.top, rangeLabelsAreaRect.right
                            - rangeLabelsAreaPadding.right, rangeLabelsAreaRect.bottom
                            - rangeLabelsAreaPadding.bottom);

            // The secondary labels strip sits at the very bottom, to the right of the range labels
            // area.
            itemSecondaryLabelsAreaRect = new Rect(rangeLabelsAreaRect.right, bounds.bottom
                    - (itemSecondaryLabelsAreaPadding.bottom + maxItemSecondaryLabelHeight + itemSecondaryLabelsAreaPadding.top), bounds.right, bounds.bottom);
            itemSecondaryLabelsDrawableAreaRect = new Rect(itemSecondaryLabelsAreaRect.left
                    + itemSecondaryLabelsAreaPadding.left, itemSecondaryLabelsAreaRect.top
                    + itemSecondaryLabelsAreaPadding.top, itemSecondaryLabelsAreaRect.right
                    - itemSecondaryLabelsAreaPadding.right, itemSecondaryLabelsAreaRect.bottom
                    - itemSecondaryLabelsAreaPadding.bottom);

            // The primary labels strip is stacked directly on top of the secondary strip.
            itemPrimaryLabelsAreaRect = new Rect(itemSecondaryLabelsAreaRect.left, itemSecondaryLabelsAreaRect.top
                    - (itemPrimaryLabelsAreaPadding.bottom + maxItemPrimaryLabelHeight + itemPrimaryLabelsAreaPadding.top), itemSecondaryLabelsAreaRect.right,
                    itemSecondaryLabelsAreaRect.top);
            itemPrimaryLabelsDrawableAreaRect = new Rect(itemPrimaryLabelsAreaRect.left
                    + itemPrimaryLabelsAreaPadding.left, itemPrimaryLabelsAreaRect.top
                    + itemPrimaryLabelsAreaPadding.top, itemPrimaryLabelsAreaRect.right
                    - itemPrimaryLabelsAreaPadding.right, itemPrimaryLabelsAreaRect.bottom
                    - itemPrimaryLabelsAreaPadding.bottom);

            // The coordinate given to drawText is the baseline of the text, so
            // the graph is shifted up depending on how the range axis are
            // aligned to their labels.
            int fixedRangeLabeling = 0;
            // A BOTTOM or any other alignment leaves the graph unshifted.
            switch (mStyle.getRangeAxisAlign()) {
                case CENTER:
                    fixedRangeLabeling = maxRangeLabelHeight / 2;
                    break;
                case TOP:
                    fixedRangeLabeling = maxRangeLabelHeight;
                    break;
                default:
                    break;
            }
            // The graph top is moved down by the height of the last, topmost, range label, and
            // both edges are shifted by the alignment offset. This needs at least one range label.
            graphAreaRect = new Rect(rangeLabelsAreaRect.right, rangeLabelsAreaRect.top
                    + rangeLabelsBounds[rangeLabelsBounds.length-1].height() - fixedRangeLabeling, itemPrimaryLabelsAreaRect.right,
                    itemPrimaryLabelsAreaRect.top - fixedRangeLabeling);
            // The horizontal padding comes from the primary labels area and the vertical padding
            // from the range labels area, so the grid lines up with both label strips.
            graphDrawableAreaRect = new Rect(graphAreaRect.left + itemPrimaryLabelsAreaPadding.left,
                    graphAreaRect.top + rangeLabelsAreaPadding.top, graphAreaRect.right
                            - itemPrimaryLabelsAreaPadding.right, graphAreaRect.bottom
                            - rangeLabelsAreaPadding.bottom);

            rangeAxisCount = ((mRangeLabels.length - 1) * (mStyle.getSubRangeAxisCount() + 1)) + 1;
            // The lines split the graph height into rangeAxisCount - 1 equal gaps. For example, a
            // 400px tall graph with 9 axes gives 400 / 8 = 50px between lines.
            rangeAxisSpacing = (float) graphDrawableAreaRect.height() / (float) (rangeAxisCount - 1);
            // The height left over after all label heights is shared equally among the gaps
            // between labels. For example, a 300px area holding 5 labels of 20px each gives (300 -
            // 100) / 4 = 50px. This is integer division.
            rangeLabelsVerticalSpacing = mRangeLabels.length > 1 ? (rangeLabelsDrawableAreaRect.height() - rangeLabelsTotalHeight)
                    / (mRangeLabels.length - 1) : 0;

            // Every item of every group gets an equal slot. For example, a 600px wide graph with
            // 12 items in total gives 50px slots.
            maxItemSize = (float) graphDrawableAreaRect.width() / (float) mItemsCount;

            // With fixed labeling there is one label per item slot. Otherwise the width is shared
            // equally among however many labels the model returned.
            maxItemPrimaryLabelsWidth = mModel.isFixedItemPrimaryLabeling() ? maxItemSize : (float) graphDrawableAreaRect
                    .width() / (float) mItemsPrimaryLabels.length;

            maxItemSecondaryLabelsWidth = mModel.isFixedItemSecondaryLabeling() ? maxItemSize : (float) graphDrawableAreaRect
                    .width() / (float) mItemsSecondaryLabels.length;

            float rangeWidth = mMaxRangeValue - mMinRangeValue;
            float itemWidth = mStyle.getItemSize(maxItemSize);
            // The bar is centred in its slot. For example, a 50px slot holding a 30px bar starts
            // 10px into the slot.
            float itemLeft = graphDrawableAreaRect.left + (maxItemSize - itemWidth) / 2.0f;
            itemBounds = new Rect[mItems.length][];
            for (int i = 0; i < mItems.length; ++i) {
                itemBounds[i] = new Rect[mItems[i].length];
                for (int j = 0; j < mItems[i].length; ++j) {
                    // The axis count includes the sub axes drawn between labels. For example, 5
                    // range labels with 1 sub axis give (4 * 2) + 1 = 9 horizontal lines, the base
                    // line included.
                    float itemHeight = !((mItems[i][j] - mMinRangeValue) < 0) ? ((mItems[i][j] - mMinRangeValue)
                            * graphDrawableAreaRect.height() / rangeWidth)
                            : 0;
                    itemBounds[i][j] = new Rect(Math.round(itemLeft), graphDrawableAreaRect.bottom
                            - Math.round(itemHeight), Math.round(itemLeft + itemWidth),
                            graphDrawableAreaRect.bottom);
                    // itemLeft is never reset between groups, so all groups share one row of equal
                    // slots in flat order with no gap between groups.
                    itemLeft += maxItemSize;
                }
            }
        }
    }

    private BarChartModel mModel;
    private BarChartStyle mStyle;
    private String mRangeLabels[];
    private float mRangeValues[];
    private float mMinRangeValue;
    private float mMaxRangeValue;
    private int mItemsCount;
    private float mItems[][];
    private String mItemsPrimaryLabels[];
    private String mItemsSecondaryLabels[];
    private boolean mIsFixedItemLabeling;
    private MeasureSpec mMeasureSpec;
    private AnimationListener mAnimationListener;
    private int mAnimationStepsCount;
    private int mAnimationRemainingSteps;
    private float mAnimationScaleFactor;
    private float mAnimationScale = 1.0f;
    private long mAnimationStepsDelay;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The measure depends on the view size, so it is cleared here and rebuilt on the next
        // draw.
        mMeasureSpec = null;
    }

    /**
     * Allows to set what needs to be displayed within our view. Everything must
     * be set section by section as indicated within the model definition. Once
     * the model is loaded you can check {@link #notifyDatasetChanged()} to
     * understand how event issuing affects bar charts.
     * 
     * @param model
     * @see {@link #notifyDatasetChanged()}
     */
    public void setModel(BarChartModel model) {
        mModel = model;
        notifyDatasetChanged();
    }

    /**
     * Allows to retrieve the current set model.
     * 
     * @return Returns the model tied to the chart.
     */
    public BarChartModel getModel() {
        return mModel;
    }

    /**
     * Allows to set a style that changes how items, graph, labels, etc, are
     * drawn along the screen.
     * 
     * @param style
     */
    public void setStyle(BarChartStyle style) {
        mStyle = style;
        mMeasureSpec = null;
        // Force a redraw with the new style.
        postInvalidate();
    }
    
    /**
     * @return Returns the style tied to the chart.
     */
    public BarChartStyle getStyle() {
        return mStyle;
    }

    /**
     * Issue this method every time you have updated your {@link BarChartModel}
     * contents, whether is on data or which elements are being displayed (label
     * enabling, disabling, disable a group, etc, etc). The view reloads all of
     * its data from the model when this is called.
     * 
     * @see BarChartModel
     */
    public void notifyDatasetChanged() {
        refresh();
        postInvalidate();
    }

    /**
     * Each drawn step adds 1/steps to the scale, starting from 0. For example, with 4 steps the
     * frames use 0, 0.25, 0.5 and 0.75, and the scale is then set to 1.0. Steps are numbered 1 to
     * 4 for the listener.
     */
    public final void animate(AnimationListener listener, int steps, long delay) {
        // The animation state is kept in fields, so only one animation runs at
        // a time; a new call replaces the running one.
        mAnimationListener = listener;
        mAnimationStepsCount = steps;
        mAnimationRemainingSteps = mAnimationStepsCount;
        mAnimationScaleFactor = 1.0f / (float) mAnimationStepsCount;
        mAnimationScale = 0.0f;
        mAnimationStepsDelay = delay;
        postInvalidate();
    }

    /**
     * This requires a model to be set. It replaces all cached data and clears the measure.
     */
    private final void refresh() {
        mMeasureSpec = null;
        // The minimum and maximum come only from the range step values, never from item values.
        mMinRangeValue = Float.MAX_VALUE;
        mMaxRangeValue = -Float.MAX_VALUE;
        // Get the range info.
        mRangeValues = new float[mModel.getRangeStepsCount()];
        mRangeLabels = new String[mRangeValues.length];
        for (int i = 0; i < mRangeValues.length; ++i) {
            float rangeValue = mModel.getRangeStepValue(i);
            mRangeValues[i] = rangeValue;
            mMinRangeValue = rangeValue < mMinRangeValue ? rangeValue : mMinRangeValue;
            mMaxRangeValue = rangeValue > mMaxRangeValue ? rangeValue : mMaxRangeValue;
            mRangeLabels[i] = mModel.getRangeStepLabel(rangeValue);
        }

        // Get the item info. This: item[group][row]
        mItemsCount = 0;
        // The items are indexed as [group][index within group].
        mItems = new float[mModel.getItemGroupsCount()][];
        for (int i = 0; i < mItems.length; ++i) {
            mItems[i] = new float[mModel.getItemsInGroupCount(i)];
            for (int j = 0; j < mItems[i].length; ++j) {
                mItems[i][j] = mModel.getItem(i, j);
            }
            // The total across all groups sets the number of horizontal slots in the measure.
            mItemsCount += mItems[i].length;
        }

        // Each label array follows its own fixed labeling flag. In fixed mode each
        // label is fetched by flat item index across all groups.
        mIsFixedItemLabeling = mModel.isFixedItemPrimaryLabeling();
        if (mIsFixedItemLabeling) {
            mItemsPrimaryLabels = new String[mItemsCount];
            for (int i = 0; i < mItemsCount; ++i) {
                mItemsPrimaryLabels[i] = mModel.getItemPrimaryLabel(i);
            }
        } else {
            mItemsPrimaryLabels = mModel.getItemsPrimaryLabels();
        }
        if (mModel.isFixedItemSecondaryLabeling()) {
            mItemsSecondaryLabels = new String[mItemsCount];
            for (int i = 0; i < mItemsCount; ++i) {
                mItemsSecondaryLabels[i] = mModel.getItemSecondaryLabel(i);
            }
        } else {
            mItemsSecondaryLabels = mModel.getItemsSecondaryLabels();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        onDrawStarted(canvas);
        super.onDraw(canvas);
        // Measuring is only done when the measure spec has been invalidated.
        final Rect bounds = new Rect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight()
                - getPaddingBottom());
        // The measure is rebuilt only after a size, style or model change has cleared it.
        if (mMeasureSpec == null) {
            mMeasureSpec = new MeasureSpec(bounds);
        }
        // Draw inter-axis range labels.
        int y = mMeasureSpec.rangeLabelsDrawableAreaRect.bottom;
        int x = 0;
        // drawText anchors x according to the paint's alignment, so the anchor is picked to match
        // it.
        switch (mStyle.getRangeLabelsPaint().getTextAlign()) {
            case LEFT:
                x = mMeasureSpec.rangeLabelsDrawableAreaRect.left;
                break;
            case CENTER:
                x = mMeasureSpec.rangeLabelsDrawableAreaRect.centerX();
                break;
            case RIGHT:
                x = mMeasureSpec.rangeLabelsDrawableAreaRect.right;
                break;
        }
        for (int i = 0; i < mRangeLabels.length; ++i) {
            if (mRangeLabels[i] != null) {
                // Each label is drawn on a single line, from the bottom of the
                // range labels area upwards.
                canvas.drawText(mRangeLabels[i], x, y, mStyle.getRangeLabelsPaint());
            }
            // y moves up even for a null label, so the later labels keep their positions.
            y -= (mMeasureSpec.rangeLabelsBounds[i].height() + mMeasureSpec.rangeLabelsVerticalSpacing);
        }

        // Draw item primary labels.
        float cx = 0;
        switch (mStyle.getItemPrimaryLabelsPaint().getTextAlign()) {
            case LEFT:
                cx = mMeasureSpec.itemPrimaryLabelsDrawableAreaRect.left;
                break;
            case CENTER:
                // This is the centre of the first label slot. Each later label moves one slot
                // width to the right.
                cx = mMeasureSpec.itemPrimaryLabelsDrawableAreaRect.left + mMeasureSpec.maxItemPrimaryLabelsWidth / 2.0f;
                break;
            case RIGHT:
                cx = mMeasureSpec.itemPrimaryLabelsDrawableAreaRect.left + mMeasureSpec.maxItemPrimaryLabelsWidth;
                break;
        }
        for (int i = 0; i < mItemsPrimaryLabels.length; ++i) {
            if (mItemsPrimaryLabels[i] != null) {
                canvas.drawText(mItemsPrimaryLabels[i], cx, mMeasureSpec.itemPrimaryLabelsDrawableAreaRect.bottom,
                        mStyle.getItemPrimaryLabelsPaint());
            }
            cx += mMeasureSpec.maxItemPrimaryLabelsWidth;
        }

        // Draw item secondary labels.
        cx = 0;
        switch (mStyle.getItemSecondaryLabelsPaint().getTextAlign()) {
            case LEFT:
                cx = mMeasureSpec.itemSecondaryLabelsDrawableAreaRect.left;
                break;
            case CENTER:
                cx = mMeasureSpec.itemSecondaryLabelsDrawableAreaRect.left + mMeasureSpec.maxItemSecondaryLabelsWidth / 2.0f;
                break;
            case RIGHT:
                cx = mMeasureSpec.itemSecondaryLabelsDrawableAreaRect.left + mMeasureSpec.maxItemSecondaryLabelsWidth;
                break;
        }
        for (int i = 0; i < mItemsSecondaryLabels.length; ++i) {
            if (mItemsSecondaryLabels[i] != null) {
                canvas.drawText(mItemsSecondaryLabels[i], cx, mMeasureSpec.itemSecondaryLabelsDrawableAreaRect.bottom,
                        mStyle.getItemSecondaryLabelsPaint());
            }
            cx += mMeasureSpec.maxItemSecondaryLabelsWidth;
        }

        // Draw range axis.
        // Start at one because the base axis is drawn separately with its own
        // paint.
        for (int i = 1; i < mMeasureSpec.rangeAxisCount; ++i) {
            // For example, with a 50px spacing, line 3 sits 150px above the graph bottom.
            y = mMeasureSpec.graphDrawableAreaRect.bottom - Math.round(i * mMeasureSpec.rangeAxisSpacing);
            canvas.drawLine(mMeasureSpec.graphDrawableAreaRect.left, y, mMeasureSpec.graphDrawableAreaRect.right, y, mStyle.getGraphRangeAxisPaint());
        }

        // Draw the vertical base axis.
        canvas.drawLine(mMeasureSpec.graphDrawableAreaRect.left, mMeasureSpec.graphDrawableAreaRect.bottom,
                mMeasureSpec.graphDrawableAreaRect.left, mMeasureSpec.graphDrawableAreaRect.top, mStyle.getGraphBaseAxisPaint());

        // Draw base line.
        canvas.drawLine(mMeasureSpec.graphDrawableAreaRect.left, mMeasureSpec.graphDrawableAreaRect.bottom,
                mMeasureSpec.graphDrawableAreaRect.right, mMeasureSpec.graphDrawableAreaRect.bottom, mStyle.getGraphBaseAxisPaint());

        // Draw items.
        final Rect highResolutionRectRegion = new Rect(mMeasureSpec.graphDrawableAreaRect.left,
                mMeasureSpec.graphDrawableAreaRect.top, mMeasureSpec.graphDrawableAreaRect.left,
                mMeasureSpec.graphDrawableAreaRect.bottom);
        final Paint gradientFillPaint = mStyle.getItemFillPaint(highResolutionRectRegion);
        final Paint gradientStrokePaint = mStyle.getItemStrokePaint(highResolutionRectRegion);
        final Rect itemBounds = new Rect();
        for (int i = 0; i < mItems.length; ++i) {
            for (int j = 0; j < mItems[i].length; ++j) {
                itemBounds.set(mMeasureSpec.itemBounds[i][j]);
                int height = itemBounds.height();
                // Bars grow upward from the base line by the animation scale. For example, a 200px
                // bar at scale 0.25 is drawn 50px tall.
                itemBounds.top = itemBounds.bottom - Math.round((float) height * mAnimationScale);
                canvas.drawRect(itemBounds, gradientFillPaint);
                canvas.drawRect(itemBounds, gradientStrokePaint);
            }
        }

        onDrawFinished(canvas);
    }

    // Allow overriding canvas thus providing a transparent way to alter the
    // canvas being used which can be nice specially if drawn items are clipped.
    protected void onDrawStarted(Canvas canvas) {
        if (mAnimationListener != null)
            mAnimationListener.onAnimationStepStarted((mAnimationStepsCount - mAnimationRemainingSteps) + 1);
    }

    protected void onDrawFinished(Canvas canvas) {
        if (mAnimationListener != null)
            mAnimationListener.onAnimationStepFinished((mAnimationStepsCount - mAnimationRemainingSteps) + 1);
        // Another delayed frame is scheduled only while more than one step remains; after the last
        // step a single redraw at full scale is posted.
        if (mAnimationRemainingSteps > 1) {
            mAnimationScale += mAnimationScaleFactor;
            --mAnimationRemainingSteps;
            postInvalidateDelayed(mAnimationStepsDelay);
        } else {
            // After the last step the listener is dropped, so later redraws issue no callbacks.
            mAnimationListener = null;
            mAnimationStepsCount = mAnimationRemainingSteps = 0;
            mAnimationScaleFactor = 0.0f;
            if (mAnimationScale != 1.0f) {
                postInvalidate();
            }
            mAnimationScale = 1.0f;
            mAnimationStepsDelay = 0;
        }
    }

    /**
     * This outlines every computed area, with and without padding, using a 1px white stroke.
     */
    private final void drawHighlightableBoundaries(Canvas canvas, MeasureSpec measure) {
        Paint p = new Paint();
        p.setColor(0xFFFFFFFF);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1.0f);
        canvas.drawRect(measure.rangeLabelsAreaRect, p);
        canvas.drawRect(measure.rangeLabelsDrawableAreaRect, p);
        canvas.drawRect(measure.itemPrimaryLabelsAreaRect, p);
        canvas.drawRect(measure.itemPrimaryLabelsDrawableAreaRect, p);
        canvas.drawRect(measure.itemSecondaryLabelsAreaRect, p);
        canvas.drawRect(measure.itemSecondaryLabelsDrawableAreaRect, p);
        canvas.drawRect(measure.graphAreaRect, p);
        canvas.drawRect(measure.graphDrawableAreaRect, p);
    }
}
