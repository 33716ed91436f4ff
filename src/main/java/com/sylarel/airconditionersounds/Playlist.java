/*
 * Holds a list of AudioItem tracks with a current index, a shuffle order and shuffle and repeat
 * modes, and moves through them with moveNext and movePrevious, both of which go through step.
 * Three nested helpers make playlists: PlaylistBuilder from a screen's track arrays, Builder the
 * same way but cancellably, and Loader, which writes a playlist as JSON and reads it back from an
 * app-private file. The Playlist(Loader, Context) constructor then takes over the loaded
 * playlist's fields. Builder and Loader keep a volatile state so a cancel set on another thread is
 * seen by their running loops.
 */
package com.sylarel.airconditionersounds;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of sounds with a current track, its play order and modes. Assets are opened from
 * assetPath(folder, uri).
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum Source {
        AUTOMATIC
    }

    /**
     * Why the playlist moves on: MANUAL (a button) wraps round at either end; TRACK_ENDED follows
     * the repeat mode.
     */
    public enum AdvanceReason {
        MANUAL,
        TRACK_ENDED
    }

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public String id;
    public String path;
    public String title;
    public String folder;
    public String album;
    public String description;
    public String artist;
    public String artwork;
    public String ownerClassName;
    public List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Indexes into items in shuffled play order; step rebuilds it when its size no longer matches
     * items.
     */
    public List<Integer> shuffleOrder = new ArrayList<Integer>();
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public Source source = Source.AUTOMATIC;
    /**
     * Not part of the JSON that Loader writes, so a loaded playlist starts Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** When the playlist was made; a reloaded copy keeps it, so its age can be told. */
    long createdMillis = System.currentTimeMillis();
    /**
     * May fall outside items, as with a stored value after loading; getCurrentIndex reports such a
     * value as -1.
     */
    private int currentIndex;

    Playlist() {
    }

    /**
     * The playlist that loader read.
     */
    public Playlist(Loader loader, Context context) {
        Playlist loaded = loader.playlist;
        id = loaded.id;
        path = loaded.path;
        title = loaded.title;
        folder = loaded.folder;
        album = loaded.album;
        description = loaded.description;
        artist = loaded.artist;
        artwork = loaded.artwork;
        ownerClassName = loaded.ownerClassName;
        // The lists are shared with the loaded playlist, not copied; playbackState is not taken
        // over.
        items = loaded.items;
        shuffleOrder = loaded.shuffleOrder;
        shuffleMode = loaded.shuffleMode;
        repeatMode = loaded.repeatMode;
        source = loaded.source;
        // The loaded copy's createdMillis is kept, so the playlist's age counts from when it was
        // first made.
        createdMillis = loaded.createdMillis;
        currentIndex = loaded.currentIndex;
    }

    /**
     * Whether the app's playlists go through the playlist manager (loaded, expanded and saved).
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /**
     * Called before two playlists are compared field by field. Nothing is cached between
     * comparisons, so there is nothing to prepare.
     */
    public static void prepareCompare() {
    }

    /**
     * The asset path of uri: folder + "/" + uri when there is a folder, else uri.
     */
    static String assetPath(String folder, String uri) {
        // Example: folder "sounds" and uri "fan.mp3" give "sounds/fan.mp3"; a null or empty folder
        // gives "fan.mp3".
        return folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * The current track's index, or -1 when the playlist is empty.
     */
    public int getCurrentIndex() {
        // Also -1 when the stored index no longer fits items, e.g. 5 after items shrank to 3.
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    public void setCurrentIndex(int index) {
        // Out-of-range indexes are ignored, leaving the current track as it was.
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check keeps an empty playlist from matching index -1.
        return index != -1 && index == getCurrentIndex();
    }

    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    /**
     * Moves to the next track in play order. TRACK_ENDED stays on the track with ONE_TRACK, goes
     * round with ALL_TRACKS, and returns false after the last track with OFF.
     */
    public boolean moveNext(AdvanceReason reason) {
        // Repeating one track leaves currentIndex alone and only reports whether there is a track
        // to replay.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK) {
            return size() > 0;
        }

        // Wraps for a button press or with ALL_TRACKS; with OFF, at the last track it returns
        // false and the last track stays current.
        return step(1, reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS);
    }

    /**
     * Moves to the previous track in play order, going round from the first to the last.
     */
    public boolean movePrevious() {
        return step(-1, true);
    }

    private boolean step(int delta, boolean wrap) {
        int size = size();
        if (size == 0) {
            return false;
        }

        // Sequential play uses the order 0..size-1; shuffle play uses shuffleOrder, reshuffled
        // when it is null or out of step with items.
        List<Integer> order = shuffleOrder;
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            order = new ArrayList<Integer>();
            for (int i = 0; i < size; i++) {
                order.add(i);
            }
        } else if (order == null || order.size() != size) {
            shuffle();
            order = shuffleOrder;
        }

        // The position is found in the play order, not in items. Example: size 4, shuffleOrder
        // [2,0,3,1], current 3 sits at position 2, so next moves to item 1. A current index
        // missing from the order gives indexOf -1, so next lands on the first entry of the order.
        int position = order.indexOf(currentIndex) + delta;
        if (position < 0 || position >= size) {
            if (!wrap) {
                return false;
            }

            // Wrapping maps past-the-end to the start and before-the-start to the end: with size
            // 4, 4 becomes 0 and -1 becomes 3.
            position = (position + size) % size;
        }

        currentIndex = order.get(position);
        return true;
    }

    /**
     * A new random play order of all tracks.
     */
    public void shuffle() {
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }

        // Collections.shuffle uses its own default random source, so each call gives a fresh
        // order.
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * The same playlist: the same id, which an expanded or reloaded copy keeps.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    private static String at(String[] values, int index) {
        // Missing entries, from a null or shorter array, become empty strings, so titles,
        // descriptions and types may be shorter than files.
        return values != null && index < values.length ? values[index] : "";
    }

    private static List<AudioItem> tracks(String[] files, String[] titles, String[] descriptions, String[] types,
                                          Builder builder) {
        List<AudioItem> tracks = new ArrayList<AudioItem>();
        // Checks the builder's cancel flag before each track, so a cancel returns the tracks made
        // so far; a null files array gives an empty list.
        for (int i = 0; files != null && i < files.length && (builder == null || !builder.isCancelled()); i++) {
            tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                    AudioItem.TrackType.parse(at(types, i))));
        }

        return tracks;
    }

    /**
     * Builds a screen's playlist; its id is its path.
     */
    public static class PlaylistBuilder {

        public enum BuilderState {
            Ready,
            Built
        }

        String path;
        BuilderState state = BuilderState.Ready;
        Source source = Source.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClassName;
        private List<AudioItem> tracks = new ArrayList<AudioItem>();

        public PlaylistBuilder(Context context) {
        }

        void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Builds the tracks with no builder, so no cancel is checked.
            tracks = tracks(files, titles, descriptions, types, null);
        }

        Playlist build() {
            Playlist playlist = new Playlist();
            // The path doubles as the id, which isSameAs compares.
            playlist.id = path;
            playlist.path = path;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            // Copies the list so the playlist and the builder don't share one list object.
            playlist.items = new ArrayList<AudioItem>(tracks);
            state = BuilderState.Built;
            return playlist;
        }
    }

    /**
     * Expands a playlist from the track arrays; cancel stops the expansion.
     */
    public static class Builder {

        public enum State {
            READY,
            EXPANDING,
            EXPANDED,
            CANCELLED
        }

        /**
         * Volatile so a cancel from another thread is seen by the loop in tracks while expand
         * runs.
         */
        volatile State state = State.READY;
        String album;
        String description;
        String artist;
        String artwork;
        private final Playlist playlist = new Playlist();

        public Builder(String id, String title) {
            playlist.id = id;
            playlist.title = title;
        }

        Builder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = State.EXPANDING;
            playlist.items = tracks(files, titles, descriptions, types, this);
            // After a cancel the state stays CANCELLED and items hold only the tracks made before
            // it.
            if (!isCancelled()) {
                state = State.EXPANDED;
            }

            return this;
        }

        Playlist build() {
            playlist.album = album;
            playlist.description = description;
            playlist.artist = artist;
            playlist.artwork = artwork;
            // Each call returns the same Playlist object, with its metadata fields set again.
            return playlist;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Reads and writes a playlist as JSON in an app-private file.
     */
    public static class Loader {

        public enum State {
            LOADING,
            SAVING,
            COMPLETED,
            FAILED,
            CANCELLED
        }

        /**
         * Null until load starts; save does not change it.
         */
        volatile State state;
        long createdMillis;
        private Playlist playlist;

        public Loader() {
        }

        public Loader(Playlist playlist) {
            this.playlist = playlist;
            createdMillis = playlist.createdMillis;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the file that save wrote: FileNotFoundException when there is none, IOException
         * when it can't be read.
         */
        void load(Context context, String filename) throws IOException {
            state = State.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // FileNotFoundException from openFileInput and read errors leave load as they are.
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int count;
                while (!isCancelled() && (count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
            }

            // A cancel during reading returns without parsing, leaving playlist as it was and
            // state CANCELLED.
            if (isCancelled()) {
                return;
            }

            try {
                playlist = fromJson(new JSONObject(new String(bytes.toByteArray(), UTF_8)));
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("Can't read playlist " + filename, e);
            }

            // The loaded playlist's own createdMillis is used, so its age carries across a save
            // and a load.
            createdMillis = playlist.createdMillis;
            state = State.COMPLETED;
        }

        void save(DataOutputStream out) throws IOException {
            try {
                // Writes only the JSON text as UTF-8 bytes, matching load, which reads the whole
                // file as one JSON object.
                out.write(toJson(playlist).toString().getBytes(UTF_8));
            } catch (JSONException e) {
                throw new IOException("Can't write playlist " + playlist.id, e);
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            // JSONObject.put with a null value stores no key, so null fields are left out and come
            // back as null through optString in fromJson.
            json.put("id", playlist.id);
            json.put("path", playlist.path);
            json.put("title", playlist.title);
            json.put("folder", playlist.folder);
            json.put("album", playlist.album);
            json.put("description", playlist.description);
            json.put("artist", playlist.artist);
            json.put("artwork", playlist.artwork);
            json.put("ownerClassName", playlist.ownerClassName);
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("source", playlist.source.name());
            json.put("createdMillis", playlist.createdMillis);
            // The index is saved as it is, even when outside items; getCurrentIndex guards it
            // after loading.
            json.put("currentIndex", playlist.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put("uri", item.uri);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                track.put("trackType", item.trackType.name());
                items.put(track);
            }

            json.put("items", items);
            json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = json.optString("id", null);
            playlist.path = json.optString("path", null);
            playlist.title = json.optString("title", null);
            playlist.folder = json.optString("folder", null);
            playlist.album = json.optString("album", null);
            playlist.description = json.optString("description", null);
            playlist.artist = json.optString("artist", null);
            playlist.artwork = json.optString("artwork", null);
            playlist.ownerClassName = json.optString("ownerClassName", null);
            // These keys and each track's uri and trackType are required: the get methods throw
            // JSONException when one is absent.
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.source = Source.valueOf(json.getString("source"));
            playlist.createdMillis = json.getLong("createdMillis");
            playlist.currentIndex = json.getInt("currentIndex");
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject track = items.getJSONObject(i);
                AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                        track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("trackType")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                playlist.items.add(item);
            }

            // The saved order is restored as it is; step replaces it when its length differs from
            // items.
            JSONArray order = json.getJSONArray("shuffleOrder");
            for (int i = 0; i < order.length(); i++) {
                playlist.shuffleOrder.add(order.getInt(i));
            }

            return playlist;
        }
    }
}
