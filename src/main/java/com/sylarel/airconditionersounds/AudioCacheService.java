/*
 * Keeps the app's audio cache alive as an Android service: it implements CacheStore by forwarding
 * every call to an inner store, starts FileDownloader, AudioCacheSaver and AudioCacheLoader
 * through intents, and turns their result broadcasts into AudioCache broadcasts for clients. The
 * fields cache, loadedFile, pendingFile and the saving/loading flags with their filenames are
 * shared between the public methods and the three inner receivers. A load asked for while a save
 * is running is parked in pendingFile and started by the saver receiver once that save ends.
 * onCreate wires the receivers and listener, and onDestroy unregisters them and writes the cache
 * back to loadedFile.
 */
package com.sylarel.airconditionersounds;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.sylarel.airconditionersounds.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;

/**
 * This class represents the downloading and caching service.
 */
public class AudioCacheService extends Service implements CacheStore {

	/**
	 * Internal cache.
	 */
	CacheStore cache;
	
	/**
	 * Filename of the loaded cache.
	 */
	String loadedFile = "", pendingFile = "";
	
	private final Handler handler = new Handler();
	
	/**
	 * External listener set through setListener; the listener installed on the inner store calls
	 * it after broadcasting each status change, so it survives a swap of the inner store.
	 */
	private CacheListener listener;
	
	/**
	 * Registered in onCreate and unregistered in onDestroy; a non-null value means the receiver is
	 * currently registered.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * True from the moment saveCache starts AudioCacheSaver until a SAVED, CANCELLED or ERROR
	 * broadcast for savingFile arrives; loadCache defers while it is set.
	 */
	private boolean saving;
	/**
	 * Saver broadcasts are acted on only when their FILENAME equals this value, so results for any
	 * other file are ignored.
	 */
	private String savingFile;
	
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Mirrors saving for AudioCacheLoader; loadingFile filters loader broadcasts the same way
	 * savingFile filters saver broadcasts.
	 */
	private boolean loading;
	private String loadingFile;
	
	/**
	 * Receives messages from the file downloader.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		
	    @Override
		public void onReceive(final Context context, final Intent intent) {
			// The DOWNLOADING test stands on its own and the other three form an else-chain, but
			// an action equals at most one string, so at most one branch runs per broadcast.
			String action = intent.getAction();
		
			if("com.sylarel.airconditionersounds.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String uri = intent.getStringExtra("com.sylarel.airconditionersounds.extra.FROM_URI");
				// A download for a key that the current inner store does not contain is dropped
				// without any update or broadcast.
				if(uri != null && uri.length() > 0
				&& cache.hasItem(uri))
				{
					String toFile = intent.getStringExtra("com.sylarel.airconditionersounds.extra.TO_PATH");
					cache.setItemStatus(uri, CacheStatus.DOWNLOADING);
					broadcastDownloading(uri, toFile);
				}
			}
			
			if("com.sylarel.airconditionersounds.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String uri = intent.getStringExtra("com.sylarel.airconditionersounds.extra.FROM_URI");
				if(uri != null && uri.length() > 0
				&& cache.hasItem(uri))
				{
					String toFile = intent.getStringExtra("com.sylarel.airconditionersounds.extra.TO_PATH");
					cache.setItemDownloaded(uri, true);
					cache.setItemStatus(uri, CacheStatus.DOWNLOADED);
					// The autoplay flag travels from enqueueDownload through the downloader and
					// back, defaulting to false when the extra is absent.
					broadcastDownloaded(uri, toFile,
							intent.getBooleanExtra("com.sylarel.airconditionersounds.extra.AUTOPLAY", false));
				}
			}
			else
			if("com.sylarel.airconditionersounds.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra("com.sylarel.airconditionersounds.extra.FROM_URI");
				if(uri != null && uri.length() > 0
				&& cache.hasItem(uri))
				{
					// Cancellation only changes the item status; no AudioCache broadcast is sent
					// directly from here.
					cache.setItemStatus(uri, CacheStatus.CANCELLED);
				}
			}
			else
			if("com.sylarel.airconditionersounds.FileDownloader.broadcast.ERROR".equals(action))
			{
				String uri = intent.getStringExtra("com.sylarel.airconditionersounds.extra.FROM_URI");
				if(uri != null && uri.length() > 0
				&& cache.hasItem(uri))
				{
					cache.setItemStatus(uri, CacheStatus.ERROR);
					String error = intent.getStringExtra("com.sylarel.airconditionersounds.extra.ERROR_MESSAGE");
					// A missing or empty message falls back to broadcastError(), which sends an
					// empty ERROR_MESSAGE, so clients always get the extra.
					if(error != null && error.length() > 0)
					{
						broadcastError(error);
					}
					else
					{
						broadcastError();
					}
				}
			}
	    }
		
	}
	
	/**
	 * Receives messages from the AudioCacheSaver.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		
	    @Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
		
			if("com.sylarel.airconditionersounds.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String savedFile = intent.getStringExtra("com.sylarel.airconditionersounds.extra.FILENAME");
				// Matching on savingFile also covers a superseded save: if saveCache("a") then
				// saveCache("b") ran, savingFile is "b" and the later SAVED for "a" is ignored.
				if(savedFile != null && savedFile.equals(savingFile))
				{
					broadcastSaved(savedFile);
					// saving must be cleared before loadCache is called below, otherwise loadCache
					// would only put the file back into pendingFile and nothing would ever load
					// it.
					saving = false;
					savingFile = "";
					
					if(pendingFile != null && pendingFile.length() > 0)
					{
						loadCache(pendingFile);
						// Cleared after the call even if loadCache skipped the file because it
						// already equals loadingFile, so a pending request is tried once only.
						pendingFile = "";
					}
				}
			}
			else
			if("com.sylarel.airconditionersounds.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String savedFile = intent.getStringExtra("com.sylarel.airconditionersounds.extra.FILENAME");
				if(savedFile != null && savedFile.equals(savingFile))
				{
					// Save and load cancellations share the same AudioCache CANCELLED action;
					// clients can tell them apart only by the FILENAME extra.
					broadcastCancelled(savedFile);
					
					saving = false;
					savingFile = "";
					
					if(pendingFile != null && pendingFile.length() > 0)
					{
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
			else
			if("com.sylarel.airconditionersounds.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String failedFile = intent.getStringExtra("com.sylarel.airconditionersounds.extra.FILENAME");
				if(failedFile != null && failedFile.equals(savingFile))
				{
					broadcastError();
					
					saving = false;
					savingFile = "";
					
					if(pendingFile != null && pendingFile.length() > 0)
					{
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
		
	}
	
	
	/**
	 * Receives messages from the AudioCacheLoader.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		
	    @Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
		
			if("com.sylarel.airconditionersounds.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String file = intent.getStringExtra("com.sylarel.airconditionersounds.extra.FILENAME");
				// A LOADED broadcast is accepted only for the file the last loadCache call
				// started.
				if(file != null && file.equals(loadingFile))
				{
					loadedFile = file;
					
					AudioCacheMap audioCache = intent.getParcelableExtra("com.sylarel.airconditionersounds.extra.AUDIO_CACHE");
					// The parcelled map replaces the whole inner store, so items, paths, statuses
					// and the cache directory all come from the loaded file from here on.
					cache = audioCache;
					
					// Prevents a file that finished loading from being loaded a second time when
					// the next save completes.
					if(loadedFile.equals(pendingFile))
					{
						pendingFile = "";
					}
					
					// The fresh map has no listener of its own, so the same broadcast-and-forward
					// listener that onCreate installs is attached again here.
					cache.setListener(new CacheListener() {
						
						@Override
						public void onItemStatusChanged(final String key, final CacheStatus status) {
							broadcastStatus(key, status);
							if(listener != null)
							{
								listener.onItemStatusChanged(key, status);
							}
						}
						
					});
					
					broadcastLoaded(file);
					
					// loading is cleared only after clients were told, so a loadCache call made
					// during broadcastLoaded still sees loadingFile and skips a duplicate load of
					// the same file.
					loading = false;
					loadingFile = "";
				}
			}
			else
			if("com.sylarel.airconditionersounds.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String file = intent.getStringExtra("com.sylarel.airconditionersounds.extra.FILENAME");
				if(file != null && file.equals(loadingFile))
				{
					broadcastCancelled(file);
					
					loading = false;
					loadingFile = "";
				}
			}
			else
			if("com.sylarel.airconditionersounds.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String failedFile = intent.getStringExtra("com.sylarel.airconditionersounds.extra.FILENAME");
				if(failedFile != null && failedFile.equals(loadingFile))
				{
					broadcastError();
					
					loading = false;
					loadingFile = "";
				}
			}
		}
		
	}
	
	public AudioCacheService() {
		// Gives the CacheStore methods a store to forward to even before onCreate runs; onCreate
		// keeps this map unless it is null or AudioCacheMap.EMPTY.
		cache = new AudioCacheMap();
	}
	
	@Override
	public final CacheItem getItem(final String key)
	{
		// Each CacheStore method below forwards to the inner store; when cache is null, as after
		// onDestroy, getters return neutral values (CacheItem.empty(), "", false or
		// CacheStatus.NONE) and setters do nothing.
		if(cache != null)
		{
			return cache.getItem(key);
		}
		else
		{
			return CacheItem.empty();
		}
	}
	
	@Override
	public final String getCacheDirectory()
	{
		if(cache != null)
		{
			return cache.getCacheDirectory();
		}
		else
		{
			return "";
		}
	}
	
	@Override
	public final void setListener(final CacheListener listener) {
		// Not passed to the inner store: that store always keeps the service's own listener, which
		// broadcasts first and then calls this one.
		this.listener = listener;
	}
	
	@Override
	public final void setItemProgress(final String key, final int progress) {
		if(cache != null)
		{
			cache.setItemProgress(key, progress);
		}
	}
	
	@Override
	public final void setItemState(final String key, final int progress, final CacheStatus status) {
		if(cache != null)
		{
			cache.setItemState(key, progress, status);
		}
	}
	
	@Override
	public final void setItemStatus(final String key, final CacheStatus status) {
		if(cache != null)
		{
			cache.setItemStatus(key, status);
		}
	}
	
	@Override
	public final void setItemPath(final String key, final String path) {
		if(cache != null)
		{
			cache.setItemPath(key, path);
		}
	}
	
	@Override
	public final void setItemDownloaded(final String key, final boolean downloaded) {
		if(cache != null)
		{
			cache.setItemDownloaded(key, downloaded);
		}
	}
	
	@Override
	public final boolean hasItem(final String key)
	{
		if(cache != null)
		{
			return cache.hasItem(key);
		}
		else
		{
			return false;
		}
	}
	
	@Override
	public final boolean isCached(final String key)
	{
		if(cache != null)
		{
			return cache.isCached(key);
		}
		else
		{
			return false;
		}
	}
	
	@Override
	public final CacheStatus getStatus(final String key)
	{
		if(cache != null)
		{
			return cache.getStatus(key);
		}
		else
		{
			return CacheStatus.NONE;
		}
	}
	
	@Override
	public final String getPath(final String key)
	{
		if(cache != null)
		{
			return cache.getPath(key);
		}
		else
		{
			return "";
		}
	}
	
	@Override
	public final String getItemName(final String key)
	{
		if(cache != null)
		{
			return cache.getItemName(key);
		}
		else
		{
			return "";
		}
	}
	
	@Override
	public final String generatePath(final String filename)
	{
		if(cache != null)
		{
			return cache.generatePath(filename);
		}
		else
		{
			return "";
		}
	}
	
	/**
	 * Notify client that the audio cache has been saved.
	 */
	final void broadcastSaved(final String file) {
	    // Every broadcast helper sets the DEFAULT category and an action under
	    // AudioCache.broadcast; the file or URI travels in extras whose keys match those the
	    // service itself receives.
	    Intent broadcast = new Intent();
	    broadcast.setAction("com.sylarel.airconditionersounds.AudioCache.broadcast.SAVED");
	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcast.putExtra("com.sylarel.airconditionersounds.extra.FILENAME", file);
	    sendBroadcast(broadcast);
	}
	
	/**
	 * Notify client that the audio cache has been loaded.
	 */
	final void broadcastLoaded(final String file) {
	    Intent broadcast = new Intent();
	    broadcast.setAction("com.sylarel.airconditionersounds.AudioCache.broadcast.LOADED");
	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcast.putExtra("com.sylarel.airconditionersounds.extra.FILENAME", file);
	    sendBroadcast(broadcast);
	}
	
	/**
	 * Notify client that an already cached file has been requested.
	 */
	final void broadcastAlreadyInCache(final String uri, final String path, final boolean autoPlay) {
	    Intent broadcast = new Intent();
	    broadcast.setAction("com.sylarel.airconditionersounds.AudioCache.broadcast.ALREADY_IN_CACHE");
	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcast.putExtra("com.sylarel.airconditionersounds.extra.FROM_URI", uri);
	    broadcast.putExtra("com.sylarel.airconditionersounds.extra.TO_PATH", path);
	    broadcast.putExtra("com.sylarel.airconditionersounds.extra.AUTOPLAY", autoPlay);
	    sendBroadcast(broadcast);
	}
	
	/**
	 * Notify client that a file is being downloaded.
	 */
	final void broadcastDownloading(final String uri, final String path) {
	    Intent broadcast = new Intent();
	    broadcast.setAction("com.sylarel.airconditionersounds.AudioCache.broadcast.DOWNLOADING");
	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcast.putExtra("com.sylarel.airconditionersounds.extra.FROM_URI", uri);
	    broadcast.putExtra("com.sylarel.airconditionersounds.extra.TO_PATH", path);
	    sendBroadcast(broadcast);
	}
	
	/**
	 * Notify client that a file has been downloaded and cached.
	 */
	final void broadcastDownloaded(final String uri, final String path, final boolean autoPlay) {
	    Intent broadcast = new Intent();
	    broadcast.setAction("com.sylarel.airconditionersounds.AudioCache.broadcast.DOWNLOADED");
	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcast.putExtra("com.sylarel.airconditionersounds.extra.FROM_URI", uri);
	    broadcast.putExtra("com.sylarel.airconditionersounds.extra.TO_PATH", path);
	    broadcast.putExtra("com.sylarel.airconditionersounds.extra.AUTOPLAY", autoPlay);
	    sendBroadcast(broadcast);
	}
	
	/**
	 * Notify client that loading was cancelled.
	 */
	final void broadcastCancelled(final String file) {
	    Intent broadcast = new Intent();
	    broadcast.setAction("com.sylarel.airconditionersounds.AudioCache.broadcast.CANCELLED");
	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcast.putExtra("com.sylarel.airconditionersounds.extra.FILENAME", file);
	    sendBroadcast(broadcast);
	}
	
	/**
	 * Notify client that an error occurred.
	 */
	final void broadcastError(final String message) {
	    Intent broadcast = new Intent();
	    broadcast.setAction("com.sylarel.airconditionersounds.AudioCache.broadcast.ERROR");
	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcast.putExtra("com.sylarel.airconditionersounds.extra.ERROR_MESSAGE", message);
	    sendBroadcast(broadcast);
	}

	/**
	 * Notify client that an error occurred.
	 */
	final void broadcastError() {
	    broadcastError("");
	}

	/**
	 * Notify client that an item status has changed.
	 */
	final void broadcastStatus(final String key, final CacheStatus status) {
	    Intent broadcast = new Intent();
	    broadcast.setAction("com.sylarel.airconditionersounds.AudioCache.broadcast.STATUS_CHANGE");
	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    // The status is sent as the enum name string, which a receiver can turn back with
	    // CacheStatus.valueOf; the key goes in FILE, not FROM_URI.
	    broadcast.putExtra("com.sylarel.airconditionersounds.extra.STATUS", status.name());
	    broadcast.putExtra("com.sylarel.airconditionersounds.extra.FILE", key);
	    sendBroadcast(broadcast);
	}

	/**
	 * Save the cache to file.
	 *
	 * @param   filename The file path to save to.
	 */
	final void saveCache(final String filename) {
		// A repeat request for the file already being saved is dropped, but a request for another
		// file starts a second saver at once and takes over savingFile.
		if(filename != null && filename.length() > 0
		&& cache != null
		&& !filename.equals(savingFile)) // switch files
		{
			Intent save = new Intent(this, AudioCacheSaver.class);
			// The cast requires the inner store to be an AudioCacheMap, which the constructor,
			// onCreate and the loader receiver all provide.
			save.putExtra("com.sylarel.airconditionersounds.extra.AUDIO_CACHE", (AudioCacheMap) cache);
			save.putExtra("com.sylarel.airconditionersounds.extra.FILENAME", filename);
			saving = true;
			savingFile = filename;
			startService(save);
		}
	}

	/**
	 * Load the cache from file.
	 *
	 * @param   filename The file path to load from.
	 */
	final void loadCache(final String filename) {
		// Example: a load of "a" arrives while "b" is being saved; saving is true, so pendingFile
		// becomes "a"; when SAVED for "b" arrives the saver receiver calls loadCache("a"), which
		// now starts the loader.
		if(filename != null && filename.length() > 0
		&& cache != null
		&& !filename.equals(loadingFile)) // switch files
		{
			// While a save is running the load waits in pendingFile; the saver receiver starts it
			// once the file has been written.
			if(saving)
			{
				pendingFile = filename;
				return;
			}
			
			Intent load = new Intent(this, AudioCacheLoader.class);
			load.putExtra("com.sylarel.airconditionersounds.extra.FILENAME", filename);
			loading = true;
			loadingFile = filename;
			startService(load);
			
			// Starting a file that was waiting as pending consumes that request.
			if(filename.equals(pendingFile))
			{
				pendingFile = "";
			}
		}
	}

	/**
	 * Enqueue a file for downloading.
	 *
	 * @param	uri The remote URI to download.
	 * @param   overwrite Whether to overwrite local files.
	 * @return	True if the item has been enqueued for download, false otherwise.
	 */
	public final boolean enqueueDownload(final String uri, final boolean overwrite, final boolean autoPlay) {
		// Returns true both when an existing local copy is reused and when a download is started;
		// false for a null or empty URI, a null store, or when CacheSettings reports caching
		// disabled.
		if(cache != null && uri != null && uri.length() > 0)
		{
			// The local copy is reused only if the item is cached and its file still exists; a
			// cached item whose file is gone falls through and is downloaded again.
			if(!overwrite && cache.isCached(uri))
			{
				String destPath = cache.getPath(uri);
				if(new File(destPath).exists())
				{
					// already in the cache directory - simply set item state
					cache.setItemStatus(uri, CacheStatus.READY);
					// indicate the file is available
					broadcastAlreadyInCache(uri, destPath, autoPlay);
					return true;
				}
			}
			
			if(CacheSettings.isEnabled())
			{
				// the uri has been scheduled for download
				cache.setItemStatus(uri, CacheStatus.QUEUED);
				
				// mkdirs returns false when the directory already exists, which is why its result
				// is not checked.
				new File(cache.getCacheDirectory()).mkdirs(); // if not yet generated

				String destPath = cache.generatePath(uri);
				// The generated path is stored on the item first and then read back with getPath
				// for TO_PATH, so the downloader writes to exactly the path the store records.
				cache.setItemPath(uri, destPath);
				
				Intent service = new Intent(this, FileDownloader.class);  // start the downloader
				service.putExtra("com.sylarel.airconditionersounds.extra.FROM_URI", uri);
				service.putExtra("com.sylarel.airconditionersounds.extra.TO_PATH", cache.getPath(uri));
				service.putExtra("com.sylarel.airconditionersounds.extra.ACCEPT_HEADER", "audio/*");
				service.putExtra("com.sylarel.airconditionersounds.extra.AUTOPLAY", autoPlay);
				service.putExtra("com.sylarel.airconditionersounds.extra.OVERWRITE", false);
				ArrayList<String> unacceptableTypes = new ArrayList<String>();
				unacceptableTypes.add("text/html"); // do not download html
				service.putStringArrayListExtra("com.sylarel.airconditionersounds.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
				
				startService(service);
				
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}
	}

	/**
	 * Deletes the specified audio content
	 * @param   uri The remote URI to delete.
	 */
	public final boolean deleteItem(final String uri) {
		// Returns true for any cached item even when its path is empty or the file is missing; the
		// real outcome of an asynchronous delete arrives later as a DELETED or ERROR broadcast.
		if(cache != null && uri != null && uri.length() > 0)
		{
			if(CacheSettings.isEnabled())
			{
				if(cache.isCached(uri))
				{
					final String path = cache.getPath(uri);
					if(path != null && path.length() > 0)
					{
						if(new File(path).exists())
						{
							// The delete runs off the calling thread; on success the item is
							// marked not downloaded and READY and a DELETED broadcast carries both
							// URI and path, on failure an ERROR broadcast carries a localized
							// message and the URI in FILE.
							new FileDeleter(new FileDeleter.DeleteCallback() { // delete asynchronously

								@Override
								public void onResult(final boolean success) {
									if(success)
									{
										cache.setItemDownloaded(uri, false);
										cache.setItemStatus(uri, CacheStatus.READY);
										Intent broadcast = new Intent();
										broadcast.setAction("com.sylarel.airconditionersounds.AudioCache.broadcast.DELETED");
										broadcast.addCategory(Intent.CATEGORY_DEFAULT);
										broadcast.putExtra("com.sylarel.airconditionersounds.extra.FROM_URI", uri);
										broadcast.putExtra("com.sylarel.airconditionersounds.extra.TO_PATH", path);
										sendBroadcast(broadcast);
									}
									else
									{
										String message = getString(R.string.unable_to_delete_file, path);
										Intent broadcast = new Intent();
										broadcast.setAction("com.sylarel.airconditionersounds.AudioCache.broadcast.ERROR");
										broadcast.addCategory(Intent.CATEGORY_DEFAULT);
										broadcast.putExtra("com.sylarel.airconditionersounds.extra.ERROR_MESSAGE", message);
										broadcast.putExtra("com.sylarel.airconditionersounds.extra.FILE", uri);
										sendBroadcast(broadcast);
									}
								}
								
							}).execute(path);
						}
						else
						{
							// The file is already gone, so only the item state is reset, and no
							// broadcast is sent.
							cache.setItemDownloaded(uri, false);
							cache.setItemStatus(uri, CacheStatus.READY);
						}
					}
					return true;
				}
				else
				{
					return false;
				}				
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}
	}
	
	@Override
	public void onCreate() {
		// A null store or the shared EMPTY placeholder is replaced so that listeners and writes
		// never touch the shared instance.
		if(cache == null || cache == AudioCacheMap.EMPTY)
		{
			cache = new AudioCacheMap();
		}
		// Every item status change in the inner store is broadcast as STATUS_CHANGE and then
		// passed to the external listener if one is set.
		cache.setListener(new CacheListener() {

			@Override
			public void onItemStatusChanged(final String key, final CacheStatus status) {
				broadcastStatus(key, status);
				if(listener != null)
				{
					listener.onItemStatusChanged(key, status);
				}
			}
			
		});
		
		// Each receiver is created and registered only once; the null check keeps a second
		// onCreate from registering a duplicate.
		if(downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.sylarel.airconditionersounds.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.sylarel.airconditionersounds.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.sylarel.airconditionersounds.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.sylarel.airconditionersounds.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null)
			{
				registerAppReceiver(downloaderReceiver, filter);
			}
		}
		
		if(saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.sylarel.airconditionersounds.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.sylarel.airconditionersounds.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.sylarel.airconditionersounds.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null)
			{
				registerAppReceiver(saverReceiver, filter);
				// A fresh registration starts with no save in progress, since no earlier saver
				// result can be matched.
				saving = false;
				savingFile = "";
			}
		}
		
		if(loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.sylarel.airconditionersounds.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.sylarel.airconditionersounds.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.sylarel.airconditionersounds.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null)
			{
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFile = "";
			}
		}
		
	}
	
	/**
	 * Registers a receiver for broadcasts sent from within this application.
	 */
	private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
		// From API 33 (TIRAMISU) the flag overload is available, and RECEIVER_NOT_EXPORTED limits
		// delivery to broadcasts that are not sent from other apps.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			registerReceiver(receiver, filter);
		}
	}
	
	@Override
	public void onDestroy() {
		// The receivers are removed and savingFile cleared before saveCache runs, so the final
		// save is never skipped as a duplicate; its result broadcast will no longer be received.
		if(downloaderReceiver != null)
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if(saverReceiver != null)
		{
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}
		
		if(loaderReceiver != null)
		{
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		
		// Writes back to the file last loaded; if nothing was ever loaded loadedFile is empty and
		// saveCache does nothing.
		saveCache(loadedFile);
		
		if(cache != null)
		{
			cache.setListener(null);
		}
		// The map has already been placed in the saver intent, so dropping the reference here does
		// not stop that save; from now on the CacheStore methods return their defaults.
		cache = null;
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		String action = intent.getAction();
		
		// START and SET_ITEM take no action here; sending them only starts the service.
		if(action.equals("com.sylarel.airconditionersounds.AudioCache.action.START"))
		{
			
		}
		else
		if(action.equals("com.sylarel.airconditionersounds.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.sylarel.airconditionersounds.extra.FILENAME");
			// Save and load requests without a FILENAME extra both use the same default file name,
			// so they read and write one common file.
			if(filename == null || filename.length() == 0) filename = "com.sylarel.airconditionersounds_cache.dat";
			saveCache(filename);
		}
		else
		if(action.equals("com.sylarel.airconditionersounds.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.sylarel.airconditionersounds.extra.FILENAME");
			if(filename == null || filename.length() == 0) filename = "com.sylarel.airconditionersounds_cache.dat";
			loadCache(filename);
		}
		else
		if(action.equals("com.sylarel.airconditionersounds.AudioCache.action.SET_ITEM"))
		{
			
		}
		else
		if(action.equals("com.sylarel.airconditionersounds.AudioCache.action.DOWNLOAD"))
		{
			String uri = intent.getStringExtra("com.sylarel.airconditionersounds.extra.FROM_URI");
			// Missing OVERWRITE and AUTOPLAY extras default to false, so a plain DOWNLOAD reuses
			// an existing local copy and does not autoplay.
			enqueueDownload(uri,
					intent.getBooleanExtra("com.sylarel.airconditionersounds.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.sylarel.airconditionersounds.extra.AUTOPLAY", false));
		}
		else
		if(action.equals("com.sylarel.airconditionersounds.AudioCache.action.DELETE"))
		{
			String uri = intent.getStringExtra("com.sylarel.airconditionersounds.extra.FROM_URI");
			deleteItem(uri);
		}
		
		// The system does not recreate the service after its process is killed unless a new start
		// command arrives.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(final Intent intent) {
		// Each bind returns a new LocalBinder holding this service.
		return new LocalBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again after all of
		// them have unbound.
		return true;
	}

}
