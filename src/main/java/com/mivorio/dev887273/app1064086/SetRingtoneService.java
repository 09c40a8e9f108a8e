package com.mivorio.dev887273.app1064086;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Copies a track of a playlist to the public ringtone, notification or alarm folder, adds the copy
 * to the media store and makes it the default sound of that type. An asset is read from the
 * playlist's assets folder, a remote track from its file in the shared audio cache; a live stream
 * or a remote track that is not cached is an ERROR.
 */
public class SetRingtoneService extends IntentService {

	public static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev887273.app1064086.SetRingtoneService.RINGTONE_SET";
	public static final String BROADCAST_ERROR =        "com.mivorio.dev887273.app1064086.SetRingtoneService.ERROR";

	/* An AudioItem. */
	public static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev887273.app1064086.SetRingtoneService.AUDIO_ITEM";

	/* The playlist's assets folder, a String; null or empty for assets at the top level. */
	public static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev887273.app1064086.SetRingtoneService.AUDIO_FOLDER";

	/* RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
	public static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev887273.app1064086.SetRingtoneService.RINGTONE_TYPE";

	/* Put into both broadcasts: the item's title. */
	public static final String EXTRA_TITLE = "com.mivorio.dev887273.app1064086.SetRingtoneService.TITLE";

	/* Put into ERROR broadcasts. */
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev887273.app1064086.SetRingtoneService.ERROR_MESSAGE";

	/* The cache file whose map the screens select. */
	static final String CACHE_FILE_NAME = "audio_cache.dat";

	private static final String DEFAULT_MIME_TYPE = "audio/mpeg";

	LocalBroadcastManager broadcastManager;

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	private static String getDirectoryType(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return Environment.DIRECTORY_RINGTONES;
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return null;
		}
	}

	/**
	 * The track's bytes: the asset, or the cached file of a remote track. Null when a remote track
	 * is not in the cache.
	 */
	private InputStream openTrack(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			return getAssets().open((folder == null || folder.length() == 0) ? item.uri : folder + "/" + item.uri);
		}
		AudioCacheMap cache = AudioCacheService.findCache(CACHE_FILE_NAME);
		if ((cache != null) && cache.isCached(item.uri)) {
			return new FileInputStream(new File(cache.getItemPath(item.uri)));
		}
		return null;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[65536];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
	}

	/**
	 * The media store columns of a sound of the type. The MIME type is guessed from the file name;
	 * a name that gives no audio type is taken as MP3.
	 */
	private static ContentValues soundValues(String fileName, String title, int ringtoneType) {
		String mimeType = URLConnection.guessContentTypeFromName(fileName);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, (title == null || title.length() == 0) ? fileName : title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null && mimeType.startsWith("audio/")) ? mimeType : DEFAULT_MIME_TYPE);
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
		return values;
	}

	/**
	 * Before Android 10: copies the track into the public folder and adds the file's path to the
	 * media store, replacing the record of an earlier copy. Returns the record's uri, or null.
	 */
	private Uri copyToStorage(InputStream in, String fileName, ContentValues values, String directoryType) throws IOException {
		File directory = Environment.getExternalStoragePublicDirectory(directoryType);
		if (!directory.isDirectory() && !directory.mkdirs()) {
			throw new IOException(getString(R.string.set_ringtone_error_no_folder, directory.getPath()));
		}
		File file = new File(directory, fileName);
		try (OutputStream out = new FileOutputStream(file)) {
			copy(in, out);
		}
		String path = file.getAbsolutePath();
		values.put(MediaStore.MediaColumns.DATA, path);
		Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
		ContentResolver resolver = getContentResolver();
		resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
		return resolver.insert(contentUri, values);
	}

	/**
	 * From Android 10 the media store refuses file paths (DATA): it creates the file in the public
	 * folder itself, hidden while pending, and the track is written through the record's uri.
	 * Returns the record's uri, or null.
	 */
	@TargetApi(Build.VERSION_CODES.Q)
	private Uri writeToMediaStore(InputStream in, String fileName, ContentValues values, String directoryType) throws IOException {
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryType + "/");
		values.put(MediaStore.MediaColumns.IS_PENDING, 1);
		ContentResolver resolver = getContentResolver();
		Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		if (uri != null) {
			boolean written = false;
			try {
				try (OutputStream out = resolver.openOutputStream(uri)) {
					if (out == null) {
						throw new IOException(getString(R.string.set_ringtone_error_media_store));
					}
					copy(in, out);
				}
				ContentValues published = new ContentValues();
				published.put(MediaStore.MediaColumns.IS_PENDING, 0);
				resolver.update(uri, published, null, null);
				written = true;
			} finally {
				// A record whose file could not be written is removed with its file.
				if (!written) {
					resolver.delete(uri, null, null);
				}
			}
		}
		return uri;
	}

	private void broadcastRingtoneSet(String title, Intent originalIntent) {
		Intent broadcast = new Intent()
				.setAction(BROADCAST_RINGTONE_SET)
				.addCategory(Intent.CATEGORY_DEFAULT);
		/* Pass along extras, if available */
		if ((originalIntent != null) && (originalIntent.getExtras() != null)) {
			broadcast.putExtras(originalIntent.getExtras());
		}
		broadcast.putExtra(EXTRA_TITLE, title);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastError(String title, String errorMessage, Intent originalIntent) {
		Intent broadcast = new Intent()
				.setAction(BROADCAST_ERROR)
				.addCategory(Intent.CATEGORY_DEFAULT);
		/* Pass along extras, if available */
		if ((originalIntent != null) && (originalIntent.getExtras() != null)) {
			broadcast.putExtras(originalIntent.getExtras());
		}
		broadcast.putExtra(EXTRA_TITLE, title)
				.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		int ringtoneType = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
		String directoryType = getDirectoryType(ringtoneType);
		String title = (item != null) ? item.title : null;

		if ((item == null) || (item.uri == null) || (item.type == null) || (directoryType == null)) {
			broadcastError(title, getString(R.string.error_invalid_parameters), intent);
			return;
		}
		if (item.type.isLiveStream()) {
			broadcastError(title, getString(R.string.set_ringtone_error_live_stream), intent);
			return;
		}
		String fileName = item.isAsset() ? new File(item.uri).getName() : URLUtil.guessFileName(item.uri, null, null);
		try {
			Uri uri;
			try (InputStream in = openTrack(item, folder)) {
				if (in == null) {
					broadcastError(title, getString(R.string.set_ringtone_error_not_cached), intent);
					return;
				}
				ContentValues values = soundValues(fileName, title, ringtoneType);
				uri = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
						? writeToMediaStore(in, fileName, values, directoryType)
						: copyToStorage(in, fileName, values, directoryType);
			}
			if (uri == null) {
				broadcastError(title, getString(R.string.set_ringtone_error_media_store), intent);
				return;
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);
			broadcastRingtoneSet(title, intent);
		} catch (IOException | SecurityException | IllegalArgumentException e) {
			// SecurityException: no permission to write the storage or the system settings.
			// IllegalArgumentException: values that the media store refuses.
			e.printStackTrace();
			broadcastError(title, (e.getMessage() != null) ? e.getMessage() : e.toString(), intent);
		}
	}
}
