/*
 * The stand-in server's bus endpoints, all computed from the bus data files in stubs/server-data
 * (bus_districts.tsv, bus_stops.tsv, bus_routes.tsv, bus_route_stops.tsv, bus.properties):
 * the data's hash and date, the data file (RC4 with the app's bus key over gzip over JSON), the
 * point-to-point search, the route shape archive (RC4 over a zip of shapefiles and the route
 * sequence CSV drawn from the stops) and stop photos (generated PNG images).
 */
package stubs.server;

import com.esri.core.geometry.Point;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import mo.gov.dscc.util.CryptoUtil;
import mo.gov.dscc.util.GGUtil;

class BusData {

    static final String[] LANGS = {"tc", "sc", "en", "pt"};

    /** GET /bus/meta: {"d":{"hash","lastUpdate"}} of the current data. */
    static void meta(HttpExchange ex, Matcher m) throws IOException {
        StandInServer.sendJson(ex, StandInServer.obj("d", StandInServer.obj("hash", hash(ex), "lastUpdate", lastUpdate())));
    }

    /** GET /bus/data: {"d":{"stops","routes","lastUpdate","hash"}}, gzipped, then RC4-encrypted. */
    static void data(HttpExchange ex, Matcher m) throws IOException {
        Map<String, Object> d = content(ex);
        d.put("lastUpdate", lastUpdate());
        d.put("hash", hash(ex));
        StringBuilder b = new StringBuilder();
        StandInServer.writeJson(b, StandInServer.obj("d", d));
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(b.toString().getBytes(StandardCharsets.UTF_8));
        }
        StandInServer.send(ex, 200, "application/octet-stream", CryptoUtil.decrypt(CryptoUtil.busRouteKey, gz.toByteArray()));
    }

    /**
     * POST /bus/p2p {"frSid","toSid"}: every route direction passing both stops in that order, or
     * when there is none, every pair of routes with one change between them; fewest stops first
     * ("stopCount": the stops travelled, changes not counted twice).
     * Unknown stops or no way with at most one change give an empty list.
     */
    static void pointToPoint(HttpExchange ex, Matcher m) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int from = jsonInt(body, "frSid"), to = jsonInt(body, "toSid");
        Map<String, List<Map<String, String>>> dirs = directions();
        List<Map<String, Object>> results = new ArrayList<>();
        for (List<Map<String, String>> d : dirs.values()) {
            int i = indexOf(d, from, 0), j = indexOf(d, to, i + 1);
            if (i >= 0 && j > i)
                results.add(result(j - i, leg(d, i, j)));
        }
        if (results.isEmpty()) {
            for (List<Map<String, String>> d1 : dirs.values()) {
                int i = indexOf(d1, from, 0);
                for (int k = i + 1; i >= 0 && k < d1.size(); k++) {
                    int change = Integer.parseInt(d1.get(k).get("sid"));
                    for (List<Map<String, String>> d2 : dirs.values()) {
                        if (d2.get(0).get("rid").equals(d1.get(0).get("rid")))
                            continue;
                        int p = indexOf(d2, change, 0), q = indexOf(d2, to, p + 1);
                        if (p >= 0 && q > p)
                            results.add(result(k - i + q - p, leg(d1, i, k), leg(d2, p, q)));
                    }
                }
            }
        }
        results.sort((a, b) -> (Integer) a.get("stopCount") - (Integer) b.get("stopCount"));
        StandInServer.sendJson(ex, StandInServer.obj("d", StandInServer.obj("results", results)));
    }

    /** HEAD/GET /bus/BUS_ROUTE.bin: Last-Modified = the data date; the body is RC4 over a zip. */
    static void shapeArchive(HttpExchange ex, Matcher m) throws IOException {
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
        try {
            ex.getResponseHeaders().set("Last-Modified", http.format(appDate().parse(lastUpdate())));
        } catch (java.text.ParseException e) {
            throw new IOException(e);
        }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (Map.Entry<String, byte[]> f : shapeFiles().entrySet()) {
                out.putNextEntry(new ZipEntry(f.getKey()));
                out.write(f.getValue());
                out.closeEntry();
            }
        }
        StandInServer.send(ex, 200, "application/octet-stream", CryptoUtil.decrypt(CryptoUtil.busRouteKey, zip.toByteArray()));
    }

    /** GET /bus/photo/&lt;sid&gt;.png: a plain picture with the stop's alias. */
    static void photo(HttpExchange ex, Matcher m) throws IOException {
        Map<String, String> stop = null;
        for (Map<String, String> s : StandInServer.readTsv("bus_stops.tsv"))
            if (s.get("sid").equals(m.group(1)))
                stop = s;
        if (stop == null) {
            StandInServer.send(ex, 404, "text/plain", "No such stop".getBytes(StandardCharsets.UTF_8));
            return;
        }
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setBackground(new Color(0xFFE082));
        g.clearRect(0, 0, 64, 48);
        g.setColor(Color.BLACK);
        g.drawString(stop.get("alias"), 8, 28);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        StandInServer.send(ex, 200, "image/png", out.toByteArray());
    }

    // ---- data ---------------------------------------------------------------------------------

    /** The stops and routes of the data file, in the form GGBusStop / GGBusRoute read. */
    static Map<String, Object> content(HttpExchange ex) throws IOException {
        Map<String, Map<String, String>> dists = new LinkedHashMap<>();
        for (Map<String, String> row : StandInServer.readTsv("bus_districts.tsv"))
            dists.put(row.get("id"), row);
        String base = "http://" + ex.getRequestHeaders().getFirst("Host");
        List<Object> stops = new ArrayList<>();
        for (Map<String, String> s : StandInServer.readTsv("bus_stops.tsv")) {
            Point p = mapPoint(s);
            Map<String, String> sub = dists.get(s.get("subDistId")), dist = dists.get(sub.get("parentId"));
            Map<String, Object> stop = StandInServer.obj("x", p.getX(), "y", p.getY(),
                    "sid", Integer.parseInt(s.get("sid")), "alias", s.get("alias"),
                    "distId", Integer.parseInt(dist.get("id")), "subDistId", Integer.parseInt(sub.get("id")),
                    "photo", base + "/bus/photo/" + s.get("sid") + ".png");
            for (String l : LANGS) {
                stop.put("name_" + l, s.get("name_" + l));
                stop.put("distName_" + l, dist.get("name_" + l));
                stop.put("subDistName_" + l, sub.get("name_" + l));
            }
            stops.add(stop);
        }
        Map<String, String> stopNames = new LinkedHashMap<>();
        for (Map<String, String> s : StandInServer.readTsv("bus_stops.tsv"))
            for (String l : LANGS)
                stopNames.put(s.get("sid") + l, s.get("name_" + l));
        Map<String, List<Map<String, String>>> dirs = directions();
        List<Object> routes = new ArrayList<>();
        for (Map<String, String> r : StandInServer.readTsv("bus_routes.tsv")) {
            List<Object> directions = new ArrayList<>();
            for (List<Map<String, String>> d : dirs.values()) {
                if (!d.get(0).get("rid").equals(r.get("rid")))
                    continue;
                List<Object> dirStops = new ArrayList<>();
                for (Map<String, String> rs : d)
                    dirStops.add(stopOfRoute(rs));
                // A direction is named after its first and last stop.
                Map<String, Object> dir = StandInServer.obj("direction", d.get(0).get("direction"), "stops", dirStops);
                for (String l : LANGS)
                    dir.put("name_" + l, stopNames.get(d.get(0).get("sid") + l) + " → " + stopNames.get(d.get(d.size() - 1).get("sid") + l));
                directions.add(dir);
            }
            Map<String, Object> route = StandInServer.obj("rid", Integer.parseInt(r.get("rid")), "rno", r.get("rno"), "directions", directions);
            for (String l : LANGS)
                route.put("name_" + l, r.get("name_" + l));
            routes.add(route);
        }
        return StandInServer.obj("stops", stops, "routes", routes);
    }

    /** SHA-1 of the stops and routes as sent. */
    static String hash(HttpExchange ex) throws IOException {
        StringBuilder b = new StringBuilder();
        StandInServer.writeJson(b, content(ex));
        try {
            StringBuilder hex = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-1").digest(b.toString().getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", x));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    static String lastUpdate() throws IOException {
        return StandInServer.readProperties("bus.properties").getProperty("lastUpdate");
    }

    static SimpleDateFormat appDate() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("Asia/Macau"));
        return f;
    }

    /** The rows of bus_route_stops.tsv per route direction ("rid/direction"), in file order. */
    static Map<String, List<Map<String, String>>> directions() throws IOException {
        Map<String, List<Map<String, String>>> dirs = new LinkedHashMap<>();
        for (Map<String, String> rs : StandInServer.readTsv("bus_route_stops.tsv"))
            dirs.computeIfAbsent(rs.get("rid") + "/" + rs.get("direction"), k -> new ArrayList<>()).add(rs);
        return dirs;
    }

    static Map<String, Object> stopOfRoute(Map<String, String> rs) {
        return StandInServer.obj("seq", Integer.parseInt(rs.get("seq")), "sid", Integer.parseInt(rs.get("sid")),
                "fare", Double.parseDouble(rs.get("fare")));
    }

    static Point mapPoint(Map<String, String> stop) {
        return GGUtil.toMapPoint(new Point(Double.parseDouble(stop.get("lon")), Double.parseDouble(stop.get("lat"))));
    }

    static int indexOf(List<Map<String, String>> dir, int sid, int from) {
        for (int i = Math.max(from, 0); i < dir.size(); i++)
            if (Integer.parseInt(dir.get(i).get("sid")) == sid)
                return i;
        return -1;
    }

    /** One leg: ride the direction from stop index i to j, boarding and alighting there. */
    static Map<String, Object> leg(List<Map<String, String>> dir, int i, int j) throws IOException {
        String rid = dir.get(0).get("rid"), rno = null;
        for (Map<String, String> r : StandInServer.readTsv("bus_routes.tsv"))
            if (r.get("rid").equals(rid))
                rno = r.get("rno");
        List<Object> routine = new ArrayList<>();
        for (int k = i; k <= j; k++)
            routine.add(stopOfRoute(dir.get(k)));
        return StandInServer.obj("rid", Integer.parseInt(rid), "rno", rno,
                "start", StandInServer.obj("walk", false, "stop", stopOfRoute(dir.get(i))),
                "routine", routine,
                "end", StandInServer.obj("walk", false, "stop", stopOfRoute(dir.get(j))));
    }

    static Map<String, Object> result(int stopCount, Object... legs) {
        List<Object> routes = new ArrayList<>();
        for (Object leg : legs)
            routes.add(leg);
        return StandInServer.obj("stopCount", stopCount, "routes", routes);
    }

    static int jsonInt(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(-?\\d+)").matcher(json);
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }

    // ---- shape files --------------------------------------------------------------------------

    /**
     * The files of the shape archive (the app renames ROUTE_NETWORK.* to route.* and BUS_POLE.*
     * to bus_pole.* when it unpacks them). The route network is one link per stop of each direction:
     * from the stop to the next one, and at the last stop a zero-length link where the bus stands.
     * BUS_ROUTE_SEQ.csv lists each direction's stops (RNO,RID,DIR,SEQ,SID,SEQ) each followed by
     * its link (RNO,RID,DIR,LINK_SEQ,,,NETWORK_ID).
     */
    static Map<String, byte[]> shapeFiles() throws IOException {
        Map<String, Point> points = new LinkedHashMap<>();
        Map<String, String> rnos = new LinkedHashMap<>();
        for (Map<String, String> s : StandInServer.readTsv("bus_stops.tsv"))
            points.put(s.get("sid"), mapPoint(s));
        for (Map<String, String> r : StandInServer.readTsv("bus_routes.tsv"))
            rnos.put(r.get("rid"), r.get("rno"));
        StringBuilder csv = new StringBuilder("RNO,RID,DIR,SEQ,SID,STOP_SEQ,NETWORK_ID\n");
        List<String[]> links = new ArrayList<>();
        List<Point[]> lines = new ArrayList<>();
        Map<String, String> poleRoutes = new LinkedHashMap<>();
        int nid = 1000;
        for (List<Map<String, String>> d : directions().values()) {
            String rno = rnos.get(d.get(0).get("rid")), prefix = rno + "," + d.get(0).get("rid") + "," + d.get(0).get("direction") + ",";
            for (int i = 0; i < d.size(); i++) {
                String sid = d.get(i).get("sid");
                csv.append(prefix).append(d.get(i).get("seq")).append(',').append(sid).append(',').append(d.get(i).get("seq")).append('\n');
                csv.append(prefix).append(i + 1).append(",,,").append(++nid).append('\n');
                links.add(new String[] {String.valueOf(nid), rno});
                lines.add(new Point[] {points.get(sid), points.get(d.get(Math.min(i + 1, d.size() - 1)).get("sid"))});
                String served = poleRoutes.get(sid);
                if (served == null || !("," + served + ",").contains("," + rno + ","))
                    poleRoutes.put(sid, served == null ? rno : served + "," + rno);
            }
        }
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("BUS_ROUTE_SEQ.csv", csv.toString().getBytes(StandardCharsets.UTF_8));
        files.put("ROUTE_NETWORK.dbf", dbf(new String[] {"NETWORK_ID", "ROUTE_NOS"}, links));
        files.put("ROUTE_NETWORK.shp", shp(3, lines));
        List<String[]> poles = new ArrayList<>();
        List<Point[]> polePoints = new ArrayList<>();
        for (Map.Entry<String, String> e : poleRoutes.entrySet()) {
            poles.add(new String[] {e.getKey(), e.getValue()});
            polePoints.add(new Point[] {points.get(e.getKey())});
        }
        files.put("BUS_POLE.dbf", dbf(new String[] {"POLD_ID", "ROUTE_NOS"}, poles));
        files.put("BUS_POLE.shp", shp(1, polePoints));
        return files;
    }

    /** dBASE III table of character fields, 20 wide. */
    static byte[] dbf(String[] fields, List<String[]> records) {
        int width = 20, headerSize = 32 + 32 * fields.length + 1, recordSize = 1 + width * fields.length;
        ByteBuffer b = ByteBuffer.allocate(headerSize + recordSize * records.size() + 1).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 3).put((byte) 124).put((byte) 6).put((byte) 1);
        b.putInt(records.size()).putShort((short) headerSize).putShort((short) recordSize).position(32);
        for (String f : fields) {
            int start = b.position();
            b.put(f.getBytes(StandardCharsets.US_ASCII)).position(start + 11);
            b.put((byte) 'C').position(start + 16);
            b.put((byte) width).position(start + 32);
        }
        b.put((byte) 0x0D);
        for (String[] r : records) {
            b.put((byte) ' ');
            for (String v : r)
                b.put(String.format("%-" + width + "s", v).getBytes(StandardCharsets.US_ASCII));
        }
        b.put((byte) 0x1A);
        return b.array();
    }

    /** ESRI shapefile of points (type 1, one point each) or polylines (type 3, one part each). */
    static byte[] shp(int type, List<Point[]> shapes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        double[] box = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        List<byte[]> records = new ArrayList<>();
        for (Point[] shape : shapes) {
            ByteBuffer c = ByteBuffer.allocate(type == 1 ? 20 : 44 + 4 + 16 * shape.length).order(ByteOrder.LITTLE_ENDIAN);
            c.putInt(type);
            if (type != 1) {
                c.putDouble(Math.min(shape[0].getX(), shape[1].getX())).putDouble(Math.min(shape[0].getY(), shape[1].getY()));
                c.putDouble(Math.max(shape[0].getX(), shape[1].getX())).putDouble(Math.max(shape[0].getY(), shape[1].getY()));
                c.putInt(1).putInt(shape.length).putInt(0);
            }
            for (Point p : shape) {
                c.putDouble(p.getX()).putDouble(p.getY());
                box = new double[] {Math.min(box[0], p.getX()), Math.min(box[1], p.getY()), Math.max(box[2], p.getX()), Math.max(box[3], p.getY())};
            }
            records.add(c.array());
        }
        int length = 100;
        for (byte[] r : records)
            length += 8 + r.length;
        ByteBuffer h = ByteBuffer.allocate(100);
        h.putInt(9994).position(24);
        h.putInt(length / 2).order(ByteOrder.LITTLE_ENDIAN).putInt(1000).putInt(type);
        for (double v : box)
            h.putDouble(v);
        out.write(h.array(), 0, 100);
        for (int i = 0; i < records.size(); i++) {
            out.write(ByteBuffer.allocate(8).putInt(i + 1).putInt(records.get(i).length / 2).array(), 0, 8);
            out.write(records.get(i), 0, records.get(i).length);
        }
        return out.toByteArray();
    }
}
