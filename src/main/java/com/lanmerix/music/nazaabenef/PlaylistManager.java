/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported as a local broadcast and recorded as a LoadStatus in shared
 * preferences, so other components can poll it through readStatus and the isLoading, isExpanding
 * and isSaving helpers. A load reads a Playlist.PlaylistFile, rejects it as stale when a positive
 * maximum age is exceeded, and on success stores the Playlist in the static currentPlaylist and
 * notifies AudioService. An expand builds a new playlist from currentPlaylist plus four
 * string-array resources, replaces currentPlaylist, and can chain into a save, so it needs a prior
 * load or setCurrentPlaylist. Cancel intents are intercepted in onStartCommand on the main thread,
 * where they flag the in-flight file or expander; onDestroy does the same for unfinished work.
 */
package com.lanmerix.music.nazaabenef;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class PlaylistManager extends IntentService {
    // Current status, also persisted in the shared preferences.
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Preferences file that holds the persisted status; setStatus writes and readStatus reads it
     * under STATUS_PREF_KEY, so both must use the same name and key.
     */
    final static String SHARED_PREFERENCES_KEY = "com.lanmerix.music.nazaabenef.Audio519660.PlaylistManager";
    final static String STATUS_PREF_KEY = "STATUS";

    final static String ACTION_PREFIX = "com.lanmerix.music.nazaabenef.Audio519660.PlaylistManager.";

    // Actions that can be sent to this service.
    final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * Cancel is acted on in onStartCommand, because onHandleIntent takes queued intents in order
     * and would only reach a cancel after the current load or expand had finished.
     */
    final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Actions that are broadcast by this service.
    final static String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * Error broadcasts carry the status name in EXTRA_STATUS, and EXTRA_FILENAME or
     * EXTRA_PLAYLIST_ID only when that value is non-null.
     */
    public final static String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
    public final static String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    public final static String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    public final static String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

    // Extra parameters sent along with the actions that control the behavior of the service
    // and/or carry data that it needs.
    final static String EXTRA_PREFIX = "com.lanmerix.music.nazaabenef.PlaylistManager.extra.";
    /**
     * Extra keys use a different prefix than the actions, so senders must use these constants
     * rather than building keys from ACTION_PREFIX.
     */
    final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Maximum playlist age in milliseconds; zero or a negative value turns off the staleness
     * check, and an absent extra defaults to one day in onHandleIntent.
     */
    final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Resource ids of string arrays used when expanding; a missing extra reads as 0 and is passed
     * to getStringArray unchanged.
     */
    final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Honoured only when EXTRA_FILENAME is not empty; see the check in the expand branch.
     */
    final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // Extra parameters sent with an error broadcast.
    final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";


    // Static reference to the playlist in use.
    private static Playlist currentPlaylist;

    /**
     * Set by onStartCommand on the main thread and read on the worker thread, so it is volatile;
     * nothing here resets it, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;

    // Broadcaster used to send notifications.
    private LocalBroadcastManager broadcaster;

    /**
     * Kept in fields so that onStartCommand and onDestroy, on the main thread, can mark the
     * running file operation or expander as cancelled; each load, save or expand replaces them.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;

    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * Creates an Intent configured to Load a playlist.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // A zero maximum age skips the staleness test in loadPlaylist, so a playlist file of any
        // age is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the playlist or null; on null the status explains why: ERROR_LOADING for a FAILED
     * read or IOException, NOT_FOUND for a missing file, STALE when too old, while a cancelled
     * read leaves status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        this.playlistFile = new Playlist.PlaylistFile();

        if (this.playlistFile != null) {
            try {
                // Taken before the read, so the age is measured from the moment the request
                // started rather than after a slow load.
                long nowMillisecs = System.currentTimeMillis();

                // Fills the file's state and timestampMillis; FileNotFoundException is an
                // IOException, so its catch must stay ahead of the general one.
                this.playlistFile.load(this, filename);
                // A cancelled or FAILED read returns null; onHandleIntent then decides between
                // the cancel error and the not-loaded broadcast, which carries ERROR_LOADING.
                if (this.playlistFile.isCancelled() ||
                        this.playlistFile.state == Playlist.PlaylistFile.FileState.FAILED) {
                    // Not safe to proceed.
                    if (this.playlistFile.state == Playlist.PlaylistFile.FileState.FAILED) {
                        this.setStatus(LoadStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: with maxAgeMillisecs 86,400,000 and a timestamp 90,000,000 ms
                    // before now, the age exceeds the limit and the result is STALE; a timestamp
                    // after now gives a negative age, also STALE.
                    long playlistAgeMillisecs = nowMillisecs - playlistFile.timestampMillis;
                    if (maxAgeMillisecs > 0L &&
                            (playlistAgeMillisecs < 0L /* Modified in the future! */ ||
                                    playlistAgeMillisecs > maxAgeMillisecs)) {
                        // The playlist is older than allowed.
                        this.setStatus(LoadStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = new Playlist(this.playlistFile, this);
                        this.setStatus(LoadStatus.FRESH);
                        // AudioService is told here, before onHandleIntent sets currentPlaylist or
                        // sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is not an error broadcast; onHandleIntent sends
                // PLAYLIST_NOT_LOADED with NOT_FOUND in EXTRA_STATUS.
                this.setStatus(LoadStatus.NOT_FOUND);
                playlist = null;
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(LoadStatus.ERROR_LOADING);
                playlist = null;
            }
        }

        return playlist;
    }

    /**
     * Lets any component with a ContextWrapper read the last persisted status without binding to
     * the service; returns UNKNOWN when nothing has been stored yet.
     */
    static LoadStatus readStatus(ContextWrapper caller) {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences pref = caller.getSharedPreferences(SHARED_PREFERENCES_KEY,
                Context.MODE_PRIVATE);

        if (pref != null && pref.contains(STATUS_PREF_KEY))
            status = LoadStatus.valueOf(pref.getString(STATUS_PREF_KEY, status.name()));
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent reaches onHandleIntent, so the broadcaster is ready for
        // every broadcast; receivers are limited to this process.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the file state is left untouched; otherwise a file still LOADING
        // or SAVING is marked CANCELLED.
        if (this.status != LoadStatus.SAVING &&
                this.playlistFile != null && (
                this.playlistFile.state == Playlist.PlaylistFile.FileState.LOADING ||
                this.playlistFile.state == Playlist.PlaylistFile.FileState.SAVING)) {
            // Mark the file operation as cancelled if it is still in progress.
            this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }

        // Only an expander that is pending or still expanding is cancelled; a finished one is left
        // as it is.
        if (this.expander != null && (
                this.expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING ||
                        this.expander.state == Playlist.PlaylistExpander.ExpanderState.EXPANDING)) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted first, so isLoading reports true while the file is being read.
                this.setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24 × 60 × 60 × 1000 = 86,400,000 ms applies only when the extra is absent;
                // createLoadIntent always sets 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L /* millisecs in 1 day */);

                // An empty or null name is rejected before any file access; the error broadcast
                // includes the filename only when it is non-null.
                if (filename == null || "".equals(filename)) {
                    this.setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                // Cancellation wins over the result: even when a playlist was built, a raised flag
                // gives CANCELLED_LOADING and no PLAYLIST_LOADED, though AudioService may already
                // have been notified inside loadPlaylist.
                if (cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) ||
                        (this.expander != null && this.expander.isCancelled())) {
                    // Cancelled load process.
                    this.setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (newPlaylist == null) {
                    // Notify caller that no playlist was loaded.
                    Intent notLoadedStatusIntent = new Intent();
                    notLoadedStatusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedStatusIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    // Carries the status loadPlaylist left behind, such as NOT_FOUND, STALE or
                    // ERROR_LOADING, so receivers can tell why nothing loaded.
                    notLoadedStatusIntent.putExtra(EXTRA_STATUS, this.status.name());

                    notLoadedStatusIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(notLoadedStatusIntent);
                } else if (newPlaylist != null) {
                    // Notify caller that the loaded playlist is available.
                    Intent playlistIntent = new Intent();
                    playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                    // Static, so the value is shared across service instances and read by later
                    // expand and save requests and by getCurrentPlaylist.
                    this.currentPlaylist = newPlaylist;

                    playlistIntent.putExtra(EXTRA_FILENAME, filename);
                    // Receivers get only the id; the Playlist object itself is reached through
                    // getCurrentPlaylist.
                    playlistIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcaster.sendBroadcast(playlistIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(LoadStatus.EXPANDING);

                Playlist builder = this.currentPlaylist;
                if (builder == null) {
                    // Nothing to expand.
                    this.setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expandPlaylist = null;
                // The id is kept so the error broadcasts after expansion can name the source
                // playlist.
                String builderPlaylistId = builder.id;

                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, but savePlaylist then rejects it and reports
                // ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));


                if (this.cancelled) {
                    // Someone wanted to stop.
                    this.setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, builder.id);
                    expandPlaylist = null;
                } else if (builder != null) {
                    Resources resources = this.getResources();

                    if (resources != null) {
                        // Stored in the field before expansion starts, so a cancel arriving in
                        // onStartCommand can stop it midway.
                        this.expander = new Playlist.PlaylistExpander(builder.id, builder.name);

                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Copies the source metadata so the expanded playlist keeps its title,
                            // author, description and version.
                            this.expander.title = builder.title;
                            this.expander.author = builder.author;
                            this.expander.description = builder.description;
                            this.expander.version = builder.version;

                            // The four arrays are passed in this order, and build produces the new
                            // Playlist from the expanded result.
                            expandPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Cancellation is checked before the result, so a cancelled expansion reports
                // CANCELLED_EXPANDING even when build returned a playlist.
                if (this.expander != null && this.expander.isCancelled()) {
                    // Cancelled expanding the playlist.
                    this.setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, builderPlaylistId);
                } else if (expandPlaylist != null) {
                    // Expanding succeeded.
                    this.setStatus(LoadStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandPlaylist);

                    // Send information to notify caller that the expanded playlist is available.
                    if (expandPlaylist != null) {
                        Intent expandedStatusIntent = new Intent();
                        expandedStatusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        expandedStatusIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        // The expanded playlist replaces the current one, so a later ACTION_SAVE
                        // writes the expanded version.
                        this.currentPlaylist = expandPlaylist;

                        expandedStatusIntent.putExtra(EXTRA_PLAYLIST_ID, expandPlaylist.id);
                        broadcaster.sendBroadcast(expandedStatusIntent);
                    }
                    if (saveAfterExpanding) {
                        // Runs on the same worker thread after the EXPANDED broadcast; status then
                        // moves on to SAVED or ERROR_SAVING.
                        this.savePlaylist(expandPlaylist, filename);
                    }
                } else {
                    // Reached when resources were unavailable or the expander produced no
                    // playlist.
                    this.setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, builderPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set before any checks; savePlaylist changes it to ERROR_SAVING when there is no
                // current playlist or no filename.
                this.setStatus(LoadStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(this.currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Runs on the main thread as each start request arrives, before queueing; a cancel intent
     * still goes to super and is queued, where onHandleIntent does nothing with it.
     */
    @Override public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Flag that the load from a previous start command should be cancelled.
            this.cancelled = true;

            if (this.playlistFile != null)
                this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            if (this.expander != null) this.expander.cancel();
            // Asks the system to stop the service, which leads to onDestroy and its cancellation
            // of remaining work.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reports the status currently held in the field, so callers set the status before calling
     * this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, this.status.name());

        if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcaster.sendBroadcast(errorIntent);
    }

    /**
     * Updates the field and the stored value together; commit writes synchronously, so a
     * readStatus from another component afterwards sees the new value.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        SharedPreferences pref = getSharedPreferences(SHARED_PREFERENCES_KEY,
                Context.MODE_PRIVATE);

        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();

            if (editor != null) {
                editor.putString(STATUS_PREF_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Success path: SAVING, write through a buffered DataOutputStream, file state SAVED, status
     * SAVED, then a PLAYLIST_SAVED broadcast; any rejected input or IOException ends in
     * ERROR_SAVING and an error broadcast with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean cannotSave = true;
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(LoadStatus.SAVING);
            this.playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            } else {
                cannotSave = false;

                try {
                    playlistFile.state = Playlist.PlaylistFile.FileState.SAVING;
                    DataOutputStream os = null;
                    try {
                        // The file is opened in the app's private storage with MODE_PRIVATE, which
                        // replaces any existing content under that name.
                        os = new DataOutputStream(new BufferedOutputStream(
                                openFileOutput(filename, Context.MODE_PRIVATE)));
                        playlistFile.write(os);
                        playlistFile.state = Playlist.PlaylistFile.FileState.SAVED;
                    } catch (IOException ioe) {
                        // Mark the file as failed.
                        playlistFile.state = Playlist.PlaylistFile.FileState.FAILED;
                        // Rethrown so the outer catch sets cannotSave, skipping the SAVED status
                        // and broadcast.
                        throw ioe;
                    } finally {
                        if (os != null) {
                            // Flushing before close pushes out the buffer; if flush throws, its
                            // IOException replaces any earlier one and the same error path is
                            // taken, after the stream is closed.
                            try {
                                os.flush();
                            } finally {
                                os.close();
                            }
                        }
                    }

                    this.setStatus(LoadStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    cannotSave = true;
                }
            }
        }

        // Covers both rejected input (null playlist, null or empty filename) and a failed write.
        if (cannotSave) {
            this.setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Gives other components access to the static playlist that load and expand requests replace.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Reads the persisted status, so it reports true for both LOADING and EXPANDING.
     */
    static boolean isLoading(ContextWrapper caller) {
        LoadStatus status = readStatus(caller);
        return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper caller) {
        LoadStatus status = readStatus(caller);
        return (status == LoadStatus.EXPANDING);
    }

    /**
     * Also true during EXPANDING, so isSaving already reports true while an expand that may chain
     * into a save is running.
     */
    static boolean isSaving(ContextWrapper caller) {
        LoadStatus status = readStatus(caller);
        return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
    }
}
