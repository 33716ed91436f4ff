package com.sylarel.airconditionersounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 *  <p>An IntentService that manages Playlists (e.g. loading/saving to/from internal storage, etc.)</p>
 *
 *  <p>Note: This class must be defined as public so it can be instantiated by the OS.</p>
 */

public class Audio246134_PlaylistManager extends IntentService {

    /**
     * This is static so the playlist stays reachable through getCurrentPlaylist after the
     * IntentService stops itself once its queue is empty.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These fields are written on the worker thread and read on the main thread in onStartCommand
     * and onDestroy, so they are volatile.
     */
    private volatile Playlist.Loader loader;
    private volatile Playlist.Builder builder;
    private volatile boolean cancelled;
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

    // Broadcast action strings
    public   static final String ACTION_LOAD                        = "com.sylarel.airconditionersounds.Audio246134.PlaylistManager.action.LOAD";
    public   static final String ACTION_EXPAND                      = "com.sylarel.airconditionersounds.Audio246134.PlaylistManager.action.EXPAND";
    public   static final String ACTION_SAVE                        = "com.sylarel.airconditionersounds.Audio246134.PlaylistManager.action.SAVE";
    public   static final String ACTION_CANCEL                      = "com.sylarel.airconditionersounds.Audio246134.PlaylistManager.action.CANCEL";
    public   static final String ACTION_ERROR                       = "com.sylarel.airconditionersounds.Audio246134.PlaylistManager.broadcast.ERROR";
    public   static final String ACTION_PLAYLIST_LOADED             = "com.sylarel.airconditionersounds.Audio246134.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public   static final String ACTION_PLAYLIST_NOT_LOADED         = "com.sylarel.airconditionersounds.Audio246134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public   static final String ACTION_PLAYLIST_EXPANDED           = "com.sylarel.airconditionersounds.Audio246134.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public   static final String ACTION_PLAYLIST_SAVED              = "com.sylarel.airconditionersounds.Audio246134.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Parameters
    public   static final String EXTRA_PLAYLIST_FILENAME            = "com.sylarel.airconditionersounds.PlaylistManager.extra.FILENAME";
    public   static final String EXTRA_PLAYLIST_MAX_AGE_MILLISECS   = "com.sylarel.airconditionersounds.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public   static final String EXTRA_PLAYLIST_ID                  = "com.sylarel.airconditionersounds.PlaylistManager.extra.PLAYLIST_ID";
    public   static final String EXTRA_STATUS                       = "com.sylarel.airconditionersounds.PlaylistManager.extra.STATUS";
    public   static final String EXTRA_FILES_RESOURCE_ID            = "com.sylarel.airconditionersounds.PlaylistManager.extra.FILES_RES_ID";
    public   static final String EXTRA_TITLES_RESOURCE_ID           = "com.sylarel.airconditionersounds.PlaylistManager.extra.TITLES_RES_ID";
    public   static final String EXTRA_DESCRIPTIONS_RESOURCE_ID     = "com.sylarel.airconditionersounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public   static final String EXTRA_TRACK_TYPES_RESOURCE_ID      = "com.sylarel.airconditionersounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public   static final String EXTRA_SAVE_AFTER_EXPANDING         = "com.sylarel.airconditionersounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Constants
    private  static final long   MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    // Persistent data names
    public   static final String DATA_NAME                          = "com.sylarel.airconditionersounds.Audio246134.PlaylistManager";
    private  static final String PREF_STATUS                        = "STATUS";

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Reads the last status persisted by the PlaylistManager.
     */
    static PlaylistManagerStatus readStatus(ContextWrapper context) {
        // Default status, used when none has been persisted yet
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

        // Read preferences from persistent storage
        SharedPreferences prefs = context.getSharedPreferences(DATA_NAME, Context.MODE_PRIVATE);
        // If we have some persistent values then read them
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistManagerStatus constant.
            status = PlaylistManagerStatus.valueOf(
                prefs.getString(PREF_STATUS, PlaylistManagerStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Status is read from preferences, so these checks work from any component without a reference
     * to the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistManagerStatus status = readStatus(context);
        return status == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus status = readStatus(context);
        return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus status = readStatus(context);
        return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
    }

    private void broadcastError(String filename, String playlistId ) {
        // Broadcast an intent that the PlaylistManager encountered a problem
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status tells receivers which operation failed and how, for example
        // CANCELLED_LOADING or ERROR_EXPANDING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    private void setStatus(PlaylistManagerStatus status) {
        // Update member variable
        this.status = status;

        // Save status to persistent storage
        SharedPreferences prefs = getSharedPreferences(DATA_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // Commit our values immediately
                prefsEditor.putString(PREF_STATUS, status.name());
                // commit writes synchronously, so a readStatus call from another component
                // straight after sees the new value.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Creates the service; the given name is used for its worker thread.
     */
    public Audio246134_PlaylistManager() {
        super("Audio246134_PlaylistManager");
    }

    /**
     * This runs on the main thread as soon as the intent arrives. Handling CANCEL here lets it
     * reach a load, save or expand that is already running on the worker thread; in onHandleIntent
     * it would only run after that work finished.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If we've been asked to cancel then flag it
        if (intent != null
            && ACTION_CANCEL.equals(intent.getAction())) {
            // Nothing in this class clears this flag, so every later LOAD or EXPAND handled by
            // this service instance reports as cancelled.
            cancelled = true;

            // If we're loading/saving a playlist, signal we should stop
            if (loader != null) {
                loader.state = Playlist.Loader.State.CANCELLED;
            } // if

            // If we're expanding a playlist, signal we should stop
            if (builder != null) {
                builder.cancel();
            } // if

            // Stop the service
            stopSelf();
        }
        // The super call still queues CANCEL for onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // Requests run one at a time on the worker thread, so the status set by one action is
            // not overwritten by another until it finishes.
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistManagerStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                // The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day.
                final long maxAgeMillisecs =
                    intent.getLongExtra(
                        EXTRA_PLAYLIST_MAX_AGE_MILLISECS,
                        MAX_AGE_MILLISECS);
                // A null or empty filename is reported as ERROR_LOADING without reading storage.
                if (filename != null
                    && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // loadPlaylist returns null for stale, missing or unreadable files. The
                    // not-loaded broadcast then carries the status set there, such as STALE or
                    // NOT_FOUND.
                    if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    }
                    else {
                        broadcastPlaylistNotLoaded(filename);
                    }
                } // if
                else {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } // if
            else
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);

                // The static field is copied into a local so that a setCurrentPlaylist call during
                // expansion cannot change the source halfway through.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    // The expanded playlist keeps the source playlist's id.
                    String newPlaylistId = sourcePlaylist.id;
                    boolean saveAfterExpanding = false;
                    // All four resource ids must be supplied. With the default of 0,
                    // getStringArray throws Resources.NotFoundException.
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                    // An empty filename turns off saving. A null filename does not, and
                    // savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding =
                        "".equals(filename) ? false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);

                    Playlist playlist = null;

                    // Don't bother expanding if have been cancelled
                    if (cancelled) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id );
                    }
                    else if (sourcePlaylist != null) {

                        // Now prepare to create the expanded Playlist object
                        Resources res = getResources();
                        if (res != null) {

                            builder = new Playlist.Builder(newPlaylistId, sourcePlaylist.title);

                            if (builder != null) {
                                // Load resource arrays
                                String[] files = res.getStringArray(filesResourceId);
                                String[] titles = res.getStringArray(titlesResourceId);
                                String[] descriptions = res.getStringArray(descriptionsResourceId);
                                String[] trackTypes = res.getStringArray(trackTypesResourceId);

                                // Copy the basic (album) attributes into the builder
                                builder.album = sourcePlaylist.album;
                                builder.description = sourcePlaylist.description;
                                builder.artist = sourcePlaylist.artist;
                                builder.artwork = sourcePlaylist.artwork;

                                // Expand playlist
                                playlist = builder.expand(files, titles, descriptions, trackTypes).build();
                            } // if
                        } // if resources
                    } // if not cancelled

                    // Don't broadcast messages if have been cancelled
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, newPlaylistId );
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistManagerStatus.EXPANDED);
                        broadcastPlaylistExpanded(playlist);

                        // The save runs after the EXPANDED broadcast, so listeners see EXPANDED
                        // before SAVING and SAVED.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        } // if
                    } // if
                    else {
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, newPlaylistId );
                    } // else
                } // if
                else {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null );
                }
            } // if
            else
            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistManagerStatus.SAVING);

                // Save current playlist
                final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } // if
            else
            if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    } // onHandleIntent

    // Always run on the worker thread
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        // Create a matching loader object
        loader = new Playlist.Loader();

        // now is taken before the load, so the time spent reading the file does not add to
        // staleness.
        if (loader != null) {
            try {
                // Use loader.createdMillis to work out if the playlist is too old
                long now = System.currentTimeMillis();

                // Let loader load itself from internal storage
                loader.load(this, filename);

                // If loaded OK...
                if (!loader.isCancelled() &&
                    loader.state != Playlist.Loader.State.FAILED) {

                    // Check playlist isn't too "old" for the Caller
                    long staleness = now - loader.createdMillis;
                    // A maxAgeMilliseconds of zero or less turns off the age check. A negative
                    // staleness, meaning the creation time is in the future, counts as stale. For
                    // example, now = 100000, createdMillis = 40000 and max age = 50000 give a
                    // staleness of 60000, which is over the limit, so the status becomes STALE and
                    // null is returned.
                    if (maxAgeMilliseconds > 0
                        && (staleness < 0 // i.e. NOW is BEFORE the playlist was created?!
                        || staleness > maxAgeMilliseconds)) {

                        // Not all error conditions need to result in Exceptions, though!
                        setStatus(PlaylistManagerStatus.STALE);
                    } // if
                    else {
                        // A Playlist is built only when the file is fresh. Otherwise null is
                        // returned and the status explains why.
                        playlist = new Playlist(loader, this);
                        setStatus(PlaylistManagerStatus.FRESH);
                    } // else
                } // if
                else if (loader.state == Playlist.Loader.State.FAILED) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                } // else if
            } // try
            catch (FileNotFoundException fnfe) {
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            } // catch
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            } // catch
        } // if

        return playlist;
    } // loadPlaylist

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_LOADED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is set before sending, so receivers can read the loaded playlist
                // through getCurrentPlaylist.
                currentPlaylist = playlist;
                intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
                sendBroadcast(intent);
        } // if
    } // broadcastPlaylistLoaded

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
            sendBroadcast(intent);
    } // broadcastPlaylistNotLoaded

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_EXPANDED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is set before sending, so receivers can fetch the expanded
                // playlist through getCurrentPlaylist.
                currentPlaylist = playlist;
                intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                sendBroadcast(intent);
        } // if
    } // broadcastPlaylistExpanded

    // Always run on the worker thread
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename goes straight to the ERROR_SAVING broadcast
        // at the end.
        if (playlist != null && filename != null
            && !"".equals(filename)) {
            setStatus(PlaylistManagerStatus.SAVING);

            // Convert playlist so it can be saved
            loader = new Playlist.Loader(playlist);

            try {
                // Let loader save itself to internal storage
                if (loader != null) {
                    loader.state = Playlist.Loader.State.SAVING;

                    DataOutputStream outputStream = null;
                    try {
                        outputStream =
                            new DataOutputStream(
                                new BufferedOutputStream(
                                    openFileOutput(filename, Context.MODE_PRIVATE)));
                        loader.save(outputStream);
                        loader.state = Playlist.Loader.State.COMPLETED;
                    } // try
                    catch (IOException ioe) {
                        loader.state = Playlist.Loader.State.FAILED;
                        // The exception is rethrown so the finally block closes the stream first.
                        // The outer catch then falls through to the ERROR_SAVING broadcast.
                        throw ioe;
                    } // catch
                    finally {
                        // An IOException from flush or close also reaches the outer catch and is
                        // reported as a save error.
                        if (outputStream != null) {
                            try {
                                outputStream.flush();
                            } // try
                            finally {
                                outputStream.close();
                            } // finally
                        } // if
                    } // finally

                    // Playlist object must have been saved OK, so broadcast this
                    setStatus(PlaylistManagerStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
                    sendBroadcast(intent);
                } // if
                // Returning here on success skips the error status and broadcast below.
                return;
            } // try
            catch (IOException ioe) {
                ioe.printStackTrace();
            } // catch
        } // if

        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(filename, null);
    } // savePlaylist

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Stop whatever we're doing, unless we're saving a playlist
        if (status != PlaylistManagerStatus.SAVING
            && loader != null
            && (loader.state == Playlist.Loader.State.LOADING
            || loader.state == Playlist.Loader.State.SAVING)) {

            // A running save is left alone so the file write is not cut short when the service
            // stops.
            loader.state = Playlist.Loader.State.CANCELLED;
        }

        if (builder != null
            && (builder.state == Playlist.Builder.State.READY
            || builder.state == Playlist.Builder.State.EXPANDING)) {
            // Expansion in the READY or EXPANDING state is cancelled because the service is going
            // away.
            builder.cancel();
        }
        super.onDestroy();
    }
}
