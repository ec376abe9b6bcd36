package com.dalravik.djalokfullbassremix;

import android.widget.Toast;

final class Audioplayer_1597912242_b85b043315$19 implements Runnable {
    final Audioplayer_1597912242_b85b043315 activity;

    Audioplayer_1597912242_b85b043315$19(final Audioplayer_1597912242_b85b043315 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. Dialog 3 is dismissed first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
