package com.esri.android.map.ags;

import android.os.Handler;
import android.os.Looper;

import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.ags.MapServiceCapabilities;
import com.esri.core.ags.MapServiceInfo;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import mo.gov.dscc.Config;
import mo.gov.dscc.GeoGuide;
import mo.gov.dscc.Settings;
import mo.gov.dscc.model.GGTile;
import mo.gov.dscc.model.GGTileStore;
import mo.gov.dscc.util.HttpUtil;
import mo.gov.dscc.util.IOUtil;
import mo.gov.dscc.util.JSONUtil;
import mo.gov.dscc.util.Log;
import mo.gov.dscc.util.Network;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.codehaus.jackson.JsonFactory;
import org.json.JSONObject;

/**
 * Serves map tiles through a shared tile store, downloading them when the device is online.
 * getTile returns a cached image when there is one, refreshing a stale one in the background
 * through requestTileOnline. Otherwise, while online, it fetches from a URL chosen by the TD-map
 * and aerial flags, and while offline it returns a blank asset tile. Downloads schedule a delayed,
 * debounced store cleanup. initLayer reads the service info from a cached file when offline, and
 * otherwise initializes online and re-caches that info in the background. The capability and layer
 * getters return copies taken once the superclass has initialized.
 */
public class GGTiledMapServiceLayer extends ArcGISTiledMapServiceLayer {
    private ArcGISLayerInfo[]       layers;
    private ArcGISLayerInfo[]       allLayers;
    private MapServiceCapabilities  capabilities;
    /**
     * Futures of background refreshes in progress, keyed by tile key, so each tile is refreshed by
     * at most one task at a time.
     */
    private final ConcurrentHashMap<String, Future<?>> ggPending = new ConcurrentHashMap<String, Future<?>>();

    private Handler                 housekeepHandler   = null;
    private Runnable                housekeepTask      = null;
    private OnStatusChangedListener.STATUS status      = null;
    private boolean                 bAerialPhoto       = false;
    private int                     iAerialType        = 0;
    private boolean                 bIsTDMap           = false;

    public GGTiledMapServiceLayer(String url) {
        super(url);
    }

    public GGTiledMapServiceLayer(String url, UserCredentials userCredentials) {
        super(url, userCredentials);
    }

    public GGTiledMapServiceLayer(String url, UserCredentials userCredentials,
            boolean forceLogin) {
        super(url, userCredentials, forceLogin);
    }
    
    public void setAerialPhotoOnOff(boolean bOn)
    {
    	this.bAerialPhoto = bOn;
    }

    /**
     * Choosing a street type also turns aerial mode on, so street tiles are never saved to the
     * cache either.
     */
    public void setAerialStreetType( int iType )
    {
    	bAerialPhoto = true;
    	iAerialType = iType;
    }
    
    public void setIsTDMap()
    {
    	bIsTDMap = true;
    }
    
    @Override
    protected void changeStatus(OnStatusChangedListener.STATUS status) {

        super.changeStatus(status);
        // Remembered so getStatus can report the latest status.
        this.status = status;

    }

    private void didSuperInitLayer() {

        Log.i("DSCC", "ArcGISTiledMapServiceLayer did init");

        // The overridden getters below read these fields, so they return null until initLayer has
        // run.
        setCapabilities(super.getCapabilities());
        setLayers(super.getLayers());
        setAllLayers(super.getAllLayers());
    }

    @Override
    public ArcGISLayerInfo[] getAllLayers() {

        return allLayers;
    }

    @Override
    public MapServiceCapabilities getCapabilities() {
        return capabilities;
    }

    @Override
    public ArcGISLayerInfo[] getLayers() {
        return layers;
    }

    public OnStatusChangedListener.STATUS getStatus() {
        return status;
    }

    @Override
    protected byte[] getTile(int level, int col, int row) throws Exception {
        byte[] ret = null;

        boolean bOnline = Network.isConnected();

        GGTileStore store = GeoGuide.getTileStore();
        
        Log.i("DSCC", "online tile Key=" + getTileKey(level, col, row));
		GGTile tile = store.getTile(getTileKey(level, col, row), true, true);

        // A download happens only when online and the store has no non-empty image. A cached image
        // is returned even when online, and is refreshed in the background if stale.
        if (bOnline
                && (tile == null || tile.getImage() == null || tile.getImage().length == 0)) {
            Log.i("DSCC", "Get tile on thread "
                    + Thread.currentThread().getId() + ": "
                    + level + ", " + col + ", " + row + " (online)");

            String oUrl = null;
            // URL precedence: the TD-map flag first, then aerial mode with type 1 for street
            // boundaries, type 2 for street labels and any other value for aerial photos, and
            // otherwise the normal map tile URL.
            if (bIsTDMap) {
            	oUrl = Config.getOptionalTileUrl("getOptionalTileUrl", level, row, col);
            } else if( bAerialPhoto )
	        {
	        	if( iAerialType == 1 ) {
            		oUrl = Config.getOptionalTileUrl("streetBoundaryTileUrl", level, row, col);
	        	}else if( iAerialType == 2 ) {
            		oUrl = Config.getOptionalTileUrl("streetLabelTileUrl", level, row, col);
	        	} else	{
            		oUrl = Config.getOptionalTileUrl("aeroTileUrl", level, row, col);
	        	}
            } else {
            	// get tile from normal map
        		oUrl = Config.getMapTileUrl(level, row, col);
            }
            
        	
        	// Else, make it match the superclass tile URL
            String url;
            if (oUrl != null) {
            	url = oUrl;
            } else {
	            // This URL puts the row before the column: level 3, col 5, row 7 gives
	            // ".../tile/3/7/5", while the cache key is ordered level.col.row.
	            url = super.getUrl() + "/tile/" + level + "/" + row + "/" + col;
            }
	            
            Log.i("DSCC", "Getting online tile " + url);
            HttpResponse httpRes = HttpUtil.request(HttpUtil.Method.Get,
                    URI.create(url), null,
                    Config.getServiceHttpReferer());
            if (httpRes == null)
                throw new EsriServiceException(
                        "Could not get tile image response. URL=" + url);

            // application specific error in service
            int status = httpRes.getStatusLine().getStatusCode();
            // Status 400 or above, or a missing body, fails with the reason phrase. A 301 or 302
            // fails with the Location header and is not followed. Every other status goes on to
            // the content check.
            if (status >= 400 || httpRes.getEntity() == null) {
                throw new EsriServiceException(status, httpRes.getStatusLine()
                        .getReasonPhrase());
            } else if (status == 301 || status == 302) {
                throw new EsriServiceException(status,
                        HttpUtil.getFirstHeaderString(httpRes, "Location"));
            }

            HttpEntity httpEntity = httpRes.getEntity();
            // Only an image content type is accepted, so an error page sent with a success status
            // is rejected.
            if (!HttpUtil.isContentTypeMatching(httpEntity, "image", true)) {
                throw new EsriServiceException(
                        "Incorrect content type for tile image. URL=" + url);
            }

            ret = IOUtil.read(httpEntity.getContent());
            if (ret == null || ret.length == 0)
                throw new EsriServiceException("Invalid tile image. URL="
                        + url);

            // Save to the tile store
            if( !bAerialPhoto )	//do not save aero tiles to cache
            {
            	saveTile(level, col, row, ret);
            }
            // Cleanup is scheduled after every online download, including aerial ones that were
            // not saved.
            housekeep();
        } else {
            Log.i("DSCC", "Get tile on thread "
                    + Thread.currentThread().getId() + ": "
                    + level + ", " + col + ", " + row + " (offline)");
            if (tile != null) {
                long downloadedTime = tile.getDownloaded();
                // The tile counts as fresh while now minus its download time is below the TTL; a
                // download time of 0 counts as never downloaded. The refresh runs in the
                // background, so this call still returns the stale image.
                if (
                	// Only check update if we think we are online
                	bOnline
                	&&
                    // Refresh the tile once it is older than the tile TTL
                    !(downloadedTime != 0 && System.currentTimeMillis()
                            - downloadedTime < Config.getTileTTL())
                     ) 
                {
                    requestTileOnline(level, col, row);
                }

                ret = tile.getImage();
            } else {
            	// With no cached tile and no connection, a blank tile image from the app assets is
            	// shown.
            	ret = GeoGuide.readAsset("map_blank_tile.png");
            }
        }

        return ret;
    }

    protected String getTileKey(int level, int col, int row) {
        // For a URL hash H, level 3, col 5 and row 7 the key is "H,3.5.7". The hash prefix keeps
        // tiles of different services apart in the shared store.
        return getUrlHashCode() + "," + level + "." + col + "." + row;
    }

    protected byte[] getTileOnline(int level, int col, int row)
            throws Exception {
        // Used by background refreshes. It fetches through the superclass, not through the
        // flag-based URLs that getTile builds.
        return super.getTile(level, col, row);
    }

    /**
     * Debounced: each call cancels the pending cleanup and posts a new one on the main thread 1000
     * ms later, so a burst of downloads leads to a single houseKeep call about a second after the
     * last one.
     */
    protected synchronized void housekeep() {
        if (housekeepHandler == null) {
            Looper l = Looper.getMainLooper();
            housekeepHandler = new Handler(l);
        }

        if (housekeepTask != null) {
            housekeepHandler
                    .removeCallbacks(housekeepTask);
            housekeepTask = null;
        }

        housekeepTask = new Runnable() {
            @Override
            public void run() {
                GGTileStore store = GeoGuide.getTileStore();
                store.houseKeep(Settings.getMaxCacheSize());
                synchronized (GGTiledMapServiceLayer.this) {
                    // Clears the field only if no newer task has replaced this one in the
                    // meantime.
                    if (housekeepTask == this) {
                        housekeepTask = null;
                    }
                }
            }
        };
        housekeepHandler.postDelayed(
                housekeepTask, 1000);
    }

    @Override
    protected void initLayer() {
        // If the device is online, the map info is loaded online and cached
        // to a file; if it's offline, the cached map info is used.
        final boolean online = Network.isConnected();

        // The cached service info is kept per service URL, under a folder named by its hash.
        final File infoFile = GeoGuide.getFile(
                "Map/" + getUrlHashCode(),
                "MapInfo.json", false, true);

        // The cached file is used only when offline. Being online, or having no cached file, takes
        // the online path.
        if (!online && infoFile.exists()) {
            try {
                // Read and parse the JSON file
                JsonFactory jsonFactory = new JsonFactory();
                MapServiceInfo msi = MapServiceInfo.fromJson(
                        jsonFactory.createJsonParser(infoFile), null);
                serviceInfo = msi;

            } catch (Exception ex) {
                Log.e("DSCC", "Error creating info object g",
                        ex);
            }

            super.initLayer();
            didSuperInitLayer();
        } else {
            // If online, get it using the super function in the same thread
            super.initLayer();
            didSuperInitLayer();

            // Use pooled thread to download
            getPoolExecutor().submit(new Runnable() {
                public void run() {
                    try {
                        // The info is written to the file only if the download parses as JSON, so
                        // a bad response never replaces a good cached copy.
                        URL url = new URL(getUrl() + "?f=pjson");
                        Log.i(
                                "DSCC",
                                "Caching map "
                                        + url
                                        + " info to file: "
                                        + infoFile.getAbsolutePath());

                        byte[] data = IOUtil.download(url,
                                2);
                        if (data != null) {
                            JSONObject j = JSONUtil
                                    .toJSONObject(data);
                            if (j != null) {
                                IOUtil.write(infoFile, data);
                                Log.i("DSCC",
                                        "Saving map info");
                            }
                        }
                    } catch (Exception e) {
                        Log.e("DSCC", "Failed to download "
                                + getUrl(), e);
                    }
                }
            });
        }
    }

    protected void requestTileOnline(final int level, final int col,
            final int row) {
        final String key = getTileKey(level, col, row);
        // A refresh already pending for this tile is not submitted again.
        if (ggPending.containsKey(key))
            return;

        try {
            ggPending.put(
                    key,
                    getPoolExecutor().submit(new Runnable() {
                        @Override
                        public final void run() {
                            try {
                                byte[] data = getTileOnline(level, col, row);
                                saveTile(level, col, row, data);

                                Log.i("DSCC", "Tile updated: " + level + ", " + col + ", " + row);
                            } catch (Exception ex) {
                                // A failed refresh is only printed; the finally block frees the
                                // key so a later call can retry.
                                ex.printStackTrace();
                            } finally {
                                ggPending.remove(key);
                            }
                        }
                    }));
            // The task may have finished before put stored its future.
            Future<?> stored = ggPending.get(key);
            // If the task had already finished and removed its key before put ran, this removes
            // the completed future, which would otherwise block every later refresh of this tile.
            if (stored != null && stored.isDone())
                ggPending.remove(key, stored);
        } catch (RejectedExecutionException ex) {
            // Ignored
        }
    }

    protected void saveTile(int level, int col, int row, byte[] data)
            throws IOException {
        GGTileStore store = GeoGuide.getTileStore();
        // The same key as the lookup in getTile, so a saved tile is found again on the next
        // request.
        store.saveTile(getTileKey(level, col, row), data);
    }

    public void setAllLayers(ArcGISLayerInfo[] allLayers) {
        this.allLayers = allLayers;
    }

    public void setCapabilities(MapServiceCapabilities capabilities) {
        this.capabilities = capabilities;
    }

    public void setLayers(ArcGISLayerInfo[] layers) {
        this.layers = layers;
    }
}
