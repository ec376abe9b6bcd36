/*
 * Checks that a PlaylistLoader stops once its state becomes CANCELLED. The load is cancelled after
 * it has started and must yield no playlist. The save is cancelled before it starts and must throw
 * InterruptedIOException without creating its file.
 */
package com.dalravik.djalokfullbassremix;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ContextWrapper;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A cancel (state CANCELLED, set from another thread) stops a running load or save. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistLoaderTest {

    @Test
    public void cancelledLoadKeepsNothingAndCancelledSaveWritesNothing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Playlist playlist = new Playlist("mix", "Mix");
        playlist.tracks.add(new AudioItem());
        // Writes mix.json first, so the load below finds a real file and only the cancel can stop
        // it.
        new Playlist.PlaylistLoader(playlist).save(app, "mix.json");

        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // The wrapper sets CANCELLED at the moment the loader opens the file, the way another
        // thread would cancel a load that has already started.
        loader.load(new ContextWrapper(app) {
            @Override
            public FileInputStream openFileInput(String name) throws FileNotFoundException {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                return super.openFileInput(name);
            }
        }, "mix.json");
        assertTrue(loader.isCancelled());
        // A cancelled loader hands back no playlist, even though the file was readable.
        assertNull(loader.createPlaylist(app));

        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(playlist);
        // The cancel is set before save begins, so the save must notice it and end with the
        // exception.
        saver.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        try {
            saver.save(app, "copy.json");
            fail("a cancelled save must not end normally");
        } catch (InterruptedIOException expected) {
            // The file check sits in the catch, because the test only gets here when save throws;
            // a normal return reaches fail above.
            assertFalse(app.getFileStreamPath("copy.json").exists());
        }
    }
}
