/*
 * Public fields only; AudioItemResolver reads path, type and title, and the player screens read
 * title, path and trackId.
 */
package com.dalravik.djalokfullbassremix;

/**
 * One track of a playlist.
 */
public class AudioItem
{
	public String title;
	public String path;
	public String description;
	/** Set by the expander: the playlist id, '/' and the track's index. */
	public String trackId;
	/** The track's entry of the track-types array, e.g. "file" or "stream". */
	public String type;
	/** In milliseconds, 0 until known. */
	public long duration;
}
