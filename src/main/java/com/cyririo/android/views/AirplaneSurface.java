/*
 * Draws an airplane image scaled to the view's width and lays a filled rectangle over each part,
 * coloured by the part's state, with flag bitmaps above the start and finish parts. onMeasure sets
 * one scale matrix from image pixels to view pixels. onDraw uses that matrix to place rectangles,
 * and the hit tests use it to map taps onto parts. Touch events go through a gesture detector:
 * onDown highlights the part under the finger, and later gesture callbacks clear that highlight
 * and forward taps or long presses to the listeners. setParts must be called before parts are
 * drawn or hit.
 */
package com.cyririo.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.cyririo.android.R;

import java.util.List;

public class AirplaneSurface extends AppCompatImageView implements GestureDetector.OnGestureListener{
    /**
     * Sentinel for pressedPartId when no part is highlighted; every gesture callback after onDown
     * resets the id to it.
     */
    public static final int NO_PRESSED_PART = -1;

    private List<AirplanePart> parts;

    private AirplanePartClickedListener partClickedListener;
    private AirplanePartLongClickListener partLongClickListener;

    private final GestureDetectorCompat detector;
    private int pressedPartId = NO_PRESSED_PART;
    /**
     * Gates only the pressed colours in onDraw; hit testing and the listener callbacks run
     * whatever its value.
     */
    private boolean pressEnabled = false;

    private final Paint pressedPaint;
    private Paint bluePaint;
    private final Paint pressedBluePaint;
    private Paint lightBluePaint;
    private final Paint pressedLightBluePaint;
    private final Paint lightRedPaint;
    private final Paint pressedLightRedPaint;
    private int width;
    private int height;
    /**
     * Reused for every part on every frame, so drawing does not allocate a rectangle per part.
     */
    private RectF tempPartRect = new RectF();
    /**
     * Pure scale set in onMeasure; drawing and all three hit tests map image-space part rectangles
     * through it, so overlays and taps agree with the shown image.
     */
    private Matrix matrix;
    /**
     * Bitmap pixel size, recorded by setImageBitmap and setImageDrawable; onMeasure divides the
     * view width by this width to get the scale.
     */
    private int bitmapWidth;
    private int bitmapHeight;

    /**
     * Multiplies the fit-to-width scale: for a 1080-wide view and a 540-wide bitmap, 1.0 gives
     * scale 2.0 and 0.5 gives 1.0.
     */
    private double scaleFactor = 1.0;

    private Bitmap startFlag;
    private Bitmap finishFlag;
    private Paint bitmapPaint;
    private Bitmap startFinishFlag;

    /**
     * Filled only by setParts, which assigns and never clears them, so they keep earlier values
     * when a new list flags no start or finish part.
     */
    private AirplanePart start;
    private AirplanePart finish;

    public boolean isPressEnabled() {
        return pressEnabled;
    }

    public void setPressEnabled(boolean pressEnabled) {
        this.pressEnabled = pressEnabled;
    }

    /**
     * Each state gets a normal and a pressed paint of the same colour; the pressed one has a
     * higher alpha (160 or 148 against 95) so it reads darker.
     */
    public AirplaneSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new GestureDetectorCompat(context,this);
        // Needed so the detector calls onLongPress and long-click listeners fire.
        detector.setIsLongpressEnabled(true);

        matrix = new Matrix();

        pressedPaint = new Paint();
        pressedPaint.setStyle(Paint.Style.FILL);
        pressedPaint.setColor(getResources().getColor(R.color.cyririoVeryLightGray));
        pressedPaint.setAlpha(95);

        bluePaint = new Paint();
        bluePaint.setStyle(Paint.Style.FILL);
        bluePaint.setColor(getResources().getColor(R.color.airplanePartDarkBlue));
        bluePaint.setAlpha(100);

        pressedBluePaint = new Paint();
        pressedBluePaint.setStyle(Paint.Style.FILL);
        pressedBluePaint.setColor(getResources().getColor(R.color.airplanePartDarkBlue));
        pressedBluePaint.setAlpha(160);

        lightBluePaint = new Paint();
        lightBluePaint.setStyle(Paint.Style.FILL);
        lightBluePaint.setColor(getResources().getColor(R.color.airplanePartCleared));
        lightBluePaint.setAlpha(95);

        pressedLightBluePaint = new Paint();
        pressedLightBluePaint.setStyle(Paint.Style.FILL);
        pressedLightBluePaint.setColor(getResources().getColor(R.color.airplanePartCleared));
        pressedLightBluePaint.setAlpha(160);

        lightRedPaint = new Paint();
        lightRedPaint.setStyle(Paint.Style.FILL);
        lightRedPaint.setColor(getResources().getColor(R.color.cyririoRed));
        lightRedPaint.setAlpha(95);

        pressedLightRedPaint = new Paint();
        pressedLightRedPaint.setStyle(Paint.Style.FILL);
        pressedLightRedPaint.setColor(getResources().getColor(R.color.cyririoRed));
        pressedLightRedPaint.setAlpha(148);

        bitmapPaint = new Paint();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // A null bitmap leaves the previous dimensions in place.
        if(bm != null){
            bitmapWidth = bm.getWidth();
            bitmapHeight = bm.getHeight();
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);

        // Only bitmap drawables update the recorded size; any other drawable leaves it unchanged.
        if(drawable instanceof BitmapDrawable){
            Bitmap bm = ((BitmapDrawable)drawable).getBitmap();
            if(bm != null){
                bitmapWidth = bm.getWidth();
                bitmapHeight = bm.getHeight();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);

        // Worked in doubles, then narrowed to float for the matrix.
        float newScale = (float)((double) width / (double) bitmapWidth * getScaleFactor());
        if(getDrawable() != null
                && getDrawable().getIntrinsicHeight() > 0
                && getDrawable().getIntrinsicWidth() > 0) {
            // Height ignores the height spec and follows the drawable's aspect ratio in integer
            // math: width 1080 and an intrinsic 600x300 give 540.
            height = width * getDrawable().getIntrinsicHeight() / getDrawable().getIntrinsicWidth();
        }
        setMeasuredDimension(width, height);

        // Set after every measure, so drawing and hit tests use the scale from the latest width.
        matrix.setScale(newScale, newScale);
    }
   
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // With no image there is nothing to align the overlays with, so parts and flags are
        // skipped.
        if(getDrawable() == null){
            return;
        }

        //Draw the part rectangles
        if(parts != null){
            // Failed highlighted parts are red, other highlighted parts light blue, visible parts
            // dark blue, and invisible parts are drawn only while pressed. The pressed variant
            // needs both a matching id and pressEnabled. Parts are drawn in list order, so later
            // ones cover earlier ones.
            for(AirplanePart part : parts){
                // Copying first keeps mapRect from changing the part's own rectangle.
                tempPartRect.set(part.getImageRectF());
                matrix.mapRect(tempPartRect);
                if(part.getHighlighted()) {
                    if(part.getFailed()) {
                        if(part.getId() == pressedPartId && pressEnabled) {
                            canvas.drawRect(tempPartRect, pressedLightRedPaint);
                        }
                        else{
                            canvas.drawRect(tempPartRect, lightRedPaint);
                        }
                    }
                    else {
                        if(part.getId() == pressedPartId && pressEnabled) {
                            canvas.drawRect(tempPartRect, pressedLightBluePaint);
                        }
                        else{
                            canvas.drawRect(tempPartRect, lightBluePaint);
                        }
                    }
                }
                else if(!part.isInvisible()) {
                    if(part.getId() == pressedPartId && pressEnabled) {
                        canvas.drawRect(tempPartRect, pressedBluePaint);
                    }
                    else{
                        canvas.drawRect(tempPartRect, bluePaint);
                    }
                }
                else{
                    if(part.getId() == pressedPartId && pressEnabled) {
                        canvas.drawRect(tempPartRect, pressedPaint);
                    }
                }
            }

            //Draw Start/Finish flags;
            if(start != null && start.equals(finish)){
                if(startFinishFlag != null) {
                    tempPartRect.set(start.getImageRectF());
                    matrix.mapRect(tempPartRect);

                    // Centres the flag over the part, with its bottom 5 px below the part's top: a
                    // rect at left 100, top 200, width 60 and a 20x30 flag give x 120, y 175.
                    // Flags come after all rectangles, so they sit on top.
                    canvas.drawBitmap(startFinishFlag,
                            tempPartRect.left + tempPartRect.width()/2f - startFinishFlag.getWidth()/2, tempPartRect.top - startFinishFlag.getHeight() + 5,
                            bitmapPaint);
                }
            }
            else {
                if (start != null && startFlag != null) {
                    tempPartRect.set(start.getImageRectF());
                    matrix.mapRect(tempPartRect);

                    canvas.drawBitmap(startFlag,
                            tempPartRect.left + tempPartRect.width() / 2f - startFlag.getWidth() / 2, tempPartRect.top - startFlag.getHeight() + 5,
                            bitmapPaint);
                }

                if (finish != null && finishFlag != null) {
                    tempPartRect.set(finish.getImageRectF());
                    matrix.mapRect(tempPartRect);

                    canvas.drawBitmap(finishFlag,
                            tempPartRect.left + tempPartRect.width() / 2f - finishFlag.getWidth() / 2, tempPartRect.top - finishFlag.getHeight() + 5,
                            bitmapPaint);
                }
            }
        }
    }

    public List<AirplanePart> getParts() {
        return parts;
    }

    public void setParts(List<AirplanePart> parts) {
        // No invalidate here, so a new list appears on the next redraw.
        this.parts = parts;

        if(parts != null){
            for (AirplanePart part: parts) {
                if(part.getIsStart()){
                    start = part;
                }
                if(part.getIsFinish()){
                    finish = part;
                }
            }
        }
    }

    public void setOnPartClickedListener(AirplanePartClickedListener partClickedListener) {
        this.partClickedListener = partClickedListener;

    }

    /**
     * The event carries the rectangle already mapped to view coordinates, not image coordinates.
     */
    private void onPartClicked(RectF partRect, int id) {
        if(partClickedListener != null){
            AirplanePartClickedEvent args = new AirplanePartClickedEvent();
            args.partRect = partRect;
            args.airplanePartId = id;

            partClickedListener.onPartClicked(args);
        }
    }

    private void onPartLongClick(RectF partRect, int id) {
        if(partLongClickListener != null) {
            AirplanePartClickedEvent args = new AirplanePartClickedEvent();
            args.partRect = partRect;
            args.airplanePartId = id;

            partLongClickListener.onPartLongClick(args);
        }
    }

    /**
     * Every part is tested with no early exit, so a tap inside overlapping parts fires the
     * listener and performClick once per part. Tap coordinates are truncated to int before the
     * test.
     */
    private void checkSelection(PointF tapPosition) {
        if(parts != null){
            for (AirplanePart part: parts) {
                // A new rectangle per part, because the mapped one is handed to the listener.
                RectF r = new RectF(part.getImageRect());
                matrix.mapRect(r);
                if (r.contains((int) tapPosition.x, (int) tapPosition.y)) {
                    onPartClicked(r, part.getId());
                    performClick();
                }
            }
        }
    }

    private void checkLongClick(PointF tapPosition) {
        if(parts != null){
            for (AirplanePart part: parts) {
                RectF r = new RectF(part.getImageRect());
                matrix.mapRect(r);
                if (r.contains((int) tapPosition.x, (int) tapPosition.y)) {
                    onPartLongClick(r, part.getId());
                    performLongClick();
                }
            }
        }
    }

    /**
     * The last matching part in list order wins; a miss leaves pressedPartId unchanged and
     * triggers no redraw.
     */
    private void checkPressed(PointF pressPosition) {
        if(parts != null){
            for (AirplanePart part: parts) {
                RectF r = new RectF(part.getImageRect());
                matrix.mapRect(r);
                if (r.contains((int) pressPosition.x, (int) pressPosition.y)) {
                    pressedPartId = part.getId();
                    invalidate();
                }
            }
        }
    }

    public double getScaleFactor() {
        return scaleFactor;
    }

    public void setScaleFactor(double scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    /**
     * Recycles the shown bitmap but leaves the drawable set, so it belongs at the end of the
     * view's use, once it will no longer be drawn.
     */
    public void destroy() {
        //Cleanup the bitmap
        Drawable drawable = getDrawable();
        if(drawable instanceof  BitmapDrawable){
            Bitmap bitmap  = ((BitmapDrawable)drawable).getBitmap();
            bitmap.recycle();
        }
    }

    public Bitmap getStartFlag() {
        return startFlag;
    }

    public void setStartFlag(Bitmap startFlag) {
        this.startFlag = startFlag;
    }

    public Bitmap getFinishFlag() {
        return finishFlag;
    }

    public void setFinishFlag(Bitmap finishFlag) {
        this.finishFlag = finishFlag;
    }

    public Bitmap getStartFinishFlag() {
        return startFinishFlag;
    }

    public void setStartFinishFlag(Bitmap startFinishFlag) {
        this.startFinishFlag = startFinishFlag;
    }

    public AirplanePartLongClickListener getPartLongClickListener() {
        return partLongClickListener;
    }

    public void setPartLongClickListener(AirplanePartLongClickListener partLongClickListener) {
        this.partLongClickListener = partLongClickListener;
    }

    //region Gesture events
    @Override
    public boolean onDown(MotionEvent event) {
        // Highlights the part under the finger as soon as it touches.
        checkPressed(new PointF(event.getX(), event.getY()));
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        //Remove selection
        if(pressedPartId != NO_PRESSED_PART) {
            pressedPartId = NO_PRESSED_PART;
            invalidate();
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        //Remove selection
        if(pressedPartId != NO_PRESSED_PART) {
            pressedPartId = NO_PRESSED_PART;
            invalidate();
        }
        checkSelection(new PointF(event.getX(), event.getY()));
        return true;
    }

    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX,
                           float velocityY) {
        // Flings and scrolls are not handled, so no part callback fires for them.
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        //Remove selection
        if(pressedPartId != NO_PRESSED_PART) {
            // A long press clears the highlight just like a tap before notifying the long-click
            // listener.
            pressedPartId = NO_PRESSED_PART;
            invalidate();
        }

        checkLongClick(new PointF(e.getX(), e.getY()));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to the detector first; the value returned comes from the base view's
        // own touch handling.
        this.detector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }
    //endregion
}
