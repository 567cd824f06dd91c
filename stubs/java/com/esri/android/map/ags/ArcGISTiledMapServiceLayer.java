// Stand-in for the ArcGIS Runtime 10.x class com.esri.android.map.ags.ArcGISTiledMapServiceLayer (written from the app's calls).
package com.esri.android.map.ags;

import android.util.SparseArray;

import com.esri.android.map.TiledServiceLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.ags.MapServiceCapabilities;
import com.esri.core.ags.MapServiceInfo;
import com.esri.core.io.UserCredentials;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonFactory;

/**
 * A tiled layer of an ArcGIS REST map service. initLayer reads the service description
 * ("&lt;url&gt;?f=json") unless a subclass has set serviceInfo already, and getTile reads
 * "&lt;url&gt;/tile/&lt;level&gt;/&lt;row&gt;/&lt;col&gt;".
 */
public class ArcGISTiledMapServiceLayer extends TiledServiceLayer {

    /** The service description; a subclass may set it before calling initLayer. */
    protected MapServiceInfo serviceInfo;

    private ArcGISLayerInfo[] layers;
    private ArcGISLayerInfo[] allLayers;
    private MapServiceCapabilities capabilities;

    public ArcGISTiledMapServiceLayer(String url) {
        super(url);
    }

    /** The credentials are not used. */
    public ArcGISTiledMapServiceLayer(String url, UserCredentials credentials) {
        this(url);
    }

    /** The credentials are not used. */
    public ArcGISTiledMapServiceLayer(String url, UserCredentials credentials, boolean forceLogin) {
        this(url);
    }

    /** The top-level layers of the service (after initialisation). */
    public ArcGISLayerInfo[] getLayers() {
        return layers;
    }

    /** Every layer of the service, in service order (after initialisation). */
    public ArcGISLayerInfo[] getAllLayers() {
        return allLayers;
    }

    public MapServiceCapabilities getCapabilities() {
        return capabilities;
    }

    /**
     * Loads the service description if serviceInfo is not set, then takes the spatial reference,
     * extents, tiling scheme, layers and capabilities from it, and ends with
     * changeStatus(INITIALIZED), or INITIALIZATION_FAILED if any of this fails.
     */
    @Override
    protected void initLayer() {
        try {
            if (serviceInfo == null)
                serviceInfo = MapServiceInfo.fromJson(
                        new JsonFactory().createJsonParser(download(getUrl() + "?f=json")), getUrl());
            MapServiceInfo info = serviceInfo;
            double[] resolutions = info.getResolutions();
            if (info.getOrigin() == null || resolutions.length == 0)
                throw new IOException("Not a tiled map service: " + getUrl());
            setDefaultSpatialReference(info.getSpatialReference());
            setFullExtent(info.getFullExtent());
            setInitialExtent(info.getInitialExtent());
            setTileInfo(new TileInfo(info.getOrigin(), info.getScales(), resolutions,
                    resolutions.length, info.getDpi(), info.getTileWidth(), info.getTileHeight()));
            buildLayers(info.getLayers());
            capabilities = info.getCapabilities();
        } catch (Exception e) {
            changeStatus(OnStatusChangedListener.STATUS.INITIALIZATION_FAILED);
            return;
        }
        changeStatus(OnStatusChangedListener.STATUS.INITIALIZED);
    }

    /**
     * Links the service's layers to their parents and sublayers; the top-level ones (no parent)
     * become getLayers().
     */
    private void buildLayers(List<MapServiceInfo.LayerInfo> infos) {
        SparseArray<ArcGISLayerInfo> byId = new SparseArray<ArcGISLayerInfo>();
        ArcGISLayerInfo[] all = new ArcGISLayerInfo[infos.size()];
        for (int i = 0; i < all.length; ++i) {
            MapServiceInfo.LayerInfo li = infos.get(i);
            all[i] = new ArcGISLayerInfo(li.getName(), li.getId());
            all[i].setVisible(li.isDefaultVisibility());
            all[i].minScale = li.getMinScale();
            all[i].maxScale = li.getMaxScale();
            byId.put(li.getId(), all[i]);
        }
        List<ArcGISLayerInfo> top = new ArrayList<ArcGISLayerInfo>();
        for (int i = 0; i < all.length; ++i) {
            MapServiceInfo.LayerInfo li = infos.get(i);
            all[i].parent = byId.get(li.getParentLayerId());
            if (all[i].parent == null)
                top.add(all[i]);
            int[] subIds = li.getSubLayerIds();
            if (subIds != null) {
                List<ArcGISLayerInfo> subs = new ArrayList<ArcGISLayerInfo>();
                for (int id : subIds) {
                    if (byId.get(id) != null)
                        subs.add(byId.get(id));
                }
                all[i].sublayers = subs.toArray(new ArcGISLayerInfo[subs.size()]);
            }
        }
        allLayers = all;
        layers = top.toArray(new ArcGISLayerInfo[top.size()]);
    }

    /**
     * The bytes of "&lt;url&gt;/tile/&lt;level&gt;/&lt;row&gt;/&lt;col&gt;" (row before col).
     */
    @Override
    protected byte[] getTile(int level, int col, int row) throws Exception {
        return download(getUrl() + "/tile/" + level + "/" + row + "/" + col);
    }

    /**
     * The body of an HTTP GET; a status of 400 or more throws.
     */
    private static byte[] download(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            InputStream in = conn.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0;)
                    out.write(buf, 0, n);
                return out.toByteArray();
            } finally {
                in.close();
            }
        } finally {
            conn.disconnect();
        }
    }
}
