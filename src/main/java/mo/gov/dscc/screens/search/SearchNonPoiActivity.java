/*
 * Search screen for one category named by the intent's cat key. It always stays in search mode,
 * has no listing mode and draws nothing on the map. viewDidLoad resolves the category and starts a
 * feature load if the category was never downloaded. onCatFeaturesLoadingChanged then runs a
 * pending search once the category is downloaded and idle. On resume, saved states are restored
 * only when they belong to this same category, and back clears them.
 */
package mo.gov.dscc.screens.search;

import android.os.Bundle;
import android.view.Window;

import mo.gov.dscc.R;
import mo.gov.dscc.model.GGFeatureCategory;
import mo.gov.dscc.model.GGFeatureStore;
import mo.gov.dscc.util.Log;
import mo.gov.dscc.util.ThreadUtil;

public class SearchNonPoiActivity extends SearchActivity {

	// MARK: 抽象方法的改寫

	@Override
	public void back()
	{
		showFeaturesOnMap(null);
		searchStates.clear();
		finish();
	}

	@Override
	public String getSearchLayerId()
	{
		// Searches are limited to this category's layer; the id is null before a category is set.
		return category == null ? null : category.getLayerId();
	}

	@Override
	public boolean hasListingMode()
	{
		// Do not have listing mode
		return false;
	}

	@Override
	protected boolean isContentReadyToSearch()
	{
		return category != null && category.getLastDownload() != null && !category.isFeaturesLoading();
	}

	@Override
	protected void loadList()
	{
		// A load that is already running is not started a second time.
		if (category != null && !category.isFeaturesLoading())
		{
			Log.i("DSCC", "Loading non-POI features of layer " + category.getLayerId());
			category.loadFeatures(ThreadUtil.downloadExecutor.getExecutor());
		}
	}

	// MARK: 計劃中的方法

	@Override
	public boolean shouldShowFeaturesOnMap(boolean isAdhocSearch)
	{
		// Do not show
		return false;
	}

	// MARK: 物件的方法

	@Override
	public void onBackPressed()
	{
		searchStates.clear();
		super.onBackPressed();
	}

	// MARK: Activity 的方法

	@Override
	protected void onCatFeaturesLoadingChanged(boolean oldValue, boolean newValue)
	{
		// The category must be ready and a search must be pending; a loading event with no pending
		// search does nothing.
		if (isContentReadyToSearch() && shouldSearchOnLoaded)
		{
			search();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Hide title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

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
			{
				searchField.setText(searchStates.query);
			}
		}

		// This screen is always in search mode
		setSearchMode(true);
	}

	// MARK: UIViewController 的方法

	@Override
	public void viewDidLoad()
	{
		super.viewDidLoad();

		String catKey = this.getIntent().getStringExtra("cat");
		GGFeatureCategory cat = GGFeatureStore.defaultStore().getFeatureCategory(catKey);
		this.setCategory(cat);

		if (category != null)
		{
			this.setTitle(String.valueOf(category.getName()));

			// A category downloaded earlier is not reloaded when the screen opens.
			if(category.getLastDownload() == null)
			{
				this.loadList();
			}
		}
		else
		{
			finish();
		}
	}
}
