/*
 * Binds the shared player screen to playlist 0867ddce4b. The constructor hands PlayerActivity the
 * playlist service class, its action prefix, the id, the title and the four track arrays. Each
 * hook either delegates to that service's static playlist methods or builds a helper holding this
 * screen and, where given, the tapped item. The track fields hold what dialog 2 shows.
 */
package com.dalravik.djalokfullbassremix;

import android.content.Intent;
import android.text.format.DateUtils;

/**
 * Player screen of the playlist 0867ddce4b, kept by its playlist service
 * Audioplayer_1597914178_0867ddce4b_PlaylistManager. Dialog 2 shows the track's name, the title
 * from its tags and its duration.
 */
public class Audioplayer_1597914178_0867ddce4b extends PlayerActivity {
    /** Kept by the resolver callback for the codes ERROR_NOT_AUDIO and ERROR_UNREACHABLE. */
    String lastErrorMessage;
    String trackName;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    /** In milliseconds. */
    long trackDuration;
    boolean showInfo;

    public Audioplayer_1597914178_0867ddce4b() {
        // The four arrays must stay in this order (files, titles, descriptions, track types)
        // because expandPlaylist reads them by index 0 to 3.
        super(Audioplayer_1597914178_0867ddce4b_PlaylistManager.class,
                Audioplayer_1597914178_0867ddce4b_PlaylistManager.getActionPrefix(), "0867ddce4b",
                R.string.title_0867ddce4b, R.array.files_0867ddce4b, R.array.titles_0867ddce4b,
                R.array.descriptions_0867ddce4b, R.array.track_types_0867ddce4b);
    }

    @Override
    Intent loadIntent(String fileName) {
        return Audioplayer_1597914178_0867ddce4b_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1597914178_0867ddce4b_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1597914178_0867ddce4b_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackInfoListener trackInfoListener(AudioItem item) {
        return new MetadataCallback(this, item);
    }

    @Override
    Runnable trackInfoFallback(AudioItem item) {
        return new MetadataFallback(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new TrackInfoErrorRunnable(this);
    }

    @Override
    AudioItemResolver.Listener resolverListener(AudioItem item) {
        return new ResolverCallback(this, item);
    }

    @Override
    String keptMessage() {
        return lastErrorMessage;
    }

    void updateTrackViews() {
        // The duration becomes whole seconds by integer division: 185999 ms becomes 185 s, which
        // formatElapsedTime shows as 03:05.
        showTrackViews(trackName, trackTitle, trackArtist, trackAlbum, trackGenre,
                DateUtils.formatElapsedTime(trackDuration / 1000));
    }
}
