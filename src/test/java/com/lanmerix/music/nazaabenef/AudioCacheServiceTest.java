/*
 * Robolectric tests for the audio cache service. Each test gets a service instance through a START
 * intent and its binder, then drives it with direct calls and with intents passed to
 * onStartCommand. Results are checked through the local broadcasts that setUp records, through
 * files in app storage, and through the services that the tested service asks Android to start.
 * Host.await runs the main looper until the expected broadcast arrives, and it also starts any
 * service queued meanwhile.
 */
package com.lanmerix.music.nazaabenef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String URI = "http://127.0.0.1/one.mp3";
	private Application app;
	/**
	 * Filled by the receiver that Host.listen registers. Because broadcasts are only delivered
	 * while the main looper runs, clearing this list before an await drops only answers that have
	 * already arrived.
	 */
	private List<Intent> received;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		received = Host.listen("com.lanmerix.music.nazaabenef.AudioCache.broadcast.LOADED",
				"com.lanmerix.music.nazaabenef.AudioCache.broadcast.SAVED",
				"com.lanmerix.music.nazaabenef.AudioCache.broadcast.ERROR",
				"com.lanmerix.music.nazaabenef.AudioCache.broadcast.STATUS_CHANGE");
	}

	@After
	public void tearDown() {
		Host.stopAll();
	}

	// Started with START and bound, as a client of the app finds it.
	@SuppressWarnings("unchecked")
	static AudioCacheService bind() {
		// Host.start already uses start id 1, so the tests pass ids 2, 3 and 4 to later
		// onStartCommand calls to keep them distinct.
		final Service service = Host.start(new Intent("com.lanmerix.music.nazaabenef.AudioCache.action.START", null,
				RuntimeEnvironment.getApplication(), AudioCacheService.class)).get();
		// The unchecked cast assumes onBind returns a ServiceBinder typed for AudioCacheService.
		return ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
	}

	static Intent save(final String filename, final boolean onlyIfChanged) {
		final Intent intent = new Intent("com.lanmerix.music.nazaabenef.AudioCache.action.SAVE_CACHE");
		intent.putExtra("com.lanmerix.music.nazaabenef.extra.FILENAME", filename);
		intent.putExtra("com.lanmerix.music.nazaabenef.extra.ONLY_IF_CHANGED", onlyIfChanged);
		return intent;
	}

	@Test
	public void savedCacheLoadsBackOnANewInstance() {
		final AudioCacheService service = bind();
		service.setCurrentFile("tracks.cache", false);
		// There is no such file yet.
		assertNotNull(Host.await(received, "com.lanmerix.music.nazaabenef.AudioCache.broadcast.ERROR"));
		service.setState(URI, CacheItem.Status.DOWNLOADED);
		service.cache.setFileName(URI, "one.mp3");
		service.setPersist(URI, true);
		// The empty filename expects the save to fall back to the current file, which the SAVED
		// broadcast reports as tracks.cache.
		service.onStartCommand(save("", false), 0, 2);
		assertEquals("tracks.cache", Host.await(received, "com.lanmerix.music.nazaabenef.AudioCache.broadcast.SAVED")
				.getStringExtra("com.lanmerix.music.nazaabenef.extra.FILENAME"));

		// Unregisters the map kept for tracks.cache, so the restarted instance has to read the
		// entry back from the file rather than reuse the first instance's map.
		AudioCacheService.registerMap("tracks.cache", null);
		final AudioCacheService restarted = bind();
		restarted.setCurrentFile("tracks.cache", false);
		received.clear();
		assertNotNull(Host.await(received, "com.lanmerix.music.nazaabenef.AudioCache.broadcast.LOADED"));
		assertEquals(CacheItem.Status.DOWNLOADED, restarted.getCacheItem(URI).status);
		assertTrue(restarted.isCached(URI));
		assertTrue(restarted.getFilePath(URI).endsWith("/one.mp3"));
	}

	@Test
	public void loadOfAFileThatIsNotCurrentLeavesItLoadableAgain() throws Exception {
		new AudioCacheMap(null).write(app, "other.cache");
		final List<Intent> loaded = Host.listen("com.lanmerix.music.nazaabenef.AudioCacheLoader.broadcast.LOADED");
		final AudioCacheService service = bind();
		service.setCurrentFile("current.cache", false);
		final Intent load = new Intent("com.lanmerix.music.nazaabenef.AudioCache.action.LOAD_CACHE");
		load.putExtra("com.lanmerix.music.nazaabenef.extra.FILENAME", "other.cache");
		service.onStartCommand(load, 0, 2);
		assertNotNull(Host.await(loaded, "com.lanmerix.music.nazaabenef.AudioCacheLoader.broadcast.LOADED"));
		service.onStartCommand(load, 0, 3);
		// The first load's await drained the queue of started services, so the entry seen here
		// comes from the second load of the same file.
		assertEquals(AudioCacheLoader.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
	}

	@Test
	public void saveOnlyIfChangedWaitsForAChange() throws Exception {
		final AudioCacheService service = bind();
		service.setCurrentFile("changes.cache", false);
		service.setState(URI, CacheItem.Status.READY);
		service.onStartCommand(save("changes.cache", true), 0, 2);
		assertNotNull(Host.await(received, "com.lanmerix.music.nazaabenef.AudioCache.broadcast.SAVED"));

		service.onStartCommand(save("changes.cache", true), 0, 3);
		// Nothing has changed since the last save, so no saver may be queued. The await above
		// already started and removed the first saver.
		assertNull(shadowOf(app).peekNextStartedService());
		// The service compares wall-clock times in milliseconds.
		Thread.sleep(5);
		// After the sleep, this change is newer than the last save, so the next only-if-changed
		// save has to start AudioCacheSaver.
		service.setState(URI, CacheItem.Status.QUEUED);
		service.onStartCommand(save("changes.cache", true), 0, 4);
		assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
	}

	@Test
	public void mergeAndDeleteJoinsAnOldFileIntoTheCurrentMap() throws Exception {
		final AudioCacheMap old = new AudioCacheMap(null);
		old.setStatus(URI, CacheItem.Status.ERROR);
		old.setStatus("http://127.0.0.1/old.mp3", CacheItem.Status.DOWNLOADED);
		old.write(app, "old.cache");
		final AudioCacheService service = bind();
		service.setCurrentFile("new.cache", false);
		service.setState(URI, CacheItem.Status.DOWNLOADED);

		final Intent merge = new Intent(app, AudioCacheLoader.class);
		merge.putExtra("com.lanmerix.music.nazaabenef.extra.FILENAME", "old.cache");
		merge.putExtra("com.lanmerix.music.nazaabenef.extra.MERGE_AND_DELETE", true);
		Host.start(merge);
		assertEquals("old.cache", Host.await(received, "com.lanmerix.music.nazaabenef.AudioCache.broadcast.LOADED")
				.getStringExtra("com.lanmerix.music.nazaabenef.extra.FILENAME"));
		// The file is deleted while other threads work, so the test polls for its removal instead
		// of checking once.
		assertTrue(Host.runUntil(() -> !app.getFileStreamPath("old.cache").exists()));
		assertTrue(AudioCacheService.isNotFound(app, "old.cache"));
		assertNull(AudioCacheService.getRegisteredMap("old.cache"));
		assertSame(service.cache, AudioCacheService.getRegisteredMap("new.cache"));
		// The current map's DOWNLOADED entry is expected to win over the old file's ERROR entry
		// for the same URI, while the old file's other URI is added to the map.
		assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(URI).status);
		assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem("http://127.0.0.1/old.mp3").status);
	}

	@Test
	public void boundQueriesAndUpdates() {
		final AudioCacheService service = bind();
		assertFalse(service.isReady(URI));
		// An unknown URI yields an item with an empty uri rather than null.
		assertEquals("", service.getCacheItem(URI).uri);
		service.setState(URI, CacheItem.Status.QUEUED);
		final Intent change = Host.await(received, "com.lanmerix.music.nazaabenef.AudioCache.broadcast.STATUS_CHANGE");
		assertEquals("QUEUED", change.getStringExtra("com.lanmerix.music.nazaabenef.extra.STATUS"));
		assertEquals(URI, change.getStringExtra("com.lanmerix.music.nazaabenef.extra.FILE"));
		service.setProgress(URI, 40);
		// Queued with progress 40 counts as ready but not as cached, and a URI with no file name
		// gives an empty path.
		assertTrue(service.isReady(URI));
		assertFalse(service.isCached(URI));
		assertEquals(40, service.getCacheItem(URI).progress);
		assertEquals(CacheItem.Status.QUEUED, service.getCacheItem(URI).status);
		assertEquals("", service.getFilePath(URI));
	}
}
