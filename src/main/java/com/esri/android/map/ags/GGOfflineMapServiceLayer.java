/*
 * Serves a tiled map layer from tile files stored on the device. The constructor passes the
 * version's config URL to the superclass, then sets the version under this object's monitor and
 * notifies. initLayer waits on the same monitor until the version is set, builds the service info
 * from the stored config, and only then runs the superclass initialization. getTile reads each
 * tile from the version's tile file.
 */
package com.esri.android.map.ags;

import com.esri.core.ags.MapServiceInfo;

import java.io.File;
import java.util.Map;

import mo.gov.dscc.offlineMap.GGOfflineMapVersion;
import mo.gov.dscc.util.IOUtil;
import mo.gov.dscc.util.JSONUtil;
import mo.gov.dscc.util.Log;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;

public class GGOfflineMapServiceLayer extends ArcGISTiledMapServiceLayer {

    GGOfflineMapVersion    offlineMapVersion;

    public GGOfflineMapServiceLayer(GGOfflineMapVersion offlineMap) {
        super(offlineMap.getConfigUrl());
        synchronized (this) {
            offlineMapVersion = offlineMap;
            this.notifyAll();
        }

    }

    @Override
    protected byte[] getTile(int level, int col, int row) throws Exception {
        File file = offlineMapVersion.getTileFile(level, col, row);
        byte[] ret = IOUtil.read(file);
        // A missing tile is only logged, and the null is returned to the caller.
        if (ret == null)
            Log.i("DSCC", "Tile not found: " + file);
        return ret;
    }

    @Override
    protected void initLayer() {

        synchronized (this) {
            // Wait until the constructor has set the offline map version
            while (offlineMapVersion == null) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    // An interrupt is printed and the loop waits again, so initialization never
                    // goes on without a version.
                    e.printStackTrace();
                }
            }
        }

        try {
            Map<String, Object> config = offlineMapVersion.getConfig();
            // The config map is turned back into JSON text so MapServiceInfo can parse it. On
            // failure the error is logged and super.initLayer still runs, without this service
            // info.
            String configJsonStr = JSONUtil.toString(config);
            JsonFactory jsonFactory = new JsonFactory();

            JsonParser jp = jsonFactory.createJsonParser(configJsonStr);

            // Move the parser to the first token before handing it over
            jp.nextToken();

            MapServiceInfo msi = MapServiceInfo.fromJson(jp, null);
            serviceInfo = msi;
        } catch (Exception ex) {
            Log.e("DSCC", "Error initialing " + offlineMapVersion
                    + " layer", ex);
        }

        super.initLayer();
    }
}
