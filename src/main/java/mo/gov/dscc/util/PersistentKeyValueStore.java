/*
 * Holds a string-keyed map, mirrored into a JavaQuery wrapper, and persists it as JSON to a single
 * file. load replaces the map with the file's contents, save writes the map back, and
 * saveAfterDelay debounces saves onto a scheduled executor. Save failures are stored in lastError
 * rather than thrown.
 */
package mo.gov.dscc.util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Provides a key-value store that persists all values to a JSON formatted file
 */
public class PersistentKeyValueStore
{
  /**
   * Rebound to the current map by every setValues call, so it wraps the same object as values.
   */
  public final JavaQuery $ = JavaQuery.create(null);

  protected File file;
  protected Exception lastError;
  protected Runnable saveTask;
  private ScheduledFuture<?> saveFuture;
  protected Map<String, Object> values;

  public PersistentKeyValueStore()
  {
  }

  public PersistentKeyValueStore(File file)
  {
    this.file = file;
  }

  public File getFile()
  {
    return this.file;
  }

  public Exception getLastError()
  {
    return this.lastError;
  }

  public Runnable getSaveTask()
  {
    return this.saveTask;
  }

  public Map<String, Object> getValues()
  {
    if (this.values == null) {
      this.setValues(new HashMap<String, Object>());
    }
    return this.values;
  }

  public synchronized boolean load()
  {
    boolean result;

    this.lastError = null;

    if (this.file == null) {
      result = false;
    } else {
      this.lastError = null;
      // A missing or unparseable file yields an empty map, yet load still reports true; false
      // means only that no file is set.
      this.setValues(JSONUtil.toMap(this.file));
      if (this.values == null) {
        this.setValues(new HashMap<String, Object>());
      }
      result = true;
    }

    return result;
  }

  public synchronized boolean save()
  {
    boolean result = false;

    this.lastError = null;
    if (this.file != null) {
      try {
        String jsonStr = JSONUtil.toString(this.values);
        // An empty serialisation still writes a valid empty JSON object.
        if (jsonStr == null || jsonStr.length() == 0) {
          jsonStr = "{}";
        }

        File dir = file.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) {
          throw new Exception("Failed to create directory for file " + file);
        }

        IOUtil.write(this.file, jsonStr.getBytes());
        result = true;
      } catch (Exception e) {
        this.lastError = e;
      }
    }

    return result;
  }

  public synchronized Runnable saveAfterDelay(long delayTime, ScheduledThreadPoolExecutor executor)
  {
    // Cancel any running task to save changes
    if (saveTask != null && saveFuture != null) {
      // cancel(false) lets a save that is already running finish and drops only a pending one. For
      // example, calls 200 ms apart with a 1000 ms delay write once, 1000 ms after the last call.
      saveFuture.cancel(false);
    }

    // Create and schedule task to persist changes
    saveTask = new Runnable()
    {

      @Override
      public void run()
      {
        save();
        synchronized (PersistentKeyValueStore.this) {
          // Clears the field only if no newer task has replaced this one in the meantime.
          if (saveTask == this) {
            saveTask = null;
          }
        }
      }
    };
    saveFuture = executor.schedule(saveTask, delayTime, TimeUnit.MILLISECONDS);
    return saveTask;
  }

  public synchronized void setFile(File file)
  {
    this.file = file;
  }

  public synchronized void setValues(Map<String, Object> values)
  {
    this.values = values;
    this.$.setObject(values);
  }
}
