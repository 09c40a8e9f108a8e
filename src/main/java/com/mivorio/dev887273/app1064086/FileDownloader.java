package com.mivorio.dev887273.app1064086;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * IntentService runs onHandleIntent for one queued intent at a time on a worker thread, while
 * onStartCommand runs on the main thread. This lets a cancel request act during a running
 * download, which is why the shared fields are volatile.
 */
public class FileDownloader extends IntentService {

	public static final String ACTION_CANCEL = "com.mivorio.dev887273.app1064086.FileDownloader.action.CANCEL";

	public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev887273.app1064086.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_PROGRESS =    "com.mivorio.dev887273.app1064086.FileDownloader.broadcast.PROGRESS";
	public static final String BROADCAST_DOWNLOADED =  "com.mivorio.dev887273.app1064086.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_ERROR =       "com.mivorio.dev887273.app1064086.FileDownloader.broadcast.ERROR";
	public static final String BROADCAST_CANCELLED =   "com.mivorio.dev887273.app1064086.FileDownloader.broadcast.CANCELLED";

	public static final String EXTRA_FROM_URI = "com.mivorio.dev887273.app1064086.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.mivorio.dev887273.app1064086.extra.TO_PATH";

	/*
	 * Only used with ACTION_CANCEL (otherwise, ignored).
	 * If both this value and the timestamp of the running or queued download are
	 *  nonzero and this value is the lower one, the cancel request is ignored.
	 */
	public static final String EXTRA_TIMESTAMP = "com.mivorio.dev887273.app1064086.extra.TIMESTAMP";

	/*
	 * Only used when starting a download (otherwise, ignored).
	 */
	public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev887273.app1064086.extra.ACCEPT_HEADER";

	/*
	 * Only used when starting a download (otherwise, ignored). Multiple values
	 *  can be provided: put all values in a list before passing it to the intent.
	 */
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev887273.app1064086.extra.UNACCEPTABLE_MIME_TYPES";

	/*
	 * Only used when starting a download (otherwise, ignored). Defaults to true.
	 * If the file exists and this value is false, the existing file is kept,
	 * nothing is downloaded and the existing file is reported as downloaded.
	 */
	public static final String EXTRA_OVERWRITE = "com.mivorio.dev887273.app1064086.extra.OVERWRITE";

	public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev887273.app1064086.extra.PROGRESS_BYTES";

	public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev887273.app1064086.extra.TOTAL_BYTES";

	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev887273.app1064086.extra.ERROR_MESSAGE";

	private volatile String fromUri;
	private volatile long timestamp;
	private volatile boolean cancelled;
	volatile ProgressBroadcaster progressListener;
	// The download intents that onStartCommand has queued and onHandleIntent has not yet taken. A
	// cancel takes out the ones it matches.
	private final List<Intent> queuedIntents = Collections.synchronizedList(new ArrayList<Intent>());
	LocalBroadcastManager broadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwriteExistingFile, Intent originalIntent) {
		File file = null;
		if ((fromUri != null) && (toPath != null)) {
			file = new File(toPath);
			// A directory target gets a file inside it, named from the URI. A null name throws
			// IllegalArgumentException, which is not caught here.
			if (file.isDirectory()) {
				String fileName = URLUtil.guessFileName(fromUri, null, null);
				if (fileName != null) {
					file = new File(file, fileName);
				} else {
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				}
			}
			// An existing file that must not be overwritten returns at once, with no Wi-Fi lock
			// and no DOWNLOADING broadcast.
			if ((!overwriteExistingFile) && file.exists()) {
				return file;
			}
			Context context = getApplicationContext();
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiManager.WifiLock wifiLock = null;
			try {
				wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
				if (wifiLock != null) {
					// Without reference counting, the single release in finally frees the lock. If
					// acquire is unsupported, the download goes ahead without the lock.
					wifiLock.setReferenceCounted(false);
					try {
						wifiLock.acquire();
					} catch (UnsupportedOperationException e) {
						e.printStackTrace();
					}
				}
				String absoluteToPath = file.getAbsolutePath();
				broadcastDownloading(fromUri, absoluteToPath, originalIntent);
				// Kept in a field so onStartCommand and onDestroy can flag it as cancelled. It
				// gets its own copy of the intent.
				progressListener = new ProgressBroadcaster(fromUri, new Intent(originalIntent));
				Downloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
				return file;
			} catch (IOException e) {
				e.printStackTrace();
				broadcastError(fromUri, e.getMessage(), originalIntent);
			} finally {
				// Runs on every exit, including the successful return.
				if ((wifiLock != null) && wifiLock.isHeld()) {
					wifiLock.release();
				}
			}
		}
		return null;
	}

	final class ProgressBroadcaster implements Downloader.ProgressCallback {
		private String fromUri;
		private long totalBytes;
		private Intent originalIntent;
		volatile boolean cancelled;

		ProgressBroadcaster(String fromUri, Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		@Override
		public final int getBufferSize() {
			// The buffer is 5% of the total, but never below 2 MiB. For example, 100,000,000 bytes
			// gives 5,000,000, while 10,000,000 bytes or an unknown total of 0 gives 2,097,152.
			return Math.max((int) (totalBytes * .05), 1048576*2);
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			if (!cancelled) {
				broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
			}
			// Hands the cancel flag back to the caller. Once it is set, no further progress
			// broadcasts are sent.
			return cancelled;
		}
	}

	private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
		Intent broadcast = new Intent()
				.setAction(BROADCAST_DOWNLOADING)
				.addCategory(Intent.CATEGORY_DEFAULT);
		/* Pass along extras, if available */
		if (originalIntent != null) {
			// The original extras are copied first, so the keys put afterwards replace any
			// same-named values.
			broadcast.putExtras(originalIntent.getExtras());
		}
		broadcast.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri)
				.putExtra(FileDownloader.EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
		Intent broadcast = new Intent()
				.setAction(BROADCAST_PROGRESS)
				.addCategory(Intent.CATEGORY_DEFAULT);
		/* Pass along extras, if available */
		if (originalIntent != null) {
			broadcast.putExtras(originalIntent.getExtras());
		}
		broadcast.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri)
				.putExtra(FileDownloader.EXTRA_PROGRESS_BYTES, progressBytes)
				.putExtra(FileDownloader.EXTRA_TOTAL_BYTES, totalBytes);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
		Intent broadcast = new Intent()
				.setAction(BROADCAST_DOWNLOADED)
				.addCategory(Intent.CATEGORY_DEFAULT);
		/* Pass along extras, if available */
		if (originalIntent != null) {
			broadcast.putExtras(originalIntent.getExtras());
		}
		broadcast.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri)
				.putExtra(FileDownloader.EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
		Intent broadcast = new Intent()
				.setAction(BROADCAST_ERROR)
				.addCategory(Intent.CATEGORY_DEFAULT);
		/* Pass along extras, if available */
		if (originalIntent != null) {
			broadcast.putExtras(originalIntent);
		}
		broadcast.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri)
				.putExtra(FileDownloader.EXTRA_ERROR_MESSAGE, errorMessage);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastCancelled(String fromUri, Intent originalIntent) {
		Intent broadcast = new Intent()
				.setAction(BROADCAST_CANCELLED)
				.addCategory(Intent.CATEGORY_DEFAULT);
		/* Pass along extras, if available */
		if (originalIntent != null) {
			broadcast.putExtras(originalIntent);
		}
		broadcast.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Flags the running download as cancelled, so the worker stops reporting progress and
		// sends CANCELLED.
		cancelled = true;
		if (progressListener != null) {
			progressListener.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel is handled in onStartCommand.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		// Stored in fields so cancel requests can be matched against the download in progress.
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);

		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		cancelled = false;
		// A download that a cancel took out of the queue is reported CANCELLED and fetches nothing.
		if (!queuedIntents.remove(intent)) {
			broadcastCancelled(fromUri, intent);
			return;
		}

		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		boolean overwriteExistingFile = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		// A missing URI or path is reported as an ERROR without any download attempt.
		if ((fromUri == null) || (toPath == null)) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
		} else {
			File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwriteExistingFile, intent);
			// Checked before the file, so a cancelled download reports CANCELLED even if a file
			// came back.
			if (cancelled) {
				broadcastCancelled(fromUri, intent);
			} else if (file != null) {
				broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ((action != null) && action.equals(ACTION_CANCEL)) {
				String cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
				long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				// A null URI cancels whatever is running. Any other URI must match the current
				// download.
				if ((cancelUri == null) || cancels(cancelUri, cancelTimestamp, fromUri, timestamp)) {
					// The worker sends CANCELLED once the download stops, then goes on to the
					// downloads queued after it.
					cancelled = true;
					if (progressListener != null) {
						progressListener.cancelled = true;
					}
				}
				// A queued download that the cancel matches leaves the queue, and the worker reports
				// it when its turn comes. A null URI cancels only the running download.
				synchronized (queuedIntents) {
					Iterator<Intent> queued = queuedIntents.iterator();
					while ((cancelUri != null) && queued.hasNext()) {
						Intent download = queued.next();
						if (cancels(cancelUri, cancelTimestamp, download.getStringExtra(EXTRA_FROM_URI), download.getLongExtra(EXTRA_TIMESTAMP, 0))) {
							queued.remove();
						}
					}
				}
			} else {
				queuedIntents.add(intent);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/*
	 * An empty URI never matches. A zero timestamp on either side always passes. Otherwise the
	 * cancel must not be older, e.g. a cancel stamped 100 against a download stamped 200 is ignored.
	 */
	private static boolean cancels(String cancelUri, long cancelTimestamp, String fromUri, long timestamp) {
		return (cancelUri.length() > 0) && cancelUri.equals(fromUri) && (cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp);
	}
}
