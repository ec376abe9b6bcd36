/*
 * Runs queued download requests one after another on the IntentService worker thread, streaming
 * each URL into a file and reporting by local broadcast. onStartCommand notes cancels on the main
 * thread in cancelledUris, which the worker checks before connecting and after every read; the
 * queued CANCEL intent later clears the entry. Each broadcast is built by broadcast(), which
 * copies the request's URI, path, cache name and autoplay extras so receivers can match it to
 * their request. A failed or cancelled download deletes its target file.
 */
package com.dalravik.djalokfullbassremix;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH with HttpURLConnection, one request at a time, sending
 * ACCEPT_HEADER and refusing a response of a type in UNACCEPTABLE_MIME_TYPES. It broadcasts
 * DOWNLOADING, PROGRESS (bytes), DOWNLOADED, CANCELLED or ERROR, each with FROM_URI, TO_PATH,
 * AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT. CANCEL stops the download of FROM_URI.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.dalravik.djalokfullbassremix.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.dalravik.djalokfullbassremix.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.dalravik.djalokfullbassremix.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.dalravik.djalokfullbassremix.extra.TO_PATH";
    /**
     * Minimum gap between PROGRESS broadcasts during the copy; the final count is sent once more
     * after it.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * URIs whose cancel has arrived and not yet reached onHandleIntent, so every download of them
     * queued before the cancel stops.
     */
    private final Set<String> cancelledUris = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /** Copies the request's cache name and autoplay extras into a broadcast. */
    static void echoRequest(Intent request, Intent broadcast) {
        broadcast.putExtra("com.dalravik.djalokfullbassremix.extra.AUDIO_CACHE_FILENAME",
                request.getStringExtra("com.dalravik.djalokfullbassremix.extra.AUDIO_CACHE_FILENAME"));
        // AUTOPLAY is always written, as false when the request lacks it; the PendingIntent below
        // is copied only when present.
        broadcast.putExtra("com.dalravik.djalokfullbassremix.extra.AUTOPLAY",
                request.getBooleanExtra("com.dalravik.djalokfullbassremix.extra.AUTOPLAY", false));
        PendingIntent autoplayIntent = request.getParcelableExtra("com.dalravik.djalokfullbassremix.extra.AUTOPLAY_INTENT");
        if (autoplayIntent != null) {
            broadcast.putExtra("com.dalravik.djalokfullbassremix.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A cancel is noted here on the main thread, since its queued intent reaches onHandleIntent
     * only after the download it stops.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) &&
                ACTION_CANCEL.equals(intent.getAction()) &&
                (intent.getStringExtra(EXTRA_FROM_URI) != null)) {
            // Adding here, before super queues the intent, makes a running download of this URI
            // stop after its next read.
            cancelledUris.add(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            if (fromUri != null) {
                // The cancel has now passed every request queued before it, so the entry is
                // dropped and later requests for the URI download again.
                cancelledUris.remove(fromUri);
            }
            return;
        }
        // A request missing its URI or path is ignored without any broadcast.
        if ((fromUri == null) || (intent.getStringExtra(EXTRA_TO_PATH) == null)) {
            return;
        }

        File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
        HttpURLConnection connection = null;
        try {
            // A request queued before the cancel but not yet started reports CANCELLED without
            // connecting.
            if (cancelledUris.contains(fromUri)) {
                send(intent, "CANCELLED");
                return;
            }
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra("com.dalravik.djalokfullbassremix.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // A non-200 answer goes to the catch below, which deletes the file and reports the
                // generic download error rather than this code.
                throw new IOException(code + " " + connection.getResponseMessage());
            }

            String contentType = connection.getContentType();
            // Parameters and case are dropped: 'Audio/MPEG; charset=x' becomes 'audio/mpeg', and a
            // missing Content-Type becomes the empty string.
            String mimeType = ((contentType != null) ? contentType.split(";")[0].trim().toLowerCase(Locale.US) : "");
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.dalravik.djalokfullbassremix.extra.UNACCEPTABLE_MIME_TYPES");
            if ((unacceptable != null) && unacceptable.contains(mimeType)) {
                // Rejected before DOWNLOADING is sent and before the target file is opened, so an
                // existing file there is left untouched.
                sendError(intent, getString(R.string.unacceptable_mime_type, mimeType));
                return;
            }

            // getContentLength gives -1 when the length is unknown, so total becomes 0 there.
            long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            long lastProgressTime = 0;
            boolean cancelled = false;
            send(intent, "DOWNLOADING");
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) >= 0) {
                    // Checked after each read and before writing, so the chunk just read is
                    // dropped and both streams close on leaving the try.
                    if (cancelledUris.contains(fromUri)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    // With lastProgressTime at 0 the first chunk reports at once; after that,
                    // chunks arriving every 100 ms report on about every fifth one.
                    if (SystemClock.uptimeMillis() - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressTime = SystemClock.uptimeMillis();
                        sendProgress(intent, done, total);
                    }
                }
            }
            if (cancelled) {
                // The partial file is deleted before CANCELLED is sent.
                file.delete();
                send(intent, "CANCELLED");
                return;
            }
            // A last PROGRESS carries the final count, since the throttled loop may have skipped
            // the end.
            sendProgress(intent, done, total);
            send(intent, "DOWNLOADED");
        } catch (IOException e) {
            // Any I/O failure, including failing to open the target file, discards what was
            // written and reports the generic error with the URI.
            file.delete();
            sendError(intent, getString(R.string.unable_to_download, fromUri));
        } finally {
            if (connection != null) {
                // disconnect runs on every path, including the early returns.
                connection.disconnect();
            }
        }
    }

    private Intent broadcast(Intent request, String what) {
        Intent intent = new Intent(BROADCAST + what);
        // Receivers' filters must list CATEGORY_DEFAULT, since an intent matches only filters
        // holding all its categories.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        echoRequest(request, intent);
        return intent;
    }

    private void send(Intent request, String what) {
        localBroadcastManager.sendBroadcast(broadcast(request, what));
    }

    private void sendProgress(Intent request, long done, long total) {
        Intent intent = broadcast(request, "PROGRESS");
        intent.putExtra("com.dalravik.djalokfullbassremix.extra.PROGRESS_BYTES", done);
        // A TOTAL_BYTES of 0 means the server gave no length.
        intent.putExtra("com.dalravik.djalokfullbassremix.extra.TOTAL_BYTES", total);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void sendError(Intent request, String message) {
        Intent intent = broadcast(request, "ERROR");
        intent.putExtra("com.dalravik.djalokfullbassremix.extra.ERROR_MESSAGE", message);
        localBroadcastManager.sendBroadcast(intent);
    }
}
