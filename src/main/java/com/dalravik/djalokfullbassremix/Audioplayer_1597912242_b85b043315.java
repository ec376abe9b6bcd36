package com.dalravik.djalokfullbassremix;

import android.content.Intent;

/**
 * Player screen of the playlist b85b043315, kept by its playlist service P2. Dialog 2 shows the
 * track's path.
 */
public class Audioplayer_1597912242_b85b043315 extends PlayerActivity {
    /** Kept by the resolver listener for the error codes -1 and -3. */
    String errorItemDesc;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    boolean showingTrackInfo;

    public Audioplayer_1597912242_b85b043315() {
        super(Audioplayer_1597912242_b85b043315_PlaylistManager.class,
                Audioplayer_1597912242_b85b043315_PlaylistManager.getPackagePrefix(), "b85b043315",
                R.string.title_b85b043315, R.array.files_b85b043315, R.array.titles_b85b043315,
                R.array.descriptions_b85b043315, R.array.track_types_b85b043315);
    }

    @Override
    Intent loadIntent(String fileName) {
        return Audioplayer_1597912242_b85b043315_PlaylistManager.loadIntent(this, fileName);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1597912242_b85b043315_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1597912242_b85b043315_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    TrackInfoListener trackInfoListener(AudioItem item) {
        return new Audioplayer_1597912242_b85b043315$17(this, item);
    }

    @Override
    Runnable trackInfoFallback(AudioItem item) {
        return new Audioplayer_1597912242_b85b043315$18(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new Audioplayer_1597912242_b85b043315$19(this);
    }

    @Override
    AudioItemResolver.Listener resolverListener(AudioItem item) {
        return new Audioplayer_1597912242_b85b043315$16(this, item);
    }

    @Override
    String keptMessage() {
        return errorItemDesc;
    }

    void updateTrackViews() {
        showTrackViews(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath);
    }
}
