package com.lantetor.navmusiclibrary.rest.model;

import java.util.List;

/**
 * Last.fm's artist.getinfo answer. Artist is null when Last.fm does not know the artist.
 */
public class LastFmArtist {

    private Artist artist;

    public Artist getArtist() {
        return artist;
    }

    public static class Artist {

        private List<LastFmImage> image;

        public List<LastFmImage> getImage() {
            return image;
        }
    }
}
