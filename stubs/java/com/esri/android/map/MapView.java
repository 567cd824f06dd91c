// Stand-in for the ArcGIS Runtime 10.x class com.esri.android.map.MapView (written from the app's calls).
package com.esri.android.map;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.esri.android.map.ags.ArcGISTiledMapServiceLayer;
import com.esri.android.map.event.OnMapEventListener;
import com.esri.android.map.event.OnPanListener;
import com.esri.android.map.event.OnPinchListener;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.event.OnZoomListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.portal.BaseMap;
import com.esri.core.portal.WebMap;

import java.util.ArrayList;
import java.util.List;

/**
 * A map of stacked layers (the first is the base layer). It keeps the map centre and resolution
 * (map units per px, rotation 0, screen y down, map y up) and converts between screen and map
 * points, asks the tiled layers for the tiles of the visible extent, moves with gestures and
 * shows the callout. It does not draw the map.
 * <p>
 * The map is initialised when its base layer is and the view has a size: it then takes that
 * layer's spatial reference and extents and calls its status listener with (this, INITIALIZED) on
 * the main thread, then the base layer's listener gets the layer's INITIALIZED. Until then
 * the conversions, getCenter and getSpatialReference return null, and setExtent is remembered.
 */
public class MapView extends ViewGroup {

    private final List<Layer> layers = new ArrayList<Layer>();
    private final Callout callout = new Callout(this);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private OnStatusChangedListener statusListener;
    OnPanListener panListener;
    OnPinchListener pinchListener;
    OnZoomListener zoomListener;

    private boolean initialized;
    private SpatialReference spatialReference;
    private Envelope boundary;
    private double centerX;
    private double centerY;
    private double resolution;
    private double dpi = 96;
    private double minScale;
    private double maxScale;

    /** Extent to fit once the map is initialised and has a size. */
    private Envelope pendingExtent;
    private int pendingPadding;
    /** Base layer initialised before the view had a size. */
    private Layer pendingBase;

    private boolean paused;
    private boolean recycled;

    private final Runnable tileRequest = new Runnable() {
        @Override
        public void run() {
            requestTiles();
        }
    };

    public MapView(Context context) {
        super(context);
        setOnTouchListener(new MapOnTouchListener(context, this));
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(new MapOnTouchListener(context, this));
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnTouchListener(new MapOnTouchListener(context, this));
    }

    /**
     * A map in the given spatial reference that shows extent once its base layer is added.
     */
    public MapView(Context context, SpatialReference spatialReference, Envelope extent) {
        this(context);
        this.spatialReference = spatialReference;
        pendingExtent = extent;
    }

    /** The web map is not read; layers are added by the caller. */
    public MapView(Context context, WebMap webMap, BaseMap baseMap, String username,
            OnMapEventListener listener) {
        this(context);
    }

    /** The web map is not read; layers are added by the caller. */
    public MapView(Context context, WebMap webMap, String username, OnMapEventListener listener) {
        this(context);
    }

    /**
     * A map with a tiled layer of the service as base layer; the other arguments are not used.
     */
    public MapView(Context context, String mapServiceUrl, String spatialReferenceId,
            String initialExtentId) {
        this(context);
        addLayer(new ArcGISTiledMapServiceLayer(mapServiceUrl));
    }

    public MapView(Context context, String mapServiceUrl, String spatialReferenceId,
            String initialExtentId, String mapLoginToken) {
        this(context, mapServiceUrl, spatialReferenceId, initialExtentId);
    }

    public MapView(Context context, String mapServiceUrl, String spatialReferenceId,
            String initialExtentId, String mapLoginToken, OnMapEventListener listener) {
        this(context, mapServiceUrl, spatialReferenceId, initialExtentId);
    }

    /**
     * Adds the layer on top. A layer already on the map is moved.
     */
    public int addLayer(Layer layer) {
        return addLayer(layer, layers.size());
    }

    /**
     * Inserts the layer at index (clamped to the layer count), moving it if it is already on the
     * map. A tiled layer starts initialising, on its pool, the first time it is added.
     */
    public int addLayer(Layer layer, int index) {
        layers.remove(layer);
        index = Math.max(0, Math.min(index, layers.size()));
        layers.add(index, layer);
        layer.mapView = this;
        if (layer instanceof TiledServiceLayer)
            ((TiledServiceLayer) layer).startInit();
        refresh();
        return index;
    }

    /** Removes the layer; a layer not on the map is ignored. */
    public void removeLayer(Layer layer) {
        if (layers.remove(layer))
            layer.mapView = null;
    }

    /**
     * Called on the main thread when a layer on this map changes status. The base layer's first
     * INITIALIZED initialises the map; its failure before that is reported as the map's. Returns
     * true when it holds the status back until the view has a size.
     */
    boolean layerStatusChanged(Layer layer, OnStatusChangedListener.STATUS status) {
        if (initialized || layers.isEmpty() || layers.get(0) != layer) {
            refresh();
        } else if (status == OnStatusChangedListener.STATUS.INITIALIZED) {
            if (getWidth() == 0 || getHeight() == 0) {
                pendingBase = layer;
                return true;
            }
            initMap(layer);
        } else if (status == OnStatusChangedListener.STATUS.INITIALIZATION_FAILED) {
            if (statusListener != null)
                statusListener.onStatusChanged(this, status);
        }
        return false;
    }

    private void initMap(Layer base) {
        if (spatialReference == null)
            spatialReference = base.spatialReference;
        boundary = base.fullExtent;
        if (base instanceof TiledServiceLayer) {
            TiledServiceLayer.TileInfo info = ((TiledServiceLayer) base).getTileInfo();
            if (info != null && info.getDPI() > 0)
                dpi = info.getDPI();
        }
        initialized = true;
        if (pendingExtent != null)
            applyExtent(pendingExtent, pendingPadding);
        else
            applyExtent(base.initialExtent != null ? base.initialExtent : base.fullExtent, 0);
        if (statusListener != null)
            statusListener.onStatusChanged(this, OnStatusChangedListener.STATUS.INITIALIZED);
        mapChanged(false);
    }

    /**
     * Centres on env and fits it, with padding px on each side, into the view. Without a size yet
     * the extent is kept and fitted when the size is known.
     */
    private void applyExtent(Envelope env, int padding) {
        centerX = (env.getXMin() + env.getXMax()) / 2;
        centerY = (env.getYMin() + env.getYMax()) / 2;
        int w = getWidth();
        int h = getHeight();
        if (w > 0 && h > 0) {
            pendingExtent = null;
            // padding that leaves no room is dropped
            int pw = w - 2 * padding > 0 ? w - 2 * padding : w;
            int ph = h - 2 * padding > 0 ? h - 2 * padding : h;
            double r = Math.max(env.getWidth() / pw, env.getHeight() / ph);
            // an extent without area keeps the resolution
            if (r > 0)
                resolution = limitResolution(r);
        } else {
            pendingExtent = env;
            pendingPadding = padding;
            if (resolution <= 0)
                resolution = limitResolution(Math.max(env.getWidth(), env.getHeight()));
        }
    }

    /**
     * r limited to the scale range [maxScale, minScale] (a limit of 0 is none). A request past a
     * limit when the map is already at or past it keeps the current resolution, so a zoom against
     * a limit leaves the scale exactly as it was.
     */
    private double limitResolution(double r) {
        double ratio = dpi / 0.0254;
        if (maxScale > 0 && r * ratio < maxScale)
            return resolution > 0 && resolution * ratio <= maxScale ? resolution : maxScale / ratio;
        if (minScale > 0 && r * ratio > minScale)
            return resolution > 0 && resolution * ratio >= minScale ? resolution : minScale / ratio;
        return r;
    }

    /**
     * After a change of centre or resolution: places the callout again, asks for tiles, and after
     * a change made by a call (not a gesture) calls clearAnimation, as the end of an animation.
     */
    private void mapChanged(boolean byCall) {
        if (getChildCount() > 0)
            requestLayout();
        refresh();
        if (byCall)
            clearAnimation();
    }

    /** Asks the visible tiled layers for their tiles, soon, on the main thread. */
    void refresh() {
        mainHandler.removeCallbacks(tileRequest);
        mainHandler.post(tileRequest);
    }

    private void requestTiles() {
        int w = getWidth();
        int h = getHeight();
        if (!initialized || paused || w == 0 || h == 0)
            return;
        double hw = w * resolution / 2;
        double hh = h * resolution / 2;
        for (Layer layer : new ArrayList<Layer>(layers)) {
            if (layer.visible && layer instanceof TiledServiceLayer)
                ((TiledServiceLayer) layer).requestTiles(centerX - hw, centerY - hh, centerX + hw,
                        centerY + hh);
        }
    }

    /** Pans by a finger move of (dx, dy) px. */
    void panBy(float dx, float dy) {
        if (!initialized)
            return;
        centerX -= dx * resolution;
        centerY += dy * resolution;
        pendingExtent = null;
        mapChanged(false);
    }

    /** Zooms by factor (greater than 1 zooms in) keeping the map point under (x, y) in place. */
    void zoomBy(float x, float y, double factor) {
        if (!initialized || factor <= 0)
            return;
        double r = limitResolution(resolution / factor);
        Point focus = toMapPoint(x, y);
        centerX = focus.getX() + (centerX - focus.getX()) * r / resolution;
        centerY = focus.getY() + (centerY - focus.getY()) * r / resolution;
        resolution = r;
        pendingExtent = null;
        mapChanged(false);
    }

    public SpatialReference getSpatialReference() {
        return spatialReference;
    }

    /** Never null. */
    public Callout getCallout() {
        return callout;
    }

    public Point getCenter() {
        return initialized ? new Point(centerX, centerY) : null;
    }

    /**
     * The visible rectangle as a polygon (empty before the map is initialised).
     */
    public Polygon getExtent() {
        Polygon p = new Polygon();
        if (initialized) {
            double hw = getWidth() * resolution / 2;
            double hh = getHeight() * resolution / 2;
            p.startPath(centerX - hw, centerY - hh);
            p.lineTo(centerX - hw, centerY + hh);
            p.lineTo(centerX + hw, centerY + hh);
            p.lineTo(centerX + hw, centerY - hh);
            p.closePathWithLine();
        }
        return p;
    }

    public void setExtent(Geometry geometry) {
        setExtent(geometry, 0);
    }

    /**
     * Fits the bounds of geometry with padding px on each side; before the map is initialised the
     * extent is remembered and shown at initialisation.
     */
    public void setExtent(Geometry geometry, int padding) {
        Envelope env = new Envelope();
        geometry.queryEnvelope(env);
        if (env.isEmpty())
            return;
        if (!initialized) {
            pendingExtent = env;
            pendingPadding = padding;
            return;
        }
        applyExtent(env, padding);
        mapChanged(true);
    }

    /** The full extent of the base layer, or null before the map is initialised. */
    public Envelope getMapBoundaryExtent() {
        return boundary;
    }

    /** Map units per px (0 before the map is initialised). */
    public double getResolution() {
        return resolution;
    }

    /** The scale denominator, resolution * dpi / 0.0254 (0 before the map is initialised). */
    public double getScale() {
        return initialized ? resolution * dpi / 0.0254 : 0;
    }

    public void setScale(double scale) {
        zoomToScale(getCenter(), scale);
    }

    public double getMaxScale() {
        return maxScale;
    }

    public void setMaxScale(double maxScale) {
        this.maxScale = maxScale;
    }

    public double getMinScale() {
        return minScale;
    }

    public void setMinScale(double minScale) {
        this.minScale = minScale;
    }

    public void centerAt(Point point, boolean animated) {
        if (!initialized || point == null)
            return;
        centerX = point.getX();
        centerY = point.getY();
        pendingExtent = null;
        mapChanged(true);
    }

    /** Centres on center (if not null) at the resolution, limited to the scale range. */
    public void zoomToResolution(Point center, double resolution) {
        if (!initialized)
            return;
        if (center != null) {
            centerX = center.getX();
            centerY = center.getY();
        }
        this.resolution = limitResolution(resolution);
        pendingExtent = null;
        mapChanged(true);
    }

    public void zoomToScale(Point center, double scale) {
        zoomToResolution(center, scale * 0.0254 / dpi);
    }

    public Point toMapPoint(float x, float y) {
        if (!initialized)
            return null;
        return new Point(centerX + (x - getWidth() / 2.0) * resolution,
                centerY - (y - getHeight() / 2.0) * resolution);
    }

    public Point toMapPoint(Point screenPoint) {
        if (!initialized || screenPoint == null)
            return null;
        return new Point(centerX + (screenPoint.getX() - getWidth() / 2.0) * resolution,
                centerY - (screenPoint.getY() - getHeight() / 2.0) * resolution);
    }

    public Point toScreenPoint(Point mapPoint) {
        if (!initialized || mapPoint == null)
            return null;
        return new Point((mapPoint.getX() - centerX) / resolution + getWidth() / 2.0,
                (centerY - mapPoint.getY()) / resolution + getHeight() / 2.0);
    }

    /** Stops asking for tiles until unpause. */
    public void pause() {
        paused = true;
    }

    public void unpause() {
        paused = false;
        refresh();
    }

    /** Recycles the layers; the view is not used afterwards. */
    public void recycle() {
        recycled = true;
        for (Layer layer : layers)
            layer.recycle();
    }

    public boolean isRecycled() {
        return recycled;
    }

    /** Fills the view with the background colour; the grid is not drawn. */
    public void setMapBackground(int bgColor, int gridColor, float gridSize, float gridLineWidth) {
        setBackgroundColor(bgColor);
    }

    public void setOnStatusChangedListener(OnStatusChangedListener listener) {
        statusListener = listener;
    }

    public void setOnPanListener(OnPanListener listener) {
        panListener = listener;
    }

    public void setOnPinchListener(OnPinchListener listener) {
        pinchListener = listener;
    }

    public void setOnZoomListener(OnZoomListener listener) {
        zoomListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Reported after this layout pass, as a map reports its status: views that the listeners
        // change are then laid out again.
        post(() -> {
            if (pendingBase != null && getWidth() > 0 && getHeight() > 0) {
                Layer base = pendingBase;
                pendingBase = null;
                if (!initialized && !layers.isEmpty() && layers.get(0) == base)
                    initMap(base);
                base.notifyListener(OnStatusChangedListener.STATUS.INITIALIZED);
            } else if (initialized && pendingExtent != null)
                applyExtent(pendingExtent, pendingPadding);
            refresh();
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureChildren(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        callout.layout();
    }
}
