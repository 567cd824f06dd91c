// Stand-in for the ArcGIS Runtime 10.x class com.esri.core.geometry.Polygon (written from the app's calls).
package com.esri.core.geometry;

/**
 * A set of rings. Every ring is implicitly closed; the closing vertex is not stored.
 */
public class Polygon extends MultiPath {

    public Polygon() {
    }

    @Override
    public Type getType() {
        return Type.POLYGON;
    }

    @Override
    boolean isPathClosed(int pathIndex) {
        return true;
    }

    /**
     * Shoelace sum over all rings (counterclockwise rings count positive, clockwise negative).
     */
    @Override
    public double calculateArea2D() {
        double sum = 0;
        for (int i = 0; i < getPathCount(); ++i) {
            int start = getPathStart(i);
            int size = getPathSize(i);
            for (int j = 0; j < size; ++j) {
                int a = start + j;
                int b = start + (j + 1) % size;
                sum += x(a) * y(b) - x(b) * y(a);
            }
        }
        return sum / 2;
    }
}
