/*
 * Runs playlist load, save and expand requests, delivered as intents, one at a time on the
 * IntentService worker thread, and reports each outcome as a broadcast. Each step records a
 * PlaylistStatus through setStatus, which also persists it in shared preferences so getStatus and
 * the isLoading, isExpanding and isSaving helpers can read it from other components. The loaded or
 * expanded playlist is kept in the static currentPlaylist, which SAVE and EXPAND read, so EXPAND
 * needs a playlist loaded or set first. A CANCEL intent is handled in onStartCommand on the main
 * thread: it raises the cancelled flag and cancels whichever store or expander the fields hold.
 */
package com.tordenor.garrysandhusong;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio319216_PlaylistManager extends IntentService {
    /**
     * Shared across requests and with callers through the static accessors; a successful load or
     * expand sets it before its broadcast goes out.
     */
    private static Playlist currentPlaylist;

	/**
	 * Kept in volatile fields so that onStartCommand and onDestroy, on the main thread, can cancel
	 * the operation the worker thread is running.
	 */
	private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistStore storage;

    private static final String INTENT_BROADCAST_PLAYLIST_LOADED		= "com.tordenor.garrysandhusong.Audio319216.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String INTENT_BROADCAST_PLAYLIST_NOT_LOADED	= "com.tordenor.garrysandhusong.Audio319216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String INTENT_BROADCAST_PLAYLIST_EXPANDED		= "com.tordenor.garrysandhusong.Audio319216.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String INTENT_BROADCAST_PLAYLIST_SAVED			= "com.tordenor.garrysandhusong.Audio319216.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	private static final String INTENT_BROADCAST_ERROR					= "com.tordenor.garrysandhusong.Audio319216.PlaylistManager.broadcast.ERROR";
	
	private static final String INTENT_EXTRA_STATUS						= "com.tordenor.garrysandhusong.PlaylistManager.extra.STATUS";
	private static final String INTENT_EXTRA_FILENAME					= "com.tordenor.garrysandhusong.PlaylistManager.extra.FILENAME";
	private static final String INTENT_EXTRA_MAX_AGE						= "com.tordenor.garrysandhusong.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String INTENT_EXTRA_PLAYLIST_ID					= "com.tordenor.garrysandhusong.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String INTENT_ACTION_LOAD						= "com.tordenor.garrysandhusong.Audio319216.PlaylistManager.action.LOAD";
	private static final String INTENT_ACTION_SAVE						= "com.tordenor.garrysandhusong.Audio319216.PlaylistManager.action.SAVE";
    private static final String INTENT_ACTION_EXPAND						= "com.tordenor.garrysandhusong.Audio319216.PlaylistManager.action.EXPAND";
    private static final String INTENT_ACTION_CANCEL						= "com.tordenor.garrysandhusong.Audio319216.PlaylistManager.action.CANCEL";

	private static final String INTENT_EXTRA_FILES_RES_ID				= "com.tordenor.garrysandhusong.PlaylistManager.extra.FILES_RES_ID";
	private static final String INTENT_EXTRA_TITLES_RES_ID				= "com.tordenor.garrysandhusong.PlaylistManager.extra.TITLES_RES_ID";
	private static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID		= "com.tordenor.garrysandhusong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String INTENT_EXTRA_TRACKTYPES_RES_ID			= "com.tordenor.garrysandhusong.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING		= "com.tordenor.garrysandhusong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Mirror of the persisted status; the broadcasts put its name in the status extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent and never cleared in this class, so it affects every later load and
	 * expand on this instance.
	 */
	private volatile boolean cancelled;

    private static final String SHARED_PREFERENCES_NAME	= "com.acmeapps.garrysandhusong.Audio319216.PlaylistManager";

    public Audio319216_PlaylistManager() {
        super("Audio319216_PlaylistManager");
    }

	// The status is persisted in shared preferences so other components can query it
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when no status has been stored yet; setStatus writes enum names,
        // which valueOf turns back into constants.
        PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
			storedStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return storedStatus;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so both report true while an
	 * expansion runs.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING					||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING						||
				status == PlaylistStatus.EXPANDING);
	}

	@Override
    public void onCreate() {
        super.onCreate();
    }

	// Close a lingering file operation
	@Override
	public void onDestroy() {
		// The store's state is left alone while status is SAVING; otherwise a running or pending
		// store is marked CANCELLED, and a running or pending expander is cancelled before
		// teardown.
		if ((status != PlaylistStatus.SAVING) && (storage != null) && (storage.isRunning() || storage.isPending())) {
			storage.state = Playlist.PlaylistStore.State.CANCELLED;
		}

		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
	    super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (INTENT_ACTION_LOAD.equals(action)) {
				// The status is set before the filename is checked, so an empty request goes from
				// LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
                String plfilename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				// The default maximum age is one day in milliseconds (24 × 60 × 60 × 1000 =
				// 86400000); zero or less turns off the age check in loadPlaylist.
				long maxAgeMillisecs = intent.getLongExtra(INTENT_EXTRA_MAX_AGE, 86400000);
                if (plfilename != null && !"".equals(plfilename))
                    handleLoadPlaylist(plfilename, maxAgeMillisecs);
                else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(plfilename, null);
				}
            }
            else if (INTENT_ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
                String plfilename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; if nothing is loaded, savePlaylist reports
                // ERROR_SAVING.
                handleSavePlaylist(currentPlaylist, plfilename);
            }
            else if (INTENT_ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist compactPlaylist = currentPlaylist;

				if (compactPlaylist != null) {
					int filesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(INTENT_EXTRA_TRACKTYPES_RES_ID, 0);

					String saveFileName = intent.getStringExtra(INTENT_EXTRA_FILENAME);
					// Saving runs only when the flag extra is true and the filename is not empty;
					// an absent filename still passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(saveFileName) && intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist playlist = null;

					// A cancel received before this point ends the request without reading any
					// resources.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, compactPlaylist.id);
					}
					else if (compactPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// Storing the new expander in the field lets a CANCEL that arrives
							// during expand reach it through onStartCommand.
							expander = new Playlist.PlaylistExpander(compactPlaylist.id, compactPlaylist.title);
							// A cancel that came after the check above hit the old expander.
							if (cancelled) {
								expander.cancel();
							}
							if (expander != null) {
								expander.info = compactPlaylist.info;
								expander.format = compactPlaylist.format;
								expander.location = compactPlaylist.location;
								expander.options = compactPlaylist.options;
								// The compact playlist's metadata is copied over above, and the
								// tracks come from four string-array resources, passed as files,
								// titles, descriptions and track types in that order.
								playlist = expander.expand(res.getStringArray(filesResId), res.getStringArray(titlesResId), res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId)).build();
							}
						}
					}

					// Expander could cancel the operation
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Reported above, before expanding.
					}
					else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, compactPlaylist.id);
					}
					else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							if (playlist != null) {
								Intent playlistExpandedIntent = new Intent();
								playlistExpandedIntent.setAction(INTENT_BROADCAST_PLAYLIST_EXPANDED);
								playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced before the broadcast, so a receiver
								// calling getCurrentPlaylist sees the expanded playlist.
								currentPlaylist = playlist;
								playlistExpandedIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
								sendBroadcast(playlistExpandedIntent );
							}

							// The save runs after the EXPANDED broadcast and moves the status on
							// to SAVING and then to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								handleSavePlaylist(playlist, saveFileName);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, compactPlaylist.id);
						}
					}
				}
				else {
					// With no current playlist there is nothing to expand, and the error broadcast
					// carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
            }
			else if (INTENT_ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
        }
    }

	// Cancel right away instead of waiting for the queued intents to be processed
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only CANCEL is intercepted here; it is still handed to the superclass below, so it also
		// reaches onHandleIntent, which does nothing with it.
		if (intent != null && INTENT_ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (storage != null) {
				storage.state = Playlist.PlaylistStore.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The field is updated first and commit writes synchronously, so a receiver that calls
	 * getStatus on the broadcast that follows sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
	}

    private void handleLoadPlaylist(final String plfilename, final long maxAgeMillis) {
        Playlist pl = loadPlaylist(plfilename, maxAgeMillis);
		// Loading may have been cancelled
		if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(plfilename, null);
		}
		else {
			// A null result sends the not-loaded broadcast carrying the status loadPlaylist set,
			// such as NOT_FOUND, STALE or ERROR_LOADING.
			if (pl != null) {
                broadcastPlaylistLoaded(plfilename, pl);
			}
			else {
				broadcastPlaylistNotLoaded(plfilename);
			}
        }
    }

    private Playlist loadPlaylist(final String plfilename, final long maxAgeMillis) {
        Playlist pl = null;

        // The new store replaces any previous one in the field, so a CANCEL now targets this load.
        storage = new Playlist.PlaylistStore();
        if (storage != null) {
			try {
				// The time is taken before open, so time spent opening does not add to the
				// computed age.
				long currentTime = System.currentTimeMillis();
				storage.open(this, plfilename);
				if (!storage.isCancelled() && !storage.hasFailed()) {
					long age = currentTime - storage.timestamp;
					// Example with the default one-day limit: a timestamp 90000000 ms old gives an
					// age greater than 86400000, so the status is STALE and nothing is read; a
					// future timestamp gives a negative age and is also STALE.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						pl = storage.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (storage.hasFailed()) {
					// A header that is no playlist's fails without throwing.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe) {
				// A missing file gets its own status, separate from other I/O failures.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        return pl;
    }

	private void handleSavePlaylist(final Playlist pl, final String plfilename) {
		savePlaylist(pl, plfilename);
	}

	private void savePlaylist(final Playlist pl, final String plfilename) {
		// A null playlist, or a null or empty filename, is reported as ERROR_SAVING without
		// touching any file.
		if (pl == null || plfilename == null || "".equals(plfilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(plfilename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// The store built around the playlist replaces the field, so a CANCEL arriving now
			// marks this store.
			storage = new Playlist.PlaylistStore(pl);
			if (storage != null) {
				try {
					storage.write(this, plfilename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(plfilename);
				}
				catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(plfilename, null);
				}
			}
		}
	}

	private void broadcastPlaylistLoaded(String plfilename, Playlist playlist) {
		// Nothing is broadcast for a null playlist; otherwise currentPlaylist is set before
		// sending so that receivers can find it.
		if (playlist != null) {
			Intent playlistLoadedIntent = new Intent();
			playlistLoadedIntent.setAction(INTENT_BROADCAST_PLAYLIST_LOADED);
			playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			playlistLoadedIntent.putExtra(INTENT_EXTRA_FILENAME, plfilename);
			sendBroadcast(playlistLoadedIntent );
		}
	}

	private void broadcastPlaylistNotLoaded(String plfilename) {
		Intent playlistNotLoadedIntent = new Intent();
		playlistNotLoadedIntent.setAction(INTENT_BROADCAST_PLAYLIST_NOT_LOADED);
		playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistNotLoadedIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
		playlistNotLoadedIntent.putExtra(INTENT_EXTRA_FILENAME, plfilename);
		sendBroadcast(playlistNotLoadedIntent);
	}

	private void broadcastPlaylistSaved(String plfilename) {
		Intent playlistSavedIntent = new Intent();
		playlistSavedIntent.setAction(INTENT_BROADCAST_PLAYLIST_SAVED);
		playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSavedIntent.putExtra(INTENT_EXTRA_FILENAME, plfilename);
		sendBroadcast(playlistSavedIntent);
	}

	private void broadcastError(String plfilename, String playlistID) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(INTENT_BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra tells receivers which step failed or was cancelled; the filename and
		// playlist id are added only when given, so load errors carry a filename and expand errors
		// an id.
		errorIntent.putExtra(INTENT_EXTRA_STATUS, status.name());

		if (plfilename != null) {
			errorIntent.putExtra(INTENT_EXTRA_FILENAME, plfilename);
		}

		if (playlistID != null) {
			errorIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistID);
		}

		sendBroadcast(errorIntent);
	}
}
