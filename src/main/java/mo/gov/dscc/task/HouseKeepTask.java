/*
 * Runs the tile store's houseKeep with the given size limit on a background thread, then calls the
 * supplied callback on the UI thread once it has finished.
 */
package mo.gov.dscc.task;

import android.os.AsyncTask;

import mo.gov.dscc.GeoGuide;

public class HouseKeepTask extends AsyncTask<Void, Void, Void> {
  long maxSize;
  Runnable onComplete;

  public HouseKeepTask(long maxSize, Runnable onComplete) {
    this.maxSize = maxSize;
    this.onComplete = onComplete;
  }

  @Override
  protected Void doInBackground(Void... params) {
    GeoGuide.getTileStore().houseKeep(maxSize);
    return null;
  }

  @Override
  protected void onPostExecute(Void nothing) {
    super.onPostExecute(nothing);
    // Runs unconditionally, so onComplete must not be null.
    onComplete.run();
  }
}
