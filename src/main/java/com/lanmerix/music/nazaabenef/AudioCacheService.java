/*
 * Keeps maps of downloaded audio items in a background service and coordinates the helper services
 * that download files and load, save and update those maps, relaying their results as local
 * broadcasts. Requests arrive as onStartCommand actions or binder calls and go through
 * downloadFile, loadFile, startSaver or delete; the replies come back to four inner receivers
 * registered in onCreate. A static registry maps cache file names to maps: startSaver puts the map
 * it hands over into it, and loader replies are read back from it, while currentFile and cache
 * name the map in use. loadingFile, savingFile, pendingUris and activeDownloads track work in
 * flight. When activeDownloads falls to zero, the foreground notification is dropped and the map
 * is saved if lastChangeTime is newer than lastSaveTime.
 */
package com.lanmerix.music.nazaabenef;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements IAudioCacheService {
	
	/**
	 * Static, so it is shared by every instance of this class and outlives onDestroy. It is
	 * created lazily by registerMap and stays null until the first non-empty key is registered.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * Name of the cache file whose map is held in cache; DOWNLOAD, SAVE_CACHE and LOAD_CACHE fall
	 * back to it, and download results are matched against it.
	 */
	String currentFile = "";
	LocalBroadcastManager broadcastManager;

	private IAudioCacheService.StatusListener listener;
	/**
	 * Time of the last status change or load; compared with lastSaveTime by hasChanged.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Name of the cache file whose load is under way, or "" when none; loadFile uses it to drop a
	 * repeat request for the same name.
	 */
	private String loadingFile;
	/**
	 * A cache file to load once the current save ends; the saver receiver loads it and then clears
	 * it.
	 */
	private String pendingFile = "";
	/**
	 * Name of the cache file being saved, or "" when none; only saver replies naming this file are
	 * acted on.
	 */
	private String savingFile;
	/**
	 * URIs of downloads this instance is waiting on. The set is created on first add and set back
	 * to null whenever it empties, so every check first tests for null.
	 */
	private Set<String> pendingUris;
	/**
	 * Count of downloads started here and not yet answered. Each reply path clamps it at zero
	 * before saving and leaving the foreground.
	 */
	private int activeDownloads;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * A null map removes the key; a null or empty key is ignored, so nothing is ever stored under
	 * "".
	 */
	public static void registerMap(final String key, final AudioCacheMap map) {
		if (key != null && key.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (cacheMaps != null) {
				if (map != null) {
					cacheMaps.put(key, map);
				} else {
					cacheMaps.remove(key);
				}
			}
		}
	}

	/**
	 * Reads the flag that markNotFound sets, under the same preference file and "notfound_" key
	 * prefix; an empty name always gives false.
	 */
	static boolean isNotFound(final Context context, final String filename) {
		boolean result = false;
		if (filename.length() > 0) {
			final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null) {
				final String key = "notfound_"+filename;
				result = prefs.getBoolean(key, false);
			}
		}
		return result;
	}

	/**
	 * Sets a persistent flag for a cache file that was merged away or reported missing by a merge
	 * load; isNotFound reads it back.
	 */
	private static void markNotFound(final Context context, final String filename) {
		if (filename != null && filename.length() > 0) {
			final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_"+filename, true);
					editor.apply();
				}
			}
		}
	}

	public static AudioCacheMap getRegisteredMap(final String key) {
		AudioCacheMap map = null;
		if (key != null && key.length() > 0) {
			if (cacheMaps != null) {
				map = cacheMaps.get(key);
			}
		}
		return map;
	}
	
	/**
	 * Saves the current map under currentFile only if a change is newer than the last confirmed
	 * save.
	 */
	private void saveIfChanged() {
		if (hasChanged()) {
			startSaver(currentFile, cache);
		}
	}

	/**
	 * Only the file name goes into the intent; the map is put in the static registry under that
	 * name first. A second request for the file already being saved is dropped until a saver reply
	 * clears savingFile.
	 */
	private void startSaver(final String filename, final AudioCacheMap map) {
		if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFile)) {
			final Intent service = new Intent(this, AudioCacheSaver.class);
			AudioCacheService.registerMap(filename, map);
			service.putExtra("com.lanmerix.music.nazaabenef.extra.FILENAME", filename);
			savingFile = filename;
			ContextCompat.startForegroundService(this, service);
		}
	}

	/**
	 * lastSaveTime is set only when a SAVED reply arrives, so a save that is cancelled or fails
	 * leaves the map counted as changed.
	 */
	private boolean hasChanged() {
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * Built once and reused, so settings such as the progress bar carry over between downloads
	 * until they are overwritten. It posts to the "audio_cache" channel that onCreate creates on
	 * Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Turns the map's delete results into DELETED or ERROR broadcasts; it is reattached to every
	 * map that becomes current.
	 */
	private AudioCacheMap.DeleteListener mapCallback = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDelete(final String key, final String path, final boolean deleted) {
			if (deleted) {
				notifyDeleted(key, path);
			} else {
				notifyErrorFor(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Has no status listener until onCreate or setCurrentFile attaches cacheCallback.
	 */
	AudioCacheMap cache = new AudioCacheMap(mapCallback);
	
	/**
	 * Each status change marks the map as changed, which makes the next saveIfChanged write it,
	 * and is broadcast with the status name and the item key.
	 */
	private IAudioCacheService.StatusListener cacheCallback = new IAudioCacheService.StatusListener() {
		@Override
		public void onStatusChanged(final String key, final CacheItem.Status status) {
			lastChangeTime = System.currentTimeMillis();
			final Intent intent = new Intent();
			intent.setAction("com.lanmerix.music.nazaabenef.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.lanmerix.music.nazaabenef.extra.STATUS", status.name());
			intent.putExtra("com.lanmerix.music.nazaabenef.extra.FILE", key);
			broadcastManager.sendBroadcast(intent);
			if (listener != null) {
				listener.onStatusChanged(key, status);
			}
		}
	};

	/**
	 * Adds the URI to the pending set, creating the set when needed.
	 */
	private void addPending(final String uri) {
		if (pendingUris == null) {
			pendingUris = new ArraySet<String>();
		}
		pendingUris.add(uri);
	}

	/**
	 * Returns false while the pending set is null or the URI is null.
	 */
	final boolean isPending(final String uri) {
		return (pendingUris != null && uri != null && pendingUris.contains(uri));
	}

	// Strips the directory part of a path, accepting both '/' and '\' separators
	private static String getFileName(final String path) {
		// For example "music/a.mp3" gives "a.mp3", "C:\x\b.mp3" gives "b.mp3", and a name with no
		// separator comes back unchanged. A '\' is only searched for when no '/' is present.
		if (path == null) {
			return "";
		}
		String name = path;
		int index = name.lastIndexOf('/');
		if (index < 0) {
			index = name.lastIndexOf('\\');
		}
		if (index >= 0) {
			name = name.substring(index + 1);
		}
		return name;
	}

	/**
	 * Sends an ERROR broadcast with an empty FILE extra and no message.
	 */
	final void notifyError() {
		final Intent intent = new Intent();
		intent.setAction("com.lanmerix.music.nazaabenef.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lanmerix.music.nazaabenef.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}
	
	final void notifyErrorFor(final String uri, final String message) {
		final Intent intent = new Intent();
		intent.setAction("com.lanmerix.music.nazaabenef.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lanmerix.music.nazaabenef.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.lanmerix.music.nazaabenef.extra.FILE", uri);
		broadcastManager.sendBroadcast(intent);
	}
	
	final void notifyCancelled(final String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.lanmerix.music.nazaabenef.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lanmerix.music.nazaabenef.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void notifyDeleted(final String uri, final String path) {
		final Intent intent = new Intent();
		intent.setAction("com.lanmerix.music.nazaabenef.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lanmerix.music.nazaabenef.extra.FROM_URI", uri);
		intent.putExtra("com.lanmerix.music.nazaabenef.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	final void notifyDownloaded(final String uri, final String path) {
		final Intent intent = new Intent();
		intent.setAction("com.lanmerix.music.nazaabenef.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lanmerix.music.nazaabenef.extra.FROM_URI", uri);
		intent.putExtra("com.lanmerix.music.nazaabenef.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	final void notifyLoaded(final String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.lanmerix.music.nazaabenef.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lanmerix.music.nazaabenef.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * If no map is registered under the name, a fresh empty map becomes current and the loader is
	 * started for that file. Otherwise the registered map gets both listeners and, when merge is
	 * set and it differs from the current map, merge is called on it with the current map before
	 * it replaces cache. currentFile changes in both branches.
	 */
	final void setCurrentFile(final String filename, final boolean merge) {
		AudioCacheMap map = getRegisteredMap(filename);
		if (map == null) {
			cache = new AudioCacheMap(mapCallback);
            cache.statusListener = cacheCallback;
			registerMap(filename, cache);
			loadFile(filename);
		} else {
            map.deleteListener = mapCallback;
            map.statusListener = cacheCallback;
			if (merge) {
				if (cache != null) {
					if (map != cache) {
						map.merge(cache);
					}
				}
			}
			cache = map;
		}
		currentFile = filename;
	}
	
	/**
	 * Saves the current map under the given name; startSaver drops a null or empty name.
	 */
	final void saveFile(final String filename) {
		startSaver(filename, cache);
	}

	public final void setPersist(final String uri, final boolean persist) {
		if (cache != null) {
			cache.setCached(uri, persist);
		}
	}

	public final void setProgress(final String uri, final int progress) {
		if (cache != null) {
			cache.setProgress(uri, progress);
		}
	}

	public final void setState(final String uri, final CacheItem.Status status) {
		if (cache != null) {
			cache.setStatus(uri, status);
		}
	}

	/**
	 * Same as downloadFile with no overwrite, no autoplay and no autoplay intent.
	 */
	public final boolean download(final String uri) {
		return downloadFile(uri, false, false, null);
	}

	/**
	 * Returns true when the URI is already pending, when a download was started, or when the file
	 * is already cached and present. Returns false for a null cache, a null or empty URI, or
	 * unavailable storage.
	 */
	public final boolean downloadFile(final String uri, final boolean overwrite, final boolean autoPlay, final PendingIntent autoPlayIntent) {
		// A second request for a URI still in flight is answered as accepted without starting
		// another download.
		if (isPending(uri)) {
			return true;
		}
		if (cache != null && uri != null && uri.length() > 0) {
			// A new download runs when overwrite is asked for, when the item is not marked cached,
			// or when its file has gone from disk.
			if (overwrite || !cache.isCached(uri) || !new File(cache.getFilePath(uri)).exists()) {
				if (StorageUtils.isAvailable()) {
					// Only a download that starts raises the counter and enters the foreground;
					// the downloader's reply lowers it again.
					activeDownloads++;
					// The notification must be in place before startForeground so the service can
					// enter the foreground while downloads run.
					final Notification notification = getNotificationBuilder()
							.setContentText("")
							.build();
					startForeground(R.id.audio_download_notification, notification);
					// QUEUED passes through cacheCallback, so listeners see the item before the
					// downloader reports DOWNLOADING.
					cache.setStatus(uri, CacheItem.Status.QUEUED);
					new File(cache.getDirectory()).mkdirs();
					// The file name is generated and stored before getFilePath is read for
					// TO_PATH, so the path sent to the downloader uses this new name.
					final String file = cache.generateFileName(uri);
					cache.setFileName(uri, file);
					final Intent downloadService = new Intent(this, FileDownloader.class);
					downloadService.putExtra("com.lanmerix.music.nazaabenef.extra.FROM_URI", uri);
					downloadService.putExtra("com.lanmerix.music.nazaabenef.extra.TO_PATH", cache.getFilePath(uri));
					downloadService.putExtra("com.lanmerix.music.nazaabenef.extra.ACCEPT_HEADER", "audio/*");
					downloadService.putExtra("com.lanmerix.music.nazaabenef.extra.AUTOPLAY", autoPlay);
					// Tags the download with the cache file current now; the downloader receiver
					// compares this tag with currentFile when the replies arrive.
					downloadService.putExtra("com.lanmerix.music.nazaabenef.extra.AUDIO_CACHE_FILENAME", currentFile);
					downloadService.putExtra("com.lanmerix.music.nazaabenef.extra.TIMESTAMP", System.currentTimeMillis());
					if (autoPlayIntent != null) {
						downloadService.putExtra("com.lanmerix.music.nazaabenef.extra.AUTOPLAY_INTENT", autoPlayIntent);
					}
					downloadService.putExtra("com.lanmerix.music.nazaabenef.extra.OVERWRITE", false);
					final ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
					unacceptableMimeTypes.add("text/html");
					downloadService.putStringArrayListExtra("com.lanmerix.music.nazaabenef.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
					startService(downloadService);
					// Marked pending only after the service start, so a repeat call for this URI
					// returns early at the top.
					addPending(uri);
					return true;
				}
			} else {
				// Already cached with its file on disk: the item is reset to READY and
				// ALREADY_IN_CACHE is broadcast instead of downloading.
				final String file = cache.getFilePath(uri);
				cache.setStatus(uri, CacheItem.Status.READY);
				final Intent intent = new Intent();
				intent.setAction("com.lanmerix.music.nazaabenef.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.lanmerix.music.nazaabenef.extra.FROM_URI", uri);
				intent.putExtra("com.lanmerix.music.nazaabenef.extra.TO_PATH", file);
				broadcastManager.sendBroadcast(intent);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Starts the loader unless the name is null, empty or already loading. loadingFile is cleared
	 * by the loader receiver when a reply for that file arrives.
	 */
	final void loadFile(final String filename) {
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
			final Intent service = new Intent(this, AudioCacheLoader.class);
			service.putExtra("com.lanmerix.music.nazaabenef.extra.FILENAME", filename);
			loadingFile = filename;
			startService(service);
			// A load started for the pending file satisfies it, so it is not loaded again after a
			// save.
			if (filename.equals(pendingFile)) {
				pendingFile = "";
			}
		}
	}

	/**
	 * Acts only on an item marked cached while storage is available, and returns true for every
	 * such item, whether or not a file had to be removed.
	 */
	public final boolean delete(final String uri) {
		if (cache != null && uri != null && uri.length() > 0 && StorageUtils.isAvailable() && cache.isCached(uri)) {
			final String path = cache.getFilePath(uri);
			if (path != null && path.length() > 0) {
				// An existing file is removed by a background task; the item is marked uncached
				// and READY only once the task reports success, otherwise an ERROR broadcast names
				// the path.
				if (new File(path).exists()) {
					new DeleteFileTask(new DeleteFileTask.Callback() {
						@Override
						public void onDeleted(final boolean deleted) {
							if (deleted) {
								cache.setCached(uri, false);
								cache.setStatus(uri, CacheItem.Status.READY);
								notifyDeleted(uri, path);
							} else {
								notifyErrorFor(uri, getString(R.string.unable_to_delete_file, path));
							}
						}
					}).execute(path);
					return true;
				} else {
					// The file is already missing, so the item is reset at once and no DELETED
					// broadcast is sent.
					cache.setCached(uri, false);
					cache.setStatus(uri, CacheItem.Status.READY);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * With no map, an empty item is returned instead of null.
	 */
	public final CacheItem getCacheItem(final String uri) {
		if (cache != null) {
			return cache.getItem(uri);
		}
		return CacheItem.empty();
	}

	/**
	 * True only when the map holds an entry for the URI.
	 */
	public final boolean isReady(final String uri) {
		if (cache != null) {
			return cache.hasItem(uri);
		}
		return false;
	}

	public final boolean isCached(final String uri) {
		if (cache != null) {
			return cache.isCached(uri);
		}
		return false;
	}

	public final String getFilePath(final String uri) {
		if (cache != null) {
			return cache.getFilePath(uri);
		}
		return "";
	}
	
	/**
	 * Each bind returns a new binder wrapping this service.
	 */
	@Override
	public IBinder onBind(final Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * Prepares the broadcast manager, the notification channel, the current map and the four reply
	 * receivers. Each receiver is registered only while its field is null.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O; below it the builder's channel id has
		// no effect.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final NotificationChannel channel = new NotificationChannel(
				"audio_cache",
				getString(R.string.audio_manager_notification_channel),
			NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
        // Replaces a missing or EMPTY map with a fresh one before cacheCallback is attached, so
        // status changes have a map to report from.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(mapCallback);
        }
        cache.statusListener = cacheCallback;
		if (downloaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.lanmerix.music.nazaabenef.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.lanmerix.music.nazaabenef.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.lanmerix.music.nazaabenef.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.lanmerix.music.nazaabenef.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.lanmerix.music.nazaabenef.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.lanmerix.music.nazaabenef.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.lanmerix.music.nazaabenef.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.lanmerix.music.nazaabenef.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Starts with no save in flight, so the first startSaver call is not blocked by a
				// null comparison.
				savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.lanmerix.music.nazaabenef.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.lanmerix.music.nazaabenef.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.lanmerix.music.nazaabenef.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.lanmerix.music.nazaabenef.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				// Starts with no load in flight; loadFile compares new names against this value.
				loadingFile = "";
			}
		}
		if (updaterReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.lanmerix.music.nazaabenef.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.lanmerix.music.nazaabenef.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.lanmerix.music.nazaabenef.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	/**
	 * Unregisters the receivers before saving, so a reply to this final save is not handled by
	 * this instance and lastSaveTime stays unchanged. savingFile is reset first, so a save still
	 * running for currentFile does not block this one.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		// Listeners are detached because the map can stay reachable through the static registry
		// after the service is gone.
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	/**
	 * Returning true asks the system to call onRebind when a client binds again.
	 */
	@Override
	public boolean onUnbind(final Intent intent) {
		return true;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Every path returns START_NOT_STICKY, so the system does not restart the service with a null
	 * intent after killing it. Unknown actions are ignored.
	 */
	@Override
	public int onStartCommand(Intent intent,  final int flags, final int startId) {
		final String action = intent.getAction();
		// START has no work of its own; it only gets the service started so it keeps running.
		if (action.equals("com.lanmerix.music.nazaabenef.AudioCache.action.START")) {
			// Nothing to do here
		} else if (action.equals("com.lanmerix.music.nazaabenef.AudioCache.action.SAVE_CACHE")) {
			// A missing or empty name falls back to currentFile; if that is empty too, startSaver
			// drops the request.
			String filename = intent.getStringExtra("com.lanmerix.music.nazaabenef.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
				filename = currentFile;
			}
			// With ONLY_IF_CHANGED the save runs only when a change is newer than the last
			// confirmed save; without it the save always runs.
			final boolean onlyIfChanged = intent.getBooleanExtra("com.lanmerix.music.nazaabenef.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || hasChanged()) {
				saveFile(filename);
			}
		} else if (action.equals("com.lanmerix.music.nazaabenef.AudioCache.action.LOAD_CACHE")) {
			// Uses the same currentFile fallback as SAVE_CACHE; loadFile drops a null or empty
			// result.
			String filename = intent.getStringExtra("com.lanmerix.music.nazaabenef.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
				filename = currentFile;
			}
			loadFile(filename);
		} else if (action.equals("com.lanmerix.music.nazaabenef.AudioCache.action.SET_ITEM")) {
			// Not handled
		} else if (action.equals("com.lanmerix.music.nazaabenef.AudioCache.action.DOWNLOAD")) {
			// The autoplay intent is a PendingIntent parcelable that downloadFile forwards to the
			// downloader untouched.
			downloadFile(
				intent.getStringExtra("com.lanmerix.music.nazaabenef.extra.FROM_URI"),
				intent.getBooleanExtra("com.lanmerix.music.nazaabenef.extra.OVERWRITE", false),
				intent.getBooleanExtra("com.lanmerix.music.nazaabenef.extra.AUTOPLAY", false),
				intent.getParcelableExtra("com.lanmerix.music.nazaabenef.extra.AUTOPLAY_INTENT")
			);
		} else if (action.equals("com.lanmerix.music.nazaabenef.AudioCache.action.DELETE")) {
			delete(intent.getStringExtra("com.lanmerix.music.nazaabenef.extra.FROM_URI"));
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(final Intent intent) {
		super.onTaskRemoved(intent);
	}

	/**
	 * Handles loader replies. MERGE_AND_DELETE marks a load whose map is folded into the current
	 * one, after which its file is deleted.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.lanmerix.music.nazaabenef.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.lanmerix.music.nazaabenef.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					// Without merge, the reply is the load started by setCurrentFile or loadFile.
					final boolean merge = intent.getBooleanExtra("com.lanmerix.music.nazaabenef.extra.MERGE_AND_DELETE", false);
					// A plain load is applied only if the file is still current; a result for a
					// file that was switched away from while loading is ignored, but ends its load.
					if (!merge) {
						if (filename.equals(currentFile)) {
							// Passing true lets setCurrentFile call merge on the loaded map with
							// the in-memory one before the loaded map replaces it.
							setCurrentFile(filename, true);
							if (filename.equals(pendingFile)) {
								pendingFile = "";
							}
							// Marks the loaded map as changed so the next saveIfChanged writes it.
							lastChangeTime = System.currentTimeMillis();
							notifyLoaded(filename);
							loadingFile = "";
						} else if (filename.equals(loadingFile)) {
							loadingFile = "";
						}
					} else if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
						// Merge the loaded map into the current one, then delete its file
						final AudioCacheMap map = getRegisteredMap(filename);
						// Nothing happens when no map is registered under the merged name;
						// loadingFile is not touched in the merge branch.
						if (map != null) {
							map.deleteListener = mapCallback;
							map.statusListener = cacheCallback;
							if (map != cache) {
								if (cache != null) {
									cache.merge(map);
								}
							}
							// The merged map is registered under the current name so the registry
							// points at the result.
							registerMap(currentFile, cache);
							// getFileStreamPath resolves the name inside the app's private files
							// directory; the delete result is ignored.
							final File file = getFileStreamPath(filename);
							final String absolutePath = file.getAbsolutePath();
							if (file.exists()) {
								new DeleteFileTask(new DeleteFileTask.Callback() {
									@Override
									public void onDeleted(final boolean deleted) {}
								}).execute(absolutePath);
							}
							// Flags the merged file so isNotFound reports it from now on, even if
							// the delete above did not run.
							markNotFound(AudioCacheService.this, filename);
							if (filename != null && filename.length() > 0 && cacheMaps != null) {
								cacheMaps.remove(filename);
							}
							// Marks the merged result as changed so it gets saved; the LOADED
							// broadcast carries the merged file's name, not currentFile.
							lastChangeTime = System.currentTimeMillis();
							notifyLoaded(filename);
						}
					}
				}
			} else if ("com.lanmerix.music.nazaabenef.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				// Only a reply for the file being loaded is reported and ends that load.
				final String filename = intent.getStringExtra("com.lanmerix.music.nazaabenef.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					notifyCancelled(filename);
					loadingFile = "";
				}
			} else if ("com.lanmerix.music.nazaabenef.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String filename = intent.getStringExtra("com.lanmerix.music.nazaabenef.extra.FILENAME");
				final boolean merge = intent.getBooleanExtra("com.lanmerix.music.nazaabenef.extra.MERGE_AND_DELETE", false);
				// A missing file in a merge load is only flagged; a missing plain load is reported
				// as an error and ends the load.
				if (merge) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFile)) {
						notifyError();
						loadingFile = "";
					}
				}
			} else if ("com.lanmerix.music.nazaabenef.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.lanmerix.music.nazaabenef.extra.FILENAME");
				final boolean merge = intent.getBooleanExtra("com.lanmerix.music.nazaabenef.extra.MERGE_AND_DELETE", false);
				// Errors from merge loads are dropped without any broadcast.
				if (!merge) {
					if (filename != null && filename.equals(loadingFile)) {
						notifyError();
						loadingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles saver replies. Each reply is acted on only when it names savingFile, and each one
	 * ends with a queued pendingFile load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.lanmerix.music.nazaabenef.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra("com.lanmerix.music.nazaabenef.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					// lastSaveTime moves only on a confirmed save, which is what makes hasChanged
					// false again.
					lastSaveTime = System.currentTimeMillis();
					final Intent savedIntent = new Intent();
					savedIntent.setAction("com.lanmerix.music.nazaabenef.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.lanmerix.music.nazaabenef.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(savedIntent);
					savingFile = "";
					// Loads the pending file now that the save has ended. pendingFile is cleared
					// even when loadFile drops the request because that file is already loading.
					if (pendingFile != null && pendingFile.length() > 0) {
						loadFile(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("com.lanmerix.music.nazaabenef.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.lanmerix.music.nazaabenef.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					notifyCancelled(filename);
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						loadFile(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("com.lanmerix.music.nazaabenef.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.lanmerix.music.nazaabenef.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					notifyError();
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						loadFile(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles replies from AudioCacheUpdater, which the downloader receiver starts for downloads
	 * tagged with another cache file. The URI arrives in the KEY extra.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.lanmerix.music.nazaabenef.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String uri = intent.getStringExtra("com.lanmerix.music.nazaabenef.extra.KEY");
				if (uri != null && uri.length() > 0) {
					final String path = intent.getStringExtra("com.lanmerix.music.nazaabenef.extra.PATH");
					final boolean autoPlay = intent.getBooleanExtra("com.lanmerix.music.nazaabenef.extra.AUTOPLAY", false);
					// The autoplay intent is sent even if the URI is no longer pending; a
					// cancelled PendingIntent is ignored.
					if (autoPlay) {
						final PendingIntent autoPlayIntent = intent.getParcelableExtra("com.lanmerix.music.nazaabenef.extra.AUTOPLAY_INTENT");
						if (autoPlayIntent != null) {
							try {
								autoPlayIntent.send();
							} catch (PendingIntent.CanceledException e) {}
						}
					}
					// Only a URI still pending here releases a count. For example, if the
					// downloader receiver already removed it, this reply just broadcasts
					// DOWNLOADED.
					if (isPending(uri)) {
						if (pendingUris != null) {
							pendingUris.remove(uri);
							if (pendingUris.isEmpty()) {
								pendingUris = null;
							}
						}
						notifyDownloaded(uri, path);
						activeDownloads--;
						// Once the last download is answered, the map is saved if changed and the
						// foreground notification is removed.
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						// Not pending here: DOWNLOADED is still broadcast, but the counter and the
						// foreground state are left alone.
						notifyDownloaded(uri, path);
					}
				}
			} else if ("com.lanmerix.music.nazaabenef.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				// A cancelled update releases the URI's count without any broadcast.
				final String uri = intent.getStringExtra("com.lanmerix.music.nazaabenef.extra.KEY");
				if (uri != null && uri.length() > 0) {
					if (isPending(uri)) {
						if (pendingUris != null) {
							pendingUris.remove(uri);
							if (pendingUris.isEmpty()) {
								pendingUris = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.lanmerix.music.nazaabenef.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				// A failed update is handled like a cancelled one: the count is released and no
				// broadcast is sent.
				final String uri = intent.getStringExtra("com.lanmerix.music.nazaabenef.extra.KEY");
				if (uri != null && uri.length() > 0) {
					if (isPending(uri)) {
						if (pendingUris != null) {
							pendingUris.remove(uri);
							if (pendingUris.isEmpty()) {
								pendingUris = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles downloader replies. A reply is acted on when its URI is non-empty and either its
	 * cache-file tag equals currentFile or the current map already holds the URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			final String filename = intent.getStringExtra("com.lanmerix.music.nazaabenef.extra.AUDIO_CACHE_FILENAME");
			// merge is true when the download was tagged with the cache file that is current now.
			boolean merge = false;
			if (filename != null && filename.equals(currentFile)) {
				merge = true;
			}
			if ("com.lanmerix.music.nazaabenef.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String uri = intent.getStringExtra("com.lanmerix.music.nazaabenef.extra.FROM_URI");
				// Reaching here marks the URI pending again, so a download seen only through these
				// replies is still tracked.
				if (uri != null && uri.length() > 0 && (merge || cache.hasItem(uri))) {
					final String toPath = intent.getStringExtra("com.lanmerix.music.nazaabenef.extra.TO_PATH");
					cache.setStatus(uri, CacheItem.Status.DOWNLOADING);
					addPending(uri);
					final Intent updatedIntent = new Intent();
					updatedIntent.setAction("com.lanmerix.music.nazaabenef.AudioCache.broadcast.DOWNLOADING");
					updatedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					updatedIntent.putExtra("com.lanmerix.music.nazaabenef.extra.FROM_URI", uri);
					updatedIntent.putExtra("com.lanmerix.music.nazaabenef.extra.TO_PATH", toPath);
					broadcastManager.sendBroadcast(updatedIntent);
				}
			}
			// This test is a separate if, not an else-if, but the two actions cannot match the
			// same intent.
			if ("com.lanmerix.music.nazaabenef.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String uri = intent.getStringExtra("com.lanmerix.music.nazaabenef.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && (merge || cache.hasItem(uri))) {
					final String toPath = intent.getStringExtra("com.lanmerix.music.nazaabenef.extra.TO_PATH");
					// Marked cached before the status change, so listeners that react to
					// DOWNLOADED already see the item as cached.
					cache.setCached(uri, true);
					cache.setStatus(uri, CacheItem.Status.DOWNLOADED);
					final boolean autoPlay = intent.getBooleanExtra("com.lanmerix.music.nazaabenef.extra.AUTOPLAY", false);
					if (autoPlay) {
						final PendingIntent autoPlayIntent = intent.getParcelableExtra("com.lanmerix.music.nazaabenef.extra.AUTOPLAY_INTENT");
						if (autoPlayIntent != null) {
							try {
								autoPlayIntent.send();
							} catch (PendingIntent.CanceledException e) {}
						}
					}
					// Computed before the URI leaves the pending set; afterwards isPending would
					// always be false.
					boolean update = false;
					if (merge || isPending(uri)) {
						update = true;
					}
					if (pendingUris != null) {
						pendingUris.remove(uri);
						if (pendingUris.isEmpty()) {
							pendingUris = null;
						}
					}
					notifyDownloaded(uri, toPath);
					// With merge true the count is released even if the URI was no longer pending;
					// the clamp keeps extra releases from going below zero.
					if (update) {
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				// Runs even when the map check above failed, so a download for another cache file
				// is recorded there. For example, a download tagged "b" while "a" is current
				// reaches AudioCacheUpdater with KEY and PATH set.
				if (!merge) {
					// The download belongs to another cache file: let the updater record it there
					final String toPath = intent.getStringExtra("com.lanmerix.music.nazaabenef.extra.TO_PATH");
					if (filename != null && !filename.isEmpty() && uri != null && !uri.isEmpty() && toPath != null && !toPath.isEmpty()) {
						// Copies every downloader extra, including any autoplay ones, then sets
						// the updater's own keys. The updater's reply later reaches
						// AudioCacheUpdaterReceiver.
						final Intent serviceIntent = new Intent(
							"com.lanmerix.music.nazaabenef.AudioCacheUpdater.action.SET_DOWNLOADED",
							null,
							getApplicationContext(),
							AudioCacheUpdater.class
						);
						if (intent != null) {
							serviceIntent.putExtras(intent.getExtras());
						}
						serviceIntent.putExtra("com.lanmerix.music.nazaabenef.extra.AUDIO_CACHE_FILENAME", filename);
						serviceIntent.putExtra("com.lanmerix.music.nazaabenef.extra.KEY", uri);
						serviceIntent.putExtra("com.lanmerix.music.nazaabenef.extra.PATH", toPath);
						ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
					}
				}
			} else if ("com.lanmerix.music.nazaabenef.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String uri = intent.getStringExtra("com.lanmerix.music.nazaabenef.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && (merge || cache.hasItem(uri))) {
					// Missing byte counts default to 0; setProgress(0, 0, false) removes the bar.
					final long progress = intent.getLongExtra("com.lanmerix.music.nazaabenef.extra.PROGRESS_BYTES", 0);
					final long total = intent.getLongExtra("com.lanmerix.music.nazaabenef.extra.TOTAL_BYTES", 0);
					final String toPath = intent.getStringExtra("com.lanmerix.music.nazaabenef.extra.TO_PATH");
					// Shows only the target file's name, not its directory, as the notification
					// text.
					final String name = (toPath == null) ? "" : getFileName(toPath);
					// The long counts are cast to int, which keeps only the low 32 bits, so counts
					// above 2,147,483,647 do not keep their value on the bar.
					final Notification notification = getNotificationBuilder()
					.setContentText(name)
					.setProgress((int)total, (int)progress, false)
					.build();
					// Posts under the same id that startForeground used, so it updates the
					// foreground notification rather than adding another.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			} else if ("com.lanmerix.music.nazaabenef.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String uri = intent.getStringExtra("com.lanmerix.music.nazaabenef.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && (merge || cache.hasItem(uri))) {
					cache.setStatus(uri, CacheItem.Status.CANCELLED);
					// The count is released only for the current file's downloads or for URIs
					// still pending; other cancellations only change the status.
					if (merge || isPending(uri)) {
						if (pendingUris != null) {
							pendingUris.remove(uri);
							if (pendingUris.isEmpty()) {
								pendingUris = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.lanmerix.music.nazaabenef.FileDownloader.broadcast.ERROR".equals(action)) {
				final String uri = intent.getStringExtra("com.lanmerix.music.nazaabenef.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && (merge || cache.hasItem(uri))) {
					cache.setStatus(uri, CacheItem.Status.ERROR);
					final String message = intent.getStringExtra("com.lanmerix.music.nazaabenef.extra.ERROR_MESSAGE");
					// A message from the downloader is passed on with no FILE extra; without one,
					// notifyError sends an ERROR broadcast with an empty FILE extra.
					if (message != null && message.length() > 0) {
						final Intent updatedIntent = new Intent();
						updatedIntent.setAction("com.lanmerix.music.nazaabenef.AudioCache.broadcast.ERROR");
						updatedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						updatedIntent.putExtra("com.lanmerix.music.nazaabenef.extra.ERROR_MESSAGE", message);
						broadcastManager.sendBroadcast(updatedIntent);
					} else {
						notifyError();
					}
					// Released under the same rule as cancellations; the last release saves the
					// map if changed and leaves the foreground.
					if (merge || isPending(uri)) {
						if (pendingUris != null) {
							pendingUris.remove(uri);
							if (pendingUris.isEmpty()) {
								pendingUris = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
}
