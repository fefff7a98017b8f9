package com.lantetor.navmusiclibrary.rest.model;

import java.util.List;

/**
 * Last.fm's album.getinfo answer. Album is null when Last.fm does not know the album.
 */
public class LastFmAlbum {

    private Album album;

    public Album getAlbum() {
        return album;
    }

    public static class Album {

        private List<LastFmImage> image;

        public List<LastFmImage> getImage() {
            return image;
        }
    }
}
