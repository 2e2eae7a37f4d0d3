/*
 * Robolectric tests of AudioCacheService downloads against a local HttpServer that serves a 200
 * KiB random track, a 404 and an HTML page, all under .mp3 names. Service broadcasts collected by
 * Host.listen are checked with Host.await and Host.find, and the downloaded files and saved maps
 * are read back directly. The cases cover a download and its later cache hit, failing downloads, a
 * download finishing after the current cache file changed, deleting, and setPersist false.
 */
package com.lanmerix.music.nazaabenef;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheDownloadTest {
	/**
	 * 200 KiB, so FileDownloader's 64 KiB buffer needs several reads.
	 */
	private final byte[] track = new byte[200 * 1024];
	private HttpServer server;
	private String base;
	private Application app;
	private List<Intent> received;

	@Before
	public void setUp() throws Exception {
		// A fixed seed gives the same content on each run; the content is compared byte for byte
		// after the download.
		new Random(7).nextBytes(track);
		// Port 0 takes any free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		serve("/track.mp3", 200, "audio/mpeg", track);
		serve("/missing.mp3", 404, "text/plain", "no such track".getBytes());
		// A 200 answer with an HTML type and a charset parameter, expected to end in ERROR like
		// the 404 does.
		serve("/page.mp3", 200, "text/html; charset=utf-8", "<html></html>".getBytes());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		app = RuntimeEnvironment.getApplication();
		// Downloads need mounted storage; the failure test later sets it to removed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		received = Host.listen("com.lanmerix.music.nazaabenef.AudioCache.broadcast.DOWNLOADING",
				"com.lanmerix.music.nazaabenef.AudioCache.broadcast.DOWNLOADED",
				"com.lanmerix.music.nazaabenef.AudioCache.broadcast.ALREADY_IN_CACHE",
				"com.lanmerix.music.nazaabenef.AudioCache.broadcast.DELETED",
				"com.lanmerix.music.nazaabenef.AudioCache.broadcast.SAVED",
				"com.lanmerix.music.nazaabenef.AudioCache.broadcast.ERROR");
	}

	@After
	public void tearDown() {
		Host.stopAll();
		server.stop(0);
	}

	private void serve(final String path, final int code, final String type, final byte[] body) {
		server.createContext(path, exchange -> {
			exchange.getResponseHeaders().set("Content-Type", type);
			// The exact body length is announced, so clients get a known content length.
			exchange.sendResponseHeaders(code, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
	}

	/**
	 * Downloads a uri with a freshly bound service, waits for DOWNLOADED and clears the record, so
	 * later checks see only new broadcasts.
	 */
	private AudioCacheService downloaded(final String uri) {
		final AudioCacheService service = AudioCacheServiceTest.bind();
		assertTrue(service.download(uri));
		assertNotNull(Host.await(received, "com.lanmerix.music.nazaabenef.AudioCache.broadcast.DOWNLOADED"));
		received.clear();
		return service;
	}

	@Test
	public void downloadsATrackIntoTheCacheOnce() throws Exception {
		final AudioCacheService service = AudioCacheServiceTest.bind();
		// The map is saved to downloads.cache, which is read back at the end.
		service.setCurrentFile("downloads.cache", false);
		final String uri = base + "/track.mp3";
		final Intent download = new Intent("com.lanmerix.music.nazaabenef.AudioCache.action.DOWNLOAD");
		download.putExtra("com.lanmerix.music.nazaabenef.extra.FROM_URI", uri);
		download.putExtra("com.lanmerix.music.nazaabenef.extra.AUTOPLAY", true);
		// Once the track is downloaded with AUTOPLAY set, this intent is expected to be the first
		// broadcast sent.
		download.putExtra("com.lanmerix.music.nazaabenef.extra.AUTOPLAY_INTENT",
				PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), 0));
		service.onStartCommand(download, 0, 2);

		final Intent done = Host.await(received, "com.lanmerix.music.nazaabenef.AudioCache.broadcast.DOWNLOADED");
		assertNotNull(Host.find(received, "com.lanmerix.music.nazaabenef.AudioCache.broadcast.DOWNLOADING"));
		final String path = done.getStringExtra("com.lanmerix.music.nazaabenef.extra.TO_PATH");
		assertEquals(service.getFilePath(uri), path);
		// .mp3 survives because generateFileName keeps the URL's extension.
		assertTrue(path.endsWith(".mp3"));
		assertArrayEquals(track, Files.readAllBytes(new File(path).toPath()));
		assertTrue(service.isCached(uri));
		assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(uri).status);
		assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
		// The last download to end takes the service out of the foreground and saves the map.
		assertTrue(shadowOf(service).isForegroundStopped());
		assertNotNull(Host.await(received, "com.lanmerix.music.nazaabenef.AudioCache.broadcast.SAVED"));
		assertTrue(AudioCacheMap.read(app, "downloads.cache").isCached(uri));

		received.clear();
		// A second request for a cached uri answers ALREADY_IN_CACHE with the same path and
		// downloads nothing.
		assertTrue(service.download(uri));
		assertEquals(path, Host.await(received, "com.lanmerix.music.nazaabenef.AudioCache.broadcast.ALREADY_IN_CACHE")
				.getStringExtra("com.lanmerix.music.nazaabenef.extra.TO_PATH"));
		assertNull(Host.find(received, "com.lanmerix.music.nazaabenef.AudioCache.broadcast.DOWNLOADING"));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void serverErrorsUnacceptableTypesAndNoStorageFailTheDownload() {
		final AudioCacheService service = AudioCacheServiceTest.bind();
		// Each failure marks the item ERROR, leaves it uncached and leaves no file behind.
		for (final String name : new String[] {"/missing.mp3", "/page.mp3"}) {
			received.clear();
			assertTrue(service.download(base + name));
			assertNotNull(Host.await(received, "com.lanmerix.music.nazaabenef.AudioCache.broadcast.ERROR"));
			assertEquals(CacheItem.Status.ERROR, service.getCacheItem(base + name).status);
			assertFalse(service.isCached(base + name));
			assertFalse(new File(service.getFilePath(base + name)).exists());
		}
		// With storage removed, download returns false and the service is out of the foreground.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertFalse(service.download(base + "/track.mp3"));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
		final AudioCacheService service = AudioCacheServiceTest.bind();
		final String uri = base + "/track.mp3";
		service.setCurrentFile("first.cache", false);
		assertTrue(service.download(uri));
		// The current file is switched right after the download starts; the result must land in
		// first.cache, the file that was current when it began, and not in the service's map.
		service.setCurrentFile("second.cache", false);

		assertNotNull(Host.await(received, "com.lanmerix.music.nazaabenef.AudioCache.broadcast.DOWNLOADED"));
		final AudioCacheMap first = AudioCacheMap.read(app, "first.cache");
		assertTrue(first.isCached(uri));
		assertEquals(CacheItem.Status.DOWNLOADED, first.getItem(uri).status);
		assertArrayEquals(track, Files.readAllBytes(new File(first.getFilePath(uri)).toPath()));
		assertFalse(service.isCached(uri));
	}

	@Test
	public void deleteRemovesACachedTrack() {
		final String uri = base + "/track.mp3";
		final AudioCacheService service = downloaded(uri);
		final String path = service.getFilePath(uri);
		final Intent delete = new Intent("com.lanmerix.music.nazaabenef.AudioCache.action.DELETE");
		delete.putExtra("com.lanmerix.music.nazaabenef.extra.FROM_URI", uri);
		service.onStartCommand(delete, 0, 2);

		// DELETED carries the removed path; the item then reads READY and uncached.
		assertEquals(path, Host.await(received, "com.lanmerix.music.nazaabenef.AudioCache.broadcast.DELETED")
				.getStringExtra("com.lanmerix.music.nazaabenef.extra.TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(uri));
		assertEquals(CacheItem.Status.READY, service.getCacheItem(uri).status);
	}

	@Test
	public void setPersistFalseDeletesAStoredTrackOrReportsWhyNot() throws Exception {
		final String uri = base + "/track.mp3";
		final AudioCacheService service = downloaded(uri);
		final File file = new File(service.getFilePath(uri));
		// Turning persistence off for a stored track deletes its file.
		service.setPersist(uri, false);
		assertNotNull(Host.await(received, "com.lanmerix.music.nazaabenef.AudioCache.broadcast.DELETED"));
		assertFalse(file.exists());

		// A folder with something in it stands where the track was, so the delete fails.
		new File(file, "inside").mkdirs();
		// This time the delete fails, and the ERROR message names the path.
		service.setPersist(uri, false);
		assertEquals("Unable to delete file " + file.getPath(),
				Host.await(received, "com.lanmerix.music.nazaabenef.AudioCache.broadcast.ERROR")
						.getStringExtra("com.lanmerix.music.nazaabenef.extra.ERROR_MESSAGE"));
	}
}
