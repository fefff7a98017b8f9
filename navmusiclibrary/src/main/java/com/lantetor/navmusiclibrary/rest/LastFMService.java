/*
 * Declares the two Last.fm lookups as Retrofit calls, which run only when executed or enqueued.
 * Each fixed query asks for JSON with autocorrect, and the annotated arguments are appended after
 * it.
 */
package com.lantetor.navmusiclibrary.rest;

import com.lantetor.navmusiclibrary.rest.model.LastFmAlbum;
import com.lantetor.navmusiclibrary.rest.model.LastFmArtist;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Last.fm's artist.getinfo and album.getinfo calls. A null argument leaves its parameter out.
 */
public interface LastFMService {

    /**
     * The path is a query only, so the interceptor keeps all of it.
     */
    @GET("?method=artist.getinfo&format=json&autocorrect=1")
    Call<LastFmArtist> getArtistInfo(@Query("artist") String artist, @Query("lang") String language,
                                     @Query("mbid") String mbid);

    @GET("?method=album.getinfo&format=json&autocorrect=1")
    Call<LastFmAlbum> getAlbumInfo(@Query("album") String album, @Query("artist") String artist,
                                   @Query("lang") String language);
}
