/*
 * Runs the same scenarios against five IntentService classes and reaches their statics by name
 * pattern through reflection, because each class names them differently. A test builds LOAD,
 * EXPAND, SAVE or CANCEL intents, and run() hands each one to a new service instance. run()
 * returns the statuses that the preference listener logged, then "/ ", then the local broadcasts
 * the receiver caught. listen() resets the service's current playlist and AudioService's static
 * playlists map before every test, so nothing carries over between tests or parameters. describe()
 * and expansion() turn playlists into pipe-separated text, so a mismatch shows the exact field
 * that differs.
 */
package com.dalravik.djalokfullbassremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each playlist service, handed its intents as Android does, with its broadcasts caught and its
 * stored status (and the is... queries on it) logged at every step. The expanded arrays are
 * framework string arrays, so no test data ships with the app: imProtocols and phoneTypes have 8
 * entries each, organizationTypes 3.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Key prefix for every extra, completed as EXTRA + "FILENAME", EXTRA + "STATUS" and so on.
     */
    private static final String EXTRA = "com.dalravik.djalokfullbassremix.PlaylistManager.extra.";
    /**
     * One day in milliseconds, a max age that a file saved during the same test always falls
     * within.
     */
    private static final long DAY = 86400000L;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> services() {
        // Each row holds the name that "{0}" puts into the test names and the service class; the
        // runner builds one test instance per row.
        return Arrays.asList(new Object[][] {
                {"e1a81d7e57", Audioplayer_1597910446_e1a81d7e57_PlaylistManager.class},
                {"b85b043315", Audioplayer_1597912242_b85b043315_PlaylistManager.class},
                {"f18c0c53b6", Audioplayer_1597913152_f18c0c53b6_PlaylistManager.class},
                {"0867ddce4b", Audioplayer_1597914178_0867ddce4b_PlaylistManager.class},
                {"e8db62d227", Audioplayer_1597914990_e8db62d227_PlaylistManager.class}});
    }

    private final Class<? extends IntentService> service;
    private final String prefix;
    private final Application app = RuntimeEnvironment.getApplication();
    private final StringBuilder statuses = new StringBuilder();
    private final StringBuilder broadcasts = new StringBuilder();
    /**
     * This is the same map object AudioService holds, so clearing it or putting a playlist into it
     * changes what the service sees.
     */
    private final Map<String, Playlist> kept = ReflectionHelpers.getStaticField(AudioService.class, "playlists");
    private SharedPreferences prefs;
    /**
     * Runs on every write to the service's preferences, so each status is logged even when one
     * intent stores several in a row.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener statusLog = (p, key) -> logStatus();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // Actions are prefix + "broadcast." + event, and "broadcast." has 10 characters, so
            // this leaves just the event, e.g. "PLAYLIST_SAVED". A STATUS extra follows after a
            // colon, as in "ERROR:CANCELLED_LOADING".
            broadcasts.append(intent.getAction().substring(prefix.length() + 10))
                    .append(status == null ? "" : ":" + status).append(' ');
        }
    };

    public PlaylistManagerTest(String name, Class<? extends IntentService> service) {
        this.service = service;
        // The prefix comes from the service itself, since each class has its own; listen() builds
        // both the action names and the preferences name from it.
        this.prefix = (String) call("get\\w*Prefix");
    }

    @Before
    public void listen() {
        // The (Object) cast passes one null argument rather than a null array, so call() finds the
        // one-parameter setter.
        call("set\\w*Playlist", (Object) null);
        kept.clear();
        // The preferences name is the prefix without its last character; logStatus only sees
        // status writes to this file.
        prefs = app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(statusLog);
        IntentFilter filter = new IntentFilter();
        // A broadcast that carries categories matches only if the filter has all of them, so the
        // default category is added here; a broadcast with no category matches either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String event : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + event);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void stopListening() {
        // Both registrations are undone so that writes and broadcasts from later tests are not
        // logged into this instance's builders.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        prefs.unregisterOnSharedPreferenceChangeListener(statusLog);
    }

    @Test
    public void expandsTheLoadedPlaylistAndSavesIt() {
        Playlist source = source();
        // The source is kept under its id and made current, so the test can check that the
        // expansion replaces it in both places.
        kept.put(source.id, source);
        call("set\\w*Playlist", source);

        assertEquals("EXPANDING EXPANDED SAVING SAVED / PLAYLIST_EXPANDED PLAYLIST_SAVED",
                run(expand(android.R.array.phoneTypes)));
        assertEquals(expansion(), describe(playlist()));
        assertNull("the source is replaced by its expansion", kept.get(source.id));
    }

    @Test
    public void newInstanceLoadsWhatWasSaved() {
        call("set\\w*Playlist", source());
        run(expand(android.R.array.phoneTypes));
        // Clears the current playlist and puts a new source under "mix", so only a real load can
        // bring the saved tracks back.
        call("set\\w*Playlist", (Object) null);
        kept.put("mix", source());

        // mix.json was just written, so a max age of one day reports FRESH.
        assertEquals("LOADING FRESH / PLAYLIST_LOADED", run(load("mix.json", DAY)));
        assertEquals(expansion(), describe(playlist()));
        assertEquals("a fresh copy replaces the kept one", playlist(), kept.get("mix"));
    }

    @Test
    public void savesTheLoadedPlaylist() {
        call("set\\w*Playlist", source());
        run(expand(android.R.array.phoneTypes));
        // Loading mix.json makes the expanded playlist current, which the SAVE below then writes
        // to copy.json.
        run(load("mix.json", DAY));

        assertEquals("SAVING SAVED / PLAYLIST_SAVED", run(intent("SAVE", "copy.json")));
        call("set\\w*Playlist", (Object) null);
        // A max age of 0 still loads here, whereas the 1 ms max age in
        // loadReportsWhyNothingWasLoaded reports STALE.
        run(load("copy.json", 0));
        assertEquals(expansion(), describe(playlist()));
    }

    @Test
    public void cancelStopsTheLoadUnderWay() {
        call("set\\w*Playlist", source());
        run(expand(android.R.array.phoneTypes));
        Playlist expanded = playlist();
        // One service instance gets both start commands on its own looper before that looper runs,
        // so the cancel is already delivered while the load is still pending.
        ServiceController<? extends IntentService> controller = Robolectric.buildService(service).create();
        controller.withIntent(load("mix.json", DAY)).startCommand(0, 1);
        controller.withIntent(intent("CANCEL", null)).startCommand(0, 2);
        // Drops anything broadcast while the service was being created, so only what the queued
        // intents send is compared.
        broadcasts.setLength(0);

        // mServiceLooper is the IntentService's worker looper; idling it handles the queued
        // intents, and idling the main looper then delivers their local broadcasts.
        shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();

        // Only the cancel's error arrives, with no PLAYLIST_LOADED.
        assertEquals("ERROR:CANCELLED_LOADING", broadcasts.toString().trim());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, call("(read|get)Status", app));
        // The playlist the cancelled load read is discarded, and the expanded one stays current.
        assertEquals("the loaded playlist is dropped", expanded, playlist());
    }

    @Test
    public void loadReportsWhyNothingWasLoaded() throws Exception {
        // An empty name is reported through ERROR, while a missing file and an unreadable one both
        // arrive as PLAYLIST_NOT_LOADED with their own status.
        assertEquals("LOADING ERROR_LOADING / ERROR:ERROR_LOADING", run(load("", 0)));
        assertEquals("LOADING NOT_FOUND / PLAYLIST_NOT_LOADED:NOT_FOUND", run(load("none.json", 0)));
        OutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE);
        out.write("no playlist".getBytes("UTF-8"));
        out.close();
        assertEquals("the loader failed without an exception", "LOADING ERROR_LOADING / PLAYLIST_NOT_LOADED:ERROR_LOADING",
                run(load("bad.json", 0)));
        call("set\\w*Playlist", source());
        run(expand(android.R.array.phoneTypes));
        call("set\\w*Playlist", (Object) null);
        // Waits 5 ms so the mix.json written by the expand is older than the 1 ms max age, which
        // gives STALE and leaves no current playlist.
        Thread.sleep(5);
        assertEquals("LOADING STALE / PLAYLIST_NOT_LOADED:STALE", run(load("mix.json", 1)));
        assertNull(playlist());
    }

    @Test
    public void expandAndSaveWithoutAPlaylistFail() {
        // With no current playlist, both expand and save end in their error status.
        assertEquals("EXPANDING ERROR_EXPANDING / ERROR:ERROR_EXPANDING", run(expand(android.R.array.phoneTypes)));
        assertEquals("SAVING ERROR_SAVING / ERROR:ERROR_SAVING", run(intent("SAVE", "mix.json")));
        call("set\\w*Playlist", source());
        // organizationTypes has 3 entries against 8 in the other arrays, so the expansion fails
        // even though a playlist is set.
        assertEquals("arrays not lining up", "EXPANDING ERROR_EXPANDING / ERROR:ERROR_EXPANDING",
                run(expand(android.R.array.organizationTypes)));
    }

    /** Hands the intent to a new service instance, which handles it on this thread. */
    private String run(Intent intent) {
        statuses.setLength(0);
        broadcasts.setLength(0);
        // startCommand on a service built with buildIntentService handles the intent before it
        // returns, so its status writes are logged by the time it returns.
        Robolectric.buildIntentService(service, intent).create().startCommand(0, 1);
        // Local broadcasts are delivered from the main looper, so it must run before the
        // broadcasts are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Gives, e.g., "SAVING SAVED / PLAYLIST_SAVED"; trim removes the space left after the last
        // broadcast.
        return (statuses + "/ " + broadcasts).trim();
    }

    /** Logs the stored status and checks each is... query of the service against it. */
    private void logStatus() {
        PlaylistStatus status = (PlaylistStatus) call("(read|get)Status", app);
        statuses.append(status).append(' ');
        for (Method query : service.getDeclaredMethods()) {
            String name = query.getName();
            if (name.startsWith("is")) {
                // During EXPANDING every is... query must be true; during LOADING only those with
                // "Loading" in the name, during SAVING only those with "Saving". All are false at
                // any other status, such as SAVED.
                boolean expected = status == PlaylistStatus.EXPANDING
                        || name.contains("Loading") && status == PlaylistStatus.LOADING
                        || name.contains("Saving") && status == PlaylistStatus.SAVING;
                // call() treats the plain method name as a pattern that matches only itself and
                // passes app as the one argument.
                assertEquals(name + " at " + status, expected, call(name, app));
            }
        }
    }

    private Intent intent(String action, String file) {
        // Every intent names the service class explicitly and carries a FILENAME extra, which is
        // null for CANCEL.
        return new Intent(prefix + "action." + action, null, app, service).putExtra(EXTRA + "FILENAME", file);
    }

    private Intent load(String file, long maxAge) {
        // The max age goes in as a long extra.
        return intent("LOAD", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expand(int titles) {
        // File paths and descriptions come from imProtocols, track types from phoneTypes and
        // titles from the caller's array, and the result is saved to mix.json after expanding.
        return intent("EXPAND", "mix.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", android.R.array.imProtocols)
                .putExtra(EXTRA + "TITLES_RES_ID", titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.imProtocols)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.phoneTypes);
    }

    private static Playlist source() {
        Playlist playlist = new Playlist("mix", "Mix");
        playlist.creator = "DJ";
        playlist.annotation = "all night";
        playlist.info = "remix set";
        playlist.image = "cover.png";
        return playlist;
    }

    /** The source's fields with one track per entry of the arrays expand() names. */
    private String expansion() {
        // The expected text is built from the resources at run time, so it follows whatever the
        // framework arrays hold.
        String[] im = app.getResources().getStringArray(android.R.array.imProtocols);
        String[] phone = app.getResources().getStringArray(android.R.array.phoneTypes);
        StringBuilder expected = new StringBuilder("mix|Mix|DJ|all night|remix set|cover.png");
        for (int i = 0; i < im.length; i++) {
            // Track i reads "mix/i|phone[i]|im[i]|im[i]|phone[i]|0": id, title, path, description,
            // type and a duration of 0. The loop runs over im.length and relies on phoneTypes also
            // having 8 entries.
            expected.append("\nmix/").append(i).append('|').append(phone[i]).append('|').append(im[i])
                    .append('|').append(im[i]).append('|').append(phone[i]).append("|0");
        }
        return expected.toString();
    }

    private static String describe(Playlist p) {
        // A null field appears as "null", so a field the service fails to copy still shows up in
        // the comparison.
        StringBuilder s = new StringBuilder(p.id + "|" + p.title + "|" + p.creator + "|" + p.annotation + "|" + p.info + "|" + p.image);
        for (AudioItem t : p.tracks) {
            s.append('\n').append(t.trackId).append('|').append(t.title).append('|').append(t.path)
                    .append('|').append(t.description).append('|').append(t.type).append('|').append(t.duration);
        }
        return s.toString();
    }

    private Playlist playlist() {
        return (Playlist) call("get\\w*Playlist");
    }

    /** Calls the service's static whose name matches: the five name their statics differently. */
    private Object call(String name, Object... args) {
        for (Method method : service.getDeclaredMethods()) {
            // String.matches must match the whole name, and the argument count must equal the
            // parameter count; the first declared method passing both is invoked.
            if (method.getName().matches(name) && method.getParameterCount() == args.length) {
                try {
                    // Lets private statics be called; the null receiver works only because the
                    // matching methods are static.
                    method.setAccessible(true);
                    return method.invoke(null, args);
                } catch (ReflectiveOperationException e) {
                    // Reflection failures become AssertionErrors, so they show up as test
                    // failures.
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no static " + name);
    }
}
