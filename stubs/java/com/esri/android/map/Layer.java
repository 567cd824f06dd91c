// Stand-in for the ArcGIS Runtime 10.x class com.esri.android.map.Layer (written from the app's calls).
package com.esri.android.map;

import android.os.Handler;
import android.os.Looper;

import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;

/**
 * A layer of a MapView. The view sets itself as the owner when the layer is added.
 */
public abstract class Layer {

    /** The view this layer is on, or null. */
    MapView mapView;

    /** Spatial reference and extents, known once the layer is initialised. */
    SpatialReference spatialReference;
    Envelope fullExtent;
    Envelope initialExtent;

    /** Last status passed to changeStatus, or null. */
    volatile OnStatusChangedListener.STATUS currentStatus;

    boolean visible = true;
    float opacity = 1f;

    private final String url;
    private OnStatusChangedListener statusListener;

    protected Layer(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /**
     * A tiled layer that becomes visible asks its view for the tiles it is missing.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
        if (visible && mapView != null)
            mapView.refresh();
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }

    public void setOnStatusChangedListener(OnStatusChangedListener listener) {
        statusListener = listener;
    }

    /**
     * Records the status and, on the main thread, first lets the owning view react (the base
     * layer initialises the map) and then calls this layer's listener with (layer, status), unless
     * the view holds the status back until it has a size.
     */
    protected void changeStatus(final OnStatusChangedListener.STATUS status) {
        currentStatus = status;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                MapView view = mapView;
                if (view == null || !view.layerStatusChanged(Layer.this, status))
                    notifyListener(status);
            }
        });
    }

    void notifyListener(OnStatusChangedListener.STATUS status) {
        OnStatusChangedListener l = statusListener;
        if (l != null)
            l.onStatusChanged(this, status);
    }

    /**
     * Loads what the layer needs; the view starts this when the layer is first added.
     */
    protected void initLayer() {
    }

    protected void setDefaultSpatialReference(SpatialReference sr) {
        spatialReference = sr;
    }

    protected void setFullExtent(Envelope extent) {
        fullExtent = extent;
    }

    protected void setInitialExtent(Envelope extent) {
        initialExtent = extent;
    }

    /**
     * Releases what the layer holds; the base layer holds nothing.
     */
    public void recycle() {
    }
}
