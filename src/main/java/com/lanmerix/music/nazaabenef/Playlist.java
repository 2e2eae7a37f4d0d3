/*
 * Holds a playlist's header fields and its track list, and offers two ways to obtain one.
 * PlaylistFile reads and writes a binary form in the app's private files: a timestamp, five
 * strings, a version, a track count and four strings per track. PlaylistExpander builds a playlist
 * from four parallel arrays of track fields. Both keep a volatile state that another thread can
 * set to cancel them, and both check for a cancel between tracks so the work stops early.
 */
package com.lanmerix.music.nazaabenef;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist of the app's tracks. PlaylistFile is its saved form and PlaylistExpander builds one
 * from the app's string arrays.
 */
public class Playlist {
    final String id;
    final String name;
    final String title;
    final String author;
    final String description;
    final int version;
    /**
     * The list handed to the constructor is kept, not copied.
     */
    final List<Track> tracks;

    static class Track {
        final String file;
        final String title;
        final String description;
        final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    private Playlist(String id, String name, String title, String author, String description,
                     int version, List<Track> tracks) {
        this.id = id;
        this.name = name;
        this.title = title;
        this.author = author;
        this.description = description;
        this.version = version;
        this.tracks = tracks;
    }

    /**
     * Takes the file's fields as they are, including the same track list.
     */
    Playlist(PlaylistFile playlistFile, Context context) {
        this(playlistFile.playlist.id, playlistFile.playlist.name, playlistFile.playlist.title,
                playlistFile.playlist.author, playlistFile.playlist.description,
                playlistFile.playlist.version, playlistFile.playlist.tracks);
    }

    static class PlaylistFile {
        enum FileState { LOADING, LOADED, SAVING, SAVED, CANCELLED, FAILED }

        // Set by the playlist manager's threads, so a cancel is seen by the reading one.
        volatile FileState state;
        /**
         * Set from the file by load, and to the current time by write.
         */
        long timestampMillis;
        private Playlist playlist;

        PlaylistFile() {
            this.state = FileState.LOADING;
        }

        PlaylistFile(Playlist playlist) {
            this.state = FileState.SAVING;
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return this.state == FileState.CANCELLED;
        }

        void load(Context context, String filename) throws IOException {
            DataInputStream is = new DataInputStream(new BufferedInputStream(
                    context.openFileInput(filename)));
            try {
                // Read in the same order that write puts the fields.
                this.timestampMillis = is.readLong();
                String id = is.readUTF();
                String name = is.readUTF();
                String title = is.readUTF();
                String author = is.readUTF();
                String description = is.readUTF();
                int version = is.readInt();
                // The track count, then four strings for each track: file, title, description and
                // track type.
                int count = is.readInt();
                List<Track> tracks = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    // A cancel returns at once: playlist is not replaced, and state keeps the
                    // value the canceller gave it.
                    if (isCancelled()) {
                        return;
                    }
                    tracks.add(new Track(is.readUTF(), is.readUTF(), is.readUTF(), is.readUTF()));
                }
                this.playlist = new Playlist(id, name, title, author, description, version, tracks);
                // A cancel that lands after the last track still wins over LOADED.
                if (!isCancelled()) {
                    this.state = FileState.LOADED;
                }
            } catch (IOException e) {
                if (!isCancelled()) {
                    this.state = FileState.FAILED;
                }
                // Rethrown after FAILED is recorded, so the caller also gets the cause.
                throw e;
            } finally {
                is.close();
            }
        }

        void write(DataOutputStream os) throws IOException {
            // Each write stamps the current time into both this field and the file.
            this.timestampMillis = System.currentTimeMillis();
            os.writeLong(this.timestampMillis);
            writeString(os, this.playlist.id);
            writeString(os, this.playlist.name);
            writeString(os, this.playlist.title);
            writeString(os, this.playlist.author);
            writeString(os, this.playlist.description);
            os.writeInt(this.playlist.version);
            os.writeInt(this.playlist.tracks.size());
            for (Track track : this.playlist.tracks) {
                writeString(os, track.file);
                writeString(os, track.title);
                writeString(os, track.description);
                writeString(os, track.trackType);
            }
        }

        // writeUTF takes no null: an unset field is saved as an empty one.
        private static void writeString(DataOutputStream os, String value) throws IOException {
            // A null field therefore comes back as an empty string after load.
            os.writeUTF(value == null ? "" : value);
        }
    }

    static class PlaylistExpander {
        enum ExpanderState { PENDING, EXPANDING, EXPANDED, FAILED, CANCELLED }

        final String id;
        final String name;
        String title;
        String author;
        String description;
        int version;
        volatile ExpanderState state = ExpanderState.PENDING;
        // Kept apart from state, which expand() moves on, so a cancel is never overwritten.
        private volatile boolean cancelled;
        private List<Track> tracks;

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * The loop in expand checks only the flag, so it stops at the next track.
         */
        void cancel() {
            this.cancelled = true;
            this.state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return this.cancelled;
        }

        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                String[] trackTypes) {
            if (isCancelled()) {
                return this;
            }
            this.state = ExpanderState.EXPANDING;
            // All four arrays must have the same length: lengths 3, 3, 2 and 3 give FAILED with
            // tracks left unset, and build then returns null.
            if (files.length != titles.length || files.length != descriptions.length ||
                    files.length != trackTypes.length) {
                this.state = ExpanderState.FAILED;
                return this;
            }
            List<Track> tracks = new ArrayList<>();
            // A cancel in the middle of the loop stops adding tracks; the partial list is stored,
            // but build refuses it.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            this.tracks = tracks;
            this.state = isCancelled() ? ExpanderState.CANCELLED : ExpanderState.EXPANDED;
            return this;
        }

        Playlist build() {
            // Null when cancelled or before a successful expand; a FAILED expander has no tracks
            // and so also gives null.
            if (isCancelled() || this.tracks == null) {
                return null;
            }
            return new Playlist(this.id, this.name, this.title, this.author, this.description,
                    this.version, this.tracks);
        }
    }
}
