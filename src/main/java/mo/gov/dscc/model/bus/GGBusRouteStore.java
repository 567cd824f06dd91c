/*
 * Keeps bus stops, routes, route directions and route stops in a local SQLite database, and holds
 * an in-memory graph of linked objects built from it. checkForUpdates refreshes a small metadata
 * asset. When its hash differs from the stored hash, the data asset is downloaded; its observer
 * decrypts and gunzips the file and streams the JSON into the database inside one transaction
 * through saveBusRouteData. loadBusRoutes then reads every table into a fresh identity map and
 * publishes routes, directions, districts and that map together on the main thread, with KVO
 * notifications. The hash and both dates are kept through the inherited getString and setString,
 * and the single instance comes from defaultStore.
 */
package mo.gov.dscc.model.bus;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.SparseArray;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mo.gov.dscc.Config;
import mo.gov.dscc.GeoGuide;
import mo.gov.dscc.model.GGBusCategory;
import mo.gov.dscc.model.GGString;
import mo.gov.dscc.model.ObjectStore;
import mo.gov.dscc.util.CryptoUtil;
import mo.gov.dscc.util.DateUtil;
import mo.gov.dscc.util.IOUtil;
import mo.gov.dscc.util.JSONUtil;
import mo.gov.dscc.util.KvoSource;
import mo.gov.dscc.util.Log;
import mo.gov.dscc.util.StringUtil;
import mo.gov.dscc.util.ThreadUtil;
import mo.gov.dscc.util.TypeUtil;
import mo.gov.dscc.util.UrlAsset;

import org.json.JSONObject;

/**
 * Singleton store built on ObjectStore, which supplies db, open and the key-value accessors used
 * here. Readers get the lists and the districts last published by loadBusRoutes; these stay null
 * until the first successful load.
 */
public class GGBusRouteStore extends ObjectStore {

    /**
     * Volatile so that the double-checked locking in defaultStore never hands out a partly
     * constructed instance to another thread.
     */
    private static volatile GGBusRouteStore defaultStore = null;

    /**
     * Downloads the encrypted route file into the temp file that getFileForBusRouteData returned
     * when the store was built.
     */
    UrlAsset busRouteDataAsset;
    /**
     * Replaced as a whole list on each successful load, never edited in place, so a caller holding
     * the old list keeps a consistent graph.
     */
    private List<GGBusRoute> busRoutes;
    private List<GGBusRouteDirection> busRouteDirections;
    /**
     * Created lazily by getBusCategory and never reset.
     */
    GGBusCategory busCategory;
    /**
     * Rebuilt on each load from the stops read out of BUS_STOP; getBusStops returns null until
     * then.
     */
    GGBusDistricts busDistricts;

    /**
     * Runs the pipeline decrypt, gunzip, parse, store, reload whenever the downloaded file becomes
     * available.
     */
    UrlAsset.UrlAssetDataObserver busRouteDataAssetDataObserver = new UrlAsset.UrlAssetDataObserver() {
        @Override
        public void urlAssetDataAvailabilityDidChange(UrlAsset asset) {
            if (asset.isDataAvailable()) {
                boolean success = true;
                JsonReader jr = null;
                // The temp files go in the same directory as the download, so they are removed
                // together with it.
                File dir = asset.getLocalFile().getParentFile();
                File decrypted = null, inflated = null;

                try {
                    decrypted = File.createTempFile("dec", null, dir);
                    // deleteOnExit is only a fallback; the finally block deletes both temp files
                    // in every case.
                    decrypted.deleteOnExit();

                    // decrypt to file
                    CryptoUtil.decryptBusRoute(asset.getLocalFile(), decrypted);

                    // gunzip to file
                    inflated = File.createTempFile("inf", null, dir);
                    inflated.deleteOnExit();
                    IOUtil.gunzip(decrypted, inflated, null);
                    // The decrypted copy is no longer needed once it is inflated, so it is removed
                    // before the long parse and database write.
                    decrypted.delete();

                    // open as json stream
                    Reader r = new BufferedReader(new InputStreamReader(new FileInputStream(inflated), "UTF-8"));
                    jr = new JsonReader(r);
                    // Lenient mode lets the parser accept JSON that strict mode would reject.
                    jr.setLenient(true);

                    // save
                    saveBusRouteData(jr);
                    jr.close();

                    // delete cache file
                    asset.clearCacheAndLocalFile();
                } catch (Exception e) {
                    // Any exception from decryption, inflation, parsing or saving skips the
                    // reload. If saveBusRouteData returns early because the database would not
                    // open, no exception reaches this point and the reload still runs.
                    success = false;
                    Log.e("DSCC", "Error processing bus route data", e);
                    e.printStackTrace();
                } finally {
                    if (jr != null) {
                        try {
                            jr.close();
                        } catch(IOException e) {
                            e.printStackTrace();
                        }
                    }

                    if (decrypted != null && decrypted.isFile()) {
                        decrypted.delete();
                    }

                    if (inflated != null && inflated.isFile()) {
                        inflated.delete();
                    }
                }

                // Rebuilds the in-memory graph from the database, so readers see the rows just
                // committed and not the raw JSON objects.
                if (success) {
                    loadBusRoutes();
                }
            }
        }

        @Override
        public void urlAssetError(UrlAsset asset) {
            Log.e("DSCC", "Failed to download bus route data: ", asset.getError());
        }
    };

    UrlAsset busRouteMetaAsset;
    /**
     * Compares the published hash with the stored one and starts the full data download only when
     * they differ.
     */
    UrlAsset.UrlAssetDataObserver busRouteMetaAssetDataObserver = new UrlAsset.UrlAssetDataObserver() {
        @Override
        public void urlAssetDataAvailabilityDidChange(UrlAsset asset) {
            if (asset.isDataAvailable()) {
                JSONObject jo = asset.getJSONObject();
                if (jo != null) {
                    // Accepts the metadata either wrapped under "d" or as a bare object.
                    if (jo.has("d")) {
                        jo = JSONUtil.getJSONObject(jo, "d");
                    }
                    if (jo != null) {
                        String hash = JSONUtil.getJSONString(jo, "hash", null);
                        String strDate = JSONUtil.getJSONString(jo, "lastUpdate", null);
                        Date date = DateUtil.parseIso8601(strDate, Config.getTimezone());
                        // The last update date is stored on every metadata fetch, even when the
                        // hash is unchanged and nothing is downloaded.
                        setLastUpdate(date);
                        // TextUtils.equals treats two nulls as equal. For example, a stored hash
                        // "abc" and a published "abd" start a download, but a metadata object with
                        // no hash and no stored hash does not.
                        if (!TextUtils.equals(hash, getHash())) {
                            updateBusRouteData();
                        }
                    }
                }
            }
        }

        @Override
        public void urlAssetError(UrlAsset asset) {
            // nothing
        }
    };

    /**
     * Converts parsed model objects into ContentValues rows for saveBusRouteData.
     */
    private Helper helper = new Helper();
    public KvoSource kvo = new KvoSource(this);
    /**
     * Identity map behind the published graph; getBusStop reads it. loadBusRoutes swaps in a new
     * map rather than changing this one.
     */
    private UniqueObjectStore uniqueObjectStore = new UniqueObjectStore();

    /**
     * Set while a load runs so that a second call returns at once instead of reading the tables
     * again. It is cleared on the main thread together with the publish, or at once if the load
     * fails.
     */
    private boolean loadingBusRoutes;

    /**
     * Every fill method puts every column of its table, so callers can reuse one ContentValues per
     * table across inserts without clearing it.
     */
    private static class Helper {
        public void fill(ContentValues vals, GGBusRoute busRoute) {
            vals.put("RID", busRoute.rid);
            vals.put("RNO", busRoute.rno);
            vals.put("SEQ", busRoute.seq);
            // A null name writes null into all four language columns.
            vals.put("NAME_TC", busRoute.name == null ? null : busRoute.name.getValueTc());
            vals.put("NAME_SC", busRoute.name == null ? null : busRoute.name.getValueSc());
            vals.put("NAME_EN", busRoute.name == null ? null : busRoute.name.getValueEn());
            vals.put("NAME_PT", busRoute.name == null ? null : busRoute.name.getValuePt());
        }

        public void fill(ContentValues vals, GGBusStop busStop) {
            // SEARCH holds the alias and all four names, space separated, with accents stripped
            // from English and Portuguese. For alias "M1" and English name "Estação", it gets "M1
            // Estacao " plus any other names present.
            StringBuilder search = new StringBuilder();
            search.append(busStop.alias).append(' ');
            if (busStop.name != null) {
                if (busStop.name.getValueTc() != null) {
                    search.append(busStop.name.getValueTc()).append(' ');
                }
                if (busStop.name.getValueSc() != null) {
                    search.append(busStop.name.getValueSc()).append(' ');
                }
                if (busStop.name.getValueEn() != null) {
                    search.append(StringUtil.stripAccents(busStop.name.getValueEn())).append(' ');
                }
                if (busStop.name.getValuePt() != null) {
                    search.append(StringUtil.stripAccents(busStop.name.getValuePt())).append(' ');
                }
            }

            vals.put("MAP_X", busStop.x);
            vals.put("MAP_Y", busStop.y);
            vals.put("SID", busStop.sid);
            vals.put("ALIAS", busStop.alias);
            vals.put("NAME_TC", busStop.name == null ? null : busStop.name.getValueTc());
            vals.put("NAME_SC", busStop.name == null ? null : busStop.name.getValueSc());
            vals.put("NAME_EN", busStop.name == null ? null : busStop.name.getValueEn());
            vals.put("NAME_PT", busStop.name == null ? null : busStop.name.getValuePt());
            vals.put("SEARCH", search.toString());
            vals.put("DIST_ID", busStop.distId);
            vals.put("DIST_NAME_TC", busStop.distName == null ? null : busStop.distName.getValueTc());
            vals.put("DIST_NAME_SC", busStop.distName == null ? null : busStop.distName.getValueSc());
            vals.put("DIST_NAME_EN", busStop.distName == null ? null : busStop.distName.getValueEn());
            vals.put("DIST_NAME_PT", busStop.distName == null ? null : busStop.distName.getValuePt());
            vals.put("SUB_DIST_ID", busStop.subDistId);
            vals.put("SUB_DIST_NAME_TC", busStop.subDistName == null ? null : busStop.subDistName.getValueTc());
            vals.put("SUB_DIST_NAME_SC", busStop.subDistName == null ? null : busStop.subDistName.getValueSc());
            vals.put("SUB_DIST_NAME_EN", busStop.subDistName == null ? null : busStop.subDistName.getValueEn());
            vals.put("SUB_DIST_NAME_PT", busStop.subDistName == null ? null : busStop.subDistName.getValuePt());
            // The photo URL is stored as text; loadBusRoutes turns it back into a URL with
            // TypeUtil.toUrl.
            vals.put("PHOTO", busStop.photo == null ? null : busStop.photo.toString());
        }

        /**
         * The route id comes from the parent route, because directions are parsed nested inside
         * their route.
         */
        public void fill(ContentValues vals, int rid, GGBusRouteDirection dir) {
            vals.put("RID", rid);
            vals.put("DIRECTION", dir.direction);
            vals.put("NAME_TC", dir.name == null ? null : dir.name.getValueTc());
            vals.put("NAME_SC", dir.name == null ? null : dir.name.getValueSc());
            vals.put("NAME_EN", dir.name == null ? null : dir.name.getValueEn());
            vals.put("NAME_PT", dir.name == null ? null : dir.name.getValuePt());
            vals.put("REMARKS_TC", dir.remarks == null ? null : dir.remarks.getValueTc());
            vals.put("REMARKS_SC", dir.remarks == null ? null : dir.remarks.getValueSc());
            vals.put("REMARKS_EN", dir.remarks == null ? null : dir.remarks.getValueEn());
            vals.put("REMARKS_PT", dir.remarks == null ? null : dir.remarks.getValuePt());
            // A missing date is stored as 0, so after a reload it comes back as new Date(0), the
            // epoch, and not as null.
            vals.put("EFF_DATE_FR", dir.effectiveDateFrom == null ? 0 : dir.effectiveDateFrom.getTime());
            vals.put("EFF_DATE_TO", dir.effectiveDateTo == null ? 0 : dir.effectiveDateTo.getTime());
            vals.put("SERVICE_TIME", dir.serviceTime);
            vals.put("FREQUENCE", dir.frequency);
            vals.put("JOURNEY", dir.journey);
        }

        /**
         * Route id and direction name come from the enclosing route and direction. Together with
         * SEQ they form the unique key of BUS_ROUTE_STOP.
         */
        public void fill(ContentValues vals, int rid, String dir, GGBusRouteStop stop) {
            vals.put("RID", rid);
            vals.put("DIRECTION", dir);
            vals.put("SID", stop.sid);
            vals.put("SEQ", stop.seq);
            vals.put("FARE", stop.fare);
        }
    }

    /**
     * Builds both assets and registers their observers. Only the data asset gets a local file; the
     * metadata is read through getJSONObject.
     */
    private GGBusRouteStore() {
        URL url = Config.getConfigUrl("busRoutesDataUrl");
        File file = getFileForBusRouteData();
        busRouteDataAsset = new UrlAsset(null, url, file, null);
        busRouteDataAsset.addDataObserver(busRouteDataAssetDataObserver, true, false);

        url = Config.getConfigUrl("busRoutesMetaUrl");
        busRouteMetaAsset = new UrlAsset(null, url, null, null);
        busRouteMetaAsset.addDataObserver(busRouteMetaAssetDataObserver, true, false);
    }

    /**
     * Lazy singleton; the inner check stops two threads that both saw null from creating two
     * stores.
     */
    public static GGBusRouteStore defaultStore() {
        if (defaultStore == null) {
            synchronized(GGBusRouteStore.class) {
                if (defaultStore == null) {
                    defaultStore = new GGBusRouteStore();
                }
            }
        }

        return defaultStore;
    }


    /**
     * Skips the refresh while a metadata download is already running, so no overlapping requests
     * are started.
     */
    public void checkForUpdates() {
        if (!busRouteMetaAsset.isDownloading()) {
            busRouteMetaAsset.refresh(ThreadUtil.downloadExecutor.getExecutor());
        }
    }

    /**
     * Double-checked lazy creation under the store's own lock.
     */
    public GGBusCategory getBusCategory() {
        if (busCategory == null) {
            synchronized(this) {
                if (busCategory == null) {
                    busCategory = new GGBusCategory();
                }
            }
        }

        return busCategory;
    }

    public GGBusDistricts getBusDistricts() {
        return busDistricts;
    }

    public UrlAsset getBusRouteDataAsset() {
        return busRouteDataAsset;
    }

    public List<GGBusRouteDirection> getBusRouteDirections() {
        return busRouteDirections;
    }

    public List<GGBusRoute> getBusRoutes() {
        return busRoutes;
    }

    /**
     * Looks up the identity map of the last published load. SparseArray.get returns null for an
     * unknown id, or for any id before the first load.
     */
    public GGBusStop getBusStop(int sid) {
        return uniqueObjectStore.busStops.get(sid);
    }

    /**
     * Returns null, not an empty list, when geometry or districts are missing or there are no
     * sub-districts. Otherwise it tests every stop of every sub-district with
     * GeometryEngine.contains in the given spatial reference and keeps the ones inside.
     */
    public List<GGBusStop> getBusStops(Polygon geometry, SpatialReference sr) {
        ArrayList<GGBusStop> ret = null;

        if (geometry != null && busDistricts != null) {
            List<GGBusSubDistrict> subDistricts = busDistricts.getSubDistricts();
            if (subDistricts != null && subDistricts.size() != 0) {
                ret = new ArrayList<GGBusStop>();

                for (GGBusSubDistrict subDistrict : subDistricts) {
                    List<GGBusStop> stops = subDistrict.getStops();
                    if (stops != null) {
                        for (GGBusStop stop : stops) {
                            Point point = stop.getPoint();
                            if (GeometryEngine.contains(geometry, point, sr)) {
                                ret.add(stop);
                            }
                        }
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Creates only the tables and indexes that are missing; nothing is done if the table list
     * cannot be read. Each UNIQUE ... ON CONFLICT REPLACE turns a second insert with the same key
     * into a replacement of the row.
     */
    @Override
    protected void didOpenDatabase() {
        Set<String> tables = getTableNames();

        if (tables != null) {
            // database structural changes go here
            String sql;
            // Created here and never read or written directly in this class.
            if (!tables.contains("KEY_VALUE")) {
                sql = "CREATE TABLE IF NOT EXISTS KEY_VALUE (" +
                        "ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "KEY_PATH TEXT, " +
                        "VALUE TEXT, " +
                        "UNIQUE(KEY_PATH) ON CONFLICT REPLACE)";
                db.execSQL(sql);
            }

            // Unique on SID, so a stop listed twice in the data keeps its last row.
            if (!tables.contains("BUS_STOP")) {
                sql = "CREATE TABLE IF NOT EXISTS BUS_STOP (" +
                        "ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "MAP_X REAL, " +
                        "MAP_Y REAL, " +
                        "SID INTEGER, " +
                        "ALIAS TEXT, " +
                        "NAME_TC TEXT, " +
                        "NAME_SC TEXT, " +
                        "NAME_EN TEXT, " +
                        "NAME_PT TEXT, " +
                        "SEARCH TEXT, " +
                        "DIST_ID INTEGER, " +
                        "DIST_NAME_TC TEXT, " +
                        "DIST_NAME_SC TEXT, " +
                        "DIST_NAME_EN TEXT, " +
                        "DIST_NAME_PT TEXT, " +
                        "SUB_DIST_ID INTEGER, " +
                        "SUB_DIST_NAME_TC TEXT, " +
                        "SUB_DIST_NAME_SC TEXT, " +
                        "SUB_DIST_NAME_EN TEXT, " +
                        "SUB_DIST_NAME_PT TEXT, " +
                        "PHOTO TEXT, " +
                        "UNIQUE (SID) ON CONFLICT REPLACE)";
                db.execSQL(sql);
            }

            // Unique on RID, so a repeated route id keeps the last route read.
            if (!tables.contains("BUS_ROUTE")) {
                sql = "CREATE TABLE IF NOT EXISTS BUS_ROUTE (" +
                        "ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "RID INTEGER, " +
                        "RNO TEXT, " +
                        "SEQ INTEGER, " +
                        "NAME_TC TEXT, " +
                        "NAME_SC TEXT, " +
                        "NAME_EN TEXT, " +
                        "NAME_PT TEXT, " +
                        "UNIQUE (RID) ON CONFLICT REPLACE)";
                db.execSQL(sql);
            }

            if (!tables.contains("BUS_ROUTE_DIRECTION")) {
                // One row per route and direction name; a repeated pair replaces the earlier row.
                sql = "CREATE TABLE IF NOT EXISTS BUS_ROUTE_DIRECTION (" +
                        "ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "RID INTEGER, " +
                        "DIRECTION TEXT, " +
                        "NAME_TC TEXT, " +
                        "NAME_SC TEXT, " +
                        "NAME_EN TEXT, " +
                        "NAME_PT TEXT, " +
                        "REMARKS_TC TEXT, " +
                        "REMARKS_SC TEXT, " +
                        "REMARKS_EN TEXT, " +
                        "REMARKS_PT TEXT, " +
                        "EFF_DATE_FR REAL, " +
                        "EFF_DATE_TO REAL, " +
                        "SERVICE_TIME TEXT, " +
                        "FREQUENCE TEXT, " +
                        "JOURNEY REAL, " +
                        " UNIQUE (RID, DIRECTION) ON CONFLICT REPLACE)";
                db.execSQL(sql);
            }

            // Unique on route, direction and SEQ, so two stops with the same sequence number in
            // one direction keep only the last one.
            if (!tables.contains("BUS_ROUTE_STOP")) {
                sql = "CREATE TABLE IF NOT EXISTS BUS_ROUTE_STOP (" +
                        "ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "RID INTEGER, " +
                        "DIRECTION TEXT, " +
                        "SID INTEGER, " +
                        "SEQ INTEGER, " +
                        "FARE REAL, " +
                        "UNIQUE (RID, DIRECTION, SEQ) ON CONFLICT REPLACE)";
                db.execSQL(sql);
            }

            // The alias index is checked apart from the tables, so it is also added to a database
            // whose BUS_STOP table already exists.
            Set<String> indexes = getIndexNames();
            if (indexes != null) {
                if (!indexes.contains("IDX_BUS_STOP_ALIAS")) {
                    sql = "CREATE INDEX IF NOT EXISTS IDX_BUS_STOP_ALIAS ON BUS_STOP (ALIAS)";
                    db.execSQL(sql);
                }
            }
        }
    }

    @Override
    public File getDatabaseFile() {
        File dir = GeoGuide.getDir("App", false, true);
        File file = new File(dir, "BusRoutes.db");
        return file;
    }

    @Override
    protected String getEncryptionKey() {
        return "DSCC-BusRoute";
    }

    /**
     * Makes the directory, then a new uniquely named temp file on every call. Returns null if the
     * file cannot be created.
     */
    public File getFileForBusRouteData() {
        File dir = new File(GeoGuide.getDir("Temp", false, true), "BusRoute");
        dir.mkdirs();

        File file = null;
        try {
            file = File.createTempFile("enc", null, dir);
            file.deleteOnExit();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return file;
    }

    /**
     * Written only by saveBusRouteData, and only when the data file carries both a hash and a
     * lastUpdate.
     */
    public String getHash() {
        return getString("BusRouteDataHash");
    }

    /**
     * Holds the lastUpdate date read from the last saved data file, not the clock time of the
     * download. It stays null until a file has been saved.
     */
    public Date getLastDownload() {
        String  str = getString("BusRouteLastDownload");
        return DateUtil.parseIso8601(str, Config.getTimezone());
    }

    /**
     * Written by the metadata observer on every successful metadata fetch.
     */
    public Date getLastUpdate() {
        String str = getString("BusRouteLastUpdate");
        return DateUtil.parseIso8601(str, Config.getTimezone());
    }

    /**
     * Linear scan of the published list; returns the first match, or null when nothing is loaded
     * or no route has that id.
     */
    public GGBusRoute getRoute(int rid) {
        GGBusRoute ret = null;

        if (busRoutes != null) {
            for (GGBusRoute route : busRoutes) {
                if (route.rid == rid) {
                    ret = route;
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * Route numbers match case-insensitively, so "n1" finds "N1". An empty or null number returns
     * null without scanning.
     */
    public GGBusRoute getRoute(String rno) {
        GGBusRoute ret = null;

        if (busRoutes != null && !TextUtils.isEmpty(rno)) {
            for (GGBusRoute route : busRoutes) {
                if (rno.equalsIgnoreCase(route.rno)) {
                    ret = route;
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * Returns null when either the route or its direction is not found.
     */
    public GGBusRouteDirection getRouteDirection(int rid, String dir) {
        GGBusRouteDirection ret;
        GGBusRoute route = getRoute(rid);
        ret = route == null ? null : route.getDirection(dir);
        return ret;
    }

    /**
     * Always returns a list, empty when nothing is loaded. Every direction of every route is asked
     * whether it serves the stop.
     */
    public List<GGBusRouteDirection> getRoutesByBusStop(int sid) {
        List<GGBusRouteDirection> ret = new ArrayList<>();

        if (busRoutes != null) {
            for (GGBusRoute r : busRoutes) {
                List<GGBusRouteDirection> dirs = r.getDirections();
                if (dirs != null) {
                    for (GGBusRouteDirection dir : dirs) {
                        if (dir.hasBusStop(sid)) {
                            ret.add(dir);
                        }
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Reads all four tables into new local objects and publishes them only if every step succeeds.
     * A failure leaves the previously published graph untouched.
     */
    private synchronized void loadBusRoutes() {
        if (loadingBusRoutes) return;
        loadingBusRoutes = true;
        boolean success = true;
        // Fresh containers per load, so objects already handed to readers are never changed by a
        // reload.
        GGBusDistricts districts = new GGBusDistricts();
        final List<GGBusRoute> busRoutes = new ArrayList<>();
        final List<GGBusRouteDirection> dirs = new ArrayList<>();
        final UniqueObjectStore uniqueObjectStore = new UniqueObjectStore();

        Cursor cursor = null;
        try {
            // Opening the database runs didOpenDatabase, so the queried tables exist even on a
            // fresh install.
            open();
            int col, busRouteRows = 0, busRouteDirRows = 0, busStopRows = 0, busRouteStopRows = 0;

            // Tables are read parent first: routes, then the directions attached to them, then
            // stops, then route stops that link a direction to a stop. Route stops rely on the
            // other objects already being in this load's identity store.
            cursor = db.query(
                    "BUS_ROUTE",
                    new String[]{
                        "RID", "RNO", "SEQ", "NAME_TC", "NAME_SC", "NAME_EN", "NAME_PT"
                    },
                    null, null, null, null,
                    "SEQ");

            while(cursor.moveToNext()) {
                col = 0;

                int rid = cursor.getInt(col++);
                GGBusRoute route = uniqueObjectStore.getBusRoute(rid);
                route.rno = cursor.getString(col++);
                route.seq = cursor.getInt(col++);
                route.name = GGString.create(cursor, col, 4, 5, 6);
                // Skips the four name columns so that col stays aligned with the projection.
                col += 4;

                // The route is new to this load's identity store; its directions are cleared here
                // before the direction rows add them.
                route.setDirections(null);
                busRoutes.add(route);
                busRouteRows++;
            }
            cursor.close();
            Log.i("DSCC", "Loaded " + busRouteRows + " bus route rows");

            cursor = db.query(
                    "BUS_ROUTE_DIRECTION",
                    new String[]{
                        "RID", "DIRECTION",
                        "NAME_TC", "NAME_SC", "NAME_EN", "NAME_PT",
                        "REMARKS_TC", "REMARKS_SC", "REMARKS_EN", "REMARKS_PT",
                        "EFF_DATE_FR", "EFF_DATE_TO",
                        "SERVICE_TIME", "FREQUENCE", "JOURNEY"
                    },
                    null, null, null, null,
                    "RID, DIRECTION");

            while (cursor.moveToNext()) {
                col = 0;

                int rid = cursor.getInt(col++);
                String dir = cursor.getString(col++);
                // An empty DIRECTION makes the lookup return null; the assignment below then
                // throws and the catch marks the whole load as failed.
                GGBusRouteDirection busRouteDirection = uniqueObjectStore.getBusRouteDirection(rid, dir);

                busRouteDirection.name = GGString.create(cursor, col, 3, 4, 5);
                col += 4;
                busRouteDirection.remarks = GGString.create(cursor, col, 7, 8, 9);
                col += 4;
                // An EFF_DATE value of 0, stored for a missing date, becomes the epoch here.
                busRouteDirection.effectiveDateFrom = new Date(cursor.getLong(col++));
                busRouteDirection.effectiveDateTo = new Date(cursor.getLong(col++));
                busRouteDirection.serviceTime = cursor.getString(col++);
                busRouteDirection.frequency = cursor.getString(col++);
                busRouteDirection.journey = cursor.getDouble(col++);

                // The direction is new to this load; the route-stop rows below add its stops.
                busRouteDirection.setStops(null);
                busRouteDirRows++;

                // getBusRoute creates a route when RID had no BUS_ROUTE row. Such a route is not
                // in busRoutes, so its directions are left out of dirs below.
                GGBusRoute route = uniqueObjectStore.getBusRoute(rid);
                if (route != null) {
                    route.addDirection(busRouteDirection);
                    busRouteDirection.setRoute(route);
                }
            }
            cursor.close();
            Log.i("DSCC", "Loaded " + busRouteDirRows + " bus route direction rows");

            // load all route directions
            for (GGBusRoute route : busRoutes) {
                List<GGBusRouteDirection> routeDirs = route.getDirections();
                if (routeDirs != null && routeDirs.size() > 0) {
                    dirs.addAll(routeDirs);
                }
            }

            cursor = db.query(
                    "BUS_STOP",
                    new String[]{
                        "SID", "MAP_X", "MAP_Y", "ALIAS",
                        "NAME_TC", "NAME_SC", "NAME_EN", "NAME_PT",
                        "DIST_ID", "DIST_NAME_TC", "DIST_NAME_SC", "DIST_NAME_EN", "DIST_NAME_PT",
                        "SUB_DIST_ID", "SUB_DIST_NAME_TC", "SUB_DIST_NAME_SC", "SUB_DIST_NAME_EN", "SUB_DIST_NAME_PT",
                        "PHOTO"
                    },
                    null, null, null, null, null);
            // Filled but not published; the stops reach readers through the identity map and the
            // districts.
            List<GGBusStop> stops = new ArrayList<>();
            while (cursor.moveToNext()) {
                col = 0;

                int sid = cursor.getInt(col++);
                GGBusStop stop = uniqueObjectStore.getBusStop(sid);

                stop.x = cursor.getDouble(col++);
                stop.y = cursor.getDouble(col++);
                stop.alias = cursor.getString(col++);
                stop.name = GGString.create(cursor, col, 5, 6, 7);
                col += 4;
                stop.distId = cursor.getInt(col++);
                stop.distName = GGString.create(cursor, col, 10, 11, 12);
                col += 4;
                stop.subDistId = cursor.getInt(col++);
                stop.subDistName = GGString.create(cursor, col, 15, 16, 17);
                col += 4;
                stop.photo = TypeUtil.toUrl(cursor.getString(col++));
                stops.add(stop);
                busStopRows++;

                districts.getSubDistrict(stop);
            }
            cursor.close();
            Log.i("DSCC", "Loaded " + busStopRows + " bus stop rows");

            // Read last because each row links to a direction and a stop that must already be in
            // this load's identity map. The ordering hands addStop each direction's stops in SEQ
            // order.
            cursor = db.query(
                    "BUS_ROUTE_STOP",
                    new String[]{
                        "RID", "DIRECTION", "SID", "SEQ", "FARE"
                    },
                    null, null, null, null,
                    "RID, DIRECTION, SEQ");
            while (cursor.moveToNext()) {
                col = 0;

                int rid = cursor.getInt(col++);
                String dir = cursor.getString(col++);
                int sid = cursor.getInt(col++);
                int seq = cursor.getInt(col++);
                GGBusRouteStop brs = uniqueObjectStore.getBusRouteStop(rid, dir, sid, seq);

                brs.fare = cursor.getDouble(col++);
                busRouteStopRows++;

                // A RID and direction pair with no BUS_ROUTE_DIRECTION row creates a new direction
                // here that is not listed in dirs.
                GGBusRouteDirection routeDirection = uniqueObjectStore.getBusRouteDirection(rid, dir);
                routeDirection.addStop(brs);
                // Links to the shared stop object; a SID with no BUS_STOP row gets a new stop that
                // has only its id set.
                brs.busStop = uniqueObjectStore.getBusStop(sid);
            }
            cursor.close();

            // update pin labels for bus route stops
            for (GGBusRouteDirection dir : dirs) {
                dir.updatePinLabels();
            }

            Log.i("DSCC", "Loaded " + busRouteStopRows + " bus route stop rows");
        } catch (Exception e) {
            success = false;
            Log.e("DSCC", "Failed to load bus routes from local database");
            if (cursor != null) {
                cursor.close();
            }
        }

        // Publishes on the main thread while holding the store's lock, so the flag reset and all
        // four assignments happen together with respect to another load. Observers of busRoutes
        // are notified before busRouteDirections and busDistricts are replaced.
        if (success) {
            ThreadUtil.runOrPostOnMainThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (GGBusRouteStore.this) {
                        loadingBusRoutes = false;
                        GGBusRouteStore.this.uniqueObjectStore = uniqueObjectStore;
                        setBusRoutes(busRoutes);
                        setBusRouteDirections(dirs);
                        setBusDistricts(districts);
                    }
                }
            });
        } else {
            // On failure nothing was posted, so the flag is cleared here to let a later call try
            // again.
            loadingBusRoutes = false;
        }
    }

    interface ObjectProcessor<T> {
        void process(int index, T obj);
    }

    /**
     * Identity map used by a load. Each get-or-create method returns the same object for the same
     * key, so rows from different tables link to shared instances. Each load fills a new one,
     * published with the lists, so a reload never changes the objects that readers hold.
     */
    private class UniqueObjectStore {
        /**
         * Keyed by rid + "/" + direction; for example route 12, direction "A" becomes "12/A".
         */
        Map<String, GGBusRouteDirection> busRouteDirections = new HashMap<>();
        SparseArray<GGBusRoute> busRoutes = new SparseArray<>();
        Map<String, GGBusRouteStop> busRouteStops = new HashMap<>();
        SparseArray<GGBusStop> busStops = new SparseArray<>();

        /**
         * Creates and registers a route with only its id set when the id is new.
         */
        GGBusRoute getBusRoute(int rid) {
            GGBusRoute ret = null;

            ret = busRoutes.get(rid);
            if (ret == null) {
                ret = new GGBusRoute();
                ret.rid = rid;
                busRoutes.put(rid, ret);
            }

            return ret;
        }

        /**
         * Returns null for an empty or null direction name and creates nothing; otherwise it gets
         * or creates the direction for that key.
         */
        GGBusRouteDirection getBusRouteDirection(int rid, String dir) {
            GGBusRouteDirection ret;

            if (TextUtils.isEmpty(dir)) {
                ret = null;
            }
            else {
                String key = rid + "/" + dir;
                ret = busRouteDirections.get(key);
                if (ret == null) {
                    ret = new GGBusRouteDirection();
                    ret.rid = rid;
                    ret.direction = dir;
                    busRouteDirections.put(key, ret);
                }
            }

            return ret;
        }

        public GGBusRouteStop getBusRouteStop(int rid, String dir, int sid, int seq) {
            GGBusRouteStop ret;

            if (TextUtils.isEmpty(dir)) {
                ret = null;
            }
            else {
                // The key includes both stop id and sequence; for example "12/A/305/4", so the
                // same stop visited twice in one direction gives two objects.
                String key = rid + "/" + dir + "/" + sid + "/" + seq;
                ret = busRouteStops.get(key);
                if (ret == null) {
                    ret = new GGBusRouteStop();
                    ret.rid = rid;
                    ret.direction = dir;
                    ret.sid = sid;
                    ret.seq = seq;
                    busRouteStops.put(key, ret);
                }
            }

            return ret;
        }

        /**
         * Never returns null; an unknown id creates a stop with only its id set.
         */
        public GGBusStop getBusStop(int sid) {
            GGBusStop ret = busStops.get(sid);

            if (ret == null) {
                ret = new GGBusStop();
                ret.sid = sid;
                busStops.put(sid, ret);
            }

            return ret;
        }
    }

    /**
     * Streams the file into the database inside one transaction. If opening fails it logs and
     * returns without throwing. An IOException while parsing ends the transaction without marking
     * it successful, which rolls back every delete and insert.
     */
    private synchronized void saveBusRouteData(JsonReader jr) throws IOException {
        if (jr == null) return;

        boolean success = true;

        try {
            open();
            db.beginTransaction();
        } catch (Exception e) {
            Log.e("DSCC", "Failed to open bus route database");
            return;
        }

        try {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(GGBusStop.class, new GGBusStop.JsonAdapter());
        gsonBuilder.registerTypeAdapter(GGBusRoute.class, new GGBusRoute.JsonAdapter());
        Gson gson = gsonBuilder.create();

        Date lastUpdate = null;
        String hash = null;

        // Keys inside the object may come in any order; each one is handled as it is met.
        if (JSONUtil.beginObjectAndSkipTo(jr, "d")) {
            jr.beginObject();

            while(jr.hasNext()) {
                String key = jr.nextName();

                if (key.equals("stops")) {
                    // Stops are deleted only when the file has a "stops" key, so a file without it
                    // keeps the old stop rows.
                    long del = db.delete("BUS_STOP", null, null);
                    Log.i("DSCC", "Deleted " + del + " bus stop rows");
                    ContentValues vals = new ContentValues();
                    long insBusStops = 0;

                    jr.beginArray();
                    while(jr.hasNext()) {
                        // Gson reads one array element at a time from the stream, so the whole
                        // file is never held in memory.
                        GGBusStop busStop = gson.fromJson(jr, GGBusStop.class);
                        helper.fill(vals, busStop);
                        // insert returns -1 on failure; such rows are not counted and do not stop
                        // the import.
                        insBusStops += db.insert("BUS_STOP", null, vals) < 0 ? 0 : 1;
                    }
                    jr.endArray();

                    Log.i("DSCC", "Inserted " + insBusStops + " bus stop rows");
                }
                else if (key.equals("routes")) {
                    long busRouteStops = 0;
                    long busRouteDirs = 0;
                    long busRouteRows = 0;
                    int index = 0;

                    // All three route tables are cleared together because their rows are saved
                    // together from the nested route objects.
                    long del = db.delete("BUS_ROUTE_STOP", null, null);
                    Log.i("DSCC", "Deleted " + del + " bus route stop rows");
                    del = db.delete("BUS_ROUTE_DIRECTION", null, null);
                    Log.i("DSCC", "Deleted " + del + " bus route direction rows");
                    del = db.delete("BUS_ROUTE", null, null);
                    Log.i("DSCC", "Deleted " + del + " bus route rows");

                    ContentValues brVals = new ContentValues();
                    ContentValues brdVals = new ContentValues();
                    ContentValues brsVals = new ContentValues();

                    jr.beginArray();
                    while (jr.hasNext()) {
                        GGBusRoute busRoute = gson.fromJson(jr, GGBusRoute.class);

                        // SEQ records the route's position in the array; loadBusRoutes sorts by it
                        // to keep that order.
                        busRoute.seq = index++;
                        helper.fill(brVals, busRoute);
                        busRouteRows += db.insert("BUS_ROUTE", null, brVals) < 0 ? 0 : 1;

                        if (busRoute.directions != null) {
                            for (GGBusRouteDirection brd : busRoute.directions) {
                                // Each direction and its stops are inserted right after their
                                // route, inside the same transaction.
                                helper.fill(brdVals, busRoute.rid, brd);
                                busRouteDirs += db.insert("BUS_ROUTE_DIRECTION", null, brdVals) < 0 ? 0 : 1;

                                if (brd.stops != null) {
                                    for(GGBusRouteStop brs : brd.stops) {
                                        helper.fill(brsVals, busRoute.rid, brd.direction, brs);
                                        busRouteStops += db.insert("BUS_ROUTE_STOP", null, brsVals) < 0 ? 0 : 1;
                                    }
                                }
                            }
                        }
                    }
                    jr.endArray();

                    Log.i("DSCC", "Inserted " + busRouteStops + " bus route stop rows");
                    Log.i("DSCC", "Inserted " + busRouteDirs + " bus route direction rows");
                    Log.i("DSCC", "Inserted " + busRouteRows + " bus route rows");
                }
                else if (key.equals("lastUpdate")) {
                    String date = jr.nextString();
                    lastUpdate = DateUtil.parseIso8601(date, Config.getTimezone());
                    Log.i("DSCC", "Bus route data last udpate = " + lastUpdate);
                }
                else if (key.equals("hash")) {
                    hash = jr.nextString();
                    Log.i("DSCC", "Bus route data hash = " + hash);
                }
                else {
                    Log.i("DSCC", "Bus route data file unknown key encountered: " + key);
                    jr.skipValue();
                }
            }
        }
        // Consumes whatever is left of the outer object so the reader ends in a consistent state.
        JSONUtil.skipRestOfObjectAndEndObject(jr);

        // Both values are needed; if either is missing the old hash stays, so a later metadata
        // check finds a mismatch and downloads again.
        if (lastUpdate != null && hash != null) {
            setLastDownload(lastUpdate);
            setHash(hash);
        }

        if (db != null) {
            if (success) {
                Log.i("DSCC", "Bus route data update successful");
                // Only this call makes endTransaction commit; without it every change in this
                // transaction is rolled back.
                db.setTransactionSuccessful();
            }
            else {
                Log.i("DSCC", "Bus route data update failed (bad data file?)");
            }

        }
        } finally {
            // Always ends the transaction, including when parsing throws, so the database is never
            // left with an open transaction.
            db.endTransaction();
        }
    }

    /**
     * Each setter wraps the assignment in will and did notifications that carry the old and the
     * new value.
     */
    public void setBusDistricts(GGBusDistricts busDistricts) {
        GGBusDistricts oldValue = this.busDistricts;
        kvo.willChangeValueForKey("busDistricts", oldValue, busDistricts);
        this.busDistricts = busDistricts;
        kvo.didChangeValueForKey("busDistricts", oldValue, busDistricts);
    }

    public void setBusRouteDirections(List<GGBusRouteDirection> busRouteDirections) {
        List<GGBusRouteDirection> oldValue = this.busRouteDirections;
        kvo.willChangeValueForKey("busRouteDirections", oldValue, busRouteDirections);
        this.busRouteDirections = busRouteDirections;
        kvo.didChangeValueForKey("busRouteDirections", oldValue, busRouteDirections);
    }

    public void setBusRoutes(List<GGBusRoute> busRoutes) {
        List<GGBusRoute> oldValue = this.busRoutes;
        kvo.willChangeValueForKey("busRoutes", oldValue, busRoutes);
        this.busRoutes = busRoutes;
        kvo.didChangeValueForKey("busRoutes", oldValue, busRoutes);
    }

    /**
     * Unlike the other setters, the hash is stored without a KVO notification.
     */
    public void setHash(String hash) {
        setString("BusRouteDataHash", hash);
    }

    /**
     * The previous value is read back from storage so that observers receive it.
     */
    public void setLastDownload(Date newValue) {
        Date oldValue = getLastDownload();
        kvo.willChangeValueForKey("lastDownload", oldValue, newValue);
        String str = DateUtil.formatISO8601(newValue, Config.getTimezone());
        setString("BusRouteLastDownload", str);
        kvo.didChangeValueForKey("lastDownload", oldValue, newValue);
    }

    public void setLastUpdate(Date newValue) {
        Date oldValue = getLastUpdate();
        kvo.willChangeValueForKey("lastUpdate", oldValue, newValue);
        String str = DateUtil.formatISO8601(newValue, Config.getTimezone());
        setString("BusRouteLastUpdate", str);
        kvo.didChangeValueForKey("lastUpdate", oldValue, newValue);
    }

    /**
     * Starts the data download unless one is already running; the data observer then saves and
     * reloads.
     */
    public void updateBusRouteData() {
        if (!busRouteDataAsset.isDownloading()) {
            busRouteDataAsset.refresh(ThreadUtil.downloadExecutor.getExecutor());
        }
    }

    /**
     * With no saved data yet, checks the metadata, which downloads the data when the hashes
     * differ. When data was saved before but nothing is in memory, it loads from the local
     * database without any network request.
     */
    public void updateBusRouteDataIfNotAvailable() {
        Date lastDownload = getLastDownload();

        if (lastDownload == null) {
            checkForUpdates();
        } else if (busRoutes == null) {
            loadBusRoutes();
        }
    }
}
