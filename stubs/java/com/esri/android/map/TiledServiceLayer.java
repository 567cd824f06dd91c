// Stand-in for the ArcGIS Runtime 10.x class com.esri.android.map.TiledServiceLayer (written from the app's calls).
package com.esri.android.map;

import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Point;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A layer cut into tiles on a fixed set of levels. The view asks it for the tiles of the visible
 * extent at the current level through getTile, on the shared pool.
 */
public abstract class TiledServiceLayer extends Layer {

    /**
     * Tiling scheme: origin (top left), one scale and resolution per level, dpi and tile size.
     */
    public static class TileInfo {
        private final Point origin;
        private final double[] scales;
        private final double[] resolutions;
        private final int levels;
        private final int dpi;
        private final int tileWidth;
        private final int tileHeight;

        public TileInfo(Point origin, double[] scales, double[] resolutions, int levels, int dpi,
                int tileWidth, int tileHeight) {
            this.origin = origin;
            this.scales = scales;
            this.resolutions = resolutions;
            this.levels = levels;
            this.dpi = dpi;
            this.tileWidth = tileWidth;
            this.tileHeight = tileHeight;
        }

        public double[] getScales() {
            return scales;
        }

        public double[] getResolutions() {
            return resolutions;
        }

        public int getDPI() {
            return dpi;
        }
    }

    private static ExecutorService pool;

    private TileInfo tileInfo;
    private boolean initStarted;

    /** Keys "level/col/row" of tiles requested and not failed. */
    private final Set<String> requested = ConcurrentHashMap.newKeySet();

    protected TiledServiceLayer(String url) {
        super(url);
    }

    public TileInfo getTileInfo() {
        return tileInfo;
    }

    protected void setTileInfo(TileInfo tileInfo) {
        this.tileInfo = tileInfo;
    }

    /**
     * The level whose resolution is nearest the map's, or -1 before the layer and the map are
     * initialised.
     */
    public int getCurrentLevel() {
        MapView view = mapView;
        TileInfo info = tileInfo;
        if (view == null || info == null || info.resolutions == null || view.getResolution() <= 0)
            return -1;
        double res = view.getResolution();
        int best = -1;
        for (int i = 0; i < info.resolutions.length; ++i) {
            if (best < 0 || Math.abs(info.resolutions[i] - res) < Math.abs(info.resolutions[best] - res))
                best = i;
        }
        return best;
    }

    /**
     * The image bytes of one tile, or null if there is none.
     */
    protected abstract byte[] getTile(int level, int col, int row) throws Exception;

    protected int getUrlHashCode() {
        return getUrl().hashCode();
    }

    /**
     * The pool shared by all tiled layers for initialisation and tile requests.
     */
    protected static synchronized ExecutorService getPoolExecutor() {
        if (pool == null) {
            pool = Executors.newFixedThreadPool(4, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "TiledServiceLayer");
                    t.setDaemon(true);
                    return t;
                }
            });
        }
        return pool;
    }

    /**
     * Runs initLayer on the pool the first time the layer is added to a view.
     */
    void startInit() {
        if (initStarted)
            return;
        initStarted = true;
        getPoolExecutor().submit(new Runnable() {
            @Override
            public void run() {
                initLayer();
            }
        });
    }

    /**
     * Requests, on the pool, every tile of the current level that covers the given map extent and
     * was not requested before. A tile that fails (null or an exception) is asked again next time.
     */
    void requestTiles(double xmin, double ymin, double xmax, double ymax) {
        TileInfo info = tileInfo;
        final int level = getCurrentLevel();
        if (info == null || info.origin == null || level < 0
                || currentStatus != OnStatusChangedListener.STATUS.INITIALIZED)
            return;
        double w = info.tileWidth * info.resolutions[level];
        double h = info.tileHeight * info.resolutions[level];
        int col0 = Math.max(0, (int) Math.floor((xmin - info.origin.getX()) / w));
        int col1 = (int) Math.floor((xmax - info.origin.getX()) / w);
        int row0 = Math.max(0, (int) Math.floor((info.origin.getY() - ymax) / h));
        int row1 = (int) Math.floor((info.origin.getY() - ymin) / h);
        for (int row = row0; row <= row1; ++row) {
            for (int col = col0; col <= col1; ++col) {
                final int c = col, r = row;
                final String key = level + "/" + col + "/" + row;
                if (!requested.add(key))
                    continue;
                getPoolExecutor().submit(new Runnable() {
                    @Override
                    public void run() {
                        byte[] data = null;
                        try {
                            data = getTile(level, c, r);
                        } catch (Exception e) {
                            // no tile
                        }
                        if (data == null)
                            requested.remove(key);
                    }
                });
            }
        }
    }
}
