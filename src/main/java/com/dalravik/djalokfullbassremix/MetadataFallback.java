/*
 * Shows track info for one AudioItem without metadata: it removes dialog 3, resets playback, fills
 * name and duration from the item and leaves every other track field empty, then refreshes the
 * views and opens dialog 2. Unlike MetadataCallback, it resets playback before filling the fields.
 */
package com.dalravik.djalokfullbassremix;

/*package*/ final class MetadataFallback implements Runnable {
    final Audioplayer_1597914178_0867ddce4b activity;
    final AudioItem item;

    /*package*/ MetadataFallback(Audioplayer_1597914178_0867ddce4b activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Shows the track info without metadata.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.resetPlayback();
        this.activity.trackName = this.item.title;
        this.activity.trackTitle = "";
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackGenre = "";
        this.activity.trackDuration = this.item.duration;
        this.activity.updateTrackViews();
        this.activity.showInfo = true;
        this.activity.showDialog(2); // track info
    }
}
