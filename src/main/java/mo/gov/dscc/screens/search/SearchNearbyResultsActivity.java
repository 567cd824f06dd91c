/*
 * Shows the nearby features of one category, handed over by key from the nearby screen, and puts
 * them on the map. onCreate closes the screen unless the category has at least one nearby feature.
 * loadList passes those stored features straight to didReturnFeatureResults without running a new
 * query.
 */
package mo.gov.dscc.screens.search;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import mo.gov.dscc.GeoGuide;
import mo.gov.dscc.R;
import mo.gov.dscc.model.GGFeatureCategory;
import mo.gov.dscc.util.UIUtil;

public class SearchNearbyResultsActivity extends SearchActivity {

	// MARK: 抽象方法的改寫

	@Override
	public void back()
	{
		showFeaturesOnMap(null);
		finish();
	}

	@Override
	protected void loadList()
	{
		// Reuses the results the nearby search already stored on the category; a null category
		// passes null results.
		didReturnFeatureResults(category == null ? null : category.getNearbyFeatures(), null, false);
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
		super.onBackPressed();
	}

	// MARK: Activity 的方法

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent intent = this.getIntent();
		GGFeatureCategory cat = (GGFeatureCategory)GeoGuide.popSharedData(intent.getStringExtra("category"));
		setCategory(cat);

		if (category != null && category.getNearbyFeatures() != null && !category.getNearbyFeatures().isEmpty())
		{
			searchStates.clear();
			this.setContentView(R.layout.search_nearby);
			this.viewDidLoad();
		}
		else
		{
			finish();
		}
	}

	// 改寫 SearchActivity 的方法

	@Override
	protected void saveSearchStates()
	{
	}

	// MARK: UIViewController 的方法

	@Override
	public void viewDidLoad()
	{
		super.viewDidLoad();

		// viewDidLoad runs only after onCreate's check, so category is non-null here.
		this.setTitle(String.valueOf(category.getName()));

		// Show back button
		UIUtil.setVisibility(this, R.id.backButton, View.VISIBLE);

		this.loadList();
	}
}
