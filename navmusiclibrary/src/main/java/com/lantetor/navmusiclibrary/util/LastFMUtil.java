package com.lantetor.navmusiclibrary.util;

import com.lantetor.navmusiclibrary.rest.model.LastFmImage;

import java.util.Arrays;
import java.util.List;

/**
 * Picks image URLs out of Last.fm answers.
 */
public class LastFMUtil {

    /** Last.fm's size names, smallest first. */
    private static final List<String> SIZES =
            Arrays.asList("small", "medium", "large", "extralarge", "mega");

    public static String getLargestArtistImageUrl(List<LastFmImage> images) {
        return getLargestImageUrl(images);
    }

    public static String getLargestAlbumImageUrl(List<LastFmImage> images) {
        return getLargestImageUrl(images);
    }

    /**
     * Returns the URL of the largest image, or null when the list holds no image with a URL.
     */
    private static String getLargestImageUrl(List<LastFmImage> images) {
        String url = null;
        int largest = -2;
        if (images != null) {
            for (LastFmImage image : images) {
                int size = SIZES.indexOf(image.getSize());
                if (image.getText() != null && !image.getText().isEmpty() && size > largest) {
                    largest = size;
                    url = image.getText();
                }
            }
        }
        return url;
    }
}
