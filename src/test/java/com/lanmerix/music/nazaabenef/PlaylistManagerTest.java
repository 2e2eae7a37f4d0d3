/*
 * Robolectric tests for the playlist manager service, covering expanding a playlist from the app's
 * string arrays, saving, loading, cancelling, and the load status kept in shared preferences. Most
 * checks start a fresh instance through Host.start and wait for one answer broadcast, then read
 * the answer's status extra. The current playlist lives in static state shared with AudioService,
 * so setUp clears it before every test. Some tests build playlists through
 * Playlist.PlaylistExpander. The cancel test reuses one started instance and sends it further
 * commands directly.
 */
package com.lanmerix.music.nazaabenef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private Application app;
    private List<Intent> received;

    @Before
    public void setUp() {
        this.app = RuntimeEnvironment.getApplication();
        this.received = Host.listen(PlaylistManager.BROADCAST_ACTION_ERROR,
                PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED,
                PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED,
                PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED,
                PlaylistManager.BROADCAST_ACTION_PLAYLIST_SAVED);
        // The current playlist is static and outlives a single test, so it has to be reset here.
        PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        Host.stopAll();
    }

    private Intent intent(String action) {
        // The explicit component lets Host.start find the service class through getComponent.
        return new Intent(action, null, this.app, PlaylistManager.class);
    }

    private Intent expandIntent() {
        Intent intent = intent(PlaylistManager.ACTION_EXPAND);
        intent.putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
        intent.putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        intent.putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        intent.putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        return intent;
    }

    private static Playlist playlist(String id, String... files) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Morning");
        expander.title = "Morning tracks";
        expander.author = "Nazaabenef";
        expander.description = "Tracks for the morning";
        expander.version = 3;
        // The same array fills files, titles, descriptions and track types. With no files given,
        // the result is a playlist with no tracks.
        return expander.expand(files, files, files, files).build();
    }

    // Starts a new instance with the intent and waits for its answer.
    private Intent run(Intent intent, String answer) {
        this.received.clear();
        Host.start(intent);
        // Returns null when no answer of that action arrives within Host.runUntil's limit.
        return Host.await(this.received, answer);
    }

    private String status(Intent answer) {
        return answer.getStringExtra(PlaylistManager.EXTRA_STATUS);
    }

    @Test
    public void expandsFromTheAppArraysAndSavesAfterExpanding() {
        Playlist original = playlist("pl-1");
        PlaylistManager.setCurrentPlaylist(original);
        Intent expand = expandIntent();
        expand.putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        expand.putExtra(PlaylistManager.EXTRA_FILENAME, "expanded.playlist");

        // SAVED is awaited because it is expected after EXPANDED. By then EXPANDED is already in
        // the list, so find is enough for it.
        Intent expanded = run(expand, PlaylistManager.BROADCAST_ACTION_PLAYLIST_SAVED);
        assertNotNull(expanded);
        assertEquals("pl-1", Host.find(this.received, PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED)
                .getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
        Playlist current = PlaylistManager.getCurrentPlaylist();
        // The two tracks come from the app arrays that expandIntent names. The playlist itself was
        // built with none.
        assertEquals(2, current.tracks.size());
        assertEquals("track_two.mp3", current.tracks.get(1).file);
        assertEquals("Track two", current.tracks.get(1).title);
        assertEquals("Second placeholder track", current.tracks.get(1).description);
        assertEquals("audio", current.tracks.get(1).trackType);
        assertEquals("Morning tracks", current.title);
        // The expanded playlist is expected to be the same object AudioService plays, not a copy.
        assertSame(current, AudioService.playlist);
        assertTrue(this.app.getFileStreamPath("expanded.playlist").exists());
    }

    @Test
    public void savesTheCurrentPlaylistAndANewInstanceLoadsItBack() {
        PlaylistManager.setCurrentPlaylist(playlist("pl-2", "a.mp3", "b.mp3"));
        Intent save = intent(PlaylistManager.ACTION_SAVE);
        save.putExtra(PlaylistManager.EXTRA_FILENAME, "saved.playlist");
        assertNotNull(run(save, PlaylistManager.BROADCAST_ACTION_PLAYLIST_SAVED));

        // Clearing the current playlist means the assertions below can only pass if the load set
        // it again.
        PlaylistManager.setCurrentPlaylist(null);
        Intent loaded = run(PlaylistManager.createLoadIntent(this.app, "saved.playlist"),
                PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED);
        assertEquals("pl-2", loaded.getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
        assertEquals("saved.playlist", loaded.getStringExtra(PlaylistManager.EXTRA_FILENAME));
        Playlist current = PlaylistManager.getCurrentPlaylist();
        assertSame(current, AudioService.playlist);
        assertEquals("Morning", current.name);
        assertEquals("Morning tracks", current.title);
        assertEquals("Nazaabenef", current.author);
        assertEquals("Tracks for the morning", current.description);
        assertEquals(3, current.version);
        assertEquals(2, current.tracks.size());
        assertEquals("b.mp3", current.tracks.get(1).file);
        // A successful load is expected to persist FRESH as the status that readStatus returns.
        assertEquals(LoadStatus.FRESH, PlaylistManager.readStatus(this.app));
    }

    @Test
    public void loadReportsMissingStaleUnreadableAndUnnamedFiles() throws Exception {
        Intent missing = run(PlaylistManager.createLoadIntent(this.app, "missing.playlist"),
                PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
        assertEquals("NOT_FOUND", status(missing));

        PlaylistManager.setCurrentPlaylist(playlist("pl-3"));
        Intent save = intent(PlaylistManager.ACTION_SAVE);
        save.putExtra(PlaylistManager.EXTRA_FILENAME, "old.playlist");
        run(save, PlaylistManager.BROADCAST_ACTION_PLAYLIST_SAVED);
        // Sleeping 20 ms makes the file older than the 5 ms maximum age set below, so the load has
        // to report STALE rather than load it.
        Thread.sleep(20);
        Intent load = PlaylistManager.createLoadIntent(this.app, "old.playlist");
        load.putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 5L);
        assertEquals("STALE", status(run(load, PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED)));

        try (FileOutputStream out = this.app.openFileOutput("broken.playlist", Context.MODE_PRIVATE)) {
            // Three arbitrary bytes that do not form a saved playlist, expected to give
            // ERROR_LOADING.
            out.write(new byte[] {1, 2, 3});
        }
        Intent broken = run(PlaylistManager.createLoadIntent(this.app, "broken.playlist"),
                PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
        assertEquals("ERROR_LOADING", status(broken));

        // An empty file name comes back on the ERROR action, whereas a missing, stale or
        // unreadable file comes back on NOT_LOADED.
        Intent unnamed = run(PlaylistManager.createLoadIntent(this.app, ""),
                PlaylistManager.BROADCAST_ACTION_ERROR);
        assertEquals("ERROR_LOADING", status(unnamed));
        // Failed loads leave the current playlist in place.
        assertEquals("pl-3", PlaylistManager.getCurrentPlaylist().id);
    }

    @Test
    public void expandAndSaveWithoutAPlaylistOrNameReportErrors() {
        // setUp cleared the current playlist, so expanding has nothing to work on.
        assertEquals("ERROR_EXPANDING", status(run(expandIntent(), PlaylistManager.BROADCAST_ACTION_ERROR)));

        Intent save = intent(PlaylistManager.ACTION_SAVE);
        save.putExtra(PlaylistManager.EXTRA_FILENAME, "none.playlist");
        Intent error = run(save, PlaylistManager.BROADCAST_ACTION_ERROR);
        assertEquals("ERROR_SAVING", status(error));
        // The error answer echoes the requested file name even though nothing was saved.
        assertEquals("none.playlist", error.getStringExtra(PlaylistManager.EXTRA_FILENAME));

        PlaylistManager.setCurrentPlaylist(playlist("pl-4"));
        // With a playlist but no file name, saving also fails, and none.playlist must still not
        // exist afterwards.
        assertEquals("ERROR_SAVING", status(run(intent(PlaylistManager.ACTION_SAVE),
                PlaylistManager.BROADCAST_ACTION_ERROR)));
        assertFalse(this.app.getFileStreamPath("none.playlist").exists());
    }

    @Test
    public void cancelStopsTheLoadAndTheExpansionOfItsInstance() {
        PlaylistManager.setCurrentPlaylist(playlist("pl-5"));
        // The instance is started with CANCEL and kept, so the later commands reach the same
        // instance that was cancelled.
        ServiceController<?> manager = Host.start(intent(PlaylistManager.ACTION_CANCEL));
        this.received.clear();
        manager.get().onStartCommand(PlaylistManager.createLoadIntent(this.app, "any.playlist"), 0, 2);
        assertEquals("CANCELLED_LOADING", status(Host.await(this.received, PlaylistManager.BROADCAST_ACTION_ERROR)));

        this.received.clear();
        manager.get().onStartCommand(expandIntent(), 0, 3);
        Intent cancelled = Host.await(this.received, PlaylistManager.BROADCAST_ACTION_ERROR);
        assertEquals("CANCELLED_EXPANDING", status(cancelled));
        // The cancelled expansion still reports the id of the current playlist, pl-5.
        assertEquals("pl-5", cancelled.getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
    }

    @Test
    public void statusIsReadFromWhatTheServicePersisted() {
        // Before any load has persisted a status, readStatus gives UNKNOWN.
        assertEquals(LoadStatus.UNKNOWN, PlaylistManager.readStatus(this.app));
        run(PlaylistManager.createLoadIntent(this.app, "missing.playlist"),
                PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
        assertEquals(LoadStatus.NOT_FOUND, PlaylistManager.readStatus(this.app));

        for (LoadStatus status : LoadStatus.values()) {
            // Each status name is written straight into the service's preferences to check the
            // three query helpers on their own.
            this.app.getSharedPreferences(PlaylistManager.SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE)
                    .edit().putString(PlaylistManager.STATUS_PREF_KEY, status.name()).commit();
            // Expected mapping: EXPANDING counts as loading and as saving, LOADING only as
            // loading, SAVING only as saving, and every other status as none of these.
            assertEquals(status == LoadStatus.LOADING || status == LoadStatus.EXPANDING,
                    PlaylistManager.isLoading(this.app));
            assertEquals(status == LoadStatus.EXPANDING, PlaylistManager.isExpanding(this.app));
            assertEquals(status == LoadStatus.SAVING || status == LoadStatus.EXPANDING,
                    PlaylistManager.isSaving(this.app));
        }
    }
}
