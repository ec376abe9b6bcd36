/*
 * Non-stream tracks get a HEAD request on a new thread, judged by response code and content type.
 * The result is the final address after redirects, or else an error code. It is posted through a
 * Handler on the main looper to the listener.
 */
package com.dalravik.djalokfullbassremix;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

/**
 * Turns a track's file into the address a player can open. A remote file is checked with an HTTP
 * request off the main thread; the listener is answered on the main thread.
 */
public class AudioItemResolver {

    /** The host could not be reached. */
    static final int ERROR_UNREACHABLE = -3;
    /** The file is not there, or is not audio. */
    static final int ERROR_NOT_AUDIO = -1;

    /** The track type whose source carries no tags to read. */
    static final String TRACK_TYPE_STREAM = "stream";

    public interface Listener {
        void onResolved(ResolvedAudio resolved);

        void onError(String message, int errorCode);
    }

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public AudioItemResolver(Context context) {
        // Keeping the application context means a resolver never holds an activity.
        this.context = context.getApplicationContext();
    }

    /**
     * The track's path, taken against the host setting unless it is an address already.
     */
    public static String addressOf(Context context, AudioItem item) {
        // URI.resolve keeps an absolute path as it is and resolves a relative one against the host
        // setting, so a.mp3 under a host ending in /music/ becomes that host's /music/a.mp3;
        // URI.create throws IllegalArgumentException on a malformed string.
        return URI.create(context.getString(R.string.audio_host)).resolve(item.path).toString();
    }

    public void resolve(final AudioItem item, final Listener listener) {
        final String address = addressOf(context, item);
        // Streams skip the check, and the listener is then called at once on the calling thread,
        // not through mainHandler.
        if (TRACK_TYPE_STREAM.equals(item.type)) {
            listener.onResolved(new ResolvedAudio(address));
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                int errorCode = 0;
                String resolvedAddress = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
                    // HEAD fetches headers only; HttpURLConnection follows redirects only within
                    // the same protocol.
                    connection.setInstanceFollowRedirects(true);
                    connection.setRequestMethod("HEAD");
                    try {
                        String type = connection.getContentType();
                        // Any non-2xx code, a missing type or a type not starting with audio/
                        // fails: 404 divided by 100 is 4 and fails, 206 gives 2 and passes.
                        if (connection.getResponseCode() / 100 != 2 || type == null || !type.startsWith("audio/")) {
                            errorCode = ERROR_NOT_AUDIO;
                        } else {
                            // After redirects, getURL is the address finally reached, and that is
                            // what the player gets.
                            resolvedAddress = connection.getURL().toString();
                        }
                    } finally {
                        connection.disconnect();
                    }
                } catch (IOException e) {
                    // Covers failures to connect or read; MalformedURLException is an IOException
                    // too, so a bad address also ends here.
                    errorCode = ERROR_UNREACHABLE;
                }
                final int code = errorCode;
                final String playAddress = resolvedAddress;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Zero means success; the failure message is built from the item's title,
                        // whatever the code.
                        if (code == 0) {
                            listener.onResolved(new ResolvedAudio(playAddress));
                        } else {
                            listener.onError(context.getString(R.string.unable_to_play, item.title), code);
                        }
                    }
                });
            }
        }).start();
    }
}
