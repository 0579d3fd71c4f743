/*
 * Scales a color's HSV value (brightness) by a factor while keeping hue and saturation, so 0.8
 * darkens it by a fifth.
 */
package com.elvavo.elvavo.utils;

import android.graphics.Color;

public class ColorUtils {
    public static int adjustColorLightingLevel(int originalColor, float lightingLevel) {
        float[] hsv = new float[3];
        Color.colorToHSV(originalColor, hsv);
        hsv[2] = hsv[2] * lightingLevel;
        return Color.HSVToColor(hsv);
    }
}
