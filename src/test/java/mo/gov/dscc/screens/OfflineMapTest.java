/*
 * Robolectric tests of offline maps: the list screen, downloads with pause, resume, update and
 * delete, how the store keeps versions and progress, and how the map screen draws tiles of the
 * active downloaded map. Before each test the local server is started, the disclaimer accepted and
 * the store singleton replaced, so no in-memory store carries over between tests. Downloads run on
 * the store's executor. holdDownloads parks blocking tasks on its threads to freeze a download in
 * a known state, and waitDownloaded polls until one completes and then idles the main looper. The
 * tests then check settings, files on disk and the views the screens show.
 */
package mo.gov.dscc.screens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.esri.android.map.ags.GGOfflineMapServiceLayer;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import mo.gov.dscc.Config;
import mo.gov.dscc.R;
import mo.gov.dscc.Settings;
import mo.gov.dscc.TestSupport;
import mo.gov.dscc.offlineMap.GGOfflineMap;
import mo.gov.dscc.offlineMap.GGOfflineMapStore;
import mo.gov.dscc.offlineMap.GGOfflineMapVersion;
import mo.gov.dscc.offlineMap.OfflineMapCell;
import mo.gov.dscc.offlineMap.OfflineMapListActivity;
import mo.gov.dscc.util.IOUtil;
import mo.gov.dscc.util.KvoObserver;
import mo.gov.dscc.util.UrlAsset;
import mo.gov.dscc.view.progress.ProgressDiscView;

@RunWith(RobolectricTestRunner.class)
public class OfflineMapTest {

    /**
     * The store for the current test; it is reset in setUp and again where a test mimics a
     * restart.
     */
    GGOfflineMapStore store;

    /** A new store, as in a new process: the shared one outlives each test's app and files. */
    static GGOfflineMapStore newStore() throws Exception {
        // Clears the private static singleton by reflection so defaultStore builds a new one;
        // files already written stay on disk.
        Field f = GGOfflineMapStore.class.getDeclaredField("store");
        f.setAccessible(true);
        f.set(null, null);
        return GGOfflineMapStore.defaultStore();
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        Settings.setDisclaimerAccepted(true);
        store = newStore();
    }

    OfflineMapListActivity openList() throws InterruptedException {
        // The list fills asynchronously; three entries are expected from the server's list.
        OfflineMapListActivity list = Robolectric.buildActivity(OfflineMapListActivity.class).setup().get();
        TestSupport.waitFor("map list", () -> list.getItems() != null && list.getItems().size() == 3);
        return list;
    }

    static View row(OfflineMapListActivity list, int position) {
        // A null convertView makes the adapter build a row view for that position.
        return list.getListView().getAdapter().getView(position, null, list.getListView());
    }

    /** Opens the row's action menu and returns its entries. */
    static String menu(OfflineMapListActivity list, View cell) {
        // Calls the cell's action-button handler directly and reads back the entries of the dialog
        // it shows, e.g. "[開始下載]".
        list.offlineMapCellDidClickActionButton((OfflineMapCell) cell);
        return Arrays.toString(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
    }

    static void waitDownloaded(GGOfflineMapVersion v) throws InterruptedException {
        // A finished download is one at full progress that has gone back to Paused; the idle then
        // runs the UI updates posted for it.
        TestSupport.waitFor("download of " + v, () -> v.getDownloadProgress() == 1f
                && v.getDownloadStatus() == GGOfflineMapVersion.DownloadStatus.Paused);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Holds that many of the three download threads until the returned latch is counted down. */
    CountDownLatch holdDownloads(int threads) {
        // Each task blocks one executor thread on the same gate, and a single countDown releases
        // them all. With all three held, a download started next stays queued at zero progress.
        CountDownLatch gate = new CountDownLatch(1);
        for (int i = 0; i < threads; i++)
            store.getDownloadExecutor().execute(() -> {
                try {
                    gate.await();
                } catch (InterruptedException e) {
                }
            });
        return gate;
    }

    void writeList(String json) throws Exception {
        // The list is written to the store's local list file and reloaded from there, replacing
        // what the server listed.
        Files.write(store.getFileForOfflineMapList().toPath(), json.getBytes(StandardCharsets.UTF_8));
        store.loadOfflineMapsFromAsset();
    }

    static String entry(String id, int version, int... sizes) {
        StringBuilder assets = new StringBuilder();
        for (int i = 0; i < sizes.length; i++)
            assets.append(i > 0 ? "," : "").append("{\"href\":\"http://127.0.0.1/" + id + "/" + i + ".zip\",\"size\":" + sizes[i] + "}");
        return "{\"id\":\"" + id + "\",\"version\":" + version + ",\"assets\":[" + assets + "]}";
    }

    @Test
    public void listDownloadChooseAndSwitchOn() throws Exception {
        OfflineMapListActivity list = openList();
        // Row 0 holds the on/off switch, and rows 1 and 2 are the maps.
        View cell = row(list, 1);
        assertEquals("澳門離線地圖（中文）", ((TextView) cell.findViewById(R.id.title)).getText().toString());
        assertEquals("2024-05-01 版本 2", ((TextView) cell.findViewById(R.id.infoLabel)).getText().toString());

        // With no map chosen, the switch shows a message and stays off, leaving the setting false.
        CheckBox onOff = (CheckBox) row(list, 0).findViewById(R.id.offlineMapSwitch);
        onOff.performClick();
        assertEquals("未選擇離線地圖", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(onOff.isChecked());
        assertFalse(Settings.isOfflineMapEnabled());

        ListView lv = list.getListView();
        // A map not yet downloaded offers only the download entry.
        lv.performItemClick(cell, 1, 1);
        assertEquals("[開始下載]", Arrays.toString(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The disc animates while downloading and shows 100% in its fourth child once done.
        ProgressDiscView disc = (ProgressDiscView) cell.findViewById(R.id.progressView);
        assertTrue(disc.isAnimating());
        GGOfflineMapVersion v = store.getOfflineMap("macao-zh").getCurrentVersion();
        waitDownloaded(v);
        assertFalse(disc.isAnimating());
        assertEquals("100%", ((TextView) disc.getChildAt(3)).getText().toString());
        // The tile at level 0, row 0, column 0 must exist on disk.
        assertTrue(v.getTileFile(0, 0, 0).isFile());

        // Once downloaded, clicking the row makes it the active map and shows its checkmark.
        lv.performItemClick(cell, 1, 1);
        assertEquals("macao-zh", Settings.getActiveOfflineMap());
        assertEquals(View.VISIBLE, cell.findViewById(R.id.checkmark).getVisibility());

        // Turning the switch on with an active map stores the setting, opens the map screen and
        // finishes the list.
        onOff.performClick();
        assertTrue(Settings.isOfflineMapEnabled());
        assertEquals(MapActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertTrue(list.isFinishing());
    }

    @Test
    public void pauseResumeAndDelete() throws Exception {
        OfflineMapListActivity list = openList();
        View cell = row(list, 2);
        GGOfflineMapVersion v = store.getOfflineMap("macao-en").getCurrentVersion();

        // All three threads are held, so the download started next cannot progress and can be
        // paused at zero.
        CountDownLatch gate = holdDownloads(3);
        assertEquals("[開始下載]", menu(list, cell));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("[暫停下載]", menu(list, cell));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The released threads find the download paused, so progress stays at 0.
        gate.countDown();
        assertEquals(GGOfflineMapVersion.DownloadStatus.Paused, v.getDownloadStatus());
        assertEquals(0f, v.getDownloadProgress(), 0);

        // Starting again runs the download to completion.
        assertEquals("[開始下載]", menu(list, cell));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitDownloaded(v);

        // The map is made active and offline mode turned on, so deleting must reset both.
        list.getListView().performItemClick(cell, 2, 2);
        Settings.setOfflineMapEnabled(true);
        assertEquals("[刪除地圖資料]", menu(list, cell));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Deletion is asynchronous; afterwards the version 1 tile folder is gone and the active
        // map and switch are cleared.
        TestSupport.waitFor("map data deleted", () -> v.getDownloadProgress() == 0f);
        assertFalse(store.getFileForOfflineMapTileFolder("macao-en", 1).exists());
        assertNull(Settings.getActiveOfflineMap());
        assertFalse(Settings.isOfflineMapEnabled());
    }

    @Test
    public void mapDrawsTheActiveDownloadedMapFromItsFiles() throws Exception {
        store.loadOfflineMaps();
        TestSupport.waitFor("map list", () -> store.getOfflineMap("macao-zh") != null);
        GGOfflineMapVersion v = store.getOfflineMap("macao-zh").getCurrentVersion();
        v.startDownload();
        waitDownloaded(v);
        Settings.setActiveOfflineMap("macao-zh");
        Settings.setOfflineMapEnabled(true);

        MapActivity map = StartAndMapTest.startMap(new Intent());
        // With an active downloaded map and offline mode on, the map uses the offline layer and
        // hides the progress view.
        assertTrue(map.mapLayer instanceof GGOfflineMapServiceLayer);
        assertEquals(MapActivity.GGMapType.Offline, map.currentMapType);
        assertEquals(View.VISIBLE, map.offlineMapIcon.getVisibility());
        assertEquals(View.GONE, map.offlineMapProgressView.getVisibility());

        // The layer's URL is a content URI whose body is the tiling config; its level list gives
        // the 12 resolutions checked next.
        String config = new String(IOUtil.read(map.getContentResolver().openInputStream(Uri.parse(map.mapLayer.getUrl()))), StandardCharsets.UTF_8);
        assertTrue(config, config.contains("\"lods\""));
        assertEquals(12, map.mapLayer.getTileInfo().getResolutions().length);

        // a tile of level 4 (rows and columns differ) through the provider's tile URI
        File[] rows = new File(store.getFileForOfflineMapTileFolder("macao-zh", 2), "L04").listFiles();
        // Row folders are R plus hex and tile files C plus hex, so both numbers are parsed back
        // from the names; e.g. R0000001a is row 26.
        Arrays.sort(rows);
        File tile = rows[rows.length - 1].listFiles()[0];
        int row = Integer.parseInt(tile.getParentFile().getName().substring(1), 16);
        int col = Integer.parseInt(tile.getName().substring(1, 9), 16);
        // The provider URI orders level, column, then row, so swapping the pair would fetch other
        // bytes or none, and the comparison would fail.
        try (InputStream in = map.getContentResolver().openInputStream(Uri.parse(
                "content://mo.gov.dscc.offlineMap/tile/macao-zh/2/4/" + col + "/" + row))) {
            assertArrayEquals(IOUtil.read(tile), IOUtil.read(in));
        }
    }

    @Test
    public void higherVersionIsOfferedAsUpdateAndTheMapShowsItsDownload() throws Exception {
        // version 1 of the Chinese map is on the device and in use; the server lists version 2
        String listed = new String(IOUtil.read(Config.getConfigUrl("offlineMapsUrl").openStream()), StandardCharsets.UTF_8);
        // Renaming the listed version 2 to 1 makes version 1 the one put on the device as current.
        writeList(listed.replace("\"id\":\"macao-zh\",\"version\":2", "\"id\":\"macao-zh\",\"version\":1"));
        GGOfflineMap om = store.getOfflineMap("macao-zh");
        GGOfflineMapVersion v1 = om.getCurrentVersion();
        v1.startDownload();
        waitDownloaded(v1);
        Settings.setActiveOfflineMap("macao-zh");
        Settings.setOfflineMapEnabled(true);

        ActivityController<MapActivity> mapScreen = Robolectric.buildActivity(MapActivity.class).setup();
        MapActivity map = mapScreen.get();
        // At start the map screen sees a higher listed version and shows a toast, while still
        // drawing version 1.
        TestSupport.waitFor("update toast", () -> ShadowToast.showedToast("有新版本的離線地圖"));
        assertEquals(v1, map.getOfflineMapVersion());

        // The offline icon opens the list; the map screen is paused as in a real screen change.
        map.offlineMapIcon.performClick();
        Intent toList = shadowOf(map).getNextStartedActivity();
        mapScreen.pause();
        ActivityController<OfflineMapListActivity> listScreen = Robolectric.buildActivity(OfflineMapListActivity.class, toList).setup();
        OfflineMapListActivity list = listScreen.get();
        TestSupport.waitFor("map list", () -> list.getItems().size() == 3);
        View cell = row(list, 1);
        assertEquals(View.VISIBLE, cell.findViewById(R.id.refreshHints).getVisibility());
        // Holding all threads keeps the update's download in progress for the map screen to
        // observe.
        CountDownLatch gate = holdDownloads(3);
        assertEquals("[更新地圖資料, 刪除地圖資料]", menu(list, cell));
        // Choosing update switches the current version to 2 at once, before any of its data is
        // downloaded.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        GGOfflineMapVersion v2 = om.getCurrentVersion();
        assertEquals(2, v2.getVersion());

        listScreen.pause();
        // On resume the map picks up version 2 and shows its progress view animating.
        mapScreen.resume();
        assertEquals(v2, map.getOfflineMapVersion());
        assertEquals(View.VISIBLE, map.offlineMapProgressView.getVisibility());
        assertTrue(map.offlineMapProgressView.isAnimating());
        gate.countDown();
        // When version 2 finishes, the progress view hides, and the version 1 folder is removed
        // afterwards.
        waitDownloaded(v2);
        assertEquals(View.GONE, map.offlineMapProgressView.getVisibility());
        TestSupport.waitFor("version 1 removed", () -> !store.getFolderForOfflineMapVersion("macao-zh", 1).exists());
    }

    @Test
    public void firstVersionSeenIsCurrentAndAHigherOneLatestUntilUpdated() throws Exception {
        // Versions 3 and 2 of one map arrive in that order: 3 becomes both current and latest, and
        // the lower 2 changes neither.
        writeList("{\"maps\":[" + entry("m", 3, 10) + "," + entry("m", 2, 10) + "]}");
        GGOfflineMap m = store.getOfflineMap("m");
        assertEquals(3, m.getCurrentVersion().getVersion());
        assertEquals(3, m.getLatestVersion().getVersion());
        assertFalse(store.hasUpdates());

        // A later list with version 4 raises only the latest; current stays at 3 until
        // updateToLatest.
        writeList("{\"maps\":[" + entry("m", 4, 10) + "]}");
        assertEquals(3, m.getCurrentVersion().getVersion());
        assertEquals(4, m.getLatestVersion().getVersion());
        assertTrue(store.hasUpdates());

        m.updateToLatest();
        assertEquals(4, m.getCurrentVersion().getVersion());
        assertTrue(m.isLatest());
    }

    @Test
    public void progressIsTheShareOfFinishedPackageSizes() throws Exception {
        store.loadOfflineMaps();
        TestSupport.waitFor("map list", () -> store.getOfflineMap("macao-en") != null);
        GGOfflineMapVersion v = store.getOfflineMap("macao-en").getCurrentVersion();
        final List<Float> seen = new CopyOnWriteArrayList<Float>();
        // Records each distinct progress value in order and skips repeats of the last one.
        KvoObserver progress = new KvoObserver() {
            @Override
            public void onChange(Object obj, String name, Object before, Object after, boolean prior) {
                if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(after))
                    seen.add((Float) after);
            }
        };
        v.kvo.addObserver("downloadProgress", progress, false);

        // two of the three download threads held: the packages come one after another
        CountDownLatch gate = holdDownloads(2);
        // With one free thread the packages finish one at a time, so each completion raises
        // progress by that package's share.
        v.startDownload();
        waitDownloaded(v);
        gate.countDown();

        // Expected values start at 0 and add each asset's size over the total in asset order; e.g.
        // sizes 10, 30 and 60 would give 0, 0.1, 0.4 and 1.
        int total = 0, done = 0;
        for (UrlAsset a : v.getAssets())
            total += a.getExpectedSize();
        List<Float> expected = new ArrayList<Float>(Arrays.asList(0f));
        for (UrlAsset a : v.getAssets())
            expected.add((float) (done += a.getExpectedSize()) / (float) total);
        assertEquals(expected, seen);
    }

    @Test
    public void downloadStatusIsKeptAcrossARestart() throws Exception {
        store.loadOfflineMaps();
        TestSupport.waitFor("map list", () -> store.getOfflineMap("macao-en") != null);
        GGOfflineMapVersion v = store.getOfflineMap("macao-en").getCurrentVersion();
        v.startDownload();
        waitDownloaded(v);

        // A new store that loads only the local list mimics a restart, and it must still find
        // version 1 fully downloaded.
        store = newStore();
        store.loadOfflineMapsFromAsset();
        GGOfflineMapVersion again = store.getOfflineMap("macao-en").getCurrentVersion();
        assertEquals(1, again.getVersion());
        assertEquals(1f, again.getDownloadProgress(), 0);
    }

    @Test
    public void tileFilesLieUnderLevelRowAndColumnInHex() {
        // The arguments are map id, version, level, column and row: 300 is 0x12c and 26 is 0x1a,
        // each padded to eight hex digits under L05.
        File f = store.getFileForOfflineMapTile("m", 2, 5, 300, 26);
        assertTrue(f.getPath(), f.getPath().endsWith("/OfflineMap/m/v2/tile/L05/R0000001a/C0000012c.png"));
    }
}
