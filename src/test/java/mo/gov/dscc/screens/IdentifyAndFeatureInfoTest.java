/*
 * Checks what a tap on the map brings under Robolectric. At fine resolution a building or street
 * is identified; zoomed out, a nearby-search callout appears. Also checked are the screens each
 * callout button opens, the feature info screen with its details and row actions, and the parsing
 * of identify results and option XML. Helpers store a last map extent before start so taps land on
 * known features, synthesise a touch at a map point, and find the callout among the map view's
 * children. Started screens are read from the activity shadows instead of being launched.
 */
package mo.gov.dscc.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mo.gov.dscc.Config;
import mo.gov.dscc.GeoGuide;
import mo.gov.dscc.R;
import mo.gov.dscc.Settings;
import mo.gov.dscc.TestSupport;
import mo.gov.dscc.bookmark.BookmarkEditActivity;
import mo.gov.dscc.bookmark.GGBookmark;
import mo.gov.dscc.model.GGCalloutInfo;
import mo.gov.dscc.model.GGFeature;
import mo.gov.dscc.model.GGFeatureStore;
import mo.gov.dscc.model.GGIdentifyResult;
import mo.gov.dscc.model.GGListItem;
import mo.gov.dscc.model.GGString;
import mo.gov.dscc.model.bus.GGBusStop;
import mo.gov.dscc.screens.bus.BusRouteTabActivity;
import mo.gov.dscc.screens.bus.BusRoutesActivity;
import mo.gov.dscc.screens.bus.BusStates;
import mo.gov.dscc.screens.search.SearchNearbyActivity;
import mo.gov.dscc.sharing.ShareActivity;
import mo.gov.dscc.view.GGCalloutView;

@RunWith(RobolectricTestRunner.class)
public class IdentifyAndFeatureInfoTest {

    @BeforeClass
    public static void server() throws Exception {
        // Started once for the class. It answers the requests that taps and the info screen make.
        TestSupport.startServer();
    }

    /** The map screen in English centred on (x, y), at its finest resolution or showing width metres. */
    static MapActivity mapAt(double x, double y, double width) throws InterruptedException {
        Settings.setDisclaimerAccepted(true);
        Settings.setLanguage(Config.LanguageEnglish);
        // A square last extent of the given width, stored before start so the map opens on it.
        // Start-up itself is shared with StartAndMapTest.
        Settings.setLastMapExtent(new Envelope(x - width / 2, y - width / 2, x + width / 2, y + width / 2));
        return StartAndMapTest.startMap(new Intent());
    }

    /** Taps the map at (x, y) and waits for the callout it brings. */
    static GGCalloutView tap(MapActivity map, double x, double y) throws InterruptedException {
        // Converts the map point to screen pixels so the touch lands on it.
        Point s = map.mapView.toScreenPoint(new Point(x, y));
        long t = SystemClock.uptimeMillis();
        // A down, then an up 50 ms later at the same spot, reads as a single tap.
        map.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, (float) s.getX(), (float) s.getY(), 0));
        map.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, (float) s.getX(), (float) s.getY(), 0));
        // The callout appears asynchronously, so it is polled for. A callout already shown would
        // end the wait at once.
        TestSupport.waitFor("callout", () -> callout(map) != null);
        return callout(map);
    }

    static GGCalloutView callout(MapActivity map) {
        // Returns the first callout child of the map view, or null when none is shown.
        for (int i = 0; i < map.mapView.getChildCount(); i++)
            if (map.mapView.getChildAt(i) instanceof GGCalloutView)
                return (GGCalloutView) map.mapView.getChildAt(i);
        return null;
    }

    static String title(View v) {
        return ((TextView) v.findViewById(android.R.id.title)).getText().toString();
    }

    /** The screen started by the button (screens started before, like the news, are skipped). */
    static Intent click(MapActivity map, GGCalloutView co, int button) {
        while (shadowOf(map).getNextStartedActivity() != null);
        // With earlier intents drained, the next one is what this click started, or null if it
        // started nothing.
        co.findViewById(button).performClick();
        return shadowOf(map).getNextStartedActivity();
    }

    @Test
    public void tapIdentifiesBuildingOrStreetElseOffersNearbySearch() throws InterruptedException {
        // Centred on the test area with a 1 metre extent, so the map is at its finest resolution.
        MapActivity map = mapAt(20250, 19750, 1);
        // A building at this point is identified, with its name as title and an info button.
        GGCalloutView co = tap(map, 20050, 19650);
        assertEquals(GGCalloutInfo.Type.Identify, co.getInfo().type);
        assertEquals("Central Building", title(co));
        assertEquals(View.VISIBLE, co.findViewById(R.id.info_button).getVisibility());

        // Closing the callout also clears the callout info kept by the application.
        co.findViewById(R.id.close_button).performClick();
        assertNull(GeoGuide.getInstance().getCalloutInfo());
        // A point on a street is identified as layer S.
        co = tap(map, 20250, 19703);
        assertEquals("Rua do Jardim", title(co));
        assertEquals("S", co.getInfo().identifyResult.getLayerId());

        // Removing the callout first keeps tap from returning the old one.
        map.callout.removeCallout();
        // Where nothing is found, a callout still shows, with no identify result, a no-information
        // title and the info button hidden.
        co = tap(map, 20450, 19650);
        assertNull(co.getInfo().identifyResult);
        assertEquals("No related information", title(co));
        assertEquals(View.GONE, co.findViewById(R.id.info_button).getVisibility());

        map.callout.removeCallout();
        // Zoomed out past the identify threshold, a tap offers nearby search, and that callout has
        // no info button view at all.
        map.mapView.zoomToResolution(null, 0.8);
        co = tap(map, 20050, 19650);
        assertEquals(GGCalloutInfo.Type.NearbySearch, co.getInfo().type);
        assertNull(co.findViewById(R.id.info_button));
    }

    @Test
    public void calloutButtonsOpenTheirScreens() throws InterruptedException {
        MapActivity map = mapAt(20250, 19750, 1);
        GGCalloutView co = tap(map, 20050, 19650);

        assertEquals(FeatureInfoActivity.class.getName(), click(map, co, R.id.info_button).getComponent().getClassName());
        // Share gets the point and name as extras. The nearby search and bookmark editor get
        // objects through popSharedData keys instead.
        Intent share = click(map, co, R.id.share_button);
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(20050, share.getDoubleExtra("x", 0), 1e-3);
        assertEquals("Central Building", share.getStringExtra("name"));
        Intent nearby = click(map, co, R.id.search_button);
        assertEquals(SearchNearbyActivity.class.getName(), nearby.getComponent().getClassName());
        assertEquals(19650, nearby.getDoubleExtra("pointY", 0), 1e-3);
        assertEquals(map.mapView.getSpatialReference(), GeoGuide.popSharedData(nearby.getStringExtra("SR")));
        Intent bookmark = click(map, co, R.id.add_bookmark_button);
        assertEquals(BookmarkEditActivity.class.getName(), bookmark.getComponent().getClassName());
        assertEquals(co.getInfo(), GeoGuide.popSharedData(bookmark.getStringExtra("infoKey")));

        while (shadowOf(map).getNextStartedActivity() != null);
        // Add mark opens a dialog. Item 0 makes the callout point the start stop under the
        // feature's name, starts the bus tab screen on top, and removes the callout.
        co.findViewById(R.id.add_mark_button).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("Central Building", BusStates.current.getStartStopName());
        assertEquals(20050, BusStates.current.getStartStopPoint().getX(), 1e-3);
        Intent bus = shadowOf(map).getNextStartedActivity();
        assertEquals(BusRouteTabActivity.class.getName(), bus.getComponent().getClassName());
        assertTrue(bus.getBooleanExtra("toTop", false));
        assertNull(callout(map));

        // A stop built by hand with sid 77. Its callout's info button opens the routes through the
        // stop.
        GGBusStop stop = new GGBusStop();
        stop.setSid(77);
        stop.setName(GGString.create("Stop"));
        map.callout.showCallout(stop, false, false);
        co = callout(map);
        assertEquals(BusRoutesActivity.class.getName(), click(map, co, R.id.info_button).getComponent().getClassName());
        while (shadowOf(map).getNextStartedActivity() != null);
        co.findViewById(R.id.bus_button).performClick();
        // Item 1 of the bus dialog makes the stop the destination and starts the bus tab screen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(77, BusStates.current.getEndStop());
        assertEquals(BusRouteTabActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());

        // A bookmark's callout hides add bookmark and offers edit, which opens the bookmark
        // editor.
        GGBookmark saved = new GGBookmark(0);
        saved.setName("Home");
        saved.setLocation(new Point(20100, 19700));
        map.callout.showCallout(saved);
        TestSupport.waitFor("bookmark callout", () -> callout(map) != null);
        co = callout(map);
        assertEquals(View.GONE, co.findViewById(R.id.add_bookmark_button).getVisibility());
        assertEquals(BookmarkEditActivity.class.getName(), click(map, co, R.id.edit_bookmark_button).getComponent().getClassName());
    }

    /** The feature info screen of the callout at (x, y), once its details are in. */
    static FeatureInfoActivity infoOf(MapActivity map, double x, double y) throws InterruptedException {
        // Removing any callout first lets tap wait for the new one before the info button is
        // clicked.
        map.callout.removeCallout();
        Intent intent = click(map, tap(map, x, y), R.id.info_button);
        FeatureInfoActivity info = Robolectric.buildActivity(FeatureInfoActivity.class, intent).setup().get();
        // Details are in once no row is a loading row.
        TestSupport.waitFor("details", () -> info.myListAdapter.getItems().stream()
                .noneMatch(item -> item.getViewType() == FeatureInfoActivity.ListLoadingRow));
        return info;
    }

    /** Position of the row titled title, or -1. */
    static int row(FeatureInfoActivity info, String title) {
        List<GGListItem> items = info.myListAdapter.getItems();
        // Null item lists and untitled rows are skipped. With no match the result is -1, which
        // value then hands to getListItem.
        for (int i = 0; items != null && i < items.size(); i++)
            if (items.get(i).getTitle() != null && title.equals(items.get(i).getTitle().getValue()))
                return i;
        return -1;
    }

    static String value(FeatureInfoActivity info, String title) {
        return info.myListAdapter.getListItem(row(info, title)).getDetailText().getValue();
    }

    static Intent tapRow(FeatureInfoActivity info, String title) {
        while (shadowOf(info).getNextStartedActivity() != null);
        // Clicks the row as the list would and returns the started intent, or null when the row
        // only showed a dialog.
        info.onItemClick(info.getListView(), null, row(info, title), 0);
        return shadowOf(info).getNextStartedActivity();
    }

    @Test
    public void featureInfoListsDetailsFromStoreOrServerAndActsOnRows() throws InterruptedException {
        // Telephony is declared present so the telephone row offers a call.
        shadowOf(GeoGuide.getContext().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        GGFeatureStore store = GGFeatureStore.defaultStore();
        GGFeatureStore.FeatureSaver saver = store.createFeatureSaver("B");
        // Layer B is saved once with no features before the map starts.
        saver.begin();
        saver.end();
        MapActivity map = mapAt(20250, 19750, 1);

        FeatureInfoActivity info = infoOf(map, 20050, 19650);
        // Each language's name appears under a title in that language, and the website is shown
        // without a scheme.
        assertEquals("中央大廈", value(info, "名稱"));
        assertEquals("Edifício Central", value(info, "Nome"));
        assertEquals("Rua da Praia Sul, 1-5", value(info, "Address"));
        assertEquals("2833 1112", value(info, "Fax"));
        assertEquals("www.example.org/central?lang=en&page=1", value(info, "Website"));

        // Email opens a chooser that wraps a send intent addressed to the row's address.
        Intent mail = tapRow(info, "Email");
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        Intent send = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("central@example.org", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("http://www.example.org/central?lang=en&page=1", tapRow(info, "Website").getDataString());
        // The telephone row starts nothing at first. It asks for confirmation with the spaces
        // removed from the number, and the positive button then starts a call.
        assertNull(tapRow(info, "Telephone"));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Call 28331111?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent call = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:28331111", call.getDataString());

        // Saving feature 203 with its own telephone option makes the details of the second
        // building show the stored number.
        GGFeature stored = new GGFeature();
        stored.setFid(203);
        stored.setName(GGString.create("井邊樓", "井边楼", "Well House", "Edifício do Poço"));
        stored.setOptionsXml("<OPTIONS><OPTION name=\"TEL\" LANG=\"A\">2833 9999</OPTION></OPTIONS>");
        saver.begin();
        saver.process(0, stored);
        saver.end();
        assertEquals("2833 9999", value(infoOf(map, 20250, 19850), "Telephone"));
    }

    @Test
    public void identifyResultMapsLayer4ToStreetsAndNullToNothing() throws Exception {
        // String attributes spelled NULL in any case count as absent. Names, address and telephone
        // come out null, while the email is kept.
        JSONObject attrs = new JSONObject().put("FID_1", 7).put("CNAME", "NULL").put("SNAME", "Null").put("ENAME", "NULL")
                .put("PNAME", "Rua A").put("CADDR", "NULL").put("TEL", "NULL").put("EMAIL", "a@example.org").put("ZOOMX", 1.5).put("ZOOMY", 2.5);
        // Layer 4 maps to the street layer S. The value entry is required: parse returns null once
        // it is removed.
        JSONObject json = new JSONObject().put("layerId", 4).put("layerName", "Streets").put("displayFieldName", "ENAME")
                .put("value", "NULL").put("attributes", attrs);
        GGIdentifyResult street = GGIdentifyResult.parse(json);
        assertEquals("S", street.getLayerId());
        // With CNAME absent, the Traditional Chinese title is taken from PNAME.
        assertEquals("Rua A", street.getTitle(Config.LanguageTraditionalChinese));
        GGFeature f = street.getAttributes();
        // FID_1 becomes the feature id, and ZOOMX and ZOOMY its point.
        assertEquals(7, f.getFid());
        assertNull(f.getName().getValueSc());
        assertNull(f.getAddresses());
        assertNull(f.getOptions().get(GGFeature.FeatureOptionKeyTel));
        assertEquals("a@example.org", f.getOptions().get(GGFeature.FeatureOptionKeyEmail).getValue());
        assertEquals(2.5, f.getPoint().getY(), 0);

        // Layer 2 maps to layer B.
        assertEquals("B", GGIdentifyResult.parse(json.put("layerId", 2)).getLayerId());
        json.remove("value");
        assertNull(GGIdentifyResult.parse(json));
    }

    @Test
    public void optionXmlGivesOneValuePerLanguageAndMovesAddressesOut() {
        GGFeature f = new GGFeature();
        // LANG A applies a value to all four languages, and a blank option is dropped. Address
        // options, under their Chinese or Portuguese names, are merged into one address in the
        // address list.
        f.setOptionsXml("<OPTIONS><OPTION name=\"TEL\" LANG=\"A\">2833 1111</OPTION>"
                + "<OPTION name=\"URL\" LANG=\"C\">www.example.org/tc</OPTION><OPTION name=\"URL\" LANG=\"E\">www.example.org/?a=1&b=2</OPTION>"
                + "<OPTION name=\"地址\" LANG=\"C\">中央街1號</OPTION><OPTION name=\"Endereco\" LANG=\"P\">Rua Central, 1</OPTION>"
                + "<OPTION name=\"FAX\" LANG=\"A\"> </OPTION></OPTIONS>");
        f.parseOptionsXml();
        // Only telephone and URL stay as options, in the order first seen.
        assertEquals(Arrays.asList("TEL", "URL"), new ArrayList<String>(f.getOptions().keySet()));
        // Languages are numbered 1 to 4 for getValue.
        for (int lang = 1; lang <= 4; lang++)
            assertEquals("2833 1111", f.getOptions().get("TEL").getValue(lang));
        GGString url = f.getOptions().get("URL");
        assertEquals("www.example.org/tc", url.getValueTc());
        assertEquals("www.example.org/?a=1&b=2", url.getValueEn());
        // A language with no option of that name stays null.
        assertNull(url.getValueSc());
        assertEquals(1, f.getAddresses().size());
        assertEquals("中央街1號", f.getAddresses().get(0).getAddress().getValueTc());
        assertEquals("Rua Central, 1", f.getAddresses().get(0).getAddress().getValuePt());
    }

    @Test
    public void resolutionBelowThresholdIdentifiesAboveOffersNearbySearchOnly() throws InterruptedException {
        MapActivity map = mapAt(20250, 19750, 1);
        // At 0.74 a tap offers nearby search and at 0.73 it identifies, so the threshold lies
        // between the two.
        map.mapView.zoomToResolution(null, 0.74);
        assertEquals(GGCalloutInfo.Type.NearbySearch, tap(map, 20050, 19650).getInfo().type);
        map.callout.removeCallout();
        map.mapView.zoomToResolution(null, 0.73);
        assertEquals(GGCalloutInfo.Type.Identify, tap(map, 20050, 19650).getInfo().type);
    }
}
