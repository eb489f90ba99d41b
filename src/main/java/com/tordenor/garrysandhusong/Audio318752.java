/*
 * Drives an audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView, and
 * forwards play, pause, stop, seek and track selection to a bound AudioService through start
 * intents. Non-expandable lists are built directly from resource arrays. Expandable lists go
 * through a playlist manager service that loads, expands and saves them and reports back by
 * broadcasts handled in PlaylistManagerReceiver. Player state comes back through
 * AudioServiceReceiver broadcasts and a one-second progress runnable, which update the seek bar,
 * time labels, title and play/pause buttons. Shuffle and repeat choices persist in shared
 * preferences and are pushed to both the local playlist and the service's playlist, while
 * context-menu actions set sounds after settings and storage permission checks, share tracks,
 * fetch track info into dialogs 2 and 3, and drive the audio cache.
 */
package com.tordenor.garrysandhusong;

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
 * Serves as the click listener for the control buttons and as the playlist adapter's selection and
 * context-menu callback, so both row taps and button taps come back into this activity.
 */
public class Audio318752 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemSelectionListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shared helper created once in the static initializer; isParentReachable asks it whether the
     * parent screen can be reached for "material".
     */
    private static AndromoActivity.ActivityHelper sParentChecker;
    private static boolean sEnabled;
    /**
     * These flags gate the ringtone, notification, alarm and share entries and the share action.
     * The constructor turns them all on, and onCreateTrackMenu, onContextItemSelected and
     * onCreateOptionsMenu read them.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionEnabled;
    private AudioCacheService cacheService;
    private CacheCheckTask cacheCheckTask;
    /**
     * URL that hasNewHtml compares against. A live item whose url equals this value gets empty
     * track info instead of a remote fetch. It is saved to and restored from the instance bundle
     * under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Visibility applied on the next blinker tick. It flips after every tick, so the current-time
     * label alternates between shown and hidden while playback is paused.
     */
    private boolean blinkVisible;
    /**
     * Main-thread handler created with the activity. showTrackInfo and onPrepareDialog post their
     * dialog changes through it, so those changes run after the current callback has finished
     * instead of inside it.
     */
    private final Handler handler;
    /**
     * Display rotation read at the end of onCreate; it stays -1 until then.
     */
    private int lastRotation;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation is requested before the refresh menu item exists.
     * onCreateOptionsMenu replays the request once the item is found, and the flag is carried
     * across recreation in the instance bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the playlist can be expanded. It decides whether onCreateOptionsMenu keeps or
     * removes the refresh menu item.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * serviceBound holds from onServiceConnected until unbind or disconnect. serviceBinding marks
     * a bind request already issued, so onStart does not call bindService again while the first
     * request is still pending.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private boolean cacheBound;
    /**
     * When true, the first point at which both the playlist and the service are available starts
     * track 0. The flag is cleared as soon as it has been acted on.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    /**
     * True while the track-info dialog (id 2) is open. Its close and cancel listeners clear it,
     * and it is saved with the instance so the dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. It can be replaced by the manager's loaded or expanded playlist,
     * or by the service's own instance when both describe the same list, so that the adapter and
     * the service then share one object.
     */
    private Playlist playlist;
    private CacheServiceHandle cacheSyncTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not resolved yet; onCreate fills it from AppStrings.getAppNameResId. Share text
     * passes it to AppStrings.getTitle when no track text is available.
     */
    int appTitleResId;
    /**
     * Sound request waiting on a permission: 1 is ringtone, 2 notification, 3 alarm and -1 none.
     * pendingTrackIndex holds the playlist row, or -1. Both survive the round trip to system
     * settings or the permission prompt and are reset to -1 once the request ends, whether
     * granted, refused or cancelled.
     */
    private int pendingPermissionType;
    private int pendingTrackIndex;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType;
    /**
     * One toast reused by showToast, so quick repeated messages replace the shown text instead of
     * queuing separate toasts.
     */
    private Toast toast;
    private AudioService audioService;
    /**
     * Tints for the controls. Both start at a fixed value from the constructor until
     * applyColorTheme replaces them from the toolbar theme or from the swatch color passed to
     * onToolbarSwatchReady.
     */
    private int activeColor;
    private int inactiveColor;
    private int toolbarColor;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Last text written to the title view. It is saved with the instance and compared with the
     * no_track string when playback stops or the now-playing text changes.
     */
    private String statusText;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    /**
     * Drives the blinking current-time label; it is started on pause and stopped on play, prepare
     * and stop.
     */
    private BlinkController blinker;
    /**
     * Self-rescheduling runnable that keeps the seek bar and current-time label in step with the
     * service while it plays.
     */
    private Runnable progressUpdater;
    protected RecyclerView recyclerView;
    private View trackInfoView;
    /**
     * Contents of the track-info dialog (id 2). showTrackInfo fills them and onPrepareDialog reads
     * them, and all of them are saved and restored with the instance so the dialog can be rebuilt
     * after recreation. trackInfoScrollY keeps the dialog's scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is showing. Fetch listeners compare
     * the item they were made for against this field by identity and drop the result when it no
     * longer matches.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running fetch task. It is cancelled when dialog 3 is cancelled or the activity is destroyed,
     * and cleared when a result arrives.
     */
    TrackInfoTask trackInfoTask;

    static {
        // Runs once per class load, so every instance shares the same parent checker.
        Audio318752.sParentChecker = new AndromoActivity.ActivityHelper();
        Audio318752.sEnabled = true;
    }

    /**
     * Sets the defaults used before onCreate: every menu flag on, indexes and the default color at
     * -1, the stream player type, and the service connections, blink runnable and progress
     * runnable that later lifecycle methods reuse.
     */
    public Audio318752() {
        super();
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.shareActionEnabled = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.lastRotation = -1;
        this.appTitleResId = -1;
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.playerConnection = new ServiceConnection() {
            // Called when the AudioService bind completes. It records the service, refreshes the
            // seek bar, reconciles the service's playlist with this screen's playlist, and redraws
            // the mode indicators.
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // Takes the service instance from the binder's reference field; the cast requires
                // the bound service to return a ServiceBinder.
                Audio318752.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                Audio318752.this.serviceBound = true;
                Audio318752.this.updateSeekBar();
                // A service that is already paused starts the blinking time label. This way a
                // screen reopened during a pause shows the same cue that a live Paused broadcast
                // would.
                if (Audio318752.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio318752.this.blinker != null) {
                    Audio318752.this.blinker.start();
                }
                if (Audio318752.this.playlist != null && Audio318752.this.audioService != null) {
                    final Playlist playlist = Audio318752.this.audioService.getCurrentPlaylist();
                    // A service holding no tracks, or an empty list, is given this screen's
                    // playlist at index 0 without autoplay, so the play button works right away.
                    if (playlist == null || playlist.size() == 0) {
                        Audio318752.this.audioService.setPlaylist(Audio318752.this.playlist);
                        Audio318752.this.audioService.startIndex = 0;
                        Audio318752.this.audioService.setResume(false);
                    } else if (Audio318752.this.playlist.isSameAs(playlist)) {
                        Audio318752.this.playlist = playlist;
                        Audio318752.this.audioService.startIndex = 0;
                        Audio318752.this.audioService.setResume(false);
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio318752.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playlist);
                        }
                    }
                    // A deferred start waiting for the service is honoured here by playing track
                    // 0, then the request is cleared.
                    if (Audio318752.this.refreshPending) {
                        Audio318752.this.playTrackAt(0);
                        Audio318752.this.refreshPending = false;
                    }
                }
                // Redraws the shuffle and repeat icons from the current modes once the service is
                // connected.
                Audio318752.this.updateShuffleIndicator(Audio318752.this.getShuffleMode());
                Audio318752.this.updateRepeatIndicator(Audio318752.this.getRepeatMode());
            }

            // Only clears the bound flag; the last audioService reference stays set until
            // onDestroy.
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio318752.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            // When the cache service connects, it is asked to queue a load of
            // "Audio318752_cache.dat". On disconnect, the bound flag and the cache sync handle are
            // cleared.
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Audio318752.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                Audio318752.this.cacheBound = true;
                Audio318752.this.cacheService.queueLoad("Audio318752_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio318752.this.cacheBound = false;
                Audio318752.this.cacheSyncTask = null;
            }
        };
        // Each tick sets the label to the pending visibility and then flips it. Ticks alternate
        // shown, hidden, shown, and so on, for as long as the blinker runs.
        this.blinker = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                if (Audio318752.this.currentTimeView != null) {
                    if (Audio318752.this.blinkVisible) {
                        Audio318752.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Audio318752.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Audio318752.this.blinkVisible = !Audio318752.this.blinkVisible;
                }
            }
        });
        // Reads the position from the service and writes it to the seek bar and the current-time
        // label. It re-posts itself on the seek bar every 1000 ms only while the service reports
        // playing, so the loop ends on its own after a pause or stop. It returns at once when the
        // seek bar or service is gone, for example after onStop clears seekBar.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio318752.this.audioService == null || Audio318752.this.seekBar == null) {
                    return;
                }
                final int position = Audio318752.this.audioService.getPosition();
                // -1 means the service has no position; the label then shows "0:00".
                if (position != -1) {
                    Audio318752.this.seekBar.setProgress(position);
                    Audio318752.this.setCurrentTimeText(TimeFormat.format(position));
                } else {
                    Audio318752.this.seekBar.setProgress(position);
                    Audio318752.this.setCurrentTimeText("0:00");
                }
                if (Audio318752.this.audioService.isPlaying()) {
                    Audio318752.this.seekBar.postDelayed(Audio318752.this.progressUpdater, 1000L);
                }
            }
        };
    }

    /**
     * Builds the "listening to" share text for one item. A title is followed by whichever of
     * artist, album and year are non-empty, in brackets and comma-separated. For remote items the
     * url is appended after a space. Example: title "Song", artist "A", no album, year "1999",
     * remote url U gives "Song (A, 1999) U", which is then placed into the listening_to string.
     */
    private String describeTrack(final AudioItem audioItem) {
        String s = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                s = audioItem.title;
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // The bracket is added only when at least one detail exists, so a bare title stays
                // without brackets.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = s + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details = details + year;
                    }
                    s = details + ")";
                }
                // The url is appended only for remote items, separated by a space when text
                // precedes it.
                if (audioItem.isRemote()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += audioItem.url;
                }
            }
            else {
                // With no title, the url alone stands in for the description; with neither title
                // nor url, an empty text goes into the listening_to string.
                final String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    s = audioItem.url;
                }
            }
        }
        // The result is always the listening_to resource formatted with s, so callers get the
        // wrapped form, never the raw description.
        return this.getString(R.string.listening_to, s);
    }

    /**
     * First step of setting a ringtone, notification or alarm sound, after the write-settings
     * check has passed. It records the request, then either prompts for external-storage write
     * permission or, when that permission is already granted, performs the request at once.
     */
    private void startSetSoundWithPermission(final int pendingPermissionType, final int pendingTrackIndex) {
        this.pendingPermissionType = pendingPermissionType;
        this.pendingTrackIndex = pendingTrackIndex;
        // checkSelfPermission returns 0 (PERMISSION_GRANTED) when held; any other value means the
        // storage permission still has to be requested.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // If the system says a rationale should be shown, the user first sees an explanation
            // and the system prompt opens only after the positive choice.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        // -1 is DialogInterface.BUTTON_POSITIVE and -2 BUTTON_NEGATIVE. Only the
                        // positive choice goes on to the system request, with the stored kind (1,
                        // 2 or 3) as the request code. Every other result drops the pending
                        // request.
                        switch (n) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio318752.this.pendingPermissionType = -1;
                                Audio318752.this.pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio318752.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio318752.this.pendingPermissionType);
                                break;
                            }
                            default: {
                                Audio318752.this.pendingPermissionType = -1;
                                Audio318752.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio318752.this.pendingPermissionType = -1;
                        Audio318752.this.pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // The request code doubles as the sound kind, so onRequestPermissionsResult can
                // tell ringtone, notification and alarm requests apart without further state.
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionType);
            }
        }
        else {
            // Permission already held: the kind is translated into the sound-type code that
            // setSoundForItem and getSoundTypeName use. 1 and 2 stay as they are, and alarm (3)
            // becomes 4.
            switch (pendingPermissionType) {
                case 1: {
                    this.setSoundForItem(pendingTrackIndex, 1);
                    break;
                }
                case 2: {
                    this.setSoundForItem(pendingTrackIndex, 2);
                    break;
                }
                case 3: {
                    this.setSoundForItem(pendingTrackIndex, 4);
                    break;
                }
            }
            // The request has been handled synchronously, so the pending state is cleared straight
            // away.
            this.pendingPermissionType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved "Audio318752_playlist.json", passing n
     * as the maximum age in milliseconds. The outcome arrives later as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void loadPlaylistCached(final long n) {
        final Intent intent = new Intent("com.tordenor.garrysandhusong.Audio318752.PlaylistManager.action.LOAD", null, this, Audio318752_PlaylistManager.class);
        intent.putExtra("com.tordenor.garrysandhusong.PlaylistManager.extra.FILENAME", "Audio318752_playlist.json");
        intent.putExtra("com.tordenor.garrysandhusong.PlaylistManager.extra.MAX_AGE_MILLISECS", n);
        this.startService(intent);
    }

    /**
     * Final step of a track-info fetch. It ends the fetch state, then on the main thread replaces
     * progress dialog 3 with info dialog 2 filled from the item and the fetched info.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo trackInfo) {
        // Clearing the task and pending item first means a later cancel of dialog 3 or a late
        // listener call no longer treats this fetch as running.
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            // Posted so that removing and showing dialogs happens on the handler's thread after
            // the current callback, not inside the task's callback.
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio318752.this.removeDialog(3);
                    // No info, or the empty instance that onPrepareDialog passes for a repeated
                    // live URL (matched by reference), shows only the item's title and leaves the
                    // stream section empty, which hides it.
                    if (trackInfo == null || trackInfo == ShoutcastInfo.empty()) {
                        Audio318752.this.trackInfoTitle = audioItem.title;
                        Audio318752.this.trackInfoShoutcast = "";
                    }
                    else {
                        final String lineSeparator = System.getProperty("line.separator");
                        // A non-empty stream name is placed under the title after two line
                        // separators. For example, title "Radio" and name "Morning" give "Radio",
                        // a blank line, then "Morning".
                        if (trackInfo.getStreamTitle().length() > 0) {
                            Audio318752.this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackInfo.getStreamTitle();
                        }
                        else {
                            Audio318752.this.trackInfoTitle = audioItem.title;
                        }
                        // The stream block has five lines: online or offline status, current and
                        // unique listeners, peak listeners, maximum listeners, and bitrate. Each
                        // comes from a formatted string resource.
                        Audio318752.this.trackInfoShoutcast = (trackInfo.online != 0 ? Audio318752.this.getString(R.string.metadata_status_online) : Audio318752.this.getString(R.string.metadata_status_offline)) + lineSeparator + Audio318752.this.getString(R.string.metadata_current_listeners, new Object[] { trackInfo.currentListeners, trackInfo.uniqueListeners }) + lineSeparator + Audio318752.this.getString(R.string.metadata_peak_listeners, new Object[] { trackInfo.peakListeners }) + lineSeparator + Audio318752.this.getString(R.string.metadata_max_listeners, new Object[] { trackInfo.maxListeners }) + lineSeparator + Audio318752.this.getString(R.string.metadata_bitrate, new Object[] { trackInfo.bitrate });
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for this dialog.
                    Audio318752.this.trackInfoArtist = "";
                    Audio318752.this.trackInfoAlbum = "";
                    Audio318752.this.trackInfoYear = "";
                    Audio318752.this.trackInfoDescription = audioItem.description;
                    // A fresh dialog starts scrolled to the top, and showingTrackInfo makes
                    // onPrepareDialog fill the view.
                    Audio318752.this.trackInfoScrollY = 0;
                    Audio318752.this.showingTrackInfo = true;
                    Audio318752.this.showDialog(2);
                    Audio318752.this.hasNewHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, redraws the
     * icon, stores the mode under "PLAYLIST_MODE", and shows s as a toast when it is non-empty.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String s) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            // Switching to SHUFFLE reorders the local list at once; switching to SEQUENTIAL only
            // changes the mode field.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getCurrentPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The service's list is shuffled separately only when no local list exists or it holds
            // different tracks. This avoids shuffling a second time a list with the same tracks
            // that was just shuffled above.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.sameContent(this.playlist))) {
                playlist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        // The stored mode is what getShuffleMode reads first, so it takes effect on the next
        // screen as well.
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.tordenor.garrysandhusong.AudioActivity", 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        // Menu selections pass null to change the mode silently; the shuffle button passes a
        // message.
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * Tints the shuffle button: the active color for SHUFFLE, and the inactive color with the
     * plain shuffle icon for SEQUENTIAL or any other value.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                // SHUFFLE keeps whatever drawable is already set and only changes its tint.
                case SHUFFLE: {
                    imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the repeat icon and tint: OFF uses the plain icon in the inactive color, ONE_TRACK the
     * repeat-one icon in the active color, and ALL_TRACKS the plain icon in the active color.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The following SRC_IN call replaces this filter, so the icon ends up tinted
                    // with activeColor.
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a repeat mode to the service and to the local playlist, redraws the icon, stores the
     * mode under "REPEAT_MODE", and toasts s when it is non-empty.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.tordenor.garrysandhusong.AudioActivity", 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * Shows a confirmation carrying message s. The callers' click listeners branch on the button
     * value (-1 confirms), and their cancel listeners reset the pending request.
     */
    private void showConfirmDialog(final String s, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when isPlaying is true and the
     * service plays this screen's playlist. For example, isPlaying true while another list plays
     * still shows play. Button views are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        final boolean showPause = isPlaying && this.isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when s is non-null and differs from lastBadHtml. A null url therefore never counts as
     * new, and onPrepareDialog then shows empty info instead of fetching.
     */
    private boolean hasNewHtml(final String s) {
        return s != null && !s.equals(this.lastBadHtml);
    }

    /**
     * Ignores null or empty text. It creates the shared toast on first use and then only swaps its
     * text before showing it again.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Records the pending sound request and asks the user to allow system-settings writes. The
     * positive choice opens the system screen, and onActivityResult resumes the request when that
     * screen returns.
     */
    private void startWriteSettingsPermission(final int pendingPermissionType, final int pendingTrackIndex) {
        this.pendingPermissionType = pendingPermissionType;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int n) {
                switch (n) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio318752.this.pendingPermissionType = -1;
                        Audio318752.this.pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Opens the system "modify system settings" page for this package with
                        // request code 50, which onActivityResult checks for.
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.tordenor.garrysandhusong"));
                        Audio318752.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio318752.this.pendingPermissionType = -1;
                        Audio318752.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio318752.this.pendingPermissionType = -1;
                Audio318752.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Looks up the total-time view once and caches it; does nothing when the layout has no such
     * view.
     */
    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Chooses the control colors and applies them. A color of -1 takes the active color from the
     * toolbar theme attribute, while any other value is used as given. The inactive color starts
     * equal to the active one and is then derived from the toolbar theme together with the active
     * color. Buttons and labels get the active tint, and the shuffle and repeat indicators get the
     * inactive tint.
     */
    private void applyColorTheme(int color) {
        // When the theme attribute resolves to 0, activeColor keeps its previous value.
        if (color == -1) {
            final int themeAttr = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                this.activeColor = ThemeUtils.extractColor(ThemeUtils.loadStyle(this, themeAttr));
            }
        }
        else {
            this.activeColor = color;
        }
        // inactiveColor falls back to activeColor when the toolbar theme attribute is 0.
        this.inactiveColor = this.activeColor;
        final int themeAttr2 = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (themeAttr2 != 0) {
            this.inactiveColor = ThemeUtils.extractColorOr(ThemeUtils.loadStyle(this, themeAttr2), this.activeColor);
        }
        final ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView) this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        final TextView textView2 = (TextView) this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.activeColor);
        }
        final ImageView imageView3 = (ImageView) this.findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView4 = (ImageView) this.findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView5 = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView6 = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView3 = (TextView) this.findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.activeColor);
        }
    }

    /**
     * Hands a playlist item to SetRingtoneService as sound type n2 (1 ringtone, 2 notification, 4
     * alarm), after checking that external storage is mounted, a playlist exists, the index is
     * valid, and the item is not a live stream. Each failed check shows a long toast instead.
     */
    private void setSoundForItem(final int n, final int n2) {
        // In any storage state other than MEDIA_MOUNTED, the attempt stops
        // with a message naming the sound type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                final AudioItem audioItem;
                // An out-of-range index is treated like a missing item and reported with
                // error_could_not_get_selected_item.
                if (this.playlist.isValidIndex(n)) {
                    audioItem = this.playlist.getItem(n);
                }
                else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    // Live streams cannot become a sound file, so they are refused with the
                    // sound-type name in the message.
                    if (audioItem.streamInfo.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getSoundTypeName(n2) }), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasPhoneService() && n2 == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The service receives the item, the playlist folder and the type code as
                        // extras, and reports back through the broadcasts SetRingtoneReceiver
                        // listens for.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.tordenor.garrysandhusong.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.tordenor.garrysandhusong.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.tordenor.garrysandhusong.SetRingtoneService.RINGTONE_TYPE", n2);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getSoundTypeName(n2) }), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the current-time view once and caches it; the blinker and the receivers use the
     * same cached view.
     */
    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Starts playback of row currentIndex. It moves the local playlist's index, reads the item
     * from the adapter, hands the playlist to the service, and sends the play action with
     * TRACK_INDEX. Nothing is sent when either the adapter item or the service is missing.
     */
    private void playTrackAt(final int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        AudioItem audioItem = null;
        // recyclerView is set in onCreate; this method relies on that having run.
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (playlistAdapter != null) {
            audioItem = playlistAdapter.getItem(currentIndex);
        }
        if (audioItem != null && this.audioService != null) {
            // The service always receives this screen's playlist before the play intent, so the
            // index in the intent refers to this list.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setResume(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.tordenor.garrysandhusong.extra.TRACK_INDEX", currentIndex);
            this.startService(intent);
            // Dropping the cached title view makes updateSeekBar set the title again from the
            // service, because it refreshes the title only while this field is null.
            this.trackTitleView = null;
            // If the service is not bound yet, binding uses the same play intent; once bound, the
            // seek bar is refreshed right away.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.updateSeekBar();
            }
        }
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a sound-type code to its display name: 1 ringtone, 2 notification sound, 4 alarm sound.
     * Any other code throws IllegalArgumentException, so callers must pass an already translated
     * type (for example 4, not the alarm kind 3).
     */
    private String getSoundTypeName(final int soundType) {
        switch (soundType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
        }
    }

    /**
     * Stores the text in statusText, so it is saved with the instance even when the view is
     * missing, then shows it in the lazily cached title view.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from its resource arrays. A
     * PlaylistExpander carrying the playlist key, the current modes and this class's name is built
     * and published as the manager's current playlist, then the EXPAND action is sent with the
     * resource ids and the file name. The manager answers with PLAYLIST_EXPANDED or an ERROR
     * status.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.tordenor.garrysandhusong.Audio318752.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio318752_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Audio318752/playlist_799857_702461_318752";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.className = this.getClass().getName();
        // The manager reads the current playlist from this static slot, so it must be set before
        // startService below.
        Audio318752_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.tordenor.garrysandhusong.PlaylistManager.extra.FILES_RES_ID", R.array.Audio318752_track_files);
        intent.putExtra("com.tordenor.garrysandhusong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio318752_track_titles);
        intent.putExtra("com.tordenor.garrysandhusong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio318752_track_descriptions);
        intent.putExtra("com.tordenor.garrysandhusong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio318752_track_types);
        intent.putExtra("com.tordenor.garrysandhusong.PlaylistManager.extra.FILENAME", "Audio318752_playlist.json");
        // The expanded list is saved to "Audio318752_playlist.json" by the manager itself, which
        // is why the EXPANDED handler does not call savePlaylist.
        intent.putExtra("com.tordenor.garrysandhusong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        this.startRefreshAnimation();
    }

    /**
     * Shows the current playlist. The first call creates the adapter, with this activity as click,
     * selection and menu listener; later calls only swap the playlist. The scroll position saved
     * as "listIndex" is then restored, and any deferred start is handled.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio318752));
            }
            else {
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            // "listIndex" is written by saveListPosition in onPause and before a refresh, so the
            // list returns to the row the user last saw fully.
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.refreshPending && this.playlist != null && this.audioService != null) {
                final boolean sameAs = this.playlist.isSameAs(this.audioService.getCurrentPlaylist());
                // A pending start plays track 0 only when the service is stopped, or paused on a
                // different list. A service paused on this same list keeps its position.
                if (this.audioService.isIdle() || (this.audioService.isPaused() && !sameAs)) {
                    this.playTrackAt(0);
                }
                this.refreshPending = false;
            }
        }
    }

    /**
     * Returns the repeat mode stored under "REPEAT_MODE", defaulting to OFF. The stored text must
     * be a RepeatMode constant name because valueOf parses it. The playlist, then the service,
     * then OFF supply the mode when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.tordenor.garrysandhusong.AudioActivity", 0);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Returns the shuffle mode stored under "PLAYLIST_MODE", defaulting to SEQUENTIAL. The same
     * fallback chain through playlist, service and SEQUENTIAL applies when no preferences object
     * is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.tordenor.garrysandhusong.AudioActivity", 0);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row as "listIndex", together with the playlist's playback
     * state name and current index, in this activity's own preferences.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int n;
            // -1 (RecyclerView.NO_POSITION) when no row is fully visible, for example in an empty
            // list; it is stored as 0.
            if ((n = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == RecyclerView.NO_POSITION) {
                n = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", n);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.state.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when a service is connected, a playlist exists, and the service's playlist is the
     * same list. Most controls use this to decide between commanding the service and acting on the
     * local list.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getCurrentPlaylist());
    }

    /**
     * Below API 23, writing system settings needs no runtime grant, so the check passes at once;
     * from 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * True when there is no TelephonyManager or its phone type is not 0 (PHONE_TYPE_NONE). Only a
     * device reporting no phone radio is treated as phone-less.
     */
    private boolean hasPhoneService() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts the refresh animation when the refresh menu item exists; otherwise it records the
     * request so onCreateOptionsMenu can start it once the item is created.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.startProgressWhenReady = false;
        }
        else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Stops the animation if the item exists and always cancels any deferred start.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Re-finds the seek bar and makes it reflect the service. It is enabled only when the service
     * plays this playlist. With a prepared player it gets the duration as maximum, the current
     * position, both time labels and, while playing, the progress runnable. The method also
     * installs the drag listener and syncs the play/pause buttons.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                // An unprepared player has no duration yet, so only the progress is reset to 0 and
                // the labels keep their text.
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is refreshed only when no cached title view exists. playTrackAt
                    // and onStop clear that cache so a new track's title appears.
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getTitle());
                    }
                    final int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormat.format(duration));
                    }
                    else {
                        this.setTotalTimeText("0:00");
                    }
                    // Each call while playing posts one more progress update 1000 ms later, and
                    // the runnable keeps going until playback stops.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // Seeks the service only for user drags (fromUser) and only when it is playing
                // this playlist. The time label follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int n, final boolean b) {
                        if (b && Audio318752.this.audioService != null) {
                            if (Audio318752.this.isPlayingPlaylist()) {
                                Audio318752.this.audioService.seekTo(n);
                            }
                            Audio318752.this.setCurrentTimeText(TimeFormat.format(n));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                // Button state follows the service's real playing flag each time the seek bar is
                // refreshed.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                // When the service plays another list or none, the bar is disabled so drags cannot
                // seek someone else's track.
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Saves the current playlist to "Audio318752_playlist.json" through the manager service. The
     * playlist is published to the manager's static slot first because the SAVE action carries
     * only the file name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.tordenor.garrysandhusong.Audio318752.PlaylistManager.action.SAVE", null, this, Audio318752_PlaylistManager.class);
        intent.putExtra("com.tordenor.garrysandhusong.PlaylistManager.extra.FILENAME", "Audio318752_playlist.json");
        Audio318752_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    // Hands a freshly loaded playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. If the service has no playlist yet,
        // the new one is handed over without any index mapping.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getCurrentPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service holds this activity's own playlist object, no remapping is
                // needed. Otherwise the new list must be the same list as the service's, or the
                // method returns and leaves the service untouched.
                if (!servicePlaylist.isSameObject(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service list's index is trusted only if the item at that index is the
                    // track the service is actually playing. If not, the position is found in the
                    // new list, first by item and then by the item's url, and is -1 when nothing
                    // matches or nothing is playing.
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index outside the new list, including -1, leaves the new list's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state so the rows show the right
                // playing or paused marker.
                newPlaylist.state = this.audioService.getPlaybackState();
            }
            // The service always ends up with the new list, and its start index is reset to 0.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Plays the tapped row. Negative positions, such as -1 for a row no longer bound, are ignored.
     */
    @Override
    public final void onItemSelected(final int n) {
        if (n >= 0) {
            this.playTrackAt(n);
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for row n. Every entry uses the row index as its item id and the
     * action as its group id (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info), which
     * onContextItemSelected decodes. Invalid rows get no menu entries.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int n) {
        if (this.playlist != null && this.playlist.isValidIndex(n)) {
            final AudioItem audioItem = this.playlist.getItem(n);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, n, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with a phone radio, matching the check
            // in setSoundForItem.
            if (this.ringtoneMenuEnabled && this.hasPhoneService()) {
                contextMenu.add(1, n, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, n, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio318752_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Audio318752.sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Resumes a sound request after the write-settings screen (request 50) returns. If the
     * permission is now held and a request is pending, it continues with the storage permission
     * step; otherwise the pending request is dropped. Other request codes go straight to super.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // Both pending values must be set, since a recreated activity starts with -1 for
                // both and has nothing to resume.
                if (this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
                    this.startSetSoundWithPermission(this.pendingPermissionType, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingPermissionType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes control-button taps. Play, pause and stop become service intents. Prev and next use
     * the service when it plays this list, and otherwise move the local list's index. Shuffle
     * toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
     * back to OFF, each with a toast.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                // Without a connected service, the play tap does nothing.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Play resumes from the playlist's current index, or from index 0 when there
                    // is no playlist.
                    if (this.playlist != null) {
                        intent.putExtra("com.tordenor.garrysandhusong.extra.TRACK_INDEX", this.playlist.getCurrentIndex());
                    }
                    else {
                        intent.putExtra("com.tordenor.garrysandhusong.extra.TRACK_INDEX", 0);
                    }
                    intent.putExtra("com.tordenor.garrysandhusong.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service is not playing this list, prev only moves the local selection
                // and redraws the rows, without starting playback.
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the tap always lands on one of
                // the two modes.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, for example a tap while on
                // ONE_TRACK selects ALL_TRACKS.
                switch (this.getRepeatMode()) {
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Handles the row menu. The group id picks the action and the item id is the row index. An
     * item id of -1, or an unknown group, goes to super; every known group is reported as handled
     * even when its preconditions fail and it does nothing.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        boolean b = true;
        final int itemId = menuItem.getItemId();
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                default: {
                    return super.onContextItemSelected(menuItem);
                }
                // Sound groups 1–3 first need the write-settings permission. If it is already
                // held, the request goes to the storage-permission step; otherwise the user is
                // first sent to the settings screen.
                case 1: {
                    if (this.ringtoneMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.startSetSoundWithPermission(1, itemId);
                            break;
                        }
                        this.startWriteSettingsPermission(1, itemId);
                        break;
                    }
                    break;
                }
                case 2: {
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.startSetSoundWithPermission(2, itemId);
                            break;
                        }
                        this.startWriteSettingsPermission(2, itemId);
                        break;
                    }
                    break;
                }
                case 3: {
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.startSetSoundWithPermission(3, itemId);
                            break;
                        }
                        this.startWriteSettingsPermission(3, itemId);
                        break;
                    }
                    break;
                }
                // Share builds a plain-text SEND intent from describeTrack. A missing playlist or
                // item shows an error toast and starts no intent.
                case 4: {
                    if (this.shareMenuEnabled) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            final AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                String s = this.describeTrack(audioItem);
                                // Empty text falls back to the listening_to string built around
                                // the app's fallback text.
                                if (s.length() == 0) {
                                    s = this.getString(R.string.listening_to, new Object[] { AppStrings.getTitle(this, this.appTitleResId) });
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", s);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                            break;
                        }
                        break;
                    }
                    break;
                }
                // Track info stores the item as pending and opens progress dialog 3.
                // onPrepareDialog for id 3 then starts the actual fetch.
                case 6: {
                    if (this.playlist != null) {
                        final AudioItem audioItem2 = this.playlist.getItem(itemId);
                        if (audioItem2 != null) {
                            audioItem2.streamInfo.isLive();
                            this.pendingTrackInfoItem = audioItem2;
                            this.showDialog(3);
                            break;
                        }
                        break;
                    }
                    break;
                }
                // Group 11 downloads a cacheable, non-live item with autoplay on. It goes through
                // the bound cache service when available, and otherwise through a DOWNLOAD intent
                // to AudioCacheService.
                case 11: {
                    if (this.playlist != null) {
                        final AudioItem audioItem3 = this.playlist.getItem(itemId);
                        if (audioItem3 != null && audioItem3.isCacheable() && !audioItem3.streamInfo.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem3.url, false, true);
                            }
                            else {
                                final Intent intent3 = new Intent("com.tordenor.garrysandhusong.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent3.putExtra("com.tordenor.garrysandhusong.extra.FROM_URI", audioItem3.url);
                                intent3.putExtra("com.tordenor.garrysandhusong.extra.AUTOPLAY", true);
                                this.startService(intent3);
                            }
                            getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                            break;
                        }
                        break;
                    }
                    break;
                }
                // Group 12 is the same download as group 11, but with autoplay off.
                case 12: {
                    if (this.playlist != null) {
                        final AudioItem audioItem4 = this.playlist.getItem(itemId);
                        if (audioItem4 != null && audioItem4.isCacheable() && !audioItem4.streamInfo.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem4.url, false, false);
                                break;
                            }
                            final Intent intent4 = new Intent("com.tordenor.garrysandhusong.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent4.putExtra("com.tordenor.garrysandhusong.extra.FROM_URI", audioItem4.url);
                            intent4.putExtra("com.tordenor.garrysandhusong.extra.AUTOPLAY", false);
                            this.startService(intent4);
                            break;
                        }
                        break;
                    }
                    break;
                }
                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13: {
                    if (this.playlist != null && this.cacheService != null) {
                        final AudioItem audioItem5 = this.playlist.getItem(itemId);
                        if (audioItem5 != null) {
                            this.cacheService.cancelDownload(audioItem5.url);
                            break;
                        }
                        break;
                    }
                    break;
                }
                // Groups 14 and 15 both start playback of the row, like a tap on it.
                case 14: {
                    this.playTrackAt(itemId);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    this.playTrackAt(itemId);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                // Pause applies only when the service plays this playlist and this row is the
                // playing one, so pausing from another row's menu does nothing.
                case 16: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getCurrentPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setResume(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        break;
                    }
                    break;
                }
                // Stop has the same condition as pause: the service plays this list and this row
                // is playing.
                case 17: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getCurrentPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setResume(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        break;
                    }
                    break;
                }
                // Rewind: for the playing row, the service seeks to 0 and the cached progress is
                // reset. For any other row, only the cached progress is reset, and only when the
                // cache service is bound. The rows are redrawn only when something was reset.
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean refresh = true;
                        if (this.playlist.isSameAs(this.audioService.getCurrentPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setResume(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUrlAt(itemId), 0);
                            }
                        }
                        else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUrlAt(itemId), 0);
                        }
                        else {
                            refresh = false;
                        }
                        if (refresh) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    break;
                }
                // Delete removes the cached file, through the bound service when available or a
                // DELETE intent otherwise.
                case 19: {
                    if (this.playlist != null) {
                        final AudioItem audioItem6 = this.playlist.getItem(itemId);
                        if (audioItem6 != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCached(audioItem6.url);
                                break;
                            }
                            final Intent intent5 = new Intent("com.tordenor.garrysandhusong.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent5.putExtra("com.tordenor.garrysandhusong.extra.FROM_URI", audioItem6.url);
                            this.startService(intent5);
                            break;
                        }
                        break;
                    }
                    break;
                }
            }
        }
        else {
            b = super.onContextItemSelected(menuItem);
        }
        return b;
    }

    /**
     * Sets up the screen. It inflates the music controls, wires buttons, and creates the list,
     * then restores saved dialog and refresh state. After that it obtains the playlist: loaded
     * from the manager when the list is expandable, built directly from resource arrays otherwise,
     * or left to a load already running in the manager. Finally it sets the volume stream, loads
     * ads, records rotation and applies colors.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio318752_activity_title);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id from its own layout. If inflation
            // returns nothing, the stub is hidden.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The buttons are fetched once here and cached, and updatePlayPauseButtons reuses the same
        // fields.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        final ImageButton imageButton2 = (ImageButton) this.findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        final ImageButton imageButton3 = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        final ImageButton imageButton4 = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        (this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler)).setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The app title resource is resolved only once per instance.
        if (this.appTitleResId == -1) {
            this.appTitleResId = AppStrings.getAppNameResId(this);
        }
        boolean restoringTrackInfo;
        // Restores track-info dialog contents, the pending fetch item, the title text, and the
        // refresh flags saved by onSaveInstanceState.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // restoringTrackInfo is true when a fetch was in progress or the info dialog was open,
            // and it changes the cache age used below.
            restoringTrackInfo = this.pendingTrackInfoItem != null || this.showingTrackInfo;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }
        // A deferred start is never carried over from a previous instance.
        this.refreshPending = false;
        // When the manager is idle, this instance starts the work itself; otherwise it waits for
        // the running load or expansion to broadcast its result.
        if (!Audio318752_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio318752_track_types, R.array.Audio318752_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A plain start allows a cached playlist up to 86,400,000 ms old (24 × 60 × 60 ×
                // 1000, one day). When a track-info dialog is being restored, 0 is passed instead.
                this.loadPlaylistCached(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the stored modes, and is shown immediately without the manager.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.storageKey = "Audio318752/playlist_799857_702461_318752";
                final Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio318752_track_files, R.array.Audio318752_track_titles, R.array.Audio318752_track_descriptions, R.array.Audio318752_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.className = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshPlaylistView();
            }
        }
        else {
            // On a fresh start during a running manager job, expandability is still computed so
            // the refresh menu item appears.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio318752_track_types, R.array.Audio318752_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // A running expansion shows the spinner; if the menu is not created yet, the request
            // is deferred.
            if (Audio318752_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // STREAM_MUSIC makes the hardware volume keys adjust media volume on this
        // screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // Starts with theme colors; onToolbarSwatchReady may later call applyColorTheme again with
        // a swatch color.
        this.applyColorTheme(-1);
    }

    /**
     * Creates the two dialogs the activity manages: id 2 shows track info in an inflated view, and
     * id 3 is an indeterminate progress dialog shown while info is fetched. Other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(final int n) {
        Object o = null;
        switch (n) {
            default: {
                o = super.onCreateDialog(n);
                break;
            }
            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its fields and scroll position. Any click or cancel
            // marks the dialog as no longer showing.
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                o = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        Audio318752.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio318752.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            // Cancelling the progress dialog cancels the running fetch, clears the pending item so
            // late results are ignored, and removes the dialog so it is rebuilt fresh next time.
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                o = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio318752.this.trackInfoTask != null) {
                            Audio318752.this.trackInfoTask.cancel(true);
                            Audio318752.this.trackInfoTask = null;
                            Audio318752.this.pendingTrackInfoItem = null;
                            Audio318752.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
        }
        return (Dialog) o;
    }

    /**
     * Inflates the options menu. It shows share as an always-visible action or removes it. It
     * keeps the refresh item only for expandable lists, and starts any refresh animation requested
     * before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item reference is kept so start and stop of the animation can act on it
        // later.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels any running info fetch and drops the service reference. Unbinding and unregistering
     * have already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
    }

    /**
     * Handles the options menu: stop, refresh (save the list position, then expand), share of the
     * now-playing track, the repeat and shuffle submenus, and go-to-current-track, which only
     * shows a toast. Items left with b false are also passed to super.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean b = false;
        switch (menuItem.getItemId()) {
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                b = true;
                break;
            }
            case R.id.refresh: {
                this.saveListPosition();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                b = true;
                break;
            }
            // Share text comes from the service when its player is prepared: its title in
            // listening_to form, unless the title is empty or equals no_track, with the url
            // appended for remote items. Otherwise it comes from the local playlist's current item
            // through describeTrack.
            case R.id.share: {
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String title = this.audioService.getTitle();
                    String s = shareText;
                    if (title != null) {
                        if (title.length() > 0) {
                            if (!title.equals(this.getString(R.string.no_track))) {
                                s = this.getString(R.string.listening_to, new Object[] { title });
                            }
                        }
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    shareText = s;
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (s.length() > 0) {
                                s += " ";
                            }
                            shareText = s + currentItem.url;
                        }
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.describeTrack(this.playlist.getCurrentItem());
                }
                // An empty text, for example when the service title was no_track and the item was
                // not remote, falls back to the listening_to string with the app's fallback text.
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, new Object[] { AppStrings.getTitle(this, this.appTitleResId) });
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                b = true;
                break;
            }
            // Repeat choices apply only when a playlist exists, and are silent (null message).
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    b = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    b = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    b = true;
                    break;
                }
                break;
            }
            // The shuffle choices leave b false, so super also sees these items after the mode
            // changes.
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                b = true;
                break;
            }
        }
        return b || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the visible row and playback state on every pause, so refreshPlaylistView can return
     * to that row.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * Fills a dialog each time it is shown. For id 2, every section (artist, album, year, stream,
     * description) shows its heading, line and text only when its value is non-empty. For id 3, it
     * starts the fetch that matches the pending item.
     */
    @Override
    protected void onPrepareDialog(final int n, final Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        if (n == 2) {
            // Fields are filled only while showingTrackInfo is set and the inflated view exists. A
            // dialog re-shown after being closed keeps its old contents.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        textView.setText(this.trackInfoTitle);
                    }
                    else {
                        textView.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                // Each section has three views: a heading, a divider line and a text. They are
                // shown or hidden together so no empty heading remains.
                final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
                final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView textView2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (viewById != null) {
                        viewById.setVisibility(View.VISIBLE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoArtist);
                        textView2.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById != null) {
                        viewById.setVisibility(View.GONE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }
                final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
                final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
                final TextView textView3 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.VISIBLE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.VISIBLE);
                    }
                    if (textView3 != null) {
                        textView3.setText(this.trackInfoAlbum);
                        textView3.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.GONE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.GONE);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(View.GONE);
                    }
                }
                final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
                final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
                final TextView textView4 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.VISIBLE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.VISIBLE);
                    }
                    if (textView4 != null) {
                        textView4.setText(this.trackInfoYear);
                        textView4.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.GONE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.GONE);
                    }
                    if (textView4 != null) {
                        textView4.setVisibility(View.GONE);
                    }
                }
                final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView textView5 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.VISIBLE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.VISIBLE);
                    }
                    if (textView5 != null) {
                        textView5.setText(this.trackInfoShoutcast);
                        textView5.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.GONE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.GONE);
                    }
                    if (textView5 != null) {
                        textView5.setVisibility(View.GONE);
                    }
                }
                final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
                final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
                final TextView textView6 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.VISIBLE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.VISIBLE);
                    }
                    if (textView6 != null) {
                        textView6.setText(this.trackInfoDescription);
                        textView6.setVisibility(View.VISIBLE);
                        // The scroll is restored in a post because the description's height is
                        // known only after layout; scrolling earlier would be clipped to the old
                        // content height.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio318752.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.GONE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.GONE);
                    }
                    if (textView6 != null) {
                        textView6.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (n == 3) {
            // The fetch is keyed on this item. Each listener captures it and drops its result once
            // pendingTrackInfoItem points elsewhere, for example after a cancel or a newer
            // request.
            final AudioItem pendingItem = this.pendingTrackInfoItem;
            if (pendingItem != null) {
                // A live item is fetched remotely only when its url differs from lastBadHtml; a
                // url equal to it gets the empty info at once.
                if (pendingItem.streamInfo.isLive()) {
                    if (this.hasNewHtml(pendingItem.url)) {
                        this.pendingTrackInfoItem = pendingItem;
                        final DownloadHandler.DownloadListener liveListener = new Audio318752LiveInfoListener(this, pendingItem);
                        final DownloadHandler remoteTask = new DownloadHandler(liveListener);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] { pendingItem.url });
                    }
                    else {
                        this.showTrackInfo(pendingItem, ShoutcastInfo.empty());
                    }
                }
                else {
                    this.pendingTrackInfoItem = pendingItem;
                    final TrackInfoListener trackInfoTaskListener = new Audio318752TrackMetadataListener(this, pendingItem);
                    // Asset items are read from the APK through AssetTrackInfoTask; other non-live
                    // items use RemoteTrackInfoTask with their url.
                    if (pendingItem.isAsset()) {
                        final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoTaskListener);
                        this.trackInfoTask = assetTask;
                        try {
                            final String url = pendingItem.url;
                            // A screen recreated while its playlist still loads has none yet.
                            final String folder = this.playlist != null ? this.playlist.folder : null;
                            String string;
                            // With folder "music" and url "a.mp3", the asset path is
                            // "music/a.mp3". An empty or null folder uses the url alone.
                            if (folder != null && !"".equals(folder)) {
                                string = folder + "/" + url;
                            }
                            else {
                                string = url;
                            }
                            assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(string) });
                        }
                        catch (IOException ex) {
                            // A missing asset ends the fetch. The dialog is removed in a post
                            // because this runs while the dialog is still being prepared.
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio318752ShowItemInfo(this, pendingItem));
                            }
                        }
                    }
                    else {
                        final RemoteTrackInfoTask htmlTask = new RemoteTrackInfoTask(trackInfoTaskListener);
                        this.trackInfoTask = htmlTask;
                        htmlTask.execute(new String[] { pendingItem.url });
                    }
                }
            }
            else if (this.handler != null) {
                // Dialog 3 prepared with no pending item, for example after recreation lost it, is
                // removed again in a post.
                this.handler.post(new Audio318752ShowTrackInfoError(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes before the menu is
     * shown. Any repeat value other than ALL_TRACKS or ONE_TRACK checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem menuItem = null;
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItem = subMenu.findItem(R.id.shuffle_mode_off);
                }
                else {
                    menuItem = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        final MenuItem item2 = menu.findItem(R.id.repeat_mode);
        if (item2 != null) {
            final SubMenu subMenu2 = item2.getSubMenu();
            if (subMenu2 != null) {
                int n = 0;
                switch (this.getRepeatMode()) {
                    default: {
                        n = R.id.repeat_mode_off;
                        break;
                    }
                    case ALL_TRACKS: {
                        n = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        n = R.id.repeat_mode_single;
                        break;
                    }
                    case OFF: {
                        n = R.id.repeat_mode_off;
                        break;
                    }
                }
                final MenuItem item3 = subMenu2.findItem(n);
                if (item3 != null) {
                    item3.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Receives the storage-permission answer. The request code is the sound kind set by
     * startSetSoundWithPermission. A grant (first result 0, PERMISSION_GRANTED) sets the pending
     * row's sound, and alarm kind 3 becomes type 4. Pending state is cleared in every case,
     * including other request codes.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                // An empty result array, which happens when the request is interrupted, counts as
                // refused.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSoundForItem(this.pendingTrackIndex, 1);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSoundForItem(this.pendingTrackIndex, 2);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSoundForItem(this.pendingTrackIndex, 4);
                    break;
                }
                break;
            }
        }
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * On return to the screen, an expandable playlist is brought up to date. If the manager last
     * expanded it, it is expanded again; if the manager last saved it, the saved copy is reloaded
     * with a one-day maximum age. Ads are refreshed too.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio318752_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistCached(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Records that the instance is being retained across a configuration change; onPause resets
     * the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate needs to rebuild the track-info flow: the pending fetch item,
     * lastBadHtml, the dialog's open flag and contents, and its live scroll offset. It also saves
     * the refresh flags and the title text.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the open dialog's view, so the restored dialog reopens at
        // the same place.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds to AudioService unless a bind is done or pending. It registers the three receivers for
     * player, ringtone and playlist-manager broadcasts once each, and refreshes the seek bar.
     * onStop undoes each of these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding prevents a second bindService call if onStart runs again before the
        // connection callback arrives.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if needed, so the connection callback always
            // follows.
            final Intent intent = new Intent("com.tordenor.garrysandhusong.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.tordenor.garrysandhusong.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are created only when null. onStop unregisters them and sets them back to
        // null, so they are registered at most once while the screen is visible.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.tordenor.garrysandhusong.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.tordenor.garrysandhusong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.tordenor.garrysandhusong.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.tordenor.garrysandhusong.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.tordenor.garrysandhusong.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.tordenor.garrysandhusong.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.tordenor.garrysandhusong.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.tordenor.garrysandhusong.Audio318752.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.tordenor.garrysandhusong.Audio318752.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.tordenor.garrysandhusong.Audio318752.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.tordenor.garrysandhusong.Audio318752.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.tordenor.garrysandhusong.Audio318752.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, intentFilter3);
            }
        }
        // Runs before the service connects, so at this point it usually only disables the bar;
        // onServiceConnected calls it again.
        this.updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it. It
     * cancels the cache check, unbinds the player, unregisters all receivers, drops cached views,
     * and stops the refresh animation.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Skipping the save while the manager is busy avoids sending a second save or overwriting
        // an expansion in progress.
        if (this.playlistExpandable && !Audio318752_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheCheckTask != null) {
            this.cacheCheckTask.cancel(true);
            this.cacheCheckTask = null;
        }
        // Both flags are cleared on unbind so the next onStart binds again; a bind still in
        // flight, or one whose service went away, is released as well.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Cached views are dropped so the next refresh looks them up again and updateSeekBar
        // rewrites the title.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * Uses the toolbar swatch: a color other than -1 becomes the background of the music controls,
     * and n is passed to applyColorTheme, where -1 falls back to theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int n) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyColorTheme(n);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Reacts to AudioService broadcasts, but only while the service is playing this screen's
     * playlist; broadcasts about another list are ignored. State changes update the seek bar,
     * buttons, blinker and title, then redraw the rows. Position changes move the seek bar,
     * now-playing text sets the title, and errors show their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // This check makes every update below depend on the service playing this playlist.
            if (Audio318752.this.isPlayingPlaylist()) {
                if ("com.tordenor.garrysandhusong.broadcast.STATE_CHANGED".equals(action)) {
                    final String stringExtra = intent.getStringExtra("com.tordenor.garrysandhusong.extra.STATE");
                    intent.getIntExtra("com.tordenor.garrysandhusong.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant because valueOf parses
                    // it.
                    switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                        case Playing: {
                            Audio318752.this.updateSeekBar();
                            Audio318752.this.updatePlayPauseButtons(true);
                            if (Audio318752.this.blinker != null && Audio318752.this.currentTimeView != null) {
                                Audio318752.this.blinker.stop();
                                Audio318752.this.currentTimeView.setVisibility(View.VISIBLE);
                                break;
                            }
                            break;
                        }
                        // Paused shows the play button and starts the blinking time label.
                        case Paused: {
                            Audio318752.this.updatePlayPauseButtons(false);
                            if (Audio318752.this.blinker != null) {
                                Audio318752.this.blinker.start();
                                break;
                            }
                            break;
                        }
                        // Preparing shows the new title, the pause button, a steady label and a
                        // zeroed position, before the player reports a duration.
                        case Preparing: {
                            if (Audio318752.this.audioService != null) {
                                Audio318752.this.setTrackTitle(Audio318752.this.audioService.getTitle());
                            }
                            Audio318752.this.updatePlayPauseButtons(true);
                            if (Audio318752.this.blinker != null && Audio318752.this.currentTimeView != null) {
                                Audio318752.this.blinker.stop();
                                Audio318752.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Audio318752.this.seekBar != null) {
                                Audio318752.this.seekBar.setProgress(0);
                            }
                            Audio318752.this.setCurrentTimeText("0:00");
                            break;
                        }
                        // Stopped zeroes the bar and label, shows the play button and stops
                        // blinking. The seek bar is looked up again because onStop may have
                        // cleared it.
                        case Stopped: {
                            if (Audio318752.this.seekBar == null) {
                                Audio318752.this.seekBar = (SeekBar) Audio318752.this.findViewById(R.id.seekbar);
                            }
                            if (Audio318752.this.seekBar != null) {
                                Audio318752.this.seekBar.setProgress(0);
                            }
                            Audio318752.this.setCurrentTimeText("0:00");
                            Audio318752.this.updatePlayPauseButtons(false);
                            if (Audio318752.this.blinker != null && Audio318752.this.currentTimeView != null) {
                                Audio318752.this.blinker.stop();
                                Audio318752.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // A stopped player clears the title unless it already reads no_track,
                            // which is kept.
                            if (Audio318752.this.statusText != null && !Audio318752.this.statusText.equals(Audio318752.this.getString(R.string.no_track))) {
                                Audio318752.this.setTrackTitle("");
                                break;
                            }
                            break;
                        }
                    }
                    // Rows are redrawn after every state change so the playing-row markers follow
                    // the service.
                    final RecyclerView.Adapter adapter = Audio318752.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.tordenor.garrysandhusong.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio318752.this.seekBar != null) {
                        // The position extra defaults to 0 when missing.
                        final int intExtra = intent.getIntExtra("com.tordenor.garrysandhusong.extra.SEEK_POSITION", 0);
                        Audio318752.this.seekBar.setProgress(intExtra);
                        Audio318752.this.setCurrentTimeText(TimeFormat.format(intExtra));
                    }
                }
                else if ("com.tordenor.garrysandhusong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty now-playing text becomes no_track. Non-empty text is blanked while
                    // the service is stopped and the title shows something other than no_track.
                    String s = intent.getStringExtra("com.tordenor.garrysandhusong.extra.NOW_PLAYING_TEXT");
                    if (s != null && s.length() != 0) {
                        if (Audio318752.this.audioService != null && Audio318752.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio318752.this.statusText != null && !Audio318752.this.statusText.equals(Audio318752.this.getString(R.string.no_track))) {
                            s = "";
                        }
                    }
                    else {
                        s = Audio318752.this.getString(R.string.no_track);
                    }
                    Audio318752.this.setTrackTitle(s);
                }
                else if (!"com.tordenor.garrysandhusong.broadcast.TRACK_CHANGED".equals(action) && "com.tordenor.garrysandhusong.broadcast.ERROR".equals(action)) {
                    // TRACK_CHANGED falls through without action; an ERROR message, when present,
                    // replaces the title.
                    final String stringExtra2 = intent.getStringExtra("com.tordenor.garrysandhusong.extra.ERROR_MESSAGE");
                    if (stringExtra2 != null) {
                        Audio318752.this.setTrackTitle(stringExtra2);
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache entries with the playlist and the player. Cache items
     * can lose their saved flag. Items no longer playing go from PLAYING or STREAMING back to
     * STOPPED. The item the service is playing from this list is marked STREAMING, PLAYING or
     * PAUSED. Queued items are downloaded when that preference is on. It returns whether anything
     * changed, and the rows are redrawn only then.
     */
    final class CacheCheckTask extends AsyncTask
    {
        /**
         * Activity the task reads from. It must be set before execute, since doInBackground
         * dereferences it at once.
         */
        Audio318752 activity;

        /**
         * Walks every playlist row, stopping early when cancelled. With a service connected, it
         * compares each row with the service's current item; without one, only the saved flags are
         * checked.
         */
        @Override
        protected final Object doInBackground(final Object[] array) {
            boolean changed;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                // Both preferences are read once per pass, so a change made during the pass takes
                // effect on the next run.
                final boolean keepFiles = CachePreferences.isKeepFiles();
                final boolean autoDownload = CachePreferences.isAutoDownload();
                if (this.activity.audioService != null) {
                    final boolean sameAs = this.activity.playlist.isSameAs(this.activity.audioService.getCurrentPlaylist());
                    // When the service plays another list, the empty item is used, so no row
                    // matches and every PLAYING or STREAMING entry is reset.
                    final AudioItem currentItem = sameAs ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.url;
                            final boolean matches = item.matches(currentItem);
                            if (this.activity.cacheService.contains(url)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                // fileExists needs the cache service, a non-empty url, and the
                                // target file on disk.
                                final boolean fileExists = this.activity.cacheService != null && url != null && url.length() > 0 && new File(this.activity.cacheService.getTargetPath(url)).exists();
                                // The saved flag stays only when keepFiles is on and the file
                                // exists. For example, with keepFiles off, a saved entry is
                                // always set to unsaved.
                                if (cacheItem.saved && !(keepFiles && fileExists)) {
                                    this.activity.cacheService.setSaved(url, false);
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.status;
                                // With autoDownload on, a QUEUED entry starts downloading when
                                // cacheable and not live; otherwise a leftover PLAYING or
                                // STREAMING mark is reset to STOPPED unless this row is the one
                                // the service plays.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.streamInfo.isLive()) {
                                        this.activity.cacheService.download(item.url, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameAs || !matches)) {
                                    this.activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current row in this list gets the live state:
                            // STREAMING or PLAYING while playing, depending on whether the service
                            // streams, and PAUSED while paused.
                            if (sameAs && matches) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the saved-flag rule is applied, with the same
                    // condition as above.
                    final int size = this.activity.playlist.size();
                    changed = false;
                    for (int j = 0; j < size && !this.isCancelled(); ++j) {
                        final AudioItem item = this.activity.playlist.getItem(j);
                        if (item != null) {
                            final String url = item.url;
                            if (this.activity.cacheService.contains(url) && this.activity.cacheService.getItem(url).saved) {
                                final boolean fileExists = this.activity.cacheService != null && url != null && url.length() > 0 && new File(this.activity.cacheService.getTargetPath(url)).exists();
                                if (!(keepFiles && fileExists)) {
                                    this.activity.cacheService.setSaved(url, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else {
                changed = false;
            }
            // The Boolean result feeds onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(final Object o) {
            if (!this.isCancelled() && (boolean) o && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies playlist-manager results. LOADED and EXPANDED adopt the manager's playlist with the
     * stored modes, sync it with the service, and refresh the list and indicators. LOADED also
     * saves the list again and refreshes the seek bar and blinker. NOT_LOADED starts an expansion.
     * EXPANDED and an ERROR_EXPANDING status stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // attachToService must be worked out before the playlist is replaced. It compares the
            // service's list with the old one, and is false when there is no service or the
            // service holds a different list.
            if ("com.tordenor.garrysandhusong.Audio318752.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean attachToService = true;
                if (Audio318752.this.audioService == null || Audio318752.this.audioService.getCurrentPlaylist() != null && !Audio318752.this.audioService.getCurrentPlaylist().isSameAs(Audio318752.this.playlist)) {
                    attachToService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio318752.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio318752.this.getShuffleMode();
                // The manager exposes the loaded list through its static slot. When that slot is
                // empty, nothing but the animation handling below happens.
                final Playlist currentPlaylist = Audio318752_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio318752.this.playlist = currentPlaylist;
                    Audio318752.this.playlist.repeatMode = repeatMode;
                    Audio318752.this.playlist.shuffleMode = shuffleMode;
                    // The loaded list takes the repeat and shuffle modes from preferences, so a
                    // cached file cannot override the user's current choice.
                    Audio318752.this.syncServicePlaylist(Audio318752.this.playlist);
                    Audio318752.this.refreshPlaylistView();
                    Audio318752.this.updateShuffleIndicator(Audio318752.this.getShuffleMode());
                    Audio318752.this.updateRepeatIndicator(Audio318752.this.getRepeatMode());
                    // Saving immediately after loading rewrites the file with the freshly applied
                    // modes.
                    Audio318752.this.savePlaylist();
                    // If the service was on the old list or had none, it is switched to the new
                    // object so both sides share it.
                    if (attachToService) {
                        Audio318752.this.audioService.setPlaylist(Audio318752.this.playlist);
                        Audio318752.this.audioService.startIndex = 0;
                    }
                    Audio318752.this.updateSeekBar();
                    if (Audio318752.this.audioService != null && Audio318752.this.isPlayingPlaylist() && Audio318752.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio318752.this.blinker != null) {
                        Audio318752.this.blinker.start();
                    }
                }
            }
            else if ("com.tordenor.garrysandhusong.Audio318752.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the cached list cannot be used, the screen falls back to rebuilding it from
                // resources.
                Audio318752.this.expandPlaylist();
            }
            else if ("com.tordenor.garrysandhusong.Audio318752.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a loaded list, except that the manager has already saved
                // the expanded list, so no save is sent.
                boolean attachToService = true;
                if (Audio318752.this.audioService == null || Audio318752.this.audioService.getCurrentPlaylist() != null && !Audio318752.this.audioService.getCurrentPlaylist().isSameAs(Audio318752.this.playlist)) {
                    attachToService = false;
                }
                final Playlist.RepeatMode repeatMode2 = Audio318752.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode2 = Audio318752.this.getShuffleMode();
                final Playlist currentPlaylist2 = Audio318752_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist2 != null) {
                    Audio318752.this.playlist = currentPlaylist2;
                    Audio318752.this.playlist.repeatMode = repeatMode2;
                    Audio318752.this.playlist.shuffleMode = shuffleMode2;
                    Audio318752.this.syncServicePlaylist(Audio318752.this.playlist);
                    Audio318752.this.refreshPlaylistView();
                    Audio318752.this.updateShuffleIndicator(Audio318752.this.getShuffleMode());
                    Audio318752.this.updateRepeatIndicator(Audio318752.this.getRepeatMode());
                    if (attachToService) {
                        Audio318752.this.audioService.setPlaylist(Audio318752.this.playlist);
                        Audio318752.this.audioService.startIndex = 0;
                    }
                }
                Audio318752.this.stopRefreshAnimation();
            }
            else if ("com.tordenor.garrysandhusong.Audio318752.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}
            else if ("com.tordenor.garrysandhusong.Audio318752.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status changes anything: it stops the spinner. The
                // STATUS extra must name a PlaylistStatus constant because valueOf parses it.
                final String stringExtra = intent.getStringExtra("com.tordenor.garrysandhusong.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_EXPANDING: {
                            Audio318752.this.stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.tordenor.garrysandhusong.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.tordenor.garrysandhusong.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
