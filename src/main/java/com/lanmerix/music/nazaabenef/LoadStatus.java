package com.lanmerix.music.nazaabenef;

/**
 * Status of the playlist manager, persisted by name and broadcast in EXTRA_STATUS.
 */
public enum LoadStatus {
    /**
     * Saved with name() and read back with valueOf, so renaming a constant breaks reading a stored
     * status.
     */
    UNKNOWN,
    LOADING,
    STALE,
    FRESH,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
