/*
 * Keeps per-URI download state in an access-ordered LinkedHashMap whose eviction hook enforces
 * maxItems and removes evicted files through FileDeleteTask. Setters create an item on first use
 * through obtainItem, and every lookup by get counts as a use, moving that key to the most recent
 * end. Status changes reach statusListener after the state is stored and outside the map's lock.
 * writeTo and readFrom move the whole map to and from a JSON file and keep its recency order.
 */
package com.dalravik.djalokfullbassremix;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache: at most maxItems items keyed by URI, the least recently used dropped first.
 * Dropping an item whose file is cached deletes that file and tells deleteListener. Every status
 * change goes to statusListener. Methods may be called from the service and its workers alike.
 */
public class AudioCacheMap {
    public interface CacheDeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * With maxItems 0 every put is evicted at once, since size 1 exceeds 0, so this map always
     * stays empty and setters on it change an item it no longer holds.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    /**
     * Read once into a local before use, so the null check and the call always see the same
     * listener even if another thread reassigns the field.
     */
    public CacheStatusListener statusListener;
    public CacheDeleteListener deleteListener;

    private final int maxItems;
    /**
     * The third argument true orders entries by access, oldest first; put and get count as access,
     * containsKey and iteration do not.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Runs after each put: with maxItems 3, the fourth distinct key makes size 4, so the
            // least recently used entry goes.
            if (size() <= maxItems) {
                return false;
            }
            CacheItem item = eldest.getValue();
            // Only an entry with the cached flag and a non-empty path has a file to delete; the
            // entry itself is dropped either way.
            if (item.cached && (item.path.length() > 0)) {
                deleteFile(eldest.getKey(), item.path);
            }
            return true;
        }
    };

    public AudioCacheMap(int maxItems, CacheDeleteListener deleteListener) {
        this.maxItems = maxItems;
        this.deleteListener = deleteListener;
    }

    /**
     * deleteListener is read when the result arrives, not when deletion starts, so whichever
     * listener is set at that moment gets it.
     */
    private void deleteFile(final String key, final String path) {
        new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
            @Override
            public void onDeleteResult(boolean deleted) {
                CacheDeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onFileDeleted(key, path, deleted);
                }
            }
        }).execute(path);
    }

    /**
     * A folder in the app's cache directory: Android points java.io.tmpdir there in every app process.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    /** The name a download of key is stored under: a hash of the URI and its last segment. */
    public String getCacheFileName(String key) {
        // A null key yields an empty name; any other key gets at least the eight hex digits and
        // the underscore.
        if (key == null) {
            return "";
        }
        // Query and fragment are cut first, then only the last path segment is kept, and any
        // character outside letters, digits, dot, underscore and hyphen becomes an underscore: a
        // key ending in a/my song.mp3?x=1 gives my_song.mp3.
        String name = key.replaceFirst("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // The whole key's hashCode is prefixed, so URIs ending in the same segment normally
        // differ; %08x prints a negative hash in two's complement, so -1 gives ffffffff.
        return String.format("%08x_%s", key.hashCode(), name);
    }

    /** The path a new download of key is written to. */
    public String getTempPath(String key) {
        return new File(getDirectory(), getCacheFileName(key)).getPath();
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * A cached flag without a path, or a path without the flag, does not count as a cached file.
     */
    public synchronized boolean hasCachedFile(String key) {
        CacheItem item = items.get(key);
        return (item != null) && item.cached && (item.path.length() > 0);
    }

    public synchronized String getCachedPath(String key) {
        CacheItem item = items.get(key);
        // Returns the recorded path whether or not the item is flagged cached, and an empty string
        // for an unknown key.
        return ((item != null) ? item.path : "");
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key yields CacheItem.empty(), which is not put into the map.
        return ((item != null) ? item : CacheItem.empty());
    }

    public synchronized CacheItem.Status getItemStatus(String key) {
        CacheItem item = items.get(key);
        // Unlike getItem, an unknown key gives null here.
        return ((item != null) ? item.status : null);
    }

    /**
     * Callers hold the map's lock; putting a new item may evict the least recently used one.
     */
    private CacheItem obtainItem(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    public synchronized void setFilePath(String key, String path) {
        obtainItem(key).path = ((path != null) ? path : "");
    }

    public synchronized void setItemFlag(String key, boolean flag) {
        obtainItem(key).cached = flag;
    }

    public synchronized void setItemProgress(String key, int progress) {
        obtainItem(key).progress = progress;
    }

    public void setItemStatus(String key, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            // Decided under the same lock as the write, so of two threads setting one status only
            // the first sees a change; a new key always counts as changed.
            changed = (!items.containsKey(key)) || (items.get(key).status != status);
            obtainItem(key).status = status;
        }
        // The listener runs after the lock is released, so this thread holds no lock while
        // listener code runs.
        if (changed) {
            notifyStatus(key, status);
        }
    }

    public void setItemProgressStatus(String key, int progress, CacheItem.Status status) {
        // The two steps lock separately, so another thread can see the new progress before the new
        // status.
        setItemProgress(key, progress);
        setItemStatus(key, status);
    }

    private void notifyStatus(String key, CacheItem.Status status) {
        CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /** Takes in the other map's items, in its order, in place of items under the same keys. */
    public void mergeFrom(AudioCacheMap other) {
        // Keys and statuses are collected under both locks and reported only after both are
        // released, in merge order.
        List<String> changed = new ArrayList<>();
        List<CacheItem.Status> statuses = new ArrayList<>();
        synchronized (other) {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                    CacheItem item = entry.getValue();
                    // Copied field by field, so the two maps never share an item object.
                    CacheItem copy = CacheItem.empty();
                    copy.status = item.status;
                    copy.progress = item.progress;
                    copy.cached = item.cached;
                    copy.path = item.path;
                    // put counts as access, so merged keys become most recently used in other's
                    // order; going past maxItems evicts this map's oldest entries and deletes
                    // their cached files.
                    CacheItem old = items.put(entry.getKey(), copy);
                    if ((old == null) || (old.status != copy.status)) {
                        changed.add(entry.getKey());
                        statuses.add(copy.status);
                    }
                }
            }
        }
        for (int i = 0; i < changed.size(); i++) {
            notifyStatus(changed.get(i), statuses.get(i));
        }
    }

    /** Writes every item, least recently used first, as JSON. */
    synchronized void writeTo(File file) throws IOException {
        try {
            JSONArray array = new JSONArray();
            // Iteration does not count as access, so writing leaves the order unchanged; readFrom
            // puts entries back in array order and rebuilds it.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("status", item.status.name())
                        .put("progress", item.progress)
                        .put("cached", item.cached)
                        .put("path", item.path));
            }
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(new JSONObject().put("items", array).toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Reads back what writeTo wrote into a map of the default size: FileNotFoundException when
     * there is no file, IOException when it cannot be read.
     */
    static AudioCacheMap readFrom(File file) throws IOException {
        // A missing file reports length 0, and the FileInputStream constructor then throws
        // FileNotFoundException.
        byte[] data = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int read = 0;
            // read may return fewer bytes than asked, so it loops until the buffer is full; a
            // stream that ends early fails instead of parsing part of a document.
            while (read < data.length) {
                int count = in.read(data, read, data.length - read);
                if (count < 0) {
                    throw new IOException("Truncated " + file);
                }
                read += count;
            }
        }
        // No deleteListener yet; a file with more entries than the default size evicts its
        // earliest ones during the loop, which still starts deletion of their cached files.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            JSONArray array = new JSONObject(new String(data, StandardCharsets.UTF_8)).getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = CacheItem.empty();
                // An unknown status name makes valueOf throw IllegalArgumentException, which is
                // wrapped below like a JSON error.
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                item.progress = object.getInt("progress");
                item.cached = object.getBoolean("cached");
                item.path = object.getString("path");
                map.items.put(object.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
