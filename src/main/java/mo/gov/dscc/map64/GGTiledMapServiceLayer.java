/*
 * Provides an image-tiled map layer backed by a remote tile service, with the shared GeoGuide tile
 * store as a local cache. loadLayer obtains the service's info JSON from a cached file or from the
 * network, builds the layer with createLayer and hands it to the callback. getTile looks in the
 * store first: when online with no cached image it downloads the tile synchronously; otherwise it
 * returns the cached image, queuing a background refresh when that image is stale, or a blank
 * asset tile when nothing is cached. Each successful download schedules a debounced cache cleanup
 * on the main looper, and the setters choose which configured tile URL is used.
 */
package mo.gov.dscc.map64;

import android.os.Handler;
import android.os.Looper;

import com.esri.arcgisruntime.arcgisservices.TileInfo;
import com.esri.arcgisruntime.data.TileKey;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.io.HttpResponseException;
import com.esri.arcgisruntime.layers.ImageTiledLayer;

import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;

import mo.gov.dscc.Config;
import mo.gov.dscc.GeoGuide;
import mo.gov.dscc.Settings;
import mo.gov.dscc.task.UrlTask;
import mo.gov.dscc.util.HttpUtil;
import mo.gov.dscc.util.IOUtil;
import mo.gov.dscc.util.JSONUtil;
import mo.gov.dscc.util.Log;
import mo.gov.dscc.util.MapReader;
import mo.gov.dscc.util.Network;
import mo.gov.dscc.util.ThreadUtil;

/**
 * ArcGIS map layer class for online tile caching
 */
public class GGTiledMapServiceLayer extends ImageTiledLayer {
    public interface OnCreateCallback {
        void invoke(GGTiledMapServiceLayer layer);
    }

    /**
     * Maps tile keys to queued or running background refreshes, so each tile is refreshed at most
     * once at a time.
     */
    private final ConcurrentHashMap<String, Runnable> ggPending = new ConcurrentHashMap<>();
    /**
     * When true, tiles fetched directly by getTileOnline are not saved to the store, and an aerial
     * tile URL is chosen.
     */
    private boolean bAerialPhoto = false;
    /**
     * Takes precedence over the aerial settings when the tile URL is picked.
     */
    private boolean bIsTDMap = false;
    private Handler housekeepHandler = null;
    private Runnable housekeepTask = null;
    /**
     * Selects the aerial URL key: 1 for street boundaries, 2 for street labels, any other value
     * for aero tiles.
     */
    private int iAerialType = 0;

    private String baseUrl;

    protected GGTiledMapServiceLayer(String url, TileInfo info, Envelope fullExtent) {
        super(info, fullExtent);


        // Tells the runtime to upsample a coarser level's tile when a tile returns no data.
        setNoDataTileBehavior(NoDataTileBehavior.UPSAMPLE);
        baseUrl = url;

    }

    /**
     * The spatial reference is read before the envelope, which needs it; parse errors propagate to
     * the caller.
     */
    public static GGTiledMapServiceLayer createLayer(String url, Map<String, Object> json) {
        var reader = new MapReader(json);
        var spatialReference = MapUtils.readSpatialReference(reader.getMap("spatialReference"));
        var tileInfo = MapUtils.readTileInfo(reader.getMap("tileInfo"));
        var fullExtent = MapUtils.readEnvelope(reader.getMap("fullExtent"), spatialReference);

        return new GGTiledMapServiceLayer(url, tileInfo, fullExtent);
    }

    public static void loadLayer(
        String url,
        OnCreateCallback callback
    ) {
        var useNetwork = Network.isConnected();
        // The info file's folder is named from url.hashCode(), so every load of the same URL
        // reuses the same cached file.
        var file = GeoGuide.getFile("Map/" + url.hashCode(), "MapInfo.json", false, true);
        var requestUrl = url + "?f=pjson";

        // With a network and no cached file, the layer is only created after the download; on
        // failure or unparseable JSON the callback is never invoked.
        if (useNetwork && !file.exists()) {
            Log.i("DSCC", "Caching map " + requestUrl + " info to file: " + file.getAbsolutePath());

            UrlTask.<Map<String, Object>>create()
                .method(HttpUtil.Method.Get)
                .url(requestUrl)
                .onResponse(response -> {
                    var contents = IOUtil.read(response.getEntity().getContent());
                    var json = JSONUtil.toMap(contents);
                    if (json != null) {
                        Log.i("DSCC", "Saving map info");

                        // The file is written only when the body parsed as JSON, so a bad response
                        // never replaces the cache.
                        IOUtil.write(file, contents);
                    }

                    return json;
                })
                .onResult((exception, json) -> {
                    if (exception != null) {
                        Log.e("DSCC", "Failed to download " + requestUrl, exception);
                    } else if (json == null) {
                        Log.e("DSCC", "Invalid map info from " + requestUrl);
                    } else {
                        callback.invoke(createLayer(url, json));
                    }
                })
                .start();
        } else {
            // Reached when offline or when a cached file exists; any failure reading the file or
            // building the layer is logged and the callback is skipped.
            try {
                var json = JSONUtil.<Map<String, Object>>toMap(file);

                callback.invoke(createLayer(url, json));

                // The layer is already built from the cached file, so this refresh only rewrites
                // the file for the next load; with no onResult, errors here are not reported.
                if (useNetwork) {
                    UrlTask.<Map<String, Object>>create()
                        .method(HttpUtil.Method.Get)
                        .url(requestUrl)
                        .onResponse(response -> {
                            var contents = IOUtil.read(response.getEntity().getContent());
                            var _json = JSONUtil.<Map<String, Object>>toMap(contents);
                            if (_json != null) {
                                Log.i("DSCC", "Saving map info");

                                IOUtil.write(file, contents);
                            }

                            return _json;
                        })
                        .start();
                }
            } catch (Exception e) {
                Log.e("DSCC", "Error creating info object g", e);
            }
        }
    }

    @Override
    protected byte[] getTile(TileKey key) {
        try {
            return getTile(key.getLevel(), key.getColumn(), key.getRow());
        } catch (Exception ignored) {}
        return null;
    }

    protected byte[] getTile(int level, int column, int row) throws
        Exception {
        var hasNetwork = Network.isConnected();
        var ggTileStore = GeoGuide.getTileStore();

        Log.i("DSCC", "online tile Key=" + getTileKey(level, column, row));
        var tile = ggTileStore.getTile(getTileKey(level, column, row), true, true);
        // A synchronous download happens only when online and the store has no non-empty image;
        // offline requests always take the cached path.
        if (hasNetwork && (tile == null || tile.getImage() == null || tile.getImage().length == 0)) {
            Log.i("DSCC", "Get tile on thread " + Thread.currentThread().getId() + ": " + level + ", " + column + ", " + row + " (online)");

            return getTileOnline(level, column, row);
        } else {
            Log.i("DSCC", "Get tile on thread " + Thread.currentThread().getId() + ": " + level + ", " + column + ", " + row + " (offline)");

            boolean bHasTile = true;
            var imageData = new byte[0];
            if (tile != null) {
                if (hasNetwork) {
                    var downloaded = tile.getDownloaded();

                    // A zero download time counts as stale. Otherwise age is now minus download
                    // time: downloaded at 1,000 ms and now 5,000 ms gives 4,000 ms, which is stale
                    // when the TTL is 4,000 ms or less.
                    if (downloaded == 0) {
                        bHasTile = false;
                    } else {
                        long currTime = System.currentTimeMillis();
                        long cachedDiff = currTime - downloaded;
                        if (cachedDiff >= Config.getTileTTL()) {
                            bHasTile = false;
                        }
                    }

                    // The stale image is still returned at once; the refresh only updates the
                    // store for later requests.
                    if (!bHasTile) {
                        requestTileOnline(level, column, row);
                    }
                }
                // Offline, this can be a null or empty image from the store, returned unchanged.
                imageData = tile.getImage();
            } else {
                // No stored tile while offline falls back to the bundled blank tile asset.
                byte[] blankTileData = GeoGuide.readAsset("map_blank_tile.png");
                imageData = blankTileData;
            }

            return imageData;
        }
    }

    protected String getTileKey(int level, int column, int row) {
        // Prefixing the base URL's hash keeps different services apart in the shared store: hash
        // 12345, level 3, column 5, row 7 gives "12345,3.5.7".
        return getUrlHashCode() + "," + level + "." + column + "." + row;
    }

    private byte[] getTileOnline(int level, int column, int row) throws Exception {
        // The TD map URL wins over aerial, then the aerial type picks its key, else the normal map
        // tile URL; Config receives row before column.
        var url = bIsTDMap ? Config.getOptionalTileUrl("getOptionalTileUrl", level, row, column) :
                    bAerialPhoto ? (iAerialType == 1 ?
                            Config.getOptionalTileUrl("streetBoundaryTileUrl", level, row, column) :
                            (iAerialType == 2 ? Config.getOptionalTileUrl("streetLabelTileUrl", level, row, column) : Config.getOptionalTileUrl("aeroTileUrl", level, row, column)))
                            : Config.getMapTileUrl(level, row, column);
        // With no configured URL, the service's own REST tile path is built as
        // base/tile/level/row/column.
        if (url == null) {
            url = getUrl() + "/tile/" + level + "/" + row + "/" + column;
        }

        Log.i("DSCC", "Getting online tile " + url);
        final var caturl = url;
        return HttpUtil.<byte[]>request(
                HttpUtil.Method.Get,
                URI.create(caturl),
                null,
                Config.getServiceHttpReferer(),
            (response) -> {
                if (response == null) {
                    throw new Exception("Could not get tile image response. URL=" + caturl);
                }

                var status = response.getCode();

                // Error statuses, a missing body and 301/302 redirects all fail the download;
                // redirects are not followed, the Location value is carried in the exception
                // instead.
                if (status >= 400 || response.getEntity() == null) {
                    throw new HttpResponseException(status, response.getReasonPhrase());
                } else if (status == 301 || status == 302) {
                    throw new HttpResponseException(status, HttpUtil.getFirstHeaderString(response, "Location"));
                } else {
                    var entity = response.getEntity();
                    // Only an image content type with a non-empty body is accepted; anything else
                    // throws, which getTile(TileKey) turns into a null tile.
                    if (HttpUtil.isContentTypeMatching(entity, "image", true)) {
                        var data = IOUtil.read(entity.getContent());
                        if (data != null && data.length > 0) {
                            // aerial tiles are not cached
                            if (!bAerialPhoto) {
                                saveTile(level, column, row, data);
                            }
                            // Cleanup is scheduled after every successful download, including
                            // uncached aerial ones.
                            housekeep();

                            return data;
                        } else {
                            throw new Exception("Invalid tile image. URL=" + caturl);
                        }
                    } else {
                        throw new Exception("Incorrect content type for tile image. URL=" + caturl);
                    }
                }
            }
        );
    }

    private String getUrl() {
        return baseUrl;
    }

    private int getUrlHashCode() {
        return baseUrl.hashCode();
    }

    /**
     * Debounces cleanup: each call cancels the pending task and posts a new one one second later,
     * so a burst of downloads triggers a single houseKeep one second after the last. Synchronized
     * because downloads run on several threads.
     */
    protected synchronized void housekeep() {
        if (housekeepHandler == null) {
            var looper = Looper.getMainLooper();

            housekeepHandler = new Handler(looper);
        }

        if (housekeepTask != null) {
            housekeepHandler.removeCallbacks(housekeepTask);

            housekeepTask = null;
        }

        var runnable = new Runnable() {
            @Override
            public void run() {
                // Runs on the main looper thread, trimming the store to the configured maximum
                // cache size.
                GeoGuide.getTileStore().houseKeep(Settings.getMaxCacheSize());

                synchronized (GGTiledMapServiceLayer.this) {
                    // Cleared only if no newer task replaced this one, so a later scheduled run is
                    // not forgotten.
                    if (housekeepTask == this) {
                        housekeepTask = null;
                    }
                }
            }
        };

        housekeepHandler.postDelayed(runnable, 1000);

        housekeepTask = runnable;
    }

    /**
     * Refreshes a stale tile on the small-task executor without blocking the caller.
     */
    protected void requestTileOnline(int level, int column, int row) {
        var key = getTileKey(level, column, row);
        if (ggPending.containsKey(key)) {
            return;
        }

        try {
            Runnable runnable = () -> {
                try {
                    var data = getTileOnline(level, column, row);

                    saveTile(level, column, row, data);

                    Log.i("DSCC", "Tile updated: " + level + ", " + column + ", " + row);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Removing the key even on failure lets a later stale request try again.
                    ggPending.remove(key);
                }
            };

            // Registered before execution so the key is already pending while the task runs; a
            // rejected task is unregistered below.
            ggPending.put(key, runnable);
            ThreadUtil.smallTaskExecutor.execute(runnable);
        } catch (RejectedExecutionException ignored) {
            ggPending.remove(key);
            // the executor refused the task; skip this refresh
        }
    }

    protected void saveTile(int level, int column, int row, byte[] data)
        throws
        IOException {

        // Stored under the URL-prefixed key that getTile later looks up.
        GeoGuide.getTileStore().saveTile(getTileKey(level, column, row), data);
    }

    public void setAerialPhotoOnOff(boolean bYes) {
        bAerialPhoto = bYes;
    }

    /**
     * Choosing a street type also turns aerial mode on.
     */
    public void setAerialStreetType(int streetMapType) {
        bAerialPhoto = true;
        iAerialType = streetMapType;
    }

    /**
     * Once set, no method clears this flag.
     */
    public void setIsTDMap() {
        bIsTDMap = true;
    }
}
