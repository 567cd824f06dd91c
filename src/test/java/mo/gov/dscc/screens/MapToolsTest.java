/*
 * Robolectric tests that drive the map screen as a user would and check what it shows. They cover
 * distance and area measurement with its editing buttons and unit menus, the location button and
 * how incoming fixes are chosen and followed, the traffic-direction layer, the compass icon and
 * scale ruler, and the conversion of longitude and latitude to map coordinates. Each test opens a
 * map through mapAt at a fixed resolution, so that screen pixels stand for known metres. It then
 * taps or clicks and idles the main looper before asserting. A local server is started once for
 * the class before any map is built.
 */
package mo.gov.dscc.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.esri.android.map.GGLocationService;
import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.LayerState;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import mo.gov.dscc.R;
import mo.gov.dscc.Settings;
import mo.gov.dscc.TestSupport;
import mo.gov.dscc.util.GGUtil;

@RunWith(RobolectricTestRunner.class)
public class MapToolsTest {

    @BeforeClass
    public static void server() throws Exception {
        TestSupport.startServer();
    }

    /** The map screen at the given resolution (metres per pixel). */
    static MapActivity mapAt(double resolution) throws InterruptedException {
        // The idle after zooming runs the work the zoom posted before the caller taps, so pixel
        // offsets convert at exactly this resolution.
        MapActivity map = StartAndMapTest.startMap(new Intent());
        map.mapView.zoomToResolution(map.mapView.getCenter(), resolution);
        idle();
        return map;
    }

    static void idle() {
        // Runs every task queued on the main looper; this is how posted UI updates, dialogs and
        // setting callbacks take effect in these tests.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tap(MapActivity map, float x, float y) {
        // A tap is a down and an up at the same point and time with no movement between them, so
        // the map sees a tap and not a drag.
        long t = SystemClock.uptimeMillis();
        map.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        map.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    static void click(MapActivity map, int id) {
        map.findViewById(id).performClick();
        idle();
    }

    static String result(MapActivity map) {
        // Returns null while the result group is hidden, which is how the tests tell that no
        // measurement is shown; otherwise it joins value and unit, e.g. "200 m".
        if (map.findViewById(R.id.measurementResultGroup).getVisibility() != View.VISIBLE)
            return null;
        return ((TextView) map.findViewById(R.id.measurementResultLabel)).getText() + " "
                + ((TextView) map.findViewById(R.id.measurementUnitLabel)).getText();
    }

    /** Opens the unit menu from its button and picks the entry with that title. */
    static void pickUnit(MapActivity map, String title) {
        click(map, R.id.measurementUnitButton);
        // The menu is the latest dialog shown and entries are matched on their text; an absent
        // title fails the test rather than leaving the unit unchanged.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < menu.getListView().getCount(); ++i) {
            if (title.equals(menu.getListView().getAdapter().getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no unit " + title);
    }

    @Test
    public void measureDistanceWithUndoDeleteClearAndUnitMenu() throws InterruptedException {
        // At 1 m/px a pixel offset is a length in metres, so taps 100 px apart are 100 m apart.
        MapActivity map = mapAt(1);
        click(map, R.id.measurementButton);
        assertEquals(View.VISIBLE, map.findViewById(R.id.measurementTopBar).getVisibility());
        tap(map, 40, 100);
        // One point makes no line yet, so no result is shown.
        assertNull(result(map));
        tap(map, 140, 100);
        tap(map, 140, 200);
        // (40,100) to (140,100) to (140,200) is 100 m east plus 100 m south.
        assertEquals("200 m", result(map));

        // The tap lands on the middle vertex, which the delete button then removes, leaving the
        // diagonal from (40,100) to (140,200): √(100²+100²) ≈ 141.4 m.
        tap(map, 140, 100);
        click(map, R.id.measurementDeleteVertexButton);
        assertEquals("141.4 m", result(map));
        click(map, R.id.measurementUndoButton);
        assertEquals("200 m", result(map));
        // Clear empties the line and disables its own button until there is something to clear
        // again.
        click(map, R.id.measurementClearButton);
        assertNull(result(map));
        assertFalse(map.findViewById(R.id.measurementClearButton).isEnabled());
        // Undo after a clear is expected to bring back a single 100 m segment, not the full 200 m
        // line.
        click(map, R.id.measurementUndoButton);
        assertEquals("100 m", result(map));

        // Picking the kilometre entry stores its unit id in the settings and redraws the same 100
        // m as 0.1 km.
        pickUnit(map, "公里");
        assertEquals(9036, Settings.getDistanceUnitId());
        assertEquals("0.1 km", result(map));

        // undone back to one point, a tap on the undone segment's midpoint adds a point
        click(map, R.id.measurementUndoButton);
        assertNull(result(map));
        // The points are now (40,100), (90,100) and (140,250): 50 m plus √(50²+150²) ≈ 158.1 m
        // gives 208.1 m, shown as 0.208 km.
        tap(map, 90, 100);
        tap(map, 140, 250);
        assertEquals("0.208 km", result(map));
    }

    @Test
    public void measureAreaWithItsUnitMenu() throws InterruptedException {
        MapActivity map = mapAt(1);
        click(map, R.id.measurementButton);
        // In area mode the taps close into a polygon; two points enclose nothing, so there is no
        // result until the third tap.
        click(map, R.id.measurementTypeAreaButton);
        tap(map, 40, 100);
        tap(map, 140, 100);
        assertNull(result(map));
        tap(map, 140, 200);
        // The right triangle with 100 m legs encloses half of 100 × 100 = 5,000 m².
        assertEquals("5,000 m²", result(map));

        // The area unit is stored apart from the distance unit, which keeps its own id.
        pickUnit(map, "平方公里");
        assertEquals(9036, Settings.getAreaUnitId());
        assertEquals(9001, Settings.getDistanceUnitId());
        assertEquals("0.005 km²", result(map));
    }

    @Test
    public void lengthAndAreaInEachUnit() throws InterruptedException {
        MapActivity map = mapAt(1);
        click(map, R.id.measurementButton);
        // at 1 m/px: an L of 200 m, or a triangle of 5,000 m²
        tap(map, 40, 100);
        tap(map, 140, 100);
        tap(map, 140, 200);
        // The ids pair index by index with the expected strings. For example 200 m / 0.3048 ≈
        // 656.2 ft and 200 / 1609.344 ≈ 0.124 mi, while 5,000 m² is ≈ 53,820 ft² and ≈ 0.00193
        // mi².
        int[] units = {9001, 9036, 9002, 9093};
        String[] lengths = {"200 m", "0.2 km", "656 ft", "0.124 mi"};
        String[] areas = {"5,000 m²", "0.005 km²", "53,820 ft²", "0.00193 mi²"};
        for (int i = 0; i < units.length; ++i) {
            // Setting the unit directly, not through the menu, must still refresh the label once
            // the looper runs.
            Settings.setDistanceUnitId(units[i]);
            idle();
            assertEquals(lengths[i], result(map));
        }
        // The same three points are reused as the triangle, so only the area unit changes the
        // figure in this loop.
        click(map, R.id.measurementTypeAreaButton);
        for (int i = 0; i < units.length; ++i) {
            Settings.setAreaUnitId(units[i]);
            idle();
            assertEquals(areas[i], result(map));
        }
    }

    /**
     * Every fix gets the current elapsed realtime, so the wall-clock time set here is what differs
     * between fixes.
     */
    static Location fix(String provider, double lon, double lat, float accuracy, long time) {
        Location l = new Location(provider);
        l.setLongitude(lon);
        l.setLatitude(lat);
        l.setAccuracy(accuracy);
        l.setTime(time);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /** The device's location manager, with both location sources on. */
    static ShadowLocationManager locationManager(MapActivity map) {
        // Both providers are enabled so the location button starts at once; the GPS test later
        // turns one off to provoke the prompt.
        ShadowLocationManager lm = shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE));
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        return lm;
    }

    @Test
    public void gpsButtonShowsTheFixFollowsItAndStops() throws InterruptedException {
        MapActivity map = mapAt(0.25);
        ShadowLocationManager lm = locationManager(map);
        GGLocationService ls = map.mapView.getGGLocationService();
        // With both sources on, the button starts the service directly and shows no dialog.
        click(map, R.id.gpsButton);
        assertTrue(ls.isStarted());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        long t = System.currentTimeMillis();
        lm.simulateLocation(fix(LocationManager.GPS_PROVIDER, 113.5439, 22.1987, 30, t));
        idle();
        // The map centres on the fix after it is converted to map coordinates.
        Point p = GGUtil.toMapPoint(ls.getLocation());
        assertEquals(p.getX(), map.mapView.getCenter().getX(), 1e-6);
        assertEquals(p.getY(), map.mapView.getCenter().getY(), 1e-6);
        GraphicsLayer layer = (GraphicsLayer) ls.getLayer();
        // The accuracy circle is the polygon graphic on the location layer; its envelope is read
        // from the polygon found there.
        Envelope circle = new Envelope();
        for (int id : layer.getGraphicIDs()) {
            if (layer.getGraphic(id).getGeometry() instanceof Polygon)
                layer.getGraphic(id).getGeometry().queryEnvelope(circle);
        }
        // The circle's width is twice the 30 m accuracy, and the circle is centred on the fix.
        assertEquals(60, circle.getWidth(), 0.5);
        assertEquals(p.getX(), (circle.getXMin() + circle.getXMax()) / 2, 0.5);

        // a fix out of sight: the map follows it and zooms to 1:2000
        lm.simulateLocation(fix(LocationManager.GPS_PROVIDER, 113.5489, 22.1987, 30, t + 1000));
        idle();
        Point q = GGUtil.toMapPoint(ls.getLocation());
        assertEquals(q.getX(), map.mapView.getCenter().getX(), 1e-6);
        assertEquals(2000, map.mapView.getScale(), 1e-6);

        // A second press stops the service, hides its layer and unregisters every listener from
        // the location manager.
        click(map, R.id.gpsButton);
        assertFalse(ls.isStarted());
        assertFalse(LayerState.visible(layer));
        assertTrue(lm.getLocationUpdateListeners().isEmpty());

        // With one source off, the button asks the user instead, and the positive answer opens the
        // system location-source settings.
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        click(map, R.id.gpsButton);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(map.getString(R.string.msg_notAllLocationSourcesAreCurrentlyEnabled), shadowOf(prompt).getMessage());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(map).getNextStartedActivity().getAction());
    }

    @Test
    public void betterLocationChoice() throws InterruptedException {
        MapActivity map = mapAt(1);
        ShadowLocationManager lm = locationManager(map);
        GGLocationService ls = map.mapView.getGGLocationService();
        click(map, R.id.gpsButton);
        String net = LocationManager.NETWORK_PROVIDER, gps = LocationManager.GPS_PROVIDER;
        long t = System.currentTimeMillis();
        Object[][] fixes = {
                // provider, seconds after t, accuracy, taken
                {net, 0, 50f, true},
                {gps, 10, 300f, false},    // newer, less accurate, other provider
                {net, 20, 260f, false},    // newer, same provider, 210 m worse
                {net, 30, 240f, true},     // newer, same provider, 190 m worse
                {gps, -60, 10f, true},     // older but more accurate
                {net, -200, 5f, false},    // more accurate, but more than 2 minutes older
                {gps, 200, 900f, true},    // more than 2 minutes newer
        };
        for (Object[] f : fixes) {
            // The previous accuracy, or -1 before any fix, is what must remain when a fix is
            // rejected.
            float before = ls.getLocation() == null ? -1 : ls.getLocation().getAccuracy();
            lm.simulateLocation(fix((String) f[0], 113.5439, 22.1987, (Float) f[2], t + 1000L * (Integer) f[1]));
            idle();
            float after = ls.getLocation().getAccuracy();
            // Taken fixes replace the current one, so after equals their accuracy; rejected ones
            // leave before in place. Times count from t, not from the fix held: the -200 s fix is
            // 140 s older than the -60 s fix held then, and the +200 s fix is 260 s newer. The
            // message names the row that failed.
            assertEquals(f[0] + " " + f[1], (Boolean) f[3] ? (Float) f[2] : before, after, 0);
        }
    }

    static int imageOf(MapActivity map, int id) {
        // The resource id the button's drawable was created from lets the icon be compared with a
        // drawable resource.
        return shadowOf(((ImageButton) map.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void trafficDirectionButtonTogglesSettingAndLayer() throws InterruptedException {
        MapActivity map = mapAt(0.5);
        // At 0.5 m/px the map is at level 9, where the button and layer show by default.
        assertEquals(View.VISIBLE, map.tdButton.getVisibility());
        assertTrue(LayerState.visible(map.trafficDirLayer));
        // Each click flips the stored setting, the layer and the button icon together.
        click(map, R.id.trafficDirectionButton);
        assertFalse(Settings.isTrafficDirectionMapEnabled());
        assertFalse(LayerState.visible(map.trafficDirLayer));
        assertEquals(R.drawable.traffic_direction_off, imageOf(map, R.id.trafficDirectionButton));
        click(map, R.id.trafficDirectionButton);
        assertTrue(Settings.isTrafficDirectionMapEnabled());
        assertTrue(LayerState.visible(map.trafficDirLayer));
        assertEquals(R.drawable.traffic_direction_on, imageOf(map, R.id.trafficDirectionButton));
    }

    @Test
    public void trafficDirectionOnlyFromLevelNineAndNotOverAerialPhotos() throws InterruptedException {
        MapActivity map = mapAt(1);
        // At 1 m/px the map is at level 8, so the button is gone and the layer hidden.
        assertEquals(8, map.mapLayer.getCurrentLevel());
        assertEquals(View.GONE, map.tdButton.getVisibility());
        assertFalse(LayerState.visible(map.trafficDirLayer));
        // Zooming to 0.5 m/px reaches level 9 and shows both.
        map.mapView.zoomToResolution(null, 0.5);
        idle();
        assertEquals(9, map.mapLayer.getCurrentLevel());
        assertEquals(View.VISIBLE, map.tdButton.getVisibility());
        assertTrue(LayerState.visible(map.trafficDirLayer));

        // With aerial photos enabled, a new map at level 9 still hides the button and the layer.
        Settings.setAerophotoMapEnabled(true);
        MapActivity aerial = mapAt(0.5);
        assertEquals(9, aerial.mapLayer.getCurrentLevel());
        assertEquals(View.GONE, aerial.tdButton.getVisibility());
        assertFalse(LayerState.visible(aerial.trafficDirLayer));
    }

    static boolean compassShown(MapActivity map) {
        // The compass counts as shown while its drawable holds a bitmap; a null bitmap means it is
        // hidden.
        return ((BitmapDrawable) map.compassButton.getDrawable()).getBitmap() != null;
    }

    @Test
    public void compassIconAndScaleRulerFollowTheirSettings() throws InterruptedException {
        MapActivity map = mapAt(1);
        assertTrue(compassShown(map));
        // The compass button toggles both the stored setting and the icon.
        click(map, R.id.compassButton);
        assertFalse(Settings.isCompassEnabled());
        assertFalse(compassShown(map));
        click(map, R.id.compassButton);
        assertTrue(compassShown(map));

        assertEquals(View.VISIBLE, map.scaleView.getVisibility());
        // The ruler follows its setting once the looper runs.
        Settings.setScaleRulerEnabled(false);
        idle();
        assertEquals(View.GONE, map.scaleView.getVisibility());
    }

    @Test
    public void toMapPointOnKnownPoints() {
        // the grid origin (22°12'44.63"N 113°32'11.29"E on the local datum, shifted to WGS84)
        Point o = GGUtil.toMapPoint(new Point(113.53646944 + 0.00297222, 22.21239722 - 0.00119444));
        // The origin must convert to (20000, 20000) within 5 cm.
        assertEquals(20000, o.getX(), 0.05);
        assertEquals(20000, o.getY(), 0.05);
        // 0.01° north and east of it: the meridian arc and the parallel arc of the International
        // 1924 ellipsoid there
        Point n = GGUtil.toMapPoint(new Point(113.53944166, 22.22120278));
        assertEquals(1107.35, n.getY() - o.getY(), 0.3);
        Point e = GGUtil.toMapPoint(new Point(113.54944166, 22.21120278));
        assertEquals(1031.11, e.getX() - o.getX(), 0.3);
    }
}
