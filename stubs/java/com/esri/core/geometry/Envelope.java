// Stand-in for the ArcGIS Runtime 10.x class com.esri.core.geometry.Envelope (written from the app's calls).
package com.esri.core.geometry;

/**
 * Axis-aligned rectangle. The no-arg envelope is empty (NaN bounds) until queryEnvelope fills it.
 */
public class Envelope extends Geometry {

    private double xmin = Double.NaN;
    private double ymin = Double.NaN;
    private double xmax = Double.NaN;
    private double ymax = Double.NaN;

    public Envelope() {
    }

    /**
     * The bounds are normalised, so swapped min/max values are accepted.
     */
    public Envelope(double xmin, double ymin, double xmax, double ymax) {
        setCoords(xmin, ymin, xmax, ymax);
    }

    /**
     * Package-private in this stub, so only code in this package can reset the bounds; in ArcGIS
     * Runtime, setCoords is public.
     */
    void setCoords(double x1, double y1, double x2, double y2) {
        xmin = Math.min(x1, x2);
        ymin = Math.min(y1, y2);
        xmax = Math.max(x1, x2);
        ymax = Math.max(y1, y2);
    }

    public double getXMin() {
        return xmin;
    }

    public double getYMin() {
        return ymin;
    }

    public double getXMax() {
        return xmax;
    }

    public double getYMax() {
        return ymax;
    }

    public double getWidth() {
        return xmax - xmin;
    }

    public double getHeight() {
        return ymax - ymin;
    }

    /**
     * True when the two rectangles share at least one point (touching edges count).
     */
    public boolean isIntersecting(Envelope other) {
        if (isEmpty() || other == null || other.isEmpty())
            return false;
        return xmin <= other.xmax && other.xmin <= xmax
                && ymin <= other.ymax && other.ymin <= ymax;
    }

    @Override
    public Type getType() {
        return Type.ENVELOPE;
    }

    @Override
    public boolean isEmpty() {
        return Double.isNaN(xmin) || Double.isNaN(ymin) || Double.isNaN(xmax) || Double.isNaN(ymax);
    }

    @Override
    public void queryEnvelope(Envelope out) {
        out.xmin = xmin;
        out.ymin = ymin;
        out.xmax = xmax;
        out.ymax = ymax;
    }

    @Override
    public double calculateArea2D() {
        return isEmpty() ? 0 : getWidth() * getHeight();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof Envelope))
            return false;
        Envelope e = (Envelope) other;
        return Double.compare(xmin, e.xmin) == 0 && Double.compare(ymin, e.ymin) == 0
                && Double.compare(xmax, e.xmax) == 0 && Double.compare(ymax, e.ymax) == 0;
    }

    @Override
    public int hashCode() {
        long h = Double.doubleToLongBits(xmin);
        h = 31 * h + Double.doubleToLongBits(ymin);
        h = 31 * h + Double.doubleToLongBits(xmax);
        h = 31 * h + Double.doubleToLongBits(ymax);
        return (int) (h ^ (h >>> 32));
    }

    @Override
    public String toString() {
        return "Envelope[" + xmin + "," + ymin + "," + xmax + "," + ymax + "]";
    }
}
