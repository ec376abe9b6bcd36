/*
 * Fills PlayerActivity's constructor with this playlist's id, title and resource arrays. Its
 * factory methods return small static classes that each hold this activity and, except for the
 * error toast, one AudioItem. The loaded playlist is kept by
 * Audioplayer_1597912242_b85b043315_PlaylistManager, not by the activity. The track-info callbacks
 * write the info fields, push them to the views, set showingTrackInfo and swap dialog 3 for dialog
 * 2. The resolver listener hands a resolved track to processTrackInfo or keeps the error text for
 * keptMessage.
 */
package com.dalravik.djalokfullbassremix;

import android.content.Intent;
import android.widget.Toast;

/**
 * Player screen of the playlist b85b043315, kept by its playlist service
 * Audioplayer_1597912242_b85b043315_PlaylistManager. Dialog 2 shows the track's path.
 */
public class Audioplayer_1597912242_b85b043315 extends PlayerActivity {
    /** Kept by the resolver listener for the error codes ERROR_NOT_AUDIO and ERROR_UNREACHABLE. */
    String errorItemDesc;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    boolean showingTrackInfo;

    public Audioplayer_1597912242_b85b043315() {
        // Passes the playlist service class, its package prefix, the playlist id, then the title,
        // files, titles, descriptions and track-types resources.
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
        // The playlist service keeps the loaded playlist, so getPlaylist and setPlaylist both go
        // through it rather than an activity field.
        return Audioplayer_1597912242_b85b043315_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1597912242_b85b043315_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    TrackInfoListener trackInfoListener(AudioItem item) {
        return new TrackInfoCallback(this, item);
    }

    @Override
    Runnable trackInfoFallback(AudioItem item) {
        return new TrackInfoFallback(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new TrackInfoError(this);
    }

    @Override
    AudioItemResolver.Listener resolverListener(AudioItem item) {
        return new ResolverListener(this, item);
    }

    @Override
    String keptMessage() {
        // Null until one of the two kept error codes has arrived.
        return errorItemDesc;
    }

    void updateTrackViews() {
        // The argument order decides which view each field lands in; the same slots in
        // Audioplayer_1597913152_f18c0c53b6 carry album art address, extra info and track id
        // instead of genre, comment and path.
        showTrackViews(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath);
    }

    /**
     * Bound to one activity and one item. A resolved result is passed back together with that item.
     */
    static final class ResolverListener implements AudioItemResolver.Listener {
        final Audioplayer_1597912242_b85b043315 activity;
        final AudioItem item;

        ResolverListener(final Audioplayer_1597912242_b85b043315 activity,
                final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onResolved(final ResolvedAudio resolved) {
            // The item comes from this listener, not from the result, so processTrackInfo always
            // pairs the track with the item that was asked for.
            activity.processTrackInfo(item, resolved);
        }

        @Override
        public final void onError(String itemDesc, final int errorCode) {
            // only these error codes keep the failed item's description
            if (errorCode == AudioItemResolver.ERROR_UNREACHABLE || errorCode == AudioItemResolver.ERROR_NOT_AUDIO) {
                // Other error codes leave the previously stored description unchanged.
                activity.errorItemDesc = itemDesc;
            }
        }
    }

    static final class TrackInfoCallback implements TrackInfoListener {
        final Audioplayer_1597912242_b85b043315 activity;
        final AudioItem item;

        TrackInfoCallback(final Audioplayer_1597912242_b85b043315 activity,
                final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo info) {
            // Dialog 3 is removed before dialog 2 is shown.
            activity.removeDialog(3);
            activity.clearTrackInfo();
            // The title always comes from the playlist item, even when info is present.
            activity.infoTitle = item.title;

            // A null info blanks artist, album and genre, so values from an earlier track never
            // carry over. The comment is always cleared.
            if (info != null) {
                activity.infoArtist = info.artist;
                activity.infoAlbum = info.album;
                activity.infoGenre = info.genre;
            } else {
                activity.infoArtist = "";
                activity.infoAlbum = "";
                activity.infoGenre = "";
            }

            activity.infoComment = "";
            // The path also comes from the item, so the playlist's path is shown, not a resolved
            // address.
            activity.infoPath = item.path;
            activity.updateTrackViews();
            // Set after the views are updated, and before playback is reset and the dialog shown.
            activity.showingTrackInfo = true;
            // Here playback is reset after the fields are written; TrackInfoFallback resets it
            // before.
            activity.resetPlayback();
            activity.showDialog(2);
        }
    }

    static final class TrackInfoFallback implements Runnable {
        final Audioplayer_1597912242_b85b043315 activity;
        final AudioItem item;

        TrackInfoFallback(final Audioplayer_1597912242_b85b043315 activity,
                final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // Fills in only the title and path. Every other info field is blanked before dialog 2
            // is shown.
            activity.removeDialog(3);
            activity.clearTrackInfo();
            // Reset runs before the fields are written, the reverse of TrackInfoCallback.
            activity.resetPlayback();
            // Ends with the same field values TrackInfoCallback sets for a null info.
            activity.infoTitle = item.title;
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
            activity.infoComment = "";
            activity.infoPath = item.path;
            activity.updateTrackViews();
            activity.showingTrackInfo = true;
            // Shown last, once showingTrackInfo is true.
            activity.showDialog(2);
        }
    }

    static final class TrackInfoError implements Runnable {
        final Audioplayer_1597912242_b85b043315 activity;

        TrackInfoError(final Audioplayer_1597912242_b85b043315 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Unlike the other callbacks, no info field, showingTrackInfo or playback is touched.
            activity.removeDialog(3);
            // Dialog 3 is dismissed first.
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
