/*
 * Drives the bus screens under Robolectric, starting from the map activity. Covered are the
 * download of route data on map start, browsing districts, stops and routes in the tab screen,
 * point-to-point journeys between picked stops, callout stops or map points, and route lines drawn
 * from the shape archive. No activity is really launched: next reads the intent an activity
 * started and builds the target from it, so each flow is stepped by hand. BusStates.current and
 * the default route store live for the whole process, and waits poll for downloads, searches and
 * drawing that finish asynchronously.
 */
package mo.gov.dscc.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polyline;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mo.gov.dscc.Config;
import mo.gov.dscc.GeoGuide;
import mo.gov.dscc.R;
import mo.gov.dscc.Settings;
import mo.gov.dscc.TestSupport;
import mo.gov.dscc.model.bus.GGBusRouteStore;
import mo.gov.dscc.screens.bus.BusRouteActivity;
import mo.gov.dscc.screens.bus.BusRouteResultActivity;
import mo.gov.dscc.screens.bus.BusRouteResultsActivity;
import mo.gov.dscc.screens.bus.BusRouteTabActivity;
import mo.gov.dscc.screens.bus.BusRoutesActivity;
import mo.gov.dscc.screens.bus.BusStates;
import mo.gov.dscc.screens.bus.BusStopDistrictsActivity;
import mo.gov.dscc.screens.bus.BusStopsActivity;
import mo.gov.dscc.util.DateUtil;
import mo.gov.dscc.util.GGUtil;

@RunWith(RobolectricTestRunner.class)
public class BusScreensTest {

    @BeforeClass
    public static void server() throws Exception {
        // Started once for the class. The route store downloads meta and data from it, and
        // serverHash reads from it.
        TestSupport.startServer();
    }

    /** The bus screens' state lives for the whole process; each test starts from none. */
    @Before
    public void noBusSelections() {
        // The point-to-point tab, no start or end stop (-1), and no results, chosen result or
        // direction.
        BusStates.current.setCurrentTab(BusStates.Tab.pointToPoint);
        BusStates.current.setStartStop(-1);
        BusStates.current.setEndStop(-1);
        BusStates.current.setSearchRouteResults(null);
        BusStates.current.setSelectedSearchRouteResult(null);
        BusStates.current.setSelectedDirection(null);
    }

    static ActivityController<MapActivity> startMap() throws InterruptedException {
        // Set before setup. The English row texts asserted below depend on the language chosen
        // here.
        Settings.setDisclaimerAccepted(true);
        Settings.setLanguage(Config.LanguageEnglish);
        final ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class, new Intent()).setup();
        // The map counts as initialised once its feature layer exists.
        TestSupport.waitFor("map initialised", () -> map.get().featureLayer != null);
        return map;
    }

    static GGBusRouteStore busData() throws InterruptedException {
        GGBusRouteStore store = GGBusRouteStore.defaultStore();
        // Fetches only when the shared store has no data, then waits until districts are loaded.
        store.updateBusRouteDataIfNotAvailable();
        TestSupport.waitFor("bus data", () -> store.getBusDistricts() != null);
        return store;
    }

    /** The activity the given one started last, created and resumed. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity consumes the oldest recorded intent, so repeated calls walk
        // through the activities started in order.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Checking the class makes a test fail at the step that went to the wrong screen.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The target is built from the very intent the source started, so its extras reach it.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static ListView list(FragmentActivity act, String tag) {
        // Runs pending main-looper work so fragments are attached and their lists filled before
        // the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        // With no tag, the first fragment of the activity is used.
        Fragment f = tag == null ? act.getSupportFragmentManager().getFragments().get(0) : act.getSupportFragmentManager().findFragmentByTag(tag);
        return f.getView().findViewById(android.R.id.list);
    }

    /** Clicks the first row whose text contains the given text. */
    static void click(ListView list, String text) {
        List<String> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).contains(text)) {
                // Each row view is built fresh with a null convertView, and the position is passed
                // as both position and id.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                // Idling runs the work the click posted before the caller checks its effects.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Failing with the actual rows shows what the list held instead.
        throw new AssertionError(text + " not in " + rows);
    }

    /** The texts of a list's rows: the title, a step's stop, or a result's "routes | stops | fare". */
    static List<String> rows(ListView list) {
        List<String> ret = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView title = row.findViewById(android.R.id.title);
            TextView stop = row.findViewById(R.id.stopLabel), route = row.findViewById(R.id.routeDesc);
            // A row with none of the title, stop label or route description reads as an empty
            // string, as the header row of the results list does.
            ret.add(title != null ? title.getText().toString() : stop != null ? stop.getText().toString()
                    : route != null ? route.getText() + " | " + ((TextView) row.findViewById(R.id.stopCount)).getText() + " | " + ((TextView) row.findViewById(R.id.fareLabel)).getText() : "");
        }
        return ret;
    }

    static String serverHash() throws Exception {
        // The test server's meta document, the same one the store compares hashes against.
        try (InputStream in = new URL("http://127.0.0.1:8731/bus/meta").openStream()) {
            // replaceAll keeps only the captured hash of word characters. Since . does not match
            // line breaks, this works only on a one-line response.
            return new String(in.readAllBytes(), "UTF-8").replaceAll(".*\"hash\":\"(\\w+)\".*", "$1");
        }
    }

    @Test
    public void mapStartDownloadsBusDataIntoTheDatabase() throws Exception {
        GGBusRouteStore store = GGBusRouteStore.defaultStore();
        // Closing the store and storing an older hash makes the map's start-up check see a changed
        // hash and download the data again.
        store.close();
        store.setHash("older");
        startMap();
        String hash = serverHash();
        // Done once the stored hash equals the server's and districts are loaded from the new
        // data.
        TestSupport.waitFor("new bus data", () -> hash.equals(store.getHash()) && store.getBusDistricts() != null);
        // The data must end up in a database file on disk, not only in memory.
        assertTrue(store.getDatabaseFile().isFile());
        // The last download time must equal the server's timestamp parsed in the configured time
        // zone.
        assertEquals(DateUtil.parseIso8601("2024-06-01T08:00:00", Config.getTimezone()), store.getLastDownload());
        assertEquals(3, store.getBusRoutes().size());
        assertEquals("Cathedral Lane", store.getBusStop(102).getName().getValueEn());
        assertEquals(4, store.getRouteDirection(1, "B").getStops().size());
    }

    @Test
    public void busTabsListDistrictsStopsAndRoutesAndAStopCalloutShowsItsPhoto() throws Exception {
        ActivityController<MapActivity> mapController = startMap();
        MapActivity map = mapController.get();
        busData();
        // The map's bus button opens the tab screen, whose three tabs are checked by tag.
        map.findViewById(R.id.busRouteButton).performClick();
        BusRouteTabActivity tabs = next(map, BusRouteTabActivity.class);
        TabHost host = tabs.findViewById(android.R.id.tabhost);
        for (String tag : new String[] {"pointToPoint", "routes", "stops"})
            assertNotNull(shadowOf(host).getSpecByTag(tag));

        host.setCurrentTabByTag("stops");
        ListView districts = list(tabs, "stops");
        // The stops tab lists a nearby entry first, then each area followed by its districts.
        assertEquals(Arrays.asList("Nearby Bus Stops", "Macao Peninsula", "Centre", "North", "Taipa", "Taipa Centre"), rows(districts));
        View stopsTab = tabs.getSupportFragmentManager().findFragmentByTag("stops").getView();
        // Tapping the field and typing filters the same list down to the matching stops, headed by
        // their area and district.
        stopsTab.findViewById(R.id.searchField).performClick();
        ((TextView) stopsTab.findViewById(R.id.searchField)).setText("water");
        assertEquals(Arrays.asList("Macao Peninsula → North", "M3 - Water Pit Street", "M5 - Water Pit Street"), rows(districts));
        // Cancelling the search brings the district rows back before one is clicked.
        stopsTab.findViewById(R.id.searchCancelButton).performClick();
        click(districts, "Centre");
        BusStopsActivity centre = next(tabs, BusStopsActivity.class);
        assertEquals(Arrays.asList("Macao Peninsula → Centre", "M1 - New Road", "M2 - Cathedral Lane", "M6 - Cathedral Lane"), rows(centre.getListView()));

        // A GPS fix is fed to the shadow location manager before the map's gps starts. The Nearby
        // entry then lists the two stops asserted below.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLongitude(113.5481);
        here.setLatitude(22.2001);
        here.setAccuracy(10);
        here.setTime(System.currentTimeMillis());
        ShadowLocationManager gps = shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        gps.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        gps.simulateLocation(here);
        map.gps.start();
        click(districts, "Nearby");
        assertEquals(Arrays.asList("M3 - Water Pit Street", "M5 - Water Pit Street"), rows(next(tabs, BusStopsActivity.class).getListView()));

        // The routes tab has six rows, one per route direction. A direction is picked by its label
        // text.
        host.setCurrentTabByTag("routes");
        ListView routes = list(tabs, "routes");
        assertEquals(6, rows(routes).size());
        click(routes, "2 Taipa Pier → Cathedral Lane");
        BusRouteActivity route = next(tabs, BusRouteActivity.class);
        // The route screen starts with the direction title, then lists its stops in riding order.
        assertEquals(Arrays.asList("2 Taipa Pier → Cathedral Lane (Inbound)", "T2 - Taipa Pier", "T4 - Taipa Square", "M6 - Cathedral Lane"),
                rows(list(route, null)));
        // Opening the tab screen again restarts the route screen chosen before, because BusStates
        // still holds that direction. This is why the selections are cleared before each test.
        map.findViewById(R.id.busRouteButton).performClick();
        BusRouteTabActivity reopened = next(map, BusRouteTabActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("the chosen route opens again", BusRouteActivity.class.getName(),
                shadowOf(reopened).getNextStartedActivity().getComponent().getClassName());

        // Choosing a stop sends an intent to the map. newIntent delivers it to the running map
        // activity, which shows the stop's callout with its bus button.
        click(centre.getListView(), "M2");
        mapController.newIntent(shadowOf(centre).getNextStartedActivity());
        TestSupport.waitFor("stop callout", () -> map.mapView.findViewById(R.id.bus_button) != null);
        assertEquals(View.VISIBLE, map.mapView.findViewById(R.id.bus_button).getVisibility());
        ImageView photo = map.mapView.findViewById(R.id.imageView);
        // The stop photo loads asynchronously, so its visibility is polled.
        TestSupport.waitFor("stop photo", () -> photo.getVisibility() == View.VISIBLE);
        // On a bus stop callout the info button opens the routes through that stop, headed by the
        // stop itself.
        map.mapView.findViewById(R.id.info_button).performClick();
        BusRoutesActivity stopRoutes = next(map, BusRoutesActivity.class);
        assertEquals(Arrays.asList("M2 - Cathedral Lane", "1 New Road → North Terminus", "2 Cathedral Lane → Taipa Pier"),
                rows(list(stopRoutes, null)));
    }

    @Test
    public void pointToPointBetweenAPickedStopAndACalloutStopListsResultsAndSteps() throws Exception {
        ActivityController<MapActivity> mapController = startMap();
        MapActivity map = mapController.get();
        GGBusRouteStore store = busData();
        map.findViewById(R.id.busRouteButton).performClick();
        BusRouteTabActivity tabs = next(map, BusRouteTabActivity.class);
        ListView p2p = list(tabs, "pointToPoint");
        // Tapping the search row at position 2 before any stop is chosen only shows a toast asking
        // for a stop.
        p2p.performItemClick(null, 2, 2);
        assertEquals(tabs.getString(R.string.bus_pleaseSelectBusStop), ShadowToast.getTextOfLatestToast());

        // Row 0 picks the start stop through the district picker and a stop list.
        p2p.performItemClick(null, 0, 0);
        Intent toPicker = shadowOf(tabs).getNextStartedActivity();
        BusStopDistrictsActivity picker = Robolectric.buildActivity(BusStopDistrictsActivity.class, toPicker).setup().get();
        click(list(picker, null), "Centre");
        Intent toStops = shadowOf(picker).getNextStartedActivity();
        BusStopsActivity stops = Robolectric.buildActivity(BusStopsActivity.class, toStops).setup().get();
        click(stops.getListView(), "M1");
        // Results are handed back by hand, first from the stop list to the picker and then from
        // the picker to the tab screen, in that order.
        shadowOf(picker).receiveResult(toStops, shadowOf(stops).getResultCode(), shadowOf(stops).getResultIntent());
        shadowOf(tabs).receiveResult(toPicker, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The M1 row resolves to stop id 101.
        assertEquals(101, BusStates.current.getStartStop());

        // Showing stop 201's callout and choosing the second dialog item makes it the destination
        // and brings the tab screen to the top.
        map.callout.showCallout(store.getBusStop(201), false, false);
        map.mapView.findViewById(R.id.bus_button).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(shadowOf(map).getNextStartedActivity().getBooleanExtra("toTop", false));
        // Row 0 shows the start stop and row 1 the destination.
        assertEquals("M1 - New Road", label(p2p, 0, R.id.startStopLabel));
        assertEquals("T1 - Taipa Square", label(p2p, 1, R.id.destinationStopLabel));

        p2p.performItemClick(null, 2, 2);
        // With both stops set, the search row opens the results screen.
        BusRouteResultsActivity results = next(tabs, BusRouteResultsActivity.class);
        // Results arrive asynchronously. Two rows means the header plus one journey.
        TestSupport.waitFor("results", () -> rows(results.getListView()).size() == 2);
        // The journey row reads routes, stop count and fare: 10.2 is the leg fares 6.0 and 4.2
        // asserted below.
        assertEquals(Arrays.asList("", "1 > 2 | 2 | 10.2"), rows(results.getListView()));
        click(results.getListView(), "1 > 2");
        BusRouteResultActivity steps = next(results, BusRouteResultActivity.class);
        // Each leg is a route header followed by its boarding and alighting stops. The transfer at
        // M2 appears in both legs.
        assertEquals(Arrays.asList("1 - New Road - North", "M1 - New Road", "M2 - Cathedral Lane",
                "2 - Cathedral Lane - Taipa Pier", "M2 - Cathedral Lane", "T1 - Taipa Square"), rows(steps.getListView()));
        // A leg's fare appears on its boarding stop row (rows 1 and 4), with a dollar sign and one
        // decimal.
        assertEquals("$6.0", label(steps.getListView(), 1, R.id.fareLabel));
        assertEquals("$4.2", label(steps.getListView(), 4, R.id.fareLabel));
    }

    @Test
    public void routeDirectionAndPointToPointResultAreDrawnOnTheMapFromTheShapeArchive() throws Exception {
        ActivityController<MapActivity> mapController = startMap();
        MapActivity map = mapController.get();
        GGBusRouteStore store = busData();
        // Route lines come from the shape archive unpacked into the cache, so the test waits for
        // route.shp before drawing anything.
        TestSupport.waitFor("shape archive unpacked", () -> new File(map.getCacheDir(), "shape/route.shp").isFile());

        BusRouteActivity.startActivity(map, store.getRouteDirection(1, "A"), false);
        BusRouteActivity route = next(map, BusRouteActivity.class);
        // The map button sends the map an intent, and newIntent delivers it to the running map
        // activity.
        route.findViewById(R.id.showMapButton).performClick();
        mapController.newIntent(shadowOf(route).getNextStartedActivity());
        // One polyline whose points are the ends of each link in turn, so stops inside the route
        // appear twice.
        assertLine(map, stops(store, 101, 102, 102, 103, 103, 104, 104, 104));
        // One pin for each of the direction's four stops, added after the line.
        TestSupport.waitFor("stop pins", () -> map.featureLayer.getGraphicIDs().length == 4);

        // Setting the stops in BusStates directly skips the pickers. The results screen searches
        // from them when it is created.
        BusStates.current.setStartStop(101);
        BusStates.current.setEndStop(201);
        BusRouteResultsActivity results = Robolectric.buildActivity(BusRouteResultsActivity.class).setup().get();
        TestSupport.waitFor("results", () -> rows(results.getListView()).size() == 2);
        click(results.getListView(), "1 > 2");
        BusRouteResultActivity steps = next(results, BusRouteResultActivity.class);
        steps.findViewById(R.id.showMapButton).performClick();
        mapController.newIntent(shadowOf(steps).getNextStartedActivity());
        // A journey draws one polyline per leg: 101 to 102, then 102 to 201.
        assertLine(map, stops(store, 101, 102), stops(store, 102, 201));
        // Three pins for the journey's distinct stops: 101, 102 and 201.
        TestSupport.waitFor("journey pins", () -> map.featureLayer.getGraphicIDs().length == 3);
    }

    @Test
    public void aMapPointTakesTheNearestStopWithinTheSearchRadius() throws Exception {
        MapActivity map = startMap().get();
        busData();
        // The start is a map point, and turning it into a search needs the map's spatial
        // reference.
        BusStates.current.setSpatialReference(map.mapView.getSpatialReference());
        BusStates.current.setEndStop(201);
        // From this point the stop found within the default radius leads to the two-leg journey to
        // 201.
        assertEquals("1 > 2 | 2 | 10.2", searchFrom(113.5404, 22.1902).get(1));
        // Widening search_radius to 1000 lets the second point reach a stop served by route 2
        // alone, a single leg costing 4.2.
        GeoGuide.getSettings().edit().putString("search_radius", "1000").commit();
        assertEquals("2 | 1 | 4.2", searchFrom(113.5435, 22.1921).get(1));
        GeoGuide.getSettings().edit().remove("search_radius").commit();
        // With the default radius restored, a far point finds no stop, and the list holds only the
        // no-routes row.
        assertEquals(Arrays.asList("No routes found"), searchFrom(113.5300, 22.1300));
    }

    static List<String> searchFrom(double lon, double lat) throws InterruptedException {
        // Sets a named map point as the start and clears old results, so the wait below sees only
        // this search.
        BusStates.current.setStartStop(GGUtil.toMapPoint(new Point(lon, lat)), "here");
        BusStates.current.setSearchRouteResults(null);
        BusRouteResultsActivity results = Robolectric.buildActivity(BusRouteResultsActivity.class).setup().get();
        TestSupport.waitFor("search done", () -> BusStates.current.getSearchRouteResults() != null);
        // The wait watches BusStates. Idling afterwards lets the list show the results before its
        // rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        return rows(results.getListView());
    }

    @Test
    public void theRouteLineCoversTheRiddenLinksOfTheRightDirectionAndFollowsTheLastSelection() throws Exception {
        ActivityController<MapActivity> mapController = startMap();
        MapActivity map = mapController.get();
        GGBusRouteStore store = busData();
        // From 113 to 101, route 1 is ridden the other way, so the line must use that direction's
        // links: 113 to 112, then 112 to 101.
        BusStates.current.setStartStop(113);
        BusStates.current.setEndStop(101);
        BusRouteResultsActivity results = Robolectric.buildActivity(BusRouteResultsActivity.class).setup().get();
        TestSupport.waitFor("results", () -> rows(results.getListView()).size() == 2);
        // Clicking the result is enough to draw its line on the map.
        click(results.getListView(), "1");
        assertLine(map, stops(store, 113, 112, 112, 101));

        // Opening route 2 direction A afterwards replaces the journey's line, so the map follows
        // the latest selection.
        BusRouteActivity.startActivity(map, store.getRouteDirection(2, "A"), false);
        assertLine(map, stops(store, 102, 201, 201, 202, 202, 202));
    }

    /** The bus route layer comes to hold one polyline per route, through the given points. */
    @SafeVarargs
    static void assertLine(MapActivity map, List<Point>... lines) throws InterruptedException {
        // Polls until the layer's lines equal the expected ones, comparing point by point.
        TestSupport.waitFor("route line " + Arrays.asList(lines), () -> Arrays.asList(lines).equals(lines(map)));
    }

    static List<List<Point>> lines(MapActivity map) {
        int[] ids = map.busRouteLayer.getGraphicIDs();
        // Sorting the graphic IDs gives a fixed order to compare against the expected lines.
        Arrays.sort(ids);
        List<List<Point>> ret = new ArrayList<>();
        for (int id : ids) {
            Polyline line = (Polyline) map.busRouteLayer.getGraphic(id).getGeometry();
            List<Point> points = new ArrayList<>();
            for (int k = 0; k < line.getPointCount(); k++)
                points.add(line.getPoint(k));
            ret.add(points);
        }
        return ret;
    }

    static List<Point> stops(GGBusRouteStore store, int... sids) {
        List<Point> ret = new ArrayList<>();
        // A repeated stop id repeats its point, as the link-end lists above need.
        for (int sid : sids)
            ret.add(store.getBusStop(sid).getPoint());
        return ret;
    }

    static String label(ListView list, int row, int id) {
        // Builds a fresh row view for the position and reads the text of the given label.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }
}
