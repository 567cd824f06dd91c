// Stand-in for the ArcGIS Runtime 10.x class com.esri.core.geometry.Point (written from the app's calls).
package com.esri.core.geometry;

/**
 * An x/y position. The no-arg point is empty (NaN coordinates) until x and y are set.
 */
public class Point extends Geometry {

    private double x = Double.NaN;
    private double y = Double.NaN;

    public Point() {
    }

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public void setX(double x) {
        this.x = x;
    }

    public void setY(double y) {
        this.y = y;
    }

    @Override
    public Type getType() {
        return Type.POINT;
    }

    @Override
    public boolean isEmpty() {
        return Double.isNaN(x) || Double.isNaN(y);
    }

    @Override
    public void queryEnvelope(Envelope out) {
        out.setCoords(x, y, x, y);
    }

    /**
     * Value equality: same coordinates (two empty points are equal).
     */
    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof Point))
            return false;
        Point p = (Point) other;
        return same(x, p.x) && same(y, p.y);
    }

    private static boolean same(double a, double b) {
        return a == b || (Double.isNaN(a) && Double.isNaN(b));
    }

    @Override
    public int hashCode() {
        // + 0.0 folds -0.0 into 0.0, which equals treats as the same
        return 31 * Double.valueOf(x + 0.0).hashCode() + Double.valueOf(y + 0.0).hashCode();
    }

    @Override
    public String toString() {
        return "Point[" + x + "," + y + "]";
    }
}
