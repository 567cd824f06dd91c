/*
 * Robolectric tests that drive the search screens against the local test server. The map's search
 * button opens the category catalog, keyword searches page their results, and category and nearby
 * screens list features from the shared GGFeatureStore. Results then return to the map as pins and
 * a callout. The helpers move from screen to screen by taking the intent the previous screen
 * started and building that class with it. They poll with TestSupport.waitFor because downloads
 * and searches finish off the main thread. Settings, GeoGuide and the default store are reached
 * through static accessors, so each assertion reads the same state the screens filled.
 */
package mo.gov.dscc.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.esri.core.geometry.Envelope;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mo.gov.dscc.Config;
import mo.gov.dscc.GeoGuide;
import mo.gov.dscc.R;
import mo.gov.dscc.Settings;
import mo.gov.dscc.TestSupport;
import mo.gov.dscc.model.GGFeature;
import mo.gov.dscc.model.GGFeatureCategory;
import mo.gov.dscc.model.GGFeatureStore;
import mo.gov.dscc.model.GGListItem;
import mo.gov.dscc.screens.search.SearchActivity;
import mo.gov.dscc.screens.search.SearchCategoriesActivity;
import mo.gov.dscc.screens.search.SearchNearbyActivity;
import mo.gov.dscc.screens.search.SearchNearbyResultsActivity;
import mo.gov.dscc.screens.search.SearchNonPoiActivity;
import mo.gov.dscc.screens.search.SearchPoiActivity;
import mo.gov.dscc.util.ThreadUtil;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Runs once before any test in the class, so the server is up before the first screen is
     * built.
     */
    @BeforeClass
    public static void server() throws Exception {
        TestSupport.startServer();
    }

    /**
     * Keeps the list's order and size and turns a row without a title into null rather than
     * dropping it. Positions from indexOf on the result therefore line up with the screen's item
     * positions, which count() and the nearby test pass back to getItem.
     */
    static List<String> titles(List<GGListItem> items) {
        List<String> ret = new ArrayList<String>();
        for (GGListItem item : items)
            ret.add(item.getTitle() == null ? null : item.getTitle().getValue());
        return ret;
    }

    /** The catalog screen opened from the map's search button, once every category is downloaded. */
    static SearchCategoriesActivity catalog(ActivityController<MapActivity> mapScreen) throws InterruptedException {
        MapActivity map = mapScreen.get();
        // The click may start other activities before the catalog, so the loop discards started
        // intents until one names SearchCategoriesActivity; it relies on that intent having been
        // started.
        map.findViewById(R.id.searchButton).performClick();
        Intent intent;
        while (!(intent = shadowOf(map).getNextStartedActivity()).getComponent().getClassName()
                .equals(SearchCategoriesActivity.class.getName()));
        // setup() takes the activity through create, start and resume, so the catalog starts
        // loading its categories here.
        SearchCategoriesActivity cats = Robolectric.buildActivity(SearchCategoriesActivity.class, intent).setup().get();
        // The wait ends only when every row carries a GGFeatureCategory that has a lastDownload
        // and is no longer loading features; any other kind of row keeps it polling.
        TestSupport.waitFor("categories downloaded", () -> cats.getListItems() != null
                && cats.getListItems().stream().allMatch(item -> item.getData() instanceof GGFeatureCategory
                        && ((GGFeatureCategory) item.getData()).getLastDownload() != null
                        && !((GGFeatureCategory) item.getData()).isFeaturesLoading()));
        return cats;
    }

    @Test
    public void catalogListsCategoriesWithIconsAndStoresTheirFeatures() throws InterruptedException {
        SearchCategoriesActivity cats = catalog(map(20000, 19000));
        // The catalog lists the categories in this order, and later tests rely on it when they
        // click index 1 for Health and index 4 for Buildings.
        assertEquals(List.of("Government", "Health", "Schools", "Streets", "Buildings"), titles(cats.getListItems()));
        ListView list = cats.getListView();
        // Icons arrive asynchronously, so the test rebuilds row 1 from the adapter until its
        // ImageView has a drawable.
        TestSupport.waitFor("icons", () -> {
            View row = list.getAdapter().getView(1, null, list);
            return ((ImageView) row.findViewById(R.id.iconView)).getDrawable() != null;
        });
        GGFeatureStore store = GGFeatureStore.defaultStore();
        // A layer code with every other filter null returns the whole category from the store: 12
        // features for S.
        assertEquals(12, store.getFeatures("S", null, null, null, null).size());
        assertEquals("Benevolence Hospital", store.getFeature("HOS", 401).getName().getValue());

        // An unreadable features file keeps the old features and leaves the category to update.
        GGFeatureCategory hos = store.getFeatureCategory("HOS");
        // Pointing the URL at a JSON file lets the download succeed while the feature import
        // cannot read it. A lastDownload of epoch 0 then shows whether the failed load changed it.
        String featuresUrl = hos.getFeaturesUrl();
        Date older = new Date(0);
        hos.setLastDownload(older);
        hos.setFeaturesUrl(featuresUrl.replace("search/features/HOS.bin", "news/list.json"));
        hos.loadFeatures(ThreadUtil.downloadExecutor.getExecutor());
        TestSupport.waitFor("unreadable file imported", () -> !hos.isFeaturesLoading());
        // The failed import leaves lastDownload at the epoch-0 marker and the two stored HOS
        // features in place.
        assertEquals(older, hos.getLastDownload());
        assertEquals(2, store.getFeatures("HOS", null, null, null, null).size());
        // Restores the real URL and reloads, so the category ends the test up to date with its
        // features stored again.
        hos.setFeaturesUrl(featuresUrl);
        hos.loadFeatures(ThreadUtil.downloadExecutor.getExecutor());
        TestSupport.waitFor("downloaded again", () -> hos.isLatest() && !hos.isFeaturesLoading());
    }

    // On a device (native graphics) the screen's first focus must not enter search mode.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void catalogOpensOnItsCategoryList() throws InterruptedException {
        // The test runs with native graphics so that focus is handled as on a device.
        SearchCategoriesActivity cats = catalog(map(20000, 19000));
        // getItems returns the rows the screen is showing, which would be search rows if the first
        // focus had put the catalog in search mode.
        assertEquals(List.of("Government", "Health", "Schools", "Streets", "Buildings"), titles(cats.getItems()));
    }

    /** Types the keyword into the screen's search field, sends it and waits for the results. */
    static List<String> search(SearchActivity screen, String keyword) throws InterruptedException {
        // The click comes first so the field is active before the text arrives. IME_ACTION_SEARCH
        // is what submits the keyword.
        EditText field = (EditText) screen.findViewById(R.id.searchField);
        field.performClick();
        field.setText(keyword);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The wait needs items to exist and none to be a ListRowLoading placeholder, so the
        // returned titles are a finished page or a single message row.
        TestSupport.waitFor("results", () -> screen.getItems() != null
                && screen.getItems().stream().noneMatch(item -> item.getViewType() == SearchActivity.ListRowLoading));
        return titles(screen.getItems());
    }

    /** The screen the activity started, built. */
    static <T extends SearchActivity> T next(SearchActivity from, Class<T> type) {
        // Robolectric builds the requested class with the intent's extras whatever component the
        // intent names, so the caller's type decides which screen is built.
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    @Test
    public void keywordSearchInAllOneOrNonPoiCategoriesPagesResults() throws InterruptedException {
        // With a page size of 10, the "rua" search fills one page of 10 rows plus a Load More row,
        // which makes 11 titles. Clicking Load More at index 10 leaves 12 rows, and one of them is
        // Rua do Poço.
        Settings.setSearchPageSize(10);
        SearchCategoriesActivity cats = catalog(map(20000, 19000));
        List<String> page = search(cats, "rua");
        assertEquals(11, page.size());
        assertEquals("Rua da Beira Mar", page.get(0));
        assertEquals("Load More", page.get(10));
        cats.onItemClick(null, 10, cats.getItem(10));
        assertEquals(12, titles(cats.getItems()).size());
        assertTrue(titles(cats.getItems()).contains("Rua do Poço"));
        // A blank keyword yields a prompt row instead of a search, and an unmatched keyword yields
        // a single No information row.
        assertEquals(List.of("Please enter keywords"), search(cats, " "));
        assertEquals(List.of("No information"), search(cats, "zzz"));

        // Leaving search mode brings back the category rows, so index 1 is Health again.
        cats.cancelSearch();
        cats.onItemClick(null, 1, cats.getItem(1));
        SearchPoiActivity health = next(cats, SearchPoiActivity.class);
        TestSupport.waitFor("all of the category", () -> titles(health.getItems()).size() == 2);
        assertEquals(List.of("Benevolence Hospital", "Seaside Clinic"), titles(health.getItems()));
        assertEquals(List.of("Seaside Clinic"), search(health, "clinic"));
        // Clearing lastDownload makes Health look never downloaded. A newly opened Health screen
        // must still list both features once the category has loaded.
        GGFeatureStore.defaultStore().getFeatureCategory("HOS").setLastDownload(null);
        cats.onItemClick(null, 1, cats.getItem(1));
        SearchPoiActivity undownloaded = next(cats, SearchPoiActivity.class);
        TestSupport.waitFor("listed once downloaded", () -> titles(undownloaded.getItems()).size() == 2);

        // Index 4 is Buildings, which opens SearchNonPoiActivity rather than the POI screen.
        cats.onItemClick(null, 4, cats.getItem(4));
        SearchNonPoiActivity buildings = next(cats, SearchNonPoiActivity.class);
        // In an address search the door number can come before or after the street and accents can
        // be dropped. 12 finds Well House, and 14 finds nothing.
        assertEquals(List.of("Well House"), search(buildings, "12 rua do poco"));
        assertEquals(List.of("No information"), search(buildings, "rua do poco 14"));
    }

    /** The map at its finest resolution around (x, y), for the results to come back to. */
    static ActivityController<MapActivity> map(double x, double y) throws InterruptedException {
        // Settings are written before the activity is built so the new map opens in English on a
        // 1×1 extent at (x, y) without waiting at the disclaimer.
        Settings.setDisclaimerAccepted(true);
        Settings.setLanguage(Config.LanguageEnglish);
        Settings.setLastMapExtent(new Envelope(x, y, x + 1, y + 1));
        ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class).setup();
        // The tests treat a non-null featureLayer as the sign that the map is ready for pins and
        // taps.
        TestSupport.waitFor("map initialised", () -> map.get().featureLayer != null);
        return map;
    }

    /** Hands the screen's next started intent (to the map) to the map, and waits for its pins. */
    static void backToMap(SearchActivity from, ActivityController<MapActivity> map, int pins) throws InterruptedException {
        // Asserts that the screen's next started intent targets the map before handing it over.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), intent.getComponent().getClassName());
        // newIntent delivers the intent to the map that is already running instead of building a
        // second one, so the pin count is read from that map's featureLayer.
        map.newIntent(intent);
        TestSupport.waitFor("pins", () -> map.get().featureLayer.getGraphicIDs().length == pins);
    }

    @Test
    public void nearbySearchCountsCategoriesAroundACalloutPointThenListsAndMapsOne() throws InterruptedException {
        ActivityController<MapActivity> map = map(20240, 19760);
        // Resolution 0.8 is set before tapping at the same point that the map is centred on.
        map.get().mapView.zoomToResolution(null, 0.8);
        // click() returns the intent that the search_button starts after the tap; building
        // SearchNearbyActivity from it carries the tapped point over.
        Intent fromCallout = IdentifyAndFeatureInfoTest.click(map.get(),
                IdentifyAndFeatureInfoTest.tap(map.get(), 20240, 19760), R.id.search_button);
        SearchNearbyActivity nearby = Robolectric.buildActivity(SearchNearbyActivity.class, fromCallout).setup().get();
        // containsAll allows more categories than these three. Below, Health must hold exactly one
        // nearby feature.
        TestSupport.waitFor("categories near the point", () -> nearby.getItems() != null
                && titles(nearby.getItems()).containsAll(List.of("Government", "Health", "Schools")));
        GGListItem health = nearby.getItems().get(titles(nearby.getItems()).indexOf("Health"));
        assertEquals(1, ((GGFeatureCategory) health.getData()).getNearbyFeatures().size());

        nearby.onItemClick(null, 0, health);
        SearchNearbyResultsActivity results = Robolectric.buildActivity(SearchNearbyResultsActivity.class,
                shadowOf(nearby).getNextStartedActivity()).setup().get();
        assertEquals(List.of("Benevolence Hospital"), titles(results.getItems()));
        // Dismissing the results sends them to the map, which must then show one pin for the one
        // hospital.
        results.findViewById(R.id.dismissButton).performClick();
        backToMap(results, map, 1);
    }

    @Test
    public void resultsShowAsPinsZoomedToFitAndOneAsCallout() throws InterruptedException {
        ActivityController<MapActivity> map = map(20000, 19000);
        SearchCategoriesActivity cats = catalog(map);
        cats.onItemClick(null, 1, cats.getItem(1));
        SearchPoiActivity health = next(cats, SearchPoiActivity.class);
        TestSupport.waitFor("all of the category", () -> titles(health.getItems()).size() == 2);
        // Opening Health also puts both features into GeoGuide's showing set, and dismissing sends
        // them to the map as two pins.
        assertEquals(2, GeoGuide.getInstance().getShowingFeatures().size());
        health.findViewById(R.id.dismissButton).performClick();
        backToMap(health, map, 2);
        // queryEnvelope fills shown with the map's extent. The check passes only if the extent
        // reaches past x 20250–20450 and y 19750–20050 on every side.
        Envelope shown = new Envelope();
        map.get().mapView.getExtent().queryEnvelope(shown);
        assertTrue(shown.getXMin() < 20250 && shown.getXMax() > 20450 && shown.getYMin() < 19750 && shown.getYMax() > 20050);

        // Clicking row 1 returns to the map with the same two pins and opens Seaside Clinic as the
        // callout.
        health.onItemClick(null, 1, health.getItem(1));
        backToMap(health, map, 2);
        assertEquals("Seaside Clinic", GeoGuide.getInstance().getCalloutInfo().getTitle());
    }

    @Test
    public void catalogUpdateReloadsChangedCategoriesAndDropsRemovedOnes() throws Exception {
        SearchCategoriesActivity cats = catalog(map(20000, 19000));
        GGFeatureStore store = GGFeatureStore.defaultStore();
        // Copies the stub server data into a temp directory so the edits below never touch the
        // files in the repository.
        File data = Files.createTempDirectory("server-data").toFile();
        for (File f : new File("stubs/server-data").listFiles())
            Files.copy(f.toPath(), new File(data, f.getName()).toPath());
        // Pairs of replacements give HOS a newer date, strip the SCH code and tab from its line,
        // rename Seaside Clinic to Harbour Clinic and rename Post Office to Postal Counter.
        edit(new File(data, "categories.tsv"), "HOS\ttrue\t2024-05-01", "HOS\ttrue\t2024-06-01", "SCH\t", "#");
        edit(new File(data, "features.tsv"), "Seaside Clinic", "Harbour Clinic", "Post Office", "Postal Counter");
        // The property names the edited directory before the refresh, and the finally block clears
        // it before refreshing again.
        System.setProperty("standin.dataDir", data.getPath());
        try {
            store.refreshCatalog();
            TestSupport.waitFor("schools removed", () -> !titles(cats.getListItems()).contains("Schools"));
            // A category dropped from the catalog loses its stored features, and the changed
            // catalog makes the update button visible.
            assertEquals(0, store.getFeatures("SCH", null, null, null, null).size());
            assertEquals(View.VISIBLE, cats.findViewById(R.id.updateButton).getVisibility());
            // After the update, a search for "harbour" finds one HOS feature and "post office"
            // still finds one GOV feature.
            update(cats);
            assertEquals(1, store.getFeatures("HOS", "harbour", null, null, null).size());
            assertEquals(1, store.getFeatures("GOV", "post office", null, null, null).size());
        } finally {
            System.clearProperty("standin.dataDir");
            store.refreshCatalog();
            TestSupport.waitFor("schools back", () -> titles(cats.getListItems()).contains("Schools"));
            update(cats);
        }
    }

    /**
     * replacements must come in (old, new) pairs. Each pair is a literal replace-all, applied in
     * order to the whole UTF-8 text, and the file is rewritten in place.
     */
    static void edit(File file, String... replacements) throws Exception {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        for (int i = 0; i < replacements.length; i += 2)
            text = text.replace(replacements[i], replacements[i + 1]);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Presses the catalog's update button and waits until every category is up to date. */
    static void update(SearchCategoriesActivity cats) throws InterruptedException {
        GGFeatureStore store = GGFeatureStore.defaultStore();
        cats.findViewById(R.id.updateButton).performClick();
        // Done when the store reports no pending updates, nothing is loading, and every category
        // has a lastDownload.
        TestSupport.waitFor("updated", () -> !store.hasUpdates() && !store.isFeaturesLoading()
                && store.getFeatureCategories().stream().allMatch(cat -> cat.getLastDownload() != null));
    }

    /**
     * Queries the store directly and bypasses the screens. The English name of each match is
     * collected, and callers pass "*" as the layer to search across categories.
     */
    static List<String> names(String layer, String keyword) {
        List<String> ret = new ArrayList<String>();
        for (GGFeature f : GGFeatureStore.defaultStore().getFeatures(layer, keyword, null, null, null))
            ret.add(f.getName().getValueEn());
        return ret;
    }

    @Test
    public void likeSearchMatchesAnyLanguageWordsInOrderAndDoorNumbersOfTheStreet() throws InterruptedException {
        catalog(map(20000, 19000));
        // The hospital must be found by its name in three other spellings, so keyword matching
        // covers every language of a feature's name.
        assertEquals(List.of("Benevolence Hospital"), names("*", "醫院"));
        assertEquals(List.of("Benevolence Hospital"), names("*", "医院"));
        assertEquals(List.of("Benevolence Hospital"), names("*", "Benevolência"));
        // Words must match in order, so "clinica beira" finds Seaside Clinic and the same words
        // reversed find nothing.
        assertEquals(List.of("Seaside Clinic"), names("HOS", "clinica beira"));
        assertEquals(List.of(), names("HOS", "beira clinica"));
        // A door number counts only together with its street: 12 and 10 find Well House, 14 does
        // not, and 12 alone finds nothing.
        assertEquals(List.of("Well House"), names("B", "12 Rua do Poço"));
        assertEquals(List.of("Well House"), names("B", "rua do poco 10"));
        assertEquals(List.of(), names("B", "14 rua do poco"));
        assertEquals(List.of(), names("B", "12"));
    }

    /** The nearby screen for (x, y) with the search_radius setting, once its categories are listed. */
    static SearchNearbyActivity nearby(ActivityController<MapActivity> map, double x, double y, int radius) throws InterruptedException {
        // The radius is stored as a string preference. The spatial reference is passed through
        // GeoGuide's shared data because the intent carries only the key that putSharedData
        // returns.
        GeoGuide.getSettings().edit().putString("search_radius", "" + radius).commit();
        Intent intent = new Intent().putExtra("pointX", x).putExtra("pointY", y)
                .putExtra("SR", GeoGuide.putSharedData(map.get().mapView.getSpatialReference()));
        SearchNearbyActivity nearby = Robolectric.buildActivity(SearchNearbyActivity.class, intent).setup().get();
        // The wait also requires no category in getFeatureCategories(true) to be still loading
        // results, so the counts read afterwards are final.
        TestSupport.waitFor("nearby categories", () -> titles(nearby.getItems()).contains("Health")
                && GGFeatureStore.defaultStore().getFeatureCategories(true).stream().noneMatch(GGFeatureCategory::isLoadingSearchResults));
        return nearby;
    }

    static int count(SearchNearbyActivity nearby, String category) {
        // A category missing from the nearby list counts as 0 instead of making indexOf's -1 fail
        // in getItem.
        int i = titles(nearby.getItems()).indexOf(category);
        return i < 0 ? 0 : ((GGFeatureCategory) nearby.getItem(i).getData()).getNearbyFeatures().size();
    }

    @Test
    public void nearbySearchBuffersThePointByTheRadiusSetting() throws InterruptedException {
        ActivityController<MapActivity> map = map(20240, 19760);
        catalog(map);
        // At radius 150 the point has one Government feature and no school nearby. At 300 it has
        // two and one, plus one Health feature.
        SearchNearbyActivity near = nearby(map, 20240, 19760, 150);
        assertEquals(1, count(near, "Government"));
        assertEquals(0, count(near, "Schools"));
        SearchNearbyActivity far = nearby(map, 20240, 19760, 300);
        assertEquals(2, count(far, "Government"));
        assertEquals(1, count(far, "Schools"));
        assertEquals(1, count(far, "Health"));
    }
}
