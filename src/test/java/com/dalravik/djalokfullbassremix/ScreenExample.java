/*
 * Prints, for each screen that PlayerScreenTest.screens() lists, its title and track list, then
 * the six lines of dialog 2 after a tap on the first track. It asserts nothing, so it only fails
 * when a step throws.
 */
package com.dalravik.djalokfullbassremix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * The README's example: opens each player screen as the launcher does, runs its playlist service
 * and prints what it lists and what dialog 2 shows for its first track. The tags come from
 * Robolectric's retriever: mvn -q test -Dtest=ScreenExample
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenExample {
    /**
     * The six TextViews of dialog 2, printed in this order.
     */
    private static final int[] LINES = { R.id.track_line1, R.id.track_line2, R.id.track_line3, R.id.track_line4,
            R.id.track_line5, R.id.track_line6 };

    @Test
    @SuppressWarnings("unchecked")
    public void printScreens() throws Exception {
        // The first element of each parameter row is the screen class.
        for (Object[] parameters : PlayerScreenTest.screens()) {
            PlayerActivity screen = ScreenHost.open((Class<? extends PlayerActivity>) parameters[0]);
            System.out.println(screen.getTitle() + " lists:");
            ListAdapter tracks = ScreenHost.trackList(screen).getAdapter();
            for (int i = 0; i < tracks.getCount(); i++)
                System.out.println("  " + tracks.getItem(i));

            // The tags are registered under the same address the resolver gives the first track,
            // so the retriever returns them when the dialog asks. They must be in place before the
            // tap.
            String address = AudioItemResolver.addressOf(screen, screen.getPlaylist().tracks.get(0));
            ShadowMediaMetadataRetriever.addMetadata(address, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Some Artist");
            ShadowMediaMetadataRetriever.addMetadata(address, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Some Album");
            ScreenHost.tap(screen, 0);
            // The dialog only appears once the main looper has run, so this polls for up to 5 s.
            ScreenHost.await(() -> shadowOf(screen).getDialogById(2) != null);
            Dialog dialog = ShadowDialog.getLatestDialog();
            System.out.println("dialog 2 for " + address + ":");
            for (int line : LINES)
                System.out.println("  | " + ((TextView) dialog.findViewById(line)).getText());
        }
    }
}
