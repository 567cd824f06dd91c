// Stand-in for the ArcGIS Runtime 10.x class com.esri.core.geometry.MultiPath (written from the app's calls).
package com.esri.core.geometry;

import java.util.ArrayList;
import java.util.List;

/**
 * One or more paths of vertices. Vertices are indexed across all paths. A closed path (every
 * polygon ring, or a polyline path after closePathWithLine) does not store its closing vertex:
 * the segment back to the start is implied.
 */
public abstract class MultiPath extends Geometry {

    private final List<Point> points = new ArrayList<Point>();
    private final List<Integer> pathStarts = new ArrayList<Integer>();
    private final List<Boolean> pathClosed = new ArrayList<Boolean>();

    public void startPath(double x, double y) {
        pathStarts.add(points.size());
        pathClosed.add(false);
        points.add(new Point(x, y));
    }

    public void startPath(Point p) {
        startPath(p.getX(), p.getY());
    }

    /**
     * Adds a vertex to the last path, or starts a path if there is none yet.
     */
    public void lineTo(double x, double y) {
        if (pathStarts.isEmpty())
            startPath(x, y);
        else
            points.add(new Point(x, y));
    }

    public void lineTo(Point p) {
        lineTo(p.getX(), p.getY());
    }

    /**
     * Closes the last path with a segment back to its first vertex; no vertex is added.
     */
    public void closePathWithLine() {
        if (!pathClosed.isEmpty())
            pathClosed.set(pathClosed.size() - 1, true);
    }

    /**
     * Appends the paths of src as new paths, each reversed if reversePaths is set.
     */
    public void add(MultiPath src, boolean reversePaths) {
        int n = src.getPathCount();
        for (int i = 0; i < n; ++i) {
            int start = src.getPathStart(i);
            int size = src.getPathSize(i);
            pathStarts.add(points.size());
            pathClosed.add(src.isPathClosed(i));
            for (int j = 0; j < size; ++j) {
                Point p = src.points.get(reversePaths ? start + size - 1 - j : start + j);
                points.add(new Point(p.getX(), p.getY()));
            }
        }
    }

    public int getPointCount() {
        return points.size();
    }

    /**
     * A copy of the vertex at the global index.
     */
    public Point getPoint(int index) {
        Point p = points.get(index);
        return new Point(p.getX(), p.getY());
    }

    public int getPathCount() {
        return pathStarts.size();
    }

    public int getPathStart(int pathIndex) {
        return pathStarts.get(pathIndex);
    }

    public int getPathSize(int pathIndex) {
        int end = pathIndex + 1 < pathStarts.size() ? pathStarts.get(pathIndex + 1) : points.size();
        return end - pathStarts.get(pathIndex);
    }

    /**
     * Whether the path has the implied segment from its last vertex back to its first.
     */
    boolean isPathClosed(int pathIndex) {
        return pathClosed.get(pathIndex);
    }

    /**
     * Vertex access without copying, for the algorithms in this package.
     */
    double x(int index) {
        return points.get(index).getX();
    }

    double y(int index) {
        return points.get(index).getY();
    }

    @Override
    public boolean isEmpty() {
        return points.isEmpty();
    }

    @Override
    public void queryEnvelope(Envelope out) {
        if (points.isEmpty()) {
            out.setCoords(Double.NaN, Double.NaN, Double.NaN, Double.NaN);
            return;
        }
        double xmin = Double.POSITIVE_INFINITY, ymin = Double.POSITIVE_INFINITY;
        double xmax = Double.NEGATIVE_INFINITY, ymax = Double.NEGATIVE_INFINITY;
        for (Point p : points) {
            xmin = Math.min(xmin, p.getX());
            ymin = Math.min(ymin, p.getY());
            xmax = Math.max(xmax, p.getX());
            ymax = Math.max(ymax, p.getY());
        }
        out.setCoords(xmin, ymin, xmax, ymax);
    }

    /**
     * Value equality: same class, same paths, same vertices.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (other == null || other.getClass() != getClass())
            return false;
        MultiPath m = (MultiPath) other;
        if (!points.equals(m.points) || !pathStarts.equals(m.pathStarts))
            return false;
        for (int i = 0; i < pathStarts.size(); ++i)
            if (isPathClosed(i) != m.isPathClosed(i))
                return false;
        return true;
    }

    @Override
    public int hashCode() {
        return points.hashCode() * 31 + pathStarts.hashCode();
    }
}
