/*
 * Runs one audio playlist screen: a RecyclerView of tracks, a control strip that mirrors a bound
 * AudioService, and per-track actions from a context menu. onCreate either builds the playlist
 * straight from four string-array resources or, when Playlist.isExpandable says so, asks
 * Audio246134_PlaylistManager to load or expand it; the manager answers with broadcasts that
 * PlaylistManagerReceiver turns into a new playlist. onStart binds the playback and cache services
 * and registers three receivers, and onStop undoes all of it, so the connection callbacks and
 * broadcasts drive most UI updates. Shuffle and repeat modes are kept in a shared-preferences file
 * and copied into both this screen's playlist and the service's playlist. Context-menu actions
 * lead to a write-settings, storage-permission and SetRingtoneService chain, to sharing, to cache
 * downloads, or to a track-info fetch shown in managed dialogs.
 */
package com.sylarel.airconditionersounds;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Listens for clicks on the control-strip buttons and takes row taps and row context-menu creation
 * from PlaylistAdapter, which is built in refreshList with this activity passed as both listeners.
 */
public class Audio246134 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener
{
    /**
     * Ids for the deprecated managed-dialog API. DIALOG_GETTING_METADATA shows a spinner while
     * onPrepareDialog starts a fetch task. showTrackInfo then removes it and opens
     * DIALOG_TRACK_INFO with the results.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_METADATA = 3;

    /**
     * Request codes for the sound-setting chain. The first three go to requestPermissions and are
     * kept in pendingRequestCode, so onRequestPermissionsResult can map them back to a
     * RingtoneManager type. REQUEST_WRITE_SETTINGS is used only with startActivityForResult for
     * the system write-settings screen.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Context-menu group ids. Each context item is added with its action as the group and the row
     * index as the item id, and onContextItemSelected switches on the group.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD = 11;
    private static final int MENU_GROUP_BACKGROUND_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_DELETE_DOWNLOAD = 19;

    /**
     * Name of the shared-preferences file that holds PLAYLIST_MODE and REPEAT_MODE. It is separate
     * from getPreferences(MODE_PRIVATE), which holds listIndex, playerState and currentTrack for
     * savePlaybackState.
     */
    private static final String PREF_FILE_NAME = "com.sylarel.airconditionersounds.AudioActivity";

    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this screen shares one checker. It is consulted in
     * isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Position of this class in activity_000_classes, or -1 when the class is not listed. onCreate
     * computes it once, and the share actions pass it to ActivityTitles.getTitle for fallback
     * text.
     */
    int activityClassIndex = -1;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * True while the track-info dialog is open. It is saved in the bundle so the dialog content
     * survives recreation, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the track-info ScrollView. onSaveInstanceState captures it, and
     * onPrepareDialog reapplies it after layout.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track-info dialog. fillTrackInfo sets them, onSaveInstanceState stores
     * them, and onPrepareDialog reads them. An empty or null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is non-null only between the context-menu choice
     * and showTrackInfo or a failure. When a restored bundle still holds one, onCreate treats it
     * as autoPlaying and loads the playlist with a max age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch task. Cancelling the progress dialog cancels it, and onDestroy cancels it
     * too.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A url for which the live-stream metadata fetch is skipped by hasNewHtml. It is volatile so a
     * write on one thread is seen by a read on another.
     */
    volatile String lastBadHtml;

    /**
     * This screen's playlist. After onServiceConnected it may be the very object the service
     * holds, so changes to its index or modes then reach the service directly.
     */
    private Playlist playlist;
    private CacheStore playlistListener;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background scan started by refreshList. onStop cancels it and drops the reference.
     */
    private CacheStatusTask cacheStatusTask;
    private View trackInfoView;
    /**
     * Whether the playlist comes from the manager service rather than straight from resources. It
     * controls saving in onStop and reloading in onRestart, and it is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList with a bound service plays track 0 and
     * then clears the flag. onCreate resets it to false.
     */
    private boolean pendingAutoPlay;
    /**
     * Set when the activity hands over a non-config instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Refresh action from the options menu. It is null until onCreateOptionsMenu runs, and also
     * when needRefreshAction is false.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before refreshItem existed. onCreateOptionsMenu then calls
     * showRefreshButton to apply it.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh action. It is true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * The last text passed to setTrackTitleText, kept even when no title view exists. The bundle
     * saves it, and the Stopped handling compares it with no_track.
     */
    private String statusText;
    /**
     * These two fields carry a pending sound request across the write-settings screen and the
     * permission dialogs. The code is one of the REQUEST_ constants and the type is the list row
     * index. -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    private int toolbarColor;
    /**
     * Starting tints, replaced by applyToolbarTheme at the end of onCreate. accentColor colours
     * the main controls, and defaultTintColor colours inactive shuffle and repeat indicators.
     */
    private int accentColor = -536870913;
    private int defaultTintColor = -536870913;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Guards against a second bindService while a bind is still waiting for onServiceConnected.
     * onStop clears it after unbinding.
     */
    private boolean isServiceBinding = false;
    private boolean isCacheServiceBound = false;
    /**
     * One reused toast, so quick repeated mode toggles replace its text instead of queueing
     * several toasts.
     */
    private Toast toast = null;
    private boolean isServiceBound = false;
    /**
     * Feature switches for the context menu. Each gates both adding its menu item and acting on
     * it.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flashes the elapsed-time text while playback is paused. Each tick flips blinkVisible and
     * shows or hides currentTimeView to match; startBlinker and stopBlinker drive the timer's
     * handler, runnable and running flag directly.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Does nothing until setCurrentTimeText has looked up and cached the time view.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created with the activity, so posts from fetch callbacks run the dialog work on that same
     * thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Playback-service binding. On connect it reconciles this screen's playlist with whatever the
     * service already holds.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Works only because the service runs in this process and returns a LocalBinder that
            // holds a reference to itself.
            LocalBinder binder = (LocalBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            isServiceBound = true;
            updateSeekBar();
            // A service paused on this screen's playlist starts the elapsed-time blink as soon as
            // the screen reconnects.
            if (audioService.getState() == AudioService.PlaybackState.Paused && isServicePlayingPlaylist()) {
                startBlinker();
            }

            // If the service has no playlist, ours is handed over without starting playback. If it
            // holds the same playlist, this screen adopts the service's instance so index and
            // state are shared. Any other playlist is left alone, and the controls stay disabled
            // through isServicePlayingPlaylist.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setPlayWhenReady(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setPlayWhenReady(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // pendingAutoPlay needs both a playlist and a bound service. The flag is cleared
                // after the first play so a later reconnect does not restart track 0.
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            isServiceBound = false;
        }
    };

    /**
     * Cache-service binding. The bound service switches to this screen's cache file as described
     * inside.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Switches the cache service to this screen's cache file. If a different file is
            // already open, it is saved first, and pendingFile names the file to take up
            // after that save.
            LocalBinder localBinder = (LocalBinder)binder;
            audioCacheService = (AudioCacheService)localBinder.serviceReference.get();
            isCacheServiceBound = true;
            String cacheFileName = "Audio246134_cache.dat";
            if (cacheFileName.length() > 0) {
                if (audioCacheService.loadedFile != null && audioCacheService.loadedFile.length() != 0) {
                    // Another cache is active: save it first and switch once it has been written
                    if (!cacheFileName.equals(audioCacheService.loadedFile)) {
                        audioCacheService.pendingFile = cacheFileName;
                        audioCacheService.saveCache(audioCacheService.loadedFile);
                    } else {
                        // The file is already loaded, so an empty pendingFile means there is
                        // nothing to switch to after a save.
                        audioCacheService.pendingFile = "";
                    }
                } else {
                    // No cache is loaded yet, so this screen's file is loaded directly without
                    // saving first.
                    audioCacheService.loadCache(cacheFileName);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            isCacheServiceBound = false;
            // Disconnect arrives only if the service process dies. onStop clears the bound flag
            // itself after unbinding.
            playlistListener = null;
        }
    };

    /**
     * True only when both the service and this screen's playlist exist and Playlist.isSameAs
     * matches them. Seeking, play/pause display, prev/next routing and every service broadcast
     * depend on it, so this screen never shows another screen's playback.
     */
    private boolean isServicePlayingPlaylist() {
        boolean playing = false;
        if (audioService != null && playlist != null) {
            playing = playlist.isSameAs(audioService.getPlaylist());
        }

        return playing;
    }

    private SeekBar seekBar;
    /**
     * Brings the seek bar, times, title and play/pause buttons into line with the service. The bar
     * is looked up again on each call because onStop nulls it. When the service is on another
     * playlist, or there is no service, the bar is disabled and the other widgets are left as they
     * are.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    // The max is set from getDuration, the same source as getCurrentPosition, so
                    // progress values map straight to positions and can be passed back to seekTo.
                    seekBar.setMax(audioService.getDuration());
                    // The title is set here only when no title view is cached yet. playTrack nulls
                    // trackTitleView so that the next call refreshes the title from the
                    // now-playing text.
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position yet. The bar and label then show zero
                    // instead.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }


                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progressUpdater loop, but only while playing. A
                        // paused track keeps a static bar.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A fresh listener is attached on every call and replaces the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser filters out the setProgress calls made by progressUpdater and
                        // the POSITION_CHANGED broadcasts, so only drags by the user seek.
                        if (fromUser && audioService != null) {
                            // A drag still updates the time label even if the service has
                            // meanwhile moved to another playlist, but the seek is sent only for
                            // this screen's playlist.
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Nothing to do here
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Nothing to do here
                    }

                });

                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Polls the service position every 1000 ms and reschedules itself only while isPlaying is
     * true. Pausing or stopping therefore ends the loop after its current tick.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null
                    && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Shows exactly one of the two buttons. Pause is shown only when the service is playing this
     * screen's playlist, so a track playing for another screen still shows Play here. The buttons
     * are looked up lazily because onCreate may run before the stub is inflated.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButton = isPlaying && isServicePlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is updated even when the title view is missing, so the text is still saved in the
     * bundle and restored.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private boolean blinkVisible = false;

    /**
     * Cancels the pending tick and forces the time view visible, so a blink never leaves the time
     * hidden. It does nothing until currentTimeView has been looked up.
     */
    private void stopBlinker() {
        if (blinker != null && currentTimeView != null) {
            blinker.handler.removeCallbacks(blinker.tickRunnable);
            blinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The running flag stops repeated Paused broadcasts from scheduling more than one tick chain.
     */
    private void startBlinker() {
        if (blinker != null) {
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.tickRunnable, blinker.intervalMillis);
                blinker.running = true;
            }
        }
    }

    /**
     * Both indicators are read from preferences, so they match the stored modes even before a
     * playlist exists.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Builds the screen, restores saved state, and either builds the playlist at once or starts a
     * manager load. Service binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio246134_activity_title);

        // Inflates the music controls into the stub. NO_ID keeps the id of the inflated layout's
        // root instead of giving it the stub's inflated id.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View musicControls = stub.inflate();
            if (musicControls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is wired only if the layout has it, so a layout without prev/next or
        // indicators still works.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton previousButton = (ImageButton)findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recycler = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when adapter contents change.
        // The layout manager is kept in a field for scroll save and restore.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Finds this class's position in activity_000_classes, whose entries are class names
        // relative to the package. For the entry "Audio246134" the compared string is
        // "com.sylarel.airconditionersounds.Audio246134". An unlisted class leaves -1. The
        // index names the screen in the share fallback text.
        if (activityClassIndex == -1) {
            Resources res = getResources();
            String[] classes = res.getStringArray(R.array.activity_000_classes);
            String currentClass = getClass().getName();
            String basePackage = getPackageName() + ".";
            int i = 0;
            int numClasses = classes.length;
            for ( ; i < numClasses; i++) {
                String curClass = classes[i];
                String basePackageCurClass = basePackage + curClass;
                if (currentClass.equals(basePackageCurClass)) {
                    break;
                }
            }

            activityClassIndex = (i < numClasses) ? i : -1;
        }

        // True when a saved bundle shows a track-info fetch was still running. The playlist is
        // then reloaded with no age tolerance so the item can be resolved against fresh data.
        boolean autoPlaying = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            autoPlaying = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            // Restores the spinner request so onCreateOptionsMenu can show the spinner again after
            // recreation.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingAutoPlay = false;
        // When the manager is already loading or expanding, no new request is started. Its result
        // still arrives through PlaylistManagerReceiver once onStart registers it.
        if (!Audio246134_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 h = 24 × 60 × 60 × 1000 = 86,400,000 ms, sent to the manager as
                // MAX_AGE_MILLISECS for the saved playlist file.
                long maxAge = 24L * 60 * 60 * 1000;
                if (showingTrackInfo || autoPlaying) {
                    maxAge = 0;
                }

                loadPlaylist(maxAge);
            } else {
                // Non-expandable case: the playlist is built on the spot from the same four track
                // arrays that expandPlaylist sends to the manager by resource id, so both paths
                // take tracks from one source.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio246134/playlist_726963_667721_246134";
                builder.state = Playlist.PlaylistBuilder.BuilderState.Ready;

                Resources res = getResources();
                String[] consolidatedFiles = res.getStringArray(R.array.Audio246134_track_files);
                String[] consolidatedTitles = res.getStringArray(R.array.Audio246134_track_titles);
                String[] consolidatedDescriptions = res.getStringArray(R.array.Audio246134_track_descriptions);
                String[] consolidatedTypes = res.getStringArray(R.array.Audio246134_track_types);
                builder.setTracks(consolidatedFiles, consolidatedTitles, consolidatedDescriptions, consolidatedTypes);
                builder.source = Playlist.Source.AUTOMATIC;
                // Modes come from preferences, so the choice survives between sessions and between
                // the two build paths.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                // Records which screen owns this playlist; it is one of the fields
                // syncServicePlaylist compares.
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                // Creates the adapter on first use and may start the cache status scan if the
                // cache service is already bound.
                refreshList();
            }
        } else {
            // On a fresh start while the manager is busy, expandability is worked out here. A
            // restored start keeps the saved values instead.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }

            // Shows or queues the spinner so an expansion already running stays visible.
            if (Audio246134_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }

        // Hardware volume keys on this screen change the music stream instead of the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.setupContentAd(this, contentAdLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarTheme to take the accent from the toolbar theme.
        // onToolbarSwatchReady can replace it later with a swatch colour.
        applyToolbarTheme(-1);
    }

    /**
     * Binds both services and registers the three receivers. onStop reverses each step, so they
     * exist only while the screen is started.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // Binds only if not bound and no bind is waiting. playTrack can also start a bind and sets
        // the same flag.
        if (!isServiceBound) {
            if (!isServiceBinding) {
                isServiceBinding = true;
                Intent serviceIntent = new Intent("com.sylarel.airconditionersounds.audio.action.START", null, this,
                        AudioService.class);
                serviceIntent.putExtra("com.sylarel.airconditionersounds.extra.PLAYER_TYPE", 0);
                bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
            }
        }

        // The cache service is bound again on each start because onStop unbinds it. Its connection
        // callback then reselects this screen's cache file.
        if (!isCacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null. onStop unregisters it and
        // nulls the field, so each start and stop pair registers exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sylarel.airconditionersounds.broadcast.STATE_CHANGED");
            filter.addAction("com.sylarel.airconditionersounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.sylarel.airconditionersounds.broadcast.POSITION_CHANGED");
            filter.addAction("com.sylarel.airconditionersounds.broadcast.TRACK_CHANGED");
            filter.addAction("com.sylarel.airconditionersounds.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sylarel.airconditionersounds.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.sylarel.airconditionersounds.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver= new SetRingtoneReceiver();
            registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sylarel.airconditionersounds.Audio246134.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.sylarel.airconditionersounds.Audio246134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.sylarel.airconditionersounds.Audio246134.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.sylarel.airconditionersounds.Audio246134.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.sylarel.airconditionersounds.Audio246134.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            registerReceiver(playlistReceiver, filter);
        }

        // Refreshes controls at once from any service reference still held. onServiceConnected
        // repeats this when the new binding completes.
        updateSeekBar();
    }

    /**
     * On return from a stopped state, the manager's last status decides the next step. EXPANDED
     * re-expands and SAVED reloads with a one-day max age; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistManagerStatus status = Audio246134_PlaylistManager.readStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylist(24L * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Passes the "material" key to the shared ParentChecker.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The same class list that onCreate searches for activityClassIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio246134_activity_title);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The keys written here must match those read in the restore block of onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored only while a fetch is in progress. Its presence on restore makes onCreate reload
        // the playlist with max age 0.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // no value is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the list position and playback cursor on each pause, so refreshList can scroll back to
     * the same row later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Reverses onStart. It also saves an expandable playlist unless the manager is already saving
     * or expanding one.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio246134_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel(true) also makes isCancelled true, which ends the scan loop and stops
        // onPostExecute from redrawing.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // isServiceBinding is reset as well so the next onStart binds again. audioService itself
        // is kept until onDestroy.
        if (isServiceBound) {
            unbindService(serviceConnection);
            isServiceBound = false;
            isServiceBinding = false;
        }

        if (isCacheServiceBound) {
            unbindService(cacheServiceConnection);
            isCacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so they are looked up again when the screen returns.
        // hideRefreshButton also clears any queued spinner request.
        trackTitleView = null;
        seekBar = null;
        hideRefreshButton();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels a running fetch so its callback does not post dialog work after destruction.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
    }

    /**
     * A swatch of -1 means no swatch colour, so the control strip keeps its background. The
     * control colour is passed on either way and may be -1 too, which applyToolbarTheme treats as
     * "use the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int controlColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(controlColor);
    }

    /**
     * Adds Share as an always-visible action when enabled. The refresh action is kept only for
     * expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // If showRefreshButton ran before the menu existed, it left refreshSpinning true. The
        // spinner is applied now that refreshItem exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshButton();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio entry that matches each stored mode each time the menu opens, since the
     * indicators and the menu can change modes independently.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update shuffle/repeat modes
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                int modeItemId;
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    modeItemId = R.id.shuffle_mode_off;
                } else {
                    modeItemId = R.id.shuffle_mode_on;
                }

                MenuItem selectedItem = shuffleMenu.findItem(modeItemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                // The starting value covers any RepeatMode not listed in the switch.
                int modeItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        modeItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        modeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeItemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem selectedItem = repeatMenu.findItem(modeItemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent as a service intent on the service's own stop action, not as a
                    // direct method call.
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }

                handled = true;
                break;
            // Repeat changes need a playlist. Without one, handled stays false and the item goes
            // to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            // The shuffle entries leave handled false, so after the change the item is also passed
            // to the superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Saves the list position first so the list can scroll back after the expansion
            // refreshes it.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;
            // Builds the share text from the service's now-playing text plus a shareable uri.
            // Without a loaded track it uses describeItem on the playlist's current item. If both
            // give nothing, it falls back to the screen title. For example, now-playing "Rain"
            // with a shareable uri becomes listening_to("Rain") followed by a space and the uri.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    // The no_track placeholder is excluded so a share never says the user is
                    // listening to it.
                    if (nowPlayingText != null
                            && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasShareableUri()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }

                            shareText += currentItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareText = describeItem(currentItem);
                    }
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityClassIndex));
                }

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sharingIntent);
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Handles the strip buttons. Play, pause and stop go to the service as intents; prev/next go
     * to the service or move the local cursor; the indicators cycle the modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this screen's playlist to the service and starts at its current
                    // index, or at 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.sylarel.airconditionersounds.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.sylarel.airconditionersounds.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is on this playlist, the service moves tracks and reports back
                // by broadcast. Otherwise only the local cursor moves and the list is redrawn to
                // show the new current row.
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.movePrevious();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes and toasts the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the list row and the group is the action. An item id of -1 carries no row, so
     * this switch skips it and the item goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int listItemIndex = item.getItemId();
        if (listItemIndex != -1) {
            int groupId = item.getGroupId();
            handled = true;
            switch (groupId) {
                case MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        // Setting a sound first needs write-settings access (granted at install
                        // below API 23), then storage permission, and then setAsSound. Each step
                        // carries the row index forward in the pending fields.
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_RINGTONE, listItemIndex);
                        } else {
                            requestWriteSettings(REQUEST_RINGTONE, listItemIndex);
                        }
                    }
                    break;
                case MENU_GROUP_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_NOTIFICATION_SOUND, listItemIndex);
                        } else {
                            requestWriteSettings(REQUEST_NOTIFICATION_SOUND, listItemIndex);
                        }
                    }
                    break;
                case MENU_GROUP_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_ALARM_SOUND, listItemIndex);
                        } else {
                            requestWriteSettings(REQUEST_ALARM_SOUND, listItemIndex);
                        }
                    }
                    break;
                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(listItemIndex);
                            if (audioItem != null) {
                                String shareText = describeItem(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityClassIndex));
                                }

                                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                startActivity(sharingIntent);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // The third enqueueDownload argument matches the AUTOPLAY extra, true here. The
                // direct call is used when the cache service is bound, and a service intent
                // otherwise. Live streams and non-downloadable items are skipped without a
                // message.
                case MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listItemIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri, false, true);
                            } else {
                                Intent intentDownload = new Intent("com.sylarel.airconditionersounds.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intentDownload.putExtra("com.sylarel.airconditionersounds.extra.FROM_URI", audioItem.uri);
                                intentDownload.putExtra("com.sylarel.airconditionersounds.extra.AUTOPLAY", true);
                                startService(intentDownload);
                            }
                        }
                    }
                    break;
                // Same as the download action, but with autoplay false.
                case MENU_GROUP_BACKGROUND_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listItemIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri, false, false);
                            } else {
                                Intent intentDownload = new Intent("com.sylarel.airconditionersounds.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intentDownload.putExtra("com.sylarel.airconditionersounds.extra.FROM_URI", audioItem.uri);
                                intentDownload.putExtra("com.sylarel.airconditionersounds.extra.AUTOPLAY", false);
                                startService(intentDownload);
                            }
                        }
                    }
                    break;
                // Cancel is sent only while the cache reports the item as DOWNLOADING, and it goes
                // to FileDownloader through the cache service's context.
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(listItemIndex);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (audioCacheService.cache != null && uri != null && uri.length() > 0) {
                                CacheItem.CacheStatus status = audioCacheService.cache.getStatus(uri);
                                if (status == CacheItem.CacheStatus.DOWNLOADING) {
                                    Intent intentCancel = new Intent("com.sylarel.airconditionersounds.FileDownloader.action.CANCEL",
                                            null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                    intentCancel.putExtra("com.sylarel.airconditionersounds.extra.FROM_URI", uri);
                                    audioCacheService.startService(intentCancel);
                                }
                            }
                        }
                    }
                    break;
                case MENU_GROUP_DELETE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listItemIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.sylarel.airconditionersounds.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.sylarel.airconditionersounds.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Only records the item and opens the progress dialog. onPrepareDialog for that
                // dialog picks and starts the fetch task.
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listItemIndex);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_METADATA);
                        }
                    }
                    break;
                case MENU_GROUP_PLAY:
                    playTrack(listItemIndex);
                    break;
                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    playTrack(listItemIndex);
                    break;
                // Pause and stop act only when the chosen row is the service's current track on
                // this playlist, so a row menu cannot stop a track playing from another row or
                // screen.
                case MENU_GROUP_PAUSE:
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(listItemIndex)) {
                            audioService.resumePosition = 0;
                            audioService.setPlayWhenReady(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(listItemIndex)) {
                            audioService.resumePosition = 0;
                            audioService.setPlayWhenReady(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // On the service's current track, reset rewinds playback and clears the saved
                // progress. On any other row it only clears the saved progress, and only when the
                // cache service is bound. The list is redrawn so progress markers update.
                case MENU_GROUP_RESET:
                    if (audioService != null && playlist != null) {
                        boolean refreshNeeded = false;
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(listItemIndex)) {
                            audioService.resumePosition = 0;
                            audioService.setPlayWhenReady(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(listItemIndex), 0);
                            }
                            refreshNeeded = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(listItemIndex), 0);
                                refreshNeeded = true;
                            }
                        }

                        if (refreshNeeded) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    handled = false;
                    break;
            }
        }

        return handled || super.onContextItemSelected(item);
    }

    /**
     * Only valid rows get a menu. Track Info is added only when the item exists, and Ringtone only
     * on devices with a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int listItemIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(listItemIndex)) {
                AudioItem audioItem = playlist.getItem(listItemIndex);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(MENU_GROUP_TRACK_INFO, listItemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && isPhoneDevice()) {
                    menu.add(MENU_GROUP_RINGTONE, listItemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled) {
                    menu.add(MENU_GROUP_NOTIFICATION_SOUND, listItemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    menu.add(MENU_GROUP_ALARM_SOUND, listItemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(MENU_GROUP_SHARE, listItemIndex, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Back from the system write-settings screen: if access is now granted, the pending request
     * continues to the storage-permission step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    requestStoragePermission(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @SuppressWarnings("deprecation")
    @Override
    public final void onItemClick(int listItemIndex) {
        // RecyclerView reports -1 (NO_POSITION) for a row that is no longer bound, so negative
        // indexes are ignored.
        if (listItemIndex >= 0) {
            playTrack(listItemIndex);
        }
    }

    /**
     * Moves the local cursor, then starts the service on that index. The item is looked up through
     * the adapter's playlist, so nothing plays before refreshList has installed an adapter.
     */
    private void playTrack(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recycler.getAdapter();
        AudioItem item = null;
        if (playlistAdapter != null && playlistAdapter.playlist != null) {
            item = playlistAdapter.playlist.getItem(itemIndex);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setPlayWhenReady(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.sylarel.airconditionersounds.extra.TRACK_INDEX", itemIndex);
                startService(intent);
                // Dropping the cached title view makes updateSeekBar reset the title from the
                // service's new now-playing text.
                if (trackTitleView != null) {
                    trackTitleView = null;
                }

                // If not bound yet, the play intent itself is used to bind. onServiceConnected
                // then refreshes the controls, so updateSeekBar is needed only on the
                // already-bound path.
                if (!isServiceBound) {
                    isServiceBinding = true;
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Installs or swaps the adapter, scrolls to the saved row, runs any pending autoplay and
     * starts a cache-status scan. It runs after each playlist change.
     */
    private void refreshList() {
        if (recycler != null) {
            if (recycler.getAdapter() == null) {
                recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                // listIndex is the first fully visible row saved by savePlaybackState, with 0 when
                // none was saved.
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // If a playlist was just loaded to initiate auto play, auto play at track 0
            if (pendingAutoPlay && playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                boolean samePlaylist = false;
                if (playlist.isSameAs(servicePlaylist)) {
                    samePlaylist = true;
                }

                boolean isStopped = audioService.isStopped();
                boolean isPaused = audioService.isPaused();

                // Autoplay only when the service is stopped, or paused on another playlist. A
                // service that is playing is never interrupted, and a pause on this same playlist
                // is kept.
                if (isStopped
                        || (isPaused && !samePlaylist)) {
                    playTrack(0);
                }

                pendingAutoPlay = false;
            }

            // The scan needs the cache service. The task's activity field must be set before
            // execute because doInBackground reads it without a null check.
            if (isCacheServiceBound) {
                cacheStatusTask = new CacheStatusTask();
                cacheStatusTask.activity = this;
                cacheStatusTask.execute();
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, so 0 is
     * stored instead. commit writes synchronously, so the values exist before the activity can be
     * stopped.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the manager to read the saved playlist file if it is younger than maxAge. The answer
     * comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver call
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.sylarel.airconditionersounds.Audio246134.PlaylistManager.action.LOAD", null,
                this, Audio246134_PlaylistManager.class);
        intent.putExtra("com.sylarel.airconditionersounds.PlaylistManager.extra.FILENAME",
                "Audio246134_playlist.json");
        intent.putExtra("com.sylarel.airconditionersounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Hands the manager an empty playlist that carries this screen's path, modes and owner through
     * a static setter, plus the resource ids of the four track arrays. The manager fills and saves
     * it, and the spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.sylarel.airconditionersounds.Audio246134.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio246134_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio246134/playlist_726963_667721_246134";
        builder.source = Playlist.Source.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio246134_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.sylarel.airconditionersounds.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio246134_track_files);
        intent.putExtra("com.sylarel.airconditionersounds.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio246134_track_titles);
        intent.putExtra("com.sylarel.airconditionersounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio246134_track_descriptions);
        intent.putExtra("com.sylarel.airconditionersounds.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio246134_track_types);
        intent.putExtra("com.sylarel.airconditionersounds.PlaylistManager.extra.FILENAME",
                "Audio246134_playlist.json");
        intent.putExtra("com.sylarel.airconditionersounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshButton();
    }

    /**
     * The playlist is handed over through the same static slot before the SAVE intent, so the
     * manager writes this screen's current object.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.sylarel.airconditionersounds.Audio246134.PlaylistManager.action.SAVE", null,
                this, Audio246134_PlaylistManager.class);
        intent.putExtra("com.sylarel.airconditionersounds.PlaylistManager.extra.FILENAME",
                "Audio246134_playlist.json");
        Audio246134_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Without a menu item yet, the request is recorded and onCreateOptionsMenu applies it later.
     */
    private void showRefreshButton() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshSpinning = false;
        } else {
            // Start the progress once the menu item exists
            refreshSpinning = true;
        }
    }

    /**
     * Clears the action view and any queued spinner request.
     */
    private void hideRefreshButton() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View)null);
        }

        refreshSpinning = false;
    }

    /**
     * Hands a newly loaded or expanded playlist to the service without losing its place. If the
     * screen's old playlist differs field by field from the service's playlist, and the new one
     * still isSameAs the service's, the new playlist's cursor is set to the track the service is
     * on. The service's state is copied in, then the service takes the new playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareCompare();
                Playlist current = playlist;
                boolean unchanged;
                // Same instance means the service is already on this screen's object, so nothing
                // needs repositioning.
                if (current == servicePlaylist) {
                    unchanged = true;
                } else if (current != null) {
                    unchanged = ObjectUtils.areEqual(servicePlaylist.id, current.id)
                            && ObjectUtils.areEqual(servicePlaylist.path, current.path)
                            && ObjectUtils.areEqual(servicePlaylist.title, current.title)
                            && ObjectUtils.areEqual(servicePlaylist.folder, current.folder)
                            && ObjectUtils.areEqual(servicePlaylist.shuffleMode, current.shuffleMode)
                            && ObjectUtils.areEqual(servicePlaylist.source, current.source)
                            && ObjectUtils.areEqual(servicePlaylist.repeatMode, current.repeatMode)
                            && ObjectUtils.areEqual(servicePlaylist.ownerClassName, current.ownerClassName)
                            && ObjectUtils.areEqual(servicePlaylist.items, current.items)
                            && ObjectUtils.areEqual(servicePlaylist.shuffleOrder, current.shuffleOrder);
                } else {
                    unchanged = false;
                }

                if (!unchanged) {
                    // The service is on some other playlist, so it is left untouched; returning
                    // here also skips setPlaylist below.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Point the new playlist at the track the service is currently on
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept when its item still matches what is playing;
                    // for example index 3 whose item equals the current item stays 3. Otherwise a
                    // search of the new list starts from -1.
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }

                            // Second pass, matching by uri without regard to case, for an item
                            // that is not equal as an object but points to the same source.
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // When nothing matched (-1) or the index is out of range for the new list, the
                    // new playlist keeps its own cursor.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // State is copied even when nothing changed, so rows can show playing or paused
                // correctly.
                newPlaylist.playbackState = audioService.getState();
            }

            // A service with no playlist takes the new one directly, skipping the repositioning.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
        if (preferences != null) {
            // SEQUENTIAL is the default when nothing is stored. valueOf throws
            // IllegalArgumentException on a name that is not a ShuffleMode constant.
            String playlistMode = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(playlistMode);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Applies the mode to this screen's playlist and to the service's, so both shuffle in the same
     * order. The mode is then shown on the indicator and stored. text is toasted only when
     * non-empty; the menu passes null and the indicator button passes a message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean servicePlaylistIsShuffle = false;
                if (playlist != null) {
                    if (playlist.shuffleOrder != null) {
                        // The local shuffle order is copied when the service list is missing,
                        // empty or of the same size. For example, an order of 5 entries is copied
                        // to a 5-item service list, but a 6-item list reshuffles on its own.
                        if (servicePlaylist.items == null
                                || servicePlaylist.items.size() == 0
                                || playlist.shuffleOrder.size() == servicePlaylist.items.size()) {
                            servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                            servicePlaylistIsShuffle = true;
                        }
                    }
                }

                if (!servicePlaylistIsShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset the icon with the inactive tint. SHUFFLE only retints the
     * current icon with the accent.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    //noinspection deprecation
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(defaultTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    //noinspection deprecation
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(defaultTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
        if (preferences != null) {
            // OFF is the default when nothing is stored. valueOf throws IllegalArgumentException
            // on a name that is not a RepeatMode constant.
            String playlistMode = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(playlistMode);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Repeat is set through the service method rather than on the service's playlist field, and
     * separately on this screen's playlist. Then it is shown on the indicator, stored and toasted
     * like shuffle.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences preferences = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * OFF uses the plain icon with the inactive tint. ONE_TRACK uses the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending up tinted with accentColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    //noinspection deprecation
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(defaultTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    //noinspection deprecation
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    //noinspection deprecation
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int primaryColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(primaryColor);
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    //noinspection deprecation
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(defaultTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * -1 takes the accent from the primary text colour of the toolbar theme; any other value is
     * used as the accent. The inactive tint comes from the theme's secondary text colour, or
     * equals the accent when the theme attribute is missing. Here both indicators get the inactive
     * tint whatever the mode is; updateModeIndicators recolours them for the active modes.
     */
    private void applyToolbarTheme(int chosenColor) {
        if (chosenColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapTheme(this, toolbarTheme));
            }
        } else {
            accentColor = chosenColor;
        }

        defaultTintColor = accentColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            defaultTintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, themeId), accentColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }

        TextView currentView = (TextView)findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(accentColor);
        }

        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(defaultTintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(defaultTintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView)findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(accentColor);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // audio_main has to supply the recycler, the music_controls stub and the contentAdLayout
        // that onCreate looks up. The recycler is used without a null check.
        setContentView(R.layout.audio_main);
    }

    /**
     * Managed dialogs are created once and reused, so the track-info view is kept in trackInfoView
     * for onPrepareDialog to fill before each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        if (id == DIALOG_TRACK_INFO) {
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title);
            dialog = builder.setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clearing the flag on OK and on cancel keeps a closed dialog from
                            // being rebuilt after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        } else if (id == DIALOG_GETTING_METADATA) {
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the spinner drops the task and item, then removes the dialog so
                    // the next showing creates it again. It does this only while a task is held.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_GETTING_METADATA);
                    }
                }
            });
        } else {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fills the dialog from the trackInfo fields. Each optional section's heading, divider and
        // text are shown or hidden together depending on whether its text is empty.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title placeholder instead of a blank
                    // line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a post, after the new text has
                        // been laid out. This is done only when a description exists, since that
                        // is the text that makes the view scroll.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_METADATA) {
            // Picks a fetch for the pending item. A live stream uses MetadataTask, unless its url
            // equals lastBadHtml, in which case the dialog opens at once with empty metadata. An
            // asset uses AssetTrackInfoTask on a file descriptor, and anything else uses
            // RemoteTrackInfoTask. Each task reports through a callback to showTrackInfo.
            final AudioItem infoItem = trackInfoItem;
            if (infoItem != null) {
                if (infoItem.trackType.isLiveStream()) {
                    if (hasNewHtml(infoItem.uri)) {
                        trackInfoItem = infoItem;
                        TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                            @Override
                            public void onTaskDone(ShoutcastMetadata data) {
                                showTrackInfo(infoItem, data);
                            }
                        };

                        MetadataTask metadataTask = new MetadataTask(callback);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{infoItem.uri});
                    } else {
                        showTrackInfo(infoItem, ShoutcastMetadata.empty());
                    }
                } else {
                    trackInfoItem = infoItem;
                    TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                        @Override
                        public void onTaskDone(ShoutcastMetadata data) {
                            showTrackInfo(infoItem, data);
                        }
                    };

                    if (infoItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            // Asset paths are relative to the playlist folder: folder "sounds" and
                            // uri "rain.mp3" open "sounds/rain.mp3". A null or empty folder, or a
                            // playlist not loaded yet after a restart, uses the uri as it is.
                            String folderName = playlist != null ? playlist.folder : null;
                            String assetURI = Playlist.assetPath(folderName, infoItem.uri);

                            // openFd throws an IOException when the asset is missing or cannot be
                            // opened as a descriptor. The catch then shows the dialog with only
                            // the item's own title and description.
                            AssetFileDescriptor afd = getAssets().openFd(assetURI);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // The dialog changes are posted so they run after onPrepareDialog has
                            // returned.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_METADATA);
                                        fillTrackInfo(infoItem, ShoutcastMetadata.empty());
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{infoItem.uri});
                    }
                }
            } else {
                // No item is pending, for example after a cancel that happened before recreation,
                // so the spinner is just removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_METADATA);
                        }
                    });
                }
            }
        }
    }

    /**
     * Turns stream metadata into dialog text. With a song title, the track title becomes the item
     * title, a blank line and the song title; five status lines fill the stream section. Empty
     * metadata, matched by identity with ShoutcastMetadata.empty(), leaves only the item title.
     * Artist, album and year are always cleared here, and the description comes from the item.
     */
    private void fillTrackInfo(AudioItem infoItem, ShoutcastMetadata data) {
        if (data != null && data != ShoutcastMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            if (data.getSongTitle().length() > 0) {
                trackInfoTitle = infoItem.title + separator + separator + data.getSongTitle();
            } else {
                trackInfoTitle = infoItem.title;
            }

            // A non-zero online value shows the online status string, and zero shows offline.
            String status = data.online != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline);

            trackInfoShoutcast = status + separator
                    + getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners) + separator
                    + getString(R.string.metadata_peak_listeners, data.peakListeners) + separator
                    + getString(R.string.metadata_max_listeners, data.maxListeners) + separator
                    + getString(R.string.metadata_bitrate, data.bitrate);
        } else {
            trackInfoTitle = infoItem.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = infoItem.description;
    }

    /**
     * Called back by a fetch task. The task and item are cleared first, so a recreation before the
     * post runs does not restart the fetch. The post then swaps the spinner for the info dialog
     * with its scroll reset to the top.
     */
    private void showTrackInfo(final AudioItem infoItem, final ShoutcastMetadata data) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_METADATA);
                    fillTrackInfo(infoItem, data);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * A null url gives false, so a live stream without a url opens the dialog with empty metadata
     * and no fetch.
     */
    private boolean hasNewHtml(String url) {
        boolean result = false;
        if (url != null) {
            result = !url.equals(lastBadHtml);
        }

        return result;
    }

    /**
     * Title "Rain", artist "Ann" and album "Calm" give "Rain (Ann, Calm)", followed by a space and
     * the uri when the uri is shareable. An item without a title falls back to its uri, then to an
     * empty string. A non-empty result is wrapped in listening_to; an empty one stays empty, so the
     * caller can fall back to the screen title.
     */
    private String describeItem(AudioItem item) {
        String description;
        if (item != null) {
            description = item.title;
            if (description != null && description.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = description + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }

                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }

                    description = details + ")";
                }

                if (item.hasShareableUri()) {
                    if (description.length() > 0) {
                        description = description + " ";
                    }

                    description = description + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                } else {
                    description = "";
                }
            }
        } else {
            description = "";
        }

        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Empty text shows nothing. Otherwise the single reused toast gets the new text and is shown
     * again.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by the which argument. Dismissing
     * with back goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the pending request, then either acts now when storage permission is already granted
     * or asks for it. The ask goes through a rationale dialog when the platform says one is due.
     * The answer arrives in onRequestPermissionsResult, which finishes the request and clears the
     * pending fields.
     */
    private void requestStoragePermission(int permissionRequestCode, int requestType) {
        pendingRequestCode = permissionRequestCode;
        pendingRequestType = requestType;
        int storagePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (storagePermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The code is read from the field when OK is pressed, so it has to
                                // stay set while the rationale dialog is open.
                                ActivityCompat.requestPermissions(Audio246134.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            }
        } else {
            // Permission is already held, so the request code becomes a RingtoneManager type and
            // the row index goes to setAsSound at once.
            switch (permissionRequestCode) {
                case REQUEST_RINGTONE:
                    setAsSound(requestType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_SOUND:
                    setAsSound(requestType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_SOUND:
                    setAsSound(requestType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * An empty grantResults array, for example after an interrupted request, sets nothing. The
     * pending fields are cleared for every request code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * requestType is the list row index. The request goes to SetRingtoneService only when external
     * storage is mounted, the row resolves to a non-stream item, and a ringtone is asked for only
     * on a phone device. Each failed check shows its own toast.
     */
    private void setAsSound(int requestType, int soundType) {
        String storageState = Environment.getExternalStorageState();
        boolean isExternalMounted = Environment.MEDIA_MOUNTED.equals(storageState);
        if (isExternalMounted) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(requestType)) {
                    item = playlist.getItem(requestType);
                }

                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!isPhoneDevice() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.sylarel.airconditionersounds.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.sylarel.airconditionersounds.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.sylarel.airconditionersounds.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by this screen have names; any other value throws.
     */
    private String getSoundTypeName(int soundType) {
        String soundTypeName;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return soundTypeName;
    }

    /**
     * Below API 23 the settings permission is granted at install, so this is true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23
                ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * Stores the request, then offers to open the system screen for this package. onActivityResult
     * with REQUEST_WRITE_SETTINGS resumes or drops the request.
     */
    private void requestWriteSettings(int requestCode, int requestType) {
        pendingRequestCode = requestCode;
        pendingRequestType = requestType;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.sylarel.airconditionersounds"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    /**
     * Assumes a phone when no TelephonyManager is available. PHONE_TYPE_NONE, as on radio-less
     * tablets, marks the device as not a phone.
     */
    private boolean isPhoneDevice() {
        boolean phoneDevice = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            //noinspection MagicConstant
            phoneDevice = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return phoneDevice;
    }

    /**
     * Turns playlist manager broadcasts into UI changes: a loaded or expanded playlist replaces
     * this screen's own, a failed load triggers expansion, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sylarel.airconditionersounds.Audio246134.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: the service follows the new
                // playlist only if it has none or is on this screen's old one.
                boolean moveService = audioService != null;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        moveService = true;
                    } else {
                        moveService = false;
                    }
                }

                // Stored modes are read before the swap and written into the new playlist, so user
                // choices override whatever the file held.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio246134_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    // Syncing first positions the new playlist on the service's current track,
                    // before refreshList redraws rows and checks autoplay.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateModeIndicators();
                    // Saves the loaded playlist back, so the file picks up the applied modes.
                    savePlaylist();
                    if (moveService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updateSeekBar();

                    // Should we restart the blinker?
                    if (audioService != null
                            && isServicePlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinker();
                    }
                }
            } else if ("com.sylarel.airconditionersounds.Audio246134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("com.sylarel.airconditionersounds.Audio246134.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for a loaded playlist, but without saving, since expandPlaylist
                // asked the manager to save after expanding. The spinner stops either way.
                boolean moveService = audioService != null;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        moveService = true;
                    } else {
                        moveService = false;
                    }
                }

                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio246134_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateModeIndicators();
                    if (moveService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                hideRefreshButton();
            } else if ("com.sylarel.airconditionersounds.Audio246134.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.sylarel.airconditionersounds.Audio246134.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is a PlaylistManagerStatus name, and valueOf throws on any
                // other name. Only ERROR_EXPANDING stops the spinner.
                String errorCode = intent.getStringExtra("com.sylarel.airconditionersounds.PlaylistManager.extra.STATUS");
                if (errorCode != null) {
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(errorCode);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sylarel.airconditionersounds.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.sylarel.airconditionersounds.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Mirrors service broadcasts into the control strip and list. Every broadcast is ignored
     * unless the service is on this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isServicePlayingPlaylist()) {
                if ("com.sylarel.airconditionersounds.broadcast.STATE_CHANGED".equals(action)) {
                    String playbackStateString = intent.getStringExtra("com.sylarel.airconditionersounds.extra.STATE");
                    // valueOf throws when the STATE extra is null or not a PlaybackState name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackStateString);
                    switch (state) {
                        // A new track is starting: show its text and the pause button, stop any
                        // blink, and reset the bar and time.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            stopBlinker();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinker();
                            break;
                        // Paused: the play button returns and the elapsed time starts blinking.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinker();
                            break;
                        // Stopped resets the bar, time and buttons. The title is cleared unless it
                        // already shows the no_track placeholder.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinker();

                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitleText("");
                                }
                            }
                            break;
                        default:
                            break;
                    }

                    // Every state change redraws the list so rows can show the new playing state.
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.sylarel.airconditionersounds.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekBarPosition = intent.getIntExtra("com.sylarel.airconditionersounds.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekBarPosition);
                        setCurrentTimeText(TimeFormatter.format(seekBarPosition));
                    }
                } else if ("com.sylarel.airconditionersounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.sylarel.airconditionersounds.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track placeholder. A non-empty text that
                    // arrives while stopped blanks the title, unless the title already shows
                    // no_track.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }

                    setTrackTitleText(nowPlayingText);
                } else {
                    if ("com.sylarel.airconditionersounds.broadcast.TRACK_CHANGED".equals(action)) {
                    } else if ("com.sylarel.airconditionersounds.broadcast.ERROR".equals(action)) {
                        // A service error message replaces the track title.
                        String errorMessage = intent.getStringExtra("com.sylarel.airconditionersounds.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            setTrackTitleText(errorMessage);
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background scan that brings cache entries into line with the disk and with playback. It
     * clears the downloaded flag for missing files, re-queues queued downloads, and sets the
     * current track to PLAYING, STREAMING or PAUSED while resetting stale ones. It reads activity
     * fields from a worker thread, and isCancelled is checked on each item.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio246134 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if ((this.activity.playlist != null)
                    && (this.activity.audioCacheService != null)) {
                String storage = Environment.getExternalStorageState();
                // Both mounted and read-only mounted storage count, since only the file's
                // existence is checked.
                boolean mounted = ("mounted".equals(storage))
                        || ("mounted_ro".equals(storage));

                AudioItem currentItem = null;
                boolean downloadsAllowed = CacheSettings.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    boolean isCurrentPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    if (isCurrentPlaylist) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    } else {
                        // When the service is on another playlist, AudioItem.empty() serves as the
                        // current item, so no row counts as the current track.
                        currentItem = AudioItem.empty();
                    }

                    int itemCount = this.activity.playlist.size();
                    for (int i = 0; (i < itemCount) && (!isCancelled()); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String audioUri = item.uri;
                            boolean sameTrack = false;
                            if ((currentItem != null)
                                    && (item.uri != null)
                                    && (currentItem.uri != null)) {
                                // Rows match the current track by guid without regard to case, not
                                // by full item equality.
                                String itemGuid = AudioItem.getGuid(item.uri);
                                String currentGuid = AudioItem.getGuid(currentItem.uri);
                                sameTrack = itemGuid.equalsIgnoreCase(currentGuid);
                            }

                            if (this.activity.audioCacheService.hasItem(audioUri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(audioUri);
                                // A downloaded entry whose file is missing, or whose storage is
                                // not mounted, is marked not downloaded.
                                if (cacheItem.downloaded) {
                                    boolean exists = false;
                                    if (mounted) {
                                        exists = (this.activity.audioCacheService != null) && (audioUri != null) && (audioUri.length() > 0) && (new File(this.activity.audioCacheService.getPath(audioUri)).exists());
                                    }

                                    if (!exists) {
                                        this.activity.audioCacheService.setItemDownloaded(audioUri, false);
                                        changed = true;
                                    }

                                }

                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued entries are enqueued again when downloads are allowed,
                                // unless the item is a live stream or not downloadable.
                                if ((downloadsAllowed) && (status == CacheItem.CacheStatus.QUEUED)) {
                                    if ((item.isDownloadable()) && (!item.trackType.isLiveStream())) {
                                        this.activity.audioCacheService.enqueueDownload(item.uri, false, false);
                                    }
                                } else if (((status == CacheItem.CacheStatus.PLAYING)
                                        || (status == CacheItem.CacheStatus.STREAMING))
                                        && ((!isCurrentPlaylist)
                                        || (!sameTrack))) {
                                    this.activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track gets STREAMING or PLAYING from the service, or
                            // PAUSED. A stopped service leaves its status unchanged here.
                            if ((isCurrentPlaylist) && (sameTrack)) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheStatus.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheStatus.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no playback service, only the file-existence check runs; playback
                    // statuses are left as they are.
                    int itemCount = this.activity.playlist.size();
                    for (int i = 0; (i < itemCount) && (!isCancelled()); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String audioUri = item.uri;
                            if (this.activity.audioCacheService.hasItem(audioUri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(audioUri);
                                if (cacheItem.downloaded) {
                                    boolean exists = false;
                                    if (mounted) {
                                        exists = (this.activity.audioCacheService != null) && (audioUri != null) && (audioUri.length() > 0) && (new File(this.activity.audioCacheService.getPath(audioUri)).exists());
                                    }

                                    if (!exists) {
                                        this.activity.audioCacheService.setItemDownloaded(audioUri, false);
                                        changed = true;
                                    }

                                }

                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only for a scan that finished uncancelled and changed at least one entry.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            //noinspection SimplifiableIfStatement
            if ((!isCancelled()) && (changed) && (this.activity.recycler != null)) {
                RecyclerView.Adapter adapter = this.activity.recycler.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
}
