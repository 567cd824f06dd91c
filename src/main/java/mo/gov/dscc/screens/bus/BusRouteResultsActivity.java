/*
 * Shows the point-to-point bus route search results as a list, driven by the shared state in
 * BusStates.current. onCreate registers an observer on "searchRouteResults" and builds the rows
 * with makeItems. If no results are stored yet, it first starts a download, turning a stop id of 0
 * into the nearest bus stop around the stored map point. Every later change to the results
 * rebuilds the rows on the main thread. Back, dismiss and show-on-map all clear the stored
 * results, so BusRouteTabActivity.restoreView does not reopen this list.
 */
package mo.gov.dscc.screens.bus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Polygon;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import mo.gov.dscc.GGListActivity;
import mo.gov.dscc.R;
import mo.gov.dscc.Settings;
import mo.gov.dscc.Strings;
import mo.gov.dscc.model.GGListItem;
import mo.gov.dscc.model.bus.GGBusRouteResult;
import mo.gov.dscc.model.bus.GGBusRouteResultStep;
import mo.gov.dscc.model.bus.GGBusRouteStop;
import mo.gov.dscc.model.bus.GGBusRouteStore;
import mo.gov.dscc.model.bus.GGBusStop;
import mo.gov.dscc.util.GGUtil;
import mo.gov.dscc.util.KvoObserver;
import mo.gov.dscc.util.ThreadUtil;
import mo.gov.dscc.util.TypeUtil;
import mo.gov.dscc.util.UIUtil;

public class BusRouteResultsActivity extends GGListActivity {
	
	/**
	 * Row view types 0 to 6, counted by ITEM_TYPE_COUNT and reported by getRowViewTypeCount; a new
	 * type needs a new value below a raised count.
	 */
	private static final int ITEM_EMPTY = 0;
	private static final int ITEM_ERROR = 1;
	private static final int ITEM_HEADER_FARE = 2;
	private static final int ITEM_HEADER_OTHERS = 3;
	private static final int ITEM_HEADER_STOPS = 4;
	private static final int ITEM_LOADING = 5;
	private static final int ITEM_RESULT = 6;
	
	private static final int ITEM_TYPE_COUNT = 7;
	
	
	/**
	 * BusRouteTabActivity.restoreView passes false, so reopening the list after a resume skips the
	 * transition animation.
	 */
	public static void startActivity(Context ctx, boolean animated) {
		Intent i = new Intent(ctx, BusRouteResultsActivity.class);
		if (!animated) {
			i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		}
		ctx.startActivity(i);
	}
	
	
	/**
	 * The change may be reported off the main thread, so the rebuild is posted there; old and new
	 * values are ignored because makeItems rereads BusStates.current.
	 */
	private KvoObserver kvoOnSearchResults = new KvoObserver() {

		@Override
		public void onChange(Object object, String key, Object oldValue,
				Object newValue, boolean isPrior) {
			ThreadUtil.runOrPostOnMainThread(new Runnable() {

				@Override
				public void run() {
					makeItems();
				}
			});
		}
	};
	
	
	@Override
	public View getRowView(int position, View convertView, ViewGroup parent) {
		View ret = null;
		GGListItem item = getItem(position);
		if (item == null) {
			return null;
		}
		
		// Each case reuses convertView when one is given, so it relies on the list only recycling
		// views of the same type; the three header types share one layout.
		switch (item.getViewType()) {
		
		case ITEM_HEADER_FARE:
			if (convertView != null) {
				ret = convertView;
			} else {
				ret = UIUtil.inflate(this, R.layout.bus_route_p2p_result_header, parent, false);
			}
			UIUtil.setText(ret, android.R.id.title, Strings.getString("bus.leastFare"));
			break;
			
		case ITEM_HEADER_OTHERS:
			if (convertView != null) {
				ret = convertView;
			} else {
				ret = UIUtil.inflate(this, R.layout.bus_route_p2p_result_header, parent, false);
			}
			// This header has a blank, hidden title, so it acts only as a separator above the
			// result rows.
			UIUtil.setText(ret, android.R.id.title, "");
			UIUtil.setVisibility(ret, android.R.id.title, View.GONE);
			break;
			
		case ITEM_HEADER_STOPS:
			if (convertView != null) {
				ret = convertView;
			} else {
				ret = UIUtil.inflate(this, R.layout.bus_route_p2p_result_header, parent, false);
			}
			UIUtil.setText(ret, android.R.id.title, Strings.getString("bus.leastStops"));
			break;
			
		case ITEM_EMPTY:
			if (convertView != null) {
				ret = convertView;
			} else {
				ret = UIUtil.inflate(this, R.layout.row_message, parent, false);
			}
			UIUtil.setText(ret, android.R.id.title, Strings.getString("bus.noRoutesFound"));
			break;
			
		case ITEM_ERROR:
			if (convertView != null) {
				ret = convertView;
			} else {
				ret = UIUtil.inflate(this, R.layout.row_message, parent, false);
			}
			UIUtil.setText(ret, android.R.id.title, Strings.getString("msg.downloadError"));
			break;
			
		case ITEM_LOADING:
			if (convertView != null) {
				ret = convertView;
			} else {
				ret = UIUtil.inflate(this, R.layout.row_loading, parent, false);
			}
			break;
			
		
		case ITEM_RESULT: {
			GGBusRouteResult result = (GGBusRouteResult)item.getData();
			if (convertView != null) {
				ret = convertView;
			} else {
				ret = UIUtil.inflate(this, R.layout.bus_route_p2p_result_row, parent, false);
			}
			UIUtil.setText(ret, R.id.routeDesc, result.getRouteDesc());
			UIUtil.setText(ret, R.id.stopCount, String.valueOf(result.getStopCount()));
			// The pattern "#.0" always shows one decimal place and drops a leading zero, e.g. 3.25
			// gives "3.2" or "3.3" by rounding, 6 gives "6.0" and 0.5 gives ".5".
			DecimalFormat df = new DecimalFormat("#.0");
			UIUtil.setText(ret, R.id.fareLabel, df.format(result.getFare()));
			break;
		}
		
		}
		return ret;
	}


	@Override
	public int getRowViewTypeCount() {
		return ITEM_TYPE_COUNT;
	}

	
	/**
	 * Null results mean the download is still running (a loading row) or produced nothing (an
	 * error row); an empty list gives one "no routes" row; otherwise one header comes first, then
	 * one row per result in the order received.
	 */
	private void makeItems() {
		List<GGListItem> items = new ArrayList<GGListItem>();	
		
		BusStates bs = BusStates.current;
		List<GGBusRouteResult> results = bs.getSearchRouteResults();
		if (results == null) {
			// A null result list with no request running, or no request at all, is shown as a
			// download error.
			if (bs.routeRequest != null && bs.routeRequest.isDownloading()) {
				items.add(new GGListItem(ITEM_LOADING));	
			}
			else {
				items.add(new GGListItem(ITEM_ERROR));
			}
		}
		else {
			List<GGBusRouteResult> sortedResults = new ArrayList<GGBusRouteResult>();
			sortedResults.addAll(results);
			if (sortedResults.size() > 0) {
				items.add(new GGListItem(ITEM_HEADER_OTHERS));
				for (GGBusRouteResult res : sortedResults) {
					items.add(new GGListItem(ITEM_RESULT, res, true));
				}
				
			}
			else {
				items.add(new GGListItem(ITEM_EMPTY));
			}
		}
		
		
		setItems(items);
	}
	
	/**
	 * Clearing the results also fires the observer and tells the tab screen there is no results
	 * list to restore.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		BusStates.current.setSearchRouteResults(null);
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.bus_route_p2p_results);		
		viewDidLoad();
		
		// Both stops must be set (0 or more); otherwise the screen closes at once without a
		// request.
		BusStates bs = BusStates.current;
		int startStop = bs.getStartStop();
		int endStop = bs.getEndStop();
		if (startStop >= 0 && endStop >= 0) {
			// The refresh decision is taken before the observer is added, so stored results are
			// shown again without downloading.
			boolean refresh = (bs.getSearchRouteResults() == null);
			bs.kvo.addObserver("searchRouteResults", kvoOnSearchResults, false);
			if (refresh) {

				// A stop id of 0 stands for a map point; resolve it to the closest bus stop within the search radius

                int s_sid = startStop;
                int e_sid = endStop;

                if(startStop == 0 && bs!= null) {
                    try {
                        // closestStop stays -1 when no stop lies in the radius; a strict "<" keeps
                        // the first of equal distances, e.g. distances 40, 25, 25 pick index 1. If
                        // nothing is found or any step throws, s_sid stays 0.
                        double minDist = 999999999;
                        int closestStop = -1;
                        Polygon polygon = GGUtil.buffer(bs.getStartStopPoint(), bs.getSpatialReference(), Settings.getSearchRadius());
                        List<GGBusStop> bStops = GGBusRouteStore.defaultStore().getBusStops(polygon, bs.getSpatialReference());

                        for (int j = 0; j < bStops.size(); j++) {
                            GGBusStop b = bStops.get(j);
                            double d = GeometryEngine.distance(b.getPoint(), bs.getStartStopPoint(), bs.getSpatialReference());
                            if (d < minDist) {
                                minDist = d;
                                closestStop = j;
                            }
                        }

                        if(closestStop != -1) {
                            s_sid = bStops.get(closestStop).getSid();
                        }
                    } catch (Exception e) {

                    }
                }

                // Same nearest-stop lookup as for the start, using the stored end point; the
                // exception is swallowed and e_sid stays 0.
                if(endStop == 0 ) {
                    try {
                        double minDist = 999999999;
                        int closestStop = -1;
                        Polygon polygon = GGUtil.buffer(bs.getEndStopPoint(), bs.getSpatialReference(), Settings.getSearchRadius());
                        List<GGBusStop> bStops = GGBusRouteStore.defaultStore().getBusStops(polygon, bs.getSpatialReference());

                        for (int j = 0; j < bStops.size(); j++) {
                            GGBusStop b = bStops.get(j);
                            double d = GeometryEngine.distance(b.getPoint(), bs.getEndStopPoint(), bs.getSpatialReference());
                            if (d < minDist) {
                                minDist = d;
                                closestStop = j;
                            }
                        }

                        if(closestStop != -1) {
                            e_sid = bStops.get(closestStop).getSid();
                        }
                    } catch (Exception e) {

                    }
                }

				// The request is kept in bs.routeRequest so makeItems can check isDownloading; it
				// runs on the download executor and its results arrive through the observer.
				bs.routeRequest = bs.makePointToPointRequest(s_sid, e_sid);
				bs.routeRequest.refresh(ThreadUtil.downloadExecutor.getExecutor());

			}
			// Built right away so a loading row, or results that were already stored, show before
			// the download finishes.
			makeItems();
			
			// A result already selected means its detail screen was open before, so it is reopened
			// without animation.
			if (bs.getSelectedSearchRouteResult() != null) {
				BusRouteResultActivity.startActivity(this, false);
			}
		}
		else {
			finish();
		}
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the addObserver call in onCreate so the shared state stops calling back into
		// this destroyed screen.
		BusStates.current.kvo.removeObserver("searchRouteResults", kvoOnSearchResults);
	}
	
	
	@Override
	public void onItemClick(View view, int position, GGListItem item) {
		switch (item.getViewType()) {
		case ITEM_RESULT:
			GGBusRouteResult result = (GGBusRouteResult)item.getData();
			
			BusRouteResultActivity.startActivity(this, result, true);
			
			break;
		}
	}
	
	
	/**
	 * Takes the journey steps of the selected result (null when none is selected) as stops for the
	 * map, with no focus pin so the map zooms to fit them. onBackPressed then clears the stored
	 * results before the screen finishes.
	 */
	public void showOnMap() {
		List<GGBusRouteResultStep> steps = null;
		GGBusRouteResult result = BusStates.current.getSelectedSearchRouteResult();
		if (result != null) {
			steps = result.getJourney();
		}
		
		BusRouteTabActivity.showStopsOnMap(
				TypeUtil.convertListType(steps, GGBusRouteStop.class),
				null,
				this);

		onBackPressed();
		finish();
	}
	
	
	@Override
	public void viewDidLoad() {
		super.viewDidLoad();
		
		// Dismiss clears the stored results just as back does, so the tab screen will not reopen
		// this list.
		UIUtil.setOnClickListener(this, R.id.dismissButton, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				BusStates.current.setSearchRouteResults(null);
				finish();
			}
		});
		UIUtil.setOnClickListener(this, R.id.showMapButton, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showOnMap();
			}
		});
	}
}
