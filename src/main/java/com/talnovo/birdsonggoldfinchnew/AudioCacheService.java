/*
 * Runs an in-memory audio cache as an Android service. Callers read and update items through the
 * AudioCache methods, which pass each call to the current cache object. Downloads, deletions, and
 * saving or loading the whole cache are handed to FileDownloader, FileDeleter, AudioCacheSaver and
 * AudioCacheLoader, which report back by broadcast. Three inner receivers, registered in onCreate
 * and unregistered in onDestroy, turn those broadcasts into status changes and re-send them under
 * this service's own actions. Switching cache files takes two steps: playAudio saves the loaded
 * file and records a pending one, and the saver receiver loads the pending file once the save
 * ends.
 */
package com.talnovo.birdsonggoldfinchnew;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCache {
   /**
    * Name of the cache file whose contents are now in cache. It is set only when a LOADED
    * broadcast for the file being loaded arrives, and playAudio compares requests against it.
    */
   private String loadedFilename = "";
   /**
    * File whose load is outstanding. loadCache refuses a second request for the same name, and the
    * loader receiver ignores results for any other name. It is reset to empty when the load ends
    * and in onCreate and onDestroy.
    */
   private String loadingFilename;
   private boolean loading;
   private FileDownloaderReceiver downloaderReceiver;
   private AudioCacheSaverReceiver saverReceiver;
   private AudioCacheLoaderReceiver loaderReceiver;
   /**
    * File to load once the current save finishes. playAudio sets it, and it is cleared as soon as
    * that load is started.
    */
   private String pendingFilename = "";
   /**
    * File whose save is outstanding. It guards saveCache against repeats and filters saver
    * broadcasts the same way loadingFilename does for loads.
    */
   private String savingFilename;
   private boolean saving;
   /**
    * Backing store for every delegating method. It starts as a new map, is replaced wholesale by
    * each loaded map, and is set to null in onDestroy.
    */
   private AudioCache cache = new AudioCacheMap();
   /**
    * The single external listener. The internal cache listener forwards to it after broadcasting
    * each status change.
    */
   private StatusListener listener;
   
   private final Handler handler = new Handler();

   /**
    * Starts the {@link AudioCacheSaver} service to save the current cache to the given file,
    * unless that file is already being saved.
    *
    * @param filename The name of the file to save the cache to.
    */
   private void saveCache(final String filename) {
      // An empty or null name starts nothing, so onDestroy can call this even when no cache file
      // was ever loaded.
      if (filename != null && filename.length() > 0) {
         // Skipping a name that matches savingFilename keeps two saves of one file from running at
         // once. The guard clears again when the saver reports back for that name.
         if (cache != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The cast assumes cache is an AudioCacheMap, which every assignment in this class
            // ensures. The loader later reads the map back with getParcelableExtra.
            intent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.AUDIO_CACHE", (AudioCacheMap)cache);
            intent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.FILENAME", filename);
            saving = true;
            savingFilename = filename;
            startService(intent);
         }
      }
   }

   /**
    * Returns the item matching the given <code>fromUri</code>.
    *
    * @param fromUri The unique URI that identifies the item to be returned.
    * @return The item matching the <code>fromUri</code> that was given, or 
    * {@link CacheItem#empty()} if there is no cache.
    */
   @Override
   public final CacheItem getItem(String fromUri) {
      // cache is set to null in onDestroy. This method and the delegating methods below fall back
      // to an empty value, false, NONE, or a no-op in that case.
      return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
   }

   /**
    * Gets the cache directory in which cached items are saved.
    *
    * @return The path of the directory in which the cached files are saved, 
    * or an empty <code>String</code> if there is no cache.
    */
   @Override
   public final String getCacheDirectory() {
      return cache != null ? cache.getCacheDirectory() : "";
   }

   /**
    * Sets the given <code>listener</code> as the listener for this cache so that it can 
    * be notified of changes to cache item statuses as they occur.  Only a single
    * listener can be set for the cache, so this method will always overwrite the previous
    * listener if it was set at any time prior.
    * 
    * @param listener The listener instance to call whenever the status of a cache 
    * item is changed to a new value.
    */
   @Override
   public final void setListener(StatusListener listener) {
      this.listener = listener;
   }

   /**
    * Set the progress of the item matching the given <code>fromUri</code>.
    *
    * @param fromUri The URI of the item to be modified.
    * @param progress The new progress of the item.
    */
   @Override
   public final void setProgress(String fromUri, int progress) {
      if (cache != null) cache.setProgress(fromUri, progress);
   }

   /**
    * Sets the <code>progress</code> and <code>status</code> of the item with the 
    * matching <code>fromUri</code>.
    *
    * @param fromUri The unique URI of the item to be added or modified in the cache.
    * @param progress The progress of the item.
    * @param status The status for the item being added or modified.
    */
   @Override
   public final void setItem(String fromUri, int progress, CacheItem.CacheState status) {
      if (cache != null) cache.setItem(fromUri, progress, status);
   }

   /**
    * <p>
    * Sets the value of the <code>status</code> field for the item matching the 
    * given <code>fromUri</code> and replaces it with the <code>status</code> that 
    * is given.
    * </p>
    *
    * @param fromUri The unique URI that identifies the item to be modified.
    * @param status The new state to assign the <code>fromUri</code> that 
    * matches the given URI.
    */
   @Override
   public final void setStatus(String fromUri, CacheItem.CacheState status) {
      if (cache != null) cache.setStatus(fromUri, status);
   }

   /**
    * Updates the path of the item with the matching <code>fromUri</code> to the given 
    * <code>path</code>.
    *
    * @param fromUri The unique URI of the item to be modified.
    * @param path The path of the item on the user's device.
    */
   @Override
   public final void setPath(String fromUri, String path) {
      if (cache != null) cache.setPath(fromUri, path);
   }

   /**
    * Set whether or not the item matching the given <code>fromUri</code> 
    * is downloaded on the users' device or not.
    *
    * @param fromUri The unique URI of the item.
    * @param downloaded True if the item with the given <code>fromUri</code> 
    * has been downloaded to the device; otherwise false.
    */
   @Override
   public final void setDownloaded(String fromUri, boolean downloaded) {
      if (cache != null) cache.setDownloaded(fromUri, downloaded);
   }

   /**
    * Downloads the file from the given <code>fromUri</code> into the cache directory, 
    * unless it is already cached, the file exists and <code>overwrite</code> is false, 
    * in which case an "already in cache" broadcast is sent instead.
    *
    * @param fromUri The uri of the audio file to be downloaded.
    * @param overwrite True to download even if the item is already cached.
    * @param autoplay Passed along with the download and broadcasts.
    * @return True if the file was already in the cache or the download was started; 
    * otherwise false.
    */
   public final boolean download(String fromUri, boolean overwrite, boolean autoplay) {
      // A null or empty fromUri, or a missing cache, returns false without touching any item.
      if (cache != null && fromUri != null && fromUri.length() > 0) {
         // Example: with overwrite false, a cached item whose file exists is marked READY and
         // announced with ALREADY_IN_CACHE, and no download starts. If the file has vanished from
         // disk, the code falls through and downloads it again.
         if (!overwrite && cache.isCached(fromUri)) {
            String toPath = cache.getPath(fromUri);
            if (new File(toPath).exists()) {
               cache.setStatus(fromUri, CacheItem.CacheState.READY);
               Intent intent = new Intent();
               intent.setAction("com.talnovo.birdsonggoldfinchnew.AudioCache.broadcast.ALREADY_IN_CACHE");
               intent.addCategory(Intent.CATEGORY_DEFAULT);
               intent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.FROM_URI", fromUri);
               intent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.TO_PATH", toPath);
               intent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.AUTOPLAY", autoplay);
               sendBroadcast(intent);
               return true;
            }
         }
         // When Preferences forbids downloads the item's status is left alone and the method
         // returns false.
         if (Preferences.canDownload()) {
            // Setting QUEUED fires the cache listener, so a STATUS_CHANGE broadcast goes out
            // before the downloader is even started.
            cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
            (new File(cache.getCacheDirectory())).mkdirs();
            // A new path is generated and stored on every download, so later getPath and isCached
            // calls resolve to the file the downloader writes.
            final String toPath = cache.generatePath(fromUri);
            cache.setPath(fromUri, toPath);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.FROM_URI", fromUri);
            intent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.TO_PATH", cache.getPath(fromUri));
            intent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.AUTOPLAY", autoplay);
            // The overwrite argument only decides whether the cache check above is skipped. The
            // downloader itself is always asked not to overwrite.
            intent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.OVERWRITE", false);// Never overwrite
            ArrayList<String> mimeTypes = new ArrayList<String>();
            mimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.talnovo.birdsonggoldfinchnew.extra.UNACCEPTABLE_MIME_TYPES", 
               mimeTypes);
            startService(intent);
            return true;
         }
      }
      return false;
   }

   /**
    * Generic error broadcast that names no file. It is used when no more specific message is
    * available.
    */
   final void broadcastError() {
      final Intent intent = new Intent();
      intent.setAction("com.talnovo.birdsonggoldfinchnew.AudioCache.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.FILE", "");
      sendBroadcast(intent);
   }

   /**
    * Called from the cache listener for every status change. The enum is sent as its name string.
    */
   final void broadcastStatus(String fromUri, CacheItem.CacheState status) {
      Intent intent = new Intent();
      intent.setAction("com.talnovo.birdsonggoldfinchnew.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.STATUS", status.name());
      intent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.FILE", fromUri);
      sendBroadcast(intent);
   }

   /**
    * Returns true if this cache contains the item with the given <code>fromUri</code>; 
    * otherwise false.
    *
    * @param fromUri The unique URI of the item.
    * @return True if the item with the given URI is contained in the cache; 
    * otherwise false.
    */
   @Override
   public final boolean contains(String fromUri) {
      return cache != null ? cache.contains(fromUri) : false;
   }

   /**
    * Returns true if the item with the given <code>fromUri</code> is cached on the device.
    *
    * @param fromUri The uri of the item to be checked.
    * @return True if the item is cached; otherwise false.
    */
   @Override
   public final boolean isCached(String fromUri) {
      return cache != null ? cache.isCached(fromUri) : false;
   }

   /**
    * Returns the current status for the CacheItem with the given
    * <code>fromUri</code>.
    *
    * @param fromUri The URI of the item.
    * @return The status of the item, or {@link CacheItem.CacheState#NONE NONE} 
    * if there is no cache.
    */
   @Override
   public final CacheItem.CacheState getStatus(String fromUri) {
      return cache != null ? cache.getStatus(fromUri) : CacheItem.CacheState.NONE;
   }

   /**
    * Returns the path of the local filename for the item matching the given <code>fromUri</code>.
    *
    * @param fromUri The URI of the item on the server.
    * @return The path of the item on local storage identified by the 
    * URI that was given.
    */
   @Override
   public final String getPath(String fromUri) {
      return cache != null ? cache.getPath(fromUri) : "";
   }

   /**
    * Gets the name of the file from the item with the matching 
    * <code>fromUri</code> in this cache.
    *
    * @param fromUri The unique URI of the item.
    * @return The name of the file, or an empty <code>String</code> if there is no cache.
    */
   @Override
   public final String getFileName(String fromUri) {
      return cache != null ? cache.getFileName(fromUri) : "";
   }

   /**
    * Generates the local path under which the item with the given <code>fromUri</code> 
    * is to be stored.
    *
    * @param fromUri The URI of the item.
    * @return The generated path, or an empty <code>String</code> if there is no cache.
    */
   @Override
   public final String generatePath(String fromUri) {
      return cache != null ? cache.generatePath(fromUri) : "";
   }

   /**
    * Starts AudioCacheLoader for the named file. The result arrives through
    * AudioCacheLoaderReceiver, which installs the loaded map. A repeat request for the file
    * already loading is ignored.
    */
   final void loadCache(String filename) {
      if (filename != null && filename.length() > 0) {
         if (cache != null && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.FILENAME", filename);
            loading = true;
            loadingFilename = filename;
            startService(intent);
            // Loading the pending file directly consumes it, so the saver receiver will not start
            // the same load a second time.
            if (filename.equals(pendingFilename)) {
               pendingFilename = "";
            }
         }
      }
   }

   /**
    * fromUri must not be null, since its length is read before any check. Here it is used as a
    * cache file name and compared against loadedFilename.
    */
   public final void playAudio(String fromUri) {
      // Switch to the given cache file, saving the loaded one first.
      if (fromUri.length() > 0) {
         // Example: if nothing is loaded yet, "b.dat" is loaded at once. If "a.dat" is loaded,
         // "b.dat" becomes pending and "a.dat" is saved first, and the saver receiver then loads
         // "b.dat". Asking for the file already loaded just drops any pending switch.
         if (loadedFilename == null || loadedFilename.length() == 0) {
            loadCache(fromUri);
         } else if (!fromUri.equals(loadedFilename)) {
            pendingFilename = fromUri;
            saveCache(loadedFilename);
         } else {
            pendingFilename = "";
         }
      }
   }

   /**
    * Only a QUEUED or DOWNLOADING item gets a cancel request. The item becomes CANCELLED later,
    * when FileDownloader broadcasts back, not in this method.
    */
   public final void cancelDownload(String fromUri) {
      if (cache != null && fromUri != null && fromUri.length() > 0) {
         CacheItem.CacheState state = cache.getStatus(fromUri);
         if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
            final Intent intent = new Intent(
                  "com.talnovo.birdsonggoldfinchnew.FileDownloader.action.CANCEL", 
                  null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.FROM_URI", fromUri);
            startService(intent);
         }
      }
   }

   /**
    * Deletes the cached file of the item with the given <code>fromUri</code> 
    * from local storage.
    *
    * @param fromUri The uri of the cached audio file.
    * @return True if the item is cached and downloads are allowed; otherwise false.
    */
   public final boolean deleteCache(final String fromUri) {
      // True means the delete was accepted, not that it finished. It is returned even when the
      // stored path is empty. The real outcome arrives later through the FileDeleter callback as a
      // DELETED or ERROR broadcast.
      if (cache != null && fromUri != null && fromUri.length() > 0
            && Preferences.canDownload() && cache.isCached(fromUri)) {
               final String toPath = cache.getPath(fromUri);
               if (toPath != null && toPath.length() > 0) {
                  // A file already missing from disk is not sent to FileDeleter. The item is just
                  // marked not downloaded and READY, with no DELETED broadcast.
                  if ((new File(toPath)).exists()) {
                  (new FileDeleter(new FileDeleter.DeleteCallback() {
                     @Override
                     public void onResult(boolean result) {
                        // On success the item goes back to READY with its downloaded flag cleared,
                        // so isCached-based checks in download no longer treat it as present.
                        if (result) {
                           cache.setDownloaded(fromUri, false);
                           cache.setStatus(fromUri, CacheItem.CacheState.READY);
                           final Intent bcastIntent = new Intent();
                           bcastIntent.setAction("com.talnovo.birdsonggoldfinchnew.AudioCache.broadcast.DELETED");
                           bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                           bcastIntent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.FROM_URI", fromUri);
                           bcastIntent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.TO_PATH", toPath);
                           sendBroadcast(bcastIntent);
                        } else {
                           final Intent bcastIntent = new Intent();
                           bcastIntent.setAction("com.talnovo.birdsonggoldfinchnew.AudioCache.broadcast.ERROR");
                           bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                           // The failure message is built from a string resource formatted with
                           // the path that could not be deleted. The URI goes in the FILE extra.
                           bcastIntent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.ERROR_MESSAGE", getString(
                              R.string.unable_to_delete_file, toPath));
                           bcastIntent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.FILE", fromUri);
                           sendBroadcast(bcastIntent);
                        }
                     }
                  })).execute(toPath);
                  } else {
                     cache.setDownloaded(fromUri, false);
                     cache.setStatus(fromUri, CacheItem.CacheState.READY);
                  }
            }
         return true;
      }
      return false;
   }

   /**
    * Shared by the saver and loader receivers to report a cancelled save or load of the named
    * cache file.
    */
   final void broadcastCancelled(String filename) {
      final Intent intent = new Intent();
      intent.setAction("com.talnovo.birdsonggoldfinchnew.AudioCache.broadcast.CANCELLED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.FILENAME", filename);
      sendBroadcast(intent);
   }

   @Override
   public IBinder onBind(Intent intent) {
      return new ServiceBinder<AudioCacheService>(this);
   }

   @Override
   public void onCreate() {
      // A missing cache or AudioCacheMap.EMPTY is replaced by a new map before the listener is
      // attached.
      if (cache == null || cache == AudioCacheMap.EMPTY) {
         cache = new AudioCacheMap();
      }
      // The loader receiver installs this same wrapper again, because each loaded map arrives as a
      // new object without the listener.
      cache.setListener(new StatusListener() {
         @Override
         public void onStatusChanged(String fromUri, CacheItem.CacheState status) {
            broadcastStatus(fromUri, status);
            if (listener != null) listener.onStatusChanged(fromUri, status);
         }
      });
      // Each receiver is created and registered only while its field is null, so each is
      // registered at most once until onDestroy clears it. The matching in-progress state is reset
      // alongside.
      if (downloaderReceiver == null) {
         final IntentFilter filter = new IntentFilter("com.talnovo.birdsonggoldfinchnew.FileDownloader.broadcast.DOWNLOADED");
         filter.addAction("com.talnovo.birdsonggoldfinchnew.FileDownloader.broadcast.DOWNLOADING");
         filter.addAction("com.talnovo.birdsonggoldfinchnew.FileDownloader.broadcast.CANCELLED");
         filter.addAction("com.talnovo.birdsonggoldfinchnew.FileDownloader.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         downloaderReceiver = new FileDownloaderReceiver();
         if (downloaderReceiver != null) {
            AudioCacheService.this.registerReceiver(downloaderReceiver, filter);
         }
      }
      if (saverReceiver == null) {
         final IntentFilter filter = new IntentFilter("com.talnovo.birdsonggoldfinchnew.AudioCacheSaver.broadcast.SAVED");
         filter.addAction("com.talnovo.birdsonggoldfinchnew.AudioCacheSaver.broadcast.CANCELLED");
         filter.addAction("com.talnovo.birdsonggoldfinchnew.AudioCacheSaver.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         saverReceiver = new AudioCacheSaverReceiver();
         if (saverReceiver != null) {
            AudioCacheService.this.registerReceiver(saverReceiver, filter);
            saving = false;
            savingFilename = "";
         }
      }
      if (loaderReceiver == null) {
         final IntentFilter filter = new IntentFilter("com.talnovo.birdsonggoldfinchnew.AudioCacheLoader.broadcast.LOADED");
         filter.addAction("com.talnovo.birdsonggoldfinchnew.AudioCacheLoader.broadcast.CANCELLED");
         filter.addAction("com.talnovo.birdsonggoldfinchnew.AudioCacheLoader.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         loaderReceiver = new AudioCacheLoaderReceiver();
         if (loaderReceiver != null) {
            AudioCacheService.this.registerReceiver(loaderReceiver, filter);
            loading = false;
            loadingFilename = "";
         }
      }
   }

   @Override
   public void onDestroy() {
      // Receivers are unregistered before the final save, so the SAVED broadcast for that save is
      // never handled by this instance.
      if (downloaderReceiver != null) {
         unregisterReceiver(downloaderReceiver);
         downloaderReceiver = null;
      }
      if (saverReceiver != null) {
         unregisterReceiver(saverReceiver);
         saverReceiver = null;
         // Clearing savingFilename here also stops the duplicate guard in saveCache from blocking
         // the final save below.
         saving = false;
         savingFilename = "";
      }
      if (loaderReceiver != null) {
         unregisterReceiver(loaderReceiver);
         loaderReceiver = null;
         loading = false;
         loadingFilename = "";
      }
      // Writes the loaded cache back to its own file. If no file was ever loaded, loadedFilename
      // is empty and saveCache does nothing.
      saveCache(loadedFilename);
      // The listener is detached before cache is nulled, so later status changes on the old map no
      // longer broadcast. The delegating methods then fall back to their empty results.
      if (cache != null) cache.setListener(null);
      cache = null;
   }

   @Override
   public int onStartCommand(final Intent intent, int flags, int startId) {
      // The intent and its action must be non-null, because equals is called on the action
      // directly.
      final String action = intent.getAction();
      if (action.equals("com.talnovo.birdsonggoldfinchnew.AudioCache.action.START")) {
         // Nothing to do.
      } else if (action.equals("com.talnovo.birdsonggoldfinchnew.AudioCache.action.SAVE_CACHE")) {
         String filename = intent.getStringExtra("com.talnovo.birdsonggoldfinchnew.extra.FILENAME");
         
         if (filename == null || filename.length() == 0) {
            // SAVE_CACHE and LOAD_CACHE without a file name both fall back to the same default
            // cache file.
            filename = "com.talnovo.birdsonggoldfinchnew_cache.dat";
         }
         saveCache(filename);
      } else if (action.equals("com.talnovo.birdsonggoldfinchnew.AudioCache.action.LOAD_CACHE")) {
         String filename = intent.getStringExtra("com.talnovo.birdsonggoldfinchnew.extra.FILENAME");
         
         if (filename == null || filename.length() == 0) {
            filename = "com.talnovo.birdsonggoldfinchnew_cache.dat";
         }
         loadCache(filename);
      } else if (action.equals("com.talnovo.birdsonggoldfinchnew.AudioCache.action.SET_ITEM")) {
         // Nothing to do.
      } else if (action.equals("com.talnovo.birdsonggoldfinchnew.AudioCache.action.DOWNLOAD")) {
         // Missing extras reach download as a null URI, which makes it return false, and as false
         // for both flags.
         download(intent.getStringExtra("com.talnovo.birdsonggoldfinchnew.extra.FROM_URI"),
            intent.getBooleanExtra("com.talnovo.birdsonggoldfinchnew.extra.OVERWRITE", false),
            intent.getBooleanExtra("com.talnovo.birdsonggoldfinchnew.extra.AUTOPLAY", false));
      } else if (action.equals("com.talnovo.birdsonggoldfinchnew.AudioCache.action.DELETE")) {
         deleteCache(intent.getStringExtra("com.talnovo.birdsonggoldfinchnew.extra.FROM_URI"));
      }
      // START_NOT_STICKY means the system does not restart the service on its own after killing
      // it.
      return Service.START_NOT_STICKY;
   }

   @Override
   public boolean onUnbind(Intent intent) {
      // Returning true asks the system to call onRebind when clients bind again after all have
      // unbound.
      return true;
   }
   
   /**
    * Maps FileDownloader broadcasts onto cache statuses. A URI that is null, empty or not already
    * in the cache is ignored.
    */
   public  class FileDownloaderReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(final Context ctxt, final Intent intent) {
         final String action = intent.getAction();
         if ("com.talnovo.birdsonggoldfinchnew.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            final String uri = intent.getStringExtra("com.talnovo.birdsonggoldfinchnew.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && cache.contains(uri)) {
               final String toPath = intent.getStringExtra("com.talnovo.birdsonggoldfinchnew.extra.TO_PATH");
               // The status change sends STATUS_CHANGE through the listener. The extra DOWNLOADING
               // broadcast also carries the target path.
               cache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
               Intent bcastIntent = new Intent();
               bcastIntent.setAction("com.talnovo.birdsonggoldfinchnew.AudioCache.broadcast.DOWNLOADING");
               bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
               bcastIntent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.FROM_URI", uri);
               bcastIntent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.TO_PATH", toPath);
               sendBroadcast(bcastIntent);
            }
         }
         if ("com.talnovo.birdsonggoldfinchnew.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            final String uri = intent.getStringExtra("com.talnovo.birdsonggoldfinchnew.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && cache.contains(uri)) {
               final String toPath = intent.getStringExtra("com.talnovo.birdsonggoldfinchnew.extra.TO_PATH");
               // The downloaded flag is set before the status change, so anything reacting to the
               // DOWNLOADED notification already sees the item marked downloaded.
               cache.setDownloaded(uri, true);
               cache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
               Intent bcastIntent = new Intent();
               bcastIntent.setAction("com.talnovo.birdsonggoldfinchnew.AudioCache.broadcast.DOWNLOADED");
               bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
               bcastIntent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.FROM_URI", uri);
               bcastIntent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.TO_PATH", toPath);
               // The autoplay flag from the downloader's broadcast is passed on unchanged.
               boolean autoplay = intent.getBooleanExtra("com.talnovo.birdsonggoldfinchnew.extra.AUTOPLAY", false);
               bcastIntent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.AUTOPLAY", autoplay);
               sendBroadcast(bcastIntent);
            }
         } else if ("com.talnovo.birdsonggoldfinchnew.FileDownloader.broadcast.CANCELLED".equals(action)) {
            final String uri = intent.getStringExtra("com.talnovo.birdsonggoldfinchnew.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && cache.contains(uri)) {
               // A cancelled download only changes the status. The listener's STATUS_CHANGE
               // broadcast is the only announcement.
               cache.setStatus(uri, CacheItem.CacheState.CANCELLED);
            }
         } else if ("com.talnovo.birdsonggoldfinchnew.FileDownloader.broadcast.ERROR".equals(action)) {
            final String uri = intent.getStringExtra("com.talnovo.birdsonggoldfinchnew.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && cache.contains(uri)) {
               cache.setStatus(uri, CacheItem.CacheState.ERROR);
               String msg = intent.getStringExtra("com.talnovo.birdsonggoldfinchnew.extra.ERROR_MESSAGE");
               // A downloader message is forwarded in the FILE extra of this service's ERROR
               // broadcast. Without one, the generic broadcastError is used.
               if (msg != null && msg.length() > 0) {
                  Intent bcastIntent = new Intent();
                  bcastIntent.setAction("com.talnovo.birdsonggoldfinchnew.AudioCache.broadcast.ERROR");
                  bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  bcastIntent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.FILE", msg);
                  sendBroadcast(bcastIntent);
               } else {
                  broadcastError();
               }
            }
         }
      }
      
   }
   
   /**
    * Reacts only to results for savingFilename, so an outcome for any other file is ignored.
    */
   public class AudioCacheSaverReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(final Context ctxt, final Intent intent) {
         final String action = intent.getAction();
         if ("com.talnovo.birdsonggoldfinchnew.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String filename = intent.getStringExtra("com.talnovo.birdsonggoldfinchnew.extra.FILENAME");
            if (filename != null && filename.equals(savingFilename)) {
               final Intent bcastIntent = new Intent();
               bcastIntent.setAction("com.talnovo.birdsonggoldfinchnew.AudioCache.broadcast.SAVED");
               bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
               bcastIntent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.FILENAME", filename);
               sendBroadcast(bcastIntent);
               
               // The saving state is cleared before the pending file is loaded.
               saving = false;
               savingFilename = "";
               // Load the pending cache file.
               if (pendingFilename != null && pendingFilename.length() > 0) {                 
                  loadCache(pendingFilename);
                  pendingFilename = "";
               }
            }
         } else if ("com.talnovo.birdsonggoldfinchnew.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String filename = intent.getStringExtra("com.talnovo.birdsonggoldfinchnew.extra.FILENAME");
            if (filename != null && filename.equals(savingFilename)) {
               broadcastCancelled(filename);
               saving = false;
               savingFilename = "";
               // Load the pending cache file.
               if (pendingFilename != null && pendingFilename.length() > 0) {                 
                  loadCache(pendingFilename);
                  pendingFilename = "";
               }
            }
         } else if ("com.talnovo.birdsonggoldfinchnew.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra("com.talnovo.birdsonggoldfinchnew.extra.FILENAME");
            if (filename != null && filename.equals(savingFilename)) {
               broadcastError();
               saving = false;
               savingFilename = "";
               // Load the pending cache file.
               if (pendingFilename != null && pendingFilename.length() > 0) {                 
                  loadCache(pendingFilename);
                  pendingFilename = "";
               }
            }
         }
      }
   }

   /**
    * Reacts only to results for loadingFilename.
    */
   public class AudioCacheLoaderReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(final Context ctxt, final Intent intent) {
         final String action = intent.getAction();
         if ("com.talnovo.birdsonggoldfinchnew.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra("com.talnovo.birdsonggoldfinchnew.extra.FILENAME");
            if (filename != null && filename.equals(loadingFilename)) {
               loadedFilename = filename;
               // The whole cache is replaced by the map sent with the LOADED broadcast. Items held
               // in the previous map are no longer reachable through this service.
               cache = (AudioCacheMap) intent.getParcelableExtra("com.talnovo.birdsonggoldfinchnew.extra.AUDIO_CACHE");
               // The pending name is cleared if it matches, so a later save does not reload the
               // file that just loaded.
               if (filename.equals(pendingFilename)) {
                  pendingFilename = "";
               }
               // The new map needs the status listener attached again so its changes keep
               // producing STATUS_CHANGE broadcasts and reach the external listener.
               cache.setListener(new StatusListener() {
                  @Override
                  public void onStatusChanged(String fromUri, CacheItem.CacheState status) {
                     broadcastStatus(fromUri, status);
                     if (listener != null) listener.onStatusChanged(fromUri, status);
                  }
               });
               final Intent bcastIntent = new Intent();
               bcastIntent.setAction("com.talnovo.birdsonggoldfinchnew.AudioCache.broadcast.LOADED");
               bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
               bcastIntent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.FILENAME", filename);
               sendBroadcast(bcastIntent);
               loading = false;
               loadingFilename = "";
            }
         } else if ("com.talnovo.birdsonggoldfinchnew.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String filename = intent.getStringExtra("com.talnovo.birdsonggoldfinchnew.extra.FILENAME");
            if (filename != null && filename.equals(loadingFilename)) {
               // A cancelled or failed load leaves cache and loadedFilename unchanged and only
               // clears the loading state.
               broadcastCancelled(filename);
               loading = false;
               loadingFilename = "";
            }
         } else if ("com.talnovo.birdsonggoldfinchnew.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra("com.talnovo.birdsonggoldfinchnew.extra.FILENAME");
            if (filename != null && filename.equals(loadingFilename)) {
               broadcastError();
               loading = false;
               loadingFilename = "";
            }
         }
      }
   }
}
