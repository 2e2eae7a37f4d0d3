package com.lanmerix.music.nazaabenef;

/**
 * One track of the cache map: which file holds the uri, and how far it got.
 */
public class CacheItem {
	/**
	 * The names are written to the cache file, so a renamed constant fails to read.
	 */
	public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	public final String uri;
	/**
	 * Empty means no file; getFilePath then gives an empty path.
	 */
	public String fileName = "";
	public boolean cached;
	public int progress;
	public Status status = Status.READY;

	CacheItem(final String uri) {
		this.uri = uri;
	}

	static CacheItem empty() {
		return new CacheItem("");
	}
}
