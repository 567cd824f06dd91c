/*
 * Hosts the three bus tabs (point-to-point search, routes and stops) in a FragmentTabHost, keeping
 * the chosen tab in BusStates.current. Stop pickers return through onActivityResult and write the
 * chosen stop id into that shared state. After each resume, restoreView selects the stored tab
 * again and reopens the detail screen that was showing, unless a reset to top was asked for.
 * showStopsOnMap is the shared path that hands features to the map screen.
 */
package mo.gov.dscc.screens.bus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.Window;
import android.widget.TabHost;

import java.util.List;

import mo.gov.dscc.GeoGuide;
import mo.gov.dscc.Notification;
import mo.gov.dscc.R;
import mo.gov.dscc.Settings;
import mo.gov.dscc.Strings;
import mo.gov.dscc.model.GGPin;
import mo.gov.dscc.model.bus.GGBusRouteResult;
import mo.gov.dscc.model.bus.GGBusRouteStore;
import mo.gov.dscc.screens.MapActivity;
import mo.gov.dscc.screens.bus.BusStates.Tab;
import mo.gov.dscc.util.ThreadUtil;

public class BusRouteTabActivity extends FragmentActivity implements TabHost.OnTabChangeListener {
	
	public static final int ACTIVITY_REQUEST_START_STOP = 1;
	public static final int ACTIVITY_REQUEST_END_STOP = 2;
	
	
	/**
	 * Stores the stops as the features to show and the focus pin for the map. With a null context
	 * it only updates that state, which restoreView uses with nulls to clear the map. Otherwise
	 * SINGLE_TOP and CLEAR_TOP bring an existing map screen to the front, and zoom-to-fit is
	 * chosen only when there is no focus pin.
	 */
	public static void showStopsOnMap(List<? extends GGPin> stops, GGPin focusPin, Activity showMapContext) {
		GeoGuide.getInstance().setShowingFeatures(stops);
        MapActivity.setShouldShowFeature(focusPin);

		if (showMapContext != null) {
			Intent i = new Intent(showMapContext, MapActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if(focusPin != null)
                i.putExtra("showFeature", true);

            MapActivity.setShouldZoomFitFeatures(focusPin == null);
			showMapContext.startActivity(i);
		}
	}

	
	private FragmentTabHost mTabHost;
	
	
	/**
	 * Set by resetToTop; restoreView then selects the stored tab but opens no detail screen.
	 */
	private boolean bResetToTop = false;
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// A missing "sid" extra reads as -1 and is ignored; an id of 0 or more is stored as the
		// start or end stop, and the matching clear notification is posted.
		if (ACTIVITY_REQUEST_START_STOP == requestCode || ACTIVITY_REQUEST_END_STOP == requestCode ) {
			if (resultCode == RESULT_OK) {
				int sid = data.getIntExtra("sid", -1);
				if(sid >= 0) {
					if(ACTIVITY_REQUEST_START_STOP == requestCode) {
						BusStates.current.setStartStop(sid);
						Notification.postNotification("StartPointShouldBeCleared", null);
					} else if(ACTIVITY_REQUEST_END_STOP == requestCode) {
						BusStates.current.setEndStop(sid);
						Notification.postNotification("EndPointShouldBeCleared", null);
					}
				}			
			}
		}
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Settings.updateLocale(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.bus_route_tab);
        
        mTabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        // Tab tags are Tab.toString() values, and onTabChanged converts them back with
        // Tab.valueOf, so each toString must return the enum constant's name.
        mTabHost.addTab(mTabHost.newTabSpec(Tab.pointToPoint.toString())
        		 .setIndicator(Strings.getString("bus.pointToPointSearch"), getResources().getDrawable(R.drawable.ic_tab_bus_p2p)),
        		 BusPointToPointFragment.class, null);
        mTabHost.addTab(mTabHost.newTabSpec(Tab.routes.toString())
        		.setIndicator(Strings.getString("bus.busRoutes.tab"), getResources().getDrawable(R.drawable.ic_tab_bus_routes)),
        		BusRoutesFragment.class, null);
        mTabHost.addTab(mTabHost.newTabSpec(Tab.stops.toString())
        		.setIndicator(Strings.getString("bus.busStops.tab"), getResources().getDrawable(R.drawable.ic_tab_bus_stops)),
        		BusStopDistrictsFragment.class, null);
        
        mTabHost.setOnTabChangedListener(this);
        
        
        // A true "toTop" extra makes the coming restoreView select the tab only.
        if (getIntent().getBooleanExtra("toTop", false)) {
        	resetToTop();
        }
	}
	
	
	@Override
	protected void onPostResume() {
		super.onPostResume();
		// Posting defers restoreView until after onPostResume has returned, rather than running it
		// during the resume.
		ThreadUtil.postOnMainThread(new Runnable() {
			@Override
			public void run() {
				restoreView();
			}
		});
	}
	
	@Override
	public void onTabChanged(String tabId) {
		Tab tab = Tab.valueOf(tabId);
		BusStates.current.setCurrentTab(tab);
	}
	
	
	public void resetToTop() {
		bResetToTop = true;
	}
	
	
	/**
	 * restoredLastView starts as true on a reset, so the clearing below is skipped. Otherwise it
	 * becomes true only when the stored tab has something to restore. For example, point-to-point
	 * with stored results and no reset opens the results list without animation.
	 */
	private void restoreView() {
		GGBusRouteStore.defaultStore().updateBusRouteDataIfNotAvailable();
		
		boolean restoredLastView = bResetToTop;
		Tab tab = BusStates.current.getCurrentTab();
		if (tab != null) {
			mTabHost.setCurrentTabByTag(tab.toString());
			
			if (tab == Tab.pointToPoint) {
				List<GGBusRouteResult> results = BusStates.current.getSearchRouteResults();
				if (results != null) {
					if (!bResetToTop) {
						BusRouteResultsActivity.startActivity(this, false);
					}
					restoredLastView = true;
				}
			} else if (tab == Tab.routes) {
				if (BusStates.current.getSelectedDirection() != null) {
					if (!bResetToTop) {
						BusRouteActivity.startActivity(this, BusStates.current.getSelectedDirection(), false);
					}
					restoredLastView = true;
				}
			} else if (tab == Tab.stops && BusStates.current.getSelectedSubDistrict() != null) {
				if (!bResetToTop) {
					BusStopsActivity.startActivity(this, BusStates.current.getSelectedSubDistrict(), null, false);
				}
				restoredLastView = true;
			} else if (BusStates.current.getSelectedDirection() != null) {
				restoredLastView = true;
			}
		}
		
		// Nothing to restore: listeners are told to clear the bus route and the map features are
		// reset to null.
		if (!restoredLastView) {
			Notification.postNotification("BusRouteShouldBeCleared", null);
	    	showStopsOnMap(null, null, null);
		}
	}
}
