/*
 * Drives a screen that lists audio tracks and controls their playback through a bound
 * AudioService. onCreate either builds the playlist at once from resource arrays or, when
 * Playlist.isExpandable says so, asks Audio318630_PlaylistManager to load or expand it, and
 * PlaylistManagerReceiver takes the finished playlist from the manager's broadcast and shows it.
 * Playback commands leave as Intents to the service, and the service's state broadcasts come back
 * through AudioServiceReceiver to update the seek bar, buttons, title and rows. Shuffle and repeat
 * modes live in a shared preferences file and are pushed to both the local and the service
 * playlist. Long-press choices run a permission chain before setting a ringtone, notification or
 * alarm sound, or start sharing, downloads and a track info dialog.
 */
package com.tordenor.garrysandhusong;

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

/**
 * The adapter is built in refreshAdapter with this activity in its listener slots, so row taps
 * land in onItemSelected and long presses in onCreateItemContextMenu, while control-bar buttons
 * land in onClick.
 */
public class Audio318630 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemSelectionListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * -1 means the app title resource has not been resolved yet. onCreate resolves it.
     */
    int appTitleResId = -1;

    private static boolean enabled = true;

    /**
     * Group ids for context menu entries. The item id of each entry carries the list position
     * instead, and onContextItemSelected reads both back to pick the action and the row.
     */
    private static final int CONTEXT_RINGTONE = 1;
    private static final int CONTEXT_NOTIFICATION = 2;
    private static final int CONTEXT_ALARM = 3;
    private static final int CONTEXT_SHARE = 4;

    private static final int CONTEXT_TRACK_INFO = 6;

    /**
     * Download actions go to audioCacheService directly when it is set, or as an Intent to
     * AudioCacheService when it is not.
     */
    private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_DOWNLOAD = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;

    /**
     * Per-row playback actions; pause, stop and restart act only when the chosen row is the
     * current track of the playlist the service is playing.
     */
    private static final int CONTEXT_PLAY = 14;
    private static final int CONTEXT_RESUME = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_RESTART = 18;
    private static final int CONTEXT_DELETE_DOWNLOAD = 19;

    /**
     * File names handed to the playlist manager for load, save and expand, and to the cache
     * service's queueLoad when it connects.
     */
    private static final String PLAYLIST_FILENAME = "Audio318630_playlist.json";
    private static final String CACHELIST_FILENAME = "Audio318630_cache.dat";

    /**
     * Dialog id for the progress dialog shown while track info is fetched; the result replaces it
     * with TRACK_INFO_DIALOG.
     */
    static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Request codes passed to requestPermissions and also stored in pendingPermissionType, so
     * onRequestPermissionsResult can tell which kind of sound to set.
     */
    private static final int REQUEST_PERMISSIONS_RINGTONE = 1;
    private static final int REQUEST_PERMISSIONS_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSIONS_ALARM = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to move on to
     * the storage permission step.
     */
    private static final int REQUEST_PERMISSIONS_SYSTEM_SETTINGS = 50;

    /**
     * Storage key given to the playlist built in onCreate and to the one built in
     * startPlaylistExpansion, so both paths produce playlists with the same key.
     */
    private static final String PLAYLIST_ID = "Audio318630/playlist_799857_702461_318630";

    /**
     * Shared by all instances; isParentReachable delegates to it with the "material" tag.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /*
     * Track info dialog support
     */
    static final int TRACK_INFO_DIALOG = 2;

    /**
     * Reused by showToast, so quick mode toggles change the text of one toast instead of creating
     * a new one each time.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Tints for the control bar. applyToolbarColors overwrites both from the theme or the toolbar
     * swatch, and the shuffle and repeat indicators use them to mark a mode as on or off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Last text passed to setTitleText. It is saved across recreation and compared with the
     * no_track string to decide whether the title is blanked when playback stops.
     */
    private String statusText;

    /**
     * Root of the track info dialog, inflated in onCreateDialog, filled in onPrepareDialog and
     * read in onSaveInstanceState for its scroll offset.
     */
    private View trackInfoView;

    /**
     * Contents of the track info dialog and its scroll offset, held in fields so
     * onSaveInstanceState can carry them across recreation and onPrepareDialog can refill the
     * rebuilt dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched and the task fetching it. A non-null pendingTrackInfoItem
     * is saved, and a recreated screen then reloads the playlist with a zero max age.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;

    /**
     * Url compared in hasNewHtml; a live item whose url equals it skips the download and shows
     * empty stream info.
     */
    volatile String lastBadHtml;

    /**
     * Gates for the sound and share entries; onCreateItemContextMenu checks them before adding an
     * entry and onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;

    /**
     * When set, onCreateOptionsMenu pins the share item to the toolbar with its icon; otherwise
     * the item is removed from the menu.
     */
    private boolean showShareAction = true;

    /**
     * True when the playlist comes from the playlist manager instead of fixed resources; onRestart
     * reloads or re-expands and onStop saves only in that case.
     */
    private boolean playlistExpandable;

    /**
     * Background pass that brings cache records in line with playback; onStop cancels it and drops
     * the reference.
     */
    private PlaylistCacheUpdater cacheUpdater;

    /**
     * Flipped by the blinker runnable on each run, so the current-time label alternates between
     * visible and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart checks both so it never binds twice, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Request to start track 0 once both playlist and service are ready; onServiceConnected or
     * refreshAdapter consumes it, and onCreate clears it so it never survives recreation.
     */
    private boolean expandPending;

    /**
     * Created with the activity on the main thread, so runnables posted from fetch callbacks touch
     * dialogs and views on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Set when the framework asks to retain this instance across a configuration change, and
     * cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Each run flips the current-time label between visible and invisible, so the position blinks
     * while playback is paused; stopBlinking halts it and leaves the label visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Does nothing until setCurrentTimeText has looked the label up.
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

    protected RecyclerView recyclerView;
    /**
     * Besides laying out rows, the layout manager supplies the first fully visible row to
     * savePlaylistPosition and scrolls back to it in refreshAdapter.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Set in onCreateOptionsMenu only when needRefreshAction is true; showRefreshAction swaps its
     * action view for the refresh_progress layout and hideRefreshAction clears it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a showRefreshAction call that came before the menu existed, so onCreateOptionsMenu
     * can replay it; it is also saved across recreation.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is meant to be up; its OK and cancel handlers clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Display rotation read in onCreate; it stays -1 when no default display is available.
     */
    private int displayRotation = -1;

    /**
     * The list bound to the adapter. When it matches the service's playlist it is replaced by the
     * service's instance, so the screen and service then share one object and one cursor.
     */
    private Playlist playlist;
    private AudioService audioService;

    private CacheServiceHandle cacheLoader;
    private AudioCacheService audioCacheService;
    /**
     * Views looked up lazily by the setters and updateSeekBar; onStop nulls seekBar and titleView
     * so they are found again after the screen returns.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means no request is pending. pendingTrackIndex holds the list position of the chosen item.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Reposts itself one second later while the service reports playing, so the bar and time label
     * follow playback; once playback stops, the chain ends by itself. updateSeekBar starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none, so the label falls back to
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Repeat every second
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Receives the service once the bindService call from onStart or playTrackAt connects.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName classname, IBinder service) {
            // The binder carries a reference to the service object itself, which the activity then
            // calls directly instead of only sending Intents.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            serviceBound = true;

            // Now that the service is reachable, the bar can be enabled and filled.
            updateSeekBar();

            // A service already paused when this screen binds starts the time label blinking,
            // matching what the Paused broadcast would do.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getCurrentPlaylist();
                    // A service with no playlist, or an empty one, takes this screen's playlist.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        // Service is just starting up, so give it our playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setResume(false);
                    } else {
                        // Service has a matching playlist, so use that instead of ours.
                        if (playlist.isSameAs(servicePlaylist)) {
                            // Adopting the service's instance shares its cursor and state; the
                            // adapter is pointed at it so rows show the service's position.
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setResume(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    // A play request made before the service was bound is served here, from the
                    // first track.
                    if (expandPending) {
                        playTrackAt(0);
                        expandPending = false;
                    }
                }
            }

            // Indicators are drawn from the stored preferences, not from the service's modes.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects it is told to queue loading of CACHELIST_FILENAME; on
     * disconnect both the bound flag and the loader handle are dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName classname, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.queueLoad(CACHELIST_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio318630_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds the control bar, wires buttons and list, restores saved state, then either creates
     * the playlist at once or leaves it to the playlist manager, and finally applies volume
     * stream, ads and colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio318630_activity_title);

        boolean showingTrackInfoWantsUpdate;

        // Replace control stub with control bar
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated root keep the id from its own layout instead of taking
            // one from the stub.
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is looked up only if not already cached, and every click goes to onClick,
        // which switches on the view id.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            shuffleBtn.setOnClickListener(this);
        }
        ImageButton repeatBtn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            repeatBtn.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        // A null adapter is fine here; refreshAdapter creates it once a playlist exists.
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once and reused when share text falls back to the app's title.
        if (appTitleResId == -1) {
            appTitleResId = AppStrings.getAppNameResId(this);
        }

        if (savedInstanceState != null) {
            // Activity is restarting after being terminated - e.g. during rotation
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A dialog on screen or a fetch in flight means the restored screen needs fresh data,
            // which below forces a playlist reload with a zero max age.
            showingTrackInfoWantsUpdate = pendingTrackInfoItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Puts back the title the bar showed before recreation.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }

            // Both flags are read by onCreateOptionsMenu, which runs after this restore.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        } else {
            // Very first time activity is starting
            showingTrackInfoWantsUpdate = false;
        }

        expandPending = false;

        // While the manager is already loading, no second load is started; its broadcast will
        // still deliver the playlist to PlaylistManagerReceiver.
        if (!Audio318630_PlaylistManager.isLoading(this)) {
            // Load playlist from storage
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio318630_track_types, R.array.Audio318630_track_files);
            if (playlistExpandable) {
                // Initialize playlist later (after reading it from storage)
                needRefreshAction = true;
                // Max age handed to the manager: 86400000 ms, one day, in the normal case, and 0
                // when track info was showing or being fetched. Example: a restart with
                // showingTrackInfo true passes 0, forcing a fresh load.
                startPlaylistLoad(!showingTrackInfo && !showingTrackInfoWantsUpdate ? 86400000L : 0L);
            } else {
                // Fixed playlist - create playlist now
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.storageKey = PLAYLIST_ID;
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio318630_track_files, R.array.Audio318630_track_titles, R.array.Audio318630_track_descriptions, R.array.Audio318630_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Shuffle and repeat start from the stored preferences rather than the resources.
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // On a first start during an ongoing load the expandable flag is recomputed; after
            // recreation the restored value is kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio318630_track_types, R.array.Audio318630_track_files);
            }

            // An expansion already running shows the refresh progress straight away.
            if (Audio318630_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }

        // -1 makes applyToolbarColors take the colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Coming back from stopped, an expandable playlist is refreshed: EXPANDED status re-expands,
     * SAVED reloads with a one-day max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio318630_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                startPlaylistExpansion();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player preference can change elsewhere, so it is re-read each time the screen
        // becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

        // Prevents a second bind while one is pending or already established.
        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;
            // BIND_AUTO_CREATE starts the service if it isn't running; the START action and player
            // type travel with the bind Intent.
            Intent i = new Intent("com.tordenor.garrysandhusong.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.tordenor.garrysandhusong.extra.PLAYER_TYPE", 0);
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered here and unregistered in onStop, so service and manager
        // broadcasts are handled only while the screen is visible.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.tordenor.garrysandhusong.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.tordenor.garrysandhusong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.tordenor.garrysandhusong.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.tordenor.garrysandhusong.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.tordenor.garrysandhusong.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.tordenor.garrysandhusong.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.tordenor.garrysandhusong.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.tordenor.garrysandhusong.Audio318630.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.tordenor.garrysandhusong.Audio318630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.tordenor.garrysandhusong.Audio318630.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.tordenor.garrysandhusong.Audio318630.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.tordenor.garrysandhusong.Audio318630.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // While audioService is null this just disables the bar.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Writes the expandable playlist back through the manager unless a save is already under
        // way.
        if (playlistExpandable) {
            if (!Audio318630_PlaylistManager.isSaving(this)) {
                savePlaylistToService();
            }
        }

        // Stops the cache sync pass so it no longer redraws this screen.
        if (cacheUpdater != null) {
            cacheUpdater.cancel(true);
            cacheUpdater = null;
        }

        // A bind still in flight, or one whose service went away, is released as well.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these forces updateSeekBar and setTitleText to look the views up again, and
        // makes the next seek bar update rewrite the title.
        titleView = null;
        seekBar = null;

        // Leaves no progress action view on the menu item while stopped.
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Scroll position, player state and current index are stored before the screen can be
        // killed.
        savePlaylistPosition();

        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the framework is keeping this instance across a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every key written here is read back in onCreate under the same name, so renaming one
        // needs both places changed.
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only from a dialog that is up; otherwise the key is left
        // out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels any running track info fetch and forgets its item; unbinding already happened in
        // onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch colour, so the control bar keeps its background, but the text colour
        // below is still applied.
        if (color != -1) {
            toolbarColor = color;

            //Apply control bar color
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        //Apply accent colors
        applyToolbarColors(textColor);
    }

    @Override
    public void onClick(View v) {
        if (v == null) return;

        int id = v.getId();
        // Play hands this screen's playlist to the service and starts it at the playlist's current
        // index, or at 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.tordenor.garrysandhusong.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.tordenor.garrysandhusong.extra.PLAYER_TYPE", 0);

                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service is playing this playlist the service steps back; otherwise only the
            // local cursor moves and rows are redrawn to show it.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Same split as prev: the service advances when it is playing this playlist, otherwise
            // the local playlist advances with reason MANUAL.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The toggle reads the stored mode, not the playlist's field, so it stays in step with
            // the indicator and menu.
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
            // naming each new mode.
            Playlist.RepeatMode repeatMode = loadRepeatMode();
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        // The item id is the list position set in onCreateItemContextMenu, and the group id names
        // the action.
        int position = item.getItemId();

        boolean result = true;

        // -1 is not a list row, so the item is passed to the base class.
        if (position != -1) {
            switch (item.getGroupId()) {
                case CONTEXT_RINGTONE:
                    if (ringtoneAllowed) {
                        // Setting a system sound needs write-settings first; once that is held,
                        // the storage step runs, and the sound is set once both are in place.
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_PERMISSIONS_RINGTONE, position);
                        } else {
                            requestSettingsPermission(REQUEST_PERMISSIONS_RINGTONE, position);
                        }
                    }
                    break;

                case CONTEXT_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_PERMISSIONS_NOTIFICATION, position);
                        } else {
                            requestSettingsPermission(REQUEST_PERMISSIONS_NOTIFICATION, position);
                        }
                    }
                    break;

                case CONTEXT_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_PERMISSIONS_ALARM, position);
                        } else {
                            requestSettingsPermission(REQUEST_PERMISSIONS_ALARM, position);
                        }
                    }
                    break;

                case CONTEXT_SHARE: {
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(position);
                            if (item1 != null) {
                                String text = buildNowPlayingText(item1);

                                if (text.length() == 0) {
                                    // Empty text falls back to a generic listening message
                                    // carrying the app's title.
                                    text = getString(R.string.listening_to, AppStrings.getTitle(this, appTitleResId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                }
                break;

                case CONTEXT_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            item1.streamInfo.isLive();

                            // The item is parked for onPrepareDialog, which starts the fetch when
                            // the progress dialog is shown.
                            pendingTrackInfoItem = item1;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;

                case CONTEXT_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);

                        // Only cacheable items that are not live streams are downloaded; the cache
                        // service is called directly when set, else an Intent with AUTOPLAY true
                        // does the same.
                        if (item1 != null && item1.isCacheable() && !item1.streamInfo.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item1.url, false, true);
                            } else {
                                intent = new Intent("com.tordenor.garrysandhusong.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.tordenor.garrysandhusong.extra.FROM_URI", item1.url);
                                intent.putExtra("com.tordenor.garrysandhusong.extra.AUTOPLAY", true);

                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;

                case CONTEXT_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);

                        // Same checks as download-and-play, but AUTOPLAY is false so the file is
                        // only fetched.
                        if (item1 != null && item1.isCacheable() && !item1.streamInfo.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item1.url, false, false);
                            } else {
                                intent = new Intent("com.tordenor.garrysandhusong.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.tordenor.garrysandhusong.extra.FROM_URI", item1.url);
                                intent.putExtra("com.tordenor.garrysandhusong.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }
                }
                break;

                case CONTEXT_CANCEL_DOWNLOAD: {
                    // Cancelling needs the cache service itself; there is no Intent fallback.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item1 = playlist.getItem(position);

                        if (item1 != null) {
                            audioCacheService.cancelDownload(item1.url);
                        }
                    }
                }
                break;

                case CONTEXT_PLAY:
                    // Play and resume both go through playTrackAt at the chosen row.
                    playTrackAt(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case CONTEXT_RESUME:
                    playTrackAt(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case CONTEXT_PAUSE:
                    if (audioService != null) {
                        // Pause acts only on the row the service is currently playing from this
                        // same playlist; any other row is ignored.
                        if ((playlist != null) && playlist.isSameAs(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setResume(false);

                            Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(i);
                        }
                    }
                    break;

                case CONTEXT_STOP:
                    if (audioService != null) {
                        if ((playlist != null) && playlist.isSameAs(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setResume(false);

                            Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(i);
                        }
                    }
                    break;

                case CONTEXT_RESTART: {
                    if (audioService != null && playlist != null) {
                        boolean changed;

                        // For the current track the service seeks to 0 and the cached progress is
                        // reset; for other rows only the cached progress is reset, which needs the
                        // cache service.
                        if (playlist.isSameAs(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setResume(false);

                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUrlAt(position), 0);
                            }

                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrlAt(position), 0);

                            changed = true;
                        } else {
                            changed = false;
                        }

                        // Rows are redrawn so they show the reset progress.
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

                case CONTEXT_DELETE_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);

                        // Deletion uses the cache service when set, otherwise a DELETE Intent to
                        // AudioCacheService with the item's url.
                        if (item1 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(item1.url);
                            } else {
                                intent = new Intent("com.tordenor.garrysandhusong.AudioCache.action.DELETE", null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.tordenor.garrysandhusong.extra.FROM_URI", item1.url);

                                startService(intent);
                            }
                        }
                    }
                }
                break;

                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Whether the app may modify system settings (always true before API 23).
     */
    private boolean canWriteSettings() {
        boolean hasPermission;

        // Settings.System.canWrite exists only from API 23, and earlier versions grant the
        // permission at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        } else {
            hasPermission = true;
        }

        return hasPermission;
    }

    /**
     * Parks the request, then asks the user to confirm before opening the system write-settings
     * screen; the answer comes back in onActivityResult under REQUEST_PERMISSIONS_SYSTEM_SETTINGS.
     */
    private void requestSettingsPermission(final int permCode, final int listPosition) {
        // Do not dismiss state (needed after permission is granted)
        pendingPermissionType = permCode;
        pendingTrackIndex = listPosition;

        String message = getString(R.string.write_settings_permission_request);

        android.content.DialogInterface.OnClickListener yesNoButtonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the settings screen on this app's own entry.
                        intent.setData(Uri.parse("package:com.tordenor.garrysandhusong"));
                        startActivityForResult(intent, REQUEST_PERMISSIONS_SYSTEM_SETTINGS);
                        // Will return once permissions have been selected.
                        break;

                    // Declining, or any button other than OK, abandons the parked request.
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(message, yesNoButtonListener, cancelListener);
    }

    /**
     * Final step of the chain. With storage write already granted it sets the sound at once and
     * clears the parked request; otherwise it asks, showing a rationale dialog first when the
     * platform says one is due.
     */
    private void requestStoragePermission(final int permCode, final int listPosition) {
        // Do not dismiss state (needed after permission is granted)
        pendingPermissionType = permCode;
        pendingTrackIndex = listPosition;

        String permissionToCheck = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permitted = ContextCompat.checkSelfPermission(this, permissionToCheck);
        if (permitted != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionToCheck)) {
                String message = getString(R.string.file_save_permission_request);

                android.content.DialogInterface.OnClickListener yesNoButtonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionType equals permCode set above, so
                                // onRequestPermissionsResult receives the same code.
                                ActivityCompat.requestPermissions(Audio318630.this,
                                        new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                        pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(message, yesNoButtonListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permCode);
                // Will return once permissions have been selected.
            }
        } else {
            // Example: permCode REQUEST_PERMISSIONS_ALARM with position 4 sets row 4 as the alarm
            // sound.
            switch (permCode) {
                case REQUEST_PERMISSIONS_RINGTONE:
                    setSoundFromItem(listPosition, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_PERMISSIONS_NOTIFICATION:
                    setSoundFromItem(listPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_PERMISSIONS_ALARM:
                    setSoundFromItem(listPosition, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Uses pendingTrackIndex parked before the request, so that index must still be set when the
     * result arrives; on denial nothing is set. The parked pair is cleared afterwards for every
     * code, including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSIONS_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case REQUEST_PERMISSIONS_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case REQUEST_PERMISSIONS_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from write-settings: with permission now present and a request parked, the
        // storage step runs next; without it the request is dropped.
        if (requestCode == REQUEST_PERMISSIONS_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                // System Settings permission was granted
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingPermissionType, pendingTrackIndex);
                }

            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks in turn that external storage is mounted, a playlist exists, the index is valid, the
     * item isn't a live stream, and, for ringtones, that the device has telephony; any failure
     * shows a toast naming the sound type or problem. Otherwise SetRingtoneService gets the item,
     * the playlist folder and the type.
     */
    private void setSoundFromItem(int listIndex, int soundType) {
        boolean mounted;

        String extStorageState = Environment.getExternalStorageState();
        mounted = Environment.MEDIA_MOUNTED.equals(extStorageState);
        if (mounted) {
            if (playlist != null) {
                AudioItem item = null;

                // An invalid index, such as -1 left by a cleared request, ends in the
                // could-not-get-item toast.
                if (playlist.isValidIndex(listIndex)) {
                    item = playlist.getItem(listIndex);
                }
                if (item != null) {
                    if (item.streamInfo.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if ((!hasTelephony()) && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.tordenor.garrysandhusong.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.tordenor.garrysandhusong.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.tordenor.garrysandhusong.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves the playlist cursor, then, if the adapter has an item at that row and the service is
     * known, hands over the playlist and sends a play Intent for that index. The same Intent is
     * used to bind when the service isn't bound yet; otherwise the seek bar is refreshed straight
     * away.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, which may hold the service's shared playlist.
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setResume(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.tordenor.garrysandhusong.extra.TRACK_INDEX", position);
                startService(intent);

                // Forces updateSeekBar to rewrite the title for the new track.
                titleView = null;

                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts and the brackets when all
     * three are empty, appends the url for remote items, and wraps the result in the listening_to
     * string. Example: title Song, album Live and no artist or year gives "Song (Live)". An item
     * without a title falls back to its url, and a null item gives the template around an empty
     * string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String titleAndUrl = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                titleAndUrl = item.title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                if (hasArtist || hasAlbum || hasYear) {
                    // Title (artist, album, year)
                    titleAndUrl += " (";

                    if (hasArtist) {
                        titleAndUrl += artist;
                        if (hasAlbum) {
                            titleAndUrl += ", " + album;
                        }
                        if (hasYear) {
                            titleAndUrl += ", " + year;
                        }
                    } else if (hasAlbum) {
                        titleAndUrl += album;
                        if (hasYear) {
                            titleAndUrl += ", " + year;
                        }
                    } else if (hasYear) {
                        titleAndUrl += year;
                    }

                    titleAndUrl += ")";
                }

                if (item.isRemote()) {
                    if (titleAndUrl.length() > 0) {
                        titleAndUrl += " ";
                    }
                    titleAndUrl += item.url;
                }
            } else if ((item.url != null) && (item.url.length() > 0)) {
                titleAndUrl = item.url;
            }
        }

        return getString(R.string.listening_to, titleAndUrl);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.tordenor.garrysandhusong.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.tordenor.garrysandhusong.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Audio service receiver
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are acted on only while the service is playing this very playlist, so
            // playback of a different playlist leaves these controls alone.
            if (isPlayingPlaylist()) {
                if ("com.tordenor.garrysandhusong.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.tordenor.garrysandhusong.extra.STATE");
                    intent.getIntExtra("com.tordenor.garrysandhusong.extra.PLAYER_TYPE", 0);

                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        // Preparing shows the new title, shows the pause button and resets the bar
                        // and time label to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTitleText(audioService.getTitle());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // Paused swaps to the play button and starts the time label blinking.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;

                        // Stopped finds the bar again since onStop may have cleared it, zeroes it,
                        // and blanks the title unless it already shows the no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                            break;

                        default:
                            break;
                    }

                    // Every state change redraws the rows so each shows its new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.tordenor.garrysandhusong.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position broadcasts move the bar only once it has been looked up.
                    if (seekBar != null) {
                        int currentSeekPosition = intent.getIntExtra("com.tordenor.garrysandhusong.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(currentSeekPosition);
                        setCurrentTimeText(TimeFormat.format(currentSeekPosition));
                    }
                } else if ("com.tordenor.garrysandhusong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.tordenor.garrysandhusong.extra.NOW_PLAYING_TEXT");

                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        // Clear the title while stopped unless the default text is shown
                        if (audioService != null
                                && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        // Missing or empty text shows the no_track string.
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setTitleText(nowPlayingText);

                } else if ("com.tordenor.garrysandhusong.broadcast.TRACK_CHANGED".equals(action)) {
                    // Ignore this
                } else if ("com.tordenor.garrysandhusong.broadcast.ERROR".equals(action)) {
                    // Only a present error message replaces the title.
                    String errorMessage = intent.getStringExtra("com.tordenor.garrysandhusong.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTitleText(errorMessage);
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.tordenor.garrysandhusong.Audio318630.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap: true when the service has no playlist or holds one
                // matching the current one. It also implies audioService is non-null, which the
                // handover below relies on.
                boolean isSame = (audioService != null) && ((audioService.getCurrentPlaylist() == null) || (audioService.getCurrentPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // Playlist file has been loaded
                Playlist newPlaylist = Audio318630_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Modes from preferences override whatever the loaded file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's cursor and state onto the new playlist before the
                    // adapter shows it.
                    syncWithServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // The merged playlist is written back through the manager.
                    savePlaylistToService();

                    if (isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            // A service paused on this playlist starts the time label blinking
                            // again on the new list.
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }

            } else if ("com.tordenor.garrysandhusong.Audio318630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist file could not be loaded; generate it now
                startPlaylistExpansion();
            } else if ("com.tordenor.garrysandhusong.Audio318630.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same check as for a load, made before the expanded playlist replaces the current
                // one.
                boolean isSame = (audioService != null) && ((audioService.getCurrentPlaylist() == null) || (audioService.getCurrentPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // Playlist file has been generated
                Playlist newPlaylist = Audio318630_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Expansion is finished, so the progress action is removed even when no playlist
                // came back.
                hideRefreshAction();
            } else if ("com.tordenor.garrysandhusong.Audio318630.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Playlist file has been saved
            } else if ("com.tordenor.garrysandhusong.Audio318630.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error clears the progress action; other error statuses leave
                // the menu as it is.
                String playlistStatus = intent.getStringExtra("com.tordenor.garrysandhusong.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    PlaylistStatus playlistStatusEnum = PlaylistStatus.valueOf(playlistStatus);

                    switch (playlistStatusEnum) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Transfers the current position and state of the service's playlist to the given playlist
     * and hands it to the service.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getCurrentPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service already holds this screen's own playlist object, no cursor is
                // copied; only the state and handover below run.
                if (!servicePlaylist.isSameObject(playlist)) {
                    // A service playlist with different content stops here: the new playlist is
                    // neither updated nor handed over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it points at the item the service
                    // calls current; otherwise that item is looked up in the new list, first as an
                    // item and then by url. Example: service index 3 while its current item sits
                    // at row 5 of the new list gives 5.
                    if (servicePlaylistIndex == -1 || (!AudioItem.isSameItem(servicePlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem()))) {
                        AudioItem activeItem = audioService.getCurrentItem();
                        if (activeItem != null) {
                            servicePlaylistIndex = newPlaylist.indexOf(activeItem);
                            if (servicePlaylistIndex == -1) {
                                // Fall back to the URL
                                servicePlaylistIndex = newPlaylist.indexOf(activeItem.url);
                            }
                        } else {
                            servicePlaylistIndex = -1;
                        }
                    }
                    // A lookup that found nothing (-1) leaves the new playlist's cursor unchanged.
                    if (newPlaylist.isValidIndex(servicePlaylistIndex)) {
                        newPlaylist.setCurrentIndex(servicePlaylistIndex);
                    }
                }

                newPlaylist.state = audioService.getPlaybackState();
            }
            // Also reached when the service has no playlist, which then simply receives the new
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * True only when the cache service is set, the url is non-empty and the cached target file
     * exists on disk.
     */
    private boolean isCachedFileSaved(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getTargetPath(url)).exists();
    }

    /**
     * Background pass over the playlist that brings each cache record in line: it clears saved
     * flags for files that shouldn't or don't exist, auto-downloads queued items, and sets
     * PLAYING, STREAMING, PAUSED or STOPPED from the service. It returns whether anything changed
     * so onPostExecute redraws only then. The activity field must be set before execute.
     */
    final class PlaylistCacheUpdater extends AsyncTask {
        Audio318630 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean needsUpdate;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Ensure that all items have up-to-date cache status
                boolean keepLocalEnabled = CachePreferences.isKeepFiles();
                boolean autoDownload = CachePreferences.isAutoDownload();

                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getCurrentPlaylist());
                    // When another playlist is playing, AudioItem.empty() stands as the current
                    // item so no row matches it.
                    AudioItem currentItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int urlCount = activity.playlist.size();
                    needsUpdate = false;
                    // isCancelled is checked on every step so a cancel from onStop ends the loop
                    // early.
                    for (int i = 0; i < urlCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioUrl = audioItem.url;
                            boolean isCurrentTrack = audioItem.matches(currentItem);

                            if (activity.audioCacheService.contains(audioUrl)) {
                                CacheItem item = activity.audioCacheService.getItem(audioUrl);
                                // Example: keep-files off and an item marked saved gives saved
                                // false even if the file still exists; keep-files on keeps the
                                // flag only while the file is present.
                                if (item.saved && !(keepLocalEnabled && activity.isCachedFileSaved(audioUrl))) {
                                    // File is not saved as it should be
                                    activity.audioCacheService.setSaved(audioUrl, false);
                                    needsUpdate = true;
                                }

                                CacheItem.CacheState status = item.status;

                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    // Auto-download queued items
                                    if (audioItem.isCacheable() && !audioItem.streamInfo.isLive()) {
                                        activity.audioCacheService.download(audioItem.url, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isPlayingPlaylist || !isCurrentTrack)) {
                                    // Fix cache item that got out of sync
                                    activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.STOPPED);
                                    needsUpdate = true;
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; any other state leaves its record alone.
                            if (isPlayingPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.STREAMING);
                                        needsUpdate = true;
                                    } else {
                                        activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.PLAYING);
                                        needsUpdate = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.PAUSED);
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the saved flags are checked.
                    int urlCount = activity.playlist.size();
                    needsUpdate = false;
                    for (int i = 0; i < urlCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioUrl = audioItem.url;

                            if (activity.audioCacheService.contains(audioUrl)
                                    && activity.audioCacheService.getItem(audioUrl).saved
                                    && !(keepLocalEnabled && activity.isCachedFileSaved(audioUrl))) {
                                // File is not saved as it should be
                                activity.audioCacheService.setSaved(audioUrl, false);
                                needsUpdate = true;
                            }
                        }
                    }
                }
            } else {
                needsUpdate = false;
            }

            return needsUpdate;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground; nothing is redrawn after cancellation
            // or when no record changed.
            boolean needsUpdate = (Boolean) result;
            if (!isCancelled() && needsUpdate && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playing counts only for this playlist, so a service busy with another list shows the
        // play button here.
        isPlaying = isPlaying && isPlayingPlaylist();

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void stopBlinking() {
        // Halts the blinking and leaves the label visible, so it isn't stuck hidden mid-blink.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With -1 the active colour comes from the toolbar theme and stays as it was if no theme
     * resolves; any other value is used directly. The inactive colour comes from extractColorOr
     * with the active colour as its fallback, and tints only the shuffle and repeat indicators.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.extractColor(ThemeUtils.loadStyle(this, toolbarTheme));
            }
        } else {
            activeColor = color;
        }

        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.extractColorOr(ThemeUtils.loadStyle(this, toolbarTheme), activeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }

        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(activeColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView durationText = (TextView) findViewById(R.id.time_total);
        if (durationText != null) {
            durationText.setTextColor(activeColor);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; back presses
     * and outside taps reach cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener yesNoButtonListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, yesNoButtonListener)
                .setNegativeButton(android.R.string.cancel, yesNoButtonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * SHUFFLE keeps the current drawable and uses the active tint; every other mode resets to the
     * shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon, ALL_TRACKS uses the plain repeat icon with the
     * active tint, and OFF or any other value uses the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));

                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Looks the bar up on every call. It is enabled only while the service plays this playlist:
     * the max becomes the track duration, position and time labels are filled (0:00 for -1),
     * progressUpdater starts if playing, and user drags are routed to seekTo. Otherwise the bar is
     * disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (titleView == null) {
                        setTitleText(audioService.getTitle());
                    }

                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Set position update for progress bar
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                        // Only user drags seek; setProgress calls from code arrive with fromUser
                        // false and don't loop back into the service.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Called last so the buttons match the state the bar was just filled from.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Applies the mode to service and playlist, redraws the indicator and stores the mode name
     * under REPEAT_MODE, which loadRepeatMode reads. A null or empty toastText, as the options
     * menu passes, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode playlistMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(playlistMode);
        }
        if (playlist != null) {
            playlist.repeatMode = playlistMode;
        }

        updateRepeatIndicator(playlistMode);
        SharedPreferences pref = getSharedPreferences("com.tordenor.garrysandhusong.AudioActivity", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", playlistMode.name());
                edit.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Switching on reshuffles the local playlist; the service's playlist takes the mode as well
     * and is reshuffled too, unless it has the same content. The mode name is stored under
     * PLAYLIST_MODE for loadShuffleMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode playlistMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getCurrentPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle unless it has the same content as our playlist
                if (playlist == null || !servicePlaylist.sameContent(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(playlistMode);
        SharedPreferences pref = getSharedPreferences("com.tordenor.garrysandhusong.AudioActivity", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", playlistMode.name());
                edit.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) plus the playlist's state
     * and current index in this activity's private preferences; refreshAdapter scrolls back to
     * listIndex. Nothing is stored without a layout manager.
     */
    private void savePlaylistPosition() {
        int savedIndex = 0;
        if (layoutManager != null) {
            savedIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (savedIndex == -1) {
                savedIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", savedIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // Compares playlists by isSameAs, whatever the playback state, so a paused or stopped
        // service still counts.
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getCurrentPlaylist());
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String name;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return name;
    }

    private boolean hasTelephony() {
        // Telephony is assumed when the manager is unavailable; only PHONE_TYPE_NONE counts as no
        // telephony.
        boolean telephonySupported = true;

        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                telephonySupported = false;
            }
        }

        return telephonySupported;
    }

    private static String getEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to load PLAYLIST_FILENAME, treating copies older than expireMillis
     * as too old; PlaylistManagerReceiver handles PLAYLIST_LOADED and expands instead on
     * PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long expireMillis) {
        Intent intent = new Intent("com.tordenor.garrysandhusong.Audio318630.PlaylistManager.action.LOAD", null, this, Audio318630_PlaylistManager.class);
        intent.putExtra("com.tordenor.garrysandhusong.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.tordenor.garrysandhusong.PlaylistManager.extra.MAX_AGE_MILLISECS", expireMillis);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and later just swaps in the new playlist, scrolls to the
     * stored listIndex, and serves a pending auto-play when the service is idle, or paused on a
     * different playlist.
     */
    private void refreshAdapter() {
        // Create adapter
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio318630);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int savedIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(savedIndex);
                }
            }

            if (expandPending) {
                // Try to start playing after service gets initialized
                if (playlist != null && audioService != null) {
                    boolean isSame = playlist.isSameAs(audioService.getCurrentPlaylist());
                    if (audioService.isIdle() || (audioService.isPaused() && !isSame)) {
                        playTrackAt(0);
                    }
                    // The pending request is consumed here even when it didn't start playback.
                    expandPending = false;
                }
            }
        }
    }

    private void setTitleText(String text) {
        // Recorded even when the label isn't found, so the text still survives recreation.
        statusText = text;

        if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void showRefreshAction() {
        // Without the menu item yet, the request is parked in startProgressWhenReady for
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Seeds the manager with a playlist carrying only key, modes and class name, then sends the
     * resource array ids and file name so it can fill and save it; PLAYLIST_EXPANDED brings the
     * result back. The progress action shows meanwhile.
     */
    private void startPlaylistExpansion() {
        Intent intent = new Intent("com.tordenor.garrysandhusong.Audio318630.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio318630_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = PLAYLIST_ID;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.className = getClass().getName();

        Audio318630_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.tordenor.garrysandhusong.PlaylistManager.extra.FILES_RES_ID", R.array.Audio318630_track_files);
        intent.putExtra("com.tordenor.garrysandhusong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio318630_track_titles);
        intent.putExtra("com.tordenor.garrysandhusong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio318630_track_descriptions);
        intent.putExtra("com.tordenor.garrysandhusong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio318630_track_types);

        intent.putExtra("com.tordenor.garrysandhusong.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.tordenor.garrysandhusong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Publishes the current playlist in the manager's static slot first, then asks the manager to
     * write it to PLAYLIST_FILENAME.
     */
    private void savePlaylistToService() {
        Intent intent = new Intent("com.tordenor.garrysandhusong.Audio318630.PlaylistManager.action.SAVE", null, this, Audio318630_PlaylistManager.class);
        intent.putExtra("com.tordenor.garrysandhusong.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio318630_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences pref = getSharedPreferences("com.tordenor.garrysandhusong.AudioActivity", Context.MODE_PRIVATE);
        if (pref != null) {
            // Falls back to OFF when nothing is stored; a stored name must match a RepeatMode
            // constant.
            repeatMode = Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            // Backup value
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                // Just use default value
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences pref = getSharedPreferences("com.tordenor.garrysandhusong.AudioActivity", Context.MODE_PRIVATE);
        if (pref != null) {
            // Falls back to SEQUENTIAL when nothing is stored; a stored name must match a
            // ShuffleMode constant.
            shuffleMode = Playlist.ShuffleMode.valueOf(pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            // Backup value
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                // Just use default value
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Pins the share item to the toolbar with its icon, or removes it when sharing isn't
        // shown.
        if (showShareAction) {
            // Show specific action item for share
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and a progress request parked
        // earlier is replayed now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the submenu entries matching the stored modes are checked.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = loadShuffleMode();

                int shuffleItemResId;

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleItemResId = R.id.shuffle_mode_off;
                } else {
                    shuffleItemResId = R.id.shuffle_mode_on;
                }

                MenuItem subItem = shuffleMenu.findItem(shuffleItemResId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = loadRepeatMode();

                int repeatItemResId;

                switch (mode) {
                    case OFF:
                        repeatItemResId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatItemResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemResId = R.id.repeat_mode_all;
                        break;

                    default:
                        repeatItemResId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem subItem = repeatMenu.findItem(repeatItemResId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        Intent intent;

        int id = item.getItemId();

        if (id == R.id.refresh) {
            // Scroll position is saved first so refreshAdapter can restore it after the expansion.
            savePlaylistPosition();

            // Refresh playlist
            startPlaylistExpansion();

            getEventName();
            getActivityTitleForAnalytics();

            result = true;
        } else if (id == R.id.goto_current_track) {
            // This only shows a toast saying there is no current track.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

            result = true;
        } else if (id == R.id.share) {
            String titleAndUrl = "";

            // Share text prefers the service's track: its title unless it is no_track, plus the
            // url for remote items. Otherwise the playlist's current item, else a generic message
            // with the app title.
            if (audioService != null && audioService.hasTrack()) {
                String itemTitle = audioService.getTitle();

                if (itemTitle != null && itemTitle.length() > 0 && !itemTitle.equals(getString(R.string.no_track))) {
                    titleAndUrl = getString(R.string.listening_to, itemTitle);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (titleAndUrl.length() > 0) {
                        titleAndUrl += " ";
                    }
                    titleAndUrl += currentItem.url;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem currentItem = playlist.getCurrentItem();
                titleAndUrl = buildNowPlayingText(currentItem);
            }

            String text = titleAndUrl;

            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppStrings.getTitle(this, appTitleResId));
            }

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);

            result = true;
        }

        return result || super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG:
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reset flag so we can close dialog
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Reset flag so we can close dialog
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling stops the fetch, forgets the item and removes the dialog so a fresh
                // one is built next time.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackInfoItem = null;

                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on each showDialog. For TRACK_INFO_DIALOG it fills the fields, hiding heading,
        // divider and text for each empty one; for GETTING_TRACK_INFO_DIALOG it starts the fetch.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            // An empty title still shows a placeholder rather than being hidden
                            // like the other fields.
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistView != null) artistView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumView != null) albumView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearView != null) yearView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the restored text has been laid
                                // out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Restore where the user was reading
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionView != null) descriptionView.setVisibility(View.GONE);
                    }
                }
                break;

            case GETTING_TRACK_INFO_DIALOG:
                final AudioItem audioItem = pendingTrackInfoItem;

                if (audioItem != null) {
                    // Live streams fetch their page with DownloadHandler, unless the url matches
                    // lastBadHtml, in which case empty stream info is shown at once.
                    if (audioItem.streamInfo.isLive()) {
                        if (hasNewHtml(audioItem.url)) {
                            // Download new shoutcast info now (so we get updated listener count)
                            pendingTrackInfoItem = audioItem;
                            DownloadHandler.DownloadListener showInfoCallback = new Audio318630LiveInfoListener(this, audioItem);

                            DownloadHandler downloadTask = new DownloadHandler(showInfoCallback);
                            trackInfoTask = downloadTask;

                            downloadTask.execute(new String[]{audioItem.url});
                        } else {
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }

                    } else {
                        pendingTrackInfoItem = audioItem;
                        TrackInfoListener callback = new Audio318630TrackMetadataListener(this, audioItem);
                        // Assets are opened under the playlist folder; for example folder "tracks"
                        // and url "a.mp3" open "tracks/a.mp3", and with no folder the url is
                        // opened as is.
                        if (audioItem.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String url = audioItem.url;
                                // A screen recreated while its playlist still loads has none yet.
                                String assetFolder = playlist != null ? playlist.folder : null;
                                String path = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + url : url;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Audio318630ShowItemInfo(this, audioItem));
                                }
                            }
                        } else {
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{audioItem.url});
                        }
                    }

                } else {
                    // With no pending item, an error is shown through the handler.
                    if (handler != null) {
                        handler.post(new Audio318630ShowTrackInfoError(this));
                    }
                }

                break;
        }
    }

    private boolean hasNewHtml(String id) {
        // False for null and for the url recorded in lastBadHtml.
        return id != null && !id.equals(lastBadHtml);
    }

    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        // Compared by reference with the ShoutcastInfo.empty() instance. With real info the stream
        // title follows the item title after a blank line, and the stats block lists status,
        // current, peak and max listeners and bitrate, one per line.
        if (info != null && info != ShoutcastInfo.empty()) {
            final String sep = System.getProperty("line.separator");
            if (info.getStreamTitle().length() > 0) {
                trackInfoTitle = item.title + sep + sep + info.getStreamTitle();
            } else {
                trackInfoTitle = item.title;
            }

            String status = info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            String currentListeners = getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners));
            String peakListeners = getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners));
            String maxListeners = getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners));
            String bitrate = getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));

            trackInfoShoutcast = status + sep + currentListeners + sep + peakListeners + sep + maxListeners + sep + bitrate;
        } else {
            trackInfoTitle = item.title;

            trackInfoShoutcast = "";
        }

        // Artist, album and year are set empty on every path, so onPrepareDialog hides those rows.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state at once, then on the handler's thread replaces the progress dialog
     * with the info dialog, scrolled back to the top.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    setTrackInfo(item, info);

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG); // Should cause update

                    hasNewHtml(item.url);
                }
            });
        }
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Entries carry the row as item id; track info appears only for a non-null item, and the
        // ringtone entry only on devices with telephony.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(CONTEXT_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed) {
                if (hasTelephony()) {
                    menu.add(CONTEXT_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationAllowed) {
                menu.add(CONTEXT_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(CONTEXT_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemSelected(int position) {
        // Negative positions are ignored; any other starts playback at that row.
        if (position >= 0) {
            playTrackAt(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

}
