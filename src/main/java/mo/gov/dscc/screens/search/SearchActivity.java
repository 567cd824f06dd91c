/*
 * Base screen for lists of feature categories and features, with a search field that switches
 * between a listing mode and a search mode. Two row lists are kept, listItems and searchItems, and
 * setItems routes each new list to one of them; only the list for the current mode is pushed to
 * the visible list, always on the main thread. A search cleans the field's text, shows a loading
 * row, runs a GGFeatureSearchTask on the database executor and hands the features to
 * didReturnFeatureResults, which lists them a page at a time through searchForMore and
 * appendSearchItems. Leaving for the map stores the lists and the mode in one static
 * GGSearchStates shared by every instance. The inner UpdateHelper observes the feature store and
 * the current category through KVO and switches the update button and the update indicator.
 */
package mo.gov.dscc.screens.search;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mo.gov.dscc.GGListActivity;
import mo.gov.dscc.GeoGuide;
import mo.gov.dscc.R;
import mo.gov.dscc.Settings;
import mo.gov.dscc.Strings;
import mo.gov.dscc.model.GGBusCategory;
import mo.gov.dscc.model.GGFeature;
import mo.gov.dscc.model.GGFeatureCategory;
import mo.gov.dscc.model.GGFeatureStore;
import mo.gov.dscc.model.GGListItem;
import mo.gov.dscc.model.GGPin;
import mo.gov.dscc.model.GGString;
import mo.gov.dscc.model.bus.GGBusRouteStore;
import mo.gov.dscc.model.bus.GGBusStop;
import mo.gov.dscc.screens.MapActivity;
import mo.gov.dscc.task.GGFeatureSearchTask;
import mo.gov.dscc.util.KvoObserver;
import mo.gov.dscc.util.Log;
import mo.gov.dscc.util.ThreadUtil;
import mo.gov.dscc.util.UIUtil;

public abstract class SearchActivity extends GGListActivity {
	/**
	 * Set only through setCategory, which moves the featuresLoading observer from the old category
	 * to the new one; while it is non-null, updateButtons skips the store scan and reports
	 * NoUpdate.
	 */
	protected GGFeatureCategory category;

	/**
	 * Set by search() when a query is ready but isContentReadyToSearch() is false, so a subclass
	 * can run the search again once its content is loaded; every other path through search()
	 * clears it.
	 */
	protected boolean shouldSearchOnLoaded;
	protected String lastQuery;
	/**
	 * Rows for listing mode; searchItems below holds the rows for search mode. Both are replaced
	 * only inside main-thread runnables.
	 */
	protected List<GGListItem> listItems;
	protected List<GGListItem> searchItems;

	protected EditText searchField;
	protected Button searchCancelButton;
	protected ImageButton backButton;
	/**
	 * The search in flight; a new search cancels it first, so a late result from the old query is
	 * dropped by the isCancelled check.
	 */
	protected GGFeatureSearchTask searchTask;
	/** All results of the last search, and how many of them are listed. */
	protected List<? extends GGPin> searchResults;
	/**
	 * How many of searchResults have already become rows, which is also the index where the next
	 * page starts.
	 */
	protected int searchResultsShown;

	/**
	 * Static, so the saved lists and mode are shared by all search screens and outlive any one
	 * activity.
	 */
	protected static GGSearchStates searchStates = new GGSearchStates();

	protected boolean searchMode = false;

	/**
	 * View-type codes of the rows; getRowView maps each one to a layout, and ListRowTypeCount, one
	 * more than the largest code, is reported as the number of view types.
	 */
	public static final int ListRowCategory = 0;
	public static final int ListRowEmpty = 1;
	public static final int ListRowError = 2;
	public static final int ListRowFeature = 3;
	public static final int ListRowLoading = 4;
	public static final int ListRowShowMore = 5;
	public static final int ListRowTypeCount = 6;

	protected void saveSearchStates() {
		// Stores references to the current lists, so later changes to those lists also show in the
		// saved state.
		searchStates.save(category, listItems, searchItems, searchMode, getCleanSearchText());
	}

	public void back() {
		finish();
	}

	/**
	 * The field is emptied before showEmpty runs, so showEmpty sees no query and shows the "input
	 * keywords" prompt rather than "no info".
	 */
	public void cancelSearch() {
		// Set search text to empty and go back to listing mode.
		if (searchField != null) {
			searchField.setText("");
		}
		setLastQuery(null);
		showEmpty(true);
		setSearchMode(false);
		shouldSearchOnLoaded = false;
	}

	/**
	 * Example: "Bus-stop #12, A" becomes "Bus stop  12  A" after the first replace and "Bus stop
	 * 12 A" after collapsing and trimming.
	 */
	protected String cleanSearchText(String q) {
		// Replace characters that are not letters, marks, digits or underscores with spaces,
		// collapse whitespace and trim.
		return q == null ? null : q.replaceAll("[^\\p{L}\\p{M}\\p{N}_]", " ").replaceAll("\\s+", " ").trim();
	}

	/**
	 * An error takes precedence over any features; a null or empty list shows the empty message;
	 * search results reset paging and list their first page, while listing results are turned into
	 * rows all at once.
	 */
	protected void didReturnFeatureResults(List<? extends GGPin> features, Exception error, boolean isSearchResult) {
		if (shouldShowFeaturesOnMap(isSearchResult)) {
			showFeaturesOnMap(features);
		}

		if (error == null) {
			if (features == null || features.size() <= 0) {
				showEmpty(isSearchResult);
			} else if (isSearchResult) {
				// Search results are listed a page at a time.
				searchResults = features;
				searchResultsShown = 0;
				searchForMore();
			} else {
				List<GGListItem> items = toListItems(features);

				setItems(items, isSearchResult);
			}
		} else {
			showError(isSearchResult);
		}
	}

	/**
	 * Drops rows from the end until the last row is a feature row: [F, F, ShowMore] becomes [F,
	 * F], and [Loading] becomes an empty list.
	 */
	private static void removeTrailingNonFeatureItems(List<GGListItem> items) {
		if (items != null) {
			int n = items.size();
			while (n > 0) {
				GGListItem lastItem = items.get(n - 1);
				if (lastItem.getViewType() == ListRowFeature) {
					break;
				} else {
					items.remove(n - 1);
					n--;
				}
			}
		}
	}

	public void dismiss() {
		saveSearchStates();

		// CLEAR_TOP with SINGLE_TOP brings an existing MapActivity to the front and finishes the
		// activities above it, rather than stacking a new map.
		Intent intent = new Intent(this, MapActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	public String getCleanSearchText() {
		return (searchField == null) ? null : cleanSearchText(searchField.getText().toString());
	}

	public List<GGListItem> getListItems() {
		return listItems;
	}

	@Override
	public View getRowView(int position, View convertView, ViewGroup parent) {
		View rowView = null;
		// A position past the end of the list, or a null list, yields a null row view.
		if (items != null && position < items.size()) {
			GGListItem item = items.get(position);

			// Stays 0 for a view type not listed in the switch.
			int resId = 0;
			switch (item.getViewType()) {
			case ListRowCategory:
				resId = R.layout.row_category;
				break;
			case ListRowFeature:
				resId = R.layout.row_feature;
				break;
			case ListRowShowMore:
				resId = R.layout.row_show_more;
				break;
			case ListRowEmpty:
			case ListRowError:
				resId = R.layout.row_message;
				break;
			case ListRowLoading:
				resId = R.layout.row_loading;
				break;
			}

			rowView = getStandardRowView(position, resId, convertView);

			// The item's data is cast to GGFeatureCategory whenever the row view is a
			// CategoryCell, so any item shown with such a cell must carry a category.
			if (rowView instanceof CategoryCell) {
				CategoryCell cell = (CategoryCell) rowView;
				GGFeatureCategory cat = (GGFeatureCategory) item.getData();
				cell.setCategory(cat);
			}
		}
		return rowView;
	}

	@Override
	public int getRowViewTypeCount() {
		return ListRowTypeCount;
	}

	public List<GGListItem> getSearchItems() {
		return searchItems;
	}

	public String getSearchLayerId() {
		// Override to return search layerID.
		return null;
	}

	public boolean hasListingMode() {
		// Override to return NO to hide listing mode.
		return true;
	}

	/**
	 * With this default, search() only sets shouldSearchOnLoaded and never starts a task, unless a
	 * subclass overrides it.
	 */
	protected boolean isContentReadyToSearch() {
		// Override to return whether the search content is ready to search.
		return false;
	}

	protected abstract void loadList();

	protected GGListItem makeEmptyItem() {
		GGListItem item = new GGListItem(ListRowEmpty);
		item.setTitle(Strings.getGGString("common.noItemsFound"));
		return item;
	}

	protected GGListItem makeLoadingItem() {
		GGListItem item = new GGListItem(ListRowLoading);
		item.setTitle(Strings.getGGString("common.loading"));
		return item;
	}

	/**
	 * Returns null for null input; otherwise each pin becomes an enabled feature row titled with
	 * its callout title and carrying the pin as data. A GGFeature also gets its layer category's
	 * icon and its location id as detail text, a GGBusStop gets the bus category icon, and any
	 * other pin gets no icon.
	 */
	protected static ArrayList<GGListItem> toListItems(List<? extends GGPin> features) {
		ArrayList<GGListItem> items = null;
		if (features != null) {
			items = new ArrayList<GGListItem>();
			GGFeatureStore store = GGFeatureStore.defaultStore();
			for (GGPin pin : features) {
				GGListItem item = new GGListItem(ListRowFeature);
				item.setTitle(pin.getCalloutTitle());
				item.setEnabled(true);
				item.setData(pin);

				if (pin instanceof GGFeature) {
					GGFeature feature = (GGFeature) pin;
					GGFeatureCategory cat = store.getFeatureCategory(feature.getLayerId());
					item.setDrawable(cat.getIconDrawable());
					item.setDetailText(GGString.create(feature.getLocationId()));
				} else if (pin instanceof GGBusStop) {
					GGBusCategory cat = GGBusRouteStore.defaultStore().getBusCategory();
					item.setDrawableId(cat.getIconResourceId());
				}

				items.add(item);
			}
		}
		return items;
	}

	protected GGListItem makeShowMoreItem() {
		GGListItem item = new GGListItem(ListRowShowMore);
		item.setTitle(Strings.getGGString("common.loadMore"));
		item.setEnabled(true);
		return item;
	}

	/**
	 * Trailing rows such as the old "load more" row or the loading row are stripped first. When
	 * the current list is then empty, the page replaces it; otherwise the page is appended in
	 * place and the same list is set again so the display refreshes. Example: after showLoading,
	 * searchItems is [Loading], which becomes empty, so the first page replaces it.
	 */
	public void appendSearchItems(ArrayList<GGListItem> items, boolean hasMore) {
		removeTrailingNonFeatureItems(searchItems);

		if (hasMore) {
			if (items == null) {
				items = new ArrayList<GGListItem>();
			}
			GGListItem item = makeShowMoreItem();
			items.add(item);
		}
		if (searchItems == null || searchItems.size() == 0) {
			setSearchItems(items);
		} else {
			searchItems.addAll(items);
			setSearchItems(searchItems);
		}
	}

	@Override
	public void onBackPressed() {
		// In search mode, Back returns to the listing instead of closing the screen, unless the
		// screen has no listing mode.
		if (searchMode && hasListingMode()) {
			setSearchMode(false);
		} else {
			super.onBackPressed();
		}
	}

	protected void onCatFeaturesLoadingChanged(boolean oldValue, boolean newValue) {
		// Override to handle this notification.
	}

	protected void onCatsChanged() {
		// Override to handle this notification.
		updateHelper.updateButtons();
	}

	protected void onCatsFeaturesLoadingChanged(boolean oldValue, boolean newValue) {
		// Override to handle this notification.
		updateHelper.updateButtons();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		GGFeatureStore store = GGFeatureStore.defaultStore();
		// Weak observers on the shared store; onDestroy removes both, so the store stops notifying
		// this screen.
		store.kvo.addWeakObserver("featureCategories", updateHelper.kvoOnFeatureCategories, false);
		store.kvo.addWeakObserver("featuresLoading", updateHelper.kvoOnCatsFeaturesLoading, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		GGFeatureStore store = GGFeatureStore.defaultStore();
		store.kvo.removeObserver("featureCategories", updateHelper.kvoOnFeatureCategories);
		store.kvo.removeObserver("featuresLoading", updateHelper.kvoOnCatsFeaturesLoading);
		// Clearing the category removes its featuresLoading observer.
		setCategory(null);
	}

	/**
	 * A "load more" row lists the next page, a category row opens a nested search screen for that
	 * category, and a pin row opens the map on that pin.
	 */
	@Override
	public void onItemClick(View view, int position, GGListItem item) {
		if (item != null) {
			if (item.getViewType() == ListRowShowMore) {
				// The "load more" row lists the next page of the last search's results.
				searchForMore();
			} else {
				Object data = item.getData();
				if (data != null) {
					if (data instanceof GGFeatureCategory) {
						GGFeatureCategory cat = (GGFeatureCategory) item.getData();
						startCategorySearchActivity(cat);
					} else if (data instanceof GGPin) {
						GGPin pin = (GGPin) item.getData();
						showMap(pin, searchMode);
					}
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateHelper.updateButtons();
	}

	/**
	 * Returns false when there is no search layer or the cleaned query is empty; otherwise returns
	 * true, both when a task was started and when the search waits for content. A null search
	 * field also returns true without doing anything.
	 */
	public boolean search() {
		boolean result = true;
		if (searchField != null) {
			String layerId = getSearchLayerId();
			if (layerId == null || layerId.length() == 0) {
				shouldSearchOnLoaded = false;
				result = false;
			} else {
				String query = getCleanSearchText();
				if (query != null && query.isEmpty() == false) {
					// The loading row shown here stays until appendSearchItems strips it when the
					// first page arrives.
					showLoading(true);
					setLastQuery(query);

					if (isContentReadyToSearch() == false) {
						shouldSearchOnLoaded = true;
					} else {
						shouldSearchOnLoaded = false;

						if (searchTask != null) {
							searchTask.cancel();
						}

						// The task always reports its features with a null error, so the error
						// branch of didReturnFeatureResults is not reached from here.
						searchTask = new GGFeatureSearchTask() {
							@Override
							protected void onPostExecute() {
								// A cancelled task leaves searchTask alone, because the newer task
								// has already replaced it.
								if (!isCancelled()) {
									didReturnFeatureResults(getFeatures(), null, true);
									searchTask = null;
								}
							}
						};

						searchTask.setLayerId(layerId);
						searchTask.setKeyword(query);
						ThreadUtil.databaseExecutor.execute(searchTask);
					}
				} else {
					setLastQuery(query);
					showEmpty(true);
					shouldSearchOnLoaded = false;
					result = false;
				}
			}
		}
		return result;
	}

	/**
	 * The keyboard is dismissed before searching; the result of search() is returned to the editor
	 * action listener as the handled flag.
	 */
	public boolean searchFieldAction(TextView v) {
		if (searchField != null) {
			GeoGuide.dismissKeyboard(searchField.getWindowToken());
		}
		return search();
	}

	/**
	 * Appends the next Settings.getSearchPageSize() results of the last search, with a "load
	 * more" row while some are left.
	 */
	protected void searchForMore() {
		// A list restored from the saved search state has no results behind it, so it is searched
		// again.
		if (searchResults == null) {
			search();
			return;
		}
		// Example: if the page size were 20 and there were 45 results, the calls would list rows
		// 0–19 and 20–39 with a "load more" row each time, then rows 40–44 with none, since n then
		// equals the size.
		int n = Math.min(searchResults.size(), searchResultsShown + Settings.getSearchPageSize());
		// subList is only a view of the results; toListItems builds new rows from it.
		ArrayList<GGListItem> page = toListItems(searchResults.subList(searchResultsShown, n));
		searchResultsShown = n;
		appendSearchItems(page, n < searchResults.size());
	}

	protected void setCategory(GGFeatureCategory cat) {
		if (category != null) {
			category.kvo.removeObserver("featuresLoading", updateHelper.kvoOnCatFeaturesLoading);
		}
		category = cat;
		if (category != null) {
			category.kvo.addObserver("featuresLoading", updateHelper.kvoOnCatFeaturesLoading, false);
		}
	}

	public void setItems(List<GGListItem> items, boolean isSearchResults) {
		if (isSearchResults) {
			setSearchItems(items);
		} else {
			setListItems(items);
		}
	}

	public void setLastQuery(String q) {
		lastQuery = q;
	}

	/**
	 * The list is always stored but only shown outside search mode, so a listing that arrives
	 * during a search waits until setSearchMode(false).
	 */
	public void setListItems(final List<GGListItem> listItems) {
		ThreadUtil.runOrPostOnMainThread(new Runnable() {
			@Override
			public void run() {
				Log.i("DSCC", SearchActivity.class.getSimpleName() + " Setting "
				        + (listItems == null ? 0 : listItems.size()) + " list items");
				SearchActivity.this.listItems = listItems;
				if (!searchMode) {
					setItems(listItems);
				}
			}
		});
	}

	/**
	 * Stored always, shown only in search mode, mirroring setListItems.
	 */
	public void setSearchItems(final List<GGListItem> searchItems) {
		ThreadUtil.runOrPostOnMainThread(new Runnable() {
			@Override
			public void run() {
				Log.i("DSCC", SearchActivity.class.getSimpleName() + " Setting "
				        + (searchItems == null ? 0 : searchItems.size()) + " search items");
				SearchActivity.this.searchItems = searchItems;
				if (searchMode) {
					setItems(searchItems);
				}
			}
		});
	}

	public void setSearchMode(boolean searchModeOn) {
		if (searchField != null && !searchModeOn) {
			GeoGuide.dismissKeyboard(searchField.getWindowToken());
		}
		// A screen without a listing mode is forced into search mode whatever is asked.
		if (!hasListingMode()) {
			searchModeOn = true;
		}
		searchMode = searchModeOn;
		if (searchModeOn) {
			// An empty search list with an empty field gets the "input keywords" prompt before the
			// list is switched below.
			if ((searchItems == null || searchItems.size() == 0) && searchField.getText().toString().isEmpty()) {
				showEmpty(true);
			}
		}

		if (searchCancelButton != null) {
			// The cancel button shows only in search mode and only when there is a listing mode to
			// return to.
			searchCancelButton.setVisibility(searchModeOn && hasListingMode() ? View.VISIBLE : View.GONE);
		}
		setItems(searchMode ? searchItems : listItems);

		// Leaving search mode clears the query and the field after the listing is shown.
		if (!searchModeOn) {
			setLastQuery(null);
			if (searchField != null) {
				searchField.setText("");
			}
		}
	}

	public void setTitle(String title) {
		super.setTitle(title);
		// Also copies the title into a view with android.R.id.title, if the layout has one.
		TextView titleLabel = (TextView) findViewById(android.R.id.title);
		if (titleLabel != null) {
			titleLabel.setText(getTitle());
		}
	}

	public boolean shouldShowFeaturesOnMap(boolean isSearchResult) {
		// Override to return NO if map need not display map pins.
		return false;
	}

	/**
	 * Puts a single message row of type ListRowError into the list for the chosen mode: the "input
	 * keywords" prompt for a search with no query, otherwise the "no info" message.
	 */
	public void showEmpty(boolean isSearchResults) {
		ArrayList<GGListItem> items = new ArrayList<GGListItem>();
		GGListItem item = new GGListItem(ListRowError);
		if (isSearchResults) {
			String query = getCleanSearchText();
			if (query == null || query.isEmpty()) {
				item.setTitle(Strings.getGGString("msg.inputKeywords"));
			} else {
				item.setTitle(Strings.getGGString("msg.noInfo"));
			}
		} else {
			item.setTitle(Strings.getGGString("msg.noInfo"));
		}

		items.add(item);
		setItems(items, isSearchResults);
	}

	public void showError(boolean isSearchResults) {
		ArrayList<GGListItem> items = new ArrayList<GGListItem>();
		GGListItem item = new GGListItem(ListRowError);
		item.setTitle(Strings.getGGString("msg.downloadError"));
		items.add(item);
		setItems(items, isSearchResults);
	}

	public void showFeaturesOnMap(List<? extends GGPin> features) {
		// The map is asked to zoom so that all the given features fit.
		GeoGuide.getInstance().setShowingFeatures(features);
		MapActivity.setShouldZoomFitFeatures(true);
	}

	public void showLoading(boolean isSearchResults) {
		ArrayList<GGListItem> items = new ArrayList<GGListItem>();
		GGListItem item = makeLoadingItem();
		items.add(item);
		setItems(items, isSearchResults);
	}

	/**
	 * Saves the search state, then opens the map. When the screen does not put all its features on
	 * the map, only the chosen pin is set as the showing features; the pin is marked and the
	 * "showFeature" extra is set so the map shows it.
	 */
	public void showMap(GGPin pin, boolean isSearchResult) {
		saveSearchStates();

		Intent intent = new Intent(this, MapActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if (pin != null) {
			if (shouldShowFeaturesOnMap(isSearchResult) == false) {
				List<GGPin> singleFeature = new ArrayList<GGPin>();
				singleFeature.add(pin);
				GeoGuide.getInstance().setShowingFeatures(singleFeature);
			}
			MapActivity.setShouldShowFeature(pin);
			intent.putExtra("showFeature", true);
		}
		startActivity(intent);
	}

	/**
	 * POI categories open SearchPoiActivity and all others open SearchNonPoiActivity; either
	 * receives the category's layer id as the "cat" extra.
	 */
	public void startCategorySearchActivity(GGFeatureCategory cat) {
		if (cat != null) {
			if (cat.isPOI()) {
				Intent intent = new Intent(this, SearchPoiActivity.class);
				intent.putExtra("cat", cat.getLayerId());
				startActivity(intent);
			} else {
				Intent intent = new Intent(this, SearchNonPoiActivity.class);
				intent.putExtra("cat", cat.getLayerId());
				startActivity(intent);
			}
		}
	}

	@Override
	public void viewDidLoad() {
		super.viewDidLoad();
		searchField = (EditText) findViewById(R.id.searchField);
		if (searchField != null) {
			// Editor actions (such as pressing search on the keyboard) run the search.
			searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					return searchFieldAction(v);
				}
			});

			// Focusing or clicking the field enters search mode, so the search list is shown as
			// soon as the user starts typing.
			searchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						if (!searchMode) {
							setSearchMode(true);
						}
					}
				}
			});

			searchField.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!searchMode) {
						setSearchMode(true);
					}
				}
			});
		}

		searchCancelButton = (Button) findViewById(R.id.searchCancelButton);
		if (searchCancelButton != null) {
			searchCancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					cancelSearch();
				}
			});

			// The cancel button starts out matching the current mode.
			searchCancelButton.setVisibility(searchMode ? View.VISIBLE : View.GONE);
		}

		UIUtil.setOnClickListener(this, R.id.backButton, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				back();
			}
		});

		UIUtil.setOnClickListener(this, R.id.dismissButton, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});

		UIUtil.setOnClickListener(this, R.id.updateButton, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				updateHelper.updateFeatures();
			}
		});
	}

	/**
	 * Holds the state saved by saveSearchStates; clear() returns every field to null or false.
	 */
	static class GGSearchStates {
		public GGFeatureCategory category;
		public List<GGListItem> listItems;
		public String query;
		public List<GGListItem> searchItems;
		public boolean searchMode;

		public void clear() {
			category = null;
			listItems = null;
			query = null;
			searchItems = null;
			searchMode = false;
		}

		public void save(GGFeatureCategory category, List<GGListItem> listItems, List<GGListItem> searchItems,
		        boolean searchMode, String query) {
			this.category = category;
			this.listItems = listItems;
			this.searchItems = searchItems;
			this.searchMode = searchMode;
			this.query = query;
		}
	}

	public enum UpdateStatus {
		HasUpdates, NoUpdate, Updating
	};

	UpdateHelper updateHelper = new UpdateHelper();

	/**
	 * Connects KVO notifications to the overridable on...Changed hooks and drives the update
	 * button and its indicator.
	 */
	class UpdateHelper {
		public KvoObserver kvoOnCatFeaturesLoading = new KvoObserver() {

			@Override
			public void onChange(Object object, String key, Object oldValue, Object newValue, boolean isPrior) {
				// featuresLoading values are cast to Boolean and unboxed, so the category must
				// report them as Booleans.
				onCatFeaturesLoadingChanged((Boolean) oldValue, (Boolean) newValue);
			}
		};

		public KvoObserver kvoOnCatsFeaturesLoading = new KvoObserver() {

			@Override
			public void onChange(Object object, String key, Object oldValue, Object newValue, boolean isPrior) {
				onCatsFeaturesLoadingChanged((Boolean) oldValue, (Boolean) newValue);
			}
		};

		public KvoObserver kvoOnFeatureCategories = new KvoObserver() {

			@Override
			public void onChange(Object object, String key, Object oldValue, Object newValue, boolean isPrior) {
				onCatsChanged();
			}
		};

		/**
		 * Updating hides the button and shows the indicator, HasUpdates shows the button and hides
		 * the indicator, and NoUpdate hides both.
		 */
		protected void setUpdateStatus(final UpdateStatus status) {
			// Update on main thread
			ThreadUtil.runOrPostOnMainThread(new Runnable() {
				@Override
				public void run() {
					if (status == UpdateStatus.Updating) {
						UIUtil.setVisibility(SearchActivity.this, R.id.updateButton, View.INVISIBLE);
						UIUtil.setVisibility(SearchActivity.this, R.id.updateIndicatorView, View.VISIBLE);
					} else if (status == UpdateStatus.HasUpdates) {
						UIUtil.setVisibility(SearchActivity.this, R.id.updateButton, View.VISIBLE);
						UIUtil.setVisibility(SearchActivity.this, R.id.updateIndicatorView, View.INVISIBLE);
					} else {
						UIUtil.setVisibility(SearchActivity.this, R.id.updateButton, View.INVISIBLE);
						UIUtil.setVisibility(SearchActivity.this, R.id.updateIndicatorView, View.INVISIBLE);
					}
				}
			});
		}

		/**
		 * Updating takes precedence over HasUpdates: with one category loading and another not
		 * latest, the status is Updating. With no category set, the scan covers every store
		 * category.
		 */
		public void updateButtons() {
			boolean hasUpdates = false;
			boolean isUpdating = false;
			if (category == null) {
				GGFeatureStore store = GGFeatureStore.defaultStore();
				final List<GGFeatureCategory> cats = store.getFeatureCategories();
				if (cats != null) {
					for (GGFeatureCategory cat : cats) {
						if (!cat.isLatest()) {
							hasUpdates = true;
						}
						if (cat.isFeaturesLoading()) {
							isUpdating = true;
						}
					}
				}
			}
			setUpdateStatus(isUpdating ? UpdateStatus.Updating : (hasUpdates ? UpdateStatus.HasUpdates
			        : UpdateStatus.NoUpdate));
		}

		/**
		 * Starts loadFeatures on the download executor for each category that is not latest and
		 * shows Updating if any started; the featuresLoading notifications that follow call
		 * updateButtons again, which corrects the status.
		 */
		protected void updateFeatures() {
			boolean updating = false;
			GGFeatureStore store = GGFeatureStore.defaultStore();
			List<GGFeatureCategory> cats = store.getFeatureCategories();
			if (cats != null) {
				for (GGFeatureCategory cat : cats) {
					if (!cat.isLatest()) {
						cat.loadFeatures(ThreadUtil.downloadExecutor.getExecutor());
						updating = true;
					}
				}
			}
			setUpdateStatus(updating ? UpdateStatus.Updating : UpdateStatus.NoUpdate);
		}
	}

}
