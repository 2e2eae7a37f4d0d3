/*
 * Marks one uri as downloaded to the given path in the cache file named by AUDIO_CACHE_FILENAME
 * and saves that file, answering SAVED or ERROR with all of the request's extras. A map registered
 * under that name is updated in place; otherwise the map is read from disk, or started empty when
 * the file does not exist.
 */
package com.lanmerix.music.nazaabenef;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.enterForeground(this);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// Any other action is ignored and gets no reply.
		if (intent == null || !"com.lanmerix.music.nazaabenef.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		final String filename = intent.getStringExtra("com.lanmerix.music.nazaabenef.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra("com.lanmerix.music.nazaabenef.extra.KEY");
		final String path = intent.getStringExtra("com.lanmerix.music.nazaabenef.extra.PATH");
		String action = "com.lanmerix.music.nazaabenef.AudioCacheUpdater.broadcast.SAVED";
		try {
			AudioCacheMap map = AudioCacheService.getRegisteredMap(filename);
			if (map == null) {
				try {
					map = AudioCacheMap.read(this, filename);
				} catch (final FileNotFoundException e) {
					map = new AudioCacheMap(null);
				}
			}
			// Only the last path segment is stored, because getFilePath rebuilds paths against the
			// cache folder.
			map.setFileName(key, new File(path).getName());
			map.setCached(key, true);
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			// Written even when the map is the registered one, so the file matches what is in
			// memory.
			map.write(this, filename);
		} catch (final IOException e) {
			e.printStackTrace();
			action = "com.lanmerix.music.nazaabenef.AudioCacheUpdater.broadcast.ERROR";
		}
		// The request's extras carry KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT back to the service.
		final Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
