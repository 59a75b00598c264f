package com.cyririo.android.util;

import android.graphics.Color;

/**
 * A colour between a start and an end colour, interpolated in HSV (hue, saturation, value) and
 * alpha, the hue going the short way round the colour wheel.
 */
public class ColorInterpolator {

    private int startColor;
    private int endColor;

    public void setStartColor(int startColor) {
        this.startColor = startColor;
    }

    public void setEndColor(int endColor) {
        this.endColor = endColor;
    }

    /**
     * @param fraction 0 gives the start colour, 1 the end colour
     */
    public int getInterpolatedColorHSV(float fraction) {
        float[] start = new float[3];
        float[] end = new float[3];
        Color.colorToHSV(startColor, start);
        Color.colorToHSV(endColor, end);
        float hueDelta = end[0] - start[0];
        if (hueDelta > 180) {
            hueDelta -= 360;
        } else if (hueDelta < -180) {
            hueDelta += 360;
        }
        float[] result = new float[3];
        result[0] = (start[0] + hueDelta * fraction + 360) % 360;
        result[1] = start[1] + (end[1] - start[1]) * fraction;
        result[2] = start[2] + (end[2] - start[2]) * fraction;
        int alpha = Math.round(Color.alpha(startColor) + (Color.alpha(endColor) - Color.alpha(startColor)) * fraction);
        return Color.HSVToColor(alpha, result);
    }
}
