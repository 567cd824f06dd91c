/*
 * Holds app-wide state for the whole process: onCreate stores the instance and application context
 * in static fields, and every static helper and store getter reads them, so none of them may run
 * before onCreate. The four stores are made on first request under one shared lock. Objects pass
 * between screens through a map keyed by random strings, and preference changes are rebroadcast as
 * a "PreferenceDidChange" notification. Instance fields hold map state (shown features, callout,
 * chosen bus route), and the setters for the callout and route post notifications that the map
 * screen can observe. Asset readers chain bytes to text to JSON, giving null at any failing step.
 */
package mo.gov.dscc;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.GGLocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import mo.gov.dscc.bookmark.GGBookmarkStore;
import mo.gov.dscc.model.GGCalloutInfo;
import mo.gov.dscc.model.GGNewsStore;
import mo.gov.dscc.model.GGPin;
import mo.gov.dscc.model.GGTileStore;
import mo.gov.dscc.model.bus.GGBusRouteDirection;
import mo.gov.dscc.model.bus.GGBusRouteResult;
import mo.gov.dscc.model.bus.GGBusRouteResultRoute;
import mo.gov.dscc.screens.MapActivity;
import mo.gov.dscc.sharing.GGSmtStore;
import mo.gov.dscc.util.IOUtil;
import mo.gov.dscc.util.JSONUtil;
import mo.gov.dscc.util.Log;
import mo.gov.dscc.util.Ref;
import mo.gov.dscc.util.Storage;
import mo.gov.dscc.util.ThreadUtil;
import mo.gov.dscc.util.UIUtil;

/**
 * The application: app-wide state, stores and helpers reached statically from every screen.
 */
public class GeoGuide extends Application implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static final Ref<MapActivity> mapActivityRef = new Ref<MapActivity>();

    /**
     * Null until onCreate runs, and the store getters dereference it without a check.
     */
    private static GeoGuide instance;
    private static Context context;

    private GGBookmarkStore bookmarkStore;
    private GGTileStore tileStore;
    private GGNewsStore newsStore;
    private GGSmtStore smtStore;

    /**
     * Guarded by synchronizing on the map itself. An entry stays until it is popped, so a key that
     * is never popped keeps its object for the life of the process.
     */
    private static final Map<String, Object> sharedData = new HashMap<String, Object>();

    /**
     * These instance fields are read and written without locks, so they are meant for the main
     * thread.
     */
    private List<? extends GGPin> showingFeatures;
    private GGCalloutInfo calloutInfo;
    private GGBusRouteDirection selectedBusRouteDirection;
    private GGBusRouteResult selectedBusRouteResult;
    private Envelope mapBoundary;

    @Override
    public void onCreate() {
        super.onCreate();
        // Both statics are set before ThreadUtil.init and getSettings, because getSettings reads
        // the static context.
        instance = this;
        context = getApplicationContext();
        ThreadUtil.init();
        // The application lives as long as the process, so this listener stays registered and is
        // never removed.
        getSettings().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Observers receive an intent whose action is "PreferenceDidChange", with the changed key
        // in the extra "key".
        Bundle userInfo = new Bundle();
        userInfo.putString("key", key);
        Notification.postNotification("PreferenceDidChange", userInfo);
    }

    public static GeoGuide getInstance() {
        return instance;
    }

    public static Context getContext() {
        return context;
    }

    public static SharedPreferences getSettings() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Static synchronized methods lock on the class, so all four getters share one lock. Two
     * threads asking at once still get the same store, and only one is ever built per getter.
     */
    public static synchronized GGBookmarkStore getBookmarkStore() {
        if (instance.bookmarkStore == null) instance.bookmarkStore = new GGBookmarkStore(context);
        return instance.bookmarkStore;
    }

    public static synchronized GGTileStore getTileStore() {
        if (instance.tileStore == null) instance.tileStore = new GGTileStore(context);
        return instance.tileStore;
    }

    public static synchronized GGNewsStore getNewsStore() {
        if (instance.newsStore == null) instance.newsStore = new GGNewsStore(context);
        return instance.newsStore;
    }

    public static synchronized GGSmtStore getSmtStore() {
        // Unlike the other stores, this one is built without the context.
        if (instance.smtStore == null) instance.smtStore = new GGSmtStore();
        return instance.smtStore;
    }

    /**
     * Keeps an object for another screen; the returned key travels as an intent extra.
     */
    public static String putSharedData(Object data) {
        // A random UUID makes a clash between two callers practically impossible.
        String key = UUID.randomUUID().toString();
        synchronized (sharedData) {
            sharedData.put(key, data);
        }
        return key;
    }

    /**
     * The object can be read only once.
     */
    public static Object popSharedData(String key) {
        // Gives null for an unknown key or one already popped.
        synchronized (sharedData) {
            return sharedData.remove(key);
        }
    }

    public static boolean isMainThread() {
        return ThreadUtil.isMainThread();
    }

    public static void dismissKeyboard(IBinder windowToken) {
        UIUtil.hideKeyboard(windowToken);
    }

    public static int toPixels(float dip) {
        // The cast truncates, so 1.9 pixels becomes 1.
        return (int) UIUtil.convertDipToPixels(dip);
    }

    public static int getScreenDpi() {
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    public static String getAppVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static int getAppResourceId(String name, String type) {
        // Looks names up in Config.AppResourcePackage, not in the app's own package name. Gives 0
        // when no resource matches.
        return context.getResources().getIdentifier(name, type, Config.AppResourcePackage);
    }

    public static File getFile(String subDir, String name, boolean external, boolean createDirs) {
        File dir = getDir(subDir, external, createDirs);
        // Only the path is built; the file itself is not created.
        return dir == null ? null : new File(dir, name);
    }

    public static File getDir(String subDir, boolean external, boolean create) {
        return Storage.getDir(subDir, create, external ? Storage.RootFolder.External : Storage.RootFolder.Internal);
    }

    /**
     * A new, empty file in the cache folder for each call.
     */
    public static File getTempFile() {
        try {
            // A null suffix makes Java use ".tmp". The file stays in the cache folder until
            // someone deletes it.
            return File.createTempFile("tmp", null, context.getCacheDir());
        } catch (IOException e) {
            Log.e("DSCC", "Failed to create a temp file", e);
            return null;
        }
    }

    public static SpatialReference getSpatialReference() {
        return GGLocationManager.mapSpatialReference;
    }

    public static byte[] readAsset(String path) {
        InputStream in = null;
        try {
            in = context.getAssets().open(path);
            return IOUtil.read(in);
        } catch (IOException e) {
            Log.e("DSCC", "Failed to read asset " + path, e);
            return null;
        } finally {
            // Runs whether the read succeeds or fails, so the asset stream is not left open.
            IOUtil.close(in);
        }
    }

    public static String readStringAsset(String path) {
        byte[] data = readAsset(path);
        try {
            // The catch covers UnsupportedEncodingException, which is a kind of IOException.
            return data == null ? null : new String(data, "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    public static JSONObject readJSONAsset(String path) {
        String json = readStringAsset(path);
        try {
            // Catching Exception turns any parse error into a logged null, just as a missing asset
            // gives null.
            return json == null ? null : JSONUtil.parse(json);
        } catch (Exception e) {
            Log.e("DSCC", "Failed to parse asset " + path, e);
            return null;
        }
    }

    public List<? extends GGPin> getShowingFeatures() {
        return showingFeatures;
    }

    public void setShowingFeatures(List<? extends GGPin> features) {
        showingFeatures = features;
    }

    public GGCalloutInfo getCalloutInfo() {
        return calloutInfo;
    }

    public void setCalloutInfo(GGCalloutInfo info) {
        calloutInfo = info;
    }

    public void clearCallout() {
        // The callout is cleared before the notification goes out, so an observer reading
        // getCalloutInfo sees null.
        calloutInfo = null;
        Notification.postNotification("CalloutShouldBeClosed", null);
    }

    public GGBusRouteDirection getSelectedBusRouteDirection() {
        return selectedBusRouteDirection;
    }

    /**
     * The map draws the route chosen last: choosing a direction drops the chosen result, and the
     * other way round.
     */
    public void setSelectedBusRouteDirection(GGBusRouteDirection direction) {
        selectedBusRouteDirection = direction;
        // Only a non-null direction clears the result; setting null leaves a chosen result in
        // place.
        if (direction != null) selectedBusRouteResult = null;
        // Posted on every call, even when the value is unchanged or null.
        Notification.postNotification("MapViewShouldRefreshRoute", null);
    }

    public GGBusRouteResult getSelectedBusRouteResult() {
        return selectedBusRouteResult;
    }

    public void setSelectedBusRouteResult(GGBusRouteResult result) {
        selectedBusRouteResult = result;
        if (result != null) selectedBusRouteDirection = null;
        Notification.postNotification("MapViewShouldRefreshRoute", null);
    }

    /**
     * The route numbers to draw, comma separated: those of the selected result, else the selected
     * direction's, else empty.
     */
    public String getSelectedBusRouteNo() {
        // A result takes priority over a direction. For example, a result with routes whose
        // numbers are "3" and "33" gives "3,33", while a result with no routes gives "", the same
        // as nothing chosen.
        if (selectedBusRouteResult != null) {
            StringBuilder rnos = new StringBuilder();
            for (GGBusRouteResultRoute route : selectedBusRouteResult.getRoutes()) {
                if (rnos.length() > 0) rnos.append(',');
                rnos.append(route.getRno());
            }
            return rnos.toString();
        }
        // Here the direction's route supplies its single number.
        return selectedBusRouteDirection != null ? selectedBusRouteDirection.getRoute().getRno() : "";
    }

    public void setMapBoundary(Envelope boundary) {
        mapBoundary = boundary;
    }
}
