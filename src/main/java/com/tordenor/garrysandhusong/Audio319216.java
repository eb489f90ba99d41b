/*
 * Runs a single audio playlist screen. It shows the tracks in a RecyclerView, sends play, pause,
 * stop, previous and next requests to a bound AudioService as intents, and keeps the seek bar,
 * time labels, title and buttons in step with the service's broadcasts. The playlist is either
 * built at once from array resources or obtained from Audio319216_PlaylistManager, which loads,
 * expands and saves it in the background and answers with broadcasts; each new playlist replaces
 * the `playlist` field and is synchronised into the service. The fields `playlist`, `audioService`
 * and `cacheService` are shared by the click handlers, the broadcast receivers and the background
 * CacheSyncTask, and most handlers quietly do nothing while one of them is null. onCreate builds
 * the views and starts loading, onStart binds the service and registers the receivers, and onStop
 * undoes both, so service broadcasts are handled only between onStart and onStop.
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
 * Acts as its own click listener for the player buttons and as the playlist adapter's selection
 * and context-menu listener, so the adapter created in refreshTrackList calls back into
 * onPlaylistItemClick and populateItemContextMenu.
 */
public class Audio319216 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemSelectionListener,
        PlaylistAdapter.ContextMenuListener
{
  /**
   * Name of the shared preferences file that holds the shuffle and repeat modes. The list scroll
   * index, playback state and current track are written with getPreferences instead, which uses a
   * separate activity-private file.
   */
  private static final String PREFS_NAME = "com.tordenor.garrysandhusong.AudioActivity";

  // Preferences keys
  private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
  /**
   * The stored value is the enum name, and loadRepeatMode turns it back with valueOf, so renaming
   * a RepeatMode constant makes an older stored value throw IllegalArgumentException on load.
   */
  private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
  /**
   * Written by savePlaybackState from the activity playlist's playback state name and current
   * index, into the getPreferences file rather than the PREFS_NAME file.
   */
  private static final String STATE_KEY = "playerState";
  private static final String CURRENT_TRACK_KEY = "currentTrack";
  /**
   * Holds the index of the first fully visible row, saved in savePlaybackState and used by
   * refreshTrackList to scroll the list back to the same place.
   */
  private static final String LIST_INDEX_KEY = "listIndex";

  // Playlist
  private static final String PLAYLIST_FILENAME = "Audio319216_playlist.json";
  /**
   * The same key is given to the resource builder in onCreate and to the builder in
   * expandPlaylist, so both ways of producing this playlist label it identically.
   */
  private static final String PLAYLIST_KEY = "Audio319216/playlist_799857_702461_319216";
  /**
   * 86,400,000 ms, which is one day. It is passed with the LOAD request from onCreate and
   * onRestart, while onCreate passes 0 instead when it is restoring a track information dialog.
   */
  private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

  // Playlist manager actions, extras and broadcasts
  private static final String PLAYLIST_ACTION_LOAD =
      "com.tordenor.garrysandhusong.Audio319216.PlaylistManager.action.LOAD";
  /**
   * Actions understood by Audio319216_PlaylistManager: LOAD is sent by refreshPlaylist, EXPAND by
   * expandPlaylist and SAVE by savePlaylist, each with the playlist file name as an extra.
   */
  private static final String PLAYLIST_ACTION_EXPAND =
      "com.tordenor.garrysandhusong.Audio319216.PlaylistManager.action.EXPAND";
  private static final String PLAYLIST_ACTION_SAVE =
      "com.tordenor.garrysandhusong.Audio319216.PlaylistManager.action.SAVE";
  private static final String PLAYLIST_EXTRA_FILENAME =
      "com.tordenor.garrysandhusong.PlaylistManager.extra.FILENAME";
  private static final String PLAYLIST_EXTRA_MAX_AGE_MILLISECS =
      "com.tordenor.garrysandhusong.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String PLAYLIST_EXTRA_FILES_RES_ID =
      "com.tordenor.garrysandhusong.PlaylistManager.extra.FILES_RES_ID";
  private static final String PLAYLIST_EXTRA_TITLES_RES_ID =
      "com.tordenor.garrysandhusong.PlaylistManager.extra.TITLES_RES_ID";
  private static final String PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID =
      "com.tordenor.garrysandhusong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String PLAYLIST_EXTRA_TRACK_TYPES_RES_ID =
      "com.tordenor.garrysandhusong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING =
      "com.tordenor.garrysandhusong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String PLAYLIST_EXTRA_STATUS =
      "com.tordenor.garrysandhusong.PlaylistManager.extra.STATUS";
  /**
   * Replies from the playlist manager, registered in onStart and handled by
   * PlaylistManagerReceiver. NOT_LOADED leads to an expand request, LOADED and EXPANDED replace
   * the playlist, and ERROR carries a PlaylistStatus name in PLAYLIST_EXTRA_STATUS.
   */
  private static final String PLAYLIST_LOADED_ACTION =
      "com.tordenor.garrysandhusong.Audio319216.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String PLAYLIST_NOT_LOADED_ACTION =
      "com.tordenor.garrysandhusong.Audio319216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String PLAYLIST_SAVED_ACTION =
      "com.tordenor.garrysandhusong.Audio319216.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String PLAYLIST_EXPANDED_ACTION =
      "com.tordenor.garrysandhusong.Audio319216.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String PLAYLIST_ERROR_ACTION =
      "com.tordenor.garrysandhusong.Audio319216.PlaylistManager.broadcast.ERROR";

  // Audio service actions, extras and broadcasts
  private static final String AUDIO_ACTION_START = "com.tordenor.garrysandhusong.audio.action.START";
  /**
   * Broadcasts from the audio service, registered in onStart; AudioServiceReceiver acts on them
   * only while the service's playlist matches this activity's playlist.
   */
  private static final String AUDIO_STATE_CHANGED_ACTION =
      "com.tordenor.garrysandhusong.broadcast.STATE_CHANGED";
  private static final String AUDIO_NOW_PLAYING_TEXT_CHANGED_ACTION =
      "com.tordenor.garrysandhusong.broadcast.NOW_PLAYING_TEXT_CHANGED";
  private static final String AUDIO_POSITION_CHANGED_ACTION =
      "com.tordenor.garrysandhusong.broadcast.POSITION_CHANGED";
  private static final String AUDIO_TRACK_CHANGED_ACTION =
      "com.tordenor.garrysandhusong.broadcast.TRACK_CHANGED";
  private static final String AUDIO_ERROR_ACTION = "com.tordenor.garrysandhusong.broadcast.ERROR";
  /**
   * Holds an AudioService.PlaybackState constant name, which AudioServiceReceiver parses with
   * valueOf, so a null or unknown value throws there.
   */
  private static final String EXTRA_STATE = "com.tordenor.garrysandhusong.extra.STATE";
  private static final String EXTRA_PLAYER_TYPE = "com.tordenor.garrysandhusong.extra.PLAYER_TYPE";
  private static final String EXTRA_SEEK_POSITION = "com.tordenor.garrysandhusong.extra.SEEK_POSITION";
  private static final String EXTRA_NOW_PLAYING_TEXT =
      "com.tordenor.garrysandhusong.extra.NOW_PLAYING_TEXT";
  private static final String EXTRA_ERROR_MESSAGE = "com.tordenor.garrysandhusong.extra.ERROR_MESSAGE";
  /**
   * Extra on the play intent giving the position within the playlist handed to the service just
   * before. onClick sends the playlist's current index and playTrack sends the clicked index.
   */
  private static final String EXTRA_TRACK_INDEX = "com.tordenor.garrysandhusong.extra.TRACK_INDEX";

  // Audio cache service
  private static final String AUDIO_CACHE_ACTION_DOWNLOAD =
      "com.tordenor.garrysandhusong.AudioCache.action.DOWNLOAD";
  /**
   * Cache actions are sent as intents only when cacheService is not bound; with a bound service
   * the activity calls download or deleteCached on it directly.
   */
  private static final String AUDIO_CACHE_ACTION_DELETE =
      "com.tordenor.garrysandhusong.AudioCache.action.DELETE";
  private static final String AUDIO_CACHE_EXTRA_FROM_URI = "com.tordenor.garrysandhusong.extra.FROM_URI";
  private static final String AUDIO_CACHE_EXTRA_AUTOPLAY = "com.tordenor.garrysandhusong.extra.AUTOPLAY";
  /**
   * Passed to cacheService.queueLoad as soon as the cache service connects.
   */
  private static final String AUDIO_CACHE_FILENAME = "Audio319216_cache.dat";

  // Set ringtone service
  private static final String RINGTONE_SET_ACTION =
      "com.tordenor.garrysandhusong.SetRingtoneService.RINGTONE_SET";
  private static final String RINGTONE_ERROR_ACTION =
      "com.tordenor.garrysandhusong.SetRingtoneService.ERROR";
  /**
   * Extras for the SetRingtoneService intent built in setTrackAs: the AudioItem, the playlist's
   * folder and a RingtoneManager type constant.
   */
  private static final String RINGTONE_EXTRA_AUDIO_ITEM =
      "com.tordenor.garrysandhusong.SetRingtoneService.AUDIO_ITEM";
  private static final String RINGTONE_EXTRA_AUDIO_FOLDER =
      "com.tordenor.garrysandhusong.SetRingtoneService.AUDIO_FOLDER";
  private static final String RINGTONE_EXTRA_RINGTONE_TYPE =
      "com.tordenor.garrysandhusong.SetRingtoneService.RINGTONE_TYPE";

  // Context menu groups; the first three are also permission request codes
  private static final int CONTEXT_SET_RINGTONE = 1;
  private static final int CONTEXT_SET_NOTIFICATION = 2;
  private static final int CONTEXT_SET_ALARM = 3;
  private static final int CONTEXT_SHARE = 4;
  private static final int CONTEXT_TRACK_INFO = 6;
  /**
   * Each context menu entry takes one of these values as its group id and the playlist position as
   * its item id, and onContextItemSelected switches on the group.
   */
  private static final int CONTEXT_DOWNLOAD_AUTOPLAY = 11;
  private static final int CONTEXT_DOWNLOAD = 12;
  private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
  private static final int CONTEXT_PLAY_FROM_START = 14;
  private static final int CONTEXT_PLAY_FROM_POSITION = 15;
  private static final int CONTEXT_PAUSE = 16;
  private static final int CONTEXT_STOP = 17;
  private static final int CONTEXT_RESET_POSITION = 18;
  private static final int CONTEXT_DELETE_DOWNLOAD = 19;

  /**
   * Kept apart from the context group values 1 to 3 so that onActivityResult can tell the return
   * from the system write-settings screen apart from other results.
   */
  private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

  // Dialogs
  static final int SHOW_TRACK_INFO_DIALOG = 2;
  /**
   * Managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog. The progress
   * dialog is shown first and preparing it starts the lookup; showTrackInfo then removes it and
   * shows SHOW_TRACK_INFO_DIALOG.
   */
  static final int TRACK_INFO_PROGRESS_DIALOG = 3;

  /**
   * Status bar color received in onToolbarSwatchReady and painted onto the music controls bar.
   */
  private int toolbarColor;

  /** Text to show in the audio status display. */
  private String statusText;

  /** Audio service bound with the activity. */
  private AudioService audioService;

  /** Receives messages from the audio service. */
  private AudioServiceReceiver audioReceiver;

  /** Audio cache service. */
  private boolean cacheBound;
  /**
   * Set from cacheConnection. CacheSyncTask reads it from its background thread, and every caller
   * checks it for null and either falls back to a service intent or skips the action.
   */
  private AudioCacheService cacheService;

  /** Receiver for SetRingtoneService messages. */
  private SetRingtoneReceiver ringtoneReceiver;

  /** Receiver for messages from the playlist manager. */
  private PlaylistManagerReceiver playlistReceiver;

  /**
   * Cancelled and cleared in onStop so that a pending run does not refresh the list after the
   * activity stops.
   */
  private CacheSyncTask cacheTask;

  // Track information
  private View trackInfoView;
  /**
   * The trackInfo fields hold the content of the track information dialog. onSaveInstanceState
   * saves them and onCreate restores them, so onPrepareDialog can refill a dialog recreated after
   * a configuration change, and trackInfoScrollY restores its scroll offset.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /** Audio item to get information about. */
  AudioItem pendingTrackInfo;

  /** Background task that gets the track information. */
  TrackInfoTask currentTask;

  /** Uri of the last stream whose track information could not be fetched. */
  volatile String lastBadHtml;

  /** Indicates whether playlist can potentially be expanded. */
  private boolean playlistExpandable;

  /** Starts playing the first track once the playlist is ready. */
  private boolean refreshPending;

  /** Signals that we are retaining the instance for a configuration change. */
  private boolean retainingInstance;

  /** List of the playlist tracks. */
  protected RecyclerView trackList;

  /** Layout manager for the recycler view. */
  protected LinearLayoutManager layoutManager;

  /** Refresh action menu item. */
  private MenuItem refreshItem;

  /** Shows refresh progress once the refresh action exists. */
  private boolean progressRefreshPending;

  /** Whether the options menu has a refresh action. */
  private boolean needRefreshAction;

  /** The track information dialog is visible. */
  boolean showingTrackInfo;

  /** Current playlist. */
  private Playlist playlist;

  /** Cleared when the cache service disconnects. */
  private CacheServiceHandle cacheHandle;

  /** Progress bar for track. */
  private SeekBar seekBar;

  /** Current and total time text displays. */
  private TextView currentTimeView;
  /**
   * Looked up lazily in setTotalTimeText and kept; unlike the title view and the seek bar, it is
   * not cleared in onStop.
   */
  private TextView totalTimeView;

  /** Track title text display. */
  private TextView trackTitleView;

  /** Play and pause buttons. */
  private ImageButton playButton;
  /**
   * Cached by onCreate or updatePlayPauseButtons, which keeps exactly one of the two buttons
   * visible at a time.
   */
  private ImageButton pauseButton;

  /** Resource id of the default share text. */
  int appTitleResId = -1;

  /**
   * Request code of a pending permission request.
   * Must be -1 if there is no pending request.
   */
  private int pendingRequestCode = -1;

  /** When a pending request exists this is the track index argument. */
  private int pendingTrackIndex = -1;

  /** Specific player type being used. */
  private PlayerType playerType = PlayerType.STREAM;

  /** Used for Toasts. */
  private Toast toast = null;

  /** the color used for tinted widgets */
  private int activeTint = 0xDFFFFFFF;

  /** the color used for inactive tinted widgets */
  private int inactiveTint = 0xDFFFFFFF;

  /** Flag set when service is bound. */
  private boolean serviceBound = false;

  /** Bind request active. */
  private boolean bindRequested = false;

  /** Context menu actions. */
  private boolean ringtoneMenuEnabled = true;
  /**
   * These flags decide both which entries populateItemContextMenu adds and whether
   * onContextItemSelected acts on the matching group.
   */
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;

  /** True if the next blink step shows the current time, false if it hides it. */
  private boolean blinkOn = false;

  /**
   * Created during construction, so it posts to the main thread's looper; task callbacks use it to
   * touch dialogs and toasts.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation read in onCreate; it stays -1 until then.
   */
  private int lastRotation = -1;
  private static boolean autoStartEnabled = true;

  /** Checks whether the parent activity is reachable. */
  private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

  /**
   * Binding callback for the audio service, whose bind may come from onStart or from playTrack; it
   * decides whether the activity's playlist or the service's playlist is kept.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName classname, IBinder svc) {
      // The binder exposes the service through binder.service.get(); the cast assumes the bound
      // service is the AudioService named in the bind intents.
      ServiceBinder binder = (ServiceBinder) svc;
      audioService = (AudioService) binder.serviceReference.get();
      // Setting serviceBound here keeps onStart and playTrack from binding a second time.
      serviceBound = true;
      updateSeekBar();
      if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if (blinker != null) {
          blinker.start();
        }
      }
      // A service with no playlist or an empty one receives this activity's playlist without auto
      // start. A service already holding a matching playlist keeps it, and the activity adopts
      // that same object, so the adapter and the service share one current index and state. Any
      // other service playlist is left untouched.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getCurrentPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setResume(false);
        } else if (playlist.isSameAs(servicePlaylist)) {
          // use the playlist the service already has
          playlist = servicePlaylist;
          audioService.startIndex = 0;
          audioService.setResume(false);
          PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
        // refreshPending can be set while no service is bound. Starting the first track here and
        // then clearing the flag makes the deferred start happen exactly once.
        if (refreshPending) {
          playTrack(0);
          refreshPending = false;
        }
      }
      // The icons are taken from the stored preferences rather than from the service, so they
      // reflect the user's last choice.
      updateShuffleIcon(loadShuffleMode());
      updateRepeatIcon(loadRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName classname) {
      // Only the flag is cleared. audioService keeps its last value until onDestroy, so later null
      // checks on it still pass.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName classname, IBinder svc) {
      ServiceBinder binder = (ServiceBinder) svc;
      cacheService = (AudioCacheService) binder.serviceReference.get();
      cacheBound = true;
      // Starts loading the cache state from its file right after binding, before any cache query
      // from this activity.
      cacheService.queueLoad(AUDIO_CACHE_FILENAME);
    }

    @Override
    public final void onServiceDisconnected(ComponentName classname) {
      cacheBound = false;
      // cacheService itself is not cleared here, only the flag and cacheHandle.
      cacheHandle = null;
    }
  };

  /**
   * Each run flips the time label's visibility. blinkOn starts false, so the first run hides the
   * label and the next one shows it again.
   */
  private BlinkController blinker = new BlinkController(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        if (blinkOn) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkOn = !blinkOn;
      }
    }
  });

  /**
   * Polls the service position once a second and reschedules itself only while the service reports
   * playing, so the loop ends by itself on pause or stop; a position of -1 shows 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int seekPosition = audioService.getPosition();
          if (seekPosition != -1) {
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormat.format(seekPosition));
          } else {
            seekBar.setProgress(seekPosition);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /** Returns text for Now Playing action. */
  private String formatNowPlaying(AudioItem audioItem) {
    // Builds the share text for one item. Example: title "Song", artist "A", no album and year
    // "1999" give "Song (A, 1999)", and a streaming item then gets " " plus its uri. An empty
    // title falls back to the uri alone, with no parenthesis or suffix, and a null item yields the
    // empty string. In every case the result is wrapped in the listening_to format string.
    String nowPlayingText = "";
    if (audioItem != null) {
      nowPlayingText = audioItem.title;
      if (nowPlayingText == null || nowPlayingText.length() <= 0) {
        nowPlayingText = (audioItem.url != null && audioItem.url.length() > 0 ? audioItem.url : "");
      } else {
        String artistText = audioItem.artist;
        String albumText = audioItem.album;
        String yearText = audioItem.year;
        boolean hasArtist = artistText != null && artistText.length() > 0;
        boolean hasAlbum = albumText != null && albumText.length() > 0;
        boolean hasYear = yearText != null && yearText.length() > 0;
        // Empty strings count as missing, so the parenthesis is added only when at least one of
        // artist, album or year has text, and commas join only the parts that are present.
        if (hasArtist || hasAlbum || hasYear) {
          nowPlayingText += " (";
          if (hasArtist) {
            nowPlayingText += artistText;
            if (hasAlbum) {
              nowPlayingText += ", " + albumText;
            }
            if (hasYear) {
              nowPlayingText += ", " + yearText;
            }
          } else if (hasAlbum) {
            nowPlayingText += albumText;
            if (hasYear) {
              nowPlayingText += ", " + yearText;
            }
          } else if (hasYear) {
            nowPlayingText += yearText;
          }
          nowPlayingText += ")";
        }
        if (audioItem.isRemote()) {
          if (nowPlayingText.length() > 0) {
            nowPlayingText += " ";
          }
          nowPlayingText += audioItem.url;
        }
      }
    }
    return getString(R.string.listening_to, nowPlayingText);
  }

  /**
   * Second step of the ringtone flow, reached once writing settings is allowed. The request code
   * and track index are stored first because the dialog callbacks and onRequestPermissionsResult
   * read them later, after this call has returned.
   */
  private void requestStoragePermissionThenSet(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    // A result other than PERMISSION_GRANTED means the storage permission is still
    // needed.
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // When a rationale should be shown, a confirmation dialog asks first. Its positive button
      // requests the permission; the negative button, any other button or cancelling clears the
      // pending request so that a later result cannot act on stale values.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Audio319216.this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
              }
            }
        );
      } else {
        // Without a rationale the request is made at once, and the outcome arrives in
        // onRequestPermissionsResult with this code.
        ActivityCompat.requestPermissions(this,
            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    } else {
      // When the permission is already held, the request code maps straight to its RingtoneManager
      // type, and the pending values are cleared because nothing is waiting.
      switch (requestCode) {
        case CONTEXT_SET_RINGTONE:
          setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case CONTEXT_SET_NOTIFICATION:
          setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case CONTEXT_SET_ALARM:
          setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /** Sends a load intent to the playlist manager service. */
  private void refreshPlaylist(long maxAgeMillis) {
    // The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes
    // PlaylistManagerReceiver ask for an expansion instead.
    Intent intent = new Intent(PLAYLIST_ACTION_LOAD, null,
        this, Audio319216_PlaylistManager.class);
    intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
    intent.putExtra(PLAYLIST_EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
    startService(intent);
  }

  private boolean isNewHtml(String htmlSource) {
    // Returns false for a null uri and for the uri whose live lookup last failed, so
    // onPrepareDialog does not repeat a failed lookup. For example, after a failure on "u1" a new
    // request for "u1" opens the dialog without fetching, while "u2" is still fetched.
    return htmlSource != null && !htmlSource.equals(lastBadHtml);
  }

  /** Returns true if the cached file for the uri exists. */
  private boolean cachedFileExists(String uri) {
    // Returns false whenever the cache service is not bound or the uri is null or empty; otherwise
    // it checks for the file at the cache service's target path for that uri.
    return cacheService != null && uri != null && uri.length() > 0
        && new File(cacheService.getTargetPath(uri)).exists();
  }

  /** Shows the track information dialog for the item. */
  void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
    // Clearing currentTask and pendingTrackInfo first marks the lookup as finished, so cancelling
    // the progress dialog later does nothing and the pending item is not saved again.
    currentTask = null;
    pendingTrackInfo = null;
    if (handler != null) {
      // The dialog work is posted to the handler so that it runs on the main thread even when the
      // task callback arrives on another thread.
      handler.post(
          new Runnable() {
            @Override
            public final void run() {
              removeDialog(TRACK_INFO_PROGRESS_DIALOG);
              // A non-empty Shoutcast result puts the stream's own title under the item title,
              // separated by two line separators, and lists status, current and unique listeners,
              // peak, maximum and bitrate. A status of 0 is shown as offline and any other value
              // as online.
              if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                String newLine = System.getProperty("line.separator");
                if (shoutcastInfo.getStreamTitle().length() > 0) {
                  trackInfoTitle = audioItem.title + newLine + newLine
                      + shoutcastInfo.getStreamTitle();
                } else {
                  trackInfoTitle = audioItem.title;
                }
                trackInfoShoutcast =
                    (shoutcastInfo.online != 0 ?
                        getString(R.string.metadata_status_online) :
                        getString(R.string.metadata_status_offline)) + newLine +
                        getString(R.string.metadata_current_listeners,
                            shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newLine +
                        getString(R.string.metadata_peak_listeners,
                            shoutcastInfo.peakListeners) + newLine +
                        getString(R.string.metadata_max_listeners,
                            shoutcastInfo.maxListeners) + newLine +
                        getString(R.string.metadata_bitrate,
                            shoutcastInfo.bitrate);
              } else {
                trackInfoTitle = audioItem.title;
                trackInfoShoutcast = "";
              }
              // Artist, album and year are always emptied here, so onPrepareDialog hides those
              // sections, and the scroll offset starts at 0 for a newly shown dialog.
              trackInfoArtist = "";
              trackInfoAlbum = "";
              trackInfoYear = "";
              trackInfoDescription = audioItem.description;
              trackInfoScrollY = 0;
              showingTrackInfo = true;
              showDialog(SHOW_TRACK_INFO_DIALOG);
              isNewHtml(audioItem.url);
            }
          }
      );
    }
  }

  /** Sets the specified shuffle mode for the activity and service playlists. */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
    // The activity playlist and the service playlist are updated separately because they can be
    // different objects. The service copy is reshuffled only when there is no activity playlist or
    // when sameTracksAs reports a difference, so one shared track set is not shuffled twice.
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getCurrentPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist != null ? !servicePlaylist.sameContent(playlist) : true) {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIcon(shuffleMode);
    // commit writes synchronously, so a loadShuffleMode call made right afterwards already sees
    // the new value; the shuffle button's toggle in onClick relies on that value.
    SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
        editor.commit();
      }
    }
    // Menu selections pass null and show no toast; only the control buttons pass text.
    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      // SHUFFLE keeps whatever drawable is already set and only switches to the active tint; every
      // other mode resets the drawable and uses the inactive tint.
      switch (shuffleMode) {
        case SEQUENTIAL:
          shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          shuffle.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /** Sets the specified repeat mode for the service and activity playlists. */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
    // Unlike shuffle, repeat is set on the service through setRepeatMode rather than through its
    // playlist field. It is then mirrored on the activity playlist and saved.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);
    SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString(REPEAT_MODE_KEY, repeatMode.name());
        editor.commit();
      }
    }
    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      // ONE_TRACK swaps to the repeat-one drawable with the active tint, ALL_TRACKS uses the plain
      // repeat drawable with the active tint, and OFF or any other value uses the plain drawable
      // with the inactive tint.
      switch (repeatMode) {
        case OFF:
          repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeat.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          repeat.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = true;
    // populateItemContextMenu uses the playlist position as the item id, so the id here is the
    // track index; an id of -1 marks an item this activity did not create, and it goes to the
    // superclass.
    int playlistIndex = item.getItemId();
    if (playlistIndex == -1) {
      handled = super.onContextItemSelected(item);
    } else {
      switch (item.getGroupId()) {
        case CONTEXT_SET_RINGTONE:
          if (ringtoneMenuEnabled) {
            // Setting a sound needs two grants in order. If the system write-settings permission
            // is missing, requestSettingsPermission sends the user to its screen and
            // onActivityResult resumes with the storage step; otherwise the storage step runs now.
            if (canWriteSettings()) {
              requestStoragePermissionThenSet(CONTEXT_SET_RINGTONE, playlistIndex);
            } else {
              requestSettingsPermission(CONTEXT_SET_RINGTONE, playlistIndex);
            }
          }
          break;
        case CONTEXT_SET_NOTIFICATION:
          if (notificationMenuEnabled) {
            if (canWriteSettings()) {
              requestStoragePermissionThenSet(CONTEXT_SET_NOTIFICATION, playlistIndex);
            } else {
              requestSettingsPermission(CONTEXT_SET_NOTIFICATION, playlistIndex);
            }
          }
          break;
        case CONTEXT_SET_ALARM:
          if (alarmMenuEnabled) {
            if (canWriteSettings()) {
              requestStoragePermissionThenSet(CONTEXT_SET_ALARM, playlistIndex);
            } else {
              requestSettingsPermission(CONTEXT_SET_ALARM, playlistIndex);
            }
          }
          break;
        case CONTEXT_SHARE:
          if (shareMenuEnabled) {
            // The share intent is built only for an existing item; a missing playlist or item
            // shows an error toast and nothing is started.
            Intent shareIntent = null;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(playlistIndex);
              if (audioItem != null) {
                String nowPlayingText = formatNowPlaying(audioItem);
                if (nowPlayingText.length() == 0) {
                  nowPlayingText = getString(R.string.listening_to,
                      AppStrings.getTitle(this, appTitleResId));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }
          break;
        case CONTEXT_TRACK_INFO:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(playlistIndex);
            if (audioItem != null) {
              audioItem.streamInfo.isLive();
              // Only records the item and shows the progress dialog; the lookup itself starts in
              // onPrepareDialog, which reads pendingTrackInfo.
              pendingTrackInfo = audioItem;
              showDialog(TRACK_INFO_PROGRESS_DIALOG);
            }
          }
          break;
        case CONTEXT_DOWNLOAD_AUTOPLAY:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(playlistIndex);
            // Downloads are limited to downloadable, non-live items. A bound cache service is
            // called directly; otherwise an AudioCacheService intent carries the uri and the
            // AUTOPLAY flag, which is true here and false for CONTEXT_DOWNLOAD.
            if (audioItem != null && audioItem.isCacheable() && !audioItem.streamInfo.isLive()) {
              if (cacheService != null) {
                cacheService.download(audioItem.url, false, true);
              } else {
                Intent intent = new Intent(AUDIO_CACHE_ACTION_DOWNLOAD, null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra(AUDIO_CACHE_EXTRA_FROM_URI, audioItem.url);
                intent.putExtra(AUDIO_CACHE_EXTRA_AUTOPLAY, true);
                startService(intent);
              }
              getAnalyticsEvent();
              getActivityTitleForAnalytics();
            }
          }
          break;
        case CONTEXT_DOWNLOAD:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(playlistIndex);
            if (audioItem != null && audioItem.isCacheable() && !audioItem.streamInfo.isLive()) {
              if (cacheService != null) {
                cacheService.download(audioItem.url, false, false);
              } else {
                Intent intent = new Intent(AUDIO_CACHE_ACTION_DOWNLOAD, null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra(AUDIO_CACHE_EXTRA_FROM_URI, audioItem.url);
                intent.putExtra(AUDIO_CACHE_EXTRA_AUTOPLAY, false);
                startService(intent);
              }
            }
          }
          break;
        case CONTEXT_CANCEL_DOWNLOAD:
          if (playlist != null && cacheService != null) {
            AudioItem audioItem = playlist.getItem(playlistIndex);
            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.url);
            }
          }
          break;
        case CONTEXT_PLAY_FROM_START:
          playTrack(playlistIndex);
          getAnalyticsEvent();
          getActivityTitleForAnalytics();
          break;
        case CONTEXT_PLAY_FROM_POSITION:
          playTrack(playlistIndex);
          getAnalyticsEvent();
          getActivityTitleForAnalytics();
          break;
        // Pause and stop apply only when the service plays this playlist and the chosen row is its
        // selected track; other rows are ignored.
        case CONTEXT_PAUSE:
          if (audioService != null && playlist != null) {
            if (playlist.isSameAs(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(
                playlistIndex)) {
              audioService.startIndex = 0;
              audioService.setResume(false);
              startService(new Intent(audioService.getPauseAction(), null,
                  this, audioService.getClass()));
            }
          }
          break;
        case CONTEXT_STOP:
          if (audioService != null && playlist != null) {
            if (playlist.isSameAs(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(
                playlistIndex)) {
              audioService.startIndex = 0;
              audioService.setResume(false);
              startService(new Intent(audioService.getStopAction(), null,
                  this, audioService.getClass()));
            }
          }
          break;
        case CONTEXT_RESET_POSITION:
          if (audioService != null && playlist != null) {
            // changed records whether a stored position was reset. On the selected track of the
            // playing playlist the service seeks to 0 and the cache position is zeroed; on any
            // other track only the cache position is zeroed, which needs a bound cache service.
            // The list is redrawn only when something changed.
            boolean changed;
            if (playlist.isSameAs(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(
                playlistIndex)) {
              audioService.startIndex = 0;
              audioService.setResume(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.setProgress(playlist.getUrlAt(playlistIndex), 0);
              }
              changed = true;
            } else if (cacheService != null) {
              cacheService.setProgress(playlist.getUrlAt(playlistIndex), 0);
              changed = true;
            } else {
              changed = false;
            }
            if (changed) {
              RecyclerView.Adapter adapter = trackList.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        case CONTEXT_DELETE_DOWNLOAD:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(playlistIndex);
            if (audioItem != null) {
              if (cacheService != null) {
                cacheService.deleteCached(audioItem.url);
              } else {
                Intent intent = new Intent(AUDIO_CACHE_ACTION_DELETE, null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra(AUDIO_CACHE_EXTRA_FROM_URI, audioItem.url);
                startService(intent);
              }
            }
          }
          break;
        default:
          handled = super.onContextItemSelected(item);
          break;
      }
    }
    return handled;
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        // Play hands the activity playlist to the service first, then starts the current index, or
        // 0 when there is no playlist, with player type 0. Nothing happens before the service is
        // bound.
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent playIntent = new Intent(audioService.getPlayAction(), null,
              this, audioService.getClass());
          playIntent.putExtra(EXTRA_TRACK_INDEX,
              playlist != null ? playlist.getCurrentIndex() : 0);
          playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
          startService(playIntent);
          getAnalyticsEvent();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
              this, audioService.getClass());
          startService(pauseIntent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null,
              this, audioService.getClass());
          startService(stopIntent);
        }
      } else if (id == R.id.prev) {
        // When the service plays this playlist, previous and next go to the service; otherwise
        // only the local cursor moves and the list is redrawn, without starting playback.
        if (isPlayingCurrentPlaylist()) {
          Intent prevIntent = new Intent(audioService.getPrevAction(), null,
              this, audioService.getClass());
          startService(prevIntent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = trackList.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          Intent nextIntent = new Intent(audioService.getNextAction(), null,
              this, audioService.getClass());
          startService(nextIntent);
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = trackList.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // The toggle reads the stored preference rather than the playlist field, so it works
        // before any playlist exists.
        if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Each press moves one step round OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
        // naming the new mode.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        switch (repeatMode) {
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

  /** Receives messages from the AudioService. */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Broadcasts about any other playlist are ignored, so a service playing another playlist
      // does not overwrite this screen.
      if (isPlayingCurrentPlaylist()) {
        if (AUDIO_STATE_CHANGED_ACTION.equals(action)) {
          String stateString = intent.getStringExtra(EXTRA_STATE);
          intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
          // valueOf throws for a missing or unknown state name.
          AudioService.PlaybackState state =
              AudioService.PlaybackState.valueOf(stateString);
          switch (state) {
            // Preparing shows the pause button, stops the time label blinking and resets the
            // position to 0:00 while the track loads.
            case Preparing:
              if (audioService != null) {
                setTrackTitle(audioService.getTitle());
              }
              updatePlayPauseButtons(true);
              if (blinker != null && currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              break;
            case Stopped:
              // The seek bar is looked up again because onStop clears the field.
              if (seekBar == null) {
                seekBar = (SeekBar) findViewById(R.id.seekbar);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              updatePlayPauseButtons(false);
              if (blinker != null && currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              // After a stop the title is blanked unless it already shows the no_track text.
              if (statusText != null &&
                  !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
              break;
            case Playing:
              updateSeekBar();
              updatePlayPauseButtons(true);
              if (blinker != null && currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              break;
            case Paused:
              updatePlayPauseButtons(false);
              if (blinker != null) {
                blinker.start();
              }
              break;
            default:
              break;
          }
          // Every state change redraws the list so that the rows reflect the new playback state.
          RecyclerView.Adapter adapter = trackList.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if (AUDIO_POSITION_CHANGED_ACTION.equals(action)) {
          if (seekBar != null) {
            int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormat.format(seekPosition));
          }
        } else if (AUDIO_NOW_PLAYING_TEXT_CHANGED_ACTION.equals(action)) {
          String nowPlayingText = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
          // An empty text shows no_track. A non-empty text is blanked while the service is stopped
          // unless the title already reads no_track, matching the Stopped handling above.
          if (nowPlayingText == null || nowPlayingText.length() == 0) {
            nowPlayingText = getString(R.string.no_track);
          } else {
            if (audioService != null) {
              if (audioService.getPlaybackState() ==
                  AudioService.PlaybackState.Stopped) {
                if (statusText != null &&
                    !statusText.equals(getString(R.string.no_track))) {
                  nowPlayingText = "";
                }
              }
            }
          }
          setTrackTitle(nowPlayingText);
        } else if (!AUDIO_TRACK_CHANGED_ACTION.equals(action)
            && AUDIO_ERROR_ACTION.equals(action)) {
          // Track-change broadcasts pass through without effect; an error message, when present,
          // replaces the title.
          String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
          if (errorMessage != null) {
            setTrackTitle(errorMessage);
          }
        }
      }
    }
  }

  /** Receives messages from the audio cache service. */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /** Receives messages from the SetRingtoneService. */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!RINGTONE_SET_ACTION.equals(action)) {
        RINGTONE_ERROR_ACTION.equals(action);
      }
    }
  }

  /** Receives messages from the playlist manager service. */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (PLAYLIST_LOADED_ACTION.equals(action)) {
        // Computed before playlist is replaced: false when there is no service, true for a service
        // without a playlist, and otherwise whether the service's playlist matches the old one.
        boolean isSame =
            audioService == null ? false :
                audioService.getCurrentPlaylist() == null ? true :
                    audioService.getCurrentPlaylist().isSameAs(playlist);
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        // The loaded playlist is read from the manager's static current playlist, not from the
        // intent, and the stored repeat and shuffle modes are applied before it reaches the
        // service and the list.
        Playlist loadedPlaylist = Audio319216_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshTrackList();
          updateShuffleIcon(loadShuffleMode());
          updateRepeatIcon(loadRepeatMode());
          // After a load the playlist is sent back to the manager to be saved, with the stored
          // modes already applied.
          savePlaylist();
          // If the service was on the old playlist, or had none, it is given the new one;
          // isSame is false when there is no service, so audioService is not null here.
          if (isSame) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updateSeekBar();
          if (audioService != null && isPlayingCurrentPlaylist()
              && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (blinker != null) {
              blinker.start();
            }
          }
        }
      } else if (PLAYLIST_NOT_LOADED_ACTION.equals(action)) {
        // Nothing could be loaded, so the playlist is rebuilt from the track resources.
        expandPlaylist();
      } else if (PLAYLIST_EXPANDED_ACTION.equals(action)) {
        boolean isSame =
            audioService == null ? false :
                audioService.getCurrentPlaylist() == null ? true :
                    audioService.getCurrentPlaylist().isSameAs(playlist);
        // Follows the same steps as after a load, except that no save is sent, because the expand
        // request already asked the manager to save, and the refresh progress ends.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        Playlist expandedPlaylist = Audio319216_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshTrackList();
          updateShuffleIcon(loadShuffleMode());
          updateRepeatIcon(loadRepeatMode());
          if (isSame) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        hideRefreshAction();
      } else if (!PLAYLIST_SAVED_ACTION.equals(action)
          && PLAYLIST_ERROR_ACTION.equals(action)) {
        // Only ERROR_EXPANDING has an effect, ending the refresh progress; valueOf throws for an
        // unknown status name, and SAVED broadcasts are ignored.
        String status = intent.getStringExtra(PLAYLIST_EXTRA_STATUS);
        if (status != null) {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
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

  /** Carries the service playlist's current track and state over to the new playlist and hands it to the service. */
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Both receiver paths assign playlist before calling, so the isSame check compares the service
    // playlist with the new playlist itself.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getCurrentPlaylist();
      if (servicePlaylist != null) {
        Playlist.ensureInitialized();
        // For a service playlist that is a different object but matches the new one, the current
        // track is carried across. The service's index is kept if it still points at the service's
        // current item; otherwise that item is searched for in the new playlist, first as an item
        // and then by uri. Example: the service plays item X at index 4 of its list, and X sits at
        // index 2 of the new list, so the new list's current index becomes 2.
        if (!servicePlaylist.isSameObject(playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            // A service playlist that matches neither leaves the service untouched, returning
            // before setPlaylist.
            return;
          }
          int playlistIndex = servicePlaylist.getCurrentIndex();
          if (playlistIndex == -1 ||
              !AudioItem.isSameItem(servicePlaylist.getItem(playlistIndex),
                  audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              playlistIndex = newPlaylist.indexOf(currentItem);
              if (playlistIndex == -1) {
                playlistIndex = newPlaylist.indexOf(currentItem.url);
              }
            } else {
              playlistIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(playlistIndex)) {
            newPlaylist.setCurrentIndex(playlistIndex);
          }
        }
        // The new playlist takes over the service's playback state whenever the service had a
        // playlist, and the service is then given the new playlist.
        newPlaylist.state = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /** Asks the playlist manager to save the current playlist. */
  private void savePlaylist() {
    // The intent carries only the file name; the playlist itself reaches the manager through
    // setCurrentPlaylist, which is why it is set just before the service starts.
    Intent intent = new Intent(PLAYLIST_ACTION_SAVE, null,
        this, Audio319216_PlaylistManager.class);
    intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
    Audio319216_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /** Syncs the cache state of the playlist tracks with the player. */
  final class CacheSyncTask extends AsyncTask {
    /**
     * Must be assigned before execute, because doInBackground dereferences it without a check.
     */
    Audio319216 activity;

    @Override
    protected final Object doInBackground(Object[] args) {
      // Runs off the main thread over the activity's playlist and cache service. The loop checks
      // isCancelled on every track, so the cancel in onStop ends it early.
      boolean changed;
      if (this.activity.playlist != null && this.activity.cacheService != null) {
        boolean keepFiles = CachePreferences.isKeepFiles();
        boolean autoQueue = CachePreferences.isAutoDownload();
        if (this.activity.audioService != null) {
          boolean isPlaying = this.activity.playlist.isSameAs(this.activity.audioService.getCurrentPlaylist());
          AudioItem currentItem = isPlaying ?
              this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int playlistSize = this.activity.playlist.size();
          changed = false;
          for (int playlistIndex = 0; playlistIndex < playlistSize && !isCancelled(); playlistIndex++) {
            AudioItem trackItem = this.activity.playlist.getItem(playlistIndex);
            if (trackItem != null) {
              String uri = trackItem.url;
              boolean isCurrent = trackItem.matches(currentItem);
              if (this.activity.cacheService.contains(uri)) {
                CacheItem cachedItem = this.activity.cacheService.getItem(uri);
                // A saved flag is cleared unless keep-files is on and the cached file exists;
                // with keep-files off, every saved entry of this playlist is cleared.
                if (cachedItem.saved && !(keepFiles && this.activity.cachedFileExists(uri))) {
                  this.activity.cacheService.setSaved(uri, false);
                  changed = true;
                }
                CacheItem.CacheState status = cachedItem.status;
                // With auto-queue on, queued tracks that are downloadable and not live are sent to
                // download. A track marked playing or streaming is set to stopped when it is not
                // the service's current track or when this playlist is not the one playing.
                if (autoQueue && status == CacheItem.CacheState.QUEUED) {
                  if (trackItem.isCacheable() && !trackItem.streamInfo.isLive()) {
                    this.activity.cacheService.download(trackItem.url, false, false);
                  }
                } else if ((status == CacheItem.CacheState.PLAYING
                    || status == CacheItem.CacheState.STREAMING) && (!isPlaying || !isCurrent)) {
                  this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track's cache state follows the service: streaming or playing while it
              // plays, paused while it is paused, and unchanged otherwise.
              if (isPlaying && isCurrent) {
                if (this.activity.audioService.isPlaying()) {
                  if (this.activity.audioService.isStreaming()) {
                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                    changed = true;
                  } else {
                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                } else if (this.activity.audioService.isPaused()) {
                  this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // service is not bound
          int playlistSize = this.activity.playlist.size();
          // Without a bound audio service, only the saved-flag rule is applied.
          changed = false;
          for (int playlistIndex = 0; playlistIndex < playlistSize && !isCancelled(); playlistIndex++) {
            AudioItem trackItem = this.activity.playlist.getItem(playlistIndex);
            if (trackItem != null) {
              String uri = trackItem.url;
              if (this.activity.cacheService.contains(uri)
                  && this.activity.cacheService.getItem(uri).saved
                  && !(keepFiles && this.activity.cachedFileExists(uri))) {
                this.activity.cacheService.setSaved(uri, false);
                changed = true;
              }
            }
          }
        }
      } else {
        changed = false;
      }
      // The result tells onPostExecute whether any cache entry changed, and the list is redrawn
      // only in that case.
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      // A cancelled task never touches the list.
      if (!isCancelled() && changed && this.activity.trackList != null) {
        RecyclerView.Adapter adapter = this.activity.trackList.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Audio319216_activity_title);

    // Inflate the music controls
    ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
    // The controls are inflated into the stub. With View.NO_ID the inflated layout keeps its
    // own root id, and the stub is hidden if inflate returns null.
    if (musicControls != null) {
      musicControls.setLayoutResource(R.layout.music_controls);
      musicControls.setInflatedId(View.NO_ID);
      if (musicControls.inflate() == null) {
        musicControls.setVisibility(View.GONE);
      }
    }

    // find the player control buttons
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
    // Set up a recycler view for the playlist
    trackList = (RecyclerView) findViewById(R.id.recycler);
    // With a fixed size, changes to the adapter's content do not make the RecyclerView measure
    // itself again.
    trackList.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    trackList.setLayoutManager(layoutManager);

    // Default share text
    if (appTitleResId == -1) {
      appTitleResId = AppStrings.getAppNameResId(this);
    }

    // Restore state variables from last saved state instance
    boolean trackInfoPending;
    // Restores the fields saved in onSaveInstanceState. trackInfoPending is true when a lookup was
    // in progress or the information dialog was showing.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
      trackInfoPending = pendingTrackInfo != null || showingTrackInfo;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        // The previous title is put back at once, so the screen shows it before the service
        // reconnects.
        setTrackTitle(statusText);
      }
      progressRefreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      trackInfoPending = false;
    }

    // Creating the activity never requests an automatic start.
    refreshPending = false;

    // run loader
    if (!Audio319216_PlaylistManager.isLoading(this)) {
      // When the manager is not already busy, an expandable playlist is requested from it, with a
      // max age of 0 while track information is being restored. Otherwise the playlist is built
      // from the resources at once and shown.
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio319216_track_types, R.array.Audio319216_track_files);
      if (playlistExpandable) {
        // Expandable playlists get a refresh menu action, which onCreateOptionsMenu keeps only
        // while this flag is set.
        needRefreshAction = true;
        refreshPlaylist(!showingTrackInfo && !trackInfoPending ? PLAYLIST_MAX_AGE_MILLIS : 0L);
      } else {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = PLAYLIST_KEY;
        Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
            R.array.Audio319216_track_files, R.array.Audio319216_track_titles,
            R.array.Audio319216_track_descriptions, R.array.Audio319216_track_types);
        resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceBuilder.shuffleMode = loadShuffleMode();
        resourceBuilder.repeatMode = loadRepeatMode();
        resourceBuilder.className = getClass().getName();
        playlist = resourceBuilder.build();
        refreshTrackList();
      }
    } else {
      // While the manager is busy, its reply arrives by broadcast. On a fresh start the expandable
      // flag is computed again, and a running expansion shows refresh progress.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio319216_track_types, R.array.Audio319216_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio319216_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    // Volume keys control the music stream
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Attach ads to the ad bar
    AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // Initial orientation
    Display display = ((WindowManager) getSystemService(
        Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    // -1 makes applyThemeColor take its color from the toolbar theme.
    applyThemeColor(-1);
  }

  private void applyThemeColor(int customColor) {
    // -1 means no custom color. The active tint comes from the toolbar theme when one resolves;
    // otherwise the previous activeTint stays.
    if (customColor == -1) {
      int resid = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
      if (resid != 0) {
        activeTint = ThemeUtils.extractColor(ThemeUtils.loadStyle(this, resid));
      }
    } else {
      activeTint = customColor;
    }
    // The inactive tint starts equal to the active one and is blended from the theme values when a
    // toolbar theme exists. Shuffle and repeat get the inactive tint here whatever their mode.
    inactiveTint = activeTint;
    int resid = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
    if (resid != 0) {
      inactiveTint = ThemeUtils.extractColorOr(ThemeUtils.loadStyle(this, resid), activeTint);
    }
    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(activeTint);
    }
    TextView currentTime = (TextView) findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(activeTint);
    }
    ImageView prev = (ImageView) findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }
    ImageView next = (ImageView) findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTime = (TextView) findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(activeTint);
    }
  }

  @Override
  protected void setContentView() {
    // This layout supplies the music controls stub, the seek bar and the recycler view that
    // onCreate looks up.
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only playlists kept by the playlist manager react here: an EXPANDED status asks for a fresh
    // expansion, and a SAVED status reloads the saved file with the normal max age.
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus playlistStatus = Audio319216_PlaylistManager.getStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        // expand playlist
        expandPlaylist();
      } else if (playlistStatus == PlaylistStatus.SAVED) {
        // reload playlist
        refreshPlaylist(PLAYLIST_MAX_AGE_MILLIS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // On return from the write-settings screen the permission is checked again. If it is granted
    // and a request is pending, the storage step continues with the stored code and track index;
    // otherwise the pending request is dropped.
    if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          requestStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
        }
      } else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onToolbarSwatchReady(int statusBarColor, int actionBarColor) {
    // -1 means no status bar color; the action bar color is still applied as the tint.
    if (statusBarColor != -1) {
      toolbarColor = statusBarColor;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColor(actionBarColor);
  }

  @Override
  public final void onItemSelected(int position) {
    // Negative positions are ignored.
    if (position >= 0) {
      playTrack(position);
      getAnalyticsEvent();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Populates an item context menu. The ContextMenu will contain the track title, if it exists.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    // Only valid positions get a menu. Every entry uses the position as its item id, which is how
    // onContextItemSelected finds the track again, and track information is offered only when the
    // item exists.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(CONTEXT_TRACK_INFO, position, 0,
            R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry needs telephony, while the notification and alarm entries do not.
      if (ringtoneMenuEnabled && hasPhoneService()) {
        menu.add(CONTEXT_SET_RINGTONE, position, 0,
            R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        menu.add(CONTEXT_SET_NOTIFICATION, position, 0,
            R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(CONTEXT_SET_ALARM, position, 0,
            R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(CONTEXT_SHARE, position, 0,
            R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  private static String getAnalyticsEvent() {
    // Always returns "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio319216_activity_title);
  }

  /** Sets the current track time display text. */
  private void setCurrentTimeText(String timeText) {
    // The label is looked up lazily and cached, and onStop does not clear it.
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeText);
    }
  }

  /** Sets the track title display text. */
  private void setTrackTitle(String title) {
    // statusText is saved with the instance state and compared against no_track by the receiver,
    // so every title change goes through here.
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /** Sets the total track time display text. */
  private void setTotalTimeText(String timeText) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(timeText);
    }
  }

  /** Updates the play and pause button states. */
  private void updatePlayPauseButtons(boolean isPlaying) {
    // Show the pause button only while the service plays this activity's playlist
    isPlaying = isPlaying && isPlayingCurrentPlaylist();

    // Each button is looked up once and cached; at the end exactly one of play and pause is
    // visible.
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

  /** Plays the track at the specified index. */
  private void playTrack(int index) {
    // The index is stored on the playlist first so the service sees it as current. The item is
    // then taken from the adapter, and nothing plays when there is no adapter, no item or no bound
    // service.
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
    AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setResume(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this,
          audioService.getClass());
      intent.putExtra(EXTRA_TRACK_INDEX, index);
      startService(intent);
      // Clearing the cached title view makes the next updateSeekBar set the title from the
      // service, because it does so only while this field is null.
      trackTitleView = null;
      // If the service is not bound yet, the same play intent is used to bind, and
      // playerConnection refreshes the seek bar once it connects.
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateSeekBar();
      }
    }
  }

  /** Shows the current playlist in the track list. */
  private void refreshTrackList() {
    if (trackList != null) {
      // The adapter is created once, with this activity as its listeners; later calls only swap in
      // the current playlist.
      if (trackList.getAdapter() == null) {
        trackList.setAdapter(new PlaylistAdapter(this, this, this,
            playlist, R.layout.audio_list_row_audio319216));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      // Restores the scroll position saved by savePlaybackState, using 0 when none was saved.
      SharedPreferences settings = getPreferences(MODE_PRIVATE);
      if (settings != null) {
        int index = settings.getInt(LIST_INDEX_KEY, 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(index);
        }
      }
      // A pending start plays the first track only if the service is idle, or is paused on another
      // playlist, so a paused track of this playlist is not restarted.
      if (refreshPending && playlist != null && audioService != null) {
        boolean sameList = playlist.isSameAs(audioService.getCurrentPlaylist());
        if (audioService.isIdle() || (audioService.isPaused() && !sameList)) {
          playTrack(0);
        }
        refreshPending = false;
      }
    }
  }

  /** Displays the toast with the specified text. */
  private void showToast(String textString) {
    if (textString != null && textString.length() > 0) {
      // A single Toast is reused, so a new message replaces the one on screen.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(textString);
        toast.show();
      }
    }
  }

  /** Returns the activity repeat mode. */
  private Playlist.RepeatMode loadRepeatMode() {
    // The default name OFF applies when nothing is stored; the fallbacks below run only if the
    // preferences object is null.
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (settings != null) {
      repeatMode = Playlist.RepeatMode.valueOf(
          settings.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null) {
      if (playlist != null) {
        return playlist.repeatMode;
      } else if (audioService != null) {
        return audioService.getRepeatMode();
      } else {
        return Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /** Returns the activity shuffle mode. */
  private Playlist.ShuffleMode loadShuffleMode() {
    // Follows the same pattern as loadRepeatMode, with SEQUENTIAL as the default.
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (settings != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString(
          PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        return playlist.shuffleMode;
      } else if (audioService != null) {
        return audioService.getShuffleMode();
      } else {
        return Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /** Saves the current playback state to preferences. */
  private void savePlaybackState() {
    if (layoutManager != null) {
      // Saves the first completely visible row; -1, returned when no row is fully visible, is
      // stored as 0.
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1) {
        position = 0;
      }
      SharedPreferences settings = getPreferences(MODE_PRIVATE);
      if (settings != null) {
        SharedPreferences.Editor editor = settings.edit();
        if (editor != null) {
          editor.putInt(LIST_INDEX_KEY, position);
          if (playlist != null) {
            editor.putString(STATE_KEY, playlist.state.name());
            editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /** Returns true if audio is playing the currently loaded playlist. */
  private boolean isPlayingCurrentPlaylist() {
    // matches decides what counts as this playlist, and most controls and broadcast handling
    // depend on this check.
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getCurrentPlaylist());
  }

  /** Asks the playlist manager to expand the playlist from the track resources. */
  private void expandPlaylist() {
    // A builder with the same key, modes and owner class is set as the manager's current playlist
    // before the request, and the intent carries the resource array ids to expand from. The
    // manager saves after expanding and replies with PLAYLIST_EXPANDED or an error.
    Intent intent = new Intent(PLAYLIST_ACTION_EXPAND, null,
        getApplicationContext(), Audio319216_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.storageKey = PLAYLIST_KEY;
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = loadShuffleMode();
    builder.repeatMode = loadRepeatMode();
    builder.className = getClass().getName();
    Audio319216_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra(PLAYLIST_EXTRA_FILES_RES_ID, R.array.Audio319216_track_files);
    intent.putExtra(PLAYLIST_EXTRA_TITLES_RES_ID, R.array.Audio319216_track_titles);
    intent.putExtra(PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio319216_track_descriptions);
    intent.putExtra(PLAYLIST_EXTRA_TRACK_TYPES_RES_ID, R.array.Audio319216_track_types);
    intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
    intent.putExtra(PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING, true);
    startService(intent);
    showRefreshAction();
  }

  /** Displays a confirmation dialog from the Support Library. */
  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener onClickListener,
                                 DialogInterface.OnCancelListener onCancelListener) {
    // Both callers pass a click listener that switches on whichButton and a cancel listener, and
    // both use them to act on or clear the pending request.
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
        .setPositiveButton(android.R.string.ok, onClickListener)
        .setNegativeButton(android.R.string.cancel, onClickListener)
        .setOnCancelListener(onCancelListener)
        .create().show();
  }

  private boolean canWriteSettings() {
    // Below API 23 there is no write-settings grant to check, so writing is taken as allowed.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
        Settings.System.canWrite(this) : true;
  }

  /**
   * The request code and track index are stored before the dialog appears so that onActivityResult
   * can resume them; confirming opens the system write-settings screen for this package.
   */
  private void requestSettingsPermission(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int whichButton) {
            switch (whichButton) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent settingsIntent =
                    new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                settingsIntent.setData(Uri.parse("package:" + getPackageName()));
                startActivityForResult(settingsIntent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        }
    );
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[],
                                         int[] grantResults) {
    // grantResults[0] == PERMISSION_GRANTED is the granted case, and the track index comes from
    // pendingTrackIndex. The pending values are cleared afterwards on every path: granted,
    // denied or unrelated.
    switch (requestCode) {
      case CONTEXT_SET_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // permission granted
          setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case CONTEXT_SET_NOTIFICATION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // permission granted
          setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case CONTEXT_SET_ALARM:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // permission granted
          setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /** Returns whether the current device is a phone or has cellular service. */
  private boolean hasPhoneService() {
    // Without a telephony manager the device is treated as having phone service.
    TelephonyManager telephonyManager = (TelephonyManager)
        getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null ? true :
        telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /** Sets the track as a ringtone, alarm sound, or notification sound. */
  private void setTrackAs(int position, int ringtoneType) {
    // Checks run in order: external storage mounted, a playlist, a valid index, a non-live item
    // and, for ringtones, a phone service. The first failure shows its own toast, and the service
    // is not started.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      AudioItem audioItem = null;
      if (playlist != null) {
        if (playlist.isValidIndex(position)) {
          audioItem = playlist.getItem(position);
        }
        if (audioItem != null) {
          if (audioItem.streamInfo.isLive()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
          } else {
            if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra(RINGTONE_EXTRA_AUDIO_ITEM, audioItem);
              intent.putExtra(RINGTONE_EXTRA_AUDIO_FOLDER, playlist.folder);
              intent.putExtra(RINGTONE_EXTRA_RINGTONE_TYPE, ringtoneType);
              startService(intent);
            } else {
              Toast.makeText(this,
                  R.string.unable_to_set_ringtone_on_wifi,
                  Toast.LENGTH_LONG).show();
            }
          }
        } else {
          Toast.makeText(this,
              R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this,
            R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage,
              getRingtoneTypeName(ringtoneType)),
          Toast.LENGTH_LONG).show();
    }
  }

  /** Returns the ringtone type title. */
  private String getRingtoneTypeName(int ringtoneType) {
    // Throws for any type other than ringtone, notification or alarm; setTrackAs receives only
    // those three.
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
  }

  /** Updates the seek bar and time displays from the service. */
  private void updateSeekBar() {
    // The seek bar is looked up on every call because onStop clears the field, and it is enabled
    // only while the service plays this playlist.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingCurrentPlaylist()) {
        int millis;
        seekBar.setEnabled(true);
        // Before the track is prepared, only the progress is reset. Once it is prepared, the
        // maximum and the progress both come from the service, and a duration or position of -1
        // shows 0:00.
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          if (trackTitleView == null) {
            setTrackTitle(audioService.getTitle());
          }
          millis = audioService.getPosition();
          if (millis != -1) {
            seekBar.setProgress(millis);
            setCurrentTimeText(TimeFormat.format(millis));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          millis = audioService.getDuration();
          if (millis != -1) {
            setTotalTimeText(TimeFormat.format(millis));
          } else {
            setTotalTimeText("0:00");
          }
          // The once-a-second updater is started only while the service is playing.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }
        // A user drag seeks the service only if it still plays this playlist, but the time label
        // follows the thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormat.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        // The buttons follow the service's playing state, narrowed further inside
        // updatePlayPauseButtons.
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
      }
    }
  }

  /** Shows refresh progress on the refresh action, or defers it until the action exists. */
  private void showRefreshAction() {
    // Before the options menu exists there is no refresh item, so the request is remembered in
    // progressRefreshPending and replayed by onCreateOptionsMenu.
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
      progressRefreshPending = false;
    } else {
      progressRefreshPending = true;
    }
  }

  /** Ends refresh progress on the refresh action. */
  private void hideRefreshAction() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
    }
    // The pending request is dropped even when no item exists yet.
    progressRefreshPending = false;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    // The share action is forced into the toolbar with its icon, or removed when sharing is off.
    if (shareActionEnabled) {
      MenuItem share = menu.findItem(R.id.share);
      if (share != null) {
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (share != null) {
          share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          share.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only for expandable playlists. Holding it lets showRefreshAction
    // and hideRefreshAction reach it later, and any deferred progress is applied now.
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressRefreshPending) {
        showRefreshAction();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.share:
        Intent shareIntent;
        String shareText = "";
        // Share text comes from the service when it has a prepared track: its title, unless that
        // is no_track, plus the uri for a streaming item. Otherwise it comes from the playlist's
        // current item, and empty text falls back to the default text. Example: title "Live" and
        // streaming uri "u" give the listening_to text for "Live" followed by " u".
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getTitle();
          if (title != null && title.length() > 0 &&
              !title.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, title);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            if (shareText.length() > 0) {
              shareText += " ";
            }
            shareText += currentItem.url;
          }
        } else if (playlist != null) {
          if (playlist.getCurrentIndex() != -1) {
            shareText = formatNowPlaying(playlist.getCurrentItem());
          }
        }
        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to,
              AppStrings.getTitle(this, appTitleResId));
        }
        shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(shareIntent);
        handled = true;
        break;
      case R.id.refresh:
        // The scroll position and state are saved before the expansion replaces the playlist.
        savePlaybackState();
        expandPlaylist();
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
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
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null,
              this, audioService.getClass()));
        }
        handled = true;
        break;
      default:
        break;
    }
    // Items left unhandled, including the shuffle submenu entries, also reach the superclass.
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // The checked submenu entries are taken from the stored preferences every time the menu is
    // prepared.
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        MenuItem subItem =
            subMenu.findItem((loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                R.id.shuffle_mode_off : R.id.shuffle_mode_on));
        if (subItem != null) {
          subItem.setChecked(true);
        }
      }
    }
    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        int subItemId;
        switch (repeatMode) {
          case OFF:
            subItemId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            subItemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            subItemId = R.id.repeat_mode_all;
            break;
          default:
            subItemId = R.id.repeat_mode_off;
            break;
        }
        MenuItem subItem = subMenu.findItem(subItemId);
        if (subItem != null) {
          subItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The keys here must match the ones read in onCreate exactly, spelling included.
    if (pendingTrackInfo != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackInfo);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog view only while the dialog is showing;
    // otherwise it is not saved and onCreate falls back to 0.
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
    outState.putBoolean("StartProgressWhenActionReady", progressRefreshPending);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saving scroll and state here covers every way of leaving the screen. retainingInstance is
    // reset here, and onRetainCustomNonConfigurationInstance sets it when a configuration change
    // keeps the instance.
    savePlaybackState();
    retainingInstance = false;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onStart() {
    super.onStart();
    // The player type is read again from preferences on every start.
    playerType = PodcastPreferences.getPlayerType(this);
    // bindRequested prevents a second bind while the first is still connecting; onStop resets both
    // flags after unbinding.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent playIntent = new Intent(AUDIO_ACTION_START, null, this,
          AudioService.class);
      playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
      bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver is registered only while its field is null, and onStop unregisters it and
    // clears the field, so registrations stay paired.
    if (audioReceiver == null) {
      IntentFilter audioFilter = new IntentFilter(AUDIO_STATE_CHANGED_ACTION);
      audioFilter.addAction(AUDIO_NOW_PLAYING_TEXT_CHANGED_ACTION);
      audioFilter.addAction(AUDIO_POSITION_CHANGED_ACTION);
      audioFilter.addAction(AUDIO_TRACK_CHANGED_ACTION);
      audioFilter.addAction(AUDIO_ERROR_ACTION);
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        registerReceiver(audioReceiver, audioFilter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter updateFilter = new IntentFilter(RINGTONE_SET_ACTION);
      updateFilter.addAction(RINGTONE_ERROR_ACTION);
      updateFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, updateFilter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter updateFilter = new IntentFilter(PLAYLIST_LOADED_ACTION);
      updateFilter.addAction(PLAYLIST_NOT_LOADED_ACTION);
      updateFilter.addAction(PLAYLIST_SAVED_ACTION);
      updateFilter.addAction(PLAYLIST_EXPANDED_ACTION);
      updateFilter.addAction(PLAYLIST_ERROR_ACTION);
      updateFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, updateFilter);
      }
    }
    // Refreshes the controls from whatever the service already reports; before the connection the
    // seek bar is simply disabled.
    updateSeekBar();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Expandable playlists are saved on stop unless the manager is already saving.
    if (playlistExpandable && !Audio319216_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    // A bind still in flight, or one whose service went away, is released as well.
    if (serviceBound || bindRequested) {
      unbindService(playerConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (audioReceiver != null) {
      unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // The cached views are dropped so they are looked up again after a restart.
    trackTitleView = null;
    seekBar = null;
    hideRefreshAction();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // A running track information lookup is cancelled so that its callback does not post to a
    // destroyed activity.
    if (currentTask != null) {
      currentTask.cancel(true);
      currentTask = null;
    }
    pendingTrackInfo = null;
    audioService = null;
  }

  @Override
  protected void onPrepareDialog(int dialogId, Dialog dialog) {
    super.onPrepareDialog(dialogId, dialog);
    if (dialogId == SHOW_TRACK_INFO_DIALOG) {
      // Each section (artist, album, year, Shoutcast and description) is shown only when its text
      // is non-empty, and an empty title shows track_has_no_title instead.
      if (showingTrackInfo) {
        if (trackInfoView != null) {
          TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleText != null) {
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              titleText.setText(trackInfoTitle);
            } else {
              titleText.setText(getString(R.string.track_has_no_title));
            }
          }
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
          TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
          TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
          TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
          TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
              // restore the scroll position once layout is done
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // The scroll is posted so that it runs after the text has been laid out; scrolling
                // before layout would have nothing to scroll.
                scrollView.post(new Runnable() {
                  @Override
                  public final void run() {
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
      }
    } else if (dialogId == TRACK_INFO_PROGRESS_DIALOG) {
      // Preparing the progress dialog is what starts the lookup for pendingTrackInfo.
      final AudioItem audioItem = pendingTrackInfo;
      if (audioItem != null) {
        if (audioItem.streamInfo.isLive()) {
          // Live items are looked up with a ShoutcastInfoTask, unless this uri failed last time;
          // in that case the information dialog opens at once with empty Shoutcast data.
          if (isNewHtml(audioItem.url)) {
            pendingTrackInfo = audioItem;
            DownloadHandler shoutcastTask = new DownloadHandler(new Audio319216LiveInfoListener(this, audioItem));
            currentTask = shoutcastTask;
            shoutcastTask.execute(audioItem.url);
          } else {
            // skip the lookup
            showTrackInfo(audioItem, ShoutcastInfo.empty());
          }
        } else {
          pendingTrackInfo = audioItem;
          TrackInfoListener callback = new Audio319216TrackMetadataListener(this, audioItem);
          // Asset items are read from the app's assets with the playlist folder as a prefix:
          // folder "music" and uri "a.mp3" give "music/a.mp3", while a null or empty folder uses
          // the uri alone. An IOException from openFd is cleaned up like a failed lookup.
          if (audioItem.isAsset()) {
            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
            currentTask = assetTask;
            try {
              String uri = audioItem.url;
              String folder = playlist != null ? playlist.folder : null;
              String path = folder != null && !"".equals(folder) ?
                  folder + "/" + uri : uri;
              assetTask.execute(getAssets().openFd(path));
            } catch (IOException e) {
              e.printStackTrace();
              currentTask = null;
              pendingTrackInfo = null;
              if (handler != null) {
                handler.post(new Audio319216ShowItemInfo(this, audioItem));
              }
            }
          } else {
            // Other items are fetched from their uri by a RemoteTrackInfoTask that uses the same
            // callback.
            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
            currentTask = remoteTask;
            remoteTask.execute(audioItem.url);
          }
        }
      } else if (handler != null) {
        // With no pending item, the progress dialog is removed and a no-info toast is shown.
        handler.post(new Audio319216ShowTrackInfoError(this));
      }
    }
  }

  @Override
  protected Dialog onCreateDialog(int dialogId) {
    Dialog dialog;

    switch (dialogId) {
      case SHOW_TRACK_INFO_DIALOG:
        // The inflated view is kept in trackInfoView so that onPrepareDialog and
        // onSaveInstanceState can reach its child views.
        trackInfoView = LayoutInflater.from(this).inflate(
            R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok,
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                // Closing the dialog with the button or by cancelling clears showingTrackInfo, so
                // the dialog is not restored after rotation.
                showingTrackInfo = false;
              }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        }).create();
        break;
      case TRACK_INFO_PROGRESS_DIALOG:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            // Cancelling cancels the task and clears the pending item. Removing the dialog makes
            // the next showDialog create and prepare it afresh, which starts a new lookup.
            if (currentTask != null) {
              currentTask.cancel(true);
              currentTask = null;
              pendingTrackInfo = null;
              removeDialog(TRACK_INFO_PROGRESS_DIALOG);
            }
          }
        });
        break;
      default:
        dialog = super.onCreateDialog(dialogId);
        break;
    }
    return dialog;
  }
}
