/*
 * Derives colours from album art and blends colours: generatePalette extracts a Palette from a
 * bitmap, getMatchingColors turns that palette into a background and readable text colour pair,
 * and getColor and darkenColor mix or scale packed colour ints. Every helper is static and
 * stateless, and both contrast checks use the MIN_ALPHA_CONTRAST ratio.
 */
package com.lantetor.navmusic.util;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.graphics.Palette;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NavColorUtil {
    /**
     * Contrast ratio, as computed by ColorUtils.calculateContrast, that the text colour must reach
     * against the background when a swatch is picked and when the lowest alpha is found.
     */
    private static final float MIN_ALPHA_CONTRAST = 3.5f;

    /**
     * Returns null only when image is null; the bitmap is scaled to an area of about 150 pixels
     * before analysis, so generation works on few pixels.
     */
    @Nullable
    public static Palette generatePalette(Bitmap image) {
        Palette newPalette = null;

        if(image != null) {

            newPalette = new Palette.Builder(image)
                    .resizeBitmapArea(150).generate();

            // One swatch or none usually means the default filter dropped most colours, for
            // example on a near-black or near-white cover, so the palette is rebuilt with no
            // filters.
            if (newPalette.getSwatches().size() <= 1) {
                newPalette = new Palette.Builder(image)
                        .resizeBitmapArea(150)
                        .clearFilters()
                        .generate();
            }
        }
        return newPalette;
    }

    /**
     * Returns {background, text} from the dominant swatch, or the passed matchColors unchanged
     * when there is no palette or no dominant swatch; the caller's array is never written to.
     */
    public static int[] getMatchingColors(Palette palette, int[] matchColors) {
        if (palette != null && palette.getDominantSwatch() != null) {
            Palette.Swatch dominantSwatch = palette.getDominantSwatch();
            int backgroundColor = dominantSwatch.getRgb();

            int textColor;
            // The vibrant swatch becomes the text colour only if it already beats the contrast
            // ratio against the dominant colour.
            if (palette.getVibrantSwatch() != null &&
                    ColorUtils.calculateContrast(palette.getVibrantSwatch().getRgb(),
                            backgroundColor) > MIN_ALPHA_CONTRAST) {
                textColor = palette.getVibrantSwatch().getRgb();
            } else {
                List<Palette.Swatch> swatches = new ArrayList<>(palette.getSwatches());
                // Sorts a copy by descending contrast against the background, so index 0 is the
                // most legible swatch.
                Collections.sort(swatches, new ContrastComparator(backgroundColor));
                textColor = swatches.get(0).getRgb();
            }

            // Gives the lowest alpha that still reaches the ratio over the background, or -1 when
            // even full opacity cannot; on -1 the dominant swatch's own title text colour is used
            // instead.
            int minTextAlpha = ColorUtils.calculateMinimumAlpha(textColor, backgroundColor, MIN_ALPHA_CONTRAST);
            if (minTextAlpha < 0) {
                textColor = dominantSwatch.getTitleTextColor();
            } else {
                textColor = ColorUtils.setAlphaComponent(textColor, minTextAlpha);
            }

            matchColors = new int[]{backgroundColor, textColor};
        }
        return matchColors;
    }

    /**
     * Blends color1 towards color2 in YUV space. Example: black to white at 0.5 gives Y =
     * round(127.5) = 128 with U = V = 0, so blue = red = 128 and green = (int)(217.6 - 65.152 -
     * 24.832) = 127, i.e. rgb(128, 127, 128).
     */
    public static int getColor(int color1, int color2, float percentage) {
        Yuv start = new Yuv(color1);
        Yuv end = new Yuv(color2);

        float outY = ave(start.y, end.y, percentage);
        float outU = ave(start.u, end.u, percentage);
        float outV = ave(start.v, end.v, percentage);

        // Inverts the Yuv weights: B and R come back from U and V, then G from Y = 0.299R + 0.587G
        // + 0.114B solved for G (1 / 0.587 ≈ 1.7).
        int returnBlue = (int) (outY + (outU / 0.493f));
        int returnRed = (int) (outY + (outV / 0.877f));
        int returnGreen = (int) ((1.7f * outY) - (0.509f * returnRed) - (0.194f * returnBlue));

        return Color.rgb(returnRed, returnGreen, returnBlue);
    }

    /**
     * Linear interpolation in which only the step is rounded to a whole number before s is added.
     */
    private static float ave(float s, float e, float p) {
        return Math.round((e - s) * p) + s;
    }

    /**
     * Scales each channel by percentage, so 0.8 turns red 200 into 160; the source alpha is
     * dropped and the result is opaque.
     */
    public static int darkenColor(int color, double percentage) {
        int newRed = (int) (Color.red(color) * percentage);
        int newGreen = (int) (Color.green(color) * percentage);
        int newBlue = (int) (Color.blue(color) * percentage);
        return Color.rgb(newRed, newGreen, newBlue);
    }

    /**
     * Orders swatches from highest to lowest contrast against a fixed colour by subtracting a's
     * ratio from b's.
     */
    private static class ContrastComparator implements Comparator<Palette.Swatch> {
        private int color;

        private ContrastComparator(int color) {
            this.color = color;
        }

        @Override
        public int compare(Palette.Swatch a, Palette.Swatch b) {
            return (int) (ColorUtils.calculateContrast(b.getRgb(), color) - ColorUtils.calculateContrast(a.getRgb(), color));
        }
    }

    /**
     * Splits a colour into luma Y and chroma U and V with BT.601 weights; white gives Y = 255 and
     * U = V = 0.
     */
    private static class Yuv {
        public float y, u, v;

        public Yuv(int rgb) {
            int r = Color.red(rgb);
            int g = Color.green(rgb);
            int b = Color.blue(rgb);

            y = (0.299f * r) + (0.587f * g) + (0.114f * b);
            u = (b - y) * 0.493f;
            v = (r - y) * 0.877f;
        }
    }
}
