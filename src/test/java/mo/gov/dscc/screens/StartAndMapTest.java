/*
 * Robolectric tests that drive the start screen and the map screen against a test server started
 * once for the class. They cover the disclaimer tabs and language choice, how acceptance is
 * remembered, a shared location link leading to a map callout, the base layer and its tile cache,
 * the saved map extent, unread news opening at map start, and the map view's screen conversions.
 * startMap builds MapActivity and blocks until its featureLayer is set, so later reads of map
 * fields see a loaded map. State passes between screens through Settings and GeoGuide; every test
 * except the first sets the disclaimer as accepted before starting anything.
 */
package mo.gov.dscc.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.esri.android.map.GGMapView;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.LinearUnit;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Unit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import mo.gov.dscc.Config;
import mo.gov.dscc.GeoGuide;
import mo.gov.dscc.R;
import mo.gov.dscc.Settings;
import mo.gov.dscc.TestSupport;
import mo.gov.dscc.model.GGNews;
import mo.gov.dscc.model.GGNewsStore;
import mo.gov.dscc.util.UIUtil;

@RunWith(RobolectricTestRunner.class)
public class StartAndMapTest {

    /**
     * Static and run once before any test, so every test in the class talks to the same server.
     */
    @BeforeClass
    public static void server() throws Exception {
        TestSupport.startServer();
    }

    /**
     * setup() takes the activity through create, start and resume, but the feature layer arrives
     * later, so the method polls until featureLayer is non-null before returning.
     */
    static MapActivity startMap(Intent intent) throws InterruptedException {
        final MapActivity map = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        TestSupport.waitFor("map initialised", () -> map.featureLayer != null);
        return map;
    }

    @Test
    public void firstStartShowsDisclaimerThenMap() {
        DisclaimerAcceptanceActivity start = Robolectric.buildActivity(DisclaimerAcceptanceActivity.class).setup().get();
        TabHost tabs = start.getTabHost();
        for (String tag : new String[] {"tc", "sc", "en", "pt"}) {
            assertEquals(tag, shadowOf(tabs).getSpecByTag(tag).getTag());
        }

        // Picking a tab is expected to store the language as a side effect; "pt" must map to
        // Config.LanguagePortuguese.
        tabs.setCurrentTabByTag("pt");
        assertEquals(Config.LanguagePortuguese, Settings.getLanguage());

        // One click must both persist acceptance and launch MapActivity.
        start.findViewById(R.id.acceptButton).performClick();
        assertTrue(Settings.isDisclaimerAccepted());
        assertEquals(MapActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());

        // Once acceptance is stored, a new start screen has no accept button at all and forwards
        // straight to the map.
        DisclaimerAcceptanceActivity later = Robolectric.buildActivity(DisclaimerAcceptanceActivity.class).setup().get();
        assertNull(later.findViewById(R.id.acceptButton));
        assertEquals(MapActivity.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sharedLinkOpensMapWithPinAndCallout() throws InterruptedException {
        Settings.setDisclaimerAccepted(true);
        // The link's coordinates are passed on as written, so "x=23000&y=18000" becomes the
        // "center" extra "23000,18000" with no decimal part.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("mo.gov.dscc://location?x=23000&y=18000&name=Here"));
        DisclaimerAcceptanceActivity start = Robolectric.buildActivity(DisclaimerAcceptanceActivity.class, link).setup().get();
        Intent toMap = shadowOf(start).getNextStartedActivity();
        assertEquals("23000,18000", toMap.getStringExtra("center"));

        startMap(toMap);
        // The callout appears only after the map has loaded, so the test polls for it rather than
        // checking at once.
        TestSupport.waitFor("callout of the shared point", () -> GeoGuide.getInstance().getCalloutInfo() != null);
        assertEquals("Here", GeoGuide.getInstance().getCalloutInfo().getTitle());
    }

    @Test
    public void mapLoadsBaseLayerAndCachesItsTiles() throws InterruptedException {
        Settings.setDisclaimerAccepted(true);
        // The saved extent is only one unit wide, centred at 21000.5, 17000.5; the map is expected
        // to open at 0.9 times the last tile resolution instead, and to save back an extent with
        // the same centre.
        Settings.setLastMapExtent(new Envelope(21000, 17000, 21001, 17001));
        MapActivity map = startMap(new Intent());

        assertTrue(map.mapLayer.getUrl().endsWith("/tc/BaseMap/MapServer"));
        TestSupport.waitFor("tiles cached", () -> GeoGuide.getTileStore().getTotalTileSize() > 0);
        double[] res = map.mapLayer.getTileInfo().getResolutions();
        assertEquals(res[res.length - 1] * 0.9, map.mapView.getResolution(), 1e-9);
        Envelope saved = Settings.getLastMapExtent();
        // A tolerance of one map unit on the saved centre.
        assertEquals(21000.5, (saved.getXMin() + saved.getXMax()) / 2, 1);
        // The saved width must match the view's pixel width times its resolution, which shows the
        // extent is rewritten from the live view rather than kept as set.
        assertEquals(map.mapView.getWidth() * map.mapView.getResolution(), saved.getXMax() - saved.getXMin(), 1);

        TestSupport.waitFor("scale bar in metres", () -> ((TextView) map.scaleView.findViewById(android.R.id.title)).getText().toString().endsWith(" m"));

        // Full screen hides the main toolbar by pushing it below the screen edge with a negative
        // bottom margin.
        map.findViewById(R.id.fullScreenButton).performClick();
        assertTrue(((RelativeLayout.LayoutParams) map.mainToolBar.view.getLayoutParams()).bottomMargin < 0);
    }

    @Test
    public void newestUnreadNewsOpensAtMapStartAndPages() throws InterruptedException {
        Settings.setDisclaimerAccepted(true);
        MapActivity map = startMap(new Intent());
        // peekNextStartedActivity leaves the intent in place, so the getNextStartedActivity call
        // after the wait still returns it.
        TestSupport.waitFor("news screen", () -> shadowOf(map).peekNextStartedActivity() != null);
        Intent newsIntent = shadowOf(map).getNextStartedActivity();
        assertEquals(NewsActivity.class.getName(), newsIntent.getComponent().getClassName());
        assertEquals("N003", newsIntent.getStringExtra("newsId"));

        // Showing a news item marks it read. Next goes from N003 to the older N002, and Prev comes
        // back. getPrevious("N003") is null because N003 is the newest, and N001 is never shown,
        // so its read date stays 0.
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class, newsIntent).setup().get();
        GGNewsStore store = GeoGuide.getNewsStore();
        assertTrue(store.getNews("N003").getReadDate() > 0);
        news.findViewById(R.id.nextButton).performClick();
        assertEquals("N002", news.getNews().getNewsId());
        assertTrue(store.getNews("N002").getReadDate() > 0);
        news.findViewById(R.id.prevButton).performClick();
        assertEquals("N003", news.getNews().getNewsId());
        assertNull(store.getPrevious("N003"));
        GGNews oldest = store.getNews("N001");
        assertEquals(0, oldest.getReadDate());
    }

    @Test
    public void mapExtentWidthAndOffsetCentringRestOnTheScreenConversion() throws InterruptedException {
        Settings.setDisclaimerAccepted(true);
        GGMapView view = startMap(new Intent()).mapView;
        // The width is taken along the bottom row, from the left to the right screen edge.
        Point left = view.toMapPoint(0, view.getHeight());
        Point right = view.toMapPoint(view.getWidth(), view.getHeight());
        double metres = right.getX() - left.getX();
        assertEquals(metres, view.getMapExtentWidth((LinearUnit) Unit.create(9001)), 1e-6);
        // The width in the 9036 unit is expected to be exactly the width in the 9001 unit divided
        // by 1000.
        assertEquals(metres / 1000, view.getMapExtentWidth((LinearUnit) Unit.create(9036)), 1e-9);

        Point p = view.toMapPoint(100, 100);
        // An offset of -150 puts the point 150 dp below the centre, with x unchanged. With an
        // offset of -100000 the point is held 20 pixels above the bottom edge, which matches the
        // fifth argument, 20.
        view.centerAt(p, 0, -150, 0, 20, false);
        assertEquals(view.getHeight() / 2.0 + UIUtil.convertDipToPixels(150), view.toScreenPoint(p).getY(), 1);
        assertEquals(view.getWidth() / 2.0, view.toScreenPoint(p).getX(), 1e-6);
        view.centerAt(p, 0, -100000, 0, 20, false);
        assertEquals(view.getHeight() - 20, view.toScreenPoint(p).getY(), 1);
    }
}
