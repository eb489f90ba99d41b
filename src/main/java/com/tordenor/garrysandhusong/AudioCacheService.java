/*
 * Keeps an in-memory audio cache map that tracks a status for each source URI, and saves or
 * restores that map through separate saver and loader services. onStartCommand and the public
 * methods turn requests into intents for FileDownloader, AudioCacheSaver or AudioCacheLoader. The
 * three inner receivers take their result broadcasts, update the map and rebroadcast them as
 * AudioCache events. The fields loadingFileName and savingFileName tie each result to the request
 * in flight. Through pendingFileName, queueLoad saves the current file before it loads a different
 * one. The map object is replaced whenever a load finishes, so the status relay must be attached
 * again each time.
 */
package com.tordenor.garrysandhusong;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.tordenor.garrysandhusong.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheServiceHandle {
	
	/**
	 * Name of the last file whose load completed. It stays empty until the first LOADED result,
	 * queueLoad compares against it, and onDestroy saves the map under it.
	 */
	private String loadedFileName = "";
	/**
	 * File to load once the current save ends. Each saver receiver outcome consumes it, and a
	 * startLoad of the same name clears it.
	 */
	private String pendingFileName = "";
	/**
	 * Name of the load or save in flight, or empty. Receivers drop results whose filename differs,
	 * and startLoad or startSave refuse to restart the same name while it is set.
	 */
	private String loadingFileName;
	private String savingFileName;
	private boolean loading;
	private boolean saving;
	/**
	 * All CacheServiceHandle calls delegate here. The map is swapped for the one a load returns
	 * and set to null in onDestroy, after which the delegating methods return defaults.
	 */
	private CacheServiceHandle cache = new AudioCacheMap();
	private final Handler handler = new Handler();
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * External listener; the cache's own listener forwards each status change to it after
	 * broadcasting.
	 */
	private CacheListener listener;
	
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}
	
	@Override
	public void onCreate() {
		// A fresh map replaces null or the shared EMPTY instance, so status changes are never
		// recorded into EMPTY.
		if (cache == null || cache == AudioCacheMap.EMPTY) 
		{
			cache = new AudioCacheMap();
		}
		// Relays every status change of the map as a STATUS_CHANGE broadcast and then to the
		// external listener.
		cache.setListener(new CacheListener() 
		{
			@Override
			public final void onStatusChanged(String from, CacheState status)
			{
				broadcastStatus(from, status);
				if (listener != null) listener.onStatusChanged(from, status);
			}
		});
		// Each receiver is registered at most once per instance, matching the single unregister in
		// onDestroy.
		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.tordenor.garrysandhusong.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.tordenor.garrysandhusong.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.tordenor.garrysandhusong.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.tordenor.garrysandhusong.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) registerAppReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.tordenor.garrysandhusong.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.tordenor.garrysandhusong.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.tordenor.garrysandhusong.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				registerAppReceiver(saverReceiver, filter);
				// Save state is reset only alongside registration, so a stale savingFileName
				// cannot block the first startSave.
				saving = false;
				savingFileName = "";
			}
		}
		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.tordenor.garrysandhusong.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.tordenor.garrysandhusong.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.tordenor.garrysandhusong.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) 
			{
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFileName = "";
			}
		}
	}
	
	/**
	 * From API 33 on, runtime receivers must declare an export flag; RECEIVER_NOT_EXPORTED keeps
	 * broadcasts from other apps out.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			registerReceiver(receiver, filter);
		}
	}
	
	/**
	 * Receivers are unregistered first, which clears savingFileName so startSave is not blocked,
	 * but the SAVED result of this final save is then never handled here. The save is requested
	 * while cache is still non-null, and cache is nulled only afterwards.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null)
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}
		if (loaderReceiver != null)
		{
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		startSave(loadedFileName);
		if (cache != null) cache.setListener(null);
		cache = null;
	}
	
	/**
	 * START and unrecognised actions only start the service. A missing or empty FILENAME falls
	 * back to the default cache file name.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		if (!action.equals("com.tordenor.garrysandhusong.AudioCache.action.START"))
		{
			if (action.equals("com.tordenor.garrysandhusong.AudioCache.action.SAVE_CACHE"))
			{
				String filename = intent.getStringExtra("com.tordenor.garrysandhusong.extra.FILENAME");
				if (filename == null || filename.length() == 0) filename = "com.tordenor.garrysandhusong_cache.dat";
				startSave(filename);
			}
			else if (action.equals("com.tordenor.garrysandhusong.AudioCache.action.LOAD_CACHE"))
			{
				String filename = intent.getStringExtra("com.tordenor.garrysandhusong.extra.FILENAME");
				if (filename == null || filename.length() == 0) filename = "com.tordenor.garrysandhusong_cache.dat";
				startLoad(filename);
			}
			else if (action.equals("com.tordenor.garrysandhusong.AudioCache.action.SET_ITEM"))
			{
			}
			else if (action.equals("com.tordenor.garrysandhusong.AudioCache.action.DOWNLOAD"))
			{
				String from = intent.getStringExtra("com.tordenor.garrysandhusong.extra.FROM_URI");
				boolean overwrite = intent.getBooleanExtra("com.tordenor.garrysandhusong.extra.OVERWRITE", false);
				boolean autoplay = intent.getBooleanExtra("com.tordenor.garrysandhusong.extra.AUTOPLAY", false);
				download(from, overwrite, autoplay);
			}
			else if (action.equals("com.tordenor.garrysandhusong.AudioCache.action.DELETE"))
			{
				final String from = intent.getStringExtra("com.tordenor.garrysandhusong.extra.FROM_URI");
				deleteCached(from);
			}
		}
		// START_NOT_STICKY: if the process is killed, the system does not recreate the service
		// unless start intents are still pending.
		return START_NOT_STICKY;
	}
	
	/**
	 * Ignored for an empty name, a null cache, or a name already being saved. The whole map
	 * travels as a parcelable extra, so cache must be an AudioCacheMap here.
	 */
	private void startSave(final String filename)
	{
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFileName))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);
			intent.putExtra("com.tordenor.garrysandhusong.extra.AUDIO_CACHE", (AudioCacheMap) cache);
			intent.putExtra("com.tordenor.garrysandhusong.extra.FILENAME", filename);
			saving = true;
			savingFileName = filename;
			startService(intent);
		}
	}
	
	/**
	 * Same guards as startSave. Starting the pending file clears pendingFileName so the saver
	 * receiver does not load it a second time.
	 */
	void startLoad(final String filename)
	{
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFileName))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.tordenor.garrysandhusong.extra.FILENAME", filename);
			loading = true;
			loadingFileName = filename;
			startService(intent);
			if (filename.equals(pendingFileName)) pendingFileName = "";
		}
	}

	/**
	 * Each delegating method returns a neutral default when cache is null: false, NONE,
	 * CacheItem.empty() or "".
	 */
	@Override
	public final boolean contains(String from)
	{
		return cache != null ? cache.contains(from) : false;
	}
	
	@Override
	public final boolean isCached(String from)
	{
		return cache != null ? cache.isCached(from) : false;
	}

	@Override
	public final CacheItem.CacheState getStatus(String from)
	{
		return cache != null ? cache.getStatus(from) : CacheState.NONE;
	}

	@Override
	public final CacheItem getItem(String from)
	{
		return cache != null ? cache.getItem(from) : CacheItem.empty();
	}

	@Override
	public final String getCachePath()
	{
		return cache != null ? cache.getCachePath() : "";
	}

	@Override
	public final String getTargetPath(String from)
	{
		return cache != null ? cache.getTargetPath(from) : "";
	}

	@Override
	public final String getTempPath(String from)
	{
		return cache != null ? cache.getTempPath(from) : "";
	}

	@Override
	public final String createTargetPath(String from)
	{
		return cache != null ? cache.createTargetPath(from) : "";
	}

	/**
	 * Only the external listener is stored; the map keeps its own relay listener, which forwards
	 * to this one.
	 */
	@Override
	public final void setListener(CacheListener listener)
	{
		this.listener = listener;
	}
	
	@Override
	public final void setProgress(String from, int progress)
	{
		if (cache != null) cache.setProgress(from, progress);
	}
	
	@Override
	public final void setProgressStatus(String from, int progress, CacheState status)
	{
		if (cache != null) cache.setProgressStatus(from, progress, status);
	}
	
	@Override
	public final void setStatus(String from, CacheState status)
	{
		if (cache != null) cache.setStatus(from, status);
	}
	
	@Override
	public final void setTargetPath(String from, String to)
	{
		if (cache != null) cache.setTargetPath(from, to);
	}
	
	@Override
	public final void setSaved(String from, boolean saved)
	{
		if (cache != null) cache.setSaved(from, saved);
	}
	
	/**
	 * The status is sent as its enum name string, not as a serialised enum.
	 */
	void broadcastStatus(final String from, final CacheState status)
	{
		Intent intent = new Intent();
		intent.setAction("com.tordenor.garrysandhusong.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.tordenor.garrysandhusong.extra.STATUS", status.name());
		intent.putExtra("com.tordenor.garrysandhusong.extra.FILE", from);
		sendBroadcast(intent);
	}

	void broadcastCancelled(final String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.tordenor.garrysandhusong.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.tordenor.garrysandhusong.extra.FILENAME", filename);
		sendBroadcast(intent);
	}
	
	/**
	 * Sends an ERROR broadcast with an empty message and no FILE extra.
	 */
	void broadcastError()
	{
		broadcastError("");
	}
	
	void broadcastError(final String error)
	{
		Intent intent = new Intent();
		intent.setAction("com.tordenor.garrysandhusong.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.tordenor.garrysandhusong.extra.ERROR_MESSAGE", error);
		sendBroadcast(intent);
	}

	/**
	 * Returns true if the file is already present (status READY, ALREADY_IN_CACHE broadcast) or if
	 * a download was handed to FileDownloader. Returns false for a null cache, an empty URI or
	 * unavailable storage. If an entry is cached but its file is missing, it falls through and
	 * downloads again.
	 */
	public final boolean download(String from, boolean overwrite, boolean autoplay)
	{
		if (cache != null && from != null && from.length() > 0)
		{
			if (!overwrite && cache.isCached(from))
			{
				String to = cache.getTargetPath(from);
				if (new File(to).exists())
				{
					cache.setStatus(from, CacheState.READY);
					Intent intent = new Intent();
					intent.setAction("com.tordenor.garrysandhusong.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.tordenor.garrysandhusong.extra.FROM_URI", from);
					intent.putExtra("com.tordenor.garrysandhusong.extra.TO_PATH", to);
					intent.putExtra("com.tordenor.garrysandhusong.extra.AUTOPLAY", autoplay);
					sendBroadcast(intent);
					return true;
				}
			}
			if (CachePreferences.isStorageAvailable())
			{
				// QUEUED is set before the target path is created, so the entry exists when the
				// downloader's broadcasts check cache.contains(from).
				cache.setStatus(from, CacheState.QUEUED);
				// Makes sure the cache directory exists before the download writes into it; the
				// mkdirs result is not checked.
				new File(cache.getCachePath()).mkdirs();
				String to = cache.createTargetPath(from);
				cache.setTargetPath(from, to);
				
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.tordenor.garrysandhusong.extra.FROM_URI", from);
				// The path is read back from the map rather than taken from the local to, so the
				// downloader gets whatever setTargetPath stored.
				intent.putExtra("com.tordenor.garrysandhusong.extra.TO_PATH", cache.getTargetPath(from));
				intent.putExtra("com.tordenor.garrysandhusong.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.tordenor.garrysandhusong.extra.AUTOPLAY", autoplay);
				intent.putExtra("com.tordenor.garrysandhusong.extra.OVERWRITE", overwrite);
				// An HTML response, such as an error page, is listed as unacceptable even though
				// the Accept header asks for audio.
				ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.tordenor.garrysandhusong.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				startService(intent);
				
				return true;
			}
		}
		return false;
	}

	/**
	 * Example: with a.dat loaded, queueLoad("b.dat") sets pending to b.dat and saves a.dat. When
	 * the saver reports on a.dat, b.dat is loaded. Requesting a.dat again only clears pending.
	 */
	public final void queueLoad(String filename)
	{
		if (filename.length() > 0)
		{
			if (loadedFileName == null || loadedFileName.length() == 0) // nothing has been loaded yet
			{
				startLoad(filename);
			}
			else if (!filename.equals(loadedFileName)) // loaded different file
			{
				pendingFileName = filename;
				startSave(loadedFileName);
			}
			else // if it's the same file
			{
				pendingFileName = "";
			}
		}
	}
	
	/**
	 * Only a DOWNLOADING entry gets a CANCEL intent sent to FileDownloader. QUEUED and every other
	 * status are left alone.
	 */
	public final void cancelDownload(String from)
	{
		if (cache != null && from != null && from.length() > 0)
		{
			CacheItem.CacheState status = cache.getStatus(from);
			if (status != CacheItem.CacheState.QUEUED)
			{
				if (status == CacheItem.CacheState.DOWNLOADING)
				{
					Intent intent = new Intent("com.tordenor.garrysandhusong.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
					intent.putExtra("com.tordenor.garrysandhusong.extra.FROM_URI", from);
					startService(intent);
				}
			}
		}
	}
	
	/**
	 * Returns true once the preconditions hold, even if the target path is empty or the
	 * asynchronous delete later fails; the outcome arrives only as DELETED or ERROR broadcasts.
	 */
	public final boolean deleteCached(final String from)
	{
		if (cache != null && from != null && from.length() > 0 && CachePreferences.isStorageAvailable() && cache.isCached(from))
		{
			final String toPath = cache.getTargetPath(from);
			if (toPath != null && toPath.length() > 0)
			{
				if (new File(toPath).exists())
				{
					new FileDeleteTask(new FileDeleteTask.DeleteCallback()
					{
						@Override
						public final void onResult(final boolean deleted)
						{
							// A successful delete marks the entry unsaved and sets it to READY, so
							// the URI stays in the map and can be downloaded again.
							if (deleted)
							{
								cache.setSaved(from, false);
								cache.setStatus(from, CacheItem.CacheState.READY);
								broadcastDeleted(from, toPath);
							}
							else
							{
								broadcastError(from, getString(R.string.unable_to_delete_file, toPath));
							}
						}
					}).execute(toPath);
				}
				else
				{
					// If the file is already gone, the entry is reset the same way but no DELETED
					// broadcast is sent.
					cache.setSaved(from, false);
					cache.setStatus(from, CacheItem.CacheState.READY);
				}
			}
			return true;
		}
		return false;
	}
	
	void broadcastDeleted(final String from, final String to)
	{
		Intent intent = new Intent();
		intent.setAction("com.tordenor.garrysandhusong.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.tordenor.garrysandhusong.extra.FROM_URI", from);
		intent.putExtra("com.tordenor.garrysandhusong.extra.TO_PATH", to);
		sendBroadcast(intent);
	}
	
	void broadcastError(final String from, final String error)
	{
		Intent intent = new Intent();
		intent.setAction("com.tordenor.garrysandhusong.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.tordenor.garrysandhusong.extra.ERROR_MESSAGE", error);
		intent.putExtra("com.tordenor.garrysandhusong.extra.FILE", from);
		sendBroadcast(intent);
	}

	/**
	 * Returning true makes the system call onRebind, not onBind, when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}
	
	/**
	 * Handles loader results only when the filename matches loadingFileName, so results from
	 * superseded loads are ignored.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.tordenor.garrysandhusong.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				final String filename = intent.getStringExtra("com.tordenor.garrysandhusong.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName))
				{
					loadedFileName = filename;
					// The loaded map replaces the current one outright; any changes made to the
					// old map since the last save are dropped.
					cache = (AudioCacheMap) intent.getParcelableExtra("com.tordenor.garrysandhusong.extra.AUDIO_CACHE");
					if (filename.equals(pendingFileName)) pendingFileName = "";
					
					// The new map has no relay yet, so the same forwarding listener as in onCreate
					// is attached again.
					cache.setListener(new CacheListener() {
						@Override
						public final void onStatusChanged(String from, CacheState status)
						{
							broadcastStatus(from, status);
							if (listener != null) listener.onStatusChanged(from, status);
						}
					});
					
					// LOADED is broadcast only after the swap, so receivers that query the service
					// see the new map.
					Intent notifyIntent = new Intent();
					notifyIntent.setAction("com.tordenor.garrysandhusong.AudioCache.broadcast.LOADED");
					notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notifyIntent.putExtra("com.tordenor.garrysandhusong.extra.FILENAME", filename);
					sendBroadcast(notifyIntent);
					
					// Load state is cleared last, so startLoad for the same name stays blocked
					// until this result is fully handled.
					loading = false;
					loadingFileName = "";
				}
			}
			else if ("com.tordenor.garrysandhusong.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				final String filename = intent.getStringExtra("com.tordenor.garrysandhusong.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName))
				{
					broadcastCancelled(filename);
					
					loading = false;
					loadingFileName = "";
				}
			}
			else if ("com.tordenor.garrysandhusong.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				final String filename = intent.getStringExtra("com.tordenor.garrysandhusong.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName))
				{
					broadcastError("");
					
					loading = false;
					loadingFileName = "";
				}
			}
		}
	}
	
	/**
	 * Whether the save succeeds, is cancelled or fails, saving state is cleared and any pending
	 * load starts, so a failed save never stalls a queued load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.tordenor.garrysandhusong.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				final String filename = intent.getStringExtra("com.tordenor.garrysandhusong.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName))
				{
					Intent notifyIntent = new Intent();
					notifyIntent.setAction("com.tordenor.garrysandhusong.AudioCache.broadcast.SAVED");
					notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notifyIntent.putExtra("com.tordenor.garrysandhusong.extra.FILENAME", filename);
					sendBroadcast(notifyIntent);

					saving = false;
					savingFileName = "";
					
					if (pendingFileName != null && pendingFileName.length() > 0)
					{
						startLoad(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if ("com.tordenor.garrysandhusong.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				final String filename = intent.getStringExtra("com.tordenor.garrysandhusong.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName))
				{
					broadcastCancelled(filename);

					saving = false;
					savingFileName = "";
					
					if (pendingFileName != null && pendingFileName.length() > 0)
					{
						startLoad(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if ("com.tordenor.garrysandhusong.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				final String filename = intent.getStringExtra("com.tordenor.garrysandhusong.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName))
				{
					broadcastError();

					saving = false;
					savingFileName = "";
					
					if (pendingFileName != null && pendingFileName.length() > 0)
					{
						startLoad(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}
	
	/**
	 * Downloader events for URIs the map does not contain are ignored. This also covers events
	 * left over after a load replaced the map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.tordenor.garrysandhusong.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				final String from = intent.getStringExtra("com.tordenor.garrysandhusong.extra.FROM_URI");
				if (from != null && from.length() > 0 && cache.contains(from))
				{
					final String to = intent.getStringExtra("com.tordenor.garrysandhusong.extra.TO_PATH");
					cache.setStatus(from, CacheItem.CacheState.DOWNLOADING);
	
					Intent notifyIntent = new Intent();
					notifyIntent.setAction("com.tordenor.garrysandhusong.AudioCache.broadcast.DOWNLOADING");
					notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notifyIntent.putExtra("com.tordenor.garrysandhusong.extra.FROM_URI", from);
					notifyIntent.putExtra("com.tordenor.garrysandhusong.extra.TO_PATH", to);
					sendBroadcast(notifyIntent);
				}
			}
			if ("com.tordenor.garrysandhusong.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				final String from = intent.getStringExtra("com.tordenor.garrysandhusong.extra.FROM_URI");
				if (from != null && from.length() > 0 && cache.contains(from)) 
				{
					final String to = intent.getStringExtra("com.tordenor.garrysandhusong.extra.TO_PATH");
					// The entry is marked saved before its status becomes DOWNLOADED, and the
					// autoplay flag given at download time is passed back in the rebroadcast.
					cache.setSaved(from, true);
					cache.setStatus(from, CacheItem.CacheState.DOWNLOADED);
					
					boolean autoplay = intent.getBooleanExtra("com.tordenor.garrysandhusong.extra.AUTOPLAY", false);
					
					Intent notifyIntent = new Intent();
					notifyIntent.setAction("com.tordenor.garrysandhusong.AudioCache.broadcast.DOWNLOADED");
					notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notifyIntent.putExtra("com.tordenor.garrysandhusong.extra.FROM_URI", from);
					notifyIntent.putExtra("com.tordenor.garrysandhusong.extra.TO_PATH", to);
					notifyIntent.putExtra("com.tordenor.garrysandhusong.extra.AUTOPLAY", autoplay);
					sendBroadcast(notifyIntent);
				}
			}
			else if ("com.tordenor.garrysandhusong.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String from = intent.getStringExtra("com.tordenor.garrysandhusong.extra.FROM_URI");
				if (from != null && from.length() > 0 && cache.contains(from))
				{
					// Only the status changes here; no AudioCache CANCELLED broadcast is sent for
					// downloads.
					cache.setStatus(from, CacheItem.CacheState.CANCELLED);
				}
			}
			else if ("com.tordenor.garrysandhusong.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String from = intent.getStringExtra("com.tordenor.garrysandhusong.extra.FROM_URI");
				if (from != null && from.length() > 0 && cache.contains(from))
				{
					cache.setStatus(from, CacheItem.CacheState.ERROR);
					String error = intent.getStringExtra("com.tordenor.garrysandhusong.extra.ERROR_MESSAGE");
					// An empty or missing message is sent as "", with the URI as the others.
					if (error != null && error.length() > 0) broadcastError(from, error);
					else broadcastError(from, "");
				}
			}
		}
	}
}
