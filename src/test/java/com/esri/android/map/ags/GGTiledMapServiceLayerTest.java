/*
 * Checks how the tiled map layer serves tiles through the shared tile store. While online, a tile
 * comes from the local server. Once the active network is cleared, a tile comes from the cache, or
 * the bundled blank tile is served if it was never fetched. A cached tile older than the tile TTL
 * is served as stored and then refreshed in the background. `cache` writes a tile under the
 * layer's own key and back-dates it, so the layer and the store must agree on the key.
 */
package com.esri.android.map.ags;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mo.gov.dscc.Config;
import mo.gov.dscc.GeoGuide;
import mo.gov.dscc.TestSupport;
import mo.gov.dscc.model.GGTileStore;

@RunWith(RobolectricTestRunner.class)
public class GGTiledMapServiceLayerTest {

    GGTiledMapServiceLayer layer;
    GGTileStore store;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        layer = new GGTiledMapServiceLayer(Config.getMacauMapServer());
        store = GeoGuide.getTileStore();
    }

    /**
     * Sets the tile's `downloaded` column after `saveTile`, so the test chooses the tile's age.
     * The update finds the row by `tileKey`, so it must run after `saveTile` has created that row.
     */
    void cache(int level, int col, int row, byte[] image, long downloaded) {
        String key = layer.getTileKey(level, col, row);
        store.saveTile(key, image);
        ContentValues values = new ContentValues();
        values.put("downloaded", downloaded);
        store.getWritableDatabase().update(GGTileStore.TilesTable, values, "tileKey = ?", new String[] {key});
    }

    @Test
    public void offlineServesCachedTileElseBlankTile() throws Exception {
        byte[] online = layer.getTile(1, 0, 0);
        // Bytes 1 to 3 of a PNG signature spell "PNG", so this shows a real image came back from
        // the server.
        assertEquals("PNG", new String(online, 1, 3, "ISO-8859-1"));

        ConnectivityManager cm = (ConnectivityManager) GeoGuide.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline to the layer.
        shadowOf(cm).setActiveNetworkInfo(null);

        assertArrayEquals(online, layer.getTile(1, 0, 0));
        // Tile 1,1,1 was never fetched, so offline there is nothing cached and the blank tile
        // asset is returned.
        assertArrayEquals(GeoGuide.readAsset("map_blank_tile.png"), layer.getTile(1, 1, 1));
    }

    @Test
    public void tileOlderThanTheTtlIsServedThenRefreshed() throws Exception {
        byte[] old = {1, 2, 3};
        // One tile is a second past the TTL, and the other is downloaded at now minus TTL plus
        // 60000 ms, so it still has a minute left.
        cache(2, 0, 0, old, System.currentTimeMillis() - Config.getTileTTL() - 1000);
        byte[] fresh = {4, 5, 6};
        cache(2, 1, 0, fresh, System.currentTimeMillis() - Config.getTileTTL() + 60000);

        assertArrayEquals(old, layer.getTile(2, 0, 0));
        assertArrayEquals(fresh, layer.getTile(2, 1, 0));
        // The expired tile is first served unchanged. The server's image then replaces the three
        // test bytes, so a length above 3 shows the refresh ran; the fresh tile must stay exactly
        // as written.
        TestSupport.waitFor("expired tile refreshed",
                () -> store.getTile(layer.getTileKey(2, 0, 0), true, false).getImage().length > 3);
        assertArrayEquals(fresh, store.getTile(layer.getTileKey(2, 1, 0), true, false).getImage());
    }
}
