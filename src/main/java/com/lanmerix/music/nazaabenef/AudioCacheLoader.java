/*
 * On a background thread, reads the cache map stored in the app's private file named by the
 * FILENAME extra and registers it with AudioCacheService under that same name. It then answers
 * with a local broadcast of LOADED, FILE_NOT_FOUND or ERROR. The reply carries the file name and
 * the request's MERGE_AND_DELETE flag, which defaults to false.
 */
package com.lanmerix.music.nazaabenef;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file and registers its map with AudioCacheService under the file name.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		final String filename = intent.getStringExtra("com.lanmerix.music.nazaabenef.extra.FILENAME");
		String action;
		try {
			AudioCacheService.registerMap(filename, AudioCacheMap.read(this, filename));
			action = "com.lanmerix.music.nazaabenef.AudioCacheLoader.broadcast.LOADED";
		} catch (final FileNotFoundException e) {
			action = "com.lanmerix.music.nazaabenef.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		} catch (final IOException e) {
			action = "com.lanmerix.music.nazaabenef.AudioCacheLoader.broadcast.ERROR";
		}
		final Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.lanmerix.music.nazaabenef.extra.FILENAME", filename);
		result.putExtra("com.lanmerix.music.nazaabenef.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.lanmerix.music.nazaabenef.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
