/*
 * Stands in for the app's outside servers (ArcGIS REST map services with their tiles and identify,
 * the news list, feature search: catalog, icons, encrypted feature files, feature details; the
 * offline map list with its zipped tile packages, the share template, the bus data with its
 * point-to-point search, route shape archive and stop photos (see BusData), the user guide and
 * usage statement web pages) on a loopback port. Every answer is computed from the data files in
 * stubs/server-data (system property "standin.dataDir", relative to the project root). It runs
 * beside the app in its Robolectric host, and projects with the app's own GGUtil.toMapPoint.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;

import mo.gov.dscc.util.CryptoUtil;
import mo.gov.dscc.util.GGUtil;

public class StandInServer {

    /** Same port as the host keys mapServer / searchServer in assets/AppConfig.json. */
    public static final int DEFAULT_PORT = 8731;

    /** Answers one request whose path matched the route's pattern (groups in m). */
    interface Route {
        void handle(HttpExchange ex, Matcher m) throws IOException;
    }

    /** Routing table: the first pattern matching the whole path answers. */
    private static final Map<Pattern, Route> routes = new LinkedHashMap<Pattern, Route>();

    static {
        routes.put(Pattern.compile("/rest/services/(tc|sc|en|pt)/(\\w+)/MapServer/?"), StandInServer::mapService);
        routes.put(Pattern.compile("/rest/services/(tc|sc|en|pt)/(\\w+)/MapServer/tile/(\\d+)/(\\d+)/(\\d+)"), StandInServer::tile);
        routes.put(Pattern.compile("/rest/services/(tc|sc|en|pt)/(\\w+)/MapServer/identify"), StandInServer::identify);
        routes.put(Pattern.compile("/news/list\\.json"), StandInServer::news);
        routes.put(Pattern.compile("/offline/maps\\.json"), StandInServer::offlineMaps);
        routes.put(Pattern.compile("/offline/([\\w-]+)/v\\d+/tile-(\\d+)\\.zip"), StandInServer::offlinePackage);
        routes.put(Pattern.compile("/share/template\\.json"), StandInServer::shareTemplate);
        routes.put(Pattern.compile("/bus/meta"), BusData::meta);
        routes.put(Pattern.compile("/bus/data"), BusData::data);
        routes.put(Pattern.compile("/bus/p2p"), BusData::pointToPoint);
        routes.put(Pattern.compile("/bus/BUS_ROUTE\\.bin"), BusData::shapeArchive);
        routes.put(Pattern.compile("/bus/photo/(\\d+)\\.png"), BusData::photo);
        routes.put(Pattern.compile("/pages/(\\w+)_(tc|sc|en|pt)\\.html"), StandInServer::page);
        routes.put(Pattern.compile("/search/FeatureDetails"), StandInServer::featureDetails);
        routes.put(Pattern.compile("/search/catalog"), StandInServer::catalog);
        routes.put(Pattern.compile("/search/icons/(\\w+)\\.png"), StandInServer::categoryIcon);
        routes.put(Pattern.compile("/search/features/(\\w+)\\.bin"), StandInServer::featureFile);
    }

    private static HttpServer server;
    private static ExecutorService executor;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("Stand-in server on http://127.0.0.1:" + port + "/ data " + dataDir().getAbsolutePath());
    }

    public static synchronized void start(int port) throws IOException {
        if (server != null)
            return;
        System.setProperty("java.awt.headless", "true");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", StandInServer::dispatch);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    static File dataDir() {
        return new File(System.getProperty("standin.dataDir", "stubs/server-data"));
    }

    private static void dispatch(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            for (Map.Entry<Pattern, Route> e : routes.entrySet()) {
                Matcher m = e.getKey().matcher(path);
                if (m.matches()) {
                    e.getValue().handle(ex, m);
                    return;
                }
            }
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    // ---- map services -------------------------------------------------------------------------

    /** ArcGIS REST MapServer description (f=json / f=pjson) of one service in one language. */
    private static void mapService(HttpExchange ex, Matcher m) throws IOException {
        Map<String, String> svc = findService(m.group(2));
        if (svc == null) {
            send(ex, 404, "text/plain", "No such service".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // Any f value, pjson included, gets the same compact JSON here, whereas ArcGIS REST
        // pretty-prints the answer for f=pjson and answers f=html with an HTML page.
        sendJson(ex, serviceInfo(m.group(1), svc));
    }

    static Map<String, Object> serviceInfo(String lang, Map<String, String> svc) throws IOException {
        Properties p = readProperties("map.properties");
        Map<String, Object> sr = obj("wkt", p.getProperty("wkt"));
        double[] full = projectBounds(p.getProperty("fullBounds"));
        double[] initial = projectBounds(p.getProperty("initialBounds"));
        double[] origin = origin(p, full);

        int dpi = Integer.parseInt(p.getProperty("dpi"));
        int size = Integer.parseInt(p.getProperty("tileSize"));
        double res0 = Double.parseDouble(p.getProperty("resolution0"));
        List<Object> lods = new ArrayList<Object>();
        for (int level = 0; level < Integer.parseInt(p.getProperty("levels")); level++) {
            double res = res0 / Math.pow(2, level);
            lods.add(obj("level", level, "resolution", res, "scale", res * dpi / 0.0254));
        }

        List<Object> layers = new ArrayList<Object>();
        for (Map<String, String> row : readTsv("layers.tsv")) {
            if (!row.get("service").equals(svc.get("service")))
                continue;
            List<Object> subIds = new ArrayList<Object>();
            for (String s : row.get("subLayerIds").split(","))
                if (!s.isEmpty())
                    subIds.add(Integer.parseInt(s));
            layers.add(obj("id", Integer.parseInt(row.get("id")),
                    "name", row.get("name_" + lang),
                    "parentLayerId", Integer.parseInt(row.get("parentLayerId")),
                    "defaultVisibility", Boolean.parseBoolean(row.get("defaultVisibility")),
                    "subLayerIds", subIds.isEmpty() ? null : subIds,
                    "minScale", Double.parseDouble(row.get("minScale")),
                    "maxScale", Double.parseDouble(row.get("maxScale"))));
        }

        return obj(
                "mapName", svc.get("title_" + lang),
                "serviceDescription", svc.get("title_" + lang),
                "layers", layers,
                "spatialReference", sr,
                "singleFusedMapCache", true,
                "tileInfo", obj("rows", size, "cols", size, "dpi", dpi, "format", "PNG",
                        "compressionQuality", 0, "origin", obj("x", origin[0], "y", origin[1]),
                        "spatialReference", sr, "lods", lods),
                "initialExtent", extent(initial, sr),
                "fullExtent", extent(full, sr),
                "units", "esriMeters",
                "capabilities", p.getProperty("capabilities"));
    }

    /** Tile origin {x, y}: the full extent's top-left corner, rounded outwards. */
    static double[] origin(Properties p, double[] full) {
        double step = Double.parseDouble(p.getProperty("originStep"));
        return new double[] {Math.floor(full[0] / step) * step, Math.ceil(full[3] / step) * step};
    }

    /** A generated PNG tile: the service's colours with its language, level, row and column. */
    private static void tile(HttpExchange ex, Matcher m) throws IOException {
        Map<String, String> svc = findService(m.group(2));
        int level = Integer.parseInt(m.group(3));
        if (svc == null || level >= Integer.parseInt(readProperties("map.properties").getProperty("levels"))) {
            send(ex, 404, "text/plain", "No such tile".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, "image/png", tilePng(m.group(1), svc, level, m.group(4), m.group(5)));
    }

    static byte[] tilePng(String lang, Map<String, String> svc, int level, Object row, Object col) throws IOException {
        int size = Integer.parseInt(readProperties("map.properties").getProperty("tileSize"));
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setBackground(new Color((int) Long.parseLong(svc.get("background"), 16), true));
        g.clearRect(0, 0, size, size);
        g.setColor(new Color((int) Long.parseLong(svc.get("foreground"), 16), true));
        g.drawRect(0, 0, size - 1, size - 1);
        g.drawString(lang + " " + svc.get("service"), 8, 20);
        g.drawString("L" + level + " R" + row + " C" + col, 8, 40);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static Map<String, String> findService(String name) throws IOException {
        for (Map<String, String> row : readTsv("services.tsv"))
            if (row.get("service").equals(name))
                return row;
        return null;
    }

    private static Map<String, Object> extent(double[] e, Map<String, Object> sr) {
        return obj("xmin", e[0], "ymin", e[1], "xmax", e[2], "ymax", e[3], "spatialReference", sr);
    }

    /** Projects "lonMin,latMin,lonMax,latMax" to the grid envelope {xmin, ymin, xmax, ymax}. */
    static double[] projectBounds(String bounds) {
        String[] c = bounds.split(",");
        double[] ret = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (int i : new int[] {0, 2})
            for (int j : new int[] {1, 3}) {
                Point pt = GGUtil.toMapPoint(new Point(Double.parseDouble(c[i].trim()), Double.parseDouble(c[j].trim())));
                ret[0] = Math.min(ret[0], pt.getX());
                ret[1] = Math.min(ret[1], pt.getY());
                ret[2] = Math.max(ret[2], pt.getX());
                ret[3] = Math.max(ret[3], pt.getY());
            }
        for (int i = 0; i < 4; i++)
            ret[i] = Math.round(ret[i] * 1000) / 1000.0;
        return ret;
    }

    /**
     * ArcGIS REST identify (form POST): the features of features.tsv on the requested layers of
     * the service ("all" or "all:ids", a group id standing for its sub-layers) whose shape holds
     * the point or lies within the tolerance (pixels, at mapExtent width / imageDisplay width map
     * units per pixel), in layer order, with their attributes; empty values are "NULL".
     */
    private static void identify(HttpExchange ex, Matcher m) throws IOException {
        String lang = m.group(1);
        // Only a form-encoded request body is read here, so parameters sent in the query string of
        // a GET, which ArcGIS REST identify also accepts, are not seen.
        Map<String, String> q = formParams(new String(readBody(ex), StandardCharsets.UTF_8));
        String geometry = q.get("geometry"), extent = q.get("mapExtent");
        Point pt = new Point(jsonNumber(geometry, "x"), jsonNumber(geometry, "y"));
        double tolerance = Double.parseDouble(q.get("tolerance"))
                * (jsonNumber(extent, "xmax") - jsonNumber(extent, "xmin"))
                / Double.parseDouble(q.get("imageDisplay").split(",")[0]);
        // The mode before the colon is dropped, so top and visible select the same layers as all
        // here, whereas ArcGIS REST identify returns only the topmost layer's features for top and
        // only the visible layers' features for visible.
        String ids = q.get("layers").replaceFirst("^\\w+:?", "");
        List<String> asked = ids.isEmpty() ? null : Arrays.asList(ids.split(","));
        String displayField = "CSEP".charAt(Arrays.asList("tc", "sc", "en", "pt").indexOf(lang)) + "NAME";

        List<Object> results = new ArrayList<Object>();
        for (Map<String, String> layer : readTsv("layers.tsv")) {
            if (!layer.get("service").equals(m.group(2))
                    || asked != null && !asked.contains(layer.get("id")) && !asked.contains(layer.get("parentLayerId")))
                continue;
            for (Map<String, String> f : readTsv("features.tsv")) {
                if (!f.get("mapLayer").equals(layer.get("id"))
                        || GeometryEngine.distance(shape(f.get("shape")), pt, null) > tolerance)
                    continue;
                Map<String, Object> attrs = obj("FID_1", Integer.parseInt(f.get("id")));
                for (String key : new String[] {"cname", "sname", "ename", "pname", "caddr", "saddr", "eaddr", "paddr", "locationId", "sourceTable"})
                    attrs.put(key.toUpperCase(), f.get(key).isEmpty() ? "NULL" : f.get(key));
                attrs.put("LAYERINDEX", f.get("layer"));
                for (String key : new String[] {"TEL", "EMAIL", "FAX"}) {
                    Matcher o = Pattern.compile("<OPTION name=\"" + key + "\" LANG=\"A\">([^<]*)").matcher(f.get("optionXml"));
                    attrs.put(key, o.find() ? o.group(1) : "NULL");
                }
                double[] zoom = zoomPoint(f.get("shape"));
                attrs.put("ZOOMX", zoom[0]);
                attrs.put("ZOOMY", zoom[1]);
                // Results here carry no geometry or geometryType, and returnGeometry and sr are
                // never read, whereas ArcGIS REST identify returns each feature's geometry when
                // returnGeometry is true, which is its default.
                results.add(obj("layerId", Integer.parseInt(layer.get("id")), "layerName", layer.get("name_" + lang),
                        "displayFieldName", displayField, "value", attrs.get(displayField), "attributes", attrs));
            }
        }
        sendJson(ex, obj("results", results));
    }

    // ---- features -----------------------------------------------------------------------------

    /**
     * Feature details: the body is the app's single-quoted JSON {'layer':"B",'id':'201'}; the
     * answer is {"d":{"feature":...}} with the feature of features.tsv (null when there is none).
     */
    private static void featureDetails(HttpExchange ex, Matcher m) throws IOException {
        String body = new String(readBody(ex), StandardCharsets.UTF_8);
        Matcher layer = Pattern.compile("'layer'\\s*:\\s*[\"']([^\"']*)").matcher(body);
        Matcher id = Pattern.compile("'id'\\s*:\\s*'?(\\d+)").matcher(body);
        Object feature = null;
        if (layer.find() && id.find())
            for (Map<String, String> f : readTsv("features.tsv"))
                if (f.get("layer").equals(layer.group(1)) && f.get("id").equals(id.group(1)))
                    feature = featureJson(f);
        sendJson(ex, obj("d", obj("feature", feature)));
    }

    /**
     * The feature catalog (POST or GET): the categories of categories.tsv, with the URLs of their
     * icons and feature files on this server, as {"d":{"list":[...]}}.
     */
    private static void catalog(HttpExchange ex, Matcher m) throws IOException {
        String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/search/";
        List<Object> list = new ArrayList<Object>();
        for (Map<String, String> c : readTsv("categories.tsv"))
            list.add(obj("layerIndex", c.get("layerIndex"), "isPOI", Boolean.parseBoolean(c.get("isPOI")),
                    "icon", base + "icons/" + c.get("layerIndex") + ".png", "features", base + "features/" + c.get("layerIndex") + ".bin",
                    "nameTc", c.get("nameTc"), "nameSc", c.get("nameSc"), "nameEn", c.get("nameEn"), "namePt", c.get("namePt"),
                    "lastUpdate", c.get("lastUpdate")));
        sendJson(ex, obj("d", obj("list", list)));
    }

    /** A category's icon: a 32 px PNG disc in the category's colour. */
    private static void categoryIcon(HttpExchange ex, Matcher m) throws IOException {
        for (Map<String, String> c : readTsv("categories.tsv")) {
            if (c.get("layerIndex").equals(m.group(1))) {
                BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = img.createGraphics();
                g.setColor(new Color((int) Long.parseLong(c.get("icon"), 16), true));
                g.fillOval(0, 0, 32, 32);
                g.dispose();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(img, "png", out);
                send(ex, 200, "image/png", out.toByteArray());
                return;
            }
        }
        send(ex, 404, "text/plain", "No such category".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A category's feature file: its features.tsv rows as {"d":{"list":[...]}}, gzipped, then
     * RC4-encrypted with the key the app decrypts with (CryptoUtil.featuresKey).
     */
    private static void featureFile(HttpExchange ex, Matcher m) throws IOException {
        List<Object> list = new ArrayList<Object>();
        for (Map<String, String> f : readTsv("features.tsv"))
            if (f.get("layer").equals(m.group(1)))
                list.add(featureJson(f));
        StringBuilder json = new StringBuilder();
        writeJson(json, obj("d", obj("list", list)));
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        // RC4 is symmetric: the app's own cipher encrypts what it decrypts
        send(ex, 200, "application/octet-stream", CryptoUtil.decrypt(CryptoUtil.featuresKey, gz.toByteArray()));
    }

    /** A features.tsv row in the feature format of the feature details and feature files. */
    static Map<String, Object> featureJson(Map<String, String> f) {
        List<Object> addresses = new ArrayList<Object>();
        if (!f.get("doorRng").isEmpty())
            addresses.add(obj("cname", f.get("caddr"), "sname", f.get("saddr"), "ename", f.get("eaddr"), "pname", f.get("paddr"),
                    "streetId", Integer.parseInt(f.get("streetId")), "doorRng", f.get("doorRng")));
        double[] zoom = zoomPoint(f.get("shape"));
        Map<String, Object> ret = obj("id", Integer.parseInt(f.get("id")), "layerIndex", f.get("layer"),
                "locationId", f.get("locationId"), "sourceTable", f.get("sourceTable"),
                "cname", f.get("cname"), "sname", f.get("sname"), "ename", f.get("ename"), "pname", f.get("pname"),
                "zoomx", zoom[0], "zoomy", zoom[1], "addresses", addresses, "optionXml", f.get("optionXml"));
        for (Map.Entry<String, Object> e : ret.entrySet())
            if ("".equals(e.getValue()))
                e.setValue(null);
        return ret;
    }

    /** "x y" is a point, "x y;x y;..." the ring of a polygon. */
    static Geometry shape(String s) {
        String[] v = s.split(";");
        if (v.length == 1)
            return new Point(Double.parseDouble(v[0].split(" ")[0]), Double.parseDouble(v[0].split(" ")[1]));
        Polygon p = new Polygon();
        for (int i = 0; i < v.length; i++) {
            String[] c = v[i].split(" ");
            if (i == 0)
                p.startPath(Double.parseDouble(c[0]), Double.parseDouble(c[1]));
            else
                p.lineTo(Double.parseDouble(c[0]), Double.parseDouble(c[1]));
        }
        p.closePathWithLine();
        return p;
    }

    /** The centre of the shape's bounds. */
    static double[] zoomPoint(String s) {
        double[] b = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (String v : s.split(";")) {
            double x = Double.parseDouble(v.split(" ")[0]), y = Double.parseDouble(v.split(" ")[1]);
            b[0] = Math.min(b[0], x);
            b[1] = Math.min(b[1], y);
            b[2] = Math.max(b[2], x);
            b[3] = Math.max(b[3], y);
        }
        return new double[] {(b[0] + b[2]) / 2, (b[1] + b[3]) / 2};
    }

    // ---- news ---------------------------------------------------------------------------------

    /** The news items of news.tsv as the JSON array GGNews.create reads (column names = keys). */
    private static void news(HttpExchange ex, Matcher m) throws IOException {
        sendJson(ex, new ArrayList<Object>(readTsv("news.tsv")));
    }

    // ---- offline maps -------------------------------------------------------------------------

    /**
     * The offline map list, one entry per row of offline-maps.tsv: its config is its map service's
     * description in its first language, its assets one tile package per level 0..maxLevel with
     * the package's size.
     */
    private static void offlineMaps(HttpExchange ex, Matcher m) throws IOException {
        String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/offline/";
        List<Object> maps = new ArrayList<Object>();
        for (Map<String, String> row : readTsv("offline-maps.tsv")) {
            List<Object> assets = new ArrayList<Object>();
            for (int level = 0; level <= Integer.parseInt(row.get("maxLevel")); level++)
                assets.add(obj("href", base + row.get("id") + "/v" + row.get("version") + "/tile-" + level + ".zip",
                        "size", tilePackage(row, level).length));
            maps.add(obj("id", row.get("id"), "version", Integer.parseInt(row.get("version")),
                    "name", obj("tc", row.get("name_tc"), "sc", row.get("name_sc"), "en", row.get("name_en"), "pt", row.get("name_pt")),
                    "language", row.get("language"), "lastUpdate", row.get("lastUpdate"),
                    "config", serviceInfo(row.get("language").split(",")[0], findService(row.get("service"))),
                    "assets", assets));
        }
        sendJson(ex, obj("maps", maps));
    }

    private static void offlinePackage(HttpExchange ex, Matcher m) throws IOException {
        int level = Integer.parseInt(m.group(2));
        for (Map<String, String> row : readTsv("offline-maps.tsv")) {
            if (row.get("id").equals(m.group(1)) && level <= Integer.parseInt(row.get("maxLevel"))) {
                send(ex, 200, "application/zip", tilePackage(row, level));
                return;
            }
        }
        send(ex, 404, "text/plain", "No such package".getBytes(StandardCharsets.UTF_8));
    }

    /** A zip of the level's tiles over the full extent, entries "L%02d/R%08x/C%08x.png". */
    static byte[] tilePackage(Map<String, String> map, int level) throws IOException {
        Properties p = readProperties("map.properties");
        double[] full = projectBounds(p.getProperty("fullBounds"));
        double[] origin = origin(p, full);
        double span = Double.parseDouble(p.getProperty("resolution0")) / Math.pow(2, level)
                * Integer.parseInt(p.getProperty("tileSize"));
        String lang = map.get("language").split(",")[0];
        Map<String, String> svc = findService(map.get("service"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int row = (int) Math.floor((origin[1] - full[3]) / span); row <= (int) Math.floor((origin[1] - full[1]) / span); row++)
                for (int col = (int) Math.floor((full[0] - origin[0]) / span); col <= (int) Math.floor((full[2] - origin[0]) / span); col++) {
                    zip.putNextEntry(new ZipEntry(String.format("L%02d/R%08x/C%08x.png", level, row, col)));
                    zip.write(tilePng(lang, svc, level, row, col));
                    zip.closeEntry();
                }
        }
        return out.toByteArray();
    }

    // ---- share template -----------------------------------------------------------------------

    /** share.properties as {url, subject{tc,sc,en,pt}, body{…}, lastUpdate}, the JSON GGSharingMessageTemplate reads. */
    private static void shareTemplate(HttpExchange ex, Matcher m) throws IOException {
        Properties p = readProperties("share.properties");
        Map<String, Object> subject = obj(), body = obj();
        for (String lang : new String[] {"tc", "sc", "en", "pt"}) {
            subject.put(lang, p.getProperty("subject." + lang));
            body.put(lang, p.getProperty("body." + lang));
        }
        sendJson(ex, obj("url", p.getProperty("url"), "subject", subject, "body", body, "lastUpdate", p.getProperty("lastUpdate")));
    }

    // ---- web pages ----------------------------------------------------------------------------

    /** A page of pages.tsv in one language, naming the app version and device of its query. */
    private static void page(HttpExchange ex, Matcher m) throws IOException {
        for (Map<String, String> row : readTsv("pages.tsv")) {
            if (row.get("page").equals(m.group(1))) {
                String query = ex.getRequestURI().getQuery();
                String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + row.get("title_" + m.group(2))
                        + "</title></head><body><h1>" + row.get("title_" + m.group(2)) + "</h1><p>"
                        + row.get("text_" + m.group(2)) + "</p><p>" + (query == null ? "" : query.replace("&", " ")) + "</p></body></html>";
                send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        send(ex, 404, "text/plain", "No such page".getBytes(StandardCharsets.UTF_8));
    }

    // ---- data files ---------------------------------------------------------------------------

    static Properties readProperties(String name) throws IOException {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(new File(dataDir(), name).toPath(), StandardCharsets.UTF_8)) {
            p.load(r);
        }
        return p;
    }

    /**
     * UTF-8, tab-separated; the first line names the columns, empty lines and lines starting with
     * '#' are skipped. Missing trailing cells read as "".
     */
    static List<Map<String, String>> readTsv(String name) throws IOException {
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        String[] header = null;
        try (BufferedReader r = Files.newBufferedReader(new File(dataDir(), name).toPath(), StandardCharsets.UTF_8)) {
            String line;
            while ((line = r.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#"))
                    continue;
                String[] cells = line.split("\t", -1);
                if (header == null) {
                    header = cells;
                    continue;
                }
                Map<String, String> row = new LinkedHashMap<String, String>();
                for (int i = 0; i < header.length; i++)
                    row.put(header[i], i < cells.length ? cells[i] : "");
                rows.add(row);
            }
        }
        return rows;
    }

    // ---- requests -----------------------------------------------------------------------------

    static byte[] readBody(HttpExchange ex) throws IOException {
        return ex.getRequestBody().readAllBytes();
    }

    /** Decodes an application/x-www-form-urlencoded body. */
    static Map<String, String> formParams(String body) throws IOException {
        Map<String, String> ret = new LinkedHashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                ret.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return ret;
    }

    /** The number (written bare or as a string) under key in a flat piece of JSON. */
    static double jsonNumber(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"?([-+0-9.eE]+)").matcher(json);
        return m.find() ? Double.parseDouble(m.group(1)) : Double.NaN;
    }

    // ---- responses ----------------------------------------------------------------------------

    /** Ordered map from alternating keys and values. */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2)
            m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static void sendJson(HttpExchange ex, Object value) throws IOException {
        StringBuilder b = new StringBuilder();
        writeJson(b, value);
        send(ex, 200, "application/json; charset=utf-8", b.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void writeJson(StringBuilder b, Object v) {
        if (v == null || v instanceof Number || v instanceof Boolean) {
            b.append(v);
        } else if (v instanceof Map) {
            b.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                b.append(sep);
                writeJson(b, String.valueOf(e.getKey()));
                b.append(':');
                writeJson(b, e.getValue());
                sep = ",";
            }
            b.append('}');
        } else if (v instanceof List) {
            b.append('[');
            String sep = "";
            for (Object o : (List<?>) v) {
                b.append(sep);
                writeJson(b, o);
                sep = ",";
            }
            b.append(']');
        } else {
            b.append('"');
            for (char c : v.toString().toCharArray()) {
                if (c == '"' || c == '\\')
                    b.append('\\').append(c);
                else if (c < 0x20)
                    b.append(String.format("\\u%04x", (int) c));
                else
                    b.append(c);
            }
            b.append('"');
        }
    }

    static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
