package com.lanmerix.music.nazaabenef;

import android.app.Application;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, not a test: Android's part and no more. It starts and binds AudioCacheService, has the
 * playlist manager load the file named by -Dplaylist, and prints what the two services broadcast.
 * mvn -q test -Dtest=AppStart -Dplaylist=NAME
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() {
		final Application app = RuntimeEnvironment.getApplication();
		// Playlist broadcasts are built from the manager's own action prefix; the cache service's
		// prefix is written out in full.
		final String playlistBroadcast = PlaylistManager.getActionPrefix() + "broadcast.";
		final String cacheBroadcast = "com.lanmerix.music.nazaabenef.AudioCache.broadcast.";
		// Receivers are registered before either service starts, so a broadcast sent during start
		// is not missed.
		final List<Intent> received = Host.listen(playlistBroadcast + "ERROR", playlistBroadcast + "PLAYLIST_LOADED",
				playlistBroadcast + "PLAYLIST_NOT_LOADED", playlistBroadcast + "PLAYLIST_EXPANDED", playlistBroadcast + "PLAYLIST_SAVED",
				cacheBroadcast + "ERROR", cacheBroadcast + "CANCELLED", cacheBroadcast + "DELETED", cacheBroadcast + "DOWNLOADED",
				cacheBroadcast + "DOWNLOADING", cacheBroadcast + "ALREADY_IN_CACHE", cacheBroadcast + "LOADED",
				cacheBroadcast + "SAVED", cacheBroadcast + "STATUS_CHANGE");

		Host.start(new Intent("com.lanmerix.music.nazaabenef.AudioCache.action.START", null, app, AudioCacheService.class)).bind();
		System.out.println("AudioCacheService started and bound");
		final String playlist = System.getProperty("playlist", "");
		Host.start(PlaylistManager.createLoadIntent(app, playlist));
		System.out.println("PlaylistManager started: load '" + playlist + "'");

		// Ends at the first playlist broadcast of any kind, or after about twenty seconds; cache
		// broadcasts alone never end the wait.
		Host.runUntil(() -> received.stream().anyMatch(intent -> intent.getAction().startsWith(playlistBroadcast)));
		for (final Intent intent : received) {
			System.out.println(intent.getAction() + " " + intent.getExtras());
		}
		// Destroys the services so nothing is left answering broadcasts.
		Host.stopAll();
	}
}
