/*
 * Lists every feature category from the shared store and runs a search across them once every
 * category has its features. loadList builds one list item per category. It then starts icon
 * downloads for categories that have no image data, and feature loads for categories never
 * downloaded. When a category's loading state changes, onCatsFeaturesLoadingChanged runs a pending
 * search if isContentReadyToSearch now holds, and onCatsChanged rebuilds the list. On resume, the
 * saved search states either restore the query and mode here or, when a category was saved, reopen
 * that category's search screen.
 */
package mo.gov.dscc.screens.search;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import mo.gov.dscc.R;
import mo.gov.dscc.model.GGFeatureCategory;
import mo.gov.dscc.model.GGFeatureStore;
import mo.gov.dscc.model.GGListItem;
import mo.gov.dscc.util.Log;
import mo.gov.dscc.util.ThreadUtil;
import mo.gov.dscc.util.UrlAsset;

public class SearchCategoriesActivity extends SearchActivity {

	// MARK: 抽象方法的改寫

	@Override
	public void back()
	{
		showFeaturesOnMap(null);
		saveSearchStates();
		finish();
	}

	@Override
	public String getSearchLayerId()
	{
		return "*";
	}

	@Override
	protected boolean isContentReadyToSearch()
	{
		// A missing or empty list counts as not ready, so no search runs before loadList has
		// produced items.
		if (listItems == null || listItems.size() == 0)
		{
			return false;
		}

		// Check if all categories are loaded
		for (GGListItem listItem : listItems)
		{
			// loadList always stores a category as the item data, so the cast holds for items
			// built there.
			GGFeatureCategory cat = (GGFeatureCategory) listItem.getData();
			// One category that was never downloaded or is still loading blocks the search; with
			// three categories where one is loading, this returns false until that load ends.
			if (cat.getLastDownload() == null || cat.isFeaturesLoading())
			{
				return false;
			}
		}

		return true;
	}

	@Override
	public void loadList()
	{
		GGFeatureStore store = GGFeatureStore.defaultStore();
		List<GGFeatureCategory> cats = store.getFeatureCategories();
		// items stays null when the store returns null or no categories, which leads to the else
		// branch below.
		List<GGListItem> items = null;

		if (cats != null && cats.size() > 0)
		{
			items = new ArrayList<GGListItem>();

			for (GGFeatureCategory cat : cats)
			{
				GGListItem item = new GGListItem(0);
				item.setData(cat);
				item.setEnabled(true);
				item.setDrawableId(cat.getIconResourceId());
				item.setTitle(cat.getName());
				items.add(item);
			}
		}

		if (items != null && items.size() > 0)
		{
			Log.i("DSCC", String.valueOf(SearchCategoriesActivity.class.getSimpleName()) + " Setting " + items.size() + " categories");

			this.setItems(items, false);
		}
		else
		{
			Log.i("DSCC", String.valueOf(SearchCategoriesActivity.class.getSimpleName()) + " No categories loaded");

			// Without categories no items are set, and showLoading is called instead.
			this.showLoading(false);
		}

		// Download all category images
		if (cats != null && cats.size() > 0)
		{
			for (GGFeatureCategory c : cats)
			{
				// Icons are fetched only when no image data is held and the category has an asset
				// to download.
				if (c.getIconImageData() == null)
				{
					UrlAsset ua = c.getIconAsset();
					if (ua != null)
					{
						ua.download(true, ThreadUtil.downloadExecutor.getExecutor());
					}
				}
			}
		}

		// Load features for all categories not yet downloaded
		if (cats != null && cats.size() > 0)
		{
			for (GGFeatureCategory c : cats)
			{
				// Categories with a download time are skipped, so reopening the screen does not
				// reload them; a pending search waits for these loads to end.
				if (c.getLastDownload() == null)
				{
					c.loadFeatures(ThreadUtil.downloadExecutor.getExecutor());
				}
			}
		}
	}

	// MARK: 計劃中的方法

	@Override
	public boolean shouldShowFeaturesOnMap(boolean isAdhocSearch)
	{
		// Results from this screen are never put on the map.
		return false;
	}

	// MARK: 物件的方法

	@Override
	public void onBackPressed()
	{
		// States are saved before the superclass handles back, so a later onResume can restore
		// them.
		saveSearchStates();
		super.onBackPressed();
	}

	// MARK: Activity 的方法

	@Override
	protected void onCatsChanged()
	{
		Log.i("DSCC", String.valueOf(SearchCategoriesActivity.class.getSimpleName()) + " Observing categories change");
		// The list is rebuilt before the superclass is told of the change.
		loadList();
		super.onCatsChanged();
	}

	@Override
	protected void onCatsFeaturesLoadingChanged(boolean oldValue, boolean newValue)
	{
		// A search runs only if one is pending and every category is now loaded; otherwise a
		// loading event does nothing here beyond the superclass call.
		if (shouldSearchOnLoaded)
		{
			if(isContentReadyToSearch())
			{
				search();
			}
		}

		super.onCatsFeaturesLoadingChanged(oldValue, newValue);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.search_categories);
		this.viewDidLoad();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// A saved category means the user was inside one category's search, so that screen is
		// reopened instead of restoring this screen's query.
		if (searchStates.category == null)
		{
			setSearchItems(searchStates.searchItems);
			setLastQuery(searchStates.query);

			if (searchField != null)
			{
				searchField.setText(searchStates.query);
			}

			setSearchMode(searchStates.searchMode);
		}
		else
		{
			startCategorySearchActivity(searchStates.category);
		}
	}

	// MARK: UIViewController 的方法

	@Override
	public void viewDidLoad()
	{
		super.viewDidLoad();

		this.setTitle(getResources().getString(R.string.common_catalog));

		// Starts in listing mode; onResume may later switch to the saved mode.
		this.setSearchMode(false);

		this.loadList();
	}
}
