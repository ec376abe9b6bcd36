/*
 * Holds a playlist in memory and moves it between two forms. PlaylistLoader writes one to an
 * app-private JSON file and reads it back. PlaylistExpander builds one from parallel arrays of
 * per-track values. Both run one job each and keep a volatile LoaderState that another thread may
 * set to CANCELLED; once CANCELLED is seen no later state change is written, so a cancel always
 * sticks. Callers get the result only through createPlaylist or getPlaylist, which return it only
 * in state DONE.
 */
package com.dalravik.djalokfullbassremix;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, title, the four fields describing it, and its tracks.
 */
public class Playlist
{
	public String id;
	public String title;
	public String creator;
	public String annotation;
	public String info;
	public String image;
	/**
	 * Final and created empty, so tracks is never null; load fills a new playlist's list with add.
	 */
	public final List<AudioItem> tracks = new ArrayList<AudioItem>();

	/**
	 * Leaves creator, annotation, info and image null. JSONObject.put drops a key whose value is
	 * null, so save writes no key for a null field and load reads it back as null.
	 */
	public Playlist(String id, String title)
	{
		this.id = id;
		this.title = title;
	}

	/**
	 * Saves a playlist to the app's private file of a given name, as JSON with the time it was
	 * saved, and loads it back. Setting state to CANCELLED from another thread stops a running
	 * load or save before its next track.
	 */
	public static class PlaylistLoader
	{
		public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * Volatile so a CANCELLED written by another thread is seen at the next isCancelled check;
		 * stays PENDING until load or save starts.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/** When the loaded or saved file was saved, in ms. */
		public long timestamp;
		/**
		 * Given by the constructor for save; load replaces it with the playlist it read, and only
		 * when reading succeeded.
		 */
		private Playlist playlist;

		public PlaylistLoader()
		{
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/**
		 * Reads the file whole. A missing file throws FileNotFoundException and an unreadable one
		 * IOException; a file that holds no playlist returns with isFailed() true.
		 */
		public void load(Context context, String filename) throws IOException
		{
			// Stays FAILED unless every step below succeeds, so any exception leaves FAILED for
			// the finally block to write.
			LoaderState end = LoaderState.FAILED;
			try
			{
				// Returning inside try still runs finally, which sees CANCELLED and leaves it.
				if (isCancelled())
					return;
				state = LoaderState.RUNNING;
				StringBuilder text = new StringBuilder();
				// If opening or reading throws, the exception leaves the method and finally sets
				// FAILED.
				BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
				try
				{
					// Lines are rejoined with '\n'; JSON ignores line breaks between tokens, so
					// the original separators need not survive.
					for (String line = reader.readLine(); line != null; line = reader.readLine())
						text.append(line).append('\n');
				}
				finally
				{
					reader.close();
				}
				// Malformed text throws JSONException, and so does a missing tracks array,
				// duration or saved value; all are caught below.
				JSONObject json = new JSONObject(text.toString());
				Playlist read = new Playlist(text(json, "id"), text(json, "title"));
				read.creator = text(json, "creator");
				read.annotation = text(json, "annotation");
				read.info = text(json, "info");
				read.image = text(json, "image");
				JSONArray items = json.getJSONArray("tracks");
				for (int i = 0; i < items.length(); i++)
				{
					// Checked before each track, so a cancel returns with playlist and timestamp
					// untouched and no partial playlist is published.
					if (isCancelled())
						return;
					JSONObject t = items.getJSONObject(i);
					AudioItem item = new AudioItem();
					item.title = text(t, "title");
					item.path = text(t, "path");
					item.description = text(t, "description");
					item.trackId = text(t, "trackId");
					item.type = text(t, "type");
					item.duration = t.getLong("duration");
					read.tracks.add(item);
				}
				// Read after the tracks: a file without saved fails the whole load even when every
				// track parsed.
				timestamp = json.getLong("saved");
				// Assigned only after everything parsed, together with timestamp, so
				// createPlaylist never sees half a result.
				playlist = read;
				end = LoaderState.DONE;
			}
			catch (JSONException e)
			{
				// the file holds no playlist: no exception, isFailed() tells so
			}
			finally
			{
				// Writes DONE or FAILED only if no cancel came in; a cancel that arrives after the
				// work finished still wins.
				if (!isCancelled())
					state = end;
			}
		}

		/**
		 * The playlist that load read, or null when it did not finish.
		 */
		public Playlist createPlaylist(Context context)
		{
			// save also ends in DONE, so a loader built for saving returns its own playlist here
			// after a successful save.
			return state == LoaderState.DONE ? playlist : null;
		}

		/**
		 * Writes the playlist and the time saved. A cancel throws InterruptedIOException before
		 * the file is touched.
		 */
		public void save(Context context, String filename) throws IOException
		{
			LoaderState end = LoaderState.FAILED;
			try
			{
				// Thrown inside try, so finally runs but leaves CANCELLED in place.
				if (isCancelled())
					throw new InterruptedIOException("saving " + filename + " cancelled");
				state = LoaderState.RUNNING;
				JSONArray items = new JSONArray();
				// Needs the playlist given to the one-argument constructor.
				for (AudioItem item : playlist.tracks)
				{
					if (isCancelled())
						throw new InterruptedIOException("saving " + filename + " cancelled");
					items.put(new JSONObject().put("title", item.title).put("path", item.path)
							.put("description", item.description).put("trackId", item.trackId)
							.put("type", item.type).put("duration", item.duration));
				}
				// Taken once so the file's saved value and timestamp are the same number.
				final long now = System.currentTimeMillis();
				JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
						.put("creator", playlist.creator).put("annotation", playlist.annotation)
						.put("info", playlist.info).put("image", playlist.image)
						.put("tracks", items).put("saved", now);
				// Opened only after the JSON is fully built, so a cancel or JSON error never
				// truncates an existing file; MODE_PRIVATE replaces its contents.
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try
				{
					out.write(json.toString().getBytes("UTF-8"));
				}
				finally
				{
					out.close();
				}
				// Set only after the write and close succeeded.
				timestamp = now;
				end = LoaderState.DONE;
			}
			catch (JSONException e)
			{
				// Callers see only IOException; finally still records FAILED.
				throw new IOException(e);
			}
			finally
			{
				if (!isCancelled())
					state = end;
			}
		}

		public boolean isCancelled()
		{
			return state == LoaderState.CANCELLED;
		}

		public boolean isFailed()
		{
			return state == LoaderState.FAILED;
		}

		public boolean isPending()
		{
			return state == LoaderState.PENDING;
		}

		public boolean isRunning()
		{
			return state == LoaderState.RUNNING;
		}

		/**
		 * Gives null for a missing key and for JSON null alike; any other value, a number
		 * included, comes back in its string form from optString.
		 */
		private static String text(JSONObject json, String name)
		{
			return json.isNull(name) ? null : json.optString(name);
		}
	}

	/**
	 * Builds a playlist on an id, a title and the four fields, with one track per entry of the
	 * files array and the entries at the same index of the other arrays.
	 */
	public static class PlaylistExpander
	{
		/**
		 * These four are copied into the playlist when expand runs, so set them before calling it.
		 */
		public String creator;
		public String annotation;
		public String info;
		public String image;
		private final String id;
		private final String title;
		/**
		 * Uses PlaylistLoader's states; volatile so cancel() from another thread is seen between
		 * tracks.
		 */
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
		private Playlist playlist;

		public PlaylistExpander(String id, String title)
		{
			this.id = id;
			this.title = title;
		}

		/**
		 * Fails, leaving getPlaylist() null, when the arrays do not line up; a cancel stops it
		 * between tracks.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			// A cancel before expand starts leaves state and playlist untouched.
			if (isCancelled())
				return this;
			// For example, 3 files and 2 titles fail here before any track is built, and
			// getPlaylist stays null.
			if (titles.length != files.length || descriptions.length != files.length || trackTypes.length != files.length)
			{
				state = PlaylistLoader.LoaderState.FAILED;
				return this;
			}
			state = PlaylistLoader.LoaderState.RUNNING;
			Playlist result = new Playlist(id, title);
			result.creator = creator;
			result.annotation = annotation;
			result.info = info;
			result.image = image;
			for (int i = 0; i < files.length; i++)
			{
				if (isCancelled())
					return this;
				AudioItem item = new AudioItem();
				item.path = files[i];
				item.title = titles[i];
				item.description = descriptions[i];
				item.type = trackTypes[i];
				// The playlist id, a slash and the index: id "p" gives "p/0", "p/1" and so on.
				item.trackId = id + "/" + i;
				result.tracks.add(item);
			}
			// Assigned even if a cancel arrived after the last check, but getPlaylist then returns
			// null because state stays CANCELLED.
			playlist = result;
			if (!isCancelled())
				state = PlaylistLoader.LoaderState.DONE;
			return this;
		}

		/**
		 * The expanded playlist, or null when expanding failed or was cancelled.
		 */
		public Playlist getPlaylist()
		{
			return state == PlaylistLoader.LoaderState.DONE ? playlist : null;
		}

		/**
		 * Also hides a finished result: after DONE, cancel makes getPlaylist return null.
		 */
		public void cancel()
		{
			state = PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isCancelled()
		{
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isPending()
		{
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isRunning()
		{
			return state == PlaylistLoader.LoaderState.RUNNING;
		}
	}
}
