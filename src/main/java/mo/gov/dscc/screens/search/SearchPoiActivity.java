/*
 * Search screen for one category named by the intent's cat key. It first lists every feature of
 * the layer as results and then allows searching within that layer. loadList runs a background
 * task that reads the layer's features. If the category was never downloaded or the task finds
 * nothing, it starts a category download instead, and that download's loading-change event calls
 * loadList again. isLoadingList keeps load tasks from overlapping, and isFeaturesLoaded stops
 * onResume from reloading once results were shown. Saved search states are restored only for the
 * same category, and back clears them.
 */
package mo.gov.dscc.screens.search;

import android.os.Bundle;

import java.util.List;

import mo.gov.dscc.R;
import mo.gov.dscc.model.GGFeature;
import mo.gov.dscc.model.GGFeatureCategory;
import mo.gov.dscc.model.GGFeatureStore;
import mo.gov.dscc.task.GGFeatureSearchTask;
import mo.gov.dscc.util.Log;
import mo.gov.dscc.util.ThreadUtil;

public class SearchPoiActivity extends SearchActivity {

	// MARK: 屬性

	boolean isFeaturesLoaded = false;
	/**
	 * Holds the running load task and is set back to null when the task finishes.
	 */
	GGFeatureSearchTask loadTask;
	boolean isLoadingList;

	// MARK: 抽象方法的改寫

	@Override
	public void back()
	{
		showFeaturesOnMap(null);
		searchStates.clear();
		finish();
	}

	/**
	 * Looks up the category from the intent on first use and stores it through setCategory; if the
	 * lookup finds nothing it returns null, and the next call tries again.
	 */
	GGFeatureCategory getCategory()
	{
		GGFeatureCategory ret = this.category;

		if (ret == null)
		{
			String catKey = this.getIntent().getStringExtra("cat");
			ret = GGFeatureStore.defaultStore().getFeatureCategory(catKey);

			if (ret != null)
			{
				this.setCategory(ret);
			}
		}

		return ret;
	}

	@Override
	public String getSearchLayerId()
	{
		// String.valueOf turns a null layer id into the text "null" rather than null.
		return category == null ? null : String.valueOf(category.getLayerId());
	}

	@Override
	protected boolean isContentReadyToSearch()
	{
		return category != null && category.getLastDownload() != null && !category.isFeaturesLoading();
	}

	@Override
	public void loadList()
	{
		GGFeatureCategory cat = getCategory();

		// isLoadingList blocks overlapping loads. It is set only when a load task starts and is
		// cleared in onPostExecute.
		if (cat != null && !isLoadingList)
		{
			Log.i("DSCC", "Loading POI features of layer " + cat.getLayerId());

			// The flag is raised only if the category is not loading; while it loads, no task
			// starts, and the loading-change event calls loadList again.
			isLoadingList = !cat.isFeaturesLoading();
			if (!this.searchMode)
			{
				this.showLoading(false);
			}

			if (cat != null && !cat.isFeaturesLoading())
			{
				// Load all features of the layer and show them as search results
				loadTask = new GGFeatureSearchTask()
				{
					protected void onPostExecute()
					{
						List<GGFeature> loadedFeatures = getFeatures();
						GGFeatureCategory cat = SearchPoiActivity.this.getCategory();

						if (cat == null)
						{
							SearchPoiActivity.this.didReturnFeatureResults(loadedFeatures, new Exception("Unexpected error"), false);
							SearchPoiActivity.this.isLoadingList = false;
							SearchPoiActivity.this.isFeaturesLoaded = false;
						}
						else if (cat.getLastDownload() == null || loadedFeatures == null || loadedFeatures.size() == 0)
						{
							SearchPoiActivity.this.isLoadingList = false;
							cat.loadFeatures(ThreadUtil.downloadExecutor.getExecutor());
						}
						else
						{
							SearchPoiActivity.this.didReturnFeatureResults(loadedFeatures, null, false);
							SearchPoiActivity.this.isLoadingList = false;
							// Marks the results as shown, so onResume does not load them again.
							SearchPoiActivity.this.isFeaturesLoaded = true;
						}

						SearchPoiActivity.this.loadTask = null;
					}
				};
				loadTask.setLayerId(cat.getLayerId());

				ThreadUtil.downloadExecutor.execute(loadTask);
			}
		}
	}

	// MARK: 計劃中的方法

	@Override
	public boolean shouldShowFeaturesOnMap(boolean isAdhocSearch)
	{
		return true;
	}

	// MARK: 物件的方法

	@Override
	public void onBackPressed()
	{
		showFeaturesOnMap(null);
		searchStates.clear();
		super.onBackPressed();
	}

	// MARK: Activity 的方法

	@Override
	protected void onCatFeaturesLoadingChanged(boolean oldValue, boolean newValue)
	{
		// The list is reloaded before the search check, so it refreshes even when no search is
		// pending.
		this.loadList();

		if (isContentReadyToSearch() && shouldSearchOnLoaded)
		{
			search();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.search_category);
		this.viewDidLoad();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Restore search states
		if (searchStates.category == this.category)
		{
			setSearchItems(searchStates.searchItems);
			setListItems(searchStates.listItems);
			setLastQuery(searchStates.query);

			if (searchField != null)
				searchField.setText(searchStates.query);

			setSearchMode(searchStates.searchMode);
		}
		else
		{
			setSearchMode(false);
		}

		Log.i("DSCC", "Resuming " + this.getClass().getSimpleName());

		// Tries loading again on each resume until a task has delivered features.
		if (!isFeaturesLoaded)
		{
			this.loadList();
		}
	}

	// MARK: UIViewController 的方法

	@Override
	public void viewDidLoad()
	{
		super.viewDidLoad();

		GGFeatureCategory cat = getCategory();
		if (cat != null)
		{
			this.setTitle(String.valueOf(cat.getName()));
		}
		else
		{
			// A category that cannot be found closes the screen.
			finish();
		}
	}
}
