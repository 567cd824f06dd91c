// Stand-in for the ArcGIS Runtime 10.x class com.esri.android.map.ags.ArcGISLayerInfo (written from the app's calls).
package com.esri.android.map.ags;

import java.io.Serializable;

/**
 * One layer of a map service: id, name, visibility, scale range, parent and sublayers.
 */
public class ArcGISLayerInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final int id;
    private boolean visible;

    /** Set by ArcGISTiledMapServiceLayer when it builds the layer tree. */
    ArcGISLayerInfo parent;
    ArcGISLayerInfo[] sublayers;
    double minScale;
    double maxScale;

    public ArcGISLayerInfo(String name, int id) {
        this(name, id, null);
    }

    public ArcGISLayerInfo(String name, int id, ArcGISLayerInfo parent) {
        this.name = name;
        this.id = id;
        this.parent = parent;
    }

    public int getId() {
        return id;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** The sublayers, or null for a layer without any. */
    public ArcGISLayerInfo[] getLayers() {
        return sublayers;
    }

    public ArcGISLayerInfo getParentLayer() {
        return parent;
    }

    public double getMinScale() {
        return minScale;
    }

    public double getMaxScale() {
        return maxScale;
    }
}
