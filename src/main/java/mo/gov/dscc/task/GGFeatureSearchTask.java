/*
 * Searches the feature store by layer, keyword and polygon in the map spatial reference, as a
 * Runnable, and then calls the subclass's onPostExecute on the main thread. Callers set the
 * criteria through the setters before running it and read getFeatures from onPostExecute. cancel
 * sets a flag on the state object that the store query receives, so a search in progress can see
 * it.
 */
package mo.gov.dscc.task;

import android.location.GGLocationManager;

import com.esri.core.geometry.Polygon;

import java.util.List;

import mo.gov.dscc.model.GGFeature;
import mo.gov.dscc.model.GGFeatureStore;
import mo.gov.dscc.util.AsyncTaskStates;
import mo.gov.dscc.util.ThreadUtil;

public abstract class GGFeatureSearchTask implements Runnable {
	private List<GGFeature> features; 
	private String keyword;
	private String layerId;
	private Polygon polygon;
	private AsyncTaskStates taskStates = new AsyncTaskStates();
	
	public synchronized void cancel() {
		taskStates.setCancelled(true);
	}
	
	public List<GGFeature> getFeatures() {
		return features;
	}

	public String getKeyword() {
		return keyword;
	}

	public String getLayerId() {
		return layerId;
	}

	public Polygon getPolygon() {
		return polygon;
	}

	public synchronized boolean isCancelled() {
		return taskStates.isCancelled();
	}

	protected abstract void onPostExecute();
	
	@Override
	public void run() {
		// Resets the flag at each run, so a cancel made before run starts is discarded.
		taskStates.setCancelled(false);

		GGFeatureStore store = GGFeatureStore.defaultStore();
    	features = store.getFeatures( 
				layerId, keyword, polygon, 
				GGLocationManager.mapSpatialReference,
				taskStates
			);
    	
		// Deliver the results on the main thread.
		ThreadUtil.postOnMainThread(new Runnable() {
			@Override
			public void run() {
				onPostExecute();
			}
		});	
	}

	public void setFeatures(List<GGFeature> features) {
		this.features = features;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public void setLayerId(String layerId) {
		this.layerId = layerId;
	}

	public void setPolygon(Polygon polygon) {
		this.polygon = polygon;
	}

}
