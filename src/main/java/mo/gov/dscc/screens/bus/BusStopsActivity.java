/*
 * Lists the bus stops of one sub-district, found by the id in the intent, or the stops around the
 * current GPS location. The extras written by startActivity choose the mode: nearBy selects
 * location mode, subDistrict gives the id, and requestCode makes a stop tap return its sid instead
 * of opening the map. In nearby mode the activity listens for location updates, asks the route
 * store for the stops inside a buffer around the map activity's GPS position, and rebuilds the
 * list with makeItems. getStops gives the same stops to the map for both modes.
 */
package mo.gov.dscc.screens.bus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.esri.android.map.GGMapView;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;

import java.util.ArrayList;
import java.util.List;

import mo.gov.dscc.GGListActivity;
import mo.gov.dscc.GeoGuide;
import mo.gov.dscc.R;
import mo.gov.dscc.Settings;
import mo.gov.dscc.Strings;
import mo.gov.dscc.model.GGListItem;
import mo.gov.dscc.model.GGString;
import mo.gov.dscc.model.bus.GGBusDistricts;
import mo.gov.dscc.model.bus.GGBusRouteStore;
import mo.gov.dscc.model.bus.GGBusStop;
import mo.gov.dscc.model.bus.GGBusSubDistrict;
import mo.gov.dscc.screens.MapActivity;
import mo.gov.dscc.util.GGUtil;
import mo.gov.dscc.util.NotificationCenter;
import mo.gov.dscc.util.UIUtil;

/**
 * Displays list of stops for a sub-district or for nearby stops.
 * 
 * @see BusStopDistrictsFragment
 */
public class BusStopsActivity extends GGListActivity implements
		NotificationCenter.NotificationObserver {

	/**
	 * View type ids; getRowViewTypeCount reports ITEM_TYPE_COUNT, so each id must stay below it.
	 */
	private static final int ITEM_LOADING = 0;
	private static final int ITEM_NOT_FOUND = 1;
	private static final int ITEM_STOP = 2;
	private static final int ITEM_SUB_DIST = 3;
	private static final int ITEM_TYPE_COUNT = 4;

	public static void startActivity(Activity ctx, GGBusSubDistrict sd,
			Integer requestCode, boolean animated) {

		Intent intent = new Intent(ctx, BusStopsActivity.class);

		// The nearby pseudo sub-district is recognised by its type. A null sd is neither nearby
		// nor given an id, so onCreate later looks up id 0.
		boolean nearby = sd instanceof GGBusSubDistrict.GGNearby;

		if ((sd != null) && !nearby) {
			intent.putExtra("subDistrict", sd.getSubDistrictId());
		}

		intent.putExtra("nearBy", nearby);

		if (!animated) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		}

		if (requestCode == null) {
			ctx.startActivity(intent);

		} else {
			// The request code is also stored as an extra because onItemClick checks for it to
			// decide whether to return a result. For example, a code of 5 is both the extra and
			// the code passed to startActivityForResult.
			intent.putExtra("requestCode", (int) requestCode);
			ctx.startActivityForResult(intent, requestCode);
		}
	}

	/** If current view shows GPS-based nearby stops, the last known location. */
	Location lastLocation;

	/** 
	 * Nearby stops around the current location; null while they are
	 * still loading.
	 */
	List<GGBusStop> stops;
	
	/** If current view shows a sub-district, its data. */
	GGBusSubDistrict subDistrict;

	@Override
	public View getRowView(int position, View convertView, ViewGroup parent) {
		GGListItem item = getItem(position);

		View view = null;

		switch (item.getViewType()) {

		case ITEM_LOADING: {
			if (convertView != null) {
				view = convertView;

			} else {
				view = UIUtil.inflate(this, R.layout.row_loading, parent,
						false);
			}
		}
			break;

		case ITEM_STOP: {
			GGBusStop stop = (GGBusStop) item.getData();

			if (convertView != null) {
				view = convertView;

			} else {
				view = UIUtil.inflate(this, R.layout.row_title_and_icon,
						parent, false);
			}

			GGString name = stop.getCalloutTitle(false);
			UIUtil.setText(view, android.R.id.title, name);
		}
			break;

		case ITEM_NOT_FOUND: {
			if (convertView != null) {
				view = convertView;

			} else {
				view = UIUtil.inflate(this, R.layout.row_message, parent,
						false);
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
				view = UIUtil.inflate(this, R.layout.feature_info_row_header,
						parent, false);
			}

			GGString name = sd.getDescription(null);
			UIUtil.setText(view, android.R.id.title, name);
		}
			break;
		}

		return view;
	}

	@Override
	public int getRowViewTypeCount() {
		return ITEM_TYPE_COUNT;
	}

	/**
	 * Returns the nearby stops, which are still null while loading; in sub-district mode it
	 * returns the sub-district's stops; otherwise it returns null.
	 */
	List<GGBusStop> getStops() {
		List<GGBusStop> stops = null;

		if (showsNearBy()) {
			stops = this.stops;

		} else if (subDistrict != null) {
			stops = subDistrict.getStops();
		}

		return stops;
	}

	/**
	 * In nearby mode a null list shows a loading row, an empty list shows a not-found row, and
	 * otherwise each stop gets a row. In sub-district mode a header comes first, so a sub-district
	 * without stops shows only its header.
	 */
	private void makeItems() {
		List<GGListItem> items = new ArrayList<GGListItem>();

		if (showsNearBy()) {
			if (stops == null) {
				items.add(new GGListItem(ITEM_LOADING));

			} else if (stops.size() == 0) {
				items.add(new GGListItem(ITEM_NOT_FOUND));

			} else {
				for (GGBusStop stop : stops) {
					items.add(new GGListItem(ITEM_STOP, stop, true));
				}
			}

		} else if (subDistrict != null) {
			items.add(new GGListItem(ITEM_SUB_DIST, subDistrict, false));

			List<GGBusStop> stops = subDistrict.getStops();

			if (stops != null) {
				for (GGBusStop stop : stops) {
					items.add(new GGListItem(ITEM_STOP, stop, true));
				}
			}
		}

		setItems(items);
	}

	@Override
	public boolean observeNotification(String notificationName, Object source,
			Object info) {

		boolean handled = false;

		// Location updates only arrive here in nearby mode, because onCreate subscribes only in
		// that mode.
		if ("GGLocationDidUpdateNotification".equals(notificationName)) {

			Location location = (Location) info;

			// The first fix always refreshes. Later fixes refresh only after moving more than 10
			// metres from the previous update, for example 12 m. lastLocation is replaced on every
			// update, so each step is measured from the last fix rather than from the last
			// refresh.
			if (lastLocation != null) {
				float dist = location.distanceTo(lastLocation);

				if (dist > 10.0) {
					refreshNearby();
				}

			} else {
				refreshNearby();
			}

			lastLocation = location;

			handled = true;
		}

		return handled;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Clears the shared selection just as the dismiss button does.
		BusStates.current.setSelectedSubDistrict(null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.bus_stops);

		UIUtil.setOnClickListener(this, R.id.dismissButton,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						BusStates.current.setSelectedSubDistrict(null);
						finish();
					}
				});

		UIUtil.setOnClickListener(this, R.id.showMapButton,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showOnMap();
					}
				});

		boolean showsNearBy = showsNearBy();

		// The subscription and its removal in onDestroy use the same test, and both read the
		// intent, so they always agree.
		if (showsNearBy) {
			NotificationCenter.getDefaultNotificationCenter().addObserver(
					"GGLocationDidUpdateNotification", this);
		}

		if (!showsNearBy) {
			// Defaults to 0 when the extra is absent. If the districts are not loaded yet,
			// subDistrict stays null and the list is empty.
			int subDistId = getIntent().getIntExtra("subDistrict", 0);

			GGBusDistricts districts = GGBusRouteStore.defaultStore()
					.getBusDistricts();

			if (districts != null) {
				subDistrict = districts.getSubDistrict(subDistId);
			}
		}

		viewDidLoad();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (showsNearBy()) {
			NotificationCenter.getDefaultNotificationCenter()
					.removeObserver(
							"GGLocationDidUpdateNotification", this);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		GGListItem item = getItem(position);

		// Only stop rows respond to taps.
		switch (item.getViewType()) {

		case ITEM_STOP: {
			GGBusStop stop = (GGBusStop) item.getData();

			if (getIntent().hasExtra("requestCode")) {
				Intent data = new Intent();
				data.putExtra("sid", stop.getSid());
				setResult(Activity.RESULT_OK, data);
				finish();

			} else {
				// The whole list is passed with the tapped stop as the selected one.
				BusRouteTabActivity.showStopsOnMap(getStops(), stop, this);
			}
		}
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// If we are showing nearby stops, make sure GPS is running.
		if (showsNearBy()) {
			showNearBy();
		}
	}

	/**
	 * Needs a live MapActivity, its map view and a GPS location that converts to a map point. If
	 * any of these is missing, stops keeps its earlier value, possibly null, and only the list is
	 * redrawn. The buffer uses the map view's spatial reference and the search radius from
	 * Settings.
	 */
	private void refreshNearby() {
		MapActivity mapAct = GeoGuide.mapActivityRef.get();

		if (mapAct != null) {
			GGMapView mapView = mapAct.getMapView();

			if (mapView != null) {

				Point ctr = GGUtil.toMapPoint(mapAct.gps.getLocation());

				if (ctr != null) {
					Polygon buffer = GGUtil.buffer(ctr,
							mapView.getSpatialReference(),
							Settings.getSearchRadius());

					stops = GGBusRouteStore.defaultStore().getBusStops(buffer,
							GeoGuide.getSpatialReference());
				}
			}
		}

		makeItems();
	}

	private void showNearBy() {
		final MapActivity mapAct = GeoGuide.mapActivityRef.get();

		if (mapAct != null) {
			// Accepting the prompt starts GPS, and the location updates it produces then trigger
			// refreshNearby through observeNotification. Cancelling leaves the loading row in
			// place.
			if (!mapAct.gps.isStarted()) {
				String title = Strings.getString("common.appName");
				String msg = Strings.getString("bus.enableGps");
				String ok = Strings.getString("common.ok");
				String cancel = Strings.getString("common.cancel");

				UIUtil.prompt(this, title, msg, ok, cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								mapAct.gps.start();
							}
						}, null);

			} else {
				refreshNearby();
			}
		}
	}

	public void showOnMap() {
		// A null selected stop shows every listed stop without picking one.
		BusRouteTabActivity.showStopsOnMap(getStops(), null, this);
	}

	private boolean showsNearBy() {
		return getIntent().getBooleanExtra("nearBy", false);
	}

	@Override
	public void viewDidLoad() {
		super.viewDidLoad();

		GGListActivity.applyStandardProperties(UIUtil.findViewById(this,
				android.R.id.list, ListView.class));

		// Builds the list once the views are set up, using the mode and sub-district that onCreate
		// resolved.
		makeItems();
	}
}
