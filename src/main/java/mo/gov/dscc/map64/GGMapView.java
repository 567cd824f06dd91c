/*
 * Wraps an ArcGIS MapView inside a RelativeLayout with a centered loading spinner, adding helpers
 * for layers, viewpoint changes, screen-to-map conversion and hit testing. Every constructor runs
 * initMapView to build both child views; setBaseLayer then swaps in a whole new map built from one
 * base layer, moves the load listeners across and hides the spinner. Most point and envelope
 * helpers pass geometry through ensureSpatialReference so results carry the view's spatial
 * reference. After dispose the inner view is null and isRecycled turns true.
 */
package mo.gov.dscc.map64;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.esri.arcgisruntime.arcgisservices.LevelOfDetail;
import com.esri.arcgisruntime.arcgisservices.TileInfo;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.GeodeticCurveType;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.LinearUnit;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.PointCollection;
import com.esri.arcgisruntime.geometry.Polyline;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.layers.ImageTiledLayer;
import com.esri.arcgisruntime.layers.Layer;
import com.esri.arcgisruntime.loadable.LoadStatusChangedEvent;
import com.esri.arcgisruntime.loadable.LoadStatusChangedListener;
import com.esri.arcgisruntime.mapping.ArcGISMap;
import com.esri.arcgisruntime.mapping.Basemap;
import com.esri.arcgisruntime.mapping.LayerList;
import com.esri.arcgisruntime.mapping.Viewpoint;
import com.esri.arcgisruntime.mapping.view.BackgroundGrid;
import com.esri.arcgisruntime.mapping.view.Callout;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay;
import com.esri.arcgisruntime.mapping.view.IdentifyGraphicsOverlayResult;
import com.esri.arcgisruntime.mapping.view.MapView;
import com.esri.arcgisruntime.mapping.view.ViewpointChangedListener;
import com.esri.arcgisruntime.symbology.PictureMarkerSymbol;
import com.esri.arcgisruntime.util.ListenableList;

import java.util.List;

import mo.gov.dscc.GeoGuide;
import mo.gov.dscc.R;
import mo.gov.dscc.util.GGUtil;
import mo.gov.dscc.util.NotificationCenter;
import mo.gov.dscc.util.UIUtil;

public class GGMapView extends RelativeLayout {
    /**
     * Builds a picture marker from a drawable resource, resized to the given width and height.
     */
    static class GGGpsSymbol {
        public static PictureMarkerSymbol makeGpsSymbol(int drawableId, float width, float height) {
            PictureMarkerSymbol gpsDotSymbol = new PictureMarkerSymbol(UIUtil.getImageDrawable(drawableId));
            gpsDotSymbol.setWidth(width);
            gpsDotSymbol.setHeight(height);
            return gpsDotSymbol;
        }
    }

    /**
     * Receives either the failure or the first identified graphic, which is null when nothing was
     * hit.
     */
    public interface GraphicCallback {
        void invoke(Exception err, Graphic g);
    }

    /**
     * Optional; setBaseLayer attaches it to each new base layer and destroyBaseMap detaches it.
     */
    LoadStatusChangedListener baseMapStatusChangedListener;
    /**
     * Kept in one field so the same Runnable instance can later be removed from the old base
     * layer's done-loading listeners.
     */
    private Runnable onLoadBaseLayer = () -> {
        NotificationCenter.getDefaultNotificationCenter().postNotification("DID_LOAD_BASE_LAYER", GGMapView.this, null);
    };

    /**
     * When null, getBetterLocation passes each new fix through unchanged.
     */
    private LocationModifier locationModifier;
    GGLocationService locationService = null;
    GGOnClearAnimationListener onClearAnimationListener = null;
    private ProgressBar mSpinner;
    /**
     * Starts true so the spinner shows until setBaseLayer receives a non-null layer.
     */
    private boolean mLoading = true;

    private MapView mapView;

    public GGMapView(Context context) {
        super(context);
        initMapView();
    }

    public GGMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initMapView();
    }

    public GGMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initMapView();
    }

    /**
     * Inserts or moves the overlay to the given draw position, clamped to the list end; moving
     * removes it first. Example: with three overlays and this one at 0, index 5 removes it,
     * leaving two, and inserts at 2, the end. Nothing changes if it already sits at index.
     */
    public void addLayer(GraphicsOverlay layer, int index) {
        ListenableList<GraphicsOverlay> overlays = mapView.getGraphicsOverlays();
        if (overlays == null) {
            return;
        }
        int idx = overlays.indexOf(layer);
        if (idx == -1) {
            overlays.add((index > overlays.size()? overlays.size(): index), layer);
        } else if (idx != index) {
            overlays.remove(layer);
            overlays.add((index > overlays.size()? overlays.size(): index), layer);
        }
    }

    /**
     * Appends only when absent, so repeated calls never add the overlay twice.
     */
    public void addLayer(GraphicsOverlay layer) {
        ListenableList<GraphicsOverlay> overlays = mapView.getGraphicsOverlays();
        if (overlays == null) {
            return;
        }
        if (overlays.indexOf(layer) == -1) {
            overlays.add(layer);
        }
    }

    /**
     * Does nothing when there is no map, and ignores a layer already in the list.
     */
    public void addLayer(Layer layer) {
        LayerList layerList = getOperationalLayers();
        if (layerList == null) {
            return;
        }
        if (layerList.indexOf(layer) == -1) {
            layerList.add(layer);
        }
    }

    public void addViewpointChangedListener(ViewpointChangedListener listener) {
        mapView.addViewpointChangedListener(listener);
    }

    /**
     * Recenters so the location sits offset from the center by a pixel amount clamped into a box
     * spanning half the view each way, shifted by offsetX and offsetY; the minimums are converted
     * from dip and truncated to whole pixels. Example: a 400x600 view, zero offsets and minimums
     * of 100 and 50 px give x=100, y=50, so the new center is the location's screen point plus
     * (100, 50), leaving the location up and left of center.
     */
    public void centerAt(Point location, float minXDip, float minYDip, float offsetX, float offsetY, boolean animated) {
        double minX = (int)UIUtil.convertDipToPixels(minXDip);
        double minY = (int)UIUtil.convertDipToPixels(minYDip);
        double w = getWidth(), h = getHeight();
        double l = -w/ 2 + offsetX;
        double t = -h/ 2 + offsetY;
        double r = -l;
        double b = -t;

        double x = Math.min(Math.max(l, minX), r);
        double y = Math.min(Math.max(t, minY), b);
        android.graphics.Point sp = toScreenPoint(location);
        if (sp == null)
            return;

        sp.set((int)(sp.x + x), (int)(sp.y + y));
        Point ep = toMapPoint(sp);
        if (ep != null)
            mapView.setViewpointCenterAsync(ep);
    }

    public void centerAt(Point location, boolean animated) {
        mapView.setViewpointCenterAsync(location);
    }

    /**
     * Runs the normal View clearing first, then notifies the optional listener.
     */
    @Override
    public void clearAnimation() {
        super.clearAnimation();
        if (onClearAnimationListener != null) {
            onClearAnimationListener.onClearAnimation();
        }
    }

    /**
     * Detaches this view's listeners from every layer of the current basemap; it reads
     * mapView.getMap(), so it must run before a new map replaces the old one.
     */
    private void destroyBaseMap() {
        ArcGISMap map = mapView.getMap();
        if (map == null)
            return;
        Basemap basemap = map.getBasemap();
        if (basemap == null)
            return;
        for (Layer layer : basemap.getBaseLayers()) {
            layer.removeDoneLoadingListener(onLoadBaseLayer);
            if (baseMapStatusChangedListener != null) {
                layer.removeLoadStatusChangedListener(baseMapStatusChangedListener);
            }
        }
    }

    /**
     * After this mapView is null, so methods that use it without a check, such as pause or resume,
     * must not be called again.
     */
    public void dispose() {
        mapView.dispose();
        mapView = null;
    }

    public Point ensureSpatialReference(Point p) {
        return GGUtil.ensureSpatialReference(p, getSpatialReference());
    }

    public Envelope ensureSpatialReference(Envelope e) {
        return GGUtil.ensureSpatialReference(e, getSpatialReference());
    }

    public Geometry ensureSpatialReference(Geometry g) {
        return GGUtil.ensureSpatialReference(g, getSpatialReference());
    }

    /**
     * Delegates to the modifier, if set, to pick or adjust the fix for the provider.
     */
    public Location getBetterLocation(String provider, Location newer) {
        if (locationModifier == null)
            return newer;
        return locationModifier.modifyLocation(provider, newer);
    }

    public Callout getCallout() {
        return mapView.getCallout();
    }

    public Point getCenter() {
        return (Point)mapView.getCurrentViewpoint(Viewpoint.Type.CENTER_AND_SCALE).getTargetGeometry();
    }

    /**
     * Created once on first call with 16 by 16 active and inactive GPS dot symbols; later calls
     * return the same instance.
     */
    public GGLocationService getGGLocationService() {
        if (locationService == null) {
            locationService = new GGLocationService(this);
            locationService.setSymbol(GGGpsSymbol.makeGpsSymbol(R.drawable.map_gps_dot, 16, 16));
            locationService.setInactiveSymbol(GGGpsSymbol.makeGpsSymbol(R.drawable.map_gps_dot_inactive, 16, 16));
        }
        return locationService;
    }

    public Envelope getMapEnvelope() {
        Geometry geometry = mapView.getCurrentViewpoint(Viewpoint.Type.BOUNDING_GEOMETRY).getTargetGeometry();
        if (geometry == null)
            return null;

        return ensureSpatialReference(geometry.getExtent());
    }

    /**
     * Measures the ground distance along the bottom edge of the view, from screen pixel (0,
     * height) to (width, height), as a geodesic line in the given unit. Returns 0 when the unit or
     * spatial reference is missing, the width is zero, or either corner has no map point.
     */
    public double getMapExtentWidth(LinearUnit unit) {
        if (unit == null)
            return 0;

        SpatialReference sr = getSpatialReference();
        if (sr == null)
            return 0;

        int height = getHeight();
        int width = getWidth();
        if (width == 0)
            return 0;

        PointCollection pc = new PointCollection(sr);
        Point p = toMapPoint(0, height);
        if (p == null)
            return 0;

        pc.add(p);
        p = toMapPoint(width, height);
        if (p == null)
            return 0;
        pc.add(p);

        Polyline line = new Polyline(pc);
        return GeometryEngine.lengthGeodetic(line, unit, GeodeticCurveType.GEODESIC);
    }

    /**
     * Returns null after dispose or before any map is set.
     */
    public LayerList getOperationalLayers() {
        if (mapView == null) {
            return null;
        }
        ArcGISMap map = mapView.getMap();
        if (map == null) {
            return null;
        }
        return map.getOperationalLayers();
    }

    public double getResolution() {
        return mapView.getUnitsPerDensityIndependentPixel();
    }

    public double getScale() {
        return mapView.getMapScale();
    }

    public void setScale(double scale) {
        mapView.setViewpointScaleAsync(scale);
    }

    public SpatialReference getSpatialReference() {
        if (mapView == null) {
            return null;
        }
        return mapView.getSpatialReference();
    }

    public MapView getUnderlyingMapView() {
        return mapView;
    }

    /**
     * Hit-tests the overlay around a screen point with a tolerance from GeoGuide.toPixels(4), and
     * reports through the callback once the future completes, on whatever thread runs its done
     * listener.
     */
    public void identifyGraphics(GraphicsOverlay overlay, android.graphics.Point location, GraphicCallback callback) {
        double tolerance = GeoGuide.toPixels(4);
        ListenableFuture<IdentifyGraphicsOverlayResult> identifyFuture =
              mapView.identifyGraphicsOverlayAsync(overlay, location, tolerance, false, -1);
        identifyFuture.addDoneListener(()-> {
            try {
                List<Graphic> gList = identifyFuture.get().getGraphics();
                // Only the first graphic found is reported; an empty result yields null.
                callback.invoke(null, (gList.size() > 0)? gList.get(0): null);
            } catch(Exception e) {
                // Any failure, including one thrown by get(), is printed and passed to the
                // callback with a null graphic.
                e.printStackTrace();
                callback.invoke(e, null);
            }
        });
    }

    private void initMapView() {
        // The map view is added first so the spinner, added later, draws on top of it.
        mapView = new MapView(getContext());
        LayoutParams mapViewParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(mapView, mapViewParam);

        // A zero grid line width leaves only the solid background color visible where no tiles are
        // drawn.
        mapView.setBackgroundGrid(new BackgroundGrid(0xffb5d0ea, 0xb5d0ea, 0, 512));
        mapView.setAttributionTextVisible(false);

        mSpinner = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleLarge);
        mSpinner.setIndeterminate(true);
        mSpinner.setVisibility(View.VISIBLE);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(64, 64);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(mSpinner, params);
        // Applies the initial mLoading of true, so the spinner shows.
        updateViews();
    }

    public boolean isRecycled() {
        return mapView == null;
    }

    public void pause() {
        mapView.pause();
    }

    public void removeLayer(Layer layer) {
        LayerList layerList = getOperationalLayers();
        if (layerList == null)
            return;
        layerList.remove(layer);
    }

    public void removeLayer(GraphicsOverlay layer) {
        ListenableList<GraphicsOverlay> overlays = mapView.getGraphicsOverlays();
        if (overlays == null) {
            return;
        }
        overlays.remove(layer);
    }

    public void resume() {
        mapView.resume();
    }

    /**
     * Replaces the whole map; destroyBaseMap runs first, while the old map is still set, so its
     * layers drop this view's listeners. A null layer clears the map and shows the spinner.
     */
    public void setBaseLayer(Layer layer) {
        destroyBaseMap();
        if (layer == null) {
            mapView.setMap(null);
            setLoading(true);
        } else {
            Basemap basemap = new Basemap(layer);
            ArcGISMap map = new ArcGISMap(basemap);

            // For tiled layers the scale range follows the tile levels: the first level's scale
            // plus one becomes the map's min scale and the last level's scale its max scale.
            // Example: levels from 100000 down to 500 give min scale 100001 and max scale 500.
            if (layer instanceof ImageTiledLayer) {
                ImageTiledLayer tiledLayer = (ImageTiledLayer) layer;
                TileInfo tileInfo = tiledLayer.getTileInfo();
                if (tileInfo != null) {
                    List<LevelOfDetail> levelsOfDetail = tileInfo.getLevelsOfDetail();
                    if (levelsOfDetail != null && levelsOfDetail.size() > 0) {
                        double maxScale = levelsOfDetail.get(0).getScale();
                        double minScale = levelsOfDetail.get(levelsOfDetail.size() - 1).getScale();
                        map.setMinScale(maxScale + 1);
                        map.setMaxScale(minScale);
                    }
                }
            }
            mapView.setMap(map);

            // The status listener is also called once right away with the current load status, so
            // it learns the state even if the layer finished loading earlier.
            layer.addDoneLoadingListener(onLoadBaseLayer);
            if (baseMapStatusChangedListener != null) {
                layer.addLoadStatusChangedListener(baseMapStatusChangedListener);
                baseMapStatusChangedListener.loadStatusChanged(
                        new LoadStatusChangedEvent(layer, layer.getLoadStatus()));
            }
            // The spinner is hidden as soon as the map is set, without waiting for the layer to
            // load.
            setLoading(false);
        }
    }

    /**
     * Returns silently when the point has no spatial reference after conversion; otherwise
     * animates or jumps to the center at the given scale.
     */
    public void setCenter(Point p, double scale, boolean animated) {
        Point ep = ensureSpatialReference(p);
        if (ep == null || ep.getSpatialReference() == null) {
            return;
        }
        if (animated) {
            mapView.setViewpointCenterAsync(ep, scale);
        } else {
            mapView.setViewpoint(new Viewpoint(ep, scale));
        }
    }

    /**
     * Same rules as setCenter, applied to an envelope; a null envelope is ignored.
     */
    public void setExtentAnimated(Envelope e, boolean animated) {
        if (e == null) {
            return;
        }
        Envelope envelope = ensureSpatialReference(e);
        SpatialReference sr = envelope.getSpatialReference();
        if (sr == null) {
            return;
        }
        if (animated) {
            mapView.setViewpointGeometryAsync(envelope);
        } else {
            mapView.setViewpoint(new Viewpoint(envelope));
        }
    }

    /**
     * Shows the spinner while loading is true and removes it from layout otherwise.
     */
    public void setLoading(boolean loading) {
        mLoading = loading;
        updateViews();
    }

    public void setLocationModifier(LocationModifier m) {
        locationModifier = m;
    }

    public void setOnBaseMapStatusChangedListener(LoadStatusChangedListener l) {
        baseMapStatusChangedListener = l;
    }

    public void setOnClearAnimationListener(GGOnClearAnimationListener l) {
        onClearAnimationListener = l;
    }

    /**
     * Forwards to the inner map view, so the listener sees touches on the map itself; the wrapper
     * keeps no listener of its own.
     */
    @Override
    public void setOnTouchListener(OnTouchListener l) {
        mapView.setOnTouchListener(l);
    }

    public Point toMapPoint(android.graphics.Point point) {
        return ensureSpatialReference(mapView.screenToLocation(point));
    }

    Point toMapPoint(int x, int y) {
        android.graphics.Point sp = new android.graphics.Point(x, y);
        return toMapPoint(sp);
    }

    public android.graphics.Point toScreenPoint(Point p) {
        return mapView.locationToScreen(ensureSpatialReference(p));
    }

    private void updateViews() {
        if (mSpinner != null) {
            mSpinner.setVisibility(mLoading ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The geometry and padding pass straight to the map view, without spatial reference
     * conversion.
     */
    public void zoomToGeometry(Geometry g, double padding) {
        mapView.setViewpointGeometryAsync(g, padding);
    }

    /**
     * The level value is passed directly as the target scale of the animated recentering.
     */
    public void zoomToScale(Point center, int level) {
        mapView.setViewpointCenterAsync(ensureSpatialReference(center), level);
    }


    /**
     * Notified by clearAnimation after the view's own animation is cleared.
     */
    public interface GGOnClearAnimationListener {
        void onClearAnimation();
    }

}
