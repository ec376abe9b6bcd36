/*
 * Subclasses bind this screen to one playlist through the constructor's service class, action
 * prefix, id and resources, and through the abstract hooks. onCreate registers PlaylistReceiver
 * and starts LOAD. PLAYLIST_NOT_LOADED triggers expandPlaylist, and a loaded or expanded playlist
 * fills the list. A tap stores shownItem, reads tags on a new thread and posts the subclass's
 * listener or error runnable back to the main thread. Play resolves shownItem through
 * PlayListener, which forwards to the subclass's resolver listener; trackView is inflated once and
 * serves as dialog 2's content for every track.
 */
package com.dalravik.djalokfullbassremix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;

/**
 * What the four player screens share. Opened, a screen asks its own playlist service to load its
 * playlist file; when there is none yet, it hands the service a playlist with its id and title and
 * has it expanded from its four string arrays, and saved. It lists the tracks' titles. A tap on a
 * track reads the track's info off the main thread (dialog 3 meanwhile) and hands it to the
 * screen's helpers, which fill the screen's fields and show them in dialog 2. Play in dialog 2
 * resolves the shown track; a resolved one plays in AudioService.
 */
abstract class PlayerActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {
    private static final String EXTRA_PREFIX = "com.dalravik.djalokfullbassremix.PlaylistManager.extra.";
    /**
     * Suffixes after actionPrefix + "broadcast."; onReceive strips that same prefix to recover
     * them.
     */
    private static final String[] BROADCASTS = { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR" };
    /**
     * Index i of showTrackViews' values goes to line i + 1.
     */
    private static final int[] TRACK_VIEWS = { R.id.track_line1, R.id.track_line2, R.id.track_line3,
            R.id.track_line4, R.id.track_line5, R.id.track_line6 };

    private final Class<? extends Service> playlistService;
    private final String actionPrefix;
    private final String playlistId;
    private final int titleResId;
    /**
     * Indexes 0 to 3 are read by expandPlaylist, so fewer than four ids throw there.
     */
    private final int[] arrayResIds;

    private final BroadcastReceiver playlistReceiver = new PlaylistReceiver();
    private ArrayAdapter<String> trackTitles;
    private View trackView;
    /**
     * Set on every tap and read by Play; null until the first tap.
     */
    private AudioItem shownItem;
    private AudioItemResolver resolver;

    /**
     * @param arrayResIds the screen's string arrays: files, titles, descriptions, track types
     */
    PlayerActivity(Class<? extends Service> playlistService, String actionPrefix, String playlistId, int titleResId,
            int... arrayResIds) {
        this.playlistService = playlistService;
        this.actionPrefix = actionPrefix;
        this.playlistId = playlistId;
        this.titleResId = titleResId;
        this.arrayResIds = arrayResIds;
    }

    /** The playlist service's LOAD intent for the file. */
    abstract Intent loadIntent(String fileName);

    /** The playlist the screen's service holds. */
    abstract Playlist getPlaylist();

    abstract void setPlaylist(Playlist playlist);

    abstract TrackInfoListener trackInfoListener(AudioItem item);

    /** Shows a track without reading its info. */
    abstract Runnable trackInfoFallback(AudioItem item);

    /** Tells that the info could not be read. */
    abstract Runnable trackInfoError();

    abstract AudioItemResolver.Listener resolverListener(AudioItem item);

    /** The message the resolver listener kept. */
    abstract String keptMessage();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView tracks = new ListView(this);
        trackTitles = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        tracks.setAdapter(trackTitles);
        tracks.setOnItemClickListener(this);
        setContentView(tracks);
        // Inflated once with no parent; the same view instance is updated for every track and
        // shown in dialog 2.
        trackView = getLayoutInflater().inflate(R.layout.track_info, null);
        trackView.findViewById(R.id.play).setOnClickListener(this);
        resolver = new AudioItemResolver(this);

        IntentFilter filter = new IntentFilter();
        for (String broadcast : BROADCASTS)
            filter.addAction(actionPrefix + "broadcast." + broadcast);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before LOAD is started, so the service's answer to it is not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(loadIntent(playlistFile()));
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so no broadcast reaches a destroyed screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    private String playlistFile() {
        return playlistId + ".playlist";
    }

    private void expandPlaylist() {
        // The empty playlist with this screen's id and title is set in the service's holder before
        // EXPAND starts.
        setPlaylist(new Playlist(playlistId, getString(titleResId)));
        Intent expand = new Intent(actionPrefix + "action.EXPAND", null, this, playlistService);
        expand.putExtra(EXTRA_PREFIX + "FILES_RES_ID", arrayResIds[0]);
        expand.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", arrayResIds[1]);
        expand.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", arrayResIds[2]);
        expand.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", arrayResIds[3]);
        // This is the same name onCreate loads: playlistId + ".playlist".
        expand.putExtra(EXTRA_PREFIX + "FILENAME", playlistFile());
        expand.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(expand);
    }

    private void listTracks() {
        trackTitles.clear();
        // Titles are added in playlist order, which onItemClick relies on to map a list position
        // to its track.
        for (AudioItem item : getPlaylist().tracks)
            trackTitles.add(item.title);
    }

    private final class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // For prefix "p." the action "p.broadcast.ERROR" leaves "ERROR".
            String broadcast = intent.getAction().substring(actionPrefix.length() + "broadcast.".length());
            if ("PLAYLIST_NOT_LOADED".equals(broadcast)) {
                expandPlaylist();
            } else if ("ERROR".equals(broadcast)) {
                Toast.makeText(PlayerActivity.this,
                        getString(R.string.playlist_error, intent.getStringExtra(EXTRA_PREFIX + "STATUS")),
                        Toast.LENGTH_LONG).show();
            } else {
                // PLAYLIST_LOADED and PLAYLIST_EXPANDED both end here and rebuild the list from
                // the service's current playlist.
                listTracks();
            }
        }
    }

    /**
     * A tap on a track shows its info: a stream's at once, another's once read from its tags.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final AudioItem item = getPlaylist().tracks.get(position);
        shownItem = item;
        // Stream items skip tag reading; the fallback runs here on the main thread.
        if (AudioItemResolver.TRACK_TYPE_STREAM.equals(item.type)) {
            trackInfoFallback(item).run();
            return;
        }
        // Dialog 3 shows while the tags are read off the main thread.
        showDialog(3);
        final String address = AudioItemResolver.addressOf(this, item);
        // The helpers are created here on the main thread and only captured by the worker lambda.
        final TrackInfoListener listener = trackInfoListener(item);
        final Runnable error = trackInfoError();
        new Thread(() -> {
            Runnable answer;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(address, new HashMap<String, String>());
                TrackInfo info = readTrackInfo(retriever, item);
                answer = () -> listener.onTrackInfo(info);
            } catch (RuntimeException e) {
                answer = error;
            } finally {
                try {
                    retriever.release();
                } catch (IOException e) {
                    // released all the same
                }
            }
            // Both answers touch views and dialogs, so they are posted to the main thread.
            runOnUiThread(answer);
        }).start();
    }

    /**
     * Puts the duration on the item; returns null when the source has no title, artist, album or
     * genre.
     */
    private static TrackInfo readTrackInfo(MediaMetadataRetriever retriever, AudioItem item) {
        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        if (duration != null)
            item.duration = Long.parseLong(duration);
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        // Null only when all four tags are missing; the duration was still stored on the item.
        if (info.title == null && info.artist == null && info.album == null && info.genre == null)
            return null;
        return info;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Activity keeps a created dialog per id until removeDialog, so dialog 2 is built once
        // around trackView, while dialog 3 is rebuilt after each removeDialog(3).
        if (id == 2)
            return new AlertDialog.Builder(this).setView(trackView).create();
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        }
        return super.onCreateDialog(id);
    }

    /** Fills dialog 2's six lines with the screen's track fields, in the screen's order. */
    void showTrackViews(String... values) {
        // values needs at least six entries; extra ones are ignored, and fewer throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < TRACK_VIEWS.length; i++)
            ((TextView) trackView.findViewById(TRACK_VIEWS[i])).setText(values[i]);
    }

    /** Empties dialog 2's views. */
    void clearTrackInfo() {
        showTrackViews("", "", "", "", "", "");
    }

    /** Play is ready again for the track newly shown. */
    void resetPlayback() {
        trackView.findViewById(R.id.play).setEnabled(true);
    }

    /** Play: resolves the shown track; Play stays off until it fails or another track is shown. */
    @Override
    public void onClick(View play) {
        // Disabled first so a second tap cannot start another resolve; resetPlayback re-enables
        // it.
        play.setEnabled(false);
        // The screen's resolver listener is wrapped so that errors also show the kept message and
        // restore Play.
        resolver.resolve(shownItem, new PlayListener(resolverListener(shownItem)));
    }

    /** Hands the resolved source to AudioService, which plays it from the screen's playlist. */
    void processTrackInfo(AudioItem item, ResolvedAudio resolved) {
        // AudioService gets the whole playlist along with the resolved source.
        AudioService.play(this, getPlaylist(), resolved);
    }

    /**
     * Passes the resolver's answer to the screen's listener; on an error, shows the message the
     * listener kept.
     */
    private final class PlayListener implements AudioItemResolver.Listener {
        private final AudioItemResolver.Listener listener;

        PlayListener(AudioItemResolver.Listener listener) {
            this.listener = listener;
        }

        @Override
        public void onResolved(ResolvedAudio resolved) {
            listener.onResolved(resolved);
        }

        @Override
        public void onError(String message, int errorCode) {
            // The subclass listener runs first so it can store the message before keptMessage() is
            // read.
            listener.onError(message, errorCode);
            Toast.makeText(PlayerActivity.this, keptMessage(), Toast.LENGTH_LONG).show();
            // Only an error re-enables Play here; after a success it stays off until another track
            // is shown.
            resetPlayback();
        }
    }
}
