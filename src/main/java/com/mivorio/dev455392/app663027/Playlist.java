package com.mivorio.dev455392.app663027;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The tracks a screen plays, with the current one and the shuffle and repeat modes. */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/**
	 * The only mode.
	 */
	public enum UpdateMode { AUTOMATIC }

	/** Why next() is called: the user asked, or the current track finished. */
	public enum AdvanceReason { MANUAL, TRACK_FINISHED }

	/** The owner screen's class name. */
	public String id;
	/** The list's name, "AudioNNN/playlist_k". */
	public String title;
	/** The asset folder of the asset tracks, or null. */
	public String folder;
	public String author;
	public String description;
	public String artworkUrl;
	public String website;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/** The playback state last copied from the service. */
	public AudioService.PlaybackState state;

	private final List<AudioItem> tracks = new ArrayList<AudioItem>();
	/**
	 * -1 means no current track. build sets 0 for a non-empty list.
	 */
	private int currentIndex = -1;

	public int size() {
		return tracks.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? tracks.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public String getUri(int index) {
		// Unlike getItem, an out-of-range index throws.
		return tracks.get(index).uri;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < tracks.size();
	}

	public boolean isCurrentIndex(int index) {
		// -1 matches -1 as well.
		return index == currentIndex;
	}

	/** The index of the track that isSameAs item, or -1. */
	public int indexOf(AudioItem item) {
		// The first match is returned, so later duplicates are never found.
		for (int i = 0; i < tracks.size(); i++) {
			if (tracks.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < tracks.size(); i++) {
			// TextUtils.equals lets a null uri match a track with a null uri.
			if (TextUtils.equals(tracks.get(i).uri, uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next track; a finished track repeats under ONE_TRACK, and the end wraps to the
	 * start under ALL_TRACKS. Returns false when there is no next track.
	 */
	public boolean next(AdvanceReason reason) {
		if (tracks.isEmpty()) {
			return false;
		}
		// Only a finished track repeats under ONE_TRACK. A manual next still moves on.
		if (reason == AdvanceReason.TRACK_FINISHED && repeatMode == RepeatMode.ONE_TRACK) {
			return true;
		}
		// With 3 tracks the order is 0, 1, 2. After 2 it wraps to 0 under ALL_TRACKS and returns
		// false otherwise.
		if (currentIndex + 1 < tracks.size()) {
			currentIndex++;
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = 0;
		} else {
			return false;
		}
		return true;
	}

	/** Moves to the previous track; the start wraps to the end under ALL_TRACKS. */
	public void previous() {
		// At 0 without ALL_TRACKS the index stays put. From -1, ALL_TRACKS goes to the last track.
		if (currentIndex > 0) {
			currentIndex--;
		} else if (repeatMode == RepeatMode.ALL_TRACKS && !tracks.isEmpty()) {
			currentIndex = tracks.size() - 1;
		}
	}

	/** Puts the tracks in random order; the current track stays current. */
	public void shuffle() {
		AudioItem current = getCurrentItem();
		Collections.shuffle(tracks);
		// With no current track, the index is left as it was.
		if (current != null) {
			currentIndex = tracks.indexOf(current);
		}
	}

	/** The same list (same owner and name), whatever its tracks and their order. */
	public boolean isSameAs(Playlist other) {
		// Tracks are not compared; hasSameOrder does that.
		return other != null && TextUtils.equals(id, other.id) && TextUtils.equals(title, other.title);
	}

	/** This very object. */
	public boolean matches(Object other) {
		return this == other;
	}

	/** The same tracks in the same order. */
	public boolean hasSameOrder(Playlist other) {
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < tracks.size(); i++) {
			// Tracks are compared pair by pair with AudioItem.isSameAs.
			if (!tracks.get(i).isSameAs(other.tracks.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** Called by the screens before they compare their list with the service's; nothing to do. */
	public static void checkConsistency() {
	}

	/** The track arrays hold a podcast feed, which only a playlist manager can expand. */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesRes);
		String[] files = resources.getStringArray(filesRes);
		// Stops at the shorter of the two arrays.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.SourceType.of(types[i]) == AudioItem.SourceType.PODCAST) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds a playlist from a screen's four track arrays; in a manager, addTracks also replaces
	 * each podcast feed with its episodes, and cancel() stops it from another thread.
	 */
	public static class PlaylistBuilder {
		/** becomes the playlist's title */
		public String name;
		/** becomes the playlist's id */
		public String ownerClassName;
		public UpdateMode updateMode;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String author;
		public String description;
		public String artworkUrl;
		public String website;

		private final List<AudioItem> tracks = new ArrayList<AudioItem>();
		/**
		 * volatile so a cancel() from another thread is seen by the loop in addTracks and by the
		 * feed's progress listener.
		 */
		private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

		/**
		 * The context is not used; name and ownerClassName must be set through the fields.
		 */
		public PlaylistBuilder(Context context) {
		}

		public PlaylistBuilder(String id, String title) {
			ownerClassName = id;
			name = title;
		}

		public PlaylistBuilder fromResources(Context context, int files, int titles, int descriptions, int types) {
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(files), resources.getStringArray(titles),
					resources.getStringArray(descriptions), resources.getStringArray(types));
		}

		/** Adds a track per entry, or a feed's episodes for a podcast entry. */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			setState(PlaylistLoader.LoadState.RUNNING);
			try {
				// Cancellation is checked before each entry, and tracks added so far are kept.
				// titles, descriptions and types must be at least as long as files.
				for (int i = 0; i < files.length && !isCancelled(); i++) {
					AudioItem.SourceType type = AudioItem.SourceType.of(types[i]);
					if (type == AudioItem.SourceType.PODCAST) {
						addEpisodes(files[i]);
					} else {
						tracks.add(new AudioItem(files[i], titles[i], descriptions[i], type));
					}
				}
				// setState ignores this once cancelled, so a cancelled builder stays CANCELLED.
				setState(PlaylistLoader.LoadState.FINISHED);
			} catch (IOException e) {
				// A feed that fails leaves ERROR, and build then returns null.
				e.printStackTrace();
				setState(PlaylistLoader.LoadState.ERROR);
			}
			return this;
		}

		/** The playlist, or null when a feed could not be read. */
		public Playlist build() {
			// A cancelled builder still builds, with the tracks added before the cancel.
			if (state == PlaylistLoader.LoadState.ERROR) {
				return null;
			}
			Playlist playlist = new Playlist();
			playlist.id = ownerClassName;
			// "Audio12/playlist_3" gives the folder "Audio12". A name with no slash, or one
			// starting with it, gives null.
			playlist.title = name;
			// "AudioNNN/playlist_k": the screen's asset folder comes first.
			playlist.folder = name != null && name.indexOf('/') > 0 ? name.substring(0, name.indexOf('/')) : null;
			playlist.author = author;
			playlist.description = description;
			playlist.artworkUrl = artworkUrl;
			playlist.website = website;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.tracks.addAll(tracks);
			// The first track is current when there is any.
			playlist.currentIndex = tracks.isEmpty() ? -1 : 0;
			return playlist;
		}

		public synchronized void cancel() {
			state = PlaylistLoader.LoadState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoadState.CANCELLED;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoadState.RUNNING;
		}

		public boolean isPending() {
			return state == PlaylistLoader.LoadState.PENDING;
		}

		/**
		 * Synchronized with cancel, so no write can slip in between the check and the set and
		 * replace CANCELLED.
		 */
		private synchronized void setState(PlaylistLoader.LoadState newState) {
			if (state != PlaylistLoader.LoadState.CANCELLED) {
				state = newState;
			}
		}

		/** Downloads an RSS feed and adds each item with an enclosure as a remote track. */
		private void addEpisodes(String feedUri) throws IOException {
			// The temp file is deleted in the finally block, whether the feed parsed or failed.
			File feed = File.createTempFile("feed", ".xml");
			try {
				DownloadUtils.download(feedUri, feed, null, null, new DownloadUtils.ProgressListener() {
					@Override
					public int getProgressInterval() {
						// The listener is asked every 8192 bytes, so a cancel stops the download
						// within about that much.
						return 8192;
					}

					@Override
					public void setTotalBytes(long totalBytes) {
					}

					@Override
					public boolean onProgress(long progressBytes) {
						return isCancelled();
					}
				});
				// A stopped download has already deleted the file, so it is not opened.
				if (isCancelled()) {
					return;
				}
				InputStream in = new FileInputStream(feed);
				try {
					XmlPullParser parser = Xml.newPullParser();
					parser.setInput(in, null);
					AudioItem episode = null;
					String text = null;
					for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
						String tag = parser.getName();
						if (event == XmlPullParser.START_TAG) {
							// An empty element's end tag then takes null, not text from before it.
							text = null;
						}
						if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
							// Titles and descriptions outside an item, such as the channel's, are
							// skipped because episode is null.
							episode = new AudioItem(null, null, null, AudioItem.SourceType.REMOTE);
						} else if (event == XmlPullParser.START_TAG && "enclosure".equals(tag) && episode != null) {
							// The last enclosure in an item wins.
							episode.uri = parser.getAttributeValue(null, "url");
						} else if (event == XmlPullParser.TEXT) {
							text = parser.getText();
						} else if (event == XmlPullParser.END_TAG && episode != null) {
							if ("title".equals(tag)) {
								episode.title = text;
							} else if ("description".equals(tag)) {
								episode.description = text;
							} else if ("item".equals(tag)) {
								// Items with no enclosure url are dropped.
								if (episode.uri != null) {
									tracks.add(episode);
								}
								episode = null;
							}
						}
					}
				} catch (XmlPullParserException e) {
					// Parse errors surface as IOException, which addTracks turns into ERROR.
					throw new IOException(e);
				} finally {
					in.close();
				}
			} finally {
				feed.delete();
			}
		}
	}

	/**
	 * Saves a playlist to a private file and loads it back, with the time it was saved; a load
	 * is cancelled by setting state to CANCELLED from another thread.
	 */
	public static class PlaylistLoader {

		public enum LoadState { PENDING, RUNNING, FINISHED, ERROR, CANCELLED }

		/**
		 * volatile so a CANCELLED set on another thread stops the read loop.
		 */
		public volatile LoadState state = LoadState.PENDING;
		/** When the loaded file was saved, in milliseconds. */
		public long timestamp;

		private Playlist playlist;
		private JSONObject json;

		/** A loader, for load. */
		public PlaylistLoader() {
		}

		/** A writer of this playlist, for save. */
		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the file; FileNotFoundException when there is none, hasError() when it is unreadable. */
		public void load(Context context, String file) throws IOException {
			setState(LoadState.RUNNING);
			// A missing file throws here and leaves the state RUNNING.
			InputStream in = context.openFileInput(file);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[8192];
				// A cancel stops reading between buffers. A cancelled load leaves json null.
				for (int read; !isCancelled() && (read = in.read(buffer)) != -1; ) {
					bytes.write(buffer, 0, read);
				}
			} finally {
				in.close();
			}
			if (isCancelled()) {
				return;
			}
			try {
				json = new JSONObject(bytes.toString("UTF-8"));
				// A missing timestamp is a JSONException and leaves ERROR.
				timestamp = json.getLong("timestamp");
				setState(LoadState.FINISHED);
			} catch (JSONException e) {
				e.printStackTrace();
				setState(LoadState.ERROR);
			}
		}

		/** The playlist that load read. */
		public Playlist createPlaylist(Context context) throws IOException {
			try {
				Playlist loaded = new Playlist();
				loaded.id = text(json, "id");
				loaded.title = text(json, "title");
				loaded.folder = text(json, "folder");
				loaded.author = text(json, "author");
				loaded.description = text(json, "description");
				loaded.artworkUrl = text(json, "artworkUrl");
				loaded.website = text(json, "website");
				// An unknown enum name throws IllegalArgumentException, not IOException.
				loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				loaded.currentIndex = json.getInt("currentIndex");
				JSONArray array = json.getJSONArray("tracks");
				for (int i = 0; i < array.length(); i++) {
					JSONObject track = array.getJSONObject(i);
					AudioItem item = new AudioItem(text(track, "uri"), text(track, "title"), text(track, "description"),
							AudioItem.SourceType.valueOf(track.getString("type")));
					item.artist = text(track, "artist");
					item.album = text(track, "album");
					item.year = text(track, "year");
					loaded.tracks.add(item);
				}
				return loaded;
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}

		/** Writes the playlist, stamped with the current time. */
		public void save(Context context, String file) throws IOException {
			setState(LoadState.RUNNING);
			try {
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.tracks) {
					array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("type", item.type.name())
							.put("artist", item.artist).put("album", item.album).put("year", item.year));
				}
				// put with a null value leaves the key out, and text() reads a missing key back as
				// null.
				JSONObject out = new JSONObject().put("timestamp", System.currentTimeMillis())
						.put("id", playlist.id).put("title", playlist.title).put("folder", playlist.folder)
						.put("author", playlist.author).put("description", playlist.description)
						.put("artworkUrl", playlist.artworkUrl).put("website", playlist.website)
						.put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
						.put("currentIndex", playlist.currentIndex).put("tracks", array);
				// MODE_PRIVATE replaces the whole file.
				OutputStream stream = context.openFileOutput(file, Context.MODE_PRIVATE);
				try {
					stream.write(out.toString().getBytes("UTF-8"));
				} finally {
					stream.close();
				}
				setState(LoadState.FINISHED);
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public boolean hasError() {
			return state == LoadState.ERROR;
		}

		public boolean isRunning() {
			return state == LoadState.RUNNING;
		}

		public boolean isPending() {
			return state == LoadState.PENDING;
		}

		private void setState(LoadState newState) {
			// Once CANCELLED, the state never changes again.
			if (state != LoadState.CANCELLED) {
				state = newState;
			}
		}

		private static String text(JSONObject object, String key) throws JSONException {
			// isNull is true both for a missing key and for a JSON null.
			return object.isNull(key) ? null : object.getString(key);
		}
	}
}
