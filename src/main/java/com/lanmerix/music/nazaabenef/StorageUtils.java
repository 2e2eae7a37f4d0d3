/*
 * Tells whether external storage is mounted with write access; any other state, read-only
 * included, gives false.
 */
package com.lanmerix.music.nazaabenef;

import android.os.Environment;

final class StorageUtils {
	private StorageUtils() {}

	static boolean isAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
