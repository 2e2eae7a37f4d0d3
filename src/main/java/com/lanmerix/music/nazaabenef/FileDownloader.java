/*
 * Downloads one URL per request on a background thread. It broadcasts DOWNLOADING, checks the HTTP
 * status and the content type, copies the body to TO_PATH while broadcasting PROGRESS after each
 * chunk, and ends with DOWNLOADED. Any IOException on the way deletes the target file and ends in
 * ERROR, which carries the exception text.
 */
package com.lanmerix.music.nazaabenef;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches FROM_URI over HTTP into TO_PATH. Every broadcast carries the request's extras, which the
 * service reads back and hands on.
 */
public class FileDownloader extends IntentService {

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		final LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this);
		final String uri = intent.getStringExtra("com.lanmerix.music.nazaabenef.extra.FROM_URI");
		final File file = new File(intent.getStringExtra("com.lanmerix.music.nazaabenef.extra.TO_PATH"));
		final String accept = intent.getStringExtra("com.lanmerix.music.nazaabenef.extra.ACCEPT_HEADER");
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.lanmerix.music.nazaabenef.extra.UNACCEPTABLE_MIME_TYPES");
		// Sent before connecting, so listeners hear of the download even if it fails at once.
		broadcaster.sendBroadcast(answer(intent, "com.lanmerix.music.nazaabenef.FileDownloader.broadcast.DOWNLOADING"));
		HttpURLConnection connection = null;
		try {
			// A malformed FROM_URI throws MalformedURLException, which is an IOException, so it
			// also ends in ERROR.
			connection = (HttpURLConnection) new URL(uri).openConnection();
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			final int code = connection.getResponseCode();
			// Only 2xx passes: a 404 gives 404 / 100 = 4 and throws with the response message.
			if (code / 100 != 2) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			final String type = connection.getContentType();
			// Parameters are cut off and the case is folded, so text/html; charset=utf-8 is looked
			// up as text/html. A missing list or a missing type lets any type through.
			if (type != null && unacceptableMimeTypes != null
					&& unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
				throw new IOException("Unacceptable type " + type);
			}
			// This is -1 when the server sends no length, and it is forwarded as it is in
			// TOTAL_BYTES.
			final long total = connection.getContentLengthLong();
			final InputStream in = connection.getInputStream();
			final OutputStream out = new FileOutputStream(file);
			try {
				// At most 64 KiB per read, so a 200 KiB body takes at least four reads and four
				// PROGRESS broadcasts.
				final byte[] buffer = new byte[64 * 1024];
				long progress = 0;
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					progress += count;
					final Intent progressIntent = answer(intent, "com.lanmerix.music.nazaabenef.FileDownloader.broadcast.PROGRESS");
					progressIntent.putExtra("com.lanmerix.music.nazaabenef.extra.PROGRESS_BYTES", progress);
					progressIntent.putExtra("com.lanmerix.music.nazaabenef.extra.TOTAL_BYTES", total);
					broadcaster.sendBroadcast(progressIntent);
				}
			} finally {
				in.close();
				out.close();
			}
			broadcaster.sendBroadcast(answer(intent, "com.lanmerix.music.nazaabenef.FileDownloader.broadcast.DOWNLOADED"));
		} catch (final IOException e) {
			// No partial file is left behind.
			file.delete();
			final Intent errorIntent = answer(intent, "com.lanmerix.music.nazaabenef.FileDownloader.broadcast.ERROR");
			errorIntent.putExtra("com.lanmerix.music.nazaabenef.extra.ERROR_MESSAGE", e.toString());
			broadcaster.sendBroadcast(errorIntent);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Copies only the extras, not the request's action, so every reply carries FROM_URI, TO_PATH
	 * and whatever else the caller added.
	 */
	private static Intent answer(final Intent request, final String action) {
		final Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		return intent;
	}
}
