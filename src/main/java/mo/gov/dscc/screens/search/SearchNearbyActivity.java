/*
 * Finds which feature categories have features near a point passed in the intent, and lists only
 * the categories with at least one nearby hit. nearbySearch takes the store's categories and puts
 * the bus category first. It fetches missing icons, loads features for never-downloaded
 * categories, and runs a nearby search within the configured radius on those already downloaded.
 * The search callback and loading-change events call loadList. loadList shows a loading row while
 * any category is busy, an empty row when none has results, and otherwise the matching categories.
 * Tapping a category hands it to SearchNearbyResultsActivity through shared data.
 */
package mo.gov.dscc.screens.search;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;

import java.util.ArrayList;
import java.util.List;

import mo.gov.dscc.GeoGuide;
import mo.gov.dscc.R;
import mo.gov.dscc.Settings;
import mo.gov.dscc.model.GGFeatureCategory;
import mo.gov.dscc.model.GGFeatureStore;
import mo.gov.dscc.model.GGListItem;
import mo.gov.dscc.model.GGPin;
import mo.gov.dscc.model.bus.GGBusRouteStore;
import mo.gov.dscc.util.KvoObserver;
import mo.gov.dscc.util.Log;
import mo.gov.dscc.util.ThreadUtil;
import mo.gov.dscc.util.UrlAsset;

public class SearchNearbyActivity extends SearchActivity {

	/**
	 * Categories for the current nearby search, with the bus category at index 0 once nearbySearch
	 * has run.
	 */
	protected  List<GGFeatureCategory> featureCategories;
	/**
	 * Search centre, built in onCreate from the intent's pointX and pointY extras.
	 */
	protected  Point point;
	protected  SpatialReference spatialReference;

	private KvoObserver kvoOnCatFeaturesLoading = new KvoObserver()
	{
		public void onChange(Object obj, String key, Object oldValue, Object newValue, boolean prior)
		{
			// The new value is unboxed straight from Boolean, so the observed key must carry a
			// non-null Boolean.
			boolean newFeaturesLoading = (Boolean) newValue;

			// Only the start of a load refreshes the list here, so loadList adds its loading row.
			if (newFeaturesLoading)
			{
				SearchNearbyActivity.this.loadList();
			}
		}
	};

	private GGFeatureCategory.SearchCallback searchCallback = new GGFeatureCategory.SearchCallback()
	{

		@Override
		public void didReturnFeatureResults(GGFeatureCategory cat, List<? extends GGPin> features, Exception error)
		{
			if (error != null)
			{
				Log.e("DSCC", "Error searching POI", error);
			}
			// The list is refreshed whether or not the search failed; the error is only logged.
			SearchNearbyActivity.this.loadList();
		}

	};

	// MARK: 抽象方法的改寫
	@Override
	public void back()
	{
		showFeaturesOnMap(null);
		finish();
	}

	@Override
	protected boolean isContentReadyToSearch()
	{
		// Null means nearbySearch has not obtained categories yet.
		if (featureCategories == null)
		{
			return false;
		}

		// Check if all categories are loaded
		for (GGFeatureCategory cat : featureCategories)
		{
			if (cat.getLastDownload() == null || cat.isFeaturesLoading())
			{
				return false;
			}
		}

		return true;
	}

	@Override
	protected void loadList()
	{
		List<GGListItem> items = new ArrayList<>();
		boolean loading = false;

		if (featureCategories != null && featureCategories.size() > 0)
		{
			for (GGFeatureCategory cat : featureCategories)
			{
				// A category is listed only when its features are downloaded and neither its
				// features nor its nearby results are loading; any other state marks the whole
				// list as loading.
				if (cat.getLastDownload() != null && !cat.isFeaturesLoading() && !cat.isLoadingSearchResults())
				{
					// Add category if has at least 1 nearby feature
					if (cat.getNearbyFeatures() != null && cat.getNearbyFeatures().size() > 0)
					{
						GGListItem item = new GGListItem(0);
						item.setData(cat);
						item.setEnabled(true);
						item.setDrawableId(cat.getIconResourceId());
						item.setTitle(cat.getName());
						items.add(item);
					}
				}
				else
				{
					loading = true;
				}
			}
		}
		else
		{
			loading = true;
		}

		// Check if still loading or not
		if (loading)
		{
			GGListItem item = makeLoadingItem();
			items.add(item);
		}
		else if (items.size() == 0)
		{
			GGListItem item = makeEmptyItem();
			items.add(item);
		}

		this.setListItems(items);
	}

	// MARK: 計劃中的方法

	protected void nearbySearch()
	{
		// Get category list
		GGFeatureStore store = GGFeatureStore.defaultStore();
		// If the store returns null, nothing is searched and loadList shows only the loading item.
		featureCategories = store.getFeatureCategories(true);

		if (featureCategories != null)
		{
			// Add bus category
			GGBusRouteStore busRouteStore = GGBusRouteStore.defaultStore();
			// Inserting at index 0 lists the bus category first; this changes the list the store
			// returned.
			featureCategories.add(0, busRouteStore.getBusCategory());

			// Download all category images
			for (GGFeatureCategory c : featureCategories)
			{
				if (c.getIconImageData() == null)
				{
					UrlAsset ua = c.getIconAsset();
					if (ua != null)
					{
						ua.download(true, ThreadUtil.downloadExecutor.getExecutor());
					}
				}
			}

			for (GGFeatureCategory cat : featureCategories)
			{
				// A category that was never downloaded only starts loading here; it gets its
				// nearby search on a later nearbySearch, run when onCatsFeaturesLoadingChanged
				// reports that loading ended.
				if (cat.getLastDownload() == null)
				{
					cat.loadFeatures(ThreadUtil.downloadExecutor.getExecutor());
				}
				else
				{
					// Search nearby
					cat.searchNearby(point, spatialReference, Settings.getSearchRadius(), searchCallback);
				}
			}
		}

		loadList();
	}

	/**
	 * Moves the featuresLoading observer from the old list's categories to the new list's, so only
	 * the current categories refresh the list.
	 */
	public void setFeatureCategories(List<GGFeatureCategory> featureCategories)
	{
		if (this.featureCategories != null)
		{
			for (GGFeatureCategory cat : this.featureCategories)
			{
				cat.kvo.removeObserver("featuresLoading", kvoOnCatFeaturesLoading);
			}
		}

		this.featureCategories = featureCategories;

		if (this.featureCategories != null)
		{
			for (GGFeatureCategory cat : this.featureCategories)
			{
				cat.kvo.addWeakObserver("featuresLoading", kvoOnCatFeaturesLoading, false);
			}
		}
	}

	// MARK: Activity 的方法

	@Override
	public void onBackPressed()
	{
		showFeaturesOnMap(null);
		super.onBackPressed();
	}

	@Override
	protected void onCatsChanged()
	{
		Log.i("DSCC", String.valueOf(SearchCategoriesActivity.class.getSimpleName()) + " Observing categories change");
		nearbySearch();
		super.onCatsChanged();
	}

	@Override
	protected void onCatsFeaturesLoadingChanged(boolean oldValue, boolean newValue)
	{
		// When the downloads end, the categories downloaded meanwhile are searched as well.
		if (newValue)
		{
			// A load that starts only redraws the list and searches nothing.
			loadList();
		}
		else
		{
			nearbySearch();
		}
		super.onCatsFeaturesLoadingChanged(oldValue, newValue);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent intent = this.getIntent();
		double x = intent.getDoubleExtra("pointX", 0);
		double y = intent.getDoubleExtra("pointY", 0);
		// The spatial reference object is taken from shared data by the key in the SR extra.
		this.spatialReference = (SpatialReference) GeoGuide.popSharedData(intent.getStringExtra("SR"));
		// getDoubleExtra falls back to 0, so a coordinate of exactly 0 on either axis counts as
		// missing, as does a missing spatial reference; either way the screen closes without
		// setting a layout.
		if (x != 0 && y != 0 && spatialReference != null)
		{
			this.point = new Point(x, y);
			searchStates.clear();

			this.setContentView(R.layout.search_nearby);
			this.viewDidLoad();
		}
		else
		{
			finish();
		}
	}

	@Override
	public void onItemClick(View view, int position, GGListItem item)
	{
		if (item != null)
		{
			Object data = item.getData();

			// Only items whose data is a category open the results screen.
			if (data != null && data instanceof GGFeatureCategory)
			{
				GGFeatureCategory cat = (GGFeatureCategory) data;
				Intent intent = new Intent(this, SearchNearbyResultsActivity.class);
				// The intent carries only the shared-data key; the results screen gets the
				// category object through that key.
				intent.putExtra("category", GeoGuide.putSharedData(cat));
				startActivity(intent);
			}
		}
	}

	// 改寫父類別的方法

	@Override
	protected void saveSearchStates()
	{
	}

	// MARK: UIViewController 的方法

	@Override
	public void viewDidLoad()
	{
		super.viewDidLoad();

		this.setTitle(getResources().getString(R.string.common_nearbySearch));

		// The search starts as soon as the view is set up, using the point set in onCreate.
		this.nearbySearch();
	}
}
