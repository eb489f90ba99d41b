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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio318752_PlaylistManager extends IntentService {

    /**
     * Static, so the playlist is shared between service instances and callers of
     * getCurrentPlaylist and outlives each handled intent.
     */
    private static Playlist currentPlaylist; // the current playlist in this instance of the app

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistStore fileStore;

    /**
     * Set only by a CANCEL intent and never reset in this class, so once set, every later LOAD or
     * EXPAND in this instance reports as cancelled.
     */
    private volatile boolean cancelled = false;

    /**
     * Load a playlist.
     *
     * @param filename         Name of the input file.
     * @param maxAgeMillisecs  How old a playlist can be for it to not be stale,
     *                         in wall clock milliseconds.
     * @return The {@link Playlist} object loaded from the file,
     *         or null if loading failed, was cancelled or the playlist is stale.
     */
    @SuppressWarnings("SameParameterValue")
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {

        Playlist playlist = null;

        // Stored in the field before opening so that a CANCEL arriving meanwhile can mark this
        // store cancelled.
        fileStore = new Playlist.PlaylistStore();
        if (fileStore != null) {
            try {
                // The time is taken before open() so the time spent opening does not count towards
                // the playlist's age.
                final long timeNow = System.currentTimeMillis();

                fileStore.open(this, filename);

                if (fileStore.isCancelled() || fileStore.hasFailed()) {
                    // Loading has been cancelled, so don't do anything; a file that is no
                    // playlist fails without throwing.
                    if (fileStore.hasFailed()) {
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: with maxAgeMillisecs 86400000 (24 h), a file stamped 25 h ago is
                    // stale and one stamped 1 h in the future is stale as well.
                    final long ageMillisecs = timeNow - fileStore.timestamp;
                    // maxAgeMillisecs <= 0 indicates we want playlist no matter how old.
                    // Otherwise the playlist is stale if its timestamp lies in the future
                    // or more than maxAgeMillisecs in the past.
                    if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        // A stale or cancelled load returns null without reading, so the caller
                        // cannot tell stale from cancelled by the result alone and checks status
                        // and the cancel flags.
                        playlist = fileStore.read(this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than as a loading error.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Return status of the {@link Audio318752_PlaylistManager} that is stored
     * in preferences.
     *
     * @param c {@link ContextWrapper} that provides access to the preferences.
     * @return Status of the {@link Audio318752_PlaylistManager} retrieved from preferences.
     */
    static PlaylistStatus getStatus(final ContextWrapper c) {
        // Returns UNKNOWN when no status has ever been stored; a stored string that is not a
        // PlaylistStatus name makes valueOf throw.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preference file name and the "STATUS" key must match those in updateStatus.
        final SharedPreferences pm = c.getSharedPreferences("com.tordenor.garrysandhusong.Audio318752.PlaylistManager",
                Context.MODE_PRIVATE);
        if ((pm != null) && pm.contains("STATUS")) {
            //noinspection ConstantConditions
            status = PlaylistStatus.valueOf(pm.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Indicates whether the {@link Audio318752_PlaylistManager} is expanding
     * the playlist at the moment.
     *
     * @param c {@link ContextWrapper} that provides access to the preferences.
     * @return Whether the status retrieved from preferences is EXPANDING.
     */
    static boolean isExpanding(final ContextWrapper c) {
        return (getStatus(c) == PlaylistStatus.EXPANDING);
    }

    /**
     * Indicates whether the {@link Audio318752_PlaylistManager} is loading or
     * expanding the playlist at the moment.
     *
     * @param c {@link ContextWrapper} that provides access to the preferences.
     * @return Whether the status retrieved from preferences is LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper c) {
        final PlaylistStatus status = getStatus(c);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Indicates whether the {@link Audio318752_PlaylistManager} is saving or
     * expanding the playlist at the moment.
     *
     * @param context {@link ContextWrapper} that provides access to the preferences.
     * @return Whether the status retrieved from preferences is SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    public Audio318752_PlaylistManager() {
        super("Audio318752_PlaylistManager");
    }

    /**
     * Return a reference to the current playlist.
     *
     * @return Current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Save a playlist in a file.
     *
     * @param playlist Playlist to save.
     * @param filename Name of the output file.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean completedWithSuccess = false;
        // A null or empty filename skips saving and goes straight to ERROR_SAVING with an error
        // broadcast.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {

            updateStatus(PlaylistStatus.SAVING);
            fileStore = new Playlist.PlaylistStore(playlist);
            if (fileStore != null) {
                try {
                    fileStore.write(this, filename);
                    completedWithSuccess = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (completedWithSuccess) {
            updateStatus(PlaylistStatus.SAVED);

            // Send saved status to broadcast receiver
            Intent intent = new Intent();
            intent.setAction("com.tordenor.garrysandhusong.Audio318752.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.tordenor.garrysandhusong.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(intent);
        } else {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            // The error broadcast carries the current status, which is ERROR_SAVING at this point.
            broadcastError(filename, null);
        }
    }

    /**
     * Update the status of the {@link Audio318752_PlaylistManager} in preferences.
     *
     * @param newStatus New status of the {@link Audio318752_PlaylistManager} to persist.
     */
    private void updateStatus(final PlaylistStatus newStatus) {
        // The field is set first so the status is already in place for a broadcast that follows,
        // even if the preferences cannot be written.
        status = newStatus;
        // Update status in shared preferences
        final SharedPreferences pm = getSharedPreferences("com.tordenor.garrysandhusong.Audio318752.PlaylistManager",
                Context.MODE_PRIVATE);
        if (pm != null) {
            final SharedPreferences.Editor editor = pm.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit() writes synchronously, so other components reading getStatus see the new
                // value as soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * Send error message to activity.
     *
     * @param filename   Name of the file that was being loaded/saved/etc. Can be
     *                   null if 'playlistId' is not null.
     * @param playlistId ID of the playlist that was being expanded. Can be null
     *                   if 'filename' is not null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.tordenor.garrysandhusong.Audio318752.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status field is read at send time, so callers must call updateStatus before
        // broadcastError.
        intent.putExtra("com.tordenor.garrysandhusong.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.tordenor.garrysandhusong.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.tordenor.garrysandhusong.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * Called when the service is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Called when the service is stopped.
     */
    @Override
    public void onDestroy() {
        // Cancel a running load unless a save is in progress.
        if ((status != PlaylistStatus.SAVING) && (fileStore != null) &&
                (fileStore.isPending() || fileStore.isRunning())) {
            fileStore.state = Playlist.PlaylistStore.State.CANCELLED;
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                // Cancel a running expansion.
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    // This method is run with a worker thread by default.
    @SuppressWarnings("SameParameterValue")
    @Override
    protected void onHandleIntent(Intent intent) {

        // A restarted service can be handed a null intent, which is ignored here.
        if (intent != null) {

            final String action = intent.getAction();

            if ("com.tordenor.garrysandhusong.Audio318752.PlaylistManager.action.LOAD".equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.tordenor.garrysandhusong.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86400000 ms, that is 24 hours.
                final long maxAgeMillis = intent.getLongExtra("com.tordenor.garrysandhusong.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if ((filename == null) || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist loaded just before
                    // a cancel is discarded and not made current.
                    if (cancelled ||
                            ((fileStore != null) && fileStore.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            // Send "playlist loaded" message back to broadcast receiver.
                            final Intent responseIntent = new Intent();
                            responseIntent.setAction("com.tordenor.garrysandhusong.Audio318752.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is set before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist see the new one.
                            setCurrentPlaylist(loadedPlaylist);
                            responseIntent.putExtra("com.tordenor.garrysandhusong.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(responseIntent);
                        }
                    } else if (loadedPlaylist == null) {
                        // Send "playlist not loaded / stale" message back to broadcast receiver.
                        final Intent responseIntent = new Intent();
                        responseIntent.setAction("com.tordenor.garrysandhusong.Audio318752.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS tells receivers whether the load was STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        responseIntent.putExtra("com.tordenor.garrysandhusong.PlaylistManager.extra.STATUS", status.name());
                        responseIntent.putExtra("com.tordenor.garrysandhusong.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(responseIntent);
                    }
                }

            } else if ("com.tordenor.garrysandhusong.Audio318752.PlaylistManager.action.EXPAND".equals(action)) {

                updateStatus(PlaylistStatus.EXPANDING);

                // Read once into a local variable so a concurrent setCurrentPlaylist cannot change
                // it partway through the expansion.
                final Playlist current = currentPlaylist;
                if (current == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Send "error expanding" message back to broadcast receiver
                    broadcastError(null, null);

                } else {
                    final String id = current.id;
                    // Resource IDs default to 0; getStringArray on ID 0 throws a
                    // Resources.NotFoundException that is not caught here.
                    final int filesResId = intent.getIntExtra("com.tordenor.garrysandhusong.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.tordenor.garrysandhusong.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.tordenor.garrysandhusong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.tordenor.garrysandhusong.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.tordenor.garrysandhusong.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check, so saveAfterExpanding can be true, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(filename) &&
                                    intent.getBooleanExtra("com.tordenor.garrysandhusong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    final Playlist expandedPlaylist;
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        expandedPlaylist = null;
                    } else {
                        if (current != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                // Assigned to the field before expanding so that onStartCommand or
                                // onDestroy can cancel it while it runs.
                                expander = new Playlist.PlaylistExpander(current.id, current.title);
                                // A cancel that came after the check above found no expander.
                                if (cancelled) {
                                    expander.cancel();
                                }
                                if (expander != null) {
                                    final String[] files = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descriptions = res.getStringArray(descriptionsResId);
                                    final String[] trackTypes = res.getStringArray(trackTypesResId);

                                    // The expander keeps the original playlist's info, format,
                                    // location and options.
                                    expander.info = current.info;
                                    expander.format = current.format;
                                    expander.location = current.location;
                                    expander.options = current.options;

                                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                } else {
                                    expandedPlaylist = null;
                                }
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    }

                    // A cancelled expansion takes priority over the result, so a partially
                    // expanded playlist is never made current.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Reported above, before expanding.
                    } else if ((expander != null) && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Send "error expanding" message back to activity.
                        broadcastError(null, id);

                    } else if (expandedPlaylist == null) {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        // Send "error expanding" message back to activity.
                        broadcastError(null, id);

                    } else {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // Send "playlist expanded" message back to broadcast receiver.
                        if (expandedPlaylist != null) {
                            final Intent responseIntent = new Intent();
                            responseIntent.setAction("com.tordenor.garrysandhusong.Audio318752.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast
                            // is sent and before any save.
                            setCurrentPlaylist(expandedPlaylist);
                            responseIntent.putExtra("com.tordenor.garrysandhusong.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(responseIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }
            } else if ("com.tordenor.garrysandhusong.Audio318752.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again, but setting it here first means it is stored
                // before any other work.
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.tordenor.garrysandhusong.PlaylistManager.extra.FILENAME"));

            } else if ("com.tordenor.garrysandhusong.Audio318752.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // CANCEL is acted on here on the main thread because IntentService queues intents;
            // passed to onHandleIntent, it would run only after the work it is meant to stop.
            if ("com.tordenor.garrysandhusong.Audio318752.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if (fileStore != null) {
                    fileStore.state = Playlist.PlaylistStore.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() leads to onDestroy, which cancels again unless a save is running.
                stopSelf();
            }
        }
        // The CANCEL intent is still handed to the superclass, so it is also queued and reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }
}
