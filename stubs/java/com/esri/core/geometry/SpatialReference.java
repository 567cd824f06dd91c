// Stand-in for the ArcGIS Runtime 10.x class com.esri.core.geometry.SpatialReference (written from the app's calls).
package com.esri.core.geometry;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A coordinate system known by a well-known id, a well-known text (WKT 1), or both (the id of a
 * WKT is read from its top-level AUTHORITY). Every derived answer is computed from getID() and
 * getText(), and other code reads spatial references only through the public methods, so a
 * subclass that forwards them (GGSpatialReference) behaves exactly like the object it wraps.
 */
public class SpatialReference implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum Type {
        GEOGRAPHIC, PROJECTED, LOCAL
    }

    /** Web Mercator sphere radius (metres). */
    static final double WEB_MERCATOR_RADIUS = 6378137.0;

    private int wkid;
    private String wkt;

    private transient String parsedText;
    private transient Wkt parsed;

    protected SpatialReference() {
    }

    public static SpatialReference create(int wkid) {
        SpatialReference sr = new SpatialReference();
        sr.wkid = wkid;
        return sr;
    }

    /**
     * Throws IllegalArgumentException for null or malformed text.
     */
    public static SpatialReference create(String wkt) {
        if (wkt == null)
            throw new IllegalArgumentException("wkt is null");
        SpatialReference sr = new SpatialReference();
        sr.wkt = wkt;
        Wkt root = sr.wktTree(wkt);
        Wkt authority = root.child("AUTHORITY");
        if (authority != null)
            sr.wkid = authority.intArg(1);
        return sr;
    }

    public int getID() {
        return wkid;
    }

    /**
     * The WKT this reference was created with, or null when it is known only by id.
     */
    public String getText() {
        return wkt;
    }

    public int getLatestID() {
        int id = getID();
        switch (id) {
        case 102100:
        case 900913:
            return 3857;
        case 102113:
            return 3785;
        default:
            return id;
        }
    }

    public int getOldID() {
        int id = getID();
        switch (id) {
        case 3857:
            return 102100;
        case 3785:
            return 102113;
        default:
            return id;
        }
    }

    public Type getCoordinateSystemType() {
        Wkt root = wktTree(getText());
        if (root != null) {
            if (root.keyword.equals("GEOGCS"))
                return Type.GEOGRAPHIC;
            if (root.keyword.equals("LOCAL_CS"))
                return Type.LOCAL;
            return Type.PROJECTED;
        }
        int id = getID();
        // EPSG geographic 2D codes, and the ESRI geographic ranges
        if ((id >= 4000 && id < 5000) || (id >= 37000 && id < 38000) || (id >= 104000 && id < 105000))
            return Type.GEOGRAPHIC;
        return Type.PROJECTED;
    }

    public boolean isWGS84() {
        if (getID() == 4326)
            return true;
        Wkt root = wktTree(getText());
        if (root == null || !root.keyword.equals("GEOGCS"))
            return false;
        Wkt datum = root.child("DATUM");
        String name = datum == null ? null : datum.stringArg(0);
        if (name == null)
            return false;
        name = name.toUpperCase().replace("D_", "").replace("_", "").replace(" ", "");
        return name.equals("WGS1984") || name.equals("WGS84");
    }

    public boolean isAnyWebMercator() {
        switch (getLatestID()) {
        case 3857:
        case 3785:
            return true;
        default:
            Wkt root = wktTree(getText());
            Wkt projection = root == null ? null : root.child("PROJECTION");
            String name = projection == null ? null : projection.stringArg(0);
            return name != null && (name.equalsIgnoreCase("Mercator_Auxiliary_Sphere")
                    || name.equalsIgnoreCase("Popular Visualisation Pseudo Mercator"));
        }
    }

    /**
     * The geographic system under this one: itself when geographic, the GEOGCS of a projected
     * WKT, WGS84 under Web Mercator, otherwise null.
     */
    public SpatialReference getGCS() {
        if (getCoordinateSystemType() == Type.GEOGRAPHIC)
            return this;
        Wkt root = wktTree(getText());
        Wkt gcs = root == null ? null : root.child("GEOGCS");
        if (gcs != null)
            return create(gcs.text);
        if (isAnyWebMercator())
            return create(4326);
        return null;
    }

    /**
     * The linear unit of a projected or local system: the top-level UNIT of the WKT (by its
     * AUTHORITY code, else by its factor), or metres for a system known only by id. Geographic
     * systems have angular units, which are not modelled, so they throw.
     */
    public Unit getUnit() {
        if (getCoordinateSystemType() == Type.GEOGRAPHIC)
            throw new UnsupportedOperationException("Angular units are not supported");
        Wkt root = wktTree(getText());
        Wkt unit = root == null ? null : root.child("UNIT");
        if (unit == null)
            return Unit.create(LinearUnit.Code.METER);
        Wkt authority = unit.child("AUTHORITY");
        if (authority != null)
            return Unit.create(authority.intArg(1));
        double metres = unit.doubleArg(1);
        for (int id : new int[] { LinearUnit.Code.METER, LinearUnit.Code.FOOT,
                LinearUnit.Code.KILOMETER, LinearUnit.Code.MILE_STATUTE }) {
            Unit u = Unit.create(id);
            if (Math.abs(u.factor - metres) <= 1e-12 * u.factor)
                return u;
        }
        throw new IllegalArgumentException("Unsupported unit " + unit.text);
    }

    /**
     * 1 mm expressed in the units of this system.
     */
    public double getTolerance() {
        if (getCoordinateSystemType() == Type.GEOGRAPHIC)
            return 0.001 / (Math.PI * GeometryEngine.EARTH_RADIUS / 180);
        try {
            return 0.001 / getUnit().factor;
        } catch (RuntimeException e) {
            return 0.001;
        }
    }

    /**
     * The tolerance used for one vertex attribute; x/y, z and m all share the xy tolerance here.
     */
    double a(int varID) {
        return getTolerance();
    }

    /**
     * Angle between grid north and true north at the location: 0 for geographic systems and
     * Web Mercator; other projections are not modelled and throw.
     */
    public double getConvergenceAngle(Point location) {
        if (getCoordinateSystemType() == Type.GEOGRAPHIC || isAnyWebMercator())
            return 0;
        throw new UnsupportedOperationException("Convergence angle is not supported for " + this);
    }

    /**
     * The whole valid area of the system: the world for geographic systems and Web Mercator,
     * otherwise null (unknown).
     */
    public Envelope getPannableExtent() {
        if (getCoordinateSystemType() == Type.GEOGRAPHIC)
            return new Envelope(-180, -90, 180, 90);
        if (isAnyWebMercator()) {
            double half = Math.PI * WEB_MERCATOR_RADIUS;
            return new Envelope(-half, -half, half, half);
        }
        return null;
    }

    /**
     * {"wkid":n} when the id is known, else {"wkt":"..."}.
     */
    public String toJson() {
        int id = getID();
        if (id != 0)
            return "{\"wkid\":" + id + "}";
        String text = getText();
        return "{\"wkt\":\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
    }

    /**
     * Equal when both ids are known and name the same system (old and latest ids match), or
     * otherwise when the texts are equal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof SpatialReference))
            return false;
        SpatialReference sr = (SpatialReference) other;
        if (getID() != 0 && sr.getID() != 0)
            return getLatestID() == sr.getLatestID();
        String text = getText();
        return text != null && text.equals(sr.getText());
    }

    @Override
    public int hashCode() {
        if (getID() != 0)
            return getLatestID();
        String text = getText();
        return text == null ? 0 : text.hashCode();
    }

    @Override
    public String toString() {
        String text = getText();
        return "SpatialReference[wkid=" + getID() + (text == null ? "" : ", wkt=" + text) + "]";
    }

    Object writeReplace() throws ObjectStreamException {
        return this;
    }

    /**
     * The parsed WKT, cached for the last text seen; null for null text.
     */
    private Wkt wktTree(String text) {
        if (text == null)
            return null;
        if (!text.equals(parsedText)) {
            parsed = Wkt.parse(text);
            parsedText = text;
        }
        return parsed;
    }

    /**
     * One WKT 1 element, KEYWORD[arg,...]: quoted strings and bare tokens are kept as String
     * (without quotes), nested elements as Wkt.
     */
    private static final class Wkt {
        String keyword;
        final List<Object> args = new ArrayList<Object>();
        String text;

        static Wkt parse(String s) {
            int[] pos = { 0 };
            Wkt root = read(s, pos);
            skipSpace(s, pos);
            if (pos[0] != s.length())
                throw new IllegalArgumentException("Trailing text in WKT: " + s);
            return root;
        }

        private static Wkt read(String s, int[] pos) {
            skipSpace(s, pos);
            int start = pos[0];
            Wkt node = new Wkt();
            node.keyword = word(s, pos).toUpperCase();
            skipSpace(s, pos);
            if (node.keyword.length() == 0 || pos[0] >= s.length()
                    || (s.charAt(pos[0]) != '[' && s.charAt(pos[0]) != '('))
                throw new IllegalArgumentException("Malformed WKT at " + pos[0] + ": " + s);
            pos[0]++;
            while (true) {
                skipSpace(s, pos);
                if (pos[0] >= s.length())
                    throw new IllegalArgumentException("Unterminated WKT: " + s);
                char c = s.charAt(pos[0]);
                if (c == '"') {
                    StringBuilder b = new StringBuilder();
                    pos[0]++;
                    while (true) {
                        int q = s.indexOf('"', pos[0]);
                        if (q < 0)
                            throw new IllegalArgumentException("Unterminated string in WKT: " + s);
                        b.append(s, pos[0], q);
                        pos[0] = q + 1;
                        // A doubled quote stands for one quote character
                        if (pos[0] < s.length() && s.charAt(pos[0]) == '"') {
                            b.append('"');
                            pos[0]++;
                        } else
                            break;
                    }
                    node.args.add(b.toString());
                } else {
                    int save = pos[0];
                    String w = word(s, pos);
                    skipSpace(s, pos);
                    if (w.length() > 0 && pos[0] < s.length()
                            && (s.charAt(pos[0]) == '[' || s.charAt(pos[0]) == '(')) {
                        pos[0] = save;
                        node.args.add(read(s, pos));
                    } else {
                        int end = pos[0];
                        while (end < s.length() && ",])".indexOf(s.charAt(end)) < 0)
                            end++;
                        node.args.add(s.substring(save, end).trim());
                        pos[0] = end;
                    }
                }
                skipSpace(s, pos);
                if (pos[0] >= s.length())
                    throw new IllegalArgumentException("Unterminated WKT: " + s);
                c = s.charAt(pos[0]++);
                if (c == ']' || c == ')')
                    break;
                if (c != ',')
                    throw new IllegalArgumentException("Malformed WKT at " + (pos[0] - 1) + ": " + s);
            }
            node.text = s.substring(start, pos[0]);
            return node;
        }

        private static String word(String s, int[] pos) {
            int start = pos[0];
            while (pos[0] < s.length()
                    && (Character.isLetterOrDigit(s.charAt(pos[0])) || s.charAt(pos[0]) == '_'))
                pos[0]++;
            return s.substring(start, pos[0]);
        }

        private static void skipSpace(String s, int[] pos) {
            while (pos[0] < s.length() && Character.isWhitespace(s.charAt(pos[0])))
                pos[0]++;
        }

        /** The first direct child element with this keyword, or null. */
        Wkt child(String keyword) {
            for (Object o : args)
                if (o instanceof Wkt && ((Wkt) o).keyword.equals(keyword))
                    return (Wkt) o;
            return null;
        }

        String stringArg(int i) {
            return i < args.size() && args.get(i) instanceof String ? (String) args.get(i) : null;
        }

        double doubleArg(int i) {
            String v = stringArg(i);
            if (v == null)
                throw new IllegalArgumentException("Missing number in WKT " + text);
            return Double.parseDouble(v);
        }

        int intArg(int i) {
            return (int) doubleArg(i);
        }
    }
}
