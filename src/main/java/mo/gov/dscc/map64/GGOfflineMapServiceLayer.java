/*
 * Builds an image-tiled map layer whose tiles are files belonging to one offline map version.
 * loadLayer reads the version's config map for the spatial reference, tile info and full extent,
 * then constructs the layer. The map runtime later calls getTile(TileKey), which asks the version
 * for the tile's file and returns its bytes, or null when the lookup or read fails.
 */
package mo.gov.dscc.map64;

import com.esri.arcgisruntime.arcgisservices.TileInfo;
import com.esri.arcgisruntime.data.TileKey;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.layers.ImageTiledLayer;

import mo.gov.dscc.offlineMap.GGOfflineMapVersion;
import mo.gov.dscc.util.IOUtil;
import mo.gov.dscc.util.Log;
import mo.gov.dscc.util.MapReader;

/**
 * Serves offline map tiles as a map
 * layer.
 */
public class GGOfflineMapServiceLayer extends ImageTiledLayer {
    public interface OnCreateCallback {
        void invoke(GGOfflineMapServiceLayer layer);
    }

    final GGOfflineMapVersion offlineMapVersion;

    protected GGOfflineMapServiceLayer(
        GGOfflineMapVersion version,
        TileInfo info,
        Envelope envelope
    ) {
        super(info, envelope);

        offlineMapVersion = version;
    }

    /**
     * Any exception while reading the config or building the layer is logged with the version and
     * rethrown, so the caller must handle a failed load.
     */
    public static GGOfflineMapServiceLayer loadLayer(GGOfflineMapVersion version) {
        try {
            var json = version.getConfig();
            var reader = new MapReader(json);
            // The spatial reference is read first because the full-extent envelope is built in it.
            var spatialReference = MapUtils.readSpatialReference(reader.getMap("spatialReference"));
            var tileInfo = MapUtils.readTileInfo(reader.getMap("tileInfo"));
            var fullExtent = MapUtils.readEnvelope(reader.getMap("fullExtent"), spatialReference);

            return new GGOfflineMapServiceLayer(version, tileInfo, fullExtent);
        } catch (Exception e) {
            Log.e("DSCC", "Error initialing " + version + " layer", e);
            throw e;
        }
    }

    protected byte[] getTile(int level, int column, int row) throws Exception {
        var file = offlineMapVersion.getTileFile(level, column, row);
        var data = IOUtil.read(file);
        // A null read is only logged; the null is still returned so the runtime sees no tile.
        if (data == null) {
            Log.i("DSCC", "Tile not found: " + file);
        }
        return data;
    }

    @Override
    protected byte[] getTile(TileKey key) {
        // Any failure is swallowed and turned into a null tile.
        try {
            return getTile(key.getLevel(), key.getColumn(), key.getRow());
        } catch (Exception ignored) {}
        return null;
    }
}
