package com.lantetor.navmusiclibrary.rest.model;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of a Last.fm image list: the URL and its size name (small … mega).
 */
public class LastFmImage {

    @SerializedName("#text")
    private String text;

    private String size;

    public String getText() {
        return text;
    }

    public String getSize() {
        return size;
    }
}
