/*
 * An immutable holder for the title, artist, album, year and genre that TrackFetcher reads from a
 * file's ID3v2 or ID3v1 tag. The info callbacks copy some of these fields into the activity.
 */
package com.LorvoBex.sansinternet;

/**
 * The ID3 tag fields of a track.
 */
public class TrackInfo {
    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    public final String genre;

    public TrackInfo(String title, String artist, String album, String year, String genre) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.genre = genre;
    }
}
