// Stand-in for the ArcGIS Runtime 10.x class com.esri.core.geometry.Polyline (written from the app's calls).
package com.esri.core.geometry;

/**
 * A set of open (or explicitly closed) paths.
 */
public class Polyline extends MultiPath {

    public Polyline() {
    }

    @Override
    public Type getType() {
        return Type.POLYLINE;
    }
}
