// Stand-in for the ArcGIS Runtime 10.x class com.esri.core.geometry.MapGeometry (written from the app's calls).
package com.esri.core.geometry;

/**
 * A geometry paired with its spatial reference.
 */
public class MapGeometry {

    private final Geometry geometry;
    private final SpatialReference spatialReference;

    public MapGeometry(Geometry geometry, SpatialReference spatialReference) {
        this.geometry = geometry;
        this.spatialReference = spatialReference;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public SpatialReference getSpatialReference() {
        return spatialReference;
    }
}
