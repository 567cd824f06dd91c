/*
 * Lists the stops of one bus route direction, found in GGBusRouteStore from the rid and direction
 * fragment arguments. makeItems builds a header row, one row per stop and, for a circular route, a
 * final row that points back to the first stop; the adapter draws each row by its view type.
 * Tapping a stop or the map button passes the direction's whole stop list to
 * BusRouteTabActivity.showStopsOnMap, with the tapped stop as focus. The direction is looked up
 * again on every call rather than cached.
 */
package mo.gov.dscc.screens.bus;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import mo.gov.dscc.ContentsShowableOnMap;
import mo.gov.dscc.R;
import mo.gov.dscc.Strings;
import mo.gov.dscc.model.GGListAdapter;
import mo.gov.dscc.model.GGListItem;
import mo.gov.dscc.model.GGPin;
import mo.gov.dscc.model.GGString;
import mo.gov.dscc.model.bus.GGBusRouteDirection;
import mo.gov.dscc.model.bus.GGBusRouteStop;
import mo.gov.dscc.model.bus.GGBusRouteStore;
import mo.gov.dscc.util.UIUtil;

public class BusRouteFragment extends ListFragment implements ContentsShowableOnMap
{
	/**
	 * These values double as adapter view types, so they must stay below ITEM_TYPE_COUNT.
	 */
	private static final int ITEM_LOOPBACK = 0;
	private static final int ITEM_ROUTE_HEADER = 1;
	private static final int ITEM_STOP = 2;
	private static final int ITEM_TYPE_COUNT = 3;

	GGListAdapter listAdapter = new GGListAdapter()
	{
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			GGListItem item = getListItem(position);
			View view = null;
			switch (item.getViewType())
			{
			case ITEM_ROUTE_HEADER:
			{
				GGBusRouteDirection dir = (GGBusRouteDirection) item.getData();
				// The header title is the description followed by the direction text in
				// parentheses; for example, "Route 3" and "to B" give "Route 3 (to B)".
				String title = dir.getDescription().getValue();
				title += " (" + dir.getDirectionDescription() + ")";
				if (convertView != null) view = convertView;
				else
					view = UIUtil.inflate(getActivity(), R.layout.feature_info_row_header, parent, false);
				UIUtil.setText(view, android.R.id.title, title);
			}
				break;

			case ITEM_LOOPBACK:
			{
				GGBusRouteStop stop = (GGBusRouteStop) item.getData();
				GGString firstStopName = stop.getCalloutTitle(false);
				// The localized text holds a %@ placeholder. replaceFirst takes a regex, hence the
				// escapes, and it swaps the first %@ for the first stop's title, or for an empty
				// string when the title is null. For example, "Back to %@" with first stop "X"
				// becomes "Back to X".
				String title = Strings.getString("bus.circularRouteLoopBack");
				title = title.replaceFirst("\\%\\@", firstStopName == null ? "" : firstStopName.getValue());

				if (convertView != null) view = convertView;
				else
					view = UIUtil.inflate(getActivity(), R.layout.row_title_and_icon, parent, false);
				UIUtil.setVisibility(view, R.id.iconView, View.GONE);
				UIUtil.setVisibility(view, R.id.disclosureIndicator, View.GONE);
				UIUtil.setText(view, android.R.id.title, title);
				// The tint sets the loopback row apart from ordinary stop rows.
				UIUtil.setTextColorRes(view, android.R.id.title, R.color.theme_tint);
				break;
			}

			case ITEM_STOP:
			{
				GGBusRouteStop stop = (GGBusRouteStop) item.getData();
				if (convertView != null) view = convertView;
				else
					view = UIUtil.inflate(getActivity(), R.layout.row_title_and_icon, parent, false);
				UIUtil.setVisibility(view, R.id.iconView, View.GONE);
				UIUtil.setVisibility(view, R.id.disclosureIndicator, View.GONE);
				UIUtil.setText(view, android.R.id.title, stop.getCalloutTitle(false));
			}
				break;

			default:
				break;
			}
			return view;
		}

		@Override
		public int getViewTypeCount()
		{
			return ITEM_TYPE_COUNT;
		}

		@Override
		public void setEditing(View row, boolean isEditing)
		{
		}
	};

	/**
	 * Acts only while attached to an activity, and clears the selected direction in BusStates
	 * before finishing.
	 */
	public void dismiss()
	{
		FragmentActivity act = this.getActivity();
		if (act != null)
		{
			BusStates.current.setSelectedDirection(null);
			act.finish();
		}
	}

	private GGBusRouteDirection getRouteDirection()
	{
		GGBusRouteDirection ret = null;
		Bundle args = getArguments();
		// Both keys are needed; if either is missing the result is null, and the list then holds
		// no header and no stops.
		if (args.containsKey("rid") && args.containsKey("direction"))
		{
			int rid = args.getInt("rid");
			String dir = args.getString("direction");
			ret = GGBusRouteStore.defaultStore().getRouteDirection(rid, dir);
		}
		return ret;
	}

	/**
	 * Returns null when the direction is not found, and showOnMap passes that null on to the map
	 * unchanged.
	 */
	protected List<GGBusRouteStop> getStops()
	{
		List<GGBusRouteStop> ret = null;
		GGBusRouteDirection rd = getRouteDirection();
		if (rd != null) ret = rd.getStops();
		return ret;
	}

	private boolean isCircularRoute()
	{
		boolean ret = false;
		GGBusRouteDirection rd = getRouteDirection();
		if (rd != null) ret = rd.isCircular();
		return ret;
	}

	private void makeItems()
	{
		List<GGListItem> items = new ArrayList<GGListItem>();
		GGBusRouteDirection dir = getRouteDirection();
		if (dir != null) items.add(new GGListItem(ITEM_ROUTE_HEADER, dir, false));
		List<GGBusRouteStop> stops = getStops();
		GGBusRouteStop firstStop = null;
		if (stops != null) for (GGBusRouteStop stop : stops)
		{
			if (firstStop == null) firstStop = stop;
			items.add(new GGListItem(ITEM_STOP, stop, true));
		}
		// The loopback row is added only when the route is circular and has at least one stop. It
		// carries the first stop so its title can name it.
		if (isCircularRoute() && firstStop != null) items.add(new GGListItem(ITEM_LOOPBACK, firstStop, true));
		listAdapter.setItems(items);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setListAdapter(listAdapter);
		makeItems();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.bus_route, container, false);
		UIUtil.setOnClickListener(v, R.id.dismissButton, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});
		UIUtil.setOnClickListener(v, R.id.showMapButton, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showOnMap();
			}
		});
		return v;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		GGListItem item = listAdapter.getListItem(position);
		// Header taps do nothing. A loopback tap scrolls back to position 0, where the header sits
		// whenever a loopback row exists, since both need the direction to be found.
		switch (item.getViewType())
		{
		case ITEM_STOP:
		{
			GGBusRouteStop stop = (GGBusRouteStop) item.getData();
			if (stop != null) this.showOnMap(stop);
		}
			break;

		case ITEM_LOOPBACK:
			l.smoothScrollToPosition(0);

		default:
			break;
		}
	}

	@Override
	public void showOnMap()
	{
		// Shows every stop with no focus; this is both the ContentsShowableOnMap entry point and
		// the map button's action.
		BusRouteTabActivity.showStopsOnMap(getStops(), null, this.getActivity());
	}

	/**
	 * Sends the same stop list, with the tapped stop passed along as focus.
	 */
	public void showOnMap(GGPin focus)
	{
		BusRouteTabActivity.showStopsOnMap(getStops(), focus, this.getActivity());
	}
}
