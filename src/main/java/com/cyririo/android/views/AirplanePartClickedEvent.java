/*
 * Carries the id and rectangle of a clicked airplane part.
 */
package com.cyririo.android.views;

import android.graphics.RectF;

public class AirplanePartClickedEvent {
    public int airplanePartId;
    public RectF partRect;
}
