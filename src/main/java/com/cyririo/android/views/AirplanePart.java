package com.cyririo.android.views;

import android.graphics.Rect;
import android.graphics.RectF;

/**
 * One location drawn on the airplane diagram: its rectangle in diagram image coordinates, and how
 * it is shown (highlighted, failed, hidden, start or finish of a task).
 */
public class AirplanePart {

    private final Rect imageRect;
    private int id;
    private String name;
    private boolean highlighted;
    private boolean failed;
    private boolean invisible;
    private Boolean isStart;
    private Boolean isFinish;

    public AirplanePart(Rect imageRect) {
        this.imageRect = imageRect;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Rect getImageRect() {
        return imageRect;
    }

    public RectF getImageRectF() {
        return new RectF(imageRect);
    }

    public boolean getHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public boolean getFailed() {
        return failed;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    public boolean isInvisible() {
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    /** A location with no start flag is not the start. */
    public boolean getIsStart() {
        return Boolean.TRUE.equals(isStart);
    }

    public void setIsStart(Boolean isStart) {
        this.isStart = isStart;
    }

    /** A location with no finish flag is not the finish. */
    public boolean getIsFinish() {
        return Boolean.TRUE.equals(isFinish);
    }

    public void setIsFinish(Boolean isFinish) {
        this.isFinish = isFinish;
    }

    @Override
    public String toString() {
        return "AirplanePart{id=" + id + ", name='" + name + "', rect=" + imageRect + "}";
    }
}
