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
        this.received = Host.listen(Audio519660_PlaylistManager.BROADCAST_ACTION_ERROR,
                Audio519660_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED,
                Audio519660_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED,
                Audio519660_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED,
                Audio519660_PlaylistManager.BROADCAST_ACTION_PLAYLIST_SAVED);
        Audio519660_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        Host.stopAll();
    }

    private Intent intent(String action) {
        return new Intent(action, null, this.app, Audio519660_PlaylistManager.class);
    }

    private Intent expandIntent() {
        Intent intent = intent(Audio519660_PlaylistManager.ACTION_EXPAND);
        intent.putExtra(Audio519660_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
        intent.putExtra(Audio519660_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        intent.putExtra(Audio519660_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        intent.putExtra(Audio519660_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        return intent;
    }

    private static Playlist playlist(String id, String... files) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Morning");
        expander.title = "Morning tracks";
        expander.author = "Nazaabenef";
        expander.description = "Tracks for the morning";
        expander.version = 3;
        return expander.expand(files, files, files, files).build();
    }

    // Starts a new instance with the intent and waits for its answer.
    private Intent run(Intent intent, String answer) {
        this.received.clear();
        Host.start(intent);
        return Host.await(this.received, answer);
    }

    private String status(Intent answer) {
        return answer.getStringExtra(Audio519660_PlaylistManager.EXTRA_STATUS);
    }

    @Test
    public void expandsFromTheAppArraysAndSavesAfterExpanding() {
        Playlist original = playlist("pl-1");
        Audio519660_PlaylistManager.setCurrentPlaylist(original);
        Intent expand = expandIntent();
        expand.putExtra(Audio519660_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        expand.putExtra(Audio519660_PlaylistManager.EXTRA_FILENAME, "expanded.playlist");

        Intent expanded = run(expand, Audio519660_PlaylistManager.BROADCAST_ACTION_PLAYLIST_SAVED);
        assertNotNull(expanded);
        assertEquals("pl-1", Host.find(this.received, Audio519660_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED)
                .getStringExtra(Audio519660_PlaylistManager.EXTRA_PLAYLIST_ID));
        Playlist current = Audio519660_PlaylistManager.getCurrentPlaylist();
        assertEquals(2, current.tracks.size());
        assertEquals("track_two.mp3", current.tracks.get(1).file);
        assertEquals("Track two", current.tracks.get(1).title);
        assertEquals("Second placeholder track", current.tracks.get(1).description);
        assertEquals("audio", current.tracks.get(1).trackType);
        assertEquals("Morning tracks", current.title);
        assertSame(current, AudioService.playlist);
        assertTrue(this.app.getFileStreamPath("expanded.playlist").exists());
    }

    @Test
    public void savesTheCurrentPlaylistAndANewInstanceLoadsItBack() {
        Audio519660_PlaylistManager.setCurrentPlaylist(playlist("pl-2", "a.mp3", "b.mp3"));
        Intent save = intent(Audio519660_PlaylistManager.ACTION_SAVE);
        save.putExtra(Audio519660_PlaylistManager.EXTRA_FILENAME, "saved.playlist");
        assertNotNull(run(save, Audio519660_PlaylistManager.BROADCAST_ACTION_PLAYLIST_SAVED));

        Audio519660_PlaylistManager.setCurrentPlaylist(null);
        Intent loaded = run(Audio519660_PlaylistManager.createLoadIntent(this.app, "saved.playlist"),
                Audio519660_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED);
        assertEquals("pl-2", loaded.getStringExtra(Audio519660_PlaylistManager.EXTRA_PLAYLIST_ID));
        assertEquals("saved.playlist", loaded.getStringExtra(Audio519660_PlaylistManager.EXTRA_FILENAME));
        Playlist current = Audio519660_PlaylistManager.getCurrentPlaylist();
        assertSame(current, AudioService.playlist);
        assertEquals("Morning", current.name);
        assertEquals("Morning tracks", current.title);
        assertEquals("Nazaabenef", current.author);
        assertEquals("Tracks for the morning", current.description);
        assertEquals(3, current.version);
        assertEquals(2, current.tracks.size());
        assertEquals("b.mp3", current.tracks.get(1).file);
        assertEquals(LoadStatus.FRESH, Audio519660_PlaylistManager.readStatus(this.app));
    }

    @Test
    public void loadReportsMissingStaleUnreadableAndUnnamedFiles() throws Exception {
        Intent missing = run(Audio519660_PlaylistManager.createLoadIntent(this.app, "missing.playlist"),
                Audio519660_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
        assertEquals("NOT_FOUND", status(missing));

        Audio519660_PlaylistManager.setCurrentPlaylist(playlist("pl-3"));
        Intent save = intent(Audio519660_PlaylistManager.ACTION_SAVE);
        save.putExtra(Audio519660_PlaylistManager.EXTRA_FILENAME, "old.playlist");
        run(save, Audio519660_PlaylistManager.BROADCAST_ACTION_PLAYLIST_SAVED);
        Thread.sleep(20);
        Intent load = Audio519660_PlaylistManager.createLoadIntent(this.app, "old.playlist");
        load.putExtra(Audio519660_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 5L);
        assertEquals("STALE", status(run(load, Audio519660_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED)));

        try (FileOutputStream out = this.app.openFileOutput("broken.playlist", Context.MODE_PRIVATE)) {
            out.write(new byte[] {1, 2, 3});
        }
        Intent broken = run(Audio519660_PlaylistManager.createLoadIntent(this.app, "broken.playlist"),
                Audio519660_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
        assertEquals("ERROR_LOADING", status(broken));

        Intent unnamed = run(Audio519660_PlaylistManager.createLoadIntent(this.app, ""),
                Audio519660_PlaylistManager.BROADCAST_ACTION_ERROR);
        assertEquals("ERROR_LOADING", status(unnamed));
        // Failed loads leave the current playlist in place.
        assertEquals("pl-3", Audio519660_PlaylistManager.getCurrentPlaylist().id);
    }

    @Test
    public void expandAndSaveWithoutAPlaylistOrNameReportErrors() {
        assertEquals("ERROR_EXPANDING", status(run(expandIntent(), Audio519660_PlaylistManager.BROADCAST_ACTION_ERROR)));

        Intent save = intent(Audio519660_PlaylistManager.ACTION_SAVE);
        save.putExtra(Audio519660_PlaylistManager.EXTRA_FILENAME, "none.playlist");
        Intent error = run(save, Audio519660_PlaylistManager.BROADCAST_ACTION_ERROR);
        assertEquals("ERROR_SAVING", status(error));
        assertEquals("none.playlist", error.getStringExtra(Audio519660_PlaylistManager.EXTRA_FILENAME));

        Audio519660_PlaylistManager.setCurrentPlaylist(playlist("pl-4"));
        assertEquals("ERROR_SAVING", status(run(intent(Audio519660_PlaylistManager.ACTION_SAVE),
                Audio519660_PlaylistManager.BROADCAST_ACTION_ERROR)));
        assertFalse(this.app.getFileStreamPath("none.playlist").exists());
    }

    @Test
    public void cancelStopsTheLoadAndTheExpansionOfItsInstance() {
        Audio519660_PlaylistManager.setCurrentPlaylist(playlist("pl-5"));
        ServiceController<?> manager = Host.start(intent(Audio519660_PlaylistManager.ACTION_CANCEL));
        this.received.clear();
        manager.get().onStartCommand(Audio519660_PlaylistManager.createLoadIntent(this.app, "any.playlist"), 0, 2);
        assertEquals("CANCELLED_LOADING", status(Host.await(this.received, Audio519660_PlaylistManager.BROADCAST_ACTION_ERROR)));

        this.received.clear();
        manager.get().onStartCommand(expandIntent(), 0, 3);
        Intent cancelled = Host.await(this.received, Audio519660_PlaylistManager.BROADCAST_ACTION_ERROR);
        assertEquals("CANCELLED_EXPANDING", status(cancelled));
        assertEquals("pl-5", cancelled.getStringExtra(Audio519660_PlaylistManager.EXTRA_PLAYLIST_ID));
    }

    @Test
    public void statusIsReadFromWhatTheServicePersisted() {
        assertEquals(LoadStatus.UNKNOWN, Audio519660_PlaylistManager.readStatus(this.app));
        run(Audio519660_PlaylistManager.createLoadIntent(this.app, "missing.playlist"),
                Audio519660_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
        assertEquals(LoadStatus.NOT_FOUND, Audio519660_PlaylistManager.readStatus(this.app));

        for (LoadStatus status : LoadStatus.values()) {
            this.app.getSharedPreferences(Audio519660_PlaylistManager.SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE)
                    .edit().putString(Audio519660_PlaylistManager.STATUS_PREF_KEY, status.name()).commit();
            assertEquals(status == LoadStatus.LOADING || status == LoadStatus.EXPANDING,
                    Audio519660_PlaylistManager.isLoading(this.app));
            assertEquals(status == LoadStatus.EXPANDING, Audio519660_PlaylistManager.isExpanding(this.app));
            assertEquals(status == LoadStatus.SAVING || status == LoadStatus.EXPANDING,
                    Audio519660_PlaylistManager.isSaving(this.app));
        }
    }
}
