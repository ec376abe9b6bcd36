package com.dalravik.djalokfullbassremix;

/*package*/ final class ResolverCallback implements AudioItemResolver.Listener {
    /**
     * Binds the activity and the item, so resolved info is applied to the item it was requested
     * for.
     */
    final Audioplayer_1597914178_0867ddce4b activity;
    final AudioItem item;

    /*package*/ ResolverCallback(Audioplayer_1597914178_0867ddce4b audioplayer_1597914178_0867ddce4b, AudioItem audioItem) {
        super();
        this.activity = audioplayer_1597914178_0867ddce4b;
        this.item = audioItem;
    }

    /**
     * Called if the track has been resolved
     */
    @Override
    public final void onResolved(ResolvedAudio info) {
        this.activity.processTrackInfo(this.item, info);
    }

    /**
     * Called on errors; keeps the message for the codes -1 and -3.
     */
    @Override
    public final void onError(String message, int responseCode) {
        // Codes other than -1 and -3 are ignored. Stored messages overwrite earlier ones.
        switch (responseCode) {
            case -1:
            case -3:
                this.activity.lastErrorMessage = message;
                return;
        }
    }
}
