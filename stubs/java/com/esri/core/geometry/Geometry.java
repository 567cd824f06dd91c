// Stand-in for the ArcGIS Runtime 10.x class com.esri.core.geometry.Geometry (written from the app's calls).
package com.esri.core.geometry;

/**
 * Base of the planar geometries. Coordinates are in the units of whatever spatial reference the
 * caller pairs them with.
 */
public abstract class Geometry {

    public enum Type {
        POINT, ENVELOPE, POLYLINE, POLYGON, MULTIPOINT
    }

    public abstract Type getType();

    public abstract boolean isEmpty();

    /**
     * Writes the bounding box into out (an empty envelope for an empty geometry).
     */
    public abstract void queryEnvelope(Envelope out);

    /**
     * Planar area; 0 for points and lines.
     */
    public double calculateArea2D() {
        return 0;
    }
}
