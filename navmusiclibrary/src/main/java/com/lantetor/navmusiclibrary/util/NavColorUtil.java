package com.lantetor.navmusiclibrary.util;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.graphics.Palette;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.vrallev.android.cat.Cat;

/**
 * Utility class for extracting {@link Palette.Swatch} colors from
 * a {@link Bitmap} to represent the album art.
 */
public class NavColorUtil {

    /**
     * The threshold compares against calculateContrast ratios, which range from 1 to 21. 4.5 is
     * the usual minimum for readable text.
     */
    private static final float MIN_ALPHA_CONTRAST = 4.5f;

    /**
     * Generates a palette from the given Bitmap
     * @param bitmap bitmap to analyze
     * @return generated palette, or null if the bitmap is null
     */
    public static @Nullable Palette generatePalette(Bitmap bitmap){
        Palette palette = null;
        if (bitmap != null) {
            palette = new Palette.Builder(bitmap)
                    .generate();

            // Retry without the default filters if too few swatches were found
            if (palette.getSwatches().size() <= 1) {
                palette = new Palette.Builder(bitmap)
                        .clearFilters()
                        .generate();
            }
        }

        return palette;
    }

    /**
     * Generate array of two matching colors.
     * One is dominant and the other is used for contrast
     * @param palette palette to analyze
     * @param defaults default values
     * @return array of contrasting colors
     */
    public static int[] getMatchingColors(Palette palette, int[] defaults) {
        if (palette == null || palette.getDominantSwatch() == null) {
            return defaults;
        }

        final Palette.Swatch swatch = palette.getDominantSwatch();
        int rgb = swatch.getRgb();
        // null until a swatch is found; -1 is opaque white, a colour a swatch can have
        Integer contrastingColor = null;

        List<Palette.Swatch> swatches = new ArrayList<>(palette.getSwatches());
        // Sorted from farthest to nearest to the dominant colour. The first swatch that passes the
        // contrast test is therefore the most distant one.
        Collections.sort(swatches, new HueDifferenceComparator(rgb));

        for (Palette.Swatch s : swatches) {
            Cat.d("Testing contrast to " + ColorUtils.calculateContrast(s.getRgb(), rgb));
            if (ColorUtils.calculateContrast(s.getRgb(), rgb) > MIN_ALPHA_CONTRAST) {
                contrastingColor = s.getRgb();
                break;
            }
        }

        if (contrastingColor == null) {
            // Palette picks the body text colour to be legible on the dominant swatch.
            contrastingColor = swatch.getBodyTextColor();
        }

        return new int[]{rgb, contrastingColor};
    }

    /**
     * Calculate the distance between two colors
     * @param c1 color1
     * @param c2 color2
     * @return distance as a double
     */
    private static double calculateDistance(int c1, int c2){
        // Colours are compared by straight-line distance in CIELAB space.
        double[] lab1 = new double[3];
        double[] lab2 = new double[3];
        ColorUtils.colorToLAB(c1, lab1);
        ColorUtils.colorToLAB(c2, lab2);
        return ColorUtils.distanceEuclidean(lab1, lab2);
    }

    /**
     * Compare two colors by distance
     */
    private static class HueDifferenceComparator implements Comparator<Palette.Swatch> {

        private int color;

        private HueDifferenceComparator(int color){
            this.color = color;
        }

        @Override
        public int compare(Palette.Swatch lhs, Palette.Swatch rhs) {
            double diffC1 = calculateDistance(rhs.getRgb(), color);
            double diffC2 = calculateDistance(lhs.getRgb(), color);
            // rhs minus lhs gives descending order. Casting to int makes distances less than 1
            // apart compare as equal.
            return((int) (diffC1-diffC2));
        }
    }


    /**
     * Returns the color that should be used to represent the mixture of
     * two colors. The fraction determines the contribution of color1 to the
     * mix: 0 returns color1 and 1 returns color2.
     *
     * @param color1 The first color to blend.
     * @param color2 The second color to blend.
     * @param fraction Must be in the closed interval [0, 1]
     * @return A color value that is a mixture of the two inputs.
     */
    public static int getColor(int color1, int color2, float fraction) {
        Yuv c1 = new Yuv(color1);
        Yuv c2 = new Yuv(color2);
        float y = ave(c1.y, c2.y, fraction);
        float u = ave(c1.u, c2.u, fraction);
        float v = ave(c1.v, c2.v, fraction);
        // Reverses Yuv: u = 0.493·(b − y), so b = y + u / 0.493. Green is solved from the luma
        // formula: 0.299/0.587 ≈ 0.509 and 0.114/0.587 ≈ 0.194.
        int blue = (int) (y + u / 0.493f);
        int red = (int) (y + v / 0.877f);
        int green = (int) (1.7f * y - 0.509f * red - 0.194f * blue);
        // The result is always fully opaque. Alpha in the inputs is ignored.
        return Color.rgb(red, green, blue);
    }

    /**
     * Compute the weighted average.
     */
    private static float ave(float v1, float v2, float fraction) {
        // The difference is rounded, so components move in whole steps. Example: v1 = 10, v2 = 20,
        // fraction 0.25 gives round(2.5) = 3, so the result is 13.
        return Math.round((v2 - v1) * fraction) + v1;
    }

    /**
     * Converts RGB color to components value in YUV space
     */
    private static class Yuv {
        public float y, u, v;

        public Yuv(int color) {
            int red = Color.red(color);
            int green = Color.green(color);
            int blue = Color.blue(color);
            y = 0.299f * red + 0.587f * green + 0.114f * blue;
            u = 0.493f * (blue - y);
            v = 0.877f * (red - y);
        }
    }

    /**
     * Scales each channel by factor and truncates. Example: red 200 with factor 0.5 gives 100.
     * Alpha is reset to opaque.
     */
    public static int darkenColor(int color, double factor){
        int r = (int)(Color.red(color)*factor);
        int g = (int)(Color.green(color)*factor);
        int b = (int)(Color.blue(color)*factor);
        return Color.rgb(r,g,b);
    }
}
