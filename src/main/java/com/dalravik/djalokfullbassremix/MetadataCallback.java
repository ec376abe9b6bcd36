/*
 * Receives retrieved metadata for one AudioItem and fills the activity's track fields, taking name
 * and duration from the item and title, artist and album from the metadata, or empty strings when
 * none arrived. Genre is always cleared. It then removes dialog 3, refreshes the views, resets
 * playback and shows dialog 2.
 */
package com.dalravik.djalokfullbassremix;

/*package*/ final class MetadataCallback implements TrackInfoListener {
    final Audioplayer_1597914178_0867ddce4b activity;
    final AudioItem item;

    /*package*/ MetadataCallback(Audioplayer_1597914178_0867ddce4b activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Called if metadata have been retrieved
     */
    @Override
    public final void onTrackInfo(TrackInfo meta) {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.trackName = this.item.title;
        if (meta != null) {
            this.activity.trackTitle = meta.title;
            this.activity.trackArtist = meta.artist;
            this.activity.trackAlbum = meta.album;
        } else {
            this.activity.trackTitle = "";
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
        }
        this.activity.trackGenre = "";
        this.activity.trackDuration = this.item.duration;
        this.activity.updateTrackViews();
        this.activity.showInfo = true;
        this.activity.resetPlayback();
        this.activity.showDialog(2); // track info
    }
}
