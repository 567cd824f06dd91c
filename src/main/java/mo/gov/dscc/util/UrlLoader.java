/*
 * Runs as an Android AsyncTask that produces a Model either by converting the bytes of a local
 * cache file or by downloading the configured URL, converting the bytes and saving them to that
 * file. Callers set the URL, optional local file, retry count and cache permission, register keyed
 * callbacks, then execute the task. doInBackground picks the source and stores the outcome in
 * result or lastException, and onPostExecute calls each callback with the loader so it can read
 * those values through the getters. Subclasses supply convert, which both load paths share.
 */
package mo.gov.dscc.util;

import android.os.AsyncTask;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import mo.gov.dscc.exception.GGNoNetworkException;

/**
 * Load an URL and convert the result to something
 *
 * @param <Model> Type of converted data
 */
public abstract class UrlLoader<Model> extends AsyncTask<String, Void, Model> {
  /**
   * Keys in the order they were added; onPostExecute walks this list, so callbacks fire in
   * registration order whichever map holds them.
   */
  protected ArrayList<String>                           callbackKeys;
  protected java.util.Map<String, FinishCallback<Model>>
                                                        callbacks;
  protected boolean                                     canReadFromCache;
  /**
   * Reset to false at the start of each background run and set only when the cache path supplied
   * the result.
   */
  protected boolean                                     isLoadedFromCache;
  /**
   * Holds the exception that ended the last run, including GGNoNetworkException when the cache
   * gave nothing and there was no connection; a null result with this set means the load failed.
   */
  protected Exception                                   lastException;
  /**
   * Serves both as the cache source read by loadFromCache and as the destination loadFromUrl
   * writes downloaded bytes to; null disables both.
   */
  protected File                                        localFile;
  protected int                                         maxTrial;
  protected Model                                       result;
  protected String                                      url;
  protected java.util.Map<String, WeakReference<FinishCallback<Model>>>
                                                        weakCallbacks;

  /**
   * Add a callback to this task
   *
   * @param callback     Callback to be added
   * @param isWeakRef    true to hold the callback by a weak reference, false to hold it by a strong reference
   * @param uniqueKey    A unique key for storage of the callback.
   *                     If the same unique key is added, Only the first added callback will take effect.
   */
  public void addCallback(FinishCallback<Model> callback, boolean isWeakRef, String uniqueKey) {
    // A null key or callback is ignored, and a key already held in either map is not replaced, so
    // the first callback for a key wins.
    if (uniqueKey != null && callback != null) {
      if (!this.hasCallbackForKey(uniqueKey)) {
        if (this.callbackKeys == null) {
          this.callbackKeys = new ArrayList<String>();
        }
        this.callbackKeys.add(uniqueKey);
        // A weakly held callback may be collected before the task finishes, in which case it is
        // skipped without notice.
        if (isWeakRef) {
          if (this.weakCallbacks == null) {
            this.weakCallbacks = new HashMap<String, WeakReference<FinishCallback<Model>>>();
          }
          this.weakCallbacks.put(uniqueKey, new WeakReference<FinishCallback<Model>>(callback));
        }
        else {
          if (this.callbacks == null) {
            this.callbacks = new HashMap<String, FinishCallback<Model>>();
          }
          this.callbacks.put(uniqueKey, callback);
        }
      }
    }
  }

  @Override
  protected Model doInBackground(String... params) {
    // The params passed to execute are unused; the URL comes from the url field.
    Model result = null;
    this.isLoadedFromCache = false;
    try {
      String url = this.getUrl();
      Model cache = null;
      // A cache result of null, from a missing file or a failed read or conversion, falls through
      // to the network path.
      if (this.canReadFromCache) {
        cache = this.loadFromCache();
      }
      if (cache != null) {
        Log.d("DSCC", "Using cache for " + url);
        this.isLoadedFromCache = true;
        result = this.result = cache;
      }
      else if (Network.isConnected()) {
        result = this.result = this.loadFromUrl();
      }
      else {
        throw new GGNoNetworkException();
      }
    }
    catch (Exception e) {
      this.lastException = e;
      Log.e("DSCC", "Error loading URL: " + e.getClass().getSimpleName() + ": " + e.getMessage());
      e.printStackTrace();
    }
    return result;
  }

  public FinishCallback<Model> getCallbackForKey(String uniqueKey) {
    FinishCallback<Model> result = null;
    if (uniqueKey != null) {
      // A strong callback takes precedence if the same key appears in both maps; a weak entry
      // returns null once its referent is collected.
      if (this.callbacks != null && this.callbacks.containsKey(uniqueKey)) {
        result = this.callbacks.get(uniqueKey);
      }
      else if (this.weakCallbacks != null && this.weakCallbacks.containsKey(uniqueKey)) {
        WeakReference<FinishCallback<Model>> weakRef = this.weakCallbacks.get(uniqueKey);
        if (weakRef != null) {
          result = weakRef.get();
        }
      }
    }
    return result;
  }

  public Exception getLastException() {
    return this.lastException;
  }

  public File getLocalFile() {
    return this.localFile;
  }

  public int getMaxTrial() {
    return this.maxTrial;
  }

  public Model getResult() {
    return this.result;
  }

  public String getUrl() {
    return this.url;
  }

  public boolean hasCallbackForKey(String uniqueKey) {
    boolean result = false;
    if (uniqueKey != null) {
      if (this.callbacks != null && this.callbacks.containsKey(uniqueKey)) {
        result = true;
      }
      else if (this.weakCallbacks != null && this.weakCallbacks.containsKey(uniqueKey)) {
        result = true;
      }
    }
    return result;
  }

  /**
   * Check if the result may be read from the local cache file.
   *
   * @return true if reading from cache is allowed
   */
  public boolean isCanReadFromCache() {
    return this.canReadFromCache;
  }

  public boolean isLocalFileExists() {
    boolean result;
    if (this.localFile == null) {
      result = false;
    }
    else {
      result = this.localFile.exists();
    }
    return result;
  }


  protected abstract Model convert(byte[] data) throws Exception;

  protected Model loadFromCache() {
    Model result = null;
    // Read or conversion errors are logged and swallowed, returning null so doInBackground can try
    // the network.
    if (this.isLocalFileExists()) {
      try {
        byte[] data = IOUtil.read(this.localFile);
        result = this.convert(data);
      }
      catch (Exception e) {
        Log.e("DSCC", "Failed to read file from cache ", e);
      }
    }
    return result;
  }

  protected Model loadFromUrl() throws Exception {
    Log.d("DSCC", "Downloading URL " + this.url);
    byte[] data = IOUtil.download(new URL(this.getUrl()), this.maxTrial);

    // Converting before writing means bytes that convert rejects are never stored in the cache
    // file; the raw bytes, not the Model, are what gets written.
    Model result = this.convert(data);
    if (this.localFile != null) {
      IOUtil.write(this.localFile, data);
    }

    return result;
  }

  @Override
  protected void onPostExecute(Model result) {
    super.onPostExecute(result);

    // AsyncTask calls this on the main thread after doInBackground returns, so callbacks may touch
    // the UI.
    if (this.callbackKeys != null) {
      for (String key : this.callbackKeys) {
        FinishCallback<Model> callback = this.getCallbackForKey(key);
        if (callback != null) {
          callback.didDownload(this);
        }
      }
    }

    // Clearing the maps drops the references to callbacks once they have been notified.
    if (this.callbacks != null) {
      this.callbacks.clear();
    }
    if (this.weakCallbacks != null) {
      this.weakCallbacks.clear();
    }
  }

  public void setCanReadFromCache(boolean canReadFromCache) {
    this.canReadFromCache = canReadFromCache;
  }

  public void setLocalFile(File localFile) {
    this.localFile = localFile;
  }

  public void setMaxTrial(int maxTrial) {
    this.maxTrial = maxTrial;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  /**
   * Implemented by callers that want to be told the task ended; didDownload is called whether or
   * not loading succeeded, so implementations should check getResult and getLastException.
   */
  public interface FinishCallback<Model> {
    void didDownload(UrlLoader<Model> loader);
  }
}
