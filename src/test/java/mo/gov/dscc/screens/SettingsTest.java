/*
 * Robolectric tests that open the settings screen from the map and check each setting on both the
 * screen and the running map. They cover language, units, search radius, compass, scale ruler,
 * tile cache, aerial photo and traffic layers, news, and the information pages. The helpers tap
 * preference rows by key or by the activity class their intent names, and pick choices in list
 * dialogs. They idle the main looper so click handlers and dialogs have run before anything is
 * asserted. Settings and GeoGuide are static, so a choice made in settings can be read back
 * through Settings and seen on a MapActivity built earlier.
 */
package mo.gov.dscc.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.esri.android.map.LayerState;
import com.esri.core.geometry.Envelope;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import mo.gov.dscc.GeoGuide;
import mo.gov.dscc.R;
import mo.gov.dscc.Settings;
import mo.gov.dscc.Strings;
import mo.gov.dscc.TestSupport;
import mo.gov.dscc.aerophoto.AerophotoMapListActivity;
import mo.gov.dscc.model.GGNews;
import mo.gov.dscc.model.GGTileStore;
import mo.gov.dscc.trafficdirection.TrafficDirectionMapListActivity;
import mo.gov.dscc.util.StringUtil;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Runs once before any test in the class, so the page URLs and downloads asserted below have a
     * server to reach.
     */
    @BeforeClass
    public static void server() throws Exception {
        TestSupport.startServer();
    }

    /**
     * Accepts the given intent, including one a screen started, so a restarted map can be built
     * from it.
     */
    static ActivityController<MapActivity> startMap(Intent intent) throws InterruptedException {
        // The disclaimer flag is set before the map is built so that setup goes straight to the
        // map.
        Settings.setDisclaimerAccepted(true);
        final ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class, intent).setup();
        TestSupport.waitFor("map initialised", () -> map.get().featureLayer != null);
        return map;
    }

    /** The map's settings button, then the settings screen it starts. */
    static SettingsActivity openSettings(MapActivity map) {
        // The do-while discards intents the map started before the settings screen, and it relies
        // on one of them naming SettingsActivity.
        map.findViewById(R.id.settingsButton).performClick();
        Intent intent;
        do {
            intent = shadowOf(map).getNextStartedActivity();
        } while (!SettingsActivity.class.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    /** Taps the settings row with this key or opening this class; returns the screen it starts. */
    static Intent tap(SettingsActivity settings, String keyOrClass) {
        // The helper assumes that every adapter row is a Preference. A row matches on its key or
        // on the class named by its intent's component.
        ListView list = settings.getListView();
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            Preference p = (Preference) rows.getItem(i);
            Intent target = p.getIntent();
            if (keyOrClass.equals(p.getKey()) || target != null && keyOrClass.equals(target.getComponent().getClassName())) {
                // The click is dispatched through the ListView, and idling the main looper lets
                // the preference handle it before the started intent is read.
                list.performItemClick(null, i, rows.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                // Returns null when the tap started no screen. Reaching the end without a match
                // throws an AssertionError that names the key.
                return shadowOf(settings).getNextStartedActivity();
            }
        }
        throw new AssertionError("no settings row " + keyOrClass);
    }

    /** Taps a list setting and picks the choice at index in its dialog. */
    static void choose(SettingsActivity settings, String key, int index) {
        tap(settings, key);
        // The dialog opened by the tap is the latest AlertDialog. Its row at index is clicked,
        // with index also passed as the id.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String summary(SettingsActivity settings, String key) {
        // String.valueOf turns a null summary into the text "null" instead of failing.
        return String.valueOf(settings.findPreference(key).getSummary());
    }

    @Test
    public void languageRestartsSettingsAndReloadsTheMapInIt() throws InterruptedException {
        ActivityController<MapActivity> map = startMap(new Intent());
        SettingsActivity settings = openSettings(map.get());
        // Pausing the map stands for it being behind settings, and the settings screen stays open
        // until a language is chosen.
        map.pause();
        assertFalse(settings.isFinishing());
        // Titles start in the default language, which is not English.
        assertEquals("語言", settings.findPreference("lang").getTitle());

        // Choice 2 is English. Picking it finishes settings and starts settings again, and the
        // rebuilt screen shows English titles and summary.
        choose(settings, "lang", 2);
        assertTrue(settings.isFinishing());
        Intent again = shadowOf(settings).getNextStartedActivity();
        SettingsActivity english = Robolectric.buildActivity(SettingsActivity.class, again).setup().get();
        assertEquals("Language", english.findPreference("lang").getTitle());
        assertEquals("English", summary(english, "lang"));

        // Resuming the map applies the new language: the base map URL ends in the en path and the
        // measurement title reads Measure.
        map.resume();
        assertTrue(map.get().mapLayer.getUrl().endsWith("/en/BaseMap/MapServer"));
        map.get().findViewById(R.id.measurementButton).performClick();
        assertEquals("Measure", ((TextView) map.get().findViewById(R.id.measurementTitleLabel)).getText().toString());
    }

    @Test
    public void unitsRadiusCompassAndScaleRulerShowAndReachTheMap() throws InterruptedException {
        final MapActivity map = startMap(new Intent()).get();
        SettingsActivity settings = openSettings(map);
        // Choices 1, 2 and 3 set the distance unit, area unit and search radius. Their summaries
        // stay in the default language.
        choose(settings, "distanceUnit", 1);
        choose(settings, "areaUnit", 2);
        choose(settings, "search_radius", 3);
        assertEquals("公里", summary(settings, "distanceUnit"));
        assertEquals("平方英尺", summary(settings, "areaUnit"));
        assertEquals("1 公里", summary(settings, "search_radius"));
        // Settings returns the chosen units by id, and the radius as 1000, the value the summary
        // shows as 1.
        assertEquals(9036, Settings.getDistanceUnit().getID());
        assertEquals(9002, Settings.getAreaUnit().getID());
        assertEquals(1000, Settings.getSearchRadius());
        // The map built before the change updates its scale bar, whose title ends in km.
        TestSupport.waitFor("scale bar in km", () -> ((TextView) map.scaleView.findViewById(android.R.id.title)).getText().toString().endsWith(" km"));

        // Each tap toggles a checkbox row; both start on, so one tap turns both off and hides the
        // scale view.
        tap(settings, "compassEnabled");
        tap(settings, "scaleRulerEnabled");
        assertFalse(((CheckBoxPreference) settings.findPreference("compassEnabled")).isChecked());
        assertFalse(Settings.isCompassEnabled());
        assertFalse(Settings.isScaleRulerEnabled());
        assertEquals(View.GONE, map.scaleView.getVisibility());
    }

    /**
     * Saves a one-byte tile, then overwrites its recorded size and access time, so the cache
     * counts it as fileSize bytes with that age.
     */
    static void cacheTile(GGTileStore store, String key, long fileSize, long lastAccessed) {
        store.saveTile(key, new byte[] {1});
        ContentValues values = new ContentValues();
        values.put("fileSize", fileSize);
        values.put("lastAccessed", lastAccessed);
        // The row is found by its tileKey, so each key must already have been saved.
        store.getWritableDatabase().update(GGTileStore.TilesTable, values, "tileKey = ?", new String[] {key});
    }

    @Test
    public void cacheSizeShowsSmallerMaximumTrimsAndClearEmpties() throws InterruptedException {
        final GGTileStore store = GeoGuide.getTileStore();
        MapActivity map = startMap(new Intent()).get();
        TestSupport.waitFor("map tiles cached", () -> store.getTotalTileSize() > 0);
        // Three tiles of 30 MB each, accessed at times 1, 2 and 3, add 90 MB on top of the real
        // map tiles.
        long mb = 1024 * 1024;
        for (int i = 0; i < 3; i++) {
            cacheTile(store, "big" + i, 30 * mb, i + 1);
        }
        final SettingsActivity settings = openSettings(map);
        assertEquals(StringUtil.formatSize(store.getTotalTileSize()), summary(settings, "currentCacheSize"));

        // Choice 0 sets a 50 MB maximum. Trimming removes big0 and big1 and keeps big2, the most
        // recently accessed, so the total falls to 50 MB or less.
        choose(settings, "offline_cache_size", 0);
        assertEquals("50 MB", summary(settings, "offline_cache_size"));
        TestSupport.waitFor("trimmed to 50 MB", () -> store.getTotalTileSize() <= 50 * mb);
        assertNull(store.getTile("big0", false, false));
        assertNull(store.getTile("big1", false, false));
        assertNotNull(store.getTile("big2", false, false));
        TestSupport.waitFor("size shown", () -> summary(settings, "currentCacheSize").equals(StringUtil.formatSize(store.getTotalTileSize())));

        // The clear row starts ClearOfflineCacheActivity, which has already finished by the end of
        // setup. The cache must then be empty and the summary must read 0 B.
        Intent clear = tap(settings, ClearOfflineCacheActivity.class.getName());
        assertTrue(Robolectric.buildActivity(ClearOfflineCacheActivity.class, clear).setup().get().isFinishing());
        TestSupport.waitFor("cache emptied", () -> store.getTotalTileSize() == 0 && summary(settings, "currentCacheSize").equals("0 B"));
    }

    /** Two fingers that move apart from the middle of the view. */
    static void pinchOut(View v) {
        // Pointers start 20 px apart at the view's centre and end 200 px apart.
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        // Putting index 1 in the action's pointer-index bits makes the POINTER_DOWN and POINTER_UP
        // events refer to the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(v, MotionEvent.ACTION_DOWN, x - 10, y);
        touch(v, MotionEvent.ACTION_POINTER_DOWN | second, x - 10, y, x + 10, y);
        touch(v, MotionEvent.ACTION_MOVE, x - 100, y, x + 100, y);
        touch(v, MotionEvent.ACTION_POINTER_UP | second, x - 100, y, x + 100, y);
        touch(v, MotionEvent.ACTION_UP, x - 100, y);
    }

    static void touch(View v, int action, float... xy) {
        // xy holds one x, y pair per pointer, so n is the pointer count and pointer ids run 0 to n
        // − 1 in order.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        // Down and event times, meta state, buttons, device, edge flags, source and flags are 0,
        // and both precisions are 1.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void aerialPhotosConfirmedRestartTheMapWithTheirLayersAndRefuseOffline() throws InterruptedException {
        Settings.setLastMapExtent(new Envelope(21000, 17000, 21001, 17001));
        MapActivity map = startMap(new Intent()).get();
        SettingsActivity settings = openSettings(map);
        Intent open = tap(settings, AerophotoMapListActivity.class.getName());
        AerophotoMapListActivity aerial = Robolectric.buildActivity(AerophotoMapListActivity.class, open).setup().get();

        // With no active network, turning aerial photos on shows the no-internet toast and leaves
        // the setting off. The saved network info is restored afterwards.
        ConnectivityManager cm = (ConnectivityManager) GeoGuide.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        aerial.findViewById(R.id.aeroPhotoMapSwitch).performClick();
        assertEquals(Strings.getString("msg.noInternet"), ShadowToast.getTextOfLatestToast());
        assertFalse(Settings.isAerophotoMapEnabled());
        shadowOf(cm).setActiveNetworkInfo(online);

        aerial.findViewById(R.id.aeroPhotoMapSwitch).performClick();
        // With a connection the switch asks for confirmation first. Confirming enables the street
        // switch.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(aerial.findViewById(R.id.aeroPhotoStreetSwitch).isEnabled());
        aerial.findViewById(R.id.aeroPhotoStreetSwitch).performClick();
        // Show map turns street names off while leaving photos and streets on, and it finishes
        // both the map and settings.
        aerial.findViewById(R.id.showMapButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Settings.isAerophotoMapEnabled() && Settings.isAeroStreetMapEnabled() && !Settings.isAeroStreetNameMapEnabled());
        assertTrue(map.isFinishing());
        assertTrue(settings.isFinishing());

        // Settings starts the replacement map, which is built from that intent and shows the
        // aerial photo base with the street layer but without street names.
        MapActivity aerialMap = startMap(shadowOf(settings).getNextStartedActivity()).get();
        assertTrue(aerialMap.mapLayer.getUrl().endsWith("/AerialPhoto/MapServer"));
        assertTrue(LayerState.onMap(aerialMap.streetLayer));
        assertFalse(LayerState.onMap(aerialMap.streetNameLayer));
        // After one pinch out, the aerial map's scale must be exactly 800, within 1e-6.
        pinchOut(aerialMap.mapView);
        assertEquals(800, aerialMap.mapView.getScale(), 1e-6);

        // started without a connection, the map gets its aerial photos when the connection returns
        shadowOf(cm).setActiveNetworkInfo(null);
        MapActivity offline = startMap(new Intent()).get();
        shadowOf(cm).setActiveNetworkInfo(online);
        // The connectivity broadcast makes the offline map reload, and idling delivers it before
        // the URL is checked.
        GeoGuide.getContext().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(offline.mapLayer.getUrl().endsWith("/AerialPhoto/MapServer"));
    }

    @Test
    public void trafficDirectionSwitchSetsTheLayer() throws InterruptedException {
        Settings.setLastMapExtent(new Envelope(21000, 17000, 21001, 17001));
        final ActivityController<MapActivity> map = startMap(new Intent());
        // At this extent the traffic layer is visible before settings open. Turning its switch off
        // and resuming the map hides it.
        TestSupport.waitFor("traffic layer shown", () -> LayerState.visible(map.get().trafficDirLayer));
        SettingsActivity settings = openSettings(map.get());
        map.pause();
        Intent open = tap(settings, TrafficDirectionMapListActivity.class.getName());
        TrafficDirectionMapListActivity td = Robolectric.buildActivity(TrafficDirectionMapListActivity.class, open).setup().get();

        td.findViewById(R.id.trafficDirectionMapSwitch).performClick();
        assertFalse(Settings.isTrafficDirectionMapEnabled());
        td.findViewById(R.id.dismissButton).performClick();
        map.resume();
        TestSupport.waitFor("traffic layer hidden", () -> !LayerState.visible(map.get().trafficDirLayer));
    }

    @Test
    public void newsListShowsStoredNewsAndOpensAnItem() throws InterruptedException {
        final MapActivity map = startMap(new Intent()).get();
        // The map's start stores the news, and three items must be there before the list opens.
        TestSupport.waitFor("news stored", () -> GeoGuide.getNewsStore().getNewsList().size() == 3);
        NewsListActivity list = Robolectric.buildActivity(NewsListActivity.class,
                tap(openSettings(map), NewsListActivity.class.getName())).setup().get();
        assertEquals(3, list.getItems().size());
        GGNews second = (GGNews) list.getItem(1).getData();

        // Clicking row 1 opens NewsActivity for the same news id as list item 1.
        list.getListView().performItemClick(null, 1, 1);
        Intent open = shadowOf(list).getNextStartedActivity();
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class, open).setup().get();
        assertEquals(second.getNewsId(), news.getNews().getNewsId());
    }

    @Test
    public void informationPagesInTheLanguageAndTheAppVersion() throws Exception {
        // Under language 3 the tests expect every page with the _en suffix.
        Settings.setLanguage(3);
        SettingsActivity settings = openSettings(startMap(new Intent()).get());
        assertEquals("1.0", summary(settings, "appVersion"));

        // Each of the three pages is loaded from its asset directory's index_en.html, and each
        // asset must contain an h1.
        Class<?>[] local = {IntroductionActivity.class, CopyrightActivity.class, ContactInformationActivity.class};
        String[] dirs = {"introduction", "copyright", "contact_information"};
        for (int i = 0; i < local.length; i++) {
            Intent open = tap(settings, local[i].getName());
            Activity page = Robolectric.buildActivity(local[i].asSubclass(Activity.class), open).setup().get();
            assertEquals("file:///android_asset/" + dirs[i] + "/index_en.html",
                    shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
            assertTrue(GeoGuide.readStringAsset(dirs[i] + "/index_en.html").contains("<h1>"));
        }

        // The user guide loads from the server with the app version and device in its query, and
        // reading that URL must return its content.
        Intent open = tap(settings, UserGuideActivity.class.getName());
        UserGuideActivity guide = Robolectric.buildActivity(UserGuideActivity.class, open).setup().get();
        String url = shadowOf(guide.webView).getLastLoadedUrl();
        assertEquals("http://127.0.0.1:8731/pages/user_guide_en.html?ver=1.0&device=Android", url);
        assertTrue(read(url).contains("User guide"));

        open = tap(settings, UsageStatementActivity.class.getName());
        UsageStatementActivity usage = Robolectric.buildActivity(UsageStatementActivity.class, open).setup().get();
        url = shadowOf(usage.webView).getLastLoadedUrl();
        assertTrue(url, url.endsWith("/pages/usage_statement_en.html?ver=1.0&device=Android"));
        // The served usage statement must contain the version and device from the query.
        assertTrue(read(url).contains("ver=1.0 device=Android"));
    }

    static String read(String url) throws Exception {
        // Reads the whole response as UTF-8, and try-with-resources closes the stream even when
        // reading fails.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
