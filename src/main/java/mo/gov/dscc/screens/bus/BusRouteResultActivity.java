/*
 * Shows the route search result held in BusStates.current as one header row per route, each
 * followed by a row per step showing fare, sub-district, stop and icon. The static startActivity
 * overloads store a result before the activity opens, and back or dismiss clears it. Tapping a
 * step or the map button sends the result's journey to BusRouteTabActivity.showStopsOnMap and
 * closes this screen.
 */
package mo.gov.dscc.screens.bus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import mo.gov.dscc.ContentsShowableOnMap;
import mo.gov.dscc.GGListActivity;
import mo.gov.dscc.GeoGuide;
import mo.gov.dscc.R;
import mo.gov.dscc.model.GGListItem;
import mo.gov.dscc.model.bus.GGBusRoute;
import mo.gov.dscc.model.bus.GGBusRouteResult;
import mo.gov.dscc.model.bus.GGBusRouteResultRoute;
import mo.gov.dscc.model.bus.GGBusRouteResultStep;
import mo.gov.dscc.model.bus.GGBusRouteStop;
import mo.gov.dscc.model.bus.GGBusRouteStore;
import mo.gov.dscc.util.TypeUtil;
import mo.gov.dscc.util.UIUtil;

public class BusRouteResultActivity extends GGListActivity implements ContentsShowableOnMap
{
	private static final int ITEM_ROUTINE = 0;
	private static final int ITEM_STEP = 1;
	private static final int ITEM_TYPE_COUNT = 2;

	/**
	 * Opens the screen only when BusStates already holds a selected result; otherwise it does
	 * nothing.
	 */
	public static void startActivity(Context ctx, boolean animated)
	{
		Log.v("DSCC", "start without result");
		if (BusStates.current.getSelectedSearchRouteResult() != null)
		{
			Log.v("DSCC", "start have search result");
			Intent intent = new Intent(ctx, BusRouteResultActivity.class);
			if (animated == false) intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			ctx.startActivity(intent);
		}
	}

	/**
	 * Stores result in both BusStates and GeoGuide before starting, so a null result clears both
	 * and opens nothing.
	 */
	public static void startActivity(Context ctx, GGBusRouteResult result, boolean animated)
	{
		Log.v("DSCC", "start with result");
		BusStates.current.setSelectedSearchRouteResult(result);
		GeoGuide.getInstance().setSelectedBusRouteResult(result);
		startActivity(ctx, animated);
	}

	@Override
	public View getRowView(int position, View convertView, ViewGroup parent)
	{
		View ret = null;
		GGListItem item = getItem(position);
		if (item == null) ret = null;
		else
			switch (item.getViewType())
			{
			case ITEM_ROUTINE:
			{
				GGBusRouteResultRoute route = (GGBusRouteResultRoute) item.getData();
				if (convertView != null) ret = convertView;
				else
					ret = UIUtil.inflate(this, R.layout.feature_info_row_header, parent, false);
				// The header title is the route number, plus " - " and the store's route name when
				// the store knows the route and the route has a name; for example, "3 - Name".
				String title = route.getRno();
				GGBusRoute tmpRoute = GGBusRouteStore.defaultStore().getRoute(route.getRno());
				if (tmpRoute != null && tmpRoute.getName() != null) title += " - " + tmpRoute.getName();
				UIUtil.setText(ret, android.R.id.title, title);
			}
				break;

			case ITEM_STEP:
			{
				GGBusRouteResultStep step = (GGBusRouteResultStep) item.getData();
				if (convertView != null) ret = convertView;
				else
					ret = UIUtil.inflate(this, R.layout.bus_route_p2p_step_row, parent, false);
				// The pattern puts a literal $ before at least one decimal digit, so 6 shows
				// "$6.0" and 3.5 shows "$3.5". A fare of 0 or less leaves the label empty.
				DecimalFormat df = new DecimalFormat("'$'#.0");
				UIUtil.setText(ret, R.id.fareLabel, step.getFare() > 0 ? df.format(step.getFare()) : "");
				// Steps without a bus stop pass null to both stop labels.
				UIUtil.setText(ret, R.id.distLabel, step.getBusStop() == null ? null : step.getBusStop()
						.getSubDistrictDescription(null));
				UIUtil.setText(ret, R.id.stopLabel, step.getBusStop() == null ? null : step.getBusStop().getDescription());
				UIUtil.setImageResource(ret, R.id.iconView, step.getIconResourceId());
			}
				break;

			default:
				break;
			}
		return ret;
	}

	@Override
	public int getRowViewTypeCount()
	{
		return ITEM_TYPE_COUNT;
	}

	private void makeItems()
	{
		// Rows follow the result's route order, with each route's steps right after its header;
		// null route or step lists just produce fewer rows.
		List<GGListItem> items = new ArrayList<GGListItem>();
		GGBusRouteResult result = BusStates.current.getSelectedSearchRouteResult();
		if (result != null)
		{
			List<GGBusRouteResultRoute> routes = result.getRoutes();
			if (routes != null) for (GGBusRouteResultRoute route : routes)
			{
				items.add(new GGListItem(ITEM_ROUTINE, route, false));
				List<GGBusRouteResultStep> steps = route.getSteps();
				if (steps != null) for (GGBusRouteResultStep step : steps)
					items.add(new GGListItem(ITEM_STEP, step, true));
			}
		}
		setItems(items);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// Clears the result after the default back handling, so reopening this screen needs the
		// startActivity overload that takes a result.
		BusStates.current.setSelectedSearchRouteResult(null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView or Android throws. viewDidLoad then
		// wires the buttons in the new layout before makeItems fills the rows.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.bus_route_p2p_result);
		viewDidLoad();
		makeItems();
	}

	@Override
	public void onItemClick(View view, int position, GGListItem item)
	{
		switch (item.getViewType())
		{
		// Route header rows do nothing when tapped.
		case ITEM_ROUTINE:
			break;

		case ITEM_STEP:
		{
			GGBusRouteResultStep step = (GGBusRouteResultStep) item.getData();
			this.showOnMap(step);
		}
			break;

		default:
			break;
		}
	}

	@Override
	public void showOnMap()
	{
		this.showOnMap(null);
	}

	public void showOnMap(GGBusRouteResultStep focus)
	{
		// Reads the journey before onBackPressed clears the selected result; swapping these steps
		// would send null to the map. TypeUtil.convertListType turns the steps into GGBusRouteStop
		// entries, and focus is the tapped step, or null when there is none.
		List<GGBusRouteResultStep> steps = null;
		GGBusRouteResult result = BusStates.current.getSelectedSearchRouteResult();
		if (result != null) steps = result.getJourney();
		BusRouteTabActivity.showStopsOnMap(TypeUtil.convertListType(steps, GGBusRouteStop.class), focus, this);
		onBackPressed();
		finish();
	}

	@Override
	public void viewDidLoad()
	{
		super.viewDidLoad();
		UIUtil.setOnClickListener(this, R.id.dismissButton, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Dismiss clears the result and finishes without going through onBackPressed.
				BusStates.current.setSelectedSearchRouteResult(null);
				finish();
			}
		});
		UIUtil.setOnClickListener(this, R.id.showMapButton, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showOnMap();
			}
		});
	}
}
