package com.mivorio.dev455392.app663027;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * The screen of Audio188203_PlaylistManager's playlist, here only with what its track-info
 * helpers (AudioInfoDownloadListener, TrackInfoCallback, TrackInfoRunnable and
 * TrackInfoErrorRunnable) call: the track-info dialog (2) and its progress dialog (3), as
 * Audio188554 has them.
 */
public class Audio188203 extends AppCompatActivity {
	private final Handler handler = new Handler();
	MetadataLoadTask<?, ?> trackInfoTask;
	AudioItem pendingTrackInfoItem;
	volatile String lastBadUrl;
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private View trackInfoView;

	/** The lookup has ended: it is no longer running. */
	void clearTrackInfoTask() {
		trackInfoTask = null;
	}

	/** The dialog is filled anew, from the top. */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/** The item looked up is no longer pending. */
	void clearPendingTrackInfoItem() {
		pendingTrackInfoItem = null;
	}

	/** A live stream's info: its title with the song playing and the server's figures. */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// Cleared at once on the calling thread; the fields below are set later, on the handler's
		// thread.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		// The handler belongs to the thread that made the activity, its main thread, where dialogs
		// are shown.
		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(3);
				String newline = System.getProperty("line.separator");
				// Neither null nor the empty() instance counts as found; then the shoutcast text
				// stays empty and its section is hidden.
				boolean found = info != null && info != ShoutcastInfo.empty();
				// E.g. title "Radio" and song "Tune" give "Radio", a blank line, then "Tune".
				trackInfoTitle = found && info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
				// A status of 0 reads offline, any other value online.
				trackInfoShoutcast = !found ? "" : getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
						+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline
						+ getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
						+ getString(R.string.metadata_max_listeners, info.maxListeners) + newline
						+ getString(R.string.metadata_bitrate, info.bitrate);
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				// Set before showDialog so onPrepareDialog fills the view from these fields.
				showingTrackInfo = true;
				showDialog(2);
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 2) {
			// Built once per managed dialog; the view is kept so onPrepareDialog can refill it on
			// every showing.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, null).create();
		}
		if (id == 3) {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			return progress;
		}
		return super.onCreateDialog(id);
	}

	/** Each section shows its text, and is hidden with its heading and line when it has none. */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// trackInfoView is null until dialog 2 has been created.
		if (id == 2 && showingTrackInfo && trackInfoView != null) {
			((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
			// texts[i] belongs to sections[i]; the third id of each section is its text view.
			String[] texts = { trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription };
			int[][] sections = { { R.id.artist_heading, R.id.artist_line, R.id.artist_text }, { R.id.album_heading, R.id.album_line, R.id.album_text },
					{ R.id.year_heading, R.id.year_line, R.id.year_text }, { R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text },
					{ R.id.description_heading, R.id.description_line, R.id.description_text } };
			for (int i = 0; i < texts.length; i++) {
				boolean shown = texts[i] != null && texts[i].length() > 0;
				for (int view : sections[i]) {
					trackInfoView.findViewById(view).setVisibility(shown ? View.VISIBLE : View.GONE);
				}
				((TextView) trackInfoView.findViewById(sections[i][2])).setText(texts[i]);
			}
		}
	}
}
