/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome by broadcast. The working playlist sits in a static field: LOAD and
 * EXPAND replace it, and SAVE writes it out. Each step's PlaylistStatus is kept in a field and
 * also in private shared preferences, so the static query methods can answer from any context. A
 * CANCEL intent is caught in onStartCommand on the main thread, which sets a flag and cancels the
 * running store or expander; the worker checks these after each step. EXPAND works on whatever
 * playlist LOAD or setLoadedPlaylist left in place, and it can save the result.
 */
package com.tordenor.garrysandhusong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p/>
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio319223_PlaylistManager extends IntentService {
    // Playlist currently held by the manager.
    private static Playlist loadedPlaylist;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander; // To enable cancelling the
    // expanding process
    private volatile Playlist.PlaylistStore playlistStore; // To enable cancelling the
    // storing process
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread between steps.
     */
    private volatile boolean cancelled; // Set on receiving a CANCEL intent

    /**
     * A constructor is required, and must call the super
     * {@link IntentService#IntentService(String)} constructor with a name for
     * the worker thread.
     */
    public Audio319223_PlaylistManager() {
        super("Audio319223_PlaylistManager");
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns a playlist only when the file opens, has not failed or been cancelled, and is young
     * enough. In every other case it returns null, leaving STALE, NOT_FOUND or ERROR_LOADING as
     * the status, or an unchanged status on cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist playlist = null;
        long timeNowMs;
        long ageMs;

        // Kept in the field rather than a local so that a CANCEL or onDestroy can mark this store
        // cancelled while open or read is running.
        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore != null) {
            try {
                // Taken before opening, so the time spent in open is not added to the file's age.
                timeNowMs = System.currentTimeMillis();
                playlistStore.open(this, filename);
                // A store that was cancelled after open returns null without changing the status;
                // the caller tells cancellation apart by checking the store again. A file that is
                // no playlist fails without throwing and is a loading error.
                if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                    if (playlistStore.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    ageMs = timeNowMs - playlistStore.timestamp;
                    // With the default maxAgeMs of 86400000 (24 hours), a file stamped 1000 ms ago
                    // gives ageMs 1000 and is read as FRESH. One stamped 25 hours ago gives
                    // 90000000 and is STALE. A timestamp later than now gives a negative age and
                    // is also STALE. A maxAgeMs of zero or less skips the age test.
                    if (maxAgeMs > 0 && (ageMs < 0 || ageMs > maxAgeMs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, so the not-loaded broadcast can tell it
                // apart from a damaged one.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the same preference file and key that setStatus writes. If no request has run yet the
     * key is absent and UNKNOWN is returned.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences stats;

        stats = contextWrapper.getSharedPreferences(
                "com.tordenor.garrysandhusong.Audio319223.PlaylistManager",
                Context.MODE_PRIVATE);
        if (stats != null && stats.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string is not a name of a
            // current PlaylistStatus constant.
            status = PlaylistStatus.valueOf(stats.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Lets other code place a playlist for a later EXPAND or SAVE without going through LOAD.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Writes the given playlist to filename and broadcasts PLAYLIST_SAVED on success. A null
     * playlist, a null or empty filename, or an IOException all reach the ERROR_SAVING path at the
     * end.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistStore(
                    playlistToSave);
            if (playlistStore == null) {
                return;
            }
            try {
                // A success returns straight after its broadcast, so only failures reach the
                // ERROR_SAVING lines below.
                playlistStore.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Broadcast a message notifying successful saving action
                Intent intent = new Intent();
                intent
                        .setAction("com.tordenor.garrysandhusong.Audio319223.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(
                        "com.tordenor.garrysandhusong.PlaylistManager.extra.FILENAME",
                        filename);
                sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Set before broadcastError because that method copies the current status into the error
        // intent.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the field and the stored copy in step. commit writes synchronously, so isLoading and
     * the other static checks see the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        SharedPreferences stats;

        this.status = status;
        stats = getSharedPreferences(
                "com.tordenor.garrysandhusong.Audio319223.PlaylistManager",
                Context.MODE_PRIVATE);
        if (stats != null) {
            SharedPreferences.Editor statsEditor = stats.edit();
            if (statsEditor != null) {
                statsEditor.putString("STATUS", status.name());
                statsEditor.commit();
            }
        }
    }

    /**
     * The STATUS extra is read from the field, so every caller sets the failing status first. The
     * filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.tordenor.garrysandhusong.Audio319223.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.tordenor.garrysandhusong.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null) {
            intent.putExtra(
                    "com.tordenor.garrysandhusong.PlaylistManager.extra.FILENAME",
                    filename);
        }
        if (playlistId != null) {
            intent.putExtra(
                    "com.tordenor.garrysandhusong.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * Answers from the stored status, so it needs no running service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Counts EXPANDING as loading as well.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Counts EXPANDING as saving too, since an expand may end in a save.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A store that is writing is left to finish. Otherwise a running or pending store is
        // marked cancelled so that its open or read stops.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
                playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
            }
        }
        // Also cancels an expansion still in progress when the service goes away; the worker then
        // reports CANCELLED_EXPANDING.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        final String ACTION_SAVE = "com.tordenor.garrysandhusong.Audio319223.PlaylistManager.action.SAVE";

        if (intent != null) {
            final String action = intent.getAction();
            // LOADING is stored first so that isLoading is true for the whole load.
            if ("com.tordenor.garrysandhusong.Audio319223.PlaylistManager.action.LOAD".equals(action)) {
                Playlist playlist = null;
                String filename;
                long maxAgeMs;

                setStatus(PlaylistStatus.LOADING);
                filename = intent
                        .getStringExtra("com.tordenor.garrysandhusong.PlaylistManager.extra.FILENAME");
                // If the caller sends no limit, the age limit defaults to 86400000 ms, which is 24
                // hours.
                maxAgeMs = intent
                        .getLongExtra(
                                "com.tordenor.garrysandhusong.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                86400000L);
                // A missing or empty filename fails at once without touching storage.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMs);
                    // loadPlaylist does not change the status when cancelled, so cancellation is
                    // detected here from the flag or the store's and expander's own states.
                    if (cancelled
                            || (playlistStore != null && playlistStore.isCancelled())
                            || (playlistExpander != null && playlistExpander
                            .isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Broadcast a message notifying successful loading
                            Intent intent2 = new Intent();
                            intent2
                                    .setAction("com.tordenor.garrysandhusong.Audio319223.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting, so receivers that call getLoadedPlaylist
                            // see the new playlist.
                            loadedPlaylist = playlist;
                            intent2
                                    .putExtra(
                                            "com.tordenor.garrysandhusong.PlaylistManager.extra.FILENAME",
                                            filename);
                            sendBroadcast(intent2);
                        }
                    } else {
                        // Broadcast a message notifying loading failure
                        Intent intent2 = new Intent();
                        intent2
                                .setAction("com.tordenor.garrysandhusong.Audio319223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is NOT_FOUND, STALE or ERROR_LOADING.
                        intent2
                                .putExtra(
                                        "com.tordenor.garrysandhusong.PlaylistManager.extra.STATUS",
                                        status.name());
                        intent2
                                .putExtra(
                                        "com.tordenor.garrysandhusong.PlaylistManager.extra.FILENAME",
                                        filename);
                        sendBroadcast(intent2);
                    }
                }
            } else if ("com.tordenor.garrysandhusong.Audio319223.PlaylistManager.action.EXPAND".equals(action)) {
                Playlist playlistToExpand;
                int fileResId;
                int titleResId;
                int descriptionResId;
                int trackTypeResId;
                boolean save = false;
                Playlist expandedPlaylist = null;
                final String filename;

                // EXPANDING makes both isLoading and isSaving return true until a final status
                // replaces it.
                setStatus(PlaylistStatus.EXPANDING);
                // Read once, so every later step in this request works on the same playlist even
                // if the static is replaced meanwhile.
                playlistToExpand = loadedPlaylist;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The caller supplies four string-array resource ids: files, titles, descriptions
                // and track types. An absent extra reads as 0.
                fileResId = intent
                        .getIntExtra(
                                "com.tordenor.garrysandhusong.PlaylistManager.extra.FILES_RES_ID",
                                0);
                titleResId = intent
                        .getIntExtra(
                                "com.tordenor.garrysandhusong.PlaylistManager.extra.TITLES_RES_ID",
                                0);
                descriptionResId = intent
                        .getIntExtra(
                                "com.tordenor.garrysandhusong.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                0);
                trackTypeResId = intent
                        .getIntExtra(
                                "com.tordenor.garrysandhusong.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                0);
                filename = intent
                        .getStringExtra("com.tordenor.garrysandhusong.PlaylistManager.extra.FILENAME");
                // Only an empty filename blocks saving. A null filename still reads the
                // SAVE_AFTER_EXPANDING flag, and if that is set, savePlaylist ends in
                // ERROR_SAVING.
                if (!"".equals(filename)) {
                    save = intent
                            .getBooleanExtra(
                                    "com.tordenor.garrysandhusong.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);
                }
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                } else if (playlistToExpand != null) {
                    Resources resources;

                    resources = getResources();
                    if (resources != null) {
                        String[] files;
                        String[] titles;
                        String[] descriptions;
                        String[] trackTypes;

                        // The constructor takes only the id and title; the remaining fields are
                        // copied from the source playlist below.
                        playlistExpander = new Playlist.PlaylistExpander(
                                        playlistToExpand.id, playlistToExpand.title);
                        // A cancel that came after the check above found no expander.
                        if (cancelled) {
                            playlistExpander.cancel();
                        }
                        if (playlistExpander != null) {
                            files = resources.getStringArray(fileResId);
                            titles = resources.getStringArray(titleResId);
                            descriptions = resources
                                    .getStringArray(descriptionResId);
                            trackTypes = resources.getStringArray(trackTypeResId);

                            // These four fields carry over unchanged, so the expanded playlist
                            // keeps the source's info, format, location and options.
                            playlistExpander.info = playlistToExpand.info;
                            playlistExpander.format = playlistToExpand.format;
                            playlistExpander.location = playlistToExpand.location;
                            playlistExpander.options = playlistToExpand.options;
                            // The four arrays are passed in as one set to build the new playlist.
                            expandedPlaylist = playlistExpander.expand(files, titles,
                                    descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation from onStartCommand or onDestroy can arrive while expand runs,
                // so it is checked after building even if a playlist came back.
                if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                    // Reported above, before expanding.
                } else if (playlistExpander != null && playlistExpander.isCancelled()) {
                    // The broadcast carries the source playlist's id and no filename.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (expandedPlaylist != null) {
                        // Broadcast a message notifying successful expansion
                        Intent intent2 = new Intent();
                        intent2
                                .setAction("com.tordenor.garrysandhusong.Audio319223.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast and before the optional save, so
                        // savePlaylist writes the expanded playlist.
                        loadedPlaylist = expandedPlaylist;
                        intent2
                                .putExtra(
                                        "com.tordenor.garrysandhusong.PlaylistManager.extra.PLAYLIST_ID",
                                        expandedPlaylist.id);
                        sendBroadcast(intent2);
                    }
                    if (save) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    // A null resources object leaves expandedPlaylist null and also lands here.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                String filename;

                // Saves the static playlist. If nothing is loaded, savePlaylist sets ERROR_SAVING
                // and broadcasts an error carrying the filename.
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra("com.tordenor.garrysandhusong.PlaylistManager.extra.FILENAME");
                savePlaylist(loadedPlaylist, filename);
            } else if ("com.tordenor.garrysandhusong.Audio319223.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String ACTION_CANCEL = "com.tordenor.garrysandhusong.Audio319223.PlaylistManager.action.CANCEL";

        // onStartCommand runs on the main thread before the intent is queued. A cancel therefore
        // reaches work already running on the worker instead of waiting behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Stopping leads to onDestroy, which cancels any store or expander still pending or
            // running.
            stopSelf();
        }
        // The CANCEL intent is still passed on to be queued, and its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
