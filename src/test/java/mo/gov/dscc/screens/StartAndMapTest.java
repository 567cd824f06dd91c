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

import com.esri.core.geometry.Envelope;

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

@RunWith(RobolectricTestRunner.class)
public class StartAndMapTest {

    @BeforeClass
    public static void server() throws Exception {
        TestSupport.startServer();
    }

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

        tabs.setCurrentTabByTag("pt");
        assertEquals(Config.LanguagePortuguese, Settings.getLanguage());

        start.findViewById(R.id.acceptButton).performClick();
        assertTrue(Settings.isDisclaimerAccepted());
        assertEquals(MapActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());

        DisclaimerAcceptanceActivity later = Robolectric.buildActivity(DisclaimerAcceptanceActivity.class).setup().get();
        assertNull(later.findViewById(R.id.acceptButton));
        assertEquals(MapActivity.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sharedLinkOpensMapWithPinAndCallout() throws InterruptedException {
        Settings.setDisclaimerAccepted(true);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("mo.gov.dscc://location?x=23000&y=18000&name=Here"));
        DisclaimerAcceptanceActivity start = Robolectric.buildActivity(DisclaimerAcceptanceActivity.class, link).setup().get();
        Intent toMap = shadowOf(start).getNextStartedActivity();
        assertEquals("23000,18000", toMap.getStringExtra("center"));

        startMap(toMap);
        TestSupport.waitFor("callout of the shared point", () -> GeoGuide.getInstance().getCalloutInfo() != null);
        assertEquals("Here", GeoGuide.getInstance().getCalloutInfo().getTitle());
    }

    @Test
    public void mapLoadsBaseLayerAndCachesItsTiles() throws InterruptedException {
        Settings.setDisclaimerAccepted(true);
        Settings.setLastMapExtent(new Envelope(21000, 17000, 22000, 18000));
        MapActivity map = startMap(new Intent());

        assertTrue(map.mapLayer.getUrl().endsWith("/tc/BaseMap/MapServer"));
        TestSupport.waitFor("tiles cached", () -> GeoGuide.getTileStore().getTotalTileSize() > 0);
        Envelope shown = new Envelope();
        map.mapView.getExtent().queryEnvelope(shown);
        assertEquals(21500, (shown.getXMin() + shown.getXMax()) / 2, 1);

        TestSupport.waitFor("scale bar in metres", () -> ((TextView) map.scaleView.findViewById(android.R.id.title)).getText().toString().endsWith(" m"));

        map.findViewById(R.id.fullScreenButton).performClick();
        assertTrue(((RelativeLayout.LayoutParams) map.mainToolBar.view.getLayoutParams()).bottomMargin < 0);
    }

    @Test
    public void newestUnreadNewsOpensAtMapStartAndPages() throws InterruptedException {
        Settings.setDisclaimerAccepted(true);
        MapActivity map = startMap(new Intent());
        TestSupport.waitFor("news screen", () -> shadowOf(map).peekNextStartedActivity() != null);
        Intent newsIntent = shadowOf(map).getNextStartedActivity();
        assertEquals(NewsActivity.class.getName(), newsIntent.getComponent().getClassName());
        assertEquals("N003", newsIntent.getStringExtra("newsId"));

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
}
