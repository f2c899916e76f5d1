package com.dorneza.screenshotcapture;

import android.graphics.Color;

/**
 * A colour from its alpha, red, green and blue parts.
 */
public class ColorARGBT {
    private final int alpha, red, green, blue;

    public ColorARGBT(int alpha, int red, int green, int blue) {
        this.alpha = alpha;
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public int getColor() {
        return Color.argb(alpha, red, green, blue);
    }

    /**
     * A background that the given tint stands out on: dark behind a light tint, light behind a
     * dark one, judged by the tint's perceived brightness (0 to 255).
     */
    public static int getContrastColorBg(int color) {
        int brightness = (299 * Color.red(color) + 587 * Color.green(color)
                + 114 * Color.blue(color)) / 1000;
        if (brightness > 127) {
            return new ColorARGBT(255, 66, 66, 66).getColor();
        }
        return new ColorARGBT(255, 238, 238, 238).getColor();
    }
}
