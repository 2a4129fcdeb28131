package com.melleria.and.helpers;

import android.graphics.Color;

public class ColorHelper {

    /**
     * Mixes two colors channel by channel. ratio is the weight of color1: 1 gives color1, 0 gives
     * color2, 0.75 gives three quarters of color1 and one quarter of color2.
     */
    public static int blendColors(int color1, int color2, float ratio) {
        final float inverseRatio = 1f - ratio;
        float a = (Color.alpha(color1) * ratio) + (Color.alpha(color2) * inverseRatio);
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        return Color.argb((int) a, (int) r, (int) g, (int) b);
    }

    /**
     * Replaces the alpha byte with alpha in [0, 1], e.g. 0.3 rounds to 77 (0x4D), giving
     * 0x4DRRGGBB.
     */
    public static int setAlphaComponent(int color, float alpha) {
        int value = Math.round(alpha * 0xFF);
        return (color & 0x00FFFFFF) | ((value & 0xFF) << 24);
    }
}
