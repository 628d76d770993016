package com.mivorio.dev455392.app663027;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound (RINGTONE_TYPE, a RingtoneManager
 * type): copies it to the matching folder of external storage, adds it to the media store and
 * makes it the default sound of that type. Answers with RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.mivorio.dev455392.app663027.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A missing item throws at getLastPathSegment below, and the catch turns that into ERROR.
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// The action stays ERROR unless the default sound is actually set, so any early exit
		// reports ERROR.
		String action = PREFIX + "ERROR";
		try {
			// Alarms and notifications have their own folders; every other type goes to Ringtones.
			String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
			// The file is named after the last segment of the track's uri; "song.wav" stays
			// "song.wav".
			String name = Uri.parse(item.uri).getLastPathSegment();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// Exactly one of the three flags is true for each of the three RingtoneManager types.
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			Uri sound = null;
			OutputStream out;
			// The file is written only before Android 10, but its path is also what registers it
			// at the end.
			File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
			// From Android 10 the media store writes the file; before, the app writes it and registers its path.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				out = getContentResolver().openOutputStream(sound);
			} else {
				file.getParentFile().mkdirs();
				out = new FileOutputStream(file);
			}
			// An asset is read from folder/uri, for example "tracks/song.wav", or from uri alone
			// when folder is null or empty.
			InputStream in = item.isAsset() ? getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri)
					: new URL(item.uri).openStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
			in.close();
			out.close();
			// sound is still null only on the path before Android 10. The track is registered
			// after the copy, so the media store sees the whole file.
			if (sound == null) {
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				sound = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			}
			// insert may return null; no default is set then, and ERROR stands.
			if (sound != null) {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
				action = PREFIX + "RINGTONE_SET";
			}
		} catch (IOException | RuntimeException e) {
			// the track could not be copied or registered: ERROR
		}
		// An answer is sent on every path, success or failure.
		Intent answer = new Intent(action);
		// A receiver's IntentFilter must list CATEGORY_DEFAULT as well, or this intent does not
		// match it.
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}
}
