/*
 * Declares a single method, so a lambda can implement it.
 */
package com.dalravik.djalokfullbassremix;

/**
 * Told on the main thread what was read for a track; null when its source has no info.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
