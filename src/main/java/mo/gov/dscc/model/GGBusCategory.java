/*
 * Presents bus stops as a feature category whose data comes from the shared GGBusRouteStore
 * instead of from its own asset. A nearby search saves its center, radius, spatial reference and
 * callback. If the store has no bus districts yet, the search asks the store to download them and
 * returns. When the store later reports districts through its observer, busDataDidLoad repeats the
 * search with the saved values, and stops inside a buffer around the point go to the callback. The
 * other two observers copy the store's last-update and last-download dates into this category.
 */
package mo.gov.dscc.model;

import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;

import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import mo.gov.dscc.Config;
import mo.gov.dscc.GeoGuide;
import mo.gov.dscc.R;
import mo.gov.dscc.Strings;
import mo.gov.dscc.model.bus.GGBusRouteStore;
import mo.gov.dscc.model.bus.GGBusStop;
import mo.gov.dscc.util.GGUtil;
import mo.gov.dscc.util.KvoObserver;
import mo.gov.dscc.util.UrlAsset;

public class GGBusCategory extends GGFeatureCategory {

	public static GGBusCategory create() {
		GGBusCategory ret = new GGBusCategory();
    	return ret;
	}

	/**
	 * Callback waiting for bus data; it is set while a search is deferred and cleared once results
	 * are delivered.
	 */
	GGFeatureCategory.SearchCallback nearBySearchCallback;
	private Point nearByCenter;
	private int nearByRadius;
	private SpatialReference nearBySpatialReference;

	public GGBusCategory() {
		GGBusRouteStore store = GGBusRouteStore.defaultStore();

		// Initialize
		this.setLayerId("_BUS");
		this.setIconResourceId(R.drawable.ic_cat_bus);
		this.setName(Strings.getGGString("bus.busStops"));
		this.setLastUpdate(store.getLastUpdate());
		this.setLastDownload(store.getLastDownload());
		// Starts as loading when districts or the route asset are missing or the asset is still
		// downloading, so the category shows as busy until searchNearby clears the flag.
		this.featuresLoading = store.getBusDistricts() == null
				|| store.getBusRouteDataAsset() == null
				|| store.getBusRouteDataAsset().isDownloading();
		// Initialize - Listeners
		store.kvo.addWeakObserver("busDistricts", kvoOnBusDistricts, false);
		store.kvo.addWeakObserver("lastDownload", kvoOnLastDownload, false);
		store.kvo.addWeakObserver("lastUpdate", kvoOnLastUpdate, false);
	}
	
	/**
	 * Replays the last search with its saved arguments; if no search was made yet the center is
	 * null, so searchNearby only clears the loading flag.
	 */
	protected void busDataDidLoad() {
		this.searchNearby(this.nearByCenter, this.nearBySpatialReference, this.nearByRadius, this.nearBySearchCallback);
	}

	@Override
	protected UrlAsset getFeaturesAsset() {
		return GGBusRouteStore.defaultStore().getBusRouteDataAsset();
	}

	@Override
	public String getFeaturesUrl() {
		URL dataUrl = Config.getConfigUrl("busRoutesDataUrl");
		return dataUrl == null ? null : dataUrl.toString();
	}

	public Point getPoint() {
		return nearByCenter;
	}

	@Override
	public void loadFeatures(ThreadPoolExecutor exec) {
		GGBusRouteStore store = GGBusRouteStore.defaultStore();
		// The executor is not used; the store does the update, and its results reach this category
		// through the observers.
		store.updateBusRouteData();
	}

	private KvoObserver kvoOnBusDistricts = new KvoObserver() {

		public void onChange(Object obj, String attr, Object oldVal,
				Object newVal, boolean isPrior) {
			// A null value carries no districts, so the deferred search is not retried.
			if (newVal != null){
				GGBusCategory.this.busDataDidLoad();
			}
		}
	};
	
	/**
	 * Copies each new date from the store into this category.
	 */
	private KvoObserver kvoOnLastDownload = new KvoObserver() {

		public void onChange(Object obj, String attr, Object oldVal,
				Object newVal, boolean isPrior) {
			GGBusCategory.this.setLastDownload((Date) newVal);
		}
	};

	private KvoObserver kvoOnLastUpdate = new KvoObserver() {

		public void onChange(Object obj, String attr, Object oldVal,
				Object newVal, boolean isPrior) {
			GGBusCategory.this.setLastUpdate((Date) newVal);
		}
	};

	@Override
	public void searchNearby(Point point,
			SpatialReference spatialReference, int radiusInMeters,
			GGFeatureCategory.SearchCallback callback) {
		nearByCenter = point;
		nearByRadius = radiusInMeters;
		nearBySpatialReference = spatialReference;
		
		// Download bus data if not available
		GGBusRouteStore store = GGBusRouteStore.defaultStore();
		// While districts are missing, the callback is saved and answered later by busDataDidLoad;
		// a second call in that state replaces the saved callback, so only the latest caller gets
		// results.
		if ( store.getBusDistricts() == null ){
			store.updateBusRouteDataIfNotAvailable();
			nearBySearchCallback = callback;
		}
		else if (point != null && spatialReference != null) {
			// Builds a buffer polygon of radiusInMeters around the point and asks the store for
			// the stops inside it, in the map's spatial reference.
			Polygon buffer = GGUtil.buffer(point, spatialReference,
					radiusInMeters);
			List<GGBusStop> stops = store.getBusStops(buffer,
					GeoGuide.getSpatialReference());
			this.nearbyFeatures = stops;
			this.setFeaturesLoading(false);

			// Pass results
			if (callback != null) {
				callback.didReturnFeatureResults(this, nearbyFeatures, null);
			}
			// Clearing the saved callback keeps a later districts change from sending results to
			// it again.
			nearBySearchCallback = null;
		}
		else if ( store.getBusDistricts() != null ){
			// Data is present but the point or spatial reference is null, so no search runs and
			// the callback is neither called nor kept.
			this.setFeaturesLoading(false);
		}
	}

	/**
	 * The asset always comes from the store through getFeaturesAsset, so an asset passed in here
	 * is ignored.
	 */
	@Override
	public void setFeaturesAsset(UrlAsset asset) {
		// Not needed
	}

	public void setPoint(Point point) {
		nearByCenter = point;
	}

}
