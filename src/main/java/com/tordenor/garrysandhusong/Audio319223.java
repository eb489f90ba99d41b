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

/**
 * The activity passes itself as the click, selection and context-menu listener when
 * refreshTrackList creates the PlaylistAdapter, so row taps arrive in onItemSelected and row menus
 * in onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio319223 extends AndromoActivity implements View.OnClickListener,
                                                             PlaylistAdapter.ItemSelectionListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Static, so one helper is shared by every instance of this activity; it is read in
	 * isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	
    /**
     * Set by cacheConnection when the cache service connects. While it is null, the download and
     * delete menu actions fall back to starting AudioCacheService with an intent instead of
     * calling it directly.
     */
    private AudioCacheService cacheService;
    private CacheServiceHandle cacheServiceHandle;
    /**
     * Reconciliation task over cache entries; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    private boolean cacheBound;

    /**
     * serviceBound turns true in playerConnection.onServiceConnected. serviceBinding is raised
     * before each bindService call so a second onStart does not bind again while a connection is
     * still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Last text written to the track title through setTrackTitle. It is saved across recreation,
     * and the Stopped and now-playing handlers compare it with the no_track string before blanking
     * the title.
     */
    private String statusText;
    /**
     * True when the refresh spinner was asked for before the options menu existed;
     * onCreateOptionsMenu then attaches the spinner once refreshMenuItem is known.
     */
    private boolean progressStartPending;
    /**
     * Whether the refresh action stays in the options menu. onCreate sets it only for expandable
     * playlists, and onCreateOptionsMenu removes the item when it is false.
     */
    private boolean needRefresh;

    /**
     * Rotation of the default display, recorded once in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Raised in onRetainCustomNonConfigurationInstance and lowered again in onPause.
     */
    private boolean retainingInstance;

    /**
     * The list shown by this screen. It is replaced whenever the playlist manager delivers a list,
     * and when the service already holds an equal list the service's object is adopted instead, so
     * both sides then share one instance.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Refresh menu item captured in onCreateOptionsMenu; null while the menu has not been built or
     * when the refresh item was removed, which makes showRefreshAction defer.
     */
    private MenuItem refreshMenuItem;

    /**
     * Feature switches: each gates both the matching context menu entry and its handler in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Assumed present in the layout; onCreate calls methods on it without a null check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private boolean shareMenuEnabled = true;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Colour values used until applyColorTheme resolves tints from the toolbar theme or the
     * toolbar swatch. Active tint marks enabled controls, inactive tint marks shuffle and repeat
     * when off.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;

    /**
     * Background colour of the music controls bar, taken from the toolbar swatch.
     */
    private int toolbarColor;

    /**
     * -1 means not yet resolved; onCreate fills it from AppStrings, and the share actions use it
     * for their fallback text.
     */
    int appTitleResId = -1;
    
    /**
     * Cached views, looked up lazily on first use. onStop nulls the title and seek bar references
     * so they are looked up again after the screen returns.
     */
    private SeekBar progressBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Whether the track list is produced by the playlist manager rather than straight from
     * resources; saved across recreation and decides the save and reload steps in onStop and
     * onRestart.
     */
    private boolean playlistExpandable;

    /**
     * When true, the next refreshTrackList or service connection starts track 0; onCreate clears
     * it.
     */
    private boolean refreshPending;

    private static boolean initialized = true;

    /**
     * Which sound action (1 ringtone, 2 notification, 3 alarm) and which track wait on a
     * permission dialog or request. Both are -1 when nothing is pending and are reset whenever a
     * permission flow ends, whether granted, denied or cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Text for the track info dialog, filled by loadTrackInfo, read by onPrepareDialog for dialog
     * 2 and kept in the instance state so the dialog can be refilled after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Compared by isNewTrackInfoHtml and kept in the instance state under the key "LastBad7Html".
     * Volatile makes a write from any thread visible to later reads on another.
     */
    volatile String lastTrackInfoHtml;

    /**
     * The running metadata fetch for dialog 3; cancelled when the progress dialog is cancelled or
     * the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose info is being fetched. Dialog 3 reads it in onPrepareDialog, and it is saved as a
     * Parcelable so a pending fetch survives recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * True while the track info dialog is meant to be on screen; both dialog buttons and cancel
     * lower it.
     */
    boolean showingTrackInfo;
    /**
     * Content view of dialog 2, kept so onPrepareDialog can fill it and onSaveInstanceState can
     * read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info text, restored by a posted scrollTo when dialog 2 is prepared.
     */
    int trackInfoScrollY;

    /**
     * One Toast reused by showToast, so each new message replaces the text of the visible toast
     * instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Created when the activity is constructed, so it posts to the thread that built the activity;
     * dialog work from the track info listeners goes through it.
     */
    private final Handler handler = new Handler();

    /**
     * Phase of the blink for the current-time text; flipped on every blinkTimer tick.
     */
    private boolean blinkVisible = false;
    
    /**
     * Returns "audio_event", lower-casing the type name used for analytics.
     */
    private static String getAnalyticsEventName() {
    	return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Persists UI state to the activity's own preferences: the first fully visible row plus the
     * playlist's playback state and current track index. Runs from onPause and before a manual
     * refresh; with no layout manager nothing is written.
     */
    private void savePlayerState() {
        if (layoutManager != null) {
            // NO_POSITION comes back when no row is fully visible, for example a single row taller
            // than the viewport, so 0 is stored in that case.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    // Without a playlist only the scroll index is written; any older state and
                    // track values stay as they were.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // may go away.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and its current playlist matches this screen's list; the
     * transport controls and broadcasts act on playback only in that case.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getCurrentPlaylist());
    }

    /**
     * Asks the playlist manager service to build the list anew from the track resource arrays. A
     * configured but empty playlist is handed over through the manager's static slot before
     * startService, and the result comes back as a PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        Intent managerIntent = new Intent("com.tordenor.garrysandhusong.Audio319223.PlaylistManager.action.EXPAND", null,
                                          getApplicationContext(), Audio319223_PlaylistManager.class);
        
        // Same storage key as the resource-built list in onCreate, so both paths produce lists
        // with the same identity.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Audio319223/playlist_799857_702461_319223";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.className = this.getClass().getName();
        // Must happen before startService, because the manager picks the list up from this static
        // slot rather than from the intent.
        Audio319223_PlaylistManager.setLoadedPlaylist(builder.build());

        managerIntent.putExtra("com.tordenor.garrysandhusong.PlaylistManager.extra.FILES_RES_ID", R.array.Audio319223_track_files);
        managerIntent.putExtra("com.tordenor.garrysandhusong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio319223_track_titles);
        managerIntent.putExtra("com.tordenor.garrysandhusong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio319223_track_descriptions);
        managerIntent.putExtra("com.tordenor.garrysandhusong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio319223_track_types);
        managerIntent.putExtra("com.tordenor.garrysandhusong.PlaylistManager.extra.FILENAME", "Audio319223_playlist.json");
        // Tells the manager to write the expanded list to the JSON file itself; the EXPANDED
        // handler therefore does not call savePlaylistToDisk.
        managerIntent.putExtra("com.tordenor.garrysandhusong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managerIntent);

        // Spins the refresh action until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides
        // it.
        showRefreshAction();
    }
    
    /**
     * Pushes the current playlist into the RecyclerView. The first call creates the adapter, later
     * calls swap the list into the existing one. It then restores the saved scroll row and, if
     * refreshPending is set, may start playback at track 0.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            // The activity is passed three times: as context, as the selection listener and as the
            // context-menu listener.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                                                            R.layout.audio_list_row_audio319223));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Reads the row saved by savePlayerState; 0 when nothing was stored.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int firstVisiblePosition = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstVisiblePosition);
                }
            }
            // The flag is cleared only when both the playlist and the service exist, so a request
            // made before the service connects waits for playerConnection to act on it.
            if (refreshPending && playlist != null && audioService != null) {
                // Compared against the service's list before playTrackAt hands this list to the
                // service.
                final boolean isNewPlaylist = !playlist.isSameAs(audioService.getCurrentPlaylist());
                // Autostart cases: an idle service always starts track 0. A paused service starts
                // it only when it holds a different playlist, so a pause on this same list keeps
                // its position.
                if (audioService.isIdle() || (audioService.isPaused() && isNewPlaylist)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Asks the playlist manager to read the saved JSON file, accepting it only if it is no older
     * than maxAgeMillis. The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
     * which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent managerIntent = new Intent("com.tordenor.garrysandhusong.Audio319223.PlaylistManager.action.LOAD", null,
                                          this, Audio319223_PlaylistManager.class);
        managerIntent.putExtra("com.tordenor.garrysandhusong.PlaylistManager.extra.FILENAME", "Audio319223_playlist.json");
        managerIntent.putExtra("com.tordenor.garrysandhusong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(managerIntent);
    }

    /**
     * Tints the transport controls. A tint of -1 means take the colour from the toolbar theme; any
     * other value is used as is. Play, pause, previous, next and the time and title texts get the
     * active tint, shuffle and repeat get the inactive one.
     */
    private void applyColorTheme(int tint) {
        // If the toolbar theme attribute does not resolve (id 0), activeTint keeps its previous
        // value.
        if (tint == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeTint = ThemeUtils.extractColor(ThemeUtils.loadStyle(this, toolbarTheme));
            }
        } else {
            activeTint = tint;
        }

        // The inactive tint starts equal to the active one and is replaced by a theme colour when
        // one can be read, with activeTint as the fallback.
        inactiveTint = activeTint;
        int toolbarTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveTint = ThemeUtils.extractColorOr(ThemeUtils.loadStyle(this, toolbarTheme),
                                                            activeTint);
        }

        // SRC_IN paints the icon's opaque pixels in the tint while keeping the icon's alpha shape.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeTint);
        }
        
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeTint);
        }
        
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        // These indicators start in the inactive tint; updateShuffleIcon and updateRepeatIcon
        // re-tint them for the current mode later.
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeTint);
        }
    }

    /**
     * Called with the colour picked for the toolbar. -1 means no swatch: the controls background
     * is then left alone, but the text colour is still applied through applyColorTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int textColor) {
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        // textColor may itself be -1, in which case applyColorTheme falls back to the toolbar
        // theme colour.
        applyColorTheme(textColor);
    }

    /**
     * Only SHUFFLE is drawn with the active tint; SEQUENTIAL and any other mode get the plain
     * shuffle icon in the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in the inactive tint, ONE_TRACK switches to
     * the repeat-one icon and ALL_TRACKS shows the plain icon, both of the latter in the active
     * tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both the screen's list and the service's list, redraws the
     * indicator, stores the mode and optionally shows a toast. Choosing SHUFFLE reshuffles the
     * screen's list straight away.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getCurrentPlaylist();
        } else {
            servicePlaylist = null;
        }
        // The service's list is changed too, since playback order follows that list rather than
        // the screen's copy.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is reshuffled only when its content differs from the screen's
            // list, or the screen has none; a list with the same content is left as it is.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.sameContent(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        // Stored under a shared preferences name rather than getPreferences, so the mode survives
        // across activity instances and is read back by loadShuffleMode.
        SharedPreferences preferences = getSharedPreferences("com.tordenor.garrysandhusong.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu callers pass null, so switching from the menu shows no toast; the indicator buttons
        // pass a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same sequence as setShuffleMode: service first, then the screen's list, the indicator, the
     * stored preference and an optional toast. Repeat mode needs no reordering of the list.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service gets the mode through its own setter instead of a field on its playlist.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getSharedPreferences("com.tordenor.garrysandhusong.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads the stored shuffle mode, defaulting to SEQUENTIAL when none was stored. The fallback
     * chain below is reached only if getSharedPreferences returned null.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.tordenor.garrysandhusong.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            String playlistMode = preferences.getString("PLAYLIST_MODE",
                                                         Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException for a stored name that matches no
            // ShuffleMode constant.
            mode = Playlist.ShuffleMode.valueOf(playlistMode);
        }
        // Fallback order: the screen's list, then the service, then SEQUENTIAL.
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
     * Mirror of loadShuffleMode for the repeat mode, with OFF as the stored default and the final
     * fallback.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.tordenor.garrysandhusong.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            String repeatMode = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeatMode);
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
     * Settings.System.canWrite exists only from API 23 (M); on older releases writing system
     * settings is granted at install, so true is returned.
     */
    private boolean canWriteSystemSettings() {
        boolean hasPermission = true;
        // For example, on API 22 this branch is skipped and the method returns true without asking
        // the system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    /**
     * First gate for setting a sound: remembers the action and track, then asks the user whether
     * to open the system write-settings screen. Only the OK button leaves the pending values set,
     * since onActivityResult needs them afterwards.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        // Stored before the dialog shows because the answer arrives later, through
        // onActivityResult or the listeners below.
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent requestIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package URI makes the settings screen open on this app's own entry;
                    // request code 50 routes the return to onActivityResult.
                    requestIntent.setData(Uri.parse("package:com.tordenor.garrysandhusong"));
                    startActivityForResult(requestIntent, 50);
                    break;
                // The default branch and the negative branch do the same thing, clearing the
                // pending action.
                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        };
        // Back press or touching outside the dialog also abandons the pending action.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showChoiceDialog(getString(R.string.write_settings_permission_request), clickListener,
                         cancelListener);
    }

    /**
     * Reports whether the device has a phone radio. When no TelephonyManager is available the
     * answer is true, and PHONE_TYPE_NONE (for example a Wi-Fi only tablet) gives false.
     */
    private boolean hasTelephony() {
        boolean canTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // The ringtone menu entry is hidden and setAsSound refuses ringtones when this is
            // false.
            canTelephony = telephonyManager.getPhoneType()!= TelephonyManager.PHONE_TYPE_NONE;
        }
        return canTelephony;
    }
    
    /**
     * Continues a sound action after the user comes back from the write-settings screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        // The result code is not consulted; permission is checked again through
        // canWriteSystemSettings, and on success the saved action and track move on to the storage
        // permission step.
        case 50:
            if (canWriteSystemSettings()) {
                // Both values must still be set; a cleared pair means the flow was abandoned and
                // nothing runs.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    runWithStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
            break;
        }
        // The superclass sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Second gate for setting a sound: checks the external storage write permission and, once
     * granted, runs the action at once. The type doubles as the runtime permission request code,
     * so onRequestPermissionsResult can map codes 1, 2 and 3 back to the sound kind.
     */
    private void runWithStoragePermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        // When the permission is missing, the system decides whether a rationale dialog comes
        // first; otherwise the request goes straight to the system prompt.
        if (ContextCompat.checkSelfPermission(this,
                                           Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            // permission is not granted, must request it
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // show an explanation to the user asynchronously
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Uses pendingRequestCode, set at the top of this method, as the
                            // request code of the system prompt.
                            ActivityCompat.requestPermissions(Audio319223.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRequestCode);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showChoiceDialog(getString(R.string.file_save_permission_request), clickListener,
                                 cancelListener);
            } else {
                // request the permission
                ActivityCompat.requestPermissions(this,
                                       new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                       type);
            }
        } else {
            // permission has been granted
            switch (type) {
            // Type to sound mapping: 1 ringtone, 2 notification, 3 alarm; any other type does
            // nothing.
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            // The action has run, so the pending pair is cleared to keep onActivityResult from
            // repeating it.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Shows an OK/Cancel dialog. Both buttons share one listener, which tells them apart through
     * its which argument, and the cancel listener covers back press and outside touches.
     */
    private void showChoiceDialog(String message,
                                  DialogInterface.OnClickListener clickListener,
                                  DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
               .setPositiveButton(android.R.string.ok, clickListener)
               .setNegativeButton(android.R.string.cancel, clickListener)
               .setOnCancelListener(cancelListener);

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Returns the localized name of a RingtoneManager type for the error toasts in setAsSound.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;
        // Only the three sound types are accepted; any other value throws.
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }
    
    /**
     * Sends one playlist item to SetRingtoneService to become the ringtone, notification or alarm
     * sound. Checks run in this order: external storage mounted, playlist present, valid index,
     * not a live stream, and for ringtones a phone radio. Each failure shows a toast instead.
     */
    private void setAsSound(int trackIndex, int type) {
        // For example, with storage unmounted the toast names the sound kind through
        // getSoundTypeName and no service is started.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // A live stream has no fixed length to copy into a sound file, so it is
                    // refused for every sound type.
                    if (item.streamInfo.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                       getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the playlist's folder and the sound type,
                        // and reports back through the RINGTONE_SET or ERROR broadcast caught by
                        // SetRingtoneReceiver.
                        Intent ringtoneIntent = new Intent(Audio319223.this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.tordenor.garrysandhusong.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.tordenor.garrysandhusong.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.tordenor.garrysandhusong.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                                   getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Shows a short toast through the single reusable Toast; null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // Created with empty text on first use and then only re-texted, so fast repeated taps
            // on shuffle or repeat update one toast.
            if (toast == null) {
               toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Replaces the refresh icon with the progress layout while a list is being expanded.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            // The action view takes the item's place in the toolbar until hideRefreshAction clears
            // it.
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressStartPending = false;
        } else {
            // With no menu yet, the request is remembered and onCreateOptionsMenu shows the
            // spinner when it builds the menu.
            progressStartPending = true;
        }
    }

    /**
     * Puts the refresh icon back and also clears the deferred request, so a menu built later does
     * not start spinning.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        // Cleared even when there is no menu item, which cancels a deferred start.
        progressStartPending = false;
    }
    
    /**
     * Asks the playlist manager to write the current list to the JSON file, handing the list over
     * through the manager's static slot.
     */
    private void savePlaylistToDisk() {
        Intent managerIntent = new Intent("com.tordenor.garrysandhusong.Audio319223.PlaylistManager.action.SAVE", null, this,
                                          Audio319223_PlaylistManager.class);
        managerIntent.putExtra("com.tordenor.garrysandhusong.PlaylistManager.extra.FILENAME", "Audio319223_playlist.json");
        // Set before startService for the same reason as in expandPlaylist: the manager reads the
        // list from this slot.
        Audio319223_PlaylistManager.setLoadedPlaylist(playlist);
        startService(managerIntent);
    }
    
    /**
     * Class names of the parent screens, read from a string array resource.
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability is decided by the shared helper under the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio319223_activity_title);
    }

    /**
     * Builds the screen: inflates the controls bar, wires buttons and the list, restores saved
     * fields, then gets the playlist either through the playlist manager (expandable lists) or
     * straight from the resource arrays. It finishes with volume routing, ads, rotation and tints.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio319223_activity_title);
        
        // The controls bar is a ViewStub that is inflated once here; after inflation the stub no
        // longer exists, so on later lookups this id finds the inflated layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID makes the inflated root keep the id given in its own layout file instead of
            // taking a new one.
            stub.setInflatedId(View.NO_ID);
            View layoutView = stub.inflate();
            if (layoutView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The null checks let this code reuse buttons already cached by updatePlayPauseButtons.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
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

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // so it skips a relayout of itself on each change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; -1 marks it as not yet looked up.
        if (appTitleResId == -1) {
            appTitleResId = AppStrings.getAppNameResId(this);
        }
        
        boolean trackInfoPending = false;

        // Only present after recreation; on a fresh start every track info field keeps its
        // default.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key name is used as it stands; onSaveInstanceState writes the same key.
            lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch still in progress, or an open info dialog, counts as pending track info; it
            // forces a fresh load below.
            trackInfoPending = pendingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Writing the saved title straight back keeps the bar from showing a blank title until
            // the service answers.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Recreation never carries an autostart request forward.
        refreshPending = false;

        if (Audio319223_PlaylistManager.isLoading(this)) {
            // The manager is still loading, and its broadcast delivers the list. Here only the
            // expandable flag is worked out, on a fresh start, and the restored value is kept
            // otherwise.
            if (savedInstanceState == null) {
               playlistExpandable = Playlist.isExpandable(this, R.array.Audio319223_track_types, 
                                                     R.array.Audio319223_track_files);
               needRefresh = playlistExpandable;
            }
            if (Audio319223_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            // Not loading: decide from the track type and file arrays whether the manager must
            // build the list.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio319223_track_types,
                                                  R.array.Audio319223_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A max age of 0 is passed when track info was open or pending, otherwise
                // 86,400,000 ms, that is 24 hours; PLAYLIST_LOADED or PLAYLIST_NOT_LOADED answers
                // later.
                loadPlaylist(showingTrackInfo || trackInfoPending ? 0 : 86400000L);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays and
                // shown at once, with the stored shuffle and repeat modes.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.storageKey = "Audio319223/playlist_799857_702461_319223";
                builder = builder.fromResources(this, R.array.Audio319223_track_files,
                                         R.array.Audio319223_track_titles,
                                         R.array.Audio319223_track_descriptions,
                                         R.array.Audio319223_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.className = this.getClass().getName();
                // refreshTrackList may also autostart playback if refreshPending is set, though
                // onCreate has just cleared it.
                playlist = builder.build();
                refreshTrackList();
            }
        }

        // Hardware volume keys then change the music stream while this screen is in front, even
        // when nothing plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The ad view goes into the contentAdLayout container of the layout.
        AdManager.attach(this, adLayout);
        
        // getDefaultDisplay is read once; later rotations are not tracked here.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes tints from the toolbar theme until onToolbarSwatchReady supplies a colour.
        applyColorTheme(-1);
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    /**
     * Saves scroll row and player state every time the screen loses focus, so refreshTrackList can
     * restore the row later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlayerState();
        // Reset after every pause; it is raised again only by
        // onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }
    
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * When the user returns to a stopped screen with an expandable list, the list is brought up to
     * date according to the manager's stored status, and the ad is refreshed.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // A resource-built list needs no reload, so nothing runs for it.
        if (playlistExpandable) {
            AdManager.refresh();
            // EXPANDED rebuilds the list through expandPlaylist; SAVED reloads the file with a
            // 24-hour max age; any other status leaves the current list as is.
            PlaylistStatus status = Audio319223_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Marks that the activity is being recreated for a configuration change before delegating to
     * the superclass.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Connects to playback: binds AudioService, registers the three broadcast receivers, and
     * refreshes the progress bar. onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Read on each start so a setting changed elsewhere takes effect when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding is skipped while already bound or while a bind is in flight.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent audioIntent = new Intent("com.tordenor.garrysandhusong.audio.action.START", null, this,
                                            AudioService.class);
            audioIntent.putExtra("com.tordenor.garrysandhusong.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; playerConnection then
            // receives it through the binder.
            bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null, and onStop nulls
        // the fields after unregistering, so registration never doubles.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tordenor.garrysandhusong.broadcast.STATE_CHANGED");
            filter.addAction("com.tordenor.garrysandhusong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.tordenor.garrysandhusong.broadcast.POSITION_CHANGED");
            filter.addAction("com.tordenor.garrysandhusong.broadcast.TRACK_CHANGED");
            filter.addAction("com.tordenor.garrysandhusong.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tordenor.garrysandhusong.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.tordenor.garrysandhusong.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tordenor.garrysandhusong.Audio319223.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.tordenor.garrysandhusong.Audio319223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.tordenor.garrysandhusong.Audio319223.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.tordenor.garrysandhusong.Audio319223.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.tordenor.garrysandhusong.Audio319223.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // Until the service connects, this disables the seek bar because isPlayingThisPlaylist is
        // false.
        refreshProgressUi();
    }
    
    /**
     * Stores the track info fields, the title and the menu and expand flags so onCreate can
     * rebuild the same state.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only a fetch still waiting on its result is saved; onCreate treats its presence as
        // pending track info.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastTrackInfoHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is showing;
        // otherwise the last known value is kept.
        if (showingTrackInfo && trackInfoView != null ) {
            View contentView = trackInfoView.findViewById(R.id.scrollview);
            if (contentView != null) {
               trackInfoScrollY = contentView.getScrollY();
               savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    /**
     * Tears down what onStart set up: saves an expandable list, cancels the cache task, unbinds
     * the service and unregisters all receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is written to disk unless the manager is already saving one.
        if (playlistExpandable) {
            if (!Audio319223_PlaylistManager.isSaving(this)) {
                savePlaylistToDisk();
            }
        }
        // cancel(true) may interrupt the running background step, and the task's loop also stops
        // on isCancelled.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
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
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping the cached views makes the next lookup fetch them again; refreshProgressUi
        // resets the title from the service when trackTitleView is null.
        trackTitleView = null;
        progressBar = null;
        // Also clears a deferred spinner request so it does not survive into the next start.
        hideRefreshAction();
    }

    /**
     * Inflates the options menu, pins the share action to the toolbar with its icon when sharing
     * is on, and keeps the refresh item only for lists that can be refreshed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing off, the share item is removed from the menu entirely rather than hidden.
        if (shareMenuEnabled) {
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
        // refreshMenuItem is captured here so showRefreshAction and hideRefreshAction can attach
        // and clear the spinner later.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Carries out a spinner request made before the menu existed.
            if (progressStartPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Hands off to the superclass's three-argument variant with the inflater and menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    /**
     * Runs before each display of the menu and checks the submenu entries that match the stored
     * shuffle and repeat modes, so the menu reflects changes made through the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode currentMode = loadShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                int id = currentMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id;
                Playlist.RepeatMode currentRepeatMode = loadRepeatMode();
                // Unknown modes fall back to checking the repeat-off entry.
                switch (currentRepeatMode) {
                case OFF:
                    id = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                default:
                    id = R.id.repeat_mode_off;
                    break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. The return value reports whether the item was handled here;
     * unhandled items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        switch (item.getItemId()) {
        // Stop goes to the service as a stop-action intent; without a bound service nothing
        // happens but the item still counts as handled.
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            consumed = true;
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            consumed = true;
            break;
        // The scroll row is saved first because the new list replaces the adapter's content and
        // refreshTrackList scrolls back to it.
        case R.id.refresh:
            savePlayerState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            consumed = true;
            break;
        // Shuffle entries change the mode but report not handled, so the superclass also sees the
        // selection.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            consumed = false;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            consumed = false;
            break;
        // Repeat entries change the mode only when a playlist exists and report handled only then.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                consumed = true;
            } else {
                consumed = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                consumed = true;
            } else {
                consumed = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                consumed = true;
            } else {
                consumed = false;
            }
            break;
        // Builds share text from the best source available: the service's current track, then the
        // screen's current track, then the app title.
        case R.id.share:
            String nowPlayingText = "";
            // The service title is used unless it is empty or equals the no_track placeholder; a
            // remote item's URL is appended after a space.
            if (audioService != null && audioService.hasTrack()) {
                String trackName = audioService.getTitle();
                // For example, service title "Song A" on a remote item gives the listening_to text
                // for "Song A", then a space and the item URL.
                if (trackName != null && trackName.length() > 0 &&
                        !trackName.equals(getString(R.string.no_track))) {
                    nowPlayingText = getString(R.string.listening_to, trackName);
                }
                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null && item2.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item2.url;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem item2 = playlist.getCurrentItem();
                nowPlayingText = formatNowPlaying(item2);
            }
            // Reached when the service has a track with no usable title that is not remote, or
            // when neither source supplied anything.
            if (nowPlayingText.length() == 0) {
                nowPlayingText = getString(R.string.listening_to, AppStrings.getTitle(this, appTitleResId));
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(sendIntent);
            consumed = true;
            break;
        default:
            consumed = false;
            break;
        }
        // The superclass is called only when this method did not handle the item.
        return consumed || super.onOptionsItemSelected(item);
    }
    
    /**
     * Stops a running track info fetch so its result is not delivered to a destroyed screen, and
     * drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }
    
    /**
     * Creates managed dialogs: id 2 is the track info dialog, id 3 the progress dialog shown while
     * info is fetched. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog progress;
        Dialog result;
        LayoutInflater inflater;
        switch (id) {
        // The content view is kept in trackInfoView because onPrepareDialog fills it each time the
        // dialog is shown.
        case 2:
            inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            result = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                                                     .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Lowering the flag on OK keeps onSaveInstanceState from recording the dialog
                    // as open, so recreation does not bring it back.
                    showingTrackInfo = false;
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            })
            .create();
            break;
        // Dialog 3 is indeterminate because metadata fetches report no progress.
        case 3:
            progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling the progress dialog also stops the fetch and forgets the pending item.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        // removeDialog discards the managed dialog, so the next showDialog(3)
                        // creates it anew.
                        removeDialog(3);
                    }
                }
            });
            result = progress;
            break;
        default:
            result = super.onCreateDialog(id);
            break;
        }
        return result;
    }

    /**
     * For id 2 it fills the info dialog from the stored fields; for id 3 it starts the fetch whose
     * result later opens dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Filling runs only while showingTrackInfo is set and the view exists.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // An empty title is replaced by the track_has_no_title text.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text.setText(trackInfoTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, stream status, description) has a
                // heading, a divider line and a text. All three are shown when the value is
                // non-empty and hidden with GONE otherwise, so empty sections take no space.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll is restored only in the description branch, since that text
                        // is what makes the dialog scroll.
                        final ScrollView scrollView =(ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so scrollTo runs after the new text has been laid out;
                            // scrolling before layout would be clamped to the old content height.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Preparing dialog 3 starts the fetch. A live stream is fetched again unless its URI
            // is the known-bad one a failed fetch recorded, which shows empty info.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live streams are queried over the network with a DownloadHandler, other tracks
                // through a metadata task.
                if (item.streamInfo.isLive()) {
                    // A live stream's URL is fetched only if it differs from lastTrackInfoHtml;
                    // otherwise the dialog opens straight away with the empty ShoutcastInfo,
                    // showing just the title and description.
                    if (isNewTrackInfoHtml(item.url)) {
                        pendingTrackInfoItem = item;
                        // The listener receives the download result and is expected to call back
                        // into this activity, for example through showTrackInfo.
                        DownloadHandler.DownloadListener callback = new Audio319223LiveInfoListener(this, item);
                        DownloadHandler task = new DownloadHandler(callback);
                        trackInfoTask = task;
                        task.execute(item.url);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoListener callback = new Audio319223TrackMetadataListener(this, item);
                    // Assets are opened through an AssetFileDescriptor, remote or file tracks
                    // through their URL.
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String filename = item.url;
                            // Asset tracks live under the playlist's folder when one is set; for
                            // example folder "music" and url "a.mp3" open "music/a.mp3".
                            String folderName = playlist != null ? playlist.folder : null;
                            if (folderName != null && !"".equals(folderName)) {
                                filename = folderName + "/" + filename;
                            }
                            
                            // openFd throws IOException when the asset is missing or stored
                            // compressed.
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio319223ShowItemInfo(this, item));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.url);
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, so an error runnable is posted
                // instead.
                if (handler != null) {
                    handler.post(new Audio319223ShowTrackInfoError(this));
                }
            }
        }
    }
    
    /**
     * Called with the fetched ShoutcastInfo. Clears the fetch state at once and posts the UI work
     * to the handler, so dialogs change on the handler's thread whichever thread called.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo trackInfo) {
        // Cleared before posting, so a save or cancel in between does not see a fetch as still
        // running.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            // Inside the runnable the order matters: the progress dialog goes first, the fields
            // are loaded before showDialog(2) so onPrepareDialog reads fresh values, and the
            // scroll starts at the top.
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    loadTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackInfoHtml(item.url);
                }
            });
        }
    }
    
    /**
     * Fills the dialog fields from an item and its stream info. Album, artist and year are always
     * emptied; only a non-empty ShoutcastInfo adds a stream title and a status block.
     */
    private void loadTrackInfo(AudioItem item, ShoutcastInfo trackInfo) {
        // The empty ShoutcastInfo is recognised by identity with ShoutcastInfo.empty(), not by its
        // content.
        if (trackInfo != null && trackInfo != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");
            String title = item.title;
            // A stream title is appended after a blank line; for example "Radio X" with stream
            // title "Now Song" gives "Radio X", an empty line, then "Now Song".
            if (trackInfo.getStreamTitle().length() > 0) {
                title = item.title + newline + newline + trackInfo.getStreamTitle();
            }
            trackInfoTitle = title;
            trackInfoAlbum = "";
            trackInfoArtist = "";
            trackInfoYear = "";
            String currentStatus;
            // Any non-zero online value counts as online. The status block then lists current and
            // unique listeners, peak, maximum and bitrate, one per line.
            if (trackInfo.online != 0) {
                currentStatus = getString(R.string.metadata_status_online);
            } else {
                currentStatus = getString(R.string.metadata_status_offline);
            }
            currentStatus = currentStatus + newline +
                            getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
                                                                           trackInfo.uniqueListeners) + newline +
                            getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newline +
                            getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline +
                            getString(R.string.metadata_bitrate, trackInfo.bitrate);
            trackInfoShoutcast = currentStatus;
        } else {
            // Without stream info only the title and description remain; the stream section is
            // emptied and onPrepareDialog hides it.
            trackInfoTitle = item.title;
            trackInfoAlbum = "";
            trackInfoArtist = "";
            trackInfoYear = "";
            trackInfoShoutcast = "";
        }
        trackInfoDescription = item.description;
    }

    /**
     * Builds the listening_to text for one item. With a title, non-empty artist, album and year
     * are added in brackets, joined by commas, and a remote item's URL follows. Without a title
     * the URL alone is used.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            nowPlaying = item.title;
            // For example, an empty title with url "a.mp3" gives "a.mp3", and both empty give the
            // empty string inside the listening_to text.
            if (nowPlaying == null || nowPlaying.length() <= 0) {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.url;
                } else {
                    nowPlaying = "";
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Example: title "Song", artist "Band", no album, year "1999" gives "Song (Band,
                // 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    String extra = "";
                    if (hasArtist) {
                        extra = artist;
                        if (hasAlbum) {
                            extra += ", " + album;
                        }
                        if (hasYear) {
                            extra += ", " + year;
                        }
                    } else if (hasAlbum) {
                        extra = album;
                        if (hasYear) {
                            extra += ", " + year;
                        }
                    } else if (hasYear) {
                        extra = year;
                    }
                    // The bracketed part is added only when at least one of the three is present.
                    nowPlaying += " (" + extra + ")";
                }
                // Only remote items get their URL; local asset names are not shared.
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.url;
                }
            }
        }
        // Always wrapped in listening_to, even when the item is null and nowPlaying is empty.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * True when the path is non-null and differs from the last URI that failed. A null last value
     * makes any path count as new.
     */
    private boolean isNewTrackInfoHtml(String path){
        return path != null && !path.equals(lastTrackInfoHtml);
    }

    /**
     * Routes transport bar taps. Play, pause and stop go to the service as intents, previous and
     * next move either the service or only the local cursor, and the indicators change shuffle and
     * repeat modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this screen's list to the service and starts at its current index, or
            // index 0 without a list.
            if (id == R.id.play) {
                if (audioService != null) {
                    // The list is handed over before the intent so the service plays from this
                    // list and not a previous one.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                                                   audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.tordenor.garrysandhusong.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.tordenor.garrysandhusong.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                                    audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                                   audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this list the service changes track; otherwise only the
                // screen's cursor moves and the rows redraw, with no playback started.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this,
                                                   audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                                                   audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The current mode is read from the stored preference rather than the list, so the
                // toggle matches what onPrepareOptionsMenu checks.
                Playlist.ShuffleMode mode = loadShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = loadRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming each new mode.
                switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                  getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                  getString(R.string.repeating_all_songs));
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
     * Row tap from the adapter; a negative index is ignored.
     */
    @Override
    public void onItemSelected(int trackIndex) {
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Makes a track current and asks the service to play it. The item is looked up through the
     * adapter, so the index counts rows of the adapter's list. Nothing plays without a bound
     * service or a matching item.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            // The cursor moves even when playback cannot start, so the row still shows as current.
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null) {
            // The service reference is set only after a connection, so playback needs
            // onServiceConnected to have run.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setResume(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                                               audioService.getClass());
                playIntent.putExtra("com.tordenor.garrysandhusong.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);
                // Clearing the cached title view makes refreshProgressUi re-read the title for the
                // new track.
                trackTitleView = null;
                
                // If the connection has dropped while the reference remains, the play intent is
                // reused to bind again; otherwise the progress bar refreshes at once.
                if (! serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshProgressUi();
                }
            }
        }
    }
    
    /**
     * Builds a row's context menu. Each entry's group id names the action and its item id carries
     * the track index; onContextItemSelected reads both back.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 opens the track info dialog and is offered only when the item could be
                // read.
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with a phone radio; notification,
            // alarm and share entries depend only on their switches.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    /**
     * Dispatches context menu entries by group id, with the item id as the track index. Every
     * known group returns handled, even when its preconditions fail and nothing is done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean consumed;
        // The item id is the track index set in onCreateItemContextMenu; -1 means the entry
        // belongs to no track and goes to the superclass.
        final int trackIndex = item.getItemId();
        final int groupId = item.getGroupId();
        if (trackIndex != -1) {
            switch (groupId) {
            // Showing dialog 3 makes onPrepareDialog start the fetch for pendingTrackInfoItem, so
            // the item is stored first.
            case 6:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        pendingTrackInfoItem = trackItem;
                        showDialog(3);
                    }
                }
                consumed = true;
                break;
            // Groups 1 to 3 go through the write-settings gate first; without that permission the
            // request is saved and the settings screen offered.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSystemSettings()) {
                        runWithStoragePermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                consumed = true;
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSystemSettings()) {
                        runWithStoragePermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                consumed = true;
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSystemSettings()) {
                        runWithStoragePermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                consumed = true;
                break;
            // Share builds text for the chosen track with formatNowPlaying, not for the one
            // playing.
            case 4:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        if (item2 != null) {
                            String nowPlayingText = formatNowPlaying(item2);
                            // An empty text falls back to the listening_to message with the app
                            // title.
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to,
                                                           AppStrings.getTitle(this, appTitleResId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                consumed = true;
                break;
            // Groups 14 and 15 both play the chosen track.
            case 14:
                playTrackAt(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case 15:
                playTrackAt(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            // Pause and stop (groups 16 and 17) act only when the chosen track is the current
            // track of the list the service is playing; other tracks are ignored.
            case 16:
                if (audioService != null) {
                    if (playlist != null && playlist.isSameAs(audioService.getCurrentPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setResume(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                                        audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                consumed = true;
                break;
            case 17:
                if (audioService != null) {
                    if (playlist != null && playlist.isSameAs(audioService.getCurrentPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setResume(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                                       audioService.getClass());
                        startService(stopIntent);
                    }
                }
                consumed = true;
                break;
            // Resets a track's saved position to 0. The playing track is also sought to the start;
            // otherwise only the cache's stored progress is reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean progressReset;
                    // For example, the current track of the service's list seeks to 0 and, with a
                    // cache service, stores progress 0; another track with no cache service
                    // changes nothing and skips the redraw.
                    if (playlist.isSameAs(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrlAt(trackIndex), 0);
                        }
                        progressReset = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUrlAt(trackIndex), 0);
                        progressReset = true;
                    } else {
                        progressReset = false;
                    }
                    if (progressReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                consumed = true;
                break;
            // Group 11 downloads with autoplay and group 12 without; both accept only cacheable,
            // non-live items.
            case 11:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(trackIndex);
                    if (downloadItem != null && downloadItem.isCacheable()
                            && !downloadItem.streamInfo.isLive()) {
                        // A bound cache service is called directly; otherwise the DOWNLOAD intent
                        // is sent to AudioCacheService.
                        if (cacheService != null) {
                            cacheService.download(downloadItem.url, false, true);
                        } else {
                            Intent downloadIntent = new Intent("com.tordenor.garrysandhusong.AudioCache.action.DOWNLOAD", null,
                                                               getApplicationContext(),
                                                               AudioCacheService.class);
                            downloadIntent.putExtra("com.tordenor.garrysandhusong.extra.FROM_URI", downloadItem.url);
                            downloadIntent.putExtra("com.tordenor.garrysandhusong.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                consumed = true;
                break;
            // Cancelling needs the bound cache service; there is no intent fallback here.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem cancelItem = playlist.getItem(trackIndex);
                    if (cancelItem != null) {
                        cacheService.cancelDownload(cancelItem.url);
                    }
                }
                consumed = true;
                break;
            case 12:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(trackIndex);
                    if (downloadItem != null && downloadItem.isCacheable()
                            && !downloadItem.streamInfo.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(downloadItem.url, false, false);
                        } else {
                            Intent downloadIntent = new Intent("com.tordenor.garrysandhusong.AudioCache.action.DOWNLOAD", null,
                                                               getApplicationContext(),
                                                               AudioCacheService.class);
                            downloadIntent.putExtra("com.tordenor.garrysandhusong.extra.FROM_URI", downloadItem.url);
                            downloadIntent.putExtra("com.tordenor.garrysandhusong.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                consumed = true;
                break;
            // Group 19 deletes the cached copy of a track, through the bound service or a DELETE
            // intent.
            case 19:
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(trackIndex);
                    if (deleteItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(deleteItem.url);
                        } else {
                            Intent deleteIntent = new Intent("com.tordenor.garrysandhusong.AudioCache.action.DELETE", null,
                                                             getApplicationContext(),
                                                             AudioCacheService.class);
                            deleteIntent.putExtra("com.tordenor.garrysandhusong.extra.FROM_URI", deleteItem.url);
                            startService(deleteIntent);
                        }
                    }
                }
                consumed = true;
                break;
            // Unknown groups with a valid index are passed to the superclass too.
            default:
                consumed = super.onContextItemSelected(item);
                break;
            }
        } else {
            consumed = super.onContextItemSelected(item);
        }
        return consumed;
    }

    /**
     * Handles the storage permission prompt raised by runWithStoragePermission, whose request
     * codes 1 to 3 are the sound types. A grant runs setAsSound for the saved track; a denial does
     * nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] ==
                                           PackageManager.PERMISSION_GRANTED) {
                // The track index comes from pendingTrackIndex, since the permission callback
                // carries only the request code.
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] ==
                                           PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] ==
                                           PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // Cleared for every request code, including ones passed to the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    // Hands the new playlist to the service, keeping the service's current track and state
    // when the service is already playing an equivalent playlist.
    private void mergeServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a list. When the service holds no list, the new
        // list is handed over unchanged.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getCurrentPlaylist();
            // Playlist.ensureInitialized is called before the list comparisons.
            if (current != null) {
                Playlist.ensureInitialized();
                // If the service already holds the activity's playlist object itself, index
                // matching is skipped and only the playback state is copied.
                if (!current.isSameObject(playlist)) {
                    // A service busy with an unrelated playlist keeps it; the new list is not
                    // handed over.
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if the item at that index is still the item the
                    // service is playing.
                    int index = current.getCurrentIndex();
                    // Otherwise the playing item is searched in the new list, first as an item and
                    // then by URL. For example, a track at index 3 before an expand that moved it
                    // to index 5 is found at 5.
                    if (index == -1 || !AudioItem.isSameItem(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not valid in the new list leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state so its rows show playing or
                // paused correctly.
                newPlaylist.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }
    
    /**
     * Receives the playlist manager's broadcasts: a loaded or expanded list replaces the screen's
     * list and is merged into the service, a failed load starts an expand, and an expand error
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.tordenor.garrysandhusong.Audio319223.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced, since it compares against the old list. It
                // is true when the service has no list and false when there is no service.
                final boolean isSameAsCurrentPlaylist = audioService != null ?
                    audioService.getCurrentPlaylist() != null ?
                        audioService.getCurrentPlaylist().isSameAs(playlist) : true :
                    false;

                // The stored modes override whatever the loaded file carried.
                final Playlist.RepeatMode currentRepeat = loadRepeatMode();
                final Playlist.ShuffleMode currentShuffle = loadShuffleMode();
                // The manager leaves its result in a static slot; a null slot means nothing is
                // applied.
                Playlist savedPlaylist = Audio319223_PlaylistManager.getLoadedPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;
                    mergeServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    // The loaded list is written back to the file.
                    savePlaylistToDisk();

                    // Only true with a service present, so the calls below have a service to use.
                    if (isSameAsCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshProgressUi();
                    // A paused service on this list restarts the time blink, since the state
                    // broadcast has already passed.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.tordenor.garrysandhusong.Audio319223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved file was missing or too old, so the list is built again from
                // resources.
                expandPlaylist();
            } else if ("com.tordenor.garrysandhusong.Audio319223.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for a loaded list, without writing to disk, since the expand
                // request asked the manager to save.
                final boolean isSameAsCurrentPlaylist = audioService != null ?
                    audioService.getCurrentPlaylist() != null ?
                        audioService.getCurrentPlaylist().isSameAs(playlist) : true :
                    false;

                final Playlist.RepeatMode currentRepeat = loadRepeatMode();
                final Playlist.ShuffleMode currentShuffle = loadShuffleMode();
                Playlist savedPlaylist = Audio319223_PlaylistManager.getLoadedPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;
                    mergeServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    if (isSameAsCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops whether or not a list arrived.
                hideRefreshAction();
            } else if ("com.tordenor.garrysandhusong.Audio319223.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.tordenor.garrysandhusong.Audio319223.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; valueOf throws for a name that
                // matches none.
                String status = intent.getStringExtra("com.tordenor.garrysandhusong.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only ERROR_EXPANDING stops the spinner; other error statuses leave the UI
                    // unchanged.
                    PlaylistStatus error = PlaylistStatus.valueOf(status);
                    switch (error) {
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
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.tordenor.garrysandhusong.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.tordenor.garrysandhusong.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    
    /**
     * Shows play or pause, never both: pause is visible only while playing and the service plays
     * this screen's list.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // A playing service on another list still shows the play button here.
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Mirrors the service's broadcasts into the controls bar. Broadcasts are ignored unless the
     * service plays this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Another screen's playback must not update this bar.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            // STATE_CHANGED carries the new state's name. Preparing, Playing and Stopped stop the
            // blink and show the time; Paused starts it.
            if ("com.tordenor.garrysandhusong.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.tordenor.garrysandhusong.extra.STATE");
                intent.getIntExtra("com.tordenor.garrysandhusong.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                // Preparing resets the bar to 0:00 and shows pause so the controls react before
                // audio starts.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getTitle());
                    }
                    updatePlayPauseButtons(true);
                    if (blinkTimer != null && currentTimeView != null) {
                        blinkTimer.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (progressBar != null) {
                        progressBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                // Paused blinks the current time until playback resumes.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                    break;
                // Playing re-runs refreshProgressUi, which resets the maximum and starts the
                // position poll again.
                case Playing:
                    refreshProgressUi();
                    updatePlayPauseButtons(true);
                    if (blinkTimer != null && currentTimeView != null) {
                        blinkTimer.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                // Stopped resets the seek bar and time, looking the seek bar up if onStop had
                // dropped it.
                case Stopped:
                    if (progressBar == null) {
                        progressBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (progressBar != null) {
                        progressBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null && currentTimeView != null) {
                        blinkTimer.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    // A title is blanked unless it is already the no_track placeholder.
                    if (statusText != null && !statusText.equals(
                                                   getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }

                // Rows redraw on every state change so their playing or paused marks follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.tordenor.garrysandhusong.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only while the seek bar is cached.
                if (progressBar != null) {
                    int seekPosition = intent.getIntExtra("com.tordenor.garrysandhusong.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            } else if ("com.tordenor.garrysandhusong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track placeholder.
                String text = intent.getStringExtra("com.tordenor.garrysandhusong.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // While stopped, new text is blanked if a real title had been shown, keeping a
                    // stopped bar empty.
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.tordenor.garrysandhusong.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.tordenor.garrysandhusong.broadcast.ERROR".equals(action)) {
                // A service error message is shown in place of the track title.
                String errorMessage = intent.getStringExtra("com.tordenor.garrysandhusong.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    
    /**
     * Shows a title in the bar and records it in statusText even when the view is not found, so
     * onSaveInstanceState can still save it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    
    /**
     * The current time view is cached after the first lookup; the blink controller toggles the
     * same view.
     */
    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }
    
    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }
    
    /**
     * Polls the service once a second while it is playing: sets the seek bar and time, then
     * reposts itself. When playback stops or pauses it is not reposted, which ends the poll.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int currentPosition = audioService.getPosition();
                    // -1 marks an unknown position; the time then shows 0:00, and the SeekBar
                    // clamps the negative progress to 0.
                    if (currentPosition != -1) {
                        progressBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.format(currentPosition));
                    } else {
                        progressBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    // Reposting on the seek bar ties the next tick to that view's message queue.
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Rebuilds the progress bar from the service: range, position, total time, title, seek
     * listener and play/pause buttons. Called on start, on connection, on play and on list
     * changes.
     */
    private void refreshProgressUi() {
        // Looked up on every call because onStop drops the cached reference.
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null) {
            // The bar is enabled only while the service plays this screen's list, so dragging
            // cannot seek another list's track.
            if (audioService != null && isPlayingThisPlaylist()) {
                progressBar.setEnabled(true); 
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    // The maximum is the track length, so progress units are the same units as the
                    // service's positions.
                    progressBar.setMax(duration);
                    // The title is taken from the service only when no title view is cached yet.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTitle());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        progressBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.format(currentPosition));
                    } else {
                        progressBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // The poll starts only while playing; Paused and Stopped leave the bar still.
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    progressBar.setProgress(0);
                }
                // The listener is replaced on each call, so only one is ever attached.
                progressBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            public void onProgressChanged(SeekBar seekBar,
                                                          int progress,
                                                          boolean fromUser) {
                                // Only drags by the user seek; progress set by the poll and
                                // broadcasts reports fromUser false and is skipped.
                                if (fromUser && audioService != null) {
                                   if (isPlayingThisPlaylist()) {
                                       audioService.seekTo(progress);
                                   }
                                   setCurrentTime(TimeFormat.format(progress));
                                }
                            }
        
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }
        
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        }
                    );
                
                // Buttons are set here as well because the state broadcast may have arrived before
                // the bind.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Without a matching service the bar stays visible but disabled.
                progressBar.setEnabled(false);
            }
        }
    }
    
    /**
     * Background task that reconciles cache entries with the playlist and playback state,
     * returning a Boolean that says whether anything changed. The outer activity is reached
     * through its activity field.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio319223 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean hasChanges = false;
            // Without both a playlist and a cache service nothing is checked and false is
            // returned.
            if (activity.playlist != null && activity.cacheService != null) {
                final boolean storageAvailable = CachePreferences.isStorageAvailable();
                final boolean autoDownload = CachePreferences.isAutoDownload();
                if (activity.audioService != null) {
                    // With a service, entries are also matched against the track the service
                    // plays.
                    final boolean isPlayingThisList = activity.playlist.isSameAs(activity.audioService.getCurrentPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in as the
                    // current item for the matches checks.
                    final AudioItem activityCurrent = isPlayingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int itemCount = activity.playlist.size();
                    // isCancelled is checked on every pass, so cancel(true) from onStop ends the
                    // loop early.
                    for (int i = 0; i < itemCount && ! isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.url;
                            final boolean isItemCurrent = item.matches(activityCurrent);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // An entry marked saved loses the mark when storage is unavailable
                                // or the cached file is gone.
                                if (cacheItem.saved) {
                                    // The URI must be non-empty before it is turned into a target
                                    // path.
                                    boolean exists = storageAvailable && activity.cacheService != null && uri != null &&
                                                     uri.length() > 0 && new File(activity.cacheService.getTargetPath(uri)).exists();
                                    if (! exists) {
                                        activity.cacheService.setSaved(uri, false);
                                        hasChanges = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.status;
                                // With auto-download on, queued entries start their download,
                                // provided the item is cacheable and not live.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.streamInfo.isLive()) {
                                        activity.cacheService.download(item.url, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state ==
                                           CacheItem.CacheState.STREAMING) {
                                    // A playing or streaming mark on a track other than the
                                    // service's current one is reset to STOPPED.
                                    if (!isPlayingThisList || !isItemCurrent) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        hasChanges = true;
                                    }
                                }
                            }
                            // The current track of this list gets PLAYING, STREAMING or PAUSED
                            // from the service's live state.
                            if (isPlayingThisList && isItemCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        hasChanges = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        hasChanges = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no service, only the saved-file check runs.
                    final int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && ! isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.url;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.saved) {
                                    boolean exists = storageAvailable && activity.cacheService != null && uri != null &&
                                            uri.length() > 0 && new File(activity.cacheService.getTargetPath(uri)).exists();
                                    if (! exists) {
                                        activity.cacheService.setSaved(uri, false);
                                        hasChanges = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Boxed because the task uses raw Object types for its parameters and result.
            return new Boolean(hasChanges);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows redraw only if something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            final boolean hasChanges = ((Boolean)result).booleanValue();
            // For example, one entry whose file vanished makes hasChanges true and the list
            // redraws once.
            if (! isCancelled() && hasChanges) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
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
     * Connection to the cache service. On connect it takes the service from the binder's reference
     * and queues loading of "Audio319223_cache.dat".
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder service) {
                ServiceBinder binder = (ServiceBinder) service;
                cacheService = (AudioCacheService) binder.serviceReference.get();
                cacheBound = true;
                // The cache file name is built from the screen name, so each screen keeps its own
                // cache index.
                cacheService.queueLoad("Audio319223"+"_cache.dat");
            }

            // Disconnect lowers the bound flag and drops the handle.
            public void onServiceDisconnected(ComponentName className) {
                cacheBound = false;
                cacheServiceHandle = null;
            }
        };

    /**
     * Connection to the playback service. On connect it refreshes the controls, shares one
     * playlist object with the service where possible, handles a pending autostart, and redraws
     * the mode indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder service) {
                ServiceBinder binder = (ServiceBinder) service;
                audioService = (AudioService) binder.serviceReference.get();
                serviceBound = true;
                refreshProgressUi();
                // A paused service starts the blink at once, since no state broadcast arrives for
                // an unchanged state.
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }

                // Needs both a list here and the service reference just set.
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getCurrentPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        // When the service already holds an equivalent list, this screen adopts
                        // the service's object, so both sides see one list's index and modes.
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setResume(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // A service with no list, or an empty one, receives this screen's list.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setResume(false);
                    }

                    // A pending autostart waiting for the service starts track 0 now.
                    if (refreshPending) {
                        playTrackAt(0);
                        refreshPending = false;
                    }
                }
                // Indicators come from the stored preferences, which setShuffleMode and
                // setRepeatMode keep in step with both lists.
                updateShuffleIcon(loadShuffleMode());
                updateRepeatIcon(loadRepeatMode());
            }

            // Only the bound flag drops; the service reference and serviceBinding stay, so onStop
            // still unbinds.
            public void onServiceDisconnected(ComponentName className) {
                serviceBound = false;
            }
        };

    /**
     * Blink controller for the current time while paused; each tick flips the time text between
     * visible and hidden.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
	        public void run() {
	            if (currentTimeView != null) {
		            // INVISIBLE keeps the text's space in the layout, so the bar does not shift
		            // while blinking.
		            if (blinkVisible) {
		                currentTimeView.setVisibility(View.VISIBLE);
		            } else {
		                currentTimeView.setVisibility(View.INVISIBLE);
		            }
		            blinkVisible = !blinkVisible;
		        }
	        }
	    });
}
