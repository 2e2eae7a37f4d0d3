package com.lanmerix.music.nazaabenef;

/**
 * What the audio cache service offers its map: a listener for the status of each item.
 */
public interface IAudioCacheService {
	interface StatusListener {
		/**
		 * Called by AudioCacheMap.setStatus after the status is stored, on the caller's thread.
		 */
		void onStatusChanged(String key, CacheItem.Status status);
	}
}
