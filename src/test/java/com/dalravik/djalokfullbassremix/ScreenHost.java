/*
 * Static helpers that do the host's part for the screen tests. open() takes an activity through
 * setup with a MAIN intent and then drains the playlist services it started. trackList() and tap()
 * reach the ListView that the screen puts first in its content view. await() polls the main looper
 * until a condition holds.
 */
package com.dalravik.djalokfullbassremix;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * Does the host's part for a player screen: opens it as the launcher does, hands the playlist
 * services the intents it starts and runs the main looper.
 */
final class ScreenHost {
    private ScreenHost() {
    }

    static <T extends PlayerActivity> T open(Class<T> screen) throws Exception {
        // setup() takes the activity through create, start and resume, which is where it starts
        // its playlist services.
        T activity = Robolectric.buildActivity(screen, new Intent(Intent.ACTION_MAIN)).setup().get();
        runPlaylistServices();
        return activity;
    }

    /** Runs each started playlist service intent, and what its broadcasts start, until none is left. */
    @SuppressWarnings("unchecked")
    static void runPlaylistServices() throws Exception {
        Intent intent;
        // Idling first lets anything the screen posted run, which may start further services.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService removes each intent it returns, so every intent runs once;
        // services started while one is handled are picked up on later passes.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends IntentService> service =
                    (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildIntentService(service, intent).create().startCommand(0, 1);
            // Delivers the service's broadcasts, whose receivers may start more services for the
            // loop to find.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static ListView trackList(PlayerActivity screen) {
        // The track list is taken to be the first child of the content root.
        return (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    static void tap(PlayerActivity screen, int position) {
        // The click passes no view and uses the position as the row id.
        trackList(screen).performItemClick(null, position, position);
    }

    /** Runs the main looper until the condition holds, at most 5 s. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        // The deadline uses wall-clock time, and the condition is checked after each idle, with a
        // 10 ms pause between tries.
        long end = System.currentTimeMillis() + 5000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return true;
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        // Returns false once 5 s pass without the condition holding; callers decide what that
        // means.
        return false;
    }
}
