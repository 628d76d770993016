package com.mivorio.dev455392.app663027;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of an audio screen's list: one per track of its playlist, in the row layout it is
 * given, with the title and the current track in bold. A tap goes to the ItemClickListener; a long
 * press opens the row's context menu, which the ContextMenuListener fills and to which the adapter
 * adds the cache entries (groups 11 to 19) that apply to a downloadable track.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	/**
	 * Receives the adapter position of the tapped row.
	 */
	public interface ItemClickListener {
		void onTrackSelected(int position);
	}

	public interface ContextMenuListener {
		void onCreateRowContextMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayout) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	/**
	 * A null playlist is allowed: the list then shows no rows and getItem gives null.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		holder.title.setText(item != null ? item.title : "");
		// A row is bound only while getItemCount is above zero, so playlist is not null here.
		holder.title.setTypeface(playlist.isCurrentIndex(position) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
	}

	/** The cache entries for the track's state in the audio cache that the screens use. */
	private void addCacheEntries(ContextMenu menu, int position) {
		AudioItem item = getItem(position);
		// Missing items, tracks that cannot be downloaded and live streams get no cache entries.
		if (item == null || !item.isDownloadable() || item.type.isLiveStream()) {
			return;
		}
		AudioCacheMap cache = AudioCacheService.findCache("audio_cache.dat");
		// Without a cache the track is treated as CacheItem.empty().
		CacheItem cached = cache != null ? cache.getItem(item.uri) : CacheItem.empty();
		// A file counts as present when it is flagged downloaded or its state is DOWNLOADED.
		boolean hasFile = cached.downloaded || cached.state == CacheItem.CacheState.DOWNLOADED;
		switch (cached.state) {
			case QUEUED:
			case DOWNLOADING:
				// Each entry's item id is the row position and its group id is the action. This
				// case returns early, so a queued or downloading track never gets the delete
				// entry.
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				return;
			case PLAYING:
			case STREAMING:
			case PAUSED:
				// A paused track is offered resume (15); a playing or streaming one is offered
				// pause (16).
				boolean paused = cached.state == CacheItem.CacheState.PAUSED;
				menu.add(paused ? 15 : 16, position, 0, paused ? R.string.audio_context_menu_resume : R.string.audio_context_menu_pause);
				menu.add(17, position, 0, R.string.audio_context_menu_stop);
				menu.add(18, position, 0, R.string.audio_context_menu_restart);
				break;
			default:
				if (hasFile) {
					menu.add(14, position, 0, R.string.audio_context_menu_play);
				} else {
					menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, position, 0, R.string.audio_context_menu_download);
				}
				break;
		}
		// Delete (19) always comes after the state's own entries, and only when a file is present.
		if (hasFile) {
			menu.add(19, position, 0, R.string.audio_context_menu_delete);
		}
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;

		RowHolder(View row) {
			super(row);
			title = row.findViewById(R.id.row_title);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			clickListener.onTrackSelected(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			// The listener's entries come first and the cache entries are appended after them.
			menuListener.onCreateRowContextMenu(menu, getAdapterPosition());
			addCacheEntries(menu, getAdapterPosition());
		}
	}
}
