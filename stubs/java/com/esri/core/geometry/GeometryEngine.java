// Stand-in for the ArcGIS Runtime 10.x class com.esri.core.geometry.GeometryEngine (written from the app's calls).
package com.esri.core.geometry;

import java.util.ArrayList;
import java.util.List;

/**
 * Planar geometry operations in the coordinates of the given spatial reference, plus geodesic
 * length and move. Spatial references are read only through their public methods. A null spatial
 * reference is treated as a projected system in metres.
 *
 * Geodesic measures: projected systems are measured on the plane (converted to metres through
 * the system's unit); geographic systems (degrees) and Web Mercator (inverse-projected first)
 * use great-circle formulas on a sphere of the Earth's mean radius.
 */
public class GeometryEngine {

    /** Mean Earth radius (metres) for great-circle computations. */
    static final double EARTH_RADIUS = 6371008.8;

    /** Vertices of the polygon that approximates a buffered point. */
    private static final int BUFFER_VERTICES = 64;

    private GeometryEngine() {
    }

    /**
     * A polygon approximating the circle of the given radius around a point (a geodesic circle
     * on geographic and Web Mercator systems). The ring runs clockwise and does not repeat its
     * first vertex. Only points can be buffered; a radius of 0 or less gives an empty polygon.
     */
    public static Polygon buffer(Geometry geometry, SpatialReference sr, double distance, Unit unit) {
        if (!(geometry instanceof Point))
            throw new UnsupportedOperationException("Only points can be buffered");
        if (!(unit instanceof LinearUnit))
            throw new IllegalArgumentException("Buffer distance needs a linear unit");
        Polygon ret = new Polygon();
        Point center = (Point) geometry;
        if (center.isEmpty() || distance <= 0)
            return ret;
        for (int i = 0; i < BUFFER_VERTICES; ++i) {
            Point p = geodesicMove(center, sr, distance, (LinearUnit) unit, 360.0 * i / BUFFER_VERTICES);
            if (i == 0)
                ret.startPath(p);
            else
                ret.lineTo(p);
        }
        return ret;
    }

    /**
     * Whether b lies in a (OGC sense: b has a point in a's interior and none outside a).
     * Supported: polygon/envelope containing a point (strictly inside, not on the boundary),
     * polyline containing a point (on a segment, not at an end), polyline containing a polyline
     * (every segment of b covered by segments of a), point containing an equal point.
     */
    public static boolean contains(Geometry a, Geometry b, SpatialReference sr) {
        double tol = tolerance(sr);
        if (a instanceof Envelope)
            a = toPolygon((Envelope) a);
        if (a.isEmpty() || b.isEmpty())
            return false;
        if (b instanceof Point) {
            Point p = (Point) b;
            if (a instanceof Polygon)
                return !onSegments(a, p.getX(), p.getY(), tol) && insideRings((Polygon) a, p.getX(), p.getY());
            if (a instanceof Polyline)
                return onSegments(a, p.getX(), p.getY(), tol) && !onLineBoundary((Polyline) a, p, tol);
            if (a instanceof Point)
                return close((Point) a, p, tol);
        }
        if (a instanceof Polyline && b instanceof Polyline) {
            for (double[] s : segments(b)) {
                if (!covered((Polyline) a, s, tol))
                    return false;
            }
            return true;
        }
        throw new UnsupportedOperationException("contains(" + a.getType() + ", " + b.getType() + ")");
    }

    /**
     * Whether a point lies on the boundary of a line or area: at an end of a polyline (an end
     * shared by an even number of path ends counts as interior), or on a polygon ring or envelope
     * edge. Either argument may be the point. Two points never touch.
     */
    public static boolean touches(Geometry a, Geometry b, SpatialReference sr) {
        if (a instanceof Point && !(b instanceof Point))
            return touches(b, a, sr);
        double tol = tolerance(sr);
        if (b instanceof Point) {
            Point p = (Point) b;
            if (a.isEmpty() || p.isEmpty() || a instanceof Point)
                return false;
            if (a instanceof Envelope)
                a = toPolygon((Envelope) a);
            if (a instanceof Polyline)
                return onLineBoundary((Polyline) a, p, tol);
            if (a instanceof Polygon)
                return onSegments(a, p.getX(), p.getY(), tol);
        }
        throw new UnsupportedOperationException("touches(" + a.getType() + ", " + b.getType() + ")");
    }

    /**
     * Shortest planar distance between the two geometries in the units of the spatial reference;
     * 0 when they intersect or one area holds the other; NaN if either is empty.
     */
    public static double distance(Geometry a, Geometry b, SpatialReference sr) {
        if (a instanceof Envelope)
            a = toPolygon((Envelope) a);
        if (b instanceof Envelope)
            b = toPolygon((Envelope) b);
        if (a.isEmpty() || b.isEmpty())
            return Double.NaN;
        if (a instanceof Polygon && insideRings((Polygon) a, firstX(b), firstY(b)))
            return 0;
        if (b instanceof Polygon && insideRings((Polygon) b, firstX(a), firstY(a)))
            return 0;
        double min = Double.POSITIVE_INFINITY;
        List<double[]> sb = segments(b);
        for (double[] s : segments(a)) {
            for (double[] t : sb) {
                min = Math.min(min, segmentDistance(s, t));
                if (min == 0)
                    return 0;
            }
        }
        return min;
    }

    /**
     * Length of the line (polygon rings include their closing segment) along the Earth, in the
     * given unit. Points have length 0.
     */
    public static double geodesicLength(Geometry geometry, SpatialReference sr, LinearUnit unit) {
        if (geometry instanceof Envelope)
            geometry = toPolygon((Envelope) geometry);
        double metres = 0;
        if (geometry instanceof MultiPath) {
            boolean geographic = isGeographic(sr);
            boolean mercator = !geographic && sr != null && sr.isAnyWebMercator();
            double srMetres = srUnitMetres(sr);
            for (double[] s : segments(geometry)) {
                if (geographic)
                    metres += haversine(s[0], s[1], s[2], s[3]);
                else if (mercator)
                    metres += haversine(mercatorToLon(s[0]), mercatorToLat(s[1]),
                            mercatorToLon(s[2]), mercatorToLat(s[3]));
                else
                    metres += Math.hypot(s[2] - s[0], s[3] - s[1]) * srMetres;
            }
        }
        return metres / unit.factor;
    }

    /**
     * The point at the given distance from p, in the direction azimuth (degrees clockwise from
     * north).
     */
    public static Point geodesicMove(Point p, SpatialReference sr, double distance, LinearUnit unit,
            double azimuth) {
        double metres = distance * unit.factor;
        double az = Math.toRadians(azimuth);
        if (isGeographic(sr)) {
            double[] d = destination(p.getX(), p.getY(), metres, az);
            return new Point(d[0], d[1]);
        }
        if (sr != null && sr.isAnyWebMercator()) {
            double[] d = destination(mercatorToLon(p.getX()), mercatorToLat(p.getY()), metres, az);
            return new Point(lonToMercator(d[0]), latToMercator(d[1]));
        }
        double units = metres / srUnitMetres(sr);
        return new Point(p.getX() + units * Math.sin(az), p.getY() + units * Math.cos(az));
    }

    /**
     * A copy without repeated consecutive vertices (within the tolerance), dropping polyline
     * paths of fewer than 2 vertices and rings of fewer than 3. Points and envelopes are returned
     * as they are.
     */
    public static Geometry simplify(Geometry geometry, SpatialReference sr) {
        if (!(geometry instanceof MultiPath))
            return geometry;
        double tol = tolerance(sr);
        MultiPath src = (MultiPath) geometry;
        MultiPath ret = src instanceof Polygon ? new Polygon() : new Polyline();
        for (int i = 0; i < src.getPathCount(); ++i) {
            int start = src.getPathStart(i);
            List<Point> kept = new ArrayList<Point>();
            for (int j = 0; j < src.getPathSize(i); ++j) {
                Point p = src.getPoint(start + j);
                if (kept.isEmpty() || !close(kept.get(kept.size() - 1), p, tol))
                    kept.add(p);
            }
            boolean closed = src.isPathClosed(i);
            if (closed && kept.size() > 1 && close(kept.get(0), kept.get(kept.size() - 1), tol))
                kept.remove(kept.size() - 1);
            if (kept.size() < (ret instanceof Polygon ? 3 : 2))
                continue;
            ret.startPath(kept.get(0));
            for (int j = 1; j < kept.size(); ++j)
                ret.lineTo(kept.get(j));
            if (closed)
                ret.closePathWithLine();
        }
        return ret;
    }

    // ---- helpers ----

    private static double tolerance(SpatialReference sr) {
        return sr == null ? 0 : sr.getTolerance();
    }

    private static boolean isGeographic(SpatialReference sr) {
        return sr != null && sr.getCoordinateSystemType() == SpatialReference.Type.GEOGRAPHIC;
    }

    /** Metres per unit of a projected system (1 for null). */
    private static double srUnitMetres(SpatialReference sr) {
        if (sr == null || isGeographic(sr))
            return 1;
        return sr.getUnit().factor;
    }

    private static boolean close(Point a, Point b, double tol) {
        return Math.hypot(a.getX() - b.getX(), a.getY() - b.getY()) <= tol;
    }

    private static Polygon toPolygon(Envelope e) {
        Polygon p = new Polygon();
        if (!e.isEmpty()) {
            p.startPath(e.getXMin(), e.getYMin());
            p.lineTo(e.getXMin(), e.getYMax());
            p.lineTo(e.getXMax(), e.getYMax());
            p.lineTo(e.getXMax(), e.getYMin());
        }
        return p;
    }

    private static double firstX(Geometry g) {
        return g instanceof Point ? ((Point) g).getX() : ((MultiPath) g).x(0);
    }

    private static double firstY(Geometry g) {
        return g instanceof Point ? ((Point) g).getY() : ((MultiPath) g).y(0);
    }

    /**
     * Segments {x1,y1,x2,y2} of a point or multipath; a single point (or a one-vertex path) is a
     * zero-length segment. Closed paths include the segment back to their start.
     */
    private static List<double[]> segments(Geometry g) {
        List<double[]> ret = new ArrayList<double[]>();
        if (g instanceof Point) {
            Point p = (Point) g;
            ret.add(new double[] { p.getX(), p.getY(), p.getX(), p.getY() });
        } else if (g instanceof MultiPath) {
            MultiPath m = (MultiPath) g;
            for (int i = 0; i < m.getPathCount(); ++i) {
                int start = m.getPathStart(i);
                int size = m.getPathSize(i);
                if (size == 1)
                    ret.add(new double[] { m.x(start), m.y(start), m.x(start), m.y(start) });
                for (int j = 0; j + 1 < size; ++j)
                    ret.add(new double[] { m.x(start + j), m.y(start + j), m.x(start + j + 1), m.y(start + j + 1) });
                if (size > 2 && m.isPathClosed(i))
                    ret.add(new double[] { m.x(start + size - 1), m.y(start + size - 1), m.x(start), m.y(start) });
            }
        } else {
            throw new UnsupportedOperationException("Geometry type " + g.getType());
        }
        return ret;
    }

    private static double pointSegmentDistance(double px, double py, double[] s) {
        double dx = s[2] - s[0], dy = s[3] - s[1];
        double len2 = dx * dx + dy * dy;
        double t = len2 == 0 ? 0 : ((px - s[0]) * dx + (py - s[1]) * dy) / len2;
        t = Math.max(0, Math.min(1, t));
        return Math.hypot(px - (s[0] + t * dx), py - (s[1] + t * dy));
    }

    private static double cross(double ax, double ay, double bx, double by, double cx, double cy) {
        return (bx - ax) * (cy - ay) - (by - ay) * (cx - ax);
    }

    private static double segmentDistance(double[] s, double[] t) {
        double d1 = cross(s[0], s[1], s[2], s[3], t[0], t[1]);
        double d2 = cross(s[0], s[1], s[2], s[3], t[2], t[3]);
        double d3 = cross(t[0], t[1], t[2], t[3], s[0], s[1]);
        double d4 = cross(t[0], t[1], t[2], t[3], s[2], s[3]);
        // Proper crossing
        if (((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0)))
            return 0;
        return Math.min(Math.min(pointSegmentDistance(t[0], t[1], s), pointSegmentDistance(t[2], t[3], s)),
                Math.min(pointSegmentDistance(s[0], s[1], t), pointSegmentDistance(s[2], s[3], t)));
    }

    private static boolean onSegments(Geometry g, double x, double y, double tol) {
        for (double[] s : segments(g))
            if (pointSegmentDistance(x, y, s) <= tol)
                return true;
        return false;
    }

    /** Even-odd point-in-polygon over all rings. */
    private static boolean insideRings(Polygon poly, double x, double y) {
        boolean inside = false;
        for (double[] s : segments(poly)) {
            if ((s[1] > y) != (s[3] > y)) {
                double xi = s[0] + (y - s[1]) / (s[3] - s[1]) * (s[2] - s[0]);
                if (x < xi)
                    inside = !inside;
            }
        }
        return inside;
    }

    /** On the boundary of a polyline: at the ends of an odd number of open paths. */
    private static boolean onLineBoundary(Polyline line, Point p, double tol) {
        int count = 0;
        for (int i = 0; i < line.getPathCount(); ++i) {
            if (line.isPathClosed(i))
                continue;
            int start = line.getPathStart(i);
            int end = start + line.getPathSize(i) - 1;
            if (close(line.getPoint(start), p, tol))
                count++;
            if (end != start && close(line.getPoint(end), p, tol))
                count++;
        }
        return count % 2 == 1;
    }

    /**
     * Whether segment s is covered by the union of the segments of a that lie on its line.
     */
    private static boolean covered(Polyline a, double[] s, double tol) {
        double dx = s[2] - s[0], dy = s[3] - s[1];
        double len = Math.hypot(dx, dy);
        if (len <= tol)
            return onSegments(a, s[0], s[1], tol);
        // Intervals of s (as distances from its start) covered by collinear segments of a
        List<double[]> spans = new ArrayList<double[]>();
        for (double[] t : segments(a)) {
            if (distanceToLine(t[0], t[1], s, len) > tol || distanceToLine(t[2], t[3], s, len) > tol)
                continue;
            double u1 = ((t[0] - s[0]) * dx + (t[1] - s[1]) * dy) / len;
            double u2 = ((t[2] - s[0]) * dx + (t[3] - s[1]) * dy) / len;
            spans.add(new double[] { Math.min(u1, u2), Math.max(u1, u2) });
        }
        // Sweep from 0 towards len, extending the reach with any span that starts within it
        double reach = 0;
        boolean grew = true;
        while (reach < len - tol && grew) {
            grew = false;
            for (double[] span : spans) {
                if (span[0] <= reach + tol && span[1] > reach) {
                    reach = span[1];
                    grew = true;
                }
            }
        }
        return reach >= len - tol;
    }

    private static double distanceToLine(double x, double y, double[] s, double len) {
        return Math.abs(cross(s[0], s[1], s[2], s[3], x, y)) / len;
    }

    /** Great-circle distance in metres between two lon/lat positions in degrees. */
    private static double haversine(double lon1, double lat1, double lon2, double lat2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2)
                + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** Lon/lat (degrees) reached from a lon/lat after metres along the initial bearing az (radians). */
    private static double[] destination(double lon, double lat, double metres, double az) {
        double d = metres / EARTH_RADIUS;
        double p1 = Math.toRadians(lat), l1 = Math.toRadians(lon);
        double p2 = Math.asin(Math.sin(p1) * Math.cos(d) + Math.cos(p1) * Math.sin(d) * Math.cos(az));
        double l2 = l1 + Math.atan2(Math.sin(az) * Math.sin(d) * Math.cos(p1),
                Math.cos(d) - Math.sin(p1) * Math.sin(p2));
        double lon2 = Math.toDegrees(l2);
        lon2 = ((lon2 + 540) % 360) - 180;
        return new double[] { lon2, Math.toDegrees(p2) };
    }

    private static double mercatorToLon(double x) {
        return Math.toDegrees(x / SpatialReference.WEB_MERCATOR_RADIUS);
    }

    private static double mercatorToLat(double y) {
        return Math.toDegrees(2 * Math.atan(Math.exp(y / SpatialReference.WEB_MERCATOR_RADIUS)) - Math.PI / 2);
    }

    private static double lonToMercator(double lon) {
        return SpatialReference.WEB_MERCATOR_RADIUS * Math.toRadians(lon);
    }

    private static double latToMercator(double lat) {
        return SpatialReference.WEB_MERCATOR_RADIUS * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2));
    }
}
