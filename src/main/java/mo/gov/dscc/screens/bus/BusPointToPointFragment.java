/*
 * Builds a four-row list for choosing a start and an end for a point-to-point bus search and then
 * running it. The chosen stops live in BusStates.current. setStartStop and setEndStop copy them
 * into the startStop and endStop fields and write the matching labels. They are called from
 * onCreateView, from the adapter when the two rows are drawn, and from KVO observers when the
 * store changes. Tapping the start or end row opens BusStopDistrictsActivity for a pick, and
 * tapping search opens the results screen only when both fields are at least 0.
 */
package mo.gov.dscc.screens.bus;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import mo.gov.dscc.R;
import mo.gov.dscc.Strings;
import mo.gov.dscc.model.GGListAdapter;
import mo.gov.dscc.model.GGListItem;
import mo.gov.dscc.model.bus.GGBusRouteStore;
import mo.gov.dscc.model.bus.GGBusStop;
import mo.gov.dscc.util.KvoObserver;
import mo.gov.dscc.util.UIUtil;

public class BusPointToPointFragment extends ListFragment
{
	/**
	 * Each constant is both the row's view type and a value ListView checks against
	 * getViewTypeCount, so all of them must stay within 0 to ITEM_TYPE_COUNT - 1.
	 */
	private static final int ITEM_ACK = 3;
	private static final int ITEM_SEARCH = 0;
	private static final int ITEM_START = 1;
	private static final int ITEM_STOP = 2;
	private static final int ITEM_TYPE_COUNT = 4;

	/**
	 * Sid of the chosen end stop, 0 for a custom end point, or -1 when nothing usable is chosen;
	 * the search row tests it against 0.
	 */
	int endStop = -1;

	/**
	 * Kept in a field, so the fragment holds a reference to the observer it registers in onCreate.
	 * The getView check skips changes that arrive before the view exists or after it is gone,
	 * because setEndStop would then fall back to getListView.
	 */
	public KvoObserver kvoOnStoreEndStop = new KvoObserver()
	{
		@Override
		public void onChange(Object object, String key, Object oldValue, Object newValue, boolean isPrior)
		{
			if (getView() != null) setEndStop(BusStates.current.getEndStop(), null);
		}
	};

	/**
	 * Same as the end-stop observer, but for the start stop.
	 */
	public KvoObserver kvoOnStoreStartStop = new KvoObserver()
	{
		@Override
		public void onChange(Object object, String key, Object oldValue, Object newValue, boolean isPrior)
		{
			if (getView() != null) setStartStop(BusStates.current.getStartStop(), null);
		}
	};

	GGListAdapter listAdapter = new GGListAdapter()
	{
		// A recycled convertView is reused as it is, and the start and end rows are refilled from
		// the startStop and endStop fields rather than from the store, so a reused row shows the
		// fragment's current pick.
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			GGListItem item = getListItem(position);
			View view = null;
			switch (item.getViewType())
			{
			case ITEM_START:
				if (convertView != null) view = convertView;
				else
					view = UIUtil.inflate(getActivity(), R.layout.bus_route_p2p_from, parent, false);
				setStartStop(startStop, view);
				break;

			case ITEM_STOP:
				if (convertView != null) view = convertView;
				else
					view = UIUtil.inflate(getActivity(), R.layout.bus_route_p2p_to, parent, false);
				setEndStop(endStop, view);
				break;

			case ITEM_SEARCH:
				if (convertView != null) view = convertView;
				else
					view = UIUtil.inflate(getActivity(), R.layout.bus_route_p2p_search, parent, false);
				break;

			case ITEM_ACK:
				if (convertView != null) view = convertView;
				else
					view = UIUtil.inflate(getActivity(), R.layout.bus_route_p2p_ack_row, parent, false);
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
	 * Sid of the chosen start stop, with the same 0 and -1 meanings as endStop.
	 */
	int startStop = -1;

	private void makeItems()
	{
		List<GGListItem> items = new ArrayList<GGListItem>();
		// Row order here sets the list positions: start, end, search, then the
		// bus_route_p2p_ack_row row, which is the only one built with false as its second
		// argument.
		items.add(new GGListItem(ITEM_START, true));
		items.add(new GGListItem(ITEM_STOP, true));
		items.add(new GGListItem(ITEM_SEARCH, true));
		items.add(new GGListItem(ITEM_ACK, false));
		listAdapter.setItems(items);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setListAdapter(listAdapter);
		makeItems();
		BusStates.current.kvo.addWeakObserver("startStop", kvoOnStoreStartStop, false);
		BusStates.current.kvo.addWeakObserver("endStop", kvoOnStoreEndStop, false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View ret = inflater.inflate(R.layout.bus_route_p2p, null);
		// Draws the stops already held in the store into the new view, so a fragment created after
		// a pick shows that pick without waiting for an observer call.
		setStartStop(BusStates.current.getStartStop(), ret);
		setEndStop(BusStates.current.getEndStop(), ret);
		return ret;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Matches the two registrations in onCreate, so the store stops calling into this
		// destroyed fragment.
		BusStates.current.kvo.removeObserver("startStop", kvoOnStoreStartStop);
		BusStates.current.kvo.removeObserver("endStop", kvoOnStoreEndStop);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		GGListItem item = listAdapter.getListItem(position);
		if (item != null) switch (item.getViewType())
		{
		case ITEM_START:
		{
			// The pick screen is started through the activity, so its result arrives in the
			// activity's onActivityResult. Request code 1 marks a start pick and 2 an end pick,
			// and the same code is also sent as an extra.
			Intent intent = new Intent(getActivity(), BusStopDistrictsActivity.class);
			intent.putExtra("standAlone", true);
			intent.putExtra("requestCode", 1);
			getActivity().startActivityForResult(intent, 1);
		}
			break;

		case ITEM_STOP:
		{
			Intent intent = new Intent(getActivity(), BusStopDistrictsActivity.class);
			intent.putExtra("standAlone", true);
			intent.putExtra("requestCode", 2);
			getActivity().startActivityForResult(intent, 2);
		}
			break;

		case ITEM_SEARCH:
			// A custom point (sid 0) counts as chosen; only -1 blocks the search. Earlier search
			// results are cleared before the results screen opens.
			if (startStop >= 0 && endStop >= 0)
			{
				BusStates.current.setSearchRouteResults(null);
				BusRouteResultsActivity.startActivity(getActivity(), true);
			}
			else
				Toast.makeText(getActivity(), R.string.bus_pleaseSelectBusStop, Toast.LENGTH_SHORT).show();
			break;

		default:
			break;
		}
	}

	/**
	 * Shows the end choice for sid in parentView, or in the list view when parentView is null, and
	 * stores the accepted sid in endStop. For example, sid 0 with a stored end point shows the
	 * pointToPointSearch text plus ">2" and the stored name, or the p2p.endPoint text if the name
	 * is null or empty. A sid with no stop in GGBusRouteStore shows the two prompt strings and
	 * sets endStop to -1. Any other sid shows the stop's sub-district and description.
	 */
	public void setEndStop(int sid, View parentView)
	{
		// sid 0 with a stored point stands for a custom point instead of a bus stop
		if (sid == 0 && BusStates.current.getEndStopPoint() != null)
		{
			if (parentView == null) parentView = this.getListView();
			UIUtil.setText(parentView, R.id.destinationStopDistrictLabel, Strings.getString("bus.pointToPointSearch") + ">2");
			String sname = BusStates.current.getEndStopName();
			if (sname != null && !sname.isEmpty())
				UIUtil.setText(parentView, R.id.destinationStopLabel, sname);
			else
				UIUtil.setText(parentView, R.id.destinationStopLabel, Strings.getString("p2p.endPoint"));
			endStop = sid;
		}
		else
		{
			// Sid 0 without a stored point also lands here and is looked up as an ordinary stop.
			GGBusStop stop = GGBusRouteStore.defaultStore().getBusStop(sid);
			if (parentView == null) parentView = this.getListView();
			if (stop == null)
			{
				UIUtil.setText(parentView, R.id.destinationStopDistrictLabel, Strings.getString("bus.pleaseSelectEndBusStop1"));
				UIUtil.setText(parentView, R.id.destinationStopLabel, Strings.getString("bus.pleaseSelectEndBusStop2"));
				endStop = -1;
			}
			else
			{
				UIUtil.setText(parentView, R.id.destinationStopDistrictLabel, stop.getSubDistrictDescription(null));
				UIUtil.setText(parentView, R.id.destinationStopLabel, stop.getDescription());
				endStop = stop.getSid();
			}
		}
	}

	/**
	 * Mirror of setEndStop for the start labels, using ">1" and p2p.startPoint; startStop ends as
	 * 0, -1 or the found stop's sid.
	 */
	public void setStartStop(int sid, View parentView)
	{
		// sid 0 with a stored point stands for a custom point instead of a bus stop
		if (sid == 0 && BusStates.current.getStartStopPoint() != null)
		{
			if (parentView == null) parentView = this.getListView();
			UIUtil.setText(parentView, R.id.startStopDistrictLabel, Strings.getString("bus.pointToPointSearch") + ">1");
			String sname = BusStates.current.getStartStopName();
			if (sname != null && !sname.isEmpty())
				UIUtil.setText(parentView, R.id.startStopLabel, sname);
			else
				UIUtil.setText(parentView, R.id.startStopLabel, Strings.getString("p2p.startPoint"));
			startStop = sid;
		}
		else
		{
			GGBusStop stop = GGBusRouteStore.defaultStore().getBusStop(sid);
			if (parentView == null) parentView = this.getListView();
			if (stop == null)
			{
				UIUtil.setText(parentView, R.id.startStopDistrictLabel, Strings.getString("bus.pleaseSelectStartBusStop1"));
				UIUtil.setText(parentView, R.id.startStopLabel, Strings.getString("bus.pleaseSelectStartBusStop2"));
				startStop = -1;
			}
			else
			{
				UIUtil.setText(parentView, R.id.startStopDistrictLabel, stop.getSubDistrictDescription(null));
				UIUtil.setText(parentView, R.id.startStopLabel, stop.getDescription());
				startStop = stop.getSid();
			}
		}
	}
}
