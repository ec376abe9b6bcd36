package com.dalravik.djalokfullbassremix;

/**
 * Bound to one activity and one item. A resolved result is passed back together with that item.
 */
final class Audioplayer_1597912242_b85b043315$16 implements AudioItemResolver.Listener {
    final Audioplayer_1597912242_b85b043315 activity;
    final AudioItem item;

    Audioplayer_1597912242_b85b043315$16(final Audioplayer_1597912242_b85b043315 activity,
                             final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResolved(final ResolvedAudio resolved) {
        activity.processTrackInfo(item, resolved);
    }

    @Override
    public final void onError(String itemDesc, final int errorCode) {
        // only these error codes keep the failed item's description
        if (errorCode == -3 || errorCode == -1) {
            // Other error codes leave the previously stored description unchanged.
            activity.errorItemDesc = itemDesc;
        }
    }
}
