package com.dalravik.djalokfullbassremix;

final class Audioplayer_1597912242_b85b043315$17 implements TrackInfoListener {
    final Audioplayer_1597912242_b85b043315 activity;
    final AudioItem item;

    Audioplayer_1597912242_b85b043315$17(final Audioplayer_1597912242_b85b043315 activity,
                             final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.infoTitle = item.title;

        // A null info blanks artist, album and genre, so values from an earlier track never carry
        // over. The comment is always cleared.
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
        activity.infoPath = item.path;
        activity.updateTrackViews();
        activity.showingTrackInfo = true;
        activity.resetPlayback();
        activity.showDialog(2);
    }
}
