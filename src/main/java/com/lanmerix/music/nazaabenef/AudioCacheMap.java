/*
 * Keeps, for each uri, a CacheItem holding its file name in the cache folder, its cached flag, its
 * progress and its status, and saves or loads the whole set as a binary file in the app's private
 * storage. Setters create an item the first time they see a uri, while getters hand back a blank
 * item for unknown uris without storing it. Turning the cached flag off deletes the track's file
 * and reports the result to the delete listener. Status changes go to the status listener.
 */
package com.lanmerix.music.nazaabenef;

import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache map: which uri is stored in which file of the cache folder, with its status. The main
 * thread changes it while the helper services write it, hence the concurrent map.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onDelete(String key, String path, boolean deleted);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();
	DeleteListener deleteListener;
	IAudioCacheService.StatusListener statusListener;

	AudioCacheMap(final DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	boolean hasItem(final String uri) {
		return uri != null && items.containsKey(uri);
	}

	CacheItem getItem(final String uri) {
		final CacheItem item = (uri == null) ? null : items.get(uri);
		// An unknown or null uri gets a fresh blank item (empty fileName, not cached, READY);
		// writing to that item changes nothing in the map.
		return (item == null) ? CacheItem.empty() : item;
	}

	/**
	 * Creates and stores a blank item the first time a uri is set, so every setter also adds the
	 * uri to the map.
	 */
	private CacheItem obtainItem(final String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem(uri);
			items.put(uri, item);
		}
		return item;
	}

	void setStatus(final String uri, final CacheItem.Status status) {
		obtainItem(uri).status = status;
		if (statusListener != null) {
			statusListener.onStatusChanged(uri, status);
		}
	}

	/**
	 * Uncaching an item whose file is still there deletes that file.
	 */
	void setCached(final String uri, final boolean cached) {
		if (!cached) {
			final String path = getFilePath(uri);
			final File file = new File(path);
			// The path is taken before the flag changes, and the flag still goes false if the
			// delete fails; the listener hears whether it succeeded.
			if (path.length() > 0 && file.exists()) {
				final boolean deleted = file.delete();
				if (deleteListener != null) {
					deleteListener.onDelete(uri, path, deleted);
				}
			}
		}
		obtainItem(uri).cached = cached;
	}

	boolean isCached(final String uri) {
		return getItem(uri).cached;
	}

	void setProgress(final String uri, final int progress) {
		obtainItem(uri).progress = progress;
	}

	void setFileName(final String uri, final String fileName) {
		obtainItem(uri).fileName = fileName;
	}

	String getFilePath(final String uri) {
		final String fileName = getItem(uri).fileName;
		// Without a file name the path is empty, not the folder itself; with the name a.mp3 it is
		// the external storage root followed by
		// Android/data/com.lanmerix.music.nazaabenef/audio/a.mp3.
		return (fileName.length() > 0) ? new File(getDirectory(), fileName).getPath() : "";
	}

	String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.lanmerix.music.nazaabenef/audio").getPath();
	}

	String generateFileName(final String uri) {
		final String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
		// A name-based UUID of the uri's bytes, so the same uri always maps to the same file name;
		// the URL's extension is kept, so a uri ending in track.mp3 gives a name ending in .mp3.
		final String name = UUID.nameUUIDFromBytes(uri.getBytes()).toString();
		return (extension.length() > 0) ? name + "." + extension : name;
	}

	/**
	 * Adds the other map's items that this one lacks; its own stay.
	 */
	void merge(final AudioCacheMap other) {
		for (final Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			if (!items.containsKey(entry.getKey())) {
				// The other map's CacheItem objects are put in as they are, so both maps share
				// them.
				items.put(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * Reads a map from the app's private file; FileNotFoundException when there is none.
	 */
	static AudioCacheMap read(final Context context, final String filename) throws IOException {
		final DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
		try {
			final AudioCacheMap map = new AudioCacheMap(null);
			// Layout: an int count, then for each item its uri, file name, cached flag, progress
			// and status name, in the order write puts them.
			final int count = in.readInt();
			for (int i = 0; i < count; i++) {
				final CacheItem item = new CacheItem(in.readUTF());
				item.fileName = in.readUTF();
				item.cached = in.readBoolean();
				item.progress = in.readInt();
				// Status is stored by constant name, so renaming a Status constant stops older
				// files from passing valueOf.
				item.status = CacheItem.Status.valueOf(in.readUTF());
				map.items.put(item.uri, item);
			}
			return map;
		} finally {
			in.close();
		}
	}

	void write(final Context context, final String filename) throws IOException {
		// A copy, so the count written matches the items that follow it.
		final List<CacheItem> list = new ArrayList<CacheItem>(items.values());
		final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
				context.openFileOutput(filename, Context.MODE_PRIVATE)));
		try {
			out.writeInt(list.size());
			for (final CacheItem item : list) {
				out.writeUTF(item.uri);
				out.writeUTF(item.fileName);
				out.writeBoolean(item.cached);
				out.writeInt(item.progress);
				out.writeUTF(item.status.name());
			}
		} finally {
			out.close();
		}
	}
}
