/*
 * Shows bus districts with their sub-districts, and switches to bus stops that match a query while
 * the search bar is in search mode. makeItems builds a flat list of typed items, either from the
 * route store's districts or from searchResults, and the adapter draws each item by its view type.
 * search filters the stops of every sub-district, stores each sub-district's matches on it and
 * keeps only the sub-districts that have matches. The search bar callbacks and the busDistricts
 * observer all end in makeItems. Tapping a sub-district or the nearby row opens BusStopsActivity,
 * and tapping a stop either returns its sid as a result or shows it on the map.
 */
package mo.gov.dscc.screens.bus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import mo.gov.dscc.GGListActivity;
import mo.gov.dscc.R;
import mo.gov.dscc.Strings;
import mo.gov.dscc.model.GGListAdapter;
import mo.gov.dscc.model.GGListItem;
import mo.gov.dscc.model.GGString;
import mo.gov.dscc.model.bus.GGBusDistrict;
import mo.gov.dscc.model.bus.GGBusDistricts;
import mo.gov.dscc.model.bus.GGBusRouteStore;
import mo.gov.dscc.model.bus.GGBusStop;
import mo.gov.dscc.model.bus.GGBusSubDistrict;
import mo.gov.dscc.screens.MapActivity;
import mo.gov.dscc.util.KvoObserver;
import mo.gov.dscc.util.ThreadUtil;
import mo.gov.dscc.util.UIUtil;
import mo.gov.dscc.view.SearchBar;

/**
 * Lists bus districts and their sub-districts, and searches bus stops.
 * 
 * @see BusStopsActivity
 */
public class BusStopDistrictsFragment extends ListFragment implements SearchBar.Delegate {

	/**
	 * View type ids shared by makeItems, the adapter and onListItemClick; they run from 0 to
	 * ITEM_TYPE_COUNT - 1, which getViewTypeCount reports, so a new type needs both a new id and a
	 * larger count.
	 */
	private static final int ITEM_DIST = 0;
	private static final int ITEM_ENTER_SEARCH_TERM = 1;
	private static final int ITEM_NEARBY = 2;
	private static final int ITEM_NO_SEARCH_RESULTS = 3;
	private static final int ITEM_SUB_DIST = 4;
	private static final int ITEM_SUB_DIST_HEADER = 5;
	private static final int ITEM_STOP = 6;
	private static final int ITEM_TYPE_COUNT = 7;

	public void dismiss() {
		FragmentActivity act = getActivity();
		if (act != null) {
			act.finish();
		}
	}

	/**
	 * SINGLE_TOP with CLEAR_TOP brings an existing MapActivity in the task to the front and drops
	 * the activities above it, and finishing the host removes this screen as well.
	 */
	public void showOnMap() {
		FragmentActivity act = getActivity();
		if (act != null) {
			Intent intent = new Intent(act, MapActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			act.startActivity(intent);
			act.finish();
		}
	}

	/**
	 * Returns null when the fragment has no "requestCode" argument, and showSubDistrict then opens
	 * BusStopsActivity with a plain start instead of for a result.
	 */
	private Integer getRequestCode() {

		Bundle args = getArguments();

		Integer requestCode = null;

		if ((args != null) && args.containsKey("requestCode")) {
			requestCode = args.getInt("requestCode");

		}

		return requestCode;
	}

	/** List of sub-districts matching current search string. */
	List<GGBusSubDistrict> searchResults;

	/** Search bar at top of screen. */
	SearchBar searchBar;

	/** Whether search bar is currently in search mode. */
	public boolean isSearchMode() {
		return ((searchBar != null) && searchBar.isSearchMode());
	}

	/**
	 * Missing arguments count as false; the flag only picks the layout in onCreateView.
	 */
	protected boolean isStandAlone() {
		Bundle args = getArguments();
		return (args != null) && args.getBoolean("standAlone");
	}

	/** Observes changes to the bus districts of the route store. */
	KvoObserver kvoOnBusDistricts = new KvoObserver() {

		@Override
		public void onChange(Object object, String key, Object oldValue,
				Object newValue, boolean isPrior) {

			// The change may arrive on another thread, so the rebuild is moved to the main thread
			// before it touches the adapter.
			ThreadUtil.runOrPostOnMainThread(new Runnable() {

				@Override
				public void run() {
					// In search mode the query is run again so that the matches come from the new
					// district data rather than from sub-districts that were replaced.
					if (isSearchMode()) {
						search(searchBar.getQuery());
					} else {
						makeItems();
					}
				}
			});
		}
	};

	/**
	 * Each case reuses convertView without checking its layout, so a given view type must always
	 * inflate the same layout.
	 */
	GGListAdapter listAdapter = new GGListAdapter() {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			GGListItem item = getListItem(position);

			View view = null;

			switch (item.getViewType()) {

			case ITEM_DIST: {
				GGBusDistrict dist = (GGBusDistrict) item.getData();

				if (convertView != null) {
					view = convertView;

				} else {
					view = UIUtil
							.inflate(getActivity(),
									R.layout.feature_info_row_header, parent,
									false);
				}

				UIUtil.setText(view, android.R.id.title, dist.getName());
			}
				break;

			case ITEM_STOP: {
				GGBusStop stop = (GGBusStop) item.getData();

				if (convertView != null) {
					view = convertView;

				} else {
					view = UIUtil.inflate(getActivity(),
							R.layout.row_title_and_icon, parent, false);
				}

				GGString name = stop.getCalloutTitle(false);
				UIUtil.setText(view, android.R.id.title, name);
			}
				break;

			case ITEM_ENTER_SEARCH_TERM: {
				if (convertView != null) {
					view = convertView;

				} else {
					view = UIUtil.inflate(getActivity(), R.layout.row_message,
							parent, false);
				}

				UIUtil.setText(view, android.R.id.title,
						Strings.getString("bus.findStops"));
			}
				break;

			case ITEM_NEARBY: {
				if (convertView != null) {
					view = convertView;

				} else {
					view = UIUtil.inflate(getActivity(),
							R.layout.row_title_and_icon, parent, false);
				}

				UIUtil.setVisibility(view, R.id.iconView, View.GONE);
				UIUtil.setText(view, android.R.id.title,
						Strings.getString("bus.nearbyBusStops"));
			}
				break;

			case ITEM_NO_SEARCH_RESULTS: {
				if (convertView != null) {
					view = convertView;

				} else {
					view = UIUtil.inflate(getActivity(), R.layout.row_message,
							parent, false);
				}

				UIUtil.setText(view, android.R.id.title,
						Strings.getString("bus.noStopsFound"));
			}
				break;

			case ITEM_SUB_DIST: {
				GGBusSubDistrict sd = (GGBusSubDistrict) item.getData();

				if (convertView != null) {
					view = convertView;

				} else {
					view = UIUtil.inflate(getActivity(),
							R.layout.row_title_and_icon, parent, false);
				}

				UIUtil.setVisibility(view, R.id.iconView, View.GONE);
				UIUtil.setText(view, android.R.id.title, sd.getName());
			}
				break;

			case ITEM_SUB_DIST_HEADER: {
				GGBusSubDistrict sd = (GGBusSubDistrict) item.getData();

				if (convertView != null) {
					view = convertView;

				} else {
					view = UIUtil.inflate(getActivity(),
							R.layout.feature_info_row_header, parent, false);
				}

				// Sub-district headers show the description, while plain sub-district rows in
				// browse mode show getName.
				GGString name = sd.getDescription(null);
				UIUtil.setText(view, android.R.id.title, name);
			}
				break;
			}

			return view;
		}

		@Override
		public int getViewTypeCount() {
			return ITEM_TYPE_COUNT;
		}

		@Override
		public void setEditing(View row, boolean isEditing) {
		}
	};

	/**
	 * In search mode a null searchResults gives the prompt row, an empty list gives the no-results
	 * row, and otherwise each matching sub-district gives a header followed by its matched stops.
	 * In browse mode the nearby row comes first, then each district header followed by its
	 * sub-districts.
	 */
	private void makeItems() {
		List<GGListItem> items = new ArrayList<GGListItem>();

		if (isSearchMode()) {
			if (searchResults == null) {
				items.add(new GGListItem(ITEM_ENTER_SEARCH_TERM));

			} else if (searchResults.size() == 0) {
				items.add(new GGListItem(ITEM_NO_SEARCH_RESULTS));

			} else {
				for (GGBusSubDistrict subDistrict : searchResults) {
					items.add(new GGListItem(ITEM_SUB_DIST_HEADER, subDistrict,
							false));

					List<GGBusStop> stops = subDistrict.getSearchResults();

					if (stops != null) {
						for (GGBusStop stop : stops) {
							items.add(new GGListItem(ITEM_STOP, stop, true));
						}
					}
				}
			}

		} else {
			GGBusDistricts districts = GGBusRouteStore.defaultStore()
					.getBusDistricts();

			// Until the route store has loaded its districts the list stays empty, not even the
			// nearby row is added, and the busDistricts observer rebuilds it once they arrive.
			if (districts != null) {
				items.add(new GGListItem(ITEM_NEARBY, true));

				List<GGBusDistrict> dists = districts.getDistricts();

				if (dists != null) {
					for (GGBusDistrict dist : dists) {
						items.add(new GGListItem(ITEM_DIST, dist, false));

						List<GGBusSubDistrict> subDists = dist
								.getSubDistricts();

						if (subDists != null) {
							for (GGBusSubDistrict sd : subDists) {
								items.add(new GGListItem(ITEM_SUB_DIST, sd,
										true));
							}
						}
					}
				}
			}
		}

		listAdapter.setItems(items);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setListAdapter(listAdapter);

		// The observer is registered weakly, and it is held in a field so that it stays alive as
		// long as the fragment does. The load request comes after registration so that the
		// resulting change is observed.
		GGBusRouteStore.defaultStore().kvo.addWeakObserver("busDistricts",
				kvoOnBusDistricts, false);
		GGBusRouteStore.defaultStore().updateBusRouteDataIfNotAvailable();

		// Builds the first list from whatever data is already loaded.
		makeItems();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v;

		if (isStandAlone()) {
			v = inflater.inflate(R.layout.bus_districts_activity, container,
					false);

		} else {
			v = inflater.inflate(R.layout.bus_districts_fragment, container,
					false);
		}

		// A layout without a search bar leaves searchBar null, and isSearchMode then keeps the
		// fragment in browse mode.
		searchBar = UIUtil.findViewById(v, R.id.searchBar, SearchBar.class);
		if (searchBar != null) {
			searchBar.delegate.setWeak(this);
		}

		ListView listView = UIUtil.findViewById(v, android.R.id.list,
				ListView.class);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Dismiss keyboard if user scrolls.
				if ((scrollState == SCROLL_STATE_TOUCH_SCROLL)
						&& (searchBar != null)) {

					searchBar.dismissKeyboard();
				}
			}
		});

		UIUtil.setOnClickListener(v, R.id.dismissButton,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dismiss();
					}
				});

		UIUtil.setOnClickListener(v, R.id.showMapButton,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showOnMap();
					}
				});

		GGListActivity.applyStandardProperties(UIUtil.findViewById(v,
				android.R.id.list, ListView.class));

		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Paired with the registration in onCreate, so the observer no longer reaches this
		// fragment once it is destroyed.
		GGBusRouteStore.defaultStore().kvo.removeObserver("busDistricts",
				kvoOnBusDistricts);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		GGListItem item = listAdapter.getListItem(position);

		if (item != null) {
			switch (item.getViewType()) {

			case ITEM_NEARBY:
				showNearBy();
				break;

			case ITEM_STOP: {
				GGBusStop stop = ((GGBusStop) item.getData());

				// When started for a result, return the selected stop.
				Bundle args = getArguments();

				// When started with a "requestCode" argument, the stop's sid goes back to the
				// caller as RESULT_OK and the host finishes. Otherwise the stop is shown on the
				// map as a one-item list.
				if ((args != null) && (args.containsKey("requestCode"))) {
					Intent data = new Intent();
					data.putExtra("sid", stop.getSid());
					getActivity().setResult(Activity.RESULT_OK, data);
					getActivity().finish();

				} else {
					ArrayList<GGBusStop> stops = new ArrayList<GGBusStop>();
					stops.add(stop);

					BusRouteTabActivity.showStopsOnMap(stops, stop,
							getActivity());
				}
			}
				break;

			// Last case, so no break is needed; header and message rows do nothing when tapped.
			case ITEM_SUB_DIST: {
				GGBusSubDistrict sd = ((GGBusSubDistrict) item.getData());
				showSubDistrict(sd);
			}
			}
		}
	}

	@Override
	public void onSearch(SearchBar searchBar, String query) {
		search(query);
		// A submitted search runs the same search as a live edit and then hides the keyboard.
		searchBar.dismissKeyboard();
	}

	@Override
	public void onSearchCancel(SearchBar searchBar) {
	}

	@Override
	public void onSearchModeChange(SearchBar searchBar, boolean wasOn,
			boolean isOn) {
		// searchResults is not cleared here, so entering search mode shows whatever the last
		// search left, or the prompt row if there was none.
		makeItems();
	}

	@Override
	public void onSearchQueryChanged(SearchBar searchBar) {
		search(searchBar.getQuery());
	}

	/**
	 * An empty or null query sets searchResults to null, which makes the prompt row appear.
	 * Otherwise every sub-district's stops are filtered, and the matches are stored on the
	 * sub-district even when the list is empty, which overwrites matches from an earlier query.
	 * For example, if the query matches 2 stops in sub-district A and none in B, searchResults is
	 * [A] and the list shows A's header and 2 stop rows. If no districts are loaded, searchResults
	 * stays empty and the no-results row appears.
	 */
	protected void search(String query) {
		if (TextUtils.isEmpty(query)) {
			searchResults = null;

		} else {
			searchResults = new ArrayList<GGBusSubDistrict>();

			GGBusDistricts districts = GGBusRouteStore.defaultStore()
					.getBusDistricts();

			List<GGBusDistrict> list = (districts != null) ? districts
					.getDistricts() : null;

			if (list != null) {
				for (GGBusDistrict dist : list) {
					List<GGBusSubDistrict> subDists = dist.getSubDistricts();

					if (subDists != null) {
						for (GGBusSubDistrict subDist : subDists) {
							List<GGBusStop> stops = GGBusStop.filter.apply(
									subDist.getStops(), query);

							subDist.setSearchResults(stops);

							if ((stops != null) && (stops.size() > 0)) {
								searchResults.add(subDist);
							}
						}
					}
				}
			}
		}

		makeItems();
	}

	private void showNearBy() {
		showSubDistrict(GGBusSubDistrict.nearby);
	}

	private void showSubDistrict(GGBusSubDistrict sd) {
		// The selection is recorded before BusStopsActivity starts. Passing the request code lets
		// that screen return a chosen stop's sid through its own result.
		BusStates.current.setSelectedSubDistrict(sd);
		BusStopsActivity.startActivity(getActivity(), sd, getRequestCode(),
				true);
	}
}
