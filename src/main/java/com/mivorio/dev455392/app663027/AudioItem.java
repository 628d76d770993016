package com.mivorio.dev455392.app663027;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/** One track of a playlist: where its audio is and what to show for it. */
public class AudioItem implements Parcelable {

	/** Where a track's audio comes from, as a screen's track_types array names it. */
	public enum SourceType {
		/** a file in the app's assets */
		ASSET,
		/** a file on a web server */
		REMOTE,
		/** a live stream */
		STREAM,
		/** a podcast's RSS feed, which a playlist manager replaces with its episodes */
		PODCAST;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/** The type of a track_types entry such as "remote". */
		static SourceType of(String name) {
			// Trimmed and upper-cased in Locale.US, so " remote" gives REMOTE under any locale; an
			// unknown name throws IllegalArgumentException.
			return valueOf(name.trim().toUpperCase(Locale.US));
		}
	}

	public String uri;
	public String title;
	public String description;
	public SourceType type;
	public String artist;
	public String album;
	public String year;

	public AudioItem(String uri, String title, String description, SourceType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** A blank item, for comparisons where there is no track. */
	public static AudioItem empty() {
		return new AudioItem("", "", "", SourceType.ASSET);
	}

	public boolean isAsset() {
		return type == SourceType.ASSET;
	}

	/** The uri is a web address (a remote file, a stream or a feed). */
	public boolean isRemote() {
		// True for every type but ASSET, PODCAST included.
		return type != SourceType.ASSET;
	}

	public boolean isDownloadable() {
		return type == SourceType.REMOTE;
	}

	public boolean isSameAs(AudioItem other) {
		// Title and description are ignored: same type and uri make the same track, and two null
		// uris match.
		return other != null && type == other.type && TextUtils.equals(uri, other.uri);
	}

	/** Null-safe isSameAs: two nulls are the same. */
	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == null ? b == null : a.isSameAs(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order must match createFromParcel; type is written by name.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates the arguments left to right, so the reads follow the write order:
			// uri, title, description, type.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), SourceType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
