/*
 * Checks the bus data model under Robolectric, using the server started once for the class. The
 * route store should download data only when the server's meta hash differs from the stored one,
 * and a reload should publish new objects. Journey results should price each leg and the whole
 * journey. The CSV, DBF and shape readers should read the bundled shape files, or a copy written
 * to the cache directory. The store is the process-wide default one, so the first test waits for
 * any earlier download to settle before it counts imports.
 */
package mo.gov.dscc.model.bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mo.gov.dscc.TestSupport;
import mo.gov.dscc.util.BusRouteCsvFile;
import mo.gov.dscc.util.DbfFile;
import mo.gov.dscc.util.KvoObserver;
import mo.gov.dscc.util.ShapeFile;

@RunWith(RobolectricTestRunner.class)
public class BusRulesTest {

    @BeforeClass
    public static void server() throws Exception {
        // Started once before any test. The default store downloads its meta and data from this
        // server.
        TestSupport.startServer();
    }

    @Test
    public void dataIsFetchedOnlyWhenTheMetaHashDiffersFromTheStoredOne() throws Exception {
        GGBusRouteStore store = GGBusRouteStore.defaultStore();
        // Fetches only if the shared store has no data yet. A previous test may already have
        // filled it.
        store.updateBusRouteDataIfNotAvailable();
        // Waiting for both assets to stop downloading, and not only for districts, keeps a
        // download still in flight from being counted as an import below.
        TestSupport.waitFor("bus data", () -> store.getBusDistricts() != null
                && !store.busRouteMetaAsset.isDownloading() && !store.busRouteDataAsset.isDownloading());
        // The hash of the current data, which the forced reload below must bring back.
        String hash = store.getHash();
        // A one-element array, so the anonymous observer can raise a count that the test reads
        // afterwards.
        int[] imports = {0};
        KvoObserver onImport = new KvoObserver() {
            @Override
            public void onChange(Object object, String key, Object oldValue, Object newValue, boolean isPrior) {
                imports[0]++;
            }
        };
        // Each change of lastDownload is counted as one import of route data.
        store.kvo.addObserver("lastDownload", onImport, false);

        // The stored hash still matches the server's. The check therefore fetches only the meta
        // asset, the data asset never starts, and no import is counted.
        store.checkForUpdates();
        TestSupport.waitFor("meta checked", () -> !store.busRouteMetaAsset.isDownloading());
        assertFalse(store.busRouteDataAsset.isDownloading());
        assertEquals(0, imports[0]);

        // A reload publishes new objects and leaves the shown ones as they were.
        List<GGBusRoute> shownRoutes = store.getBusRoutes();
        // Route 1 direction B and its stop list as shown before the reload, kept to prove below
        // that the reload leaves them untouched.
        GGBusRouteDirection shown = store.getRouteDirection(1, "B");
        List<GGBusRouteStop> shownStops = shown.getStops();
        // A stored hash that differs from the server's makes the next check download and import
        // the data again.
        store.setHash("changed on the server");
        store.checkForUpdates();
        // Done once exactly one import happened, the hash is back to the server's value, and the
        // route list is a new object.
        TestSupport.waitFor("data imported", () -> imports[0] == 1 && hash.equals(store.getHash())
                && store.getBusRoutes() != shownRoutes);
        // The old direction still returns the very same list, while the freshly published
        // direction has as many stops.
        assertSame(shownStops, shown.getStops());
        assertEquals(shownStops.size(), store.getRouteDirection(1, "B").getStops().size());
        // Removing the observer keeps later uses of the shared default store from raising this
        // test's counter.
        store.kvo.removeObserver("lastDownload", onImport);
    }

    @Test
    public void aLegCostsItsFirstPositiveStopFareAndAJourneyTheSumOfItsLegs() {
        // Leg 1's first stop has fare 0, so the leg costs the next stop's 6 and not the later 5.
        // Leg 2 costs 4.2, and leg 3 has no positive fare and costs 0.
        List<Object> legs = Arrays.asList(
                leg("1", stop(101, 0), stop(102, 6), stop(103, 5)),
                leg("2", stop(102, 4.2), stop(201, 0)),
                leg("3", stop(202, 0), stop(203, 0)));
        // create takes raw result maps, each with a stopCount and its legs under routes, together
        // with the store, and returns one result per map.
        GGBusRouteResult result = GGBusRouteResult.create(Arrays.asList(map("stopCount", 4, "routes", legs)), GGBusRouteStore.defaultStore()).get(0);
        assertEquals(6, result.getRoutes().get(0).getFare(), 0);
        assertEquals(4.2, result.getRoutes().get(1).getFare(), 0);
        assertEquals(0, result.getRoutes().get(2).getFare(), 0);
        // 6 + 4.2 + 0 = 10.2. The delta absorbs floating-point rounding of the sum.
        assertEquals(10.2, result.getFare(), 1e-9);
        // The description joins the legs' route numbers with " > " in leg order.
        assertEquals("1 > 2 > 3", result.getRouteDesc());
    }

    /**
     * A raw leg: the route number under rno and its stop maps, in riding order, under routine.
     */
    static Map<String, Object> leg(String rno, Object... routine) {
        return map("rno", rno, "routine", Arrays.asList(routine));
    }

    static Map<String, Object> stop(int sid, double fare) {
        return map("sid", sid, "fare", fare);
    }

    /**
     * Builds a map from alternating key and value arguments. Keys must be strings, and an odd
     * argument count throws ArrayIndexOutOfBoundsException on the last key.
     */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2)
            m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @Test
    public void theShapeReadersReadTheBundledFilesUnlessACopyWasDownloaded() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        BusRouteCsvFile csv = new BusRouteCsvFile(ctx, "shape/BUS_ROUTE_SEQ.csv");
        DbfFile dbf = new DbfFile(ctx, "shape/route.dbf", "NETWORK_ID,*ROUTE_NOS");
        ShapeFile shp = new ShapeFile(ctx, "shape/route.shp");
        // The readers load asynchronously, so their ready flags are polled before any query.
        TestSupport.waitFor("bundled files read", () -> csv.bIsReady() && dbf.bIsReady() && shp.bReady);
        // Lookups return pipe- and comma-joined strings. Route 1 stop 102 direction A yields one
        // entry; route 3 direction B yields two.
        assertEquals("1002|2", csv.getRouteNetworkIDs("1", "102", "A"));
        assertEquals("1017|1,1018|2", csv.getRouteAllNetworkIDs("3", "B"));
        // Both lookups return a route|stop|direction key for stop 102's neighbour:
        // getKeyByPrevious gives stop 103 and getKeyByNext gives stop 101.
        assertEquals("1|103|A", csv.getKeyByPrevious("1", "102", "A"));
        assertEquals("1|101|A", csv.getKeyByNext("1", "102", "A"));
        // getRecords returns zero-based record numbers whose field equals the value. ROUTE_NOS 2
        // matches six consecutive records.
        assertEquals(Arrays.asList(1), dbf.getRecords("NETWORK_ID", "1002"));
        assertEquals(Arrays.asList(8, 9, 10, 11, 12, 13), dbf.getRecords("ROUTE_NOS", "2"));
        // sortRecordset reorders the given record numbers by the named field, turning 8, 0, 14
        // into 0, 8, 14.
        assertEquals(Arrays.asList(0, 8, 14), dbf.sortRecordset(Arrays.asList(8, 0, 14), "ROUTE_NOS"));
        assertEquals(new GregorianCalendar(2024, Calendar.JUNE, 1).getTime(), dbf.dbFileDate);
        // Eighteen shapes are read. The second has two points and starts at a larger x than the
        // first.
        assertEquals(18, shp.m_ObjList.size());
        assertEquals(2, shp.m_ObjList.get(1).getPointCount());
        assertTrue(shp.m_ObjList.get(1).getPoint(0).getX() > shp.m_ObjList.get(0).getPoint(0).getX());

        // A file under the cache directory's shape folder takes the place of the bundled asset
        // with the same relative path.
        File shape = new File(ctx.getCacheDir(), "shape");
        shape.mkdirs();
        // The copy holds only route 9 rows, one of which has its middle fields empty.
        Files.write(new File(shape, "BUS_ROUTE_SEQ.csv").toPath(), "9,9,C,1,900,1\n9,9,C,1,,,7000\n".getBytes("UTF-8"));
        BusRouteCsvFile downloaded = new BusRouteCsvFile(ctx, "shape/BUS_ROUTE_SEQ.csv");
        TestSupport.waitFor("downloaded file read", downloaded::bIsReady);
        assertEquals("7000|1", downloaded.getRouteNetworkIDs("9", "900", "C"));
        // Route 1 exists only in the bundled file. An empty result shows that the copy replaced
        // the bundled file rather than being merged with it.
        assertEquals("", downloaded.getRouteAllNetworkIDs("1", "A"));
    }
}
