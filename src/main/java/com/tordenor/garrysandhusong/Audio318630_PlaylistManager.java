/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, driven by the
 * ACTION_* intents, and reports each outcome by broadcast. Load reads a file through a
 * PlaylistStore and keeps the playlist only if it is no older than a maximum age. Expand builds a
 * new playlist from the current one plus four string-array resources, and save writes the current
 * playlist. The result of load and expand lives in the static currentPlaylist. Each status change
 * is also written to private shared preferences, so readStatus and its helpers can see it from
 * other components. Cancel is handled in onStartCommand, which sets a flag and stops the live
 * store or expander.
 */
package com.tordenor.garrysandhusong;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio318630_PlaylistManager extends IntentService {

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent, so a
     * cancel can reach work already running on the worker thread; the intent is still passed to
     * super and queued, where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onHandleIntent checks this flag both before and after creating the expander.
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistStore.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() without a start id asks the service to stop even with intents still
                // queued; onDestroy then cancels whatever is still live.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning())) {
            // Stops a pending or running load; a save is left to finish.
            storage.state = Playlist.PlaylistStore.State.CANCELLED;
        }
        // Unlike the store, the expander is cancelled whatever the status.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    public Audio318630_PlaylistManager() {
        // The name passed to super names the worker thread.
        super("Audio318630_PlaylistManager");
    }

    // SHARED VARIABLES
    // ================================================================================================
    private static final String SHARED_PREFKEY = "com.tordenor.garrysandhusong.Audio318630.PlaylistManager";
    /**
     * Preference file and key under which setStatus stores the status name and readStatus reads it
     * back.
     */
    private static final String SHARED_PREFKEY_STATUS = "STATUS";

    /**
     * Broadcast actions: LOADED carries EXTRA_FILENAME, NOT_LOADED carries EXTRA_STATUS and
     * EXTRA_FILENAME, EXPANDED carries EXTRA_PLAYLIST_ID, SAVED carries EXTRA_FILENAME, and ERROR
     * carries EXTRA_STATUS plus the filename or playlist id when known; each is sent with
     * CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.tordenor.garrysandhusong.Audio318630.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.tordenor.garrysandhusong.Audio318630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.tordenor.garrysandhusong.Audio318630.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    static final String BROADCAST_PLAYLIST_SAVED = "com.tordenor.garrysandhusong.Audio318630.PlaylistManager.broadcast.PLAYLIST_SAVED";

    static final String BROADCAST_ERROR = "com.tordenor.garrysandhusong.Audio318630.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.tordenor.garrysandhusong.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_PLAYLIST_ID = "com.tordenor.garrysandhusong.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Ids of the string-array resources that ACTION_EXPAND reads and passes to the expander
     * together.
     */
    public static final String EXTRA_FILES_RES_ID = "com.tordenor.garrysandhusong.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = "com.tordenor.garrysandhusong.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.tordenor.garrysandhusong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.tordenor.garrysandhusong.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Holds PlaylistStatus.name() in NOT_LOADED and ERROR broadcasts.
     */
    static final String EXTRA_STATUS = "com.tordenor.garrysandhusong.PlaylistManager.extra.STATUS";

    /**
     * Honoured only by ACTION_EXPAND, and only when EXTRA_FILENAME is not an empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.tordenor.garrysandhusong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Maximum file age accepted by load; zero or negative accepts any age, and a missing extra
     * means one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.tordenor.garrysandhusong.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Static, so it is shared by every instance and outlives the service; load and expand write it
     * on the worker thread, expand and save read it.
     */
    private static Playlist currentPlaylist = null;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // UTILITY FUNCTIONS
    // ================================================================================================

    private void broadcastError(String filePath, String playlistId) {
        // Broadcasts an error together with the current status.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is the one set just before this call, so receivers can tell which step
        // failed.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filePath != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * Keeps the in-memory status and the stored one in step; commit() writes synchronously, so
     * readStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFKEY, MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(SHARED_PREFKEY_STATUS, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored; otherwise maps the stored name back to the
     * enum with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFKEY, MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(SHARED_PREFKEY_STATUS)) {
            String statusName = sharedPrefs.getString(SHARED_PREFKEY_STATUS,
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts both here and in isSaving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Opens the file through a new PlaylistStore kept in storage so the cancel paths can reach it.
     * The playlist is read only when the store is neither cancelled nor failed and its timestamp
     * is within staleAge; otherwise null is returned with status STALE, ERROR_LOADING or
     * NOT_FOUND. A cancelled store leaves the status as it was.
     */
    private Playlist loadPlaylist(String filePath, long staleAge) {
        Playlist playlist = null;
        storage = new Playlist.PlaylistStore();
        if (storage != null) {
            try {
                // The time is taken before open, so time spent opening does not add to the age.
                final long currentTimeMillis = System.currentTimeMillis();
                storage.open(this, filePath);
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    final long age = currentTimeMillis - storage.timestamp;
                    // Example: staleAge 86400000 and a timestamp two hours old give age 7200000,
                    // so the playlist is FRESH; a timestamp in the future gives a negative age and
                    // is STALE unless staleAge <= 0.
                    if (staleAge <= 0 || (age >= 0 && age <= staleAge)) {
                        playlist = storage.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (storage.hasFailed()) {
                    // A file that is no playlist fails without throwing.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * volatile because onStartCommand and onDestroy read it on the main thread while the worker
     * thread replaces it.
     */
    private volatile Playlist.PlaylistStore storage;

    /**
     * A null playlist, a null or empty path, or an IOException leads to ERROR_SAVING and an error
     * broadcast with the path; success sets SAVED and broadcasts PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filePath) {
        boolean success = false;
        if (playlist != null && (filePath != null) && !"".equals(filePath)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in storage, but the SAVING status set above keeps onDestroy from cancelling it.
            storage = new Playlist.PlaylistStore(playlist);
            if (storage != null) {
                try {
                    storage.write(this, filePath);
                    success = true;
                    setStatus(PlaylistStatus.SAVED);
                    // Broadcasts the result of the playlist save operation.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
                    sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filePath, null);
        }
    }

    // SYNCHRONOUS TASK OPERATIONS
    // ===============================================================================================

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Created only during ACTION_EXPAND; read by the cancel paths on the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;

    private volatile boolean cancelled;

    // =======================================================================================
    // onHandleIntent():
    // =======================================================================================
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Loads the playlist configuration synchronously.
                setStatus(PlaylistStatus.LOADING);
                final String filePath = intent.getStringExtra(EXTRA_FILENAME);
                final long staleAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_PLAYLIST_AGE_MILLISECS);
                boolean success = false;
                Playlist playlist = null;
                if (filePath != null && !"".equals(filePath)) {
                    playlist = loadPlaylist(filePath, staleAge);
                    success = (playlist != null);

                    // Checked after loading, so a load that finished before the cancel arrived is
                    // still reported as CANCELLED_LOADING, and currentPlaylist is left unchanged.
                    if (cancelled || (storage != null && storage.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filePath, null);
                    } else if (success) {
                        if (playlist != null) {
                            // Broadcasts the result of the playlist load
                            // operation.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before sending, so receivers calling
                            // getCurrentPlaylist see the new playlist.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
                            sendBroadcast(broadcastIntent);

                        }
                    } else {
                        // The playlist was not found, stale or unreadable:
                        // broadcasts a "PLAYLIST_NOT_LOADED" message.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why, e.g. STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filePath, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expands the playlist.
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy, so a setCurrentPlaylist call during the expand does not change its
                // source.
                final Playlist snapshot = currentPlaylist;
                if (snapshot != null) {
                    String playlistId = (snapshot != null ? snapshot.id : null);
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filePath = intent.getStringExtra(EXTRA_FILENAME);
                    // A null path passes this test; savePlaylist later rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filePath) && intent
                            .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist playlist = null; // Playlist to expand.

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, snapshot.id);
                    } else if (snapshot != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Built with id and title only; info, format, location and options are
                            // copied from the snapshot below.
                            expander = new Playlist.PlaylistExpander(snapshot.id, snapshot.title);
                            // A cancel that came after the check above found no expander to stop.
                            if (cancelled) {
                                expander.cancel();
                            }
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(
                                        descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.info = snapshot.info;
                                expander.format = snapshot.format;
                                expander.location = snapshot.location;
                                expander.options = snapshot.options;
                                // build() turns the expanded entries into the new playlist that
                                // replaces currentPlaylist on success.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Reported above, before expanding.
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, snapshot.id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            // Broadcasts the result of the playlist expand
                            // operation.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending, as in the load branch.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);

                        }

                        // Saves the expanded playlist to file only if
                        // requested.
                        if (saveAfterExpanding) {
                            // Runs within this same intent after the EXPANDED broadcast, so status
                            // moves on to SAVING, then SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filePath);
                        }
                    } else {
                        // Reached when resources were null or the expander produced no playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist exists to expand, so the error carries neither path nor
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Persists the current playlist to file, or sends an error
                // broadcast if saving failed for any reason.
                setStatus(PlaylistStatus.SAVING);
                final String filePath = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the static currentPlaylist; with none set, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filePath);
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing, handled in onStartCommand() above.
            }
        }
    }

    // PUBLIC API
    // ====================================================================================================

    public static final String ACTION_LOAD = "com.tordenor.garrysandhusong.Audio318630.PlaylistManager.action.LOAD";

    public static final String ACTION_EXPAND = "com.tordenor.garrysandhusong.Audio318630.PlaylistManager.action.EXPAND";

    public static final String ACTION_SAVE = "com.tordenor.garrysandhusong.Audio318630.PlaylistManager.action.SAVE";

    /**
     * Acted on in onStartCommand as soon as it is delivered; when its turn comes in onHandleIntent
     * it does nothing.
     */
    public static final String ACTION_CANCEL = "com.tordenor.garrysandhusong.Audio318630.PlaylistManager.action.CANCEL";

    // One day.
    private static final long DEFAULT_PLAYLIST_AGE_MILLISECS = 86400000L;
}
