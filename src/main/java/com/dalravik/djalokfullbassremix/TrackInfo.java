/*
 * A plain mutable holder in which every field is null until a reader sets it.
 */
package com.dalravik.djalokfullbassremix;

/**
 * A track's info as read from the tags of its source.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String genre;
    public String albumArtUrl;
}
