/*
 * Runs file downloads one request at a time on the IntentService worker thread and reports each
 * stage through local broadcasts that carry the request's extras. onHandleIntent reads the extras,
 * downloadFile resolves the target file and holds a Wi-Fi lock while FileFetcher.download writes
 * it, and a ProgressReporter relays byte counts as progress broadcasts. Cancel intents are handled
 * on the main thread in onStartCommand and never queued. They set the volatile cancelled flags
 * that the worker reads. The fromUri and timestamp fields record the current download so that a
 * cancel can be matched against it.
 */
package com.mivorio.dev453956.app923090;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Set in onCreate; every broadcast goes through it.
	 */
	LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Written on the main thread by onStartCommand and onDestroy and read by the worker after the
	 * download returns; volatile so the worker sees the write.
	 */
	private volatile boolean cancelled;

	@Override
	public void onDestroy() {
		// Also flags the reporter, so its next reportProgress returns true and sends no more
		// progress broadcasts.
		cancelled = true;
		if (progressReporter != null)
			progressReporter.cancelled = true;
		super.onDestroy();
	}

	/**
	 * Describe the download in progress and are read from the main thread when a cancel arrives.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	volatile ProgressReporter progressReporter;

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel of the previous download must not stop this one.
		cancelled = false;
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		// A missing timestamp reads as 0, which the cancel check in onStartCommand treats as
		// matching any cancel.
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		// Without a source or target nothing is fetched; the error broadcast may carry a null
		// source.
		if (fromUri == null || toPath == null) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}
		File dest = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		// Checked before success, so a download stopped part way reports cancelled even when
		// downloadFile returned a file.
		if (cancelled) {
			broadcastCancelled(fromUri, intent);
			return;
		}
		// Null means downloadFile already sent an error broadcast.
		if (dest != null)
			broadcastDownloaded(fromUri, dest.getAbsolutePath(), intent);
	}

	@SuppressWarnings("ResultOfMethodCallIgnored")
	private File downloadFile(String fromUri, String toPath, String acceptHeader,
							  Collection<String> unacceptableMimeTypes, boolean overwrite,
							  Intent intent) {
		if (fromUri == null || toPath == null)
			return null;
		File file = new File(toPath);
		if (file.isDirectory()) {
			String filename = URLUtil.guessFileName(fromUri, null, null);
			// This exception is not an IOException, so the catch below misses it and it leaves
			// onHandleIntent.
			if (filename == null)
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			file = new File(file, filename);
		}
		// An existing file is returned untouched, so the caller sends a downloaded broadcast with
		// no downloading or progress broadcasts before it.
		if (!overwrite && file.exists())
			return file;
		//noinspection deprecation
		@SuppressWarnings("deprecation")
		WifiManager.WifiLock wifiLock
				= ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE))
				.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
		try {
			if (wifiLock != null) {
				// Not reference counted, so the single release in finally undoes the acquire.
				wifiLock.setReferenceCounted(false);
				//noinspection deprecation
				try {
					// If acquire is unsupported, the failure is logged and the download goes on
					// without the lock.
					wifiLock.acquire();
				} catch (UnsupportedOperationException ignore) {
					ignore.printStackTrace();
				}
			}
			String toPathPlusFilename = file.getAbsolutePath();
			broadcastDownloading(fromUri, toPathPlusFilename, intent);
			// The reporter gets a copy of the request so that progress broadcasts repeat its
			// extras. It is kept in a field so the cancel paths can flag it.
			progressReporter = new ProgressReporter(fromUri, new Intent(intent));
			// Blocks the worker until the fetch ends; its IOException becomes an error broadcast.
			FileFetcher.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressReporter);
			return file;
		} catch (IOException e) {
			e.printStackTrace();
			// The exception message may be null, in which case the broadcast carries no text.
			broadcastError(fromUri, e.getMessage(), intent);
		} finally {
			// isHeld guards the case where acquire threw.
			if (wifiLock != null && wifiLock.isHeld())
				//noinspection deprecation
				wifiLock.release();
		}
		return null;
	}

	/**
	 * Request extras are copied first, so the resolved path put after them replaces the requested
	 * one, e.g. a directory becomes directory plus filename.
	 */
	private void broadcastDownloading(String fromUri, String toPathPlusFilename, Intent requestIntent) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_DOWNLOADING);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null)
			broadcast.putExtras(requestIntent.getExtras());
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_TO_PATH, toPathPlusFilename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastDownloaded(String fromUri, String toPathPlusFilename, Intent requestIntent) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_DOWNLOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null)
			broadcast.putExtras(requestIntent.getExtras());
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_TO_PATH, toPathPlusFilename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * totalBytes is whatever the fetcher last passed to setTotalBytes.
	 */
	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent requestIntent) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PROGRESS);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null)
			broadcast.putExtras(requestIntent.getExtras());
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
		broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastError(String fromUri, String errorMessage, Intent requestIntent) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Unlike the downloading and downloaded broadcasts, this one skips copying when the
		// request has no extras.
		if (requestIntent != null && requestIntent.getExtras() != null)
			broadcast.putExtras(requestIntent.getExtras());
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastCancelled(String fromUri, Intent requestIntent) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_CANCELLED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null && requestIntent.getExtras() != null)
			broadcast.putExtras(requestIntent.getExtras());
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * This runs on the main thread before the intent is queued, so a cancel reaches the running
	 * download instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				// Either stamp being 0 always matches. Otherwise the cancel must be at least as
				// new: a cancel stamped 100 is ignored against a download stamped 150.
				boolean timestampOk = timestamp == 0
						|| this.timestamp == 0
						|| timestamp >= this.timestamp;
				// Since && binds tighter than ||, a null source cancels whatever is current,
				// ignoring timestamps, and an empty source never matches anything.
				if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampOk) {
					cancelled = true;
					if (progressReporter != null)
						progressReporter.cancelled = true;
					// Reports the current download's source, not the cancel's, so receivers still
					// get a source when the cancel carried none.
					broadcastCancelled(this.fromUri, intent);
				}
				// A cancel is handled here only; it is not queued as a download.
				return START_NOT_STICKY;
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

    //region Inner classes
	private final class ProgressReporter implements FileFetcher.ProgressListener {

		private String fromUri;
		private Intent requestIntent;
		private long totalBytes;
		/**
		 * Set from the main thread and read on the worker inside reportProgress.
		 */
		volatile boolean cancelled;

		ProgressReporter(String fromUri, Intent requestIntent) {
			this.fromUri = fromUri;
			this.requestIntent = requestIntent;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		@Override
		public final int getBufferSize() {
			// 5% of the total, but never under 2 MiB; a 100 MiB total gives 5 MiB, and a 10 MiB or
			// unknown (0) total gives 2 MiB.
			return Math.max((int) (totalBytes * .05), 2 * 1024 * 1024);
		}

		@Override
		public final boolean reportProgress(long progressBytes) {
			// Once cancelled, progress broadcasts stop. The returned true tells the fetcher the
			// download was cancelled.
			if (!cancelled) {
				broadcastProgress(fromUri, progressBytes, totalBytes, requestIntent);
			}
			return cancelled;
		}
	}
    //endregion

    //region Constants
	private static final String ACTION_CANCEL
			= "com.mivorio.dev453956.app923090.FileDownloader.action.CANCEL";
	private static final String BROADCAST_CANCELLED
			= "com.mivorio.dev453956.app923090.FileDownloader.broadcast.CANCELLED";
	private static final String BROADCAST_DOWNLOADED
			= "com.mivorio.dev453956.app923090.FileDownloader.broadcast.DOWNLOADED";
	private static final String BROADCAST_DOWNLOADING
			= "com.mivorio.dev453956.app923090.FileDownloader.broadcast.DOWNLOADING";
	private static final String BROADCAST_ERROR
			= "com.mivorio.dev453956.app923090.FileDownloader.broadcast.ERROR";
	private static final String BROADCAST_PROGRESS
			= "com.mivorio.dev453956.app923090.FileDownloader.broadcast.PROGRESS";
	/**
	 * Extras are public so callers can build requests and read broadcasts; every key in a request
	 * comes back in the broadcasts about it.
	 */
	public static final String EXTRA_ACCEPT_HEADER
			= "com.mivorio.dev453956.app923090.extra.ACCEPT_HEADER";
	public static final String EXTRA_ERROR_MESSAGE
			= "com.mivorio.dev453956.app923090.extra.ERROR_MESSAGE";
	public static final String EXTRA_FROM_URI
			= "com.mivorio.dev453956.app923090.extra.FROM_URI";
	public static final String EXTRA_OVERWRITE
			= "com.mivorio.dev453956.app923090.extra.OVERWRITE";
	public static final String EXTRA_PROGRESS_BYTES
			= "com.mivorio.dev453956.app923090.extra.PROGRESS_BYTES";
	public static final String EXTRA_TO_PATH
			= "com.mivorio.dev453956.app923090.extra.TO_PATH";
	public static final String EXTRA_TOTAL_BYTES
			= "com.mivorio.dev453956.app923090.extra.TOTAL_BYTES";
	public static final String EXTRA_TIMESTAMP
			= "com.mivorio.dev453956.app923090.extra.TIMESTAMP";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES
			= "com.mivorio.dev453956.app923090.extra.UNACCEPTABLE_MIME_TYPES";
	//endregion
}
