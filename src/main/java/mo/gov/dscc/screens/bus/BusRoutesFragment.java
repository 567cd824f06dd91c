/*
 * Lists bus route directions, either every direction in the shared route store or only those
 * serving one bus stop chosen by an "sid" argument, with a search bar that filters them. makeItems
 * rebuilds all the adapter rows from the current mode: in search mode a prompt, a no-results
 * message or the matching directions; otherwise an optional stop header followed by the
 * directions. It runs on creation, whenever the store's "busRouteDirections" key changes, when
 * search mode toggles and after every search. Tapping a direction stores it in BusStates.current
 * and then opens BusRouteActivity.
 */
package mo.gov.dscc.screens.bus;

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
import mo.gov.dscc.model.bus.GGBusRouteDirection;
import mo.gov.dscc.model.bus.GGBusRouteStore;
import mo.gov.dscc.model.bus.GGBusStop;
import mo.gov.dscc.util.KvoObserver;
import mo.gov.dscc.util.ThreadUtil;
import mo.gov.dscc.util.UIUtil;
import mo.gov.dscc.view.SearchBar;

public class BusRoutesFragment extends ListFragment implements SearchBar.Delegate {

    // region Constants
    private static final int ITEM_BUS_STOP_HEADER = 0;
    private static final int ITEM_DIR = 1;
    private static final int ITEM_ENTER_SEARCH_TERM = 2;
    private static final int ITEM_NO_SEARCH_RESULTS = 3;
    private static final int ITEM_TYPE_COUNT = 4;
    // endregion Constants

    // region Instance Variables
    private KvoObserver kvoOnRouteDirections = new KvoObserver() {

        @Override
        public void onChange(Object object, String key, Object oldValue, Object newValue, boolean isPrior) {
            ThreadUtil.runOrPostOnMainThread(new Runnable() {
                @Override
                public void run() {
                    makeItems();
                }
            });
        }
    };
    /**
     * Each branch reuses convertView as it is and inflates only when it is null, so a recycled row
     * must come from the layout that matches the item's type.
     */
    GGListAdapter listAdapter = new GGListAdapter() {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GGListItem item = getListItem(position);
            View view = null;
            switch (item.getViewType()) {
                case ITEM_BUS_STOP_HEADER: {
                    GGBusStop stop = (GGBusStop) item.getData();
                    GGString title = stop.getCalloutTitle(false);
                    if (convertView != null) {
                        view = convertView;
                    } else {
                        view = UIUtil.inflate(getActivity(), R.layout.feature_info_row_header, parent, false);
                    }
                    // A stop without a callout title gets an empty header instead of failing on
                    // null.
                    UIUtil.setText(view, android.R.id.title, title == null ? "" : title.getValue());
                }
                break;
                case ITEM_DIR: {
                    final GGBusRouteDirection dir = (GGBusRouteDirection) item.getData();
                    if (convertView != null) {
                        view = convertView;
                    } else {
                        view = UIUtil.inflate(getActivity(), R.layout.row_title_and_icon, parent, false);
                    }
                    // The title-and-icon row is rebound fully each time: icon hidden, direction
                    // description in the title, and the subtitle line shown explicitly.
                    UIUtil.setVisibility(view, R.id.iconView, View.GONE);
                    UIUtil.setText(view, android.R.id.title, dir.getDescription());
                    UIUtil.setText(view, android.R.id.text1, dir.getDirectionDescription());
                    UIUtil.setVisibility(view, android.R.id.text1, View.VISIBLE);
                }
                break;
                case ITEM_ENTER_SEARCH_TERM: {
                    if (convertView != null) {
                        view = convertView;
                    } else {
                        view = UIUtil.inflate(getActivity(), R.layout.row_message, parent, false);
                    }
                    UIUtil.setText(view, android.R.id.title, Strings.getString("bus.findRoutes"));
                }
                break;
                case ITEM_NO_SEARCH_RESULTS: {
                    if (convertView != null) {
                        view = convertView;
                    } else {
                        view = UIUtil.inflate(getActivity(), R.layout.row_message, parent, false);
                    }
                    UIUtil.setText(view, android.R.id.title, Strings.getString("bus.noRoutesFound"));
                }
                break;
            }
            // Stays null if the item's type matches no case.
            return view;
        }

        @Override
        public int getViewTypeCount() {
            return ITEM_TYPE_COUNT;
        }

        // Left empty; nothing here changes rows for editing.
        @Override
        public void setEditing(View row, boolean isEditing) {
        }
    };
    /**
     * Null until onCreateView and when the inflated layout has no searchBar view; isSearchMode
     * treats null as not searching.
     */
    SearchBar searchBar;
    /**
     * Null means no query has been entered (prompt row); an empty list means the query matched
     * nothing; only search assigns it.
     */
    List<GGBusRouteDirection> searchResults;
    // endregion Instance Variables

    // region Operations
    public static BusRoutesFragment createByBusStop(int sid) {
        BusRoutesFragment ret = new BusRoutesFragment();
        Bundle args = new Bundle();
        args.putInt("sid", sid);
        ret.setArguments(args);
        return ret;
    }

    /**
     * Finishes the whole host activity, not just this fragment; does nothing once detached.
     */
    public void dismiss() {
        FragmentActivity act = getActivity();
        if (act != null) {
            act.finish();
        }
    }

    /**
     * Looked up in the store on every call; null when there is no "sid" argument or the store has
     * no stop with that id.
     */
    private GGBusStop getBusStop() {
        GGBusStop ret = null;
        Bundle args = getArguments();
        if (args != null && args.containsKey("sid")) {
            int sid = args.getInt("sid");
            ret = GGBusRouteStore.defaultStore().getBusStop(sid);
        }
        return ret;
    }

    /**
     * Shared source for the normal list and for search, so with a stop set, a search only matches
     * directions at that stop; may be null, which makeItems checks.
     */
    private List<GGBusRouteDirection> getListItems() {
        GGBusStop stop = getBusStop();
        List<GGBusRouteDirection> dirs;
        if (stop != null) {
            dirs = GGBusRouteStore.defaultStore().getRoutesByBusStop(stop.getSid());
        } else {
            dirs = GGBusRouteStore.defaultStore().getBusRouteDirections();
        }
        return dirs;
    }
    // endregion Operations

    // region Accessors
    public boolean isSearchMode() {
        return searchBar != null && searchBar.isSearchMode();
    }

    protected boolean isStandAlone() {
        Bundle args = getArguments();
        return args != null && args.containsKey("sid");
    }
    // endregion Accessors

    // region Methods
    private void makeItems() {
        List<GGListItem> items = new ArrayList<>();
        // In search mode the stop header is never shown, only the prompt, the no-results row or
        // the results.
        if (isSearchMode()) {
            if (searchResults == null) {
                items.add(new GGListItem(ITEM_ENTER_SEARCH_TERM));
            } else if (searchResults.size() == 0) {
                items.add(new GGListItem(ITEM_NO_SEARCH_RESULTS));
            } else {
                for (GGBusRouteDirection dir : this.searchResults) {
                    items.add(new GGListItem(ITEM_DIR, dir, true));
                }
            }
        } else {
            GGBusStop stop = getBusStop();
            if (stop != null) {
                items.add(new GGListItem(ITEM_BUS_STOP_HEADER, stop, false));
            }
            List<GGBusRouteDirection> dirs = getListItems();
            if (dirs != null) {
                for (GGBusRouteDirection dir : dirs) {
                    items.add(new GGListItem(ITEM_DIR, dir, true));
                }
            }
        }
        // Replaces the entire item list on each rebuild rather than patching it.
        listAdapter.setItems(items);
    }
    // endregion Methods

    // region Fragment Events
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListAdapter(listAdapter);
        // The observer is registered before requesting an update, so data that finishes loading
        // afterwards triggers a rebuild; makeItems then shows whatever is already in the store.
        GGBusRouteStore.defaultStore().kvo.addWeakObserver("busRouteDirections", kvoOnRouteDirections, false);
        GGBusRouteStore.defaultStore().updateBusRouteDataIfNotAvailable();
        // Runs before onCreateView, so searchBar is still null and the first build always uses the
        // non-search layout.
        makeItems();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;
        if (isStandAlone()) {
            v = inflater.inflate(R.layout.bus_routes_activity, container, false);
        } else {
            v = inflater.inflate(R.layout.bus_routes_fragment, container, false);
        }
        GGListActivity.applyStandardProperties((ListView) v.findViewById(android.R.id.list));
        searchBar = UIUtil.findViewById(v, R.id.searchBar, SearchBar.class);
        if (searchBar != null) {
            // Sends SearchBar callbacks (search, cancel, mode and query changes) to this fragment.
            searchBar.delegate.setWeak(this);
        }
        ListView listView = UIUtil.findViewById(v, android.R.id.list, ListView.class);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Hides the keyboard as soon as the user starts dragging the list with a finger.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL && searchBar != null) {
                    searchBar.dismissKeyboard();
                }
            }
        });
        // Closes the host activity through dismiss.
        UIUtil.setOnClickListener(v, R.id.dismissButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return v;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate, so store changes stop rebuilding this
        // fragment's adapter after it is destroyed.
        GGBusRouteStore.defaultStore().kvo.removeObserver("busRouteDirections", kvoOnRouteDirections);
        super.onDestroy();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Only direction rows react; header and message rows are ignored. The direction is written
        // to the shared state before the route screen is launched.
        GGListItem item = listAdapter.getListItem(position);
        if (item != null) {
            switch (item.getViewType()) {
                case ITEM_DIR:
                    GGBusRouteDirection dir = (GGBusRouteDirection) item.getData();
                    BusStates.current.setSelectedDirection(dir);
                    BusRouteActivity.startActivity(getActivity(), dir, true);
                    break;
            }
        }
    }
    // endregion Fragment Events

    // region SearchBar.Delegate
    @Override
    public void onSearch(SearchBar searchBar, String query) {
        // Runs the same search as live typing, then hides the keyboard.
        search(query);
        searchBar.dismissKeyboard();
    }

    @Override
    public void onSearchCancel(SearchBar searchBar) {

    }

    @Override
    public void onSearchModeChange(SearchBar searchBar, boolean wasOn, boolean isOn) {
        // searchResults is not cleared here, so turning search mode back on shows the last query's
        // results until the query changes.
        makeItems();
    }

    @Override
    public void onSearchQueryChanged(SearchBar searchBar) {
        // Filters again on every change of the query text.
        search(searchBar.getQuery());
    }

    protected void search(String query) {
        // A null or empty query resets to the prompt row rather than "no routes found"; a query
        // such as "3" filters the current source list through GGBusRouteDirection.filter.
        if (TextUtils.isEmpty(query)) {
            this.searchResults = null;
        } else {
            this.searchResults = GGBusRouteDirection.filter.apply(getListItems(), query);
        }
        makeItems();
    }
    // endregion SearchBar.Delegate
}
