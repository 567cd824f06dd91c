// Stand-in for the ArcGIS Runtime 10.x class com.esri.core.tasks.identify.IdentifyParameters (written from the app's calls).
package com.esri.core.tasks.identify;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;

/**
 * The inputs of an identify request. A plain bean; GGIdentifyTask turns it into REST parameters.
 */
public class IdentifyParameters {

    private Geometry geometry;
    private SpatialReference spatialReference;
    private int[] layers;
    private int layerMode;
    private int tolerance;
    private int dpi;
    private Envelope mapExtent;
    private int mapWidth;
    private int mapHeight;
    private boolean returnGeometry;

    public IdentifyParameters() {
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    public SpatialReference getSpatialReference() {
        return spatialReference;
    }

    public void setSpatialReference(SpatialReference spatialReference) {
        this.spatialReference = spatialReference;
    }

    public int[] getLayers() {
        return layers;
    }

    public void setLayers(int[] layers) {
        this.layers = layers;
    }

    public int getLayerMode() {
        return layerMode;
    }

    public void setLayerMode(int layerMode) {
        this.layerMode = layerMode;
    }

    public int getTolerance() {
        return tolerance;
    }

    public void setTolerance(int tolerance) {
        this.tolerance = tolerance;
    }

    public int getDPI() {
        return dpi;
    }

    public void setDPI(int dpi) {
        this.dpi = dpi;
    }

    public Envelope getMapExtent() {
        return mapExtent;
    }

    public void setMapExtent(Envelope mapExtent) {
        this.mapExtent = mapExtent;
    }

    public int getMapWidth() {
        return mapWidth;
    }

    public void setMapWidth(int mapWidth) {
        this.mapWidth = mapWidth;
    }

    public int getMapHeight() {
        return mapHeight;
    }

    public void setMapHeight(int mapHeight) {
        this.mapHeight = mapHeight;
    }

    public boolean getReturnGeometry() {
        return returnGeometry;
    }

    public void setReturnGeometry(boolean returnGeometry) {
        this.returnGeometry = returnGeometry;
    }
}
