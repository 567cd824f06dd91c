// Stand-in for the ArcGIS Runtime 10.x class com.esri.android.map.GraphicsLayer (written from the app's calls).
package com.esri.android.map;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.Symbol;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds graphics by id (ids are positive and never reused), in drawing order: the last added is
 * on top. Works the same before and after the layer is added to a view, except that hit tests
 * need the view.
 */
public class GraphicsLayer extends Layer {

    private final Map<Integer, Graphic> graphics = new LinkedHashMap<Integer, Graphic>();
    private final Set<Integer> hidden = new HashSet<Integer>();
    private int nextId = 1;

    public GraphicsLayer() {
        super(null);
    }

    public int addGraphic(Graphic graphic) {
        int id = nextId++;
        graphics.put(id, graphic);
        return id;
    }

    /**
     * The ids in the order of the input.
     */
    public int[] addGraphics(Graphic[] graphics) {
        int[] ids = new int[graphics.length];
        for (int i = 0; i < graphics.length; ++i)
            ids[i] = addGraphic(graphics[i]);
        return ids;
    }

    /** Replaces the graphic; an unknown id does nothing. */
    public void updateGraphic(int id, Graphic graphic) {
        if (graphics.containsKey(id))
            graphics.put(id, graphic);
    }

    /** Replaces the geometry and keeps the symbol; an unknown id does nothing. */
    public void updateGraphic(int id, Geometry geometry) {
        Graphic g = graphics.get(id);
        if (g != null)
            graphics.put(id, new Graphic(geometry, g.getSymbol()));
    }

    /** Replaces the symbol and keeps the geometry; an unknown id does nothing. */
    public void updateGraphic(int id, Symbol symbol) {
        Graphic g = graphics.get(id);
        if (g != null)
            graphics.put(id, new Graphic(g.getGeometry(), symbol));
    }

    public void removeGraphic(int id) {
        graphics.remove(id);
        hidden.remove(id);
    }

    public void removeAll() {
        graphics.clear();
        hidden.clear();
    }

    /** The graphic with that id, or null. */
    public Graphic getGraphic(int id) {
        return graphics.get(id);
    }

    /** All ids, bottom first. */
    public int[] getGraphicIDs() {
        return toArray(new ArrayList<Integer>(graphics.keySet()));
    }

    /** Hides or shows a graphic; an unknown id does nothing. */
    public void setGraphicVisible(int id, boolean visible) {
        if (!graphics.containsKey(id))
            return;
        if (visible)
            hidden.remove(id);
        else
            hidden.add(id);
    }

    /**
     * The ids of the visible graphics within tolerance px of the screen point (x, y), topmost
     * first.
     */
    public int[] getGraphicIDs(float x, float y, int tolerance) {
        return getGraphicIDs(x, y, tolerance, Integer.MAX_VALUE);
    }

    /**
     * As getGraphicIDs(x, y, tolerance), at most max ids. A point is hit within tolerance of its
     * screen position; a polygon or an envelope when it contains the tap or its outline is within
     * tolerance; a line when it passes within tolerance. Empty while the layer is not on an
     * initialised view.
     */
    public int[] getGraphicIDs(float x, float y, int tolerance, int max) {
        List<Integer> hits = new ArrayList<Integer>();
        MapView view = mapView;
        Point tap = view == null ? null : view.toMapPoint(x, y);
        if (tap == null)
            return new int[0];
        double tol = tolerance * view.getResolution();
        List<Integer> ids = new ArrayList<Integer>(graphics.keySet());
        for (int i = ids.size() - 1; i >= 0 && hits.size() < max; --i) {
            int id = ids.get(i);
            if (!hidden.contains(id) && isHit(graphics.get(id).getGeometry(), tap.getX(), tap.getY(), tol))
                hits.add(id);
        }
        return toArray(hits);
    }

    private static boolean isHit(Geometry geometry, double x, double y, double tol) {
        if (geometry instanceof Point) {
            Point p = (Point) geometry;
            return Math.hypot(p.getX() - x, p.getY() - y) <= tol;
        }
        if (geometry instanceof Envelope) {
            Envelope e = (Envelope) geometry;
            return x >= e.getXMin() - tol && x <= e.getXMax() + tol
                    && y >= e.getYMin() - tol && y <= e.getYMax() + tol;
        }
        if (!(geometry instanceof MultiPath))
            return false;
        MultiPath mp = (MultiPath) geometry;
        boolean closed = geometry instanceof Polygon;
        boolean inside = false;
        for (int path = 0; path < mp.getPathCount(); ++path) {
            int start = mp.getPathStart(path);
            int size = mp.getPathSize(path);
            int segments = closed ? size : size - 1;
            if (size == 1 && Math.hypot(mp.getPoint(start).getX() - x, mp.getPoint(start).getY() - y) <= tol)
                return true;
            for (int j = 0; j < segments; ++j) {
                Point a = mp.getPoint(start + j);
                Point b = mp.getPoint(start + (j + 1) % size);
                if (segmentDistance(a, b, x, y) <= tol)
                    return true;
                // even-odd crossing test for the interior
                if (closed && (a.getY() > y) != (b.getY() > y)
                        && x < a.getX() + (y - a.getY()) * (b.getX() - a.getX()) / (b.getY() - a.getY()))
                    inside = !inside;
            }
        }
        return inside;
    }

    private static double segmentDistance(Point a, Point b, double x, double y) {
        double dx = b.getX() - a.getX(), dy = b.getY() - a.getY();
        double len2 = dx * dx + dy * dy;
        double t = len2 == 0 ? 0 : ((x - a.getX()) * dx + (y - a.getY()) * dy) / len2;
        t = Math.max(0, Math.min(1, t));
        return Math.hypot(a.getX() + t * dx - x, a.getY() + t * dy - y);
    }

    private static int[] toArray(List<Integer> list) {
        int[] ret = new int[list.size()];
        for (int i = 0; i < ret.length; ++i)
            ret[i] = list.get(i);
        return ret;
    }
}
