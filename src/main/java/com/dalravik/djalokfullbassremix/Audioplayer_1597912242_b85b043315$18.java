package com.dalravik.djalokfullbassremix;

final class Audioplayer_1597912242_b85b043315$18 implements Runnable {
    final Audioplayer_1597912242_b85b043315 activity;
    final AudioItem item;

    Audioplayer_1597912242_b85b043315$18(final Audioplayer_1597912242_b85b043315 activity,
                             final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fills in only the title and path. Every other info field is blanked before dialog 2 is
        // shown.
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.resetPlayback();
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoPath = item.path;
        activity.updateTrackViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
