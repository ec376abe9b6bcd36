/*
 * Drives AudioCacheService through its start intents and through the AudioCacheControl it returns
 * from onBind. It checks what the service caches, broadcasts and starts. Robolectric only queues
 * each worker service the service starts: FileDownloader, AudioCacheSaver, AudioCacheLoader or
 * AudioCacheUpdater. handOn pops the next queued intent and runs a fresh instance of that class on
 * its worker looper. It then drains the main looper so broadcasts reach recorder. Tests call
 * handOn in the order the service starts its workers, then check the recorded actions, Accept
 * headers, cached files and the next started service.
 */
package com.dalravik.djalokfullbassremix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService as Android runs it: started with intents, bound for AudioCacheControl, and
 * every service it starts handed the intent it was started with. The remote host is an HTTP
 * server on 127.0.0.1; the app's cache directory (java.io.tmpdir, as Android sets it) is a
 * temporary folder.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action and extra name the service sends or reads.
     */
    private static final String X = "com.dalravik.djalokfullbassremix.";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled with 7 in setUp; both audio URLs serve these 20000 bytes, compared byte for byte with
     * the cached file.
     */
    private final byte[] song = new byte[20000];
    /**
     * Holds a /slow.mp3 reply after its first 1000 bytes. run and tearDown count it down, and
     * reply stops waiting after 5 seconds anyway.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * One entry per request, in order, so tests can count requests as well as check the header.
     */
    private final List<String> acceptHeaders = new ArrayList<>();
    /**
     * Every broadcast recorder received, in order of delivery.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Every service start() created, destroyed in tearDown unless a test removed it first.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    private String tmpDir;

    @Before
    public void setUp() throws IOException {
        // The property is process-wide, so it is saved here and restored in tearDown to keep it
        // from leaking into later tests.
        tmpDir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
        Arrays.fill(song, (byte) 7);
        // Port 0 lets the system pick a free port; url() reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/song.mp3", exchange -> reply(exchange, "audio/mpeg", song, false));
        server.createContext("/slow.mp3", exchange -> reply(exchange, "audio/mpeg", song, true));
        server.createContext("/page.html", exchange -> reply(exchange, "text/html; charset=utf-8", new byte[100], false));
        server.start();

        IntentFilter filter = new IntentFilter(X + "FileDownloader.broadcast.PROGRESS");
        for (String action : new String[] {"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED",
                "SAVED", "LOADED", "CANCELLED", "DELETED", "ERROR"}) {
            filter.addAction(X + "AudioCache.broadcast." + action);
        }
        // Every category an intent carries must be in the filter, so intents sent with DEFAULT
        // match only because it is added.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        for (ServiceController<AudioCacheService> service : services) {
            service.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Releases any reply still held in reply() before the server is stopped.
        slowRelease.countDown();
        server.stop(0);
        System.setProperty("java.io.tmpdir", tmpDir);
    }

    /**
     * Sends the length first, then the body; a slow reply writes 1000 bytes, flushes, and waits on
     * slowRelease before the other 19000.
     */
    private void reply(HttpExchange exchange, String type, byte[] body, boolean slow) throws IOException {
        acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            int start = (slow ? 1000 : 0);
            out.write(body, 0, start);
            out.flush();
            if (slow) {
                slowRelease.await(5, TimeUnit.SECONDS);
            }
            out.write(body, start, body.length - start);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Creates the service and delivers START as start id 1, as on a first start; the controller is
     * kept for tearDown.
     */
    private AudioCacheService start() {
        services.add(Robolectric.buildService(AudioCacheService.class,
                new Intent(X + "AudioCache.action.START")).create().startCommand(0, 1));
        return services.get(services.size() - 1).get();
    }

    private static AudioCacheControl bind(AudioCacheService service) {
        // The object the binder hands out is the service itself, cast to AudioCacheControl.
        return (AudioCacheControl) ((ServiceBinder<?>) service.onBind(new Intent())).getService();
    }

    private static void idle() {
        // Runs everything posted to the main looper, LocalBroadcastManager deliveries included.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Delivers one extra as start id 2, then idles so the broadcasts and starts it causes are
     * seen; a value that is neither String nor Boolean throws ClassCastException.
     */
    private void command(AudioCacheService service, String action, String extra, Object value) {
        Intent intent = new Intent(X + "AudioCache.action." + action);
        if (value instanceof String) {
            intent.putExtra(X + "extra." + extra, (String) value);
        }
        else {
            intent.putExtra(X + "extra." + extra, (Boolean) value);
        }
        service.onStartCommand(intent, 0, 2);
        idle();
    }

    /** The next service the app started, which must be of the given class. */
    private Intent next(Class<? extends Service> cls) {
        // Pops from Robolectric's queue of started services, so each intent can be taken once; an
        // empty queue gives null and fails the test.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(cls.getSimpleName() + " not started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Starts one instance with the intents, lets its worker finish, then delivers the broadcasts. */
    @SafeVarargs
    private final <T extends Service> void run(Class<T> cls, Intent... intents) {
        // A fresh instance per call, so only files and static state carry over between worker
        // runs.
        ServiceController<T> controller = Robolectric.buildService(cls).create();
        for (int i = 0; i < intents.length; i++) {
            // Start ids count up from 1, and all intents are queued before the worker runs.
            controller.withIntent(intents[i]).startCommand(0, i + 1);
        }
        // Lets any held /slow.mp3 reply finish so the worker is not left waiting on the server.
        slowRelease.countDown();
        // The worker looper is read from the instance's mServiceLooper field by reflection; idling
        // it handles every queued intent in order.
        Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        shadowOf(worker).idle();
        // Then the main looper, so broadcasts the worker sent reach recorder.
        idle();
        controller.destroy();
    }

    private void handOn(Class<? extends Service> cls) {
        run(cls, next(cls));
    }

    /**
     * queueDownload must accept the URI; the FileDownloader it started is run before the cached
     * path is read.
     */
    private String download(AudioCacheControl control, String uri) {
        assertTrue(control.queueDownload(uri));
        handOn(FileDownloader.class);
        return control.getCachedPath(uri);
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Keeps the last dot-separated segment, so X + "AudioCache.broadcast.DOWNLOADED"
            // becomes "DOWNLOADED".
            String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            if (!action.equals("STATUS_CHANGE") && !action.equals("PROGRESS")) {
                actions.add(action);
            }
        }
        return actions;
    }

    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            // The dot keeps "LOADED" from matching "DOWNLOADED", whose character before LOADED is
            // N.
            if (intent.getAction().endsWith("." + action)) {
                found = intent;
            }
        }
        assertNotNull(action, found);
        return found;
    }

    /**
     * Polls up to 500 times at 10 ms, about 5 seconds, idling the main looper each round so work
     * finished on other threads can post its results.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; (i < 500) && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void downloadIntentFetchesTheFileIntoTheCacheDirectory() throws IOException {
        AudioCacheService service = start();
        AudioCacheControl control = bind(service);
        String uri = url("/song.mp3");

        command(service, "DOWNLOAD", "FROM_URI", uri);
        // The service is in the foreground while the download is queued.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        handOn(FileDownloader.class);

        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), actions());
        // PROGRESS is left out of actions(), so its last value is checked here: all 20000 bytes.
        assertEquals(song.length, last("PROGRESS").getLongExtra(X + "extra.PROGRESS_BYTES", 0));
        assertEquals(Arrays.asList("audio/*"), acceptHeaders);
        String path = control.getCachedPath(uri);
        assertEquals(new File(control.getDirectory()), new File(path).getParentFile());
        assertArrayEquals(song, Files.readAllBytes(new File(path).toPath()));
        assertTrue(control.hasCachedFile(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, control.getCacheItem(uri).status);
    }

    @Test
    public void fileAlreadyInCacheIsNotFetchedAgain() {
        AudioCacheService service = start();
        AudioCacheControl control = bind(service);
        String path = download(control, url("/song.mp3"));
        broadcasts.clear();

        // Still accepted, but it only broadcasts ALREADY_IN_CACHE, starts no downloader, makes no
        // request and leaves the foreground.
        assertTrue(control.queueDownload(url("/song.mp3")));
        idle();

        assertEquals(Arrays.asList("ALREADY_IN_CACHE"), actions());
        assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(X + "extra.TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, acceptHeaders.size());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /** The network as ConnectivityUtil reports it, switched by the test. */
    @Implements(ConnectivityUtil.class)
    public static class ShadowConnectivityUtil {
        /**
         * Static so the static shadow method can read it; the test sets it back to false itself.
         */
        static boolean offline;

        @Implementation
        protected static boolean isAvailable() {
            return !offline;
        }
    }

    @Test
    @Config(shadows = ShadowConnectivityUtil.class)
    public void savedCacheIsReportedCachedByANewInstanceWhichDeletesTheFile() throws InterruptedException {
        AudioCacheService first = start();
        String uri = url("/song.mp3");
        String path = download(bind(first), uri);
        command(first, "SAVE_CACHE", "FILENAME", "saved.cache");
        handOn(AudioCacheSaver.class);
        assertTrue(actions().contains("SAVED"));
        // Removed from services so tearDown does not destroy it a second time.
        services.remove(0).destroy();
        // a new process: only the file is left
        AudioCacheService.registerCacheMap("saved.cache", null);

        AudioCacheService second = start();
        AudioCacheControl control = bind(second);
        // Starts an AudioCacheLoader for the saved file, run by handOn.
        control.switchCacheFile("saved.cache");
        handOn(AudioCacheLoader.class);
        assertTrue(actions().contains("LOADED"));
        assertTrue(control.hasCachedFile(uri));
        assertEquals(path, control.getCachedPath(uri));

        // Offline only while the DELETE command is handled; DELETED arrives later, so await polls
        // for it.
        ShadowConnectivityUtil.offline = true;
        command(second, "DELETE", "FROM_URI", uri);
        ShadowConnectivityUtil.offline = false;
        await(() -> actions().contains("DELETED"));
        assertFalse(new File(path).exists());
        assertFalse(control.hasCachedFile(uri));
    }

    @Test
    public void onlyIfChangedSavesOnlyAfterAChange() {
        AudioCacheService service = start();
        AudioCacheControl control = bind(service);
        command(service, "SAVE_CACHE", "FILENAME", "changes.cache");
        handOn(AudioCacheSaver.class);
        control.switchCacheFile("changes.cache");

        // Nothing changed since the save, so no saver is started.
        command(service, "SAVE_CACHE", "ONLY_IF_CHANGED", true);
        assertNull(shadowOf(app).getNextStartedService());

        // Moves the clock 10 ms before the change so it cannot share the save's time.
        SystemClock.sleep(10);
        control.setItemStatus(url("/song.mp3"), CacheItem.Status.QUEUED);
        command(service, "SAVE_CACHE", "ONLY_IF_CHANGED", true);
        // The saver is started for the current file, named in its FILENAME extra.
        assertEquals("changes.cache", next(AudioCacheSaver.class).getStringExtra(X + "extra.FILENAME"));
    }

    @Test
    public void switchCacheFileSavesTheCurrentFileAndLoadsTheOther() throws IOException {
        AudioCacheControl control = bind(start());
        String uri = url("/song.mp3");
        download(control, uri);
        // the first file chosen takes in what was gathered before
        control.switchCacheFile("first.cache");
        handOn(AudioCacheLoader.class);
        assertTrue(control.hasCachedFile(uri));

        // Switching saves first.cache before loading second.cache, so the saver runs first.
        control.switchCacheFile("second.cache");
        handOn(AudioCacheSaver.class);
        handOn(AudioCacheLoader.class);
        // second.cache holds nothing, so the map in memory loses the URI while first.cache on disk
        // keeps it.
        assertFalse(control.hasItem(uri));
        assertTrue(AudioCacheMap.readFrom(app.getFileStreamPath("first.cache")).hasCachedFile(uri));

        // Switching back starts only a saver for second.cache; the URI is known again without a
        // loader run.
        control.switchCacheFile("first.cache");
        assertEquals("second.cache", next(AudioCacheSaver.class).getStringExtra(X + "extra.FILENAME"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(control.hasCachedFile(uri));
    }

    @Test
    public void mergeCacheTakesInTheOtherFileAndDeletesIt() throws InterruptedException {
        AudioCacheService first = start();
        String uri = url("/song.mp3");
        download(bind(first), uri);
        command(first, "SAVE_CACHE", "FILENAME", "other.cache");
        handOn(AudioCacheSaver.class);
        services.remove(0).destroy();

        AudioCacheControl control = bind(start());
        control.switchCacheFile("merged.cache");
        handOn(AudioCacheLoader.class);
        // An item added before the merge must survive it.
        control.setItemStatus("queued", CacheItem.Status.QUEUED);
        control.mergeCache("other.cache");
        handOn(AudioCacheLoader.class);

        assertTrue(control.hasCachedFile(uri));
        assertTrue(control.hasItem("queued"));
        // The merged file's deletion is polled; once it is gone, merging the same name again
        // starts nothing.
        await(() -> !app.getFileStreamPath("other.cache").exists());
        control.mergeCache("other.cache");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void cacheFileFoundMissingInAMergeIsNotAskedForAgain() {
        AudioCacheControl control = bind(start());
        control.mergeCache("missing.cache");
        handOn(AudioCacheLoader.class);

        // A file already found missing is not loaded again, so no loader starts.
        control.mergeCache("missing.cache");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFileByTheUpdater() throws IOException {
        AudioCacheControl control = bind(start());
        control.switchCacheFile("a.cache");
        handOn(AudioCacheLoader.class);
        String uri = url("/song.mp3");
        // Queued while a.cache is current; its downloader runs only after the switch to b.cache.
        control.queueDownload(uri);
        Intent download = next(FileDownloader.class);
        control.switchCacheFile("b.cache");
        handOn(AudioCacheSaver.class);
        handOn(AudioCacheLoader.class);
        broadcasts.clear();

        run(FileDownloader.class, download);
        // The current map does not get the item; AudioCacheUpdater records it in a.cache instead.
        assertFalse(control.hasItem(uri));
        handOn(AudioCacheUpdater.class);

        assertTrue(actions().contains("DOWNLOADED"));
        assertTrue(AudioCacheMap.readFrom(app.getFileStreamPath("a.cache")).hasCachedFile(uri));
    }

    @Test
    public void cancelStopsTheDownloadAndDropsThePartialFile() {
        AudioCacheControl control = bind(start());
        String uri = url("/slow.mp3");
        control.queueDownload(uri);
        Intent download = next(FileDownloader.class);
        // The cancel comes before the downloader runs and reaches it as a second FileDownloader
        // intent; run feeds both to one instance in order.
        control.cancelDownload(uri);

        run(FileDownloader.class, download, next(FileDownloader.class));

        assertEquals(CacheItem.Status.CANCELLED, control.getCacheItem(uri).status);
        assertFalse(control.hasCachedFile(uri));
        // The path is still known after the cancel, but no file is left there.
        assertFalse(new File(control.getCachedPath(uri)).exists());
    }

    @Test
    public void unacceptableTypeOrUnreachableHostEndsInAnError() throws IOException {
        int closedPort;
        // Binding port 0 and closing the socket leaves a port with nothing listening.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        AudioCacheControl control = bind(start());
        String[] uris = {url("/page.html"), "http://127.0.0.1:" + closedPort + "/song.mp3"};
        // Paired with uris by index: the HTML page is refused for its type, the closed port for
        // failing to connect.
        String[] messages = {"Not an audio file: text/html", "Unable to download " + uris[1]};
        for (int i = 0; i < uris.length; i++) {
            download(control, uris[i]);

            assertEquals(CacheItem.Status.ERROR, control.getCacheItem(uris[i]).status);
            assertFalse(control.hasCachedFile(uris[i]));
            assertEquals(messages[i], last("ERROR").getStringExtra(X + "extra.ERROR_MESSAGE"));
            assertEquals(uris[i], last("ERROR").getStringExtra(X + "extra.FILE"));
        }
    }

    @Test
    public void itemStateSetThroughTheControlIsKeptAndBroadcast() {
        AudioCacheControl control = bind(start());
        String uri = url("/song.mp3");

        // Set straight through the control with progress 40; idle delivers the STATUS_CHANGE.
        control.setItemProgressStatus(uri, 40, CacheItem.Status.DOWNLOADING);
        idle();

        assertTrue(control.hasItem(uri));
        assertEquals(40, control.getCacheItem(uri).progress);
        assertEquals(CacheItem.Status.DOWNLOADING, control.getCacheItem(uri).status);
        Intent change = last("STATUS_CHANGE");
        assertEquals(uri, change.getStringExtra(X + "extra.FILE"));
        assertEquals("DOWNLOADING", change.getStringExtra(X + "extra.STATUS"));
        // A URI never touched is not an item.
        assertFalse(control.hasItem(url("/other.mp3")));
    }

    @Test
    public void mapPastMaxItemsDropsTheLeastRecentlyUsedAndDeletesItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // A map capped at 2 items whose listener records each deletion as key and success flag.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        File file = tmp.newFile("old.mp3");
        map.setFilePath("old", file.getPath());
        map.setItemFlag("old", true);
        map.setItemStatus("kept", CacheItem.Status.READY);
        map.setItemStatus("old", CacheItem.Status.DOWNLOADED);
        // Reading kept makes it more recent than old, so adding a third item evicts old.
        map.getItem("kept");

        map.setItemStatus("new", CacheItem.Status.QUEUED);

        assertFalse(map.hasItem("old"));
        assertTrue(map.hasItem("kept"));
        // The file is deleted off the caller's path, so the listener call is polled for.
        await(() -> !deleted.isEmpty());
        assertEquals(Arrays.asList("old true"), deleted);
        assertFalse(file.exists());
    }
}
