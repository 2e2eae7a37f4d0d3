/*
 * Saves, on a background thread and in the foreground, the cache map that AudioCacheService has
 * registered under the FILENAME extra, writing it to the private file of that name. A SAVED or
 * ERROR local broadcast with the file name follows, and it is ERROR also when no map is
 * registered.
 */
package com.lanmerix.music.nazaabenef;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under a file name to that file.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is handled, so the notification is up before the work
		// starts.
		enterForeground(this);
	}

	/**
	 * A helper started with startForegroundService must enter the foreground at once.
	 */
	static void enterForeground(final Service service) {
		// Posts on notification channel audio_cache; AudioCacheUpdater calls this too.
		service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.build());
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		final String filename = intent.getStringExtra("com.lanmerix.music.nazaabenef.extra.FILENAME");
		final AudioCacheMap map = AudioCacheService.getRegisteredMap(filename);
		String action = "com.lanmerix.music.nazaabenef.AudioCacheSaver.broadcast.ERROR";
		if (map != null) {
			try {
				map.write(this, filename);
				action = "com.lanmerix.music.nazaabenef.AudioCacheSaver.broadcast.SAVED";
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		final Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.lanmerix.music.nazaabenef.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
