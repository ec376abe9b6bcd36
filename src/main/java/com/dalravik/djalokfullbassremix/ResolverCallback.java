package com.dalravik.djalokfullbassremix;

/*package*/ final class ResolverCallback implements AudioItemResolver.Listener {
    /**
     * Binds the activity and the item, so resolved info is applied to the item it was requested
     * for.
     */
    final Audioplayer_1597914178_0867ddce4b activity;
    final AudioItem item;

    /*package*/ ResolverCallback(Audioplayer_1597914178_0867ddce4b activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Called if the track has been resolved
     */
    @Override
    public final void onResolved(ResolvedAudio info) {
        this.activity.processTrackInfo(this.item, info);
    }

    /**
     * Called on errors; keeps the message for the codes ERROR_NOT_AUDIO and ERROR_UNREACHABLE.
     */
    @Override
    public final void onError(String message, int responseCode) {
        // Other codes are ignored. Stored messages overwrite earlier ones.
        switch (responseCode) {
            case AudioItemResolver.ERROR_NOT_AUDIO:
            case AudioItemResolver.ERROR_UNREACHABLE:
                this.activity.lastErrorMessage = message;
                return;
        }
    }
}
