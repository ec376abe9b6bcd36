package com.dalravik.djalokfullbassremix;

import static com.dalravik.djalokfullbassremix.ScreenHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * Each player screen, opened as the launcher does, with its playlist service run for it. Track 0
 * of each screen is a file, track 2 a stream.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreenTest {
    /**
     * One run per row; {0} names each run after its screen class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                { Audioplayer_1597912242_b85b043315.class, R.array.titles_b85b043315 },
                { Audioplayer_1597913152_f18c0c53b6.class, R.array.titles_f18c0c53b6 },
                { Audioplayer_1597914178_0867ddce4b.class, R.array.titles_0867ddce4b },
                { Audioplayer_1597914990_e8db62d227.class, R.array.titles_e8db62d227 } });
    }

    /**
     * The screen under test and the string-array resource its track titles must match, in order.
     */
    private final Class<? extends PlayerActivity> screenClass;
    private final int titlesResId;
    private final Application application = RuntimeEnvironment.getApplication();
    private HttpServer server;

    public PlayerScreenTest(Class<? extends PlayerActivity> screenClass, int titlesResId) {
        this.screenClass = screenClass;
        this.titlesResId = titlesResId;
    }

    @After
    public void stopServer() {
        // Only tests that called serve have a server; stopping it frees the fixed port for the
        // next test.
        if (server != null)
            server.stop(0);
    }

    /** The host of audio_host on 127.0.0.1:8089: serves stubs/, or answers 404 to everything. */
    private void serve(boolean files) throws IOException {
        // A fixed port, so create throws BindException if 8089 is already held.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        server.createContext("/", (HttpExchange exchange) -> {
            File file = new File("stubs", exchange.getRequestURI().getPath());
            // Paths resolve under the stubs directory of the working directory; with files false
            // every request finds no body.
            byte[] body = files && file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            if (body != null)
                exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            // A length of -1 means no body, used for HEAD and for 404; a HEAD for an existing file
            // still gets 200 and the Content-Type.
            exchange.sendResponseHeaders(body != null ? 200 : 404, head || body == null ? -1 : body.length);
            if (body != null && !head)
                exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    private PlayerActivity open() throws Exception {
        return ScreenHost.open(screenClass);
    }

    private static AudioItem track(PlayerActivity screen, int position) {
        return screen.getPlaylist().tracks.get(position);
    }

    private static String line(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Waits until the latest dialog holds track_line1, then requires it showing and no dialog 3 on
     * its activity.
     */
    private static Dialog shownTrackDialog() throws InterruptedException {
        assertTrue(await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.track_line1) != null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(dialog.getOwnerActivity()).getDialogById(3));
        return dialog;
    }

    @Test
    public void listsItsExpandedPlaylist() throws Exception {
        PlayerActivity screen = open();

        ListAdapter list = ScreenHost.trackList(screen).getAdapter();
        String[] titles = application.getResources().getStringArray(titlesResId);
        // One adapter item per title, checked in count and order.
        assertEquals(titles.length, list.getCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], list.getItem(i));
    }

    @Test
    public void tapShowsTheInfoReadFromTheTagsInDialog2() throws Exception {
        PlayerActivity screen = open();
        AudioItem item = track(screen, 0);
        // The retriever shadow answers by address, so the metadata is keyed by the address the
        // resolver gives this track.
        String address = AudioItemResolver.addressOf(screen, item);
        ShadowMediaMetadataRetriever.addMetadata(address, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag Artist");
        ShadowMediaMetadataRetriever.addMetadata(address, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tag Album");
        // The tag duration 500 is written back into the AudioItem, checked below.
        ShadowMediaMetadataRetriever.addMetadata(address, MediaMetadataRetriever.METADATA_KEY_DURATION, "500");

        ScreenHost.tap(screen, 0);

        Dialog dialog = shownTrackDialog();
        assertEquals(item.title, line(dialog, R.id.track_line1));
        String rest = line(dialog, R.id.track_line2) + "|" + line(dialog, R.id.track_line3) + "|"
                + line(dialog, R.id.track_line4);
        assertTrue(rest, rest.contains("Tag Artist|Tag Album"));
        assertEquals(500, item.duration);
    }

    @Test
    public void streamIsShownWithoutReadingItsSource() throws Exception {
        PlayerActivity screen = open();
        AudioItem stream = track(screen, 2);
        assertEquals("stream", stream.type);
        // Reading this address would throw, so a dialog with no toast shows the source was never
        // read.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(AudioItemResolver.addressOf(screen, stream)),
                new IllegalArgumentException("read"));

        ScreenHost.tap(screen, 2);

        assertEquals(stream.title, line(shownTrackDialog(), R.id.track_line1));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void failedReadSaysSoInAToast() throws Exception {
        PlayerActivity screen = open();
        // The tag read for track 0 throws, which must give the toast and no dialog 3.
        ShadowMediaMetadataRetriever.addException(
                DataSource.toDataSource(AudioItemResolver.addressOf(screen, track(screen, 0))),
                new IllegalArgumentException("unreadable"));

        ScreenHost.tap(screen, 0);

        assertTrue(await(() -> ShadowToast.getLatestToast() != null));
        assertEquals(application.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
    }

    /** Taps track 0 and Play in dialog 2. */
    private PlayerActivity play() throws Exception {
        PlayerActivity screen = open();
        ScreenHost.tap(screen, 0);
        shownTrackDialog().findViewById(R.id.play).performClick();
        return screen;
    }

    @Test
    public void playOnAServedTrackReachesAudioServicesPlayer() throws Exception {
        // Serves the files so the track address answers with audio.
        serve(true);
        PlayerActivity screen = play();
        String address = AudioItemResolver.addressOf(screen, track(screen, 0));
        // Gives the player shadow a 500 ms duration and no preparation delay for this source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(address), new ShadowMediaPlayer.MediaInfo(500, 0));

        // The screen starts AudioService asynchronously; the intent it started is used to create
        // the service.
        assertTrue(await(() -> shadowOf(application).peekNextStartedService() != null));
        Intent intent = shadowOf(application).getNextStartedService();
        AudioService service = Robolectric.buildService(AudioService.class, intent).create().startCommand(0, 1).get();
        await(() -> service.player.isPlaying());

        assertEquals(DataSource.toDataSource(address), shadowOf(service.player).getDataSource());
        assertTrue(service.player.isPlaying());

        // Called after playback started, with the very playlist object the screen holds.
        AudioService.onPlaylistExpanded(screen.getPlaylist());
        assertFalse("playback from a playlist replaced by its expansion stops", service.player.isPlaying());
    }

    /**
     * Play fails before any service starts, and the toast shows exactly the kept message.
     */
    private void assertPlayShowsTheKeptMessage() throws Exception {
        PlayerActivity screen = play();

        assertTrue(await(() -> ShadowToast.getLatestToast() != null));
        assertNotNull(screen.keptMessage());
        assertEquals(screen.keptMessage(), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(application).getNextStartedService());
    }

    @Test
    public void missingFileKeepsAndShowsTheMessage() throws Exception {
        // Every request gets 404, the missing-file case.
        serve(false);
        assertPlayShowsTheKeptMessage();
    }

    @Test
    public void unreachableHostKeepsAndShowsTheMessage() throws Exception {
        // No server listens on 8089, so connecting fails.
        assertPlayShowsTheKeptMessage();
    }

    @Test
    public void otherErrorCodeLeavesTheKeptMessage() throws Exception {
        PlayerActivity screen = open();
        // The listener comes straight from the screen so error codes can be fed to it directly.
        AudioItemResolver.Listener listener = screen.resolverListener(track(screen, 0));

        // Code -1 sets the kept message and code -2 leaves it, so "file missing" stays.
        listener.onError("file missing", -1);
        listener.onError("something else", -2);

        assertEquals("file missing", screen.keptMessage());
    }
}
