/*
 * Runs the main map screen. It builds the base map and the overlay layers, and passes taps,
 * lifecycle events and app-wide notifications to the feature, callout, route, bus, GPS,
 * measurement and news modules it creates. reloadMapLayer picks an aerial, offline or street base
 * map from settings and connectivity; when the base layer reports LOADED, the listener inserts the
 * graphics overlays, restores the saved extent and redraws the two mark points. Because isPaused
 * starts true, the reload asked for in onCreate waits until onResume. Key-value observers on
 * settings and offline-map objects request later reloads on the main thread, and marks and the
 * last extent persist through SharedPreferences and Settings.
 */
package mo.gov.dscc.screens.map;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.GGLocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.Toast;

import com.esri.arcgisruntime.arcgisservices.LevelOfDetail;
import com.esri.arcgisruntime.arcgisservices.TileInfo;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.LinearUnit;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.PointCollection;
import com.esri.arcgisruntime.geometry.Polyline;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.layers.ImageTiledLayer;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.loadable.LoadStatusChangedEvent;
import com.esri.arcgisruntime.loadable.LoadStatusChangedListener;
import com.esri.arcgisruntime.mapping.view.DefaultMapViewOnTouchListener;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay;
import com.esri.arcgisruntime.symbology.LineSymbol;
import com.esri.arcgisruntime.symbology.PictureMarkerSymbol;
import com.esri.arcgisruntime.symbology.Symbol;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mo.gov.dscc.Config;
import mo.gov.dscc.GGActivity;
import mo.gov.dscc.GeoGuide;
import mo.gov.dscc.R;
import mo.gov.dscc.Settings;
import mo.gov.dscc.Strings;
import mo.gov.dscc.bookmark.BookmarksActivity;
import mo.gov.dscc.bookmark.GGBookmark;
import mo.gov.dscc.map64.GGLocationService;
import mo.gov.dscc.map64.GGMapView;
import mo.gov.dscc.map64.GGOfflineMapServiceLayer;
import mo.gov.dscc.map64.GGTiledMapServiceLayer;
import mo.gov.dscc.model.GGCalloutInfo;
import mo.gov.dscc.model.GGFeatureStore;
import mo.gov.dscc.model.GGPin;
import mo.gov.dscc.model.GGString;
import mo.gov.dscc.model.bus.GGBusRouteStore;
import mo.gov.dscc.offlineMap.GGOfflineMap;
import mo.gov.dscc.offlineMap.GGOfflineMapStore;
import mo.gov.dscc.offlineMap.GGOfflineMapVersion;
import mo.gov.dscc.offlineMap.OfflineMapListActivity;
import mo.gov.dscc.screens.PinSymbol;
import mo.gov.dscc.screens.search.SearchCategoriesActivity;
import mo.gov.dscc.util.BusRouteCsvFile;
import mo.gov.dscc.util.DbfFile;
import mo.gov.dscc.util.GGUtil;
import mo.gov.dscc.util.IOUtil;
import mo.gov.dscc.util.KvoObserver;
import mo.gov.dscc.util.Log;
import mo.gov.dscc.util.Network;
import mo.gov.dscc.util.NotificationCenter;
import mo.gov.dscc.util.OnlineConfig;
import mo.gov.dscc.util.ShapeFile;
import mo.gov.dscc.util.ThreadUtil;
import mo.gov.dscc.view.GGScaleView;
import mo.gov.dscc.view.progress.ProgressDiscView;

import org.json.JSONObject;

public class MapActivity extends GGActivity implements View.OnClickListener, NotificationCenter.NotificationObserver {

    /*################# Public Constants Definition #################*/
    public final static int OVERLAY_PERMISSION_REQ_CODE = 2020;
    /**
     * Context menu group ids. onContextItemSelected sends only items from these two groups to the
     * measurement module; items from any other group go to the superclass.
     */
    public final static int MENU_GROUP_AREA_UNIT = 2008;
    public final static int MENU_GROUP_DISTANCE_UNIT = 2009;

    /*################# Public Enum Definition #################*/
    public enum GGMapType {Cached, Offline, Online, AeroPhoto}

    /**
     * Pin waiting to be shown in a callout. onNewIntent consumes it and sets it to null when the
     * intent carries showFeature; otherwise the base-layer listener consumes it once the map has
     * loaded.
     */
    static GGPin shouldShowFeature;
    /**
     * Read and then cleared by onNewIntent. That method zooms to fit all features only when no pin
     * or bookmark took the callout.
     */
    static boolean shouldZoomFitFeatures;

    /*################# Public Properties #################*/
    public final GGBusModule bus = new GGBusModule(this);
    public final GGCalloutModule callout = new GGCalloutModule(this);
    public final GGFeaturesModule features = new GGFeaturesModule(this);
    public final GGGpsModule gps = new GGGpsModule(this);
    public final GGIdentifyModule identify = new GGIdentifyModule(this);
    public final GGNewsModule news = new GGNewsModule(this);


    /*###############  General Layers  ###############*/
    final GraphicsOverlay P2PLayer = new GraphicsOverlay();
    /**
     * Cleared by drawBusRoute and resetBusRouteLine. New route graphics are produced by a
     * BusRouteRenderThread rather than on the main thread.
     */
    final GraphicsOverlay busRouteLayer = new GraphicsOverlay();

    final Layout layout = new Layout(this);
    final GraphicsOverlay measurementLayer = new GraphicsOverlay();
    final GraphicsOverlay measurementLayerEditing = new GraphicsOverlay();
    final GraphicsOverlay pinLayer = new GraphicsOverlay();
    public GGRouteModule route = new GGRouteModule(this);
    /**
     * Assigned in onCreate, and disposed and set to null in onDestroy. Most methods return early
     * when it is null, but the ensureSpatialReference overloads and several lifecycle calls use it
     * without a check.
     */
    GGMapView mapView;

    /*#############################################*/
    ImageTiledLayer mapLayer;
    /**
     * Overlays drawn above the base map. Only the aerial branch of reloadMapLayer creates the
     * street and street-name layers, while the traffic-direction layer is loaded on every reload.
     * All three are removed and set to null at the start of each reload.
     */
    GGTiledMapServiceLayer streetLayer, streetNameLayer, trafficDirLayer;
    /**
     * Changed only through setOfflineMap, which moves the currentVersion observer from the old map
     * to the new one.
     */
    GGOfflineMap offlineMap;
    private GGOfflineMapVersion offlineMapVersion;
    /*###############  User Interface  ###############*/
    ImageButton compassButton;
    ImageButton dgpsButton;
    ImageButton disconnectedIndicator;
    ImageButton fullScreenButton;
    ImageButton gpsButton;
    ImageButton offlineMapIcon;
    ImageButton tdButton;
    ProgressDiscView offlineMapProgressView;
    GGScaleView scaleView;

    /*###############  Private Properties  ###############*/
    GGMapType currentMapType;
    /**
     * Routes string last passed to drawBusRoute. It is stored even when empty.
     */
    String LastShowBusRoutes = "";
    /**
     * Incremented by resetBusRouteLine each time the bus route line is cleared; resetBusRouteLine
     * also sets currentMarkIndex back to 0.
     */
    int currentMarkID = 0;
    int currentMarkIndex = 0;
    GGDGPSModule dgps = new GGDGPSModule(this);
    boolean didShowFeaturesUpdateToast = false;
    boolean didShowOfflineMapUpdateToast = false;
    /**
     * Starts true, so the reloadMapLayer call in onCreate only sets shouldReloadMapLayerOnResume.
     * The first real base-map load happens in onResume, and onPause sets it back to true.
     */
    boolean isPaused = true;
    /**
     * Time in milliseconds of the last back press that showed the exit toast. Zero means no such
     * press yet.
     */
    long lastBackPressed = 0;
    MainToolBar mainToolBar = new MainToolBar(this);
    /**
     * Slot 0 holds the start mark and slot 1 the end mark, as the StartPointShouldBeCleared and
     * EndPointShouldBeCleared handlers and the two pin icons show. Either slot may be null.
     */
    Point markPoints[] = new Point[2];
    GGMeasurementModule measurement = new GGMeasurementModule(this);
    /**
     * Bus route sequence, route and pole tables and shapes, all loaded in onCreate from paths
     * under shape/. ped_shapes is searched by closestPedShape.
     */
    BusRouteCsvFile networkIDTable = null;
    ShapeFile ped_shapes = null;
    DbfFile poleTable = null;
    ShapeFile pole_shapes = null;
    DbfFile routeTable = null;
    ShapeFile route_shapes = null;
    /**
     * Set when a reload is requested while paused or a setting needs one. onResume clears it
     * before reloading, so a request is carried out only once.
     */
    boolean shouldReloadMapLayerOnResume = false;
    /**
     * Reacts to the offline-map switch. The base map reload waits until the next resume, and the
     * mark points are written to preferences right away.
     */
    KvoObserver kvoOnOfflineMapEnabled = new KvoObserver() {
        @Override
        public void onChange(Object s, String k, Object ov, Object nv, boolean b) {
            ThreadUtil.runOrPostOnMainThread(() -> {
                shouldReloadMapLayerOnResume = true;
                saveMarkPoints();
            });
        }
    };
    boolean shouldShowFeaturesUpdateToastWhenResumed = false;
    boolean shouldShowOfflineMapUpdateToastWhenResumed = false;
    /**
     * Offline map list changed. It reloads only while no base layer is set. That covers the case
     * where reloadMapLayer found the list not yet loaded and asked the store to load it.
     */
    KvoObserver kvoOnOfflineMaps = new KvoObserver() {
        @Override
        public void onChange(Object s, String k, Object ov, Object nv, boolean b) {
            ThreadUtil.runOrPostOnMainThread(() -> {
                if (mapLayer == null) reloadMapLayer();
            });
        }
    };
    /**
     * Progress changes only redraw the progress disc and icon; they never reload the map.
     */
    KvoObserver kvoOnOfflineMapVersionDownloadProgress = new KvoObserver() {
        @Override
        public void onChange(Object s, String k, Object ov, Object nv, boolean b) {
            ThreadUtil.runOrPostOnMainThread(() -> updateOfflineMapDownloadProgress());
        }
    };
    /**
     * Every status change redraws the progress indicator. The map reloads only on a change from
     * Downloading to any other status while the offline base map is shown, so the newly downloaded
     * version is picked up. A change between two non-downloading statuses only updates the
     * indicator.
     */
    KvoObserver kvoOnOfflineMapVersionDownloadStatus = new KvoObserver() {
        @Override
        public void onChange(Object s, String k, Object ov, Object nv, boolean b) {
            ThreadUtil.runOrPostOnMainThread(() -> {
                updateOfflineMapDownloadProgress();
                final GGOfflineMapVersion.DownloadStatus pre = (GGOfflineMapVersion.DownloadStatus) ov;
                final GGOfflineMapVersion.DownloadStatus cur = (GGOfflineMapVersion.DownloadStatus) nv;
                if (pre == GGOfflineMapVersion.DownloadStatus.Downloading
                        && cur != GGOfflineMapVersion.DownloadStatus.Downloading
                        && currentMapType == GGMapType.Offline)
                    reloadMapLayer();
            });
        }
    };
    /**
     * Observed only on the current offline map, set through setOfflineMap. A new current version
     * reloads the base map.
     */
    KvoObserver kvoOnOfflineMapCurrentVersion = new KvoObserver() {
        @Override
        public void onChange(Object s, String k, Object ov, Object nv, boolean b) {
            ThreadUtil.runOrPostOnMainThread(() -> reloadMapLayer());
        }
    };
    /**
     * The active offline map setting changed, so the base map is rebuilt from the new choice.
     */
    KvoObserver kvoOnActiveOfflineMap = new KvoObserver() {
        @Override
        public void onChange(Object s, String k, Object ov, Object nv, boolean b) {
            ThreadUtil.runOrPostOnMainThread(() -> reloadMapLayer());
        }
    };
    /**
     * Results of testBoundary. UNKNOWN is returned when the map view, either envelope or its
     * spatial reference is missing, or when the geometry test throws.
     */
    private final static int UNKNOWN = -1, INSIDE = 1, OUTSIDE = 0;

    /*########################### Static Methods ###########################*/
    // Index of the point closest to the screen position, if within 40 pixels
    static int getSelectedIndex(double mx, double my, ArrayList<Point> a, GGMapView pmapview) {
        if (a == null) return -1;
        if (a.size() == 0) return -1;
        // Tracks the smallest squared screen distance. The strict comparison keeps the earlier
        // index on ties, and points that have no screen position are skipped.
        double mins = Double.MAX_VALUE;
        int mini = -1;
        for (int i = 0; i < a.size(); i++) {
            android.graphics.Point p = pmapview.toScreenPoint(a.get(i));
            if (p == null) continue;
            final double dx = p.x - mx;
            final double dy = p.y - my;
            double s2 = dx * dx + dy * dy;
            if (s2 < mins) {
                mini = i;
                mins = s2;
            }
        }
        // 20 * 20 * 4 is 1600, the square of 40 pixels. A point 30 px across and 20 px down scores
        // 1300 and is chosen; one 30 px each way scores 1800, so the method returns -1.
        if (mins < (20 * 20 * 4)) return mini;
        return -1;
    }

    /**
     * Publishes a feature callout for the bookmark through the shared GeoGuide instance, anchored
     * at the bookmark's location.
     */
    static void setCallout(GGBookmark feature) {
        GGCalloutInfo calloutInfo = new GGCalloutInfo();
        calloutInfo.type = GGCalloutInfo.Type.Feature;
        calloutInfo.feature = feature;
        calloutInfo.mapPoint = feature.getLocation();
        GeoGuide.getInstance().setCalloutInfo(calloutInfo);
    }

    public static void setShouldShowFeature(GGPin v) {
        shouldShowFeature = v;
    }

    public static void setShouldZoomFitFeatures(boolean v) {
        shouldZoomFitFeatures = v;
    }

    /*########################### Protected Methods ###########################*/
    protected void checkForUpdates() {
        // Called on a background executor from onCreate. Without a connection nothing is
        // refreshed. Otherwise the online config is refreshed if its interval of 60 has passed,
        // and the feature catalog, offline map list, bus route store and the store from
        // getSmtStore are each asked to update. Last, the bus route file check starts its own
        // thread.
        if (!Network.isConnected()) return;

        final OnlineConfig onlineConfig = OnlineConfig.getDefault();
        if (onlineConfig != null) {
            onlineConfig.refreshIfTimeIntervalSinceLastRefreshExceeds(60, ThreadUtil.downloadExecutor.getExecutor());
        }

        final GGFeatureStore featureStore = GGFeatureStore.defaultStore();
        featureStore.getFeatureCategories();
        featureStore.refreshCatalog();

        final GGOfflineMapStore offlineMapStore = GGOfflineMapStore.defaultStore();
        offlineMapStore.loadOfflineMaps();

        final GGBusRouteStore busRouteStore = GGBusRouteStore.defaultStore();
        busRouteStore.checkForUpdates();

        GeoGuide.getSmtStore().checkForUpdates();

        checkShapeFileUpdate();
    }

    public void checkShapeFileUpdate() {

        // The download address comes from config and is empty when that key is missing.
        String mShapeZipFurl = Config.getConfigString("Server_File_BUS_ROUTE.bin", "");


        SharedPreferences prefs = getSharedPreferences(getPackageName(), 0);
        // onCreate seeds busroute_date from the BUS_ROUTE.create_date config value when it is
        // empty, so the literal default here applies only when the key is absent.
        String old_date = prefs.getString("busroute_date", "2015-11-30 00:00:00");
        String name = "busroute.bin";
        Thread t = new Thread(new ShapeZipFileLoader(MapActivity.this, old_date, name, mShapeZipFurl));
        t.start();
    }

    /**
     * Picks, from the point collections ped_shapes returns for p, the one whose nearest segment
     * lies closest to p, measured with p2l_distance over consecutive point pairs. Returns null
     * when ped_shapes returns null or nothing qualifies. Requires loadAllShape to have run,
     * because ped_shapes is used unchecked.
     */
    Polyline closestPedShape(Point p) {
        List<PointCollection> plist = ped_shapes.getPointsAtGroupX(p.getX(), p.getY());
        if (plist == null) return null;
        PointCollection pmin = null;
        if (plist.size() > 0) {
            double min = 1e6;
            for (int i = 0; i < plist.size(); i++) {
                PointCollection px = plist.get(i);
                // A collection with fewer than two points never enters the inner loop and keeps
                // 1e6. It therefore can never beat min, and neither can a shape whose nearest
                // segment is at least 1e6 units away.
                double mindx = 1e6;
                for (int j = 1; j < px.size(); j++) {
                    Point a = px.get(j - 1);
                    Point b = px.get(j);
                    double dx = p2l_distance(
                            p.getX(),
                            p.getY(),
                            a.getX(),
                            a.getY(),
                            b.getX(),
                            b.getY()
                    );
                    if (dx < mindx) mindx = dx;
                }
                // The strict comparison keeps the earlier collection when two are equally close.
                if (mindx < min) {
                    pmin = px;
                    min = mindx;
                }
            }
        }
        if (pmin == null) return null;
        return new Polyline(pmin);
    }

    /**
     * routes must not be null. An empty string only clears the overlay, while a non-empty one is
     * drawn by BusRouteRenderThread on a new thread after the clear.
     */
    void drawBusRoute(final String routes) {
        if (busRouteLayer == null) return;
        busRouteLayer.getGraphics().clear();
        if (routes.length() != 0) {
            new Thread(new BusRouteRenderThread(this, routes)).start();
        }
        LastShowBusRoutes = routes;
    }

    public void ensureMapVisible() {
        // If the current view misses the initial envelope, or is more than twice its width, the
        // view animates back to it and that envelope becomes the saved last extent. An UNKNOWN
        // result leaves the view alone.
        final Envelope initialMapEnvelope = ensureSpatialReference(Config.getInitialEnvelope());
        if (testBoundary(initialMapEnvelope) == OUTSIDE) {
            mapView.setExtentAnimated(initialMapEnvelope, true);
            Settings.setLastMapExtent(initialMapEnvelope);
        }
    }

    /**
     * The three overloads delegate to the map view and throw a NullPointerException instead of
     * returning null once mapView is gone, for example after onDestroy.
     */
    private Envelope ensureSpatialReference(final Envelope v) {
        if (mapView == null) throw new NullPointerException("MapView is not initialized");
        return mapView.ensureSpatialReference(v);
    }

    public Point ensureSpatialReference(final Point p) {
        if (mapView == null) throw new NullPointerException("MapView is not initialized");
        return mapView.ensureSpatialReference(p);
    }

    public Geometry ensureSpatialReference(final Geometry g) {
        if (mapView == null) throw new NullPointerException("MapView is not initialized");
        return mapView.ensureSpatialReference(g);
    }

    /**
     * Returns -1 when the map view, layer, tile info or level list is missing.
     */
    public int getCurrentLevel() {
        if (mapView == null) return -1;
        if (mapLayer == null) return -1;
        final double scale = mapView.getScale();
        final TileInfo tileInfo = mapLayer.getTileInfo();
        if (tileInfo == null) return -1;
        final List<LevelOfDetail> list = tileInfo.getLevelsOfDetail();
        if (list == null || list.size() == 0) return -1;
        // Levels are scanned in list order, and the first whose scale denominator is at or below
        // the view's scale wins. With scales 10000, 5000 and 2500 for levels 0, 1 and 2, a view at
        // 6000 returns 1. A view at 1000 matches none and falls through to the last level, 2.
        for (LevelOfDetail lod : list) {
            final double s = lod.getScale();
            final int l = lod.getLevel();
            if (scale >= s) return l;
        }
        return list.get(list.size() - 1).getLevel();
    }

    /**
     * Returns current map envelope.
     * <p>
     * return null if {@link #mapView} is null or the features layer is not ready.
     */
    public Envelope getMapEnvelope() {
        if (mapView == null) return null;
        if (!features.isLayerReady()) return null;
        return mapView.getMapEnvelope();
    }

    public GGMapView getMapView() {
        return mapView;
    }

    public GGOfflineMap getOfflineMap() {
        return offlineMap;
    }

    public SpatialReference getSpatialReference() {
        if (mapView == null) return null;
        return mapView.getSpatialReference();
    }

    /*########################### Activity Lifecycle ###########################*/

    @Override
    public Object getSystemService(String name) {
        return super.getSystemService(name);
    }

    void loadAllShape() {
        route_shapes = new ShapeFile(this, "shape/route.shp");
        pole_shapes = new ShapeFile(this, "shape/bus_pole.shp");
        ped_shapes = new ShapeFile(this, "shape/pedestrian.shp");
    }

    void loadDBF() {
        routeTable = new DbfFile(this, "shape/route.dbf", "NETWORK_ID,*ROUTE_NOS");
        poleTable = new DbfFile(this, "shape/bus_pole.dbf", "POLD_ID,*ROUTE_NOS");
    }

    /**
     * Called from onCreate after mapView is assigned, so the points take the map view's spatial
     * reference at that moment.
     */
    private void loadSavedMarkPoints() {
        final SharedPreferences preferences = getSharedPreferences(getPackageName(), 0);
        final SpatialReference sr = mapView.getSpatialReference();
        if (preferences.contains("savedMarks")) {
            final String s = preferences.getString("savedMarks", "");
            // The saved entry is removed before parsing, so stored marks are restored at most
            // once. A parse error leaves markPoints as they were.
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove("savedMarks");
            editor.commit();
            try {
                JSONObject jsonObject = new JSONObject(s);
                for (int i = 0; i < 2; i++) {
                    // Keys x0, y0, x1 and y1 are those written by saveMarkPoints. A slot with no
                    // saved pair becomes null.
                    if (jsonObject.has("x" + i) && jsonObject.has("y" + i)) {
                        final double x = jsonObject.getDouble("x" + i);
                        final double y = jsonObject.getDouble("y" + i);
                        markPoints[i] = new Point(x, y, sr);
                    } else markPoints[i] = null;
                }
            } catch (Exception e) {
            }
        }
    }

    public void mapExtentDidChange() {
        final Envelope e1 = getMapEnvelope();
        // Saves the current extent only when it intersects the initial envelope and is at most
        // twice its width, so a view panned or zoomed far away is not remembered. The scale ruler
        // is redrawn either way.
        final Envelope boundary = ensureSpatialReference(Config.getInitialEnvelope());
        if (testBoundary(boundary) == INSIDE) Settings.setLastMapExtent(e1);
        updateScaleRuler();
    }

    @Override
    public void observeNotification(String notificationName, Bundle userInfo) {
        if ("PreferenceDidChange".equals(notificationName)) {
            if (userInfo == null) return;
            final String changedPreference = userInfo.getString("key");
            if (changedPreference == null) return;
            Log.i("DSCC", "GeoGuideActivity: Preference " + changedPreference + " did change");
            if ("lang".equals(changedPreference)) {
                // A language change updates the locale and rebuilds the base map.
                Settings.updateLocale(this);
                reloadMapLayer();
            } else if ("areaUnit".equals(changedPreference) || "distanceUnit".equals(changedPreference)) {
                // Unit changes recompute the measurement results and the scale ruler, so both show
                // the new unit.
                measurement.refresh();
                updateScaleRuler();
            } else if ("compassEnabled".equals(changedPreference)) {
                if (compassButton != null) {
                    if (Settings.isCompassEnabled())
                        compassButton.setImageResource(R.drawable.ic_compass);
                    else compassButton.setImageBitmap(null);
                }
            } else if ("scaleRulerEnabled".equals(changedPreference)) {
                if (scaleView != null)
                    scaleView.setVisibility(Settings.isScaleRulerEnabled() ? View.VISIBLE : View.GONE);
            } else if ("aerophotoMapEnabled".equals(changedPreference))
                saveMarkPoints();
            else if ("aeroStreetMapEnabled".equals(changedPreference)
                    || "aeroStreetNameMapEnabled".equals(changedPreference))
                shouldReloadMapLayerOnResume = true;
        } else if ("MapScaleDidChange".equals(notificationName)) updateScaleRuler(1000);
        else if ("MapShouldReload".equals(notificationName)) reloadMapLayer();
        else if ("MapViewShouldRefreshRoute".equals(notificationName))
            drawBusRoute(GeoGuide.getInstance().getSelectedBusRouteNo());
        else if ("MapViewShouldShowFeatures".equals(notificationName)) features.refresh();
        else if ("CalloutShouldBeClosed".equals(notificationName)) callout.removeCallout();
        else if ("BusRouteShouldBeCleared".equals(notificationName)) resetBusRouteLine();
        else if ("StartPointShouldBeCleared".equals(notificationName)) {
            markPoints[0] = null;
            resetP2PLayer();
        } else if ("EndPointShouldBeCleared".equals(notificationName)) {
            markPoints[1] = null;
            resetP2PLayer();
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(notificationName)) {
            final boolean isConnected = Network.isConnected();
            Log.i("DSCC", "Connectivity: " + (isConnected ? "Connected" : "Disconnected"));
            if (currentMapType == GGMapType.Offline) {
                if (disconnectedIndicator != null)
                    disconnectedIndicator.setVisibility(isConnected ? View.GONE : View.VISIBLE);
            } else {
                // A street map loaded while offline (Cached) reloads when the connection returns,
                // and one loaded online reloads when it drops, so currentMapType matches
                // connectivity again. An aerial map losing its connection is not reloaded; the
                // user only sees a failure toast.
                if (isConnected && currentMapType == GGMapType.Cached
                        || !isConnected && currentMapType == GGMapType.Online) {
                    Log.i("DSCC", "Reloading map layer");
                    reloadMapLayer();
                } else if (!isConnected && currentMapType == GGMapType.AeroPhoto) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getApplicationContext(),
                                    Strings.getString("msg.failedToLoadMap"), Toast.LENGTH_LONG).show();
                        }
                    });
                }
                if (disconnectedIndicator != null)
                    disconnectedIndicator.setVisibility(isConnected ? View.GONE : View.VISIBLE);
            }
            // Every connectivity change is also passed to the location service; mapView is used
            // here without a null check.
            mapView.getGGLocationService().onNetworkStatusChanged();
        }
    }

    @Override
    public boolean observeNotification(String notificationName, Object sender, Object eventArgs) {
        // Returns true for the two names it handles and false otherwise. Each update toast is
        // shown at most once per activity instance.
        if ("DidDownloadFeatureCategoriesNotification".equals(notificationName)) {
            if (GGFeatureStore.defaultStore().hasUpdates()) showFeaturesUpdateToast();
            return true;
        } else if ("GGOfflineMapsDidLoadNotification".equals(notificationName)) {
            if (GGOfflineMapStore.defaultStore().hasUpdates()) showOfflineMapUpdateToast();
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case OVERLAY_PERMISSION_REQ_CODE:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    android.provider.Settings.canDrawOverlays(this);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an active measurement, then an active route. Only when neither is
        // active does the double-press exit rule apply.
        if (measurement.isActive()) measurement.setActive(false);
        else if (route.isActive()) route.dismiss();
        else {
            final long ts = System.currentTimeMillis();
            // A second press within 2000 ms exits. With a first press at 10000 ms, a press at
            // 11500 ms exits, while one at 12500 ms shows the toast again and becomes the new
            // reference.
            if (ts - lastBackPressed > 2000) {
                Toast.makeText(this, Strings.getString("msg.backAgainToExit"), Toast.LENGTH_SHORT).show();
                lastBackPressed = ts;
            } else super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) return;
        if (v == tdButton) {
            // The setting is flipped and saved first. trafficDirLayer may still be null before its
            // load finishes; its ready callback later applies the stored setting.
            boolean e = ! Settings.isTrafficDirectionMapEnabled();
            Settings.setTrafficDirectionMapEnabled(e);
            layout.update();
            try {trafficDirLayer.setVisible(e);}
            catch (Exception ex) {}
        }else if (v == dgpsButton) {
            // The module toggles and then layout.update runs; the same pattern follows for GPS.
            dgps.toggle();
            layout.update();
        } else if (v == gpsButton) {
            gps.toggle();
            layout.update();
        } else if (v == fullScreenButton) layout.setLayout(!layout.fullScreen, null, null);
        else if (v == compassButton)
            Settings.setCompassEnabled(!Settings.isCompassEnabled());
        else if (v == disconnectedIndicator) {
            final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle(R.string.common_appName);
            alertDialog.setMessage(getResources().getString(R.string.msg_noInternet));
            alertDialog.setButton(Strings.getString("common.ok"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    return;
                }
            });
            alertDialog.show();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only the area and distance unit groups go to the measurement module.
        if (item.getGroupId() != MENU_GROUP_AREA_UNIT && item.getGroupId() != MENU_GROUP_DISTANCE_UNIT)
            return super.onContextItemSelected(item);
        return measurement.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // From API 23, if the app cannot draw over other apps, the system overlay permission
        // screen opens for this package. The result comes back under OVERLAY_PERMISSION_REQ_CODE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!android.provider.Settings.canDrawOverlays(this)) {
                final Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, OVERLAY_PERMISSION_REQ_CODE);
            }
        }
        final SharedPreferences prefs = getSharedPreferences(getPackageName(), 0);
        // On first run busroute_date is empty and is seeded from config, giving
        // checkShapeFileUpdate a starting date to compare against.
        String old_date = prefs.getString("busroute_date", "");
        if("".equals(old_date)){
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putString("busroute_date", Config.getConfigString("BUS_ROUTE.create_date",""));
            editor.commit();
        }

        dgps.onActivityCreated();

        Settings.updateLocale(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);

        final ViewGroup contentView = findViewById(android.R.id.content);
        contentView.setFitsSystemWindows(true);

        mapView = findViewById(R.id.map);
        // The DGPS module is installed as the map view's location modifier. dgps.onActivityCreated
        // runs before this.
        mapView.setLocationModifier(dgps);
        mapView.setOnTouchListener(new GGMapOnTouchListener(this));
        mapView.setOnBaseMapStatusChangedListener(new GGMapOnBaseLayerStatusChangeListener());
        // After an animation ends, the callout refreshes if it asked to, and the extent is saved
        // and the ruler redrawn.
        mapView.setOnClearAnimationListener(() -> {
            if (callout.shouldRefreshAfterAnimation) callout.refresh();
            mapExtentDidChange();
        });
        // Every viewpoint change saves the extent and updates the ruler. It also turns off GPS
        // auto-pan so manual panning is not undone, and rescales bus-route and pedestrian lines to
        // the new resolution.
        mapView.addViewpointChangedListener(event -> {
            mapExtentDidChange();
            final GGLocationService gpsService = mapView.getGGLocationService();
            if (gpsService.isStarted()) gpsService.setAutoPan(false);
            callout.refresh();
            bus.busRouteRecalculate();
            pedLineRecalculate();
            // Caps zoom while aerial photos are shown: any scale closer than 1:800 is pushed back
            // to 1:800 and the user is told why.
            if (Settings.isAerialPhotoMapEnabled() && mapView.getScale() < 800) {
                mapView.setScale(800);
                Toast.makeText(getApplicationContext(), Strings.getString("aerial.excess.scale"), Toast.LENGTH_SHORT).show();
            }
            runOnUiThread(new CheckTDButton(this));
        });

        // The route tables and shapes load synchronously here, before any tap or redraw can use
        // them.
        networkIDTable = new BusRouteCsvFile(this, "shape/BUS_ROUTE_SEQ.csv");
        loadDBF();
        loadAllShape();

        loadSavedMarkPoints();

        offlineMapProgressView = findViewById(R.id.progressView);
        offlineMapIcon = findViewById(R.id.offlineMapIcon);
        if (offlineMapIcon != null)
            offlineMapIcon.setOnClickListener(view -> OfflineMapListActivity.startOfflineMapList(this, true));
        features.onActivityCreated();
        // isPaused is still true at this point, so this only marks the base map for loading in
        // onResume.
        reloadMapLayer();

        scaleView = findViewById(R.id.scaleView);
        if (scaleView != null)
            scaleView.setVisibility(Settings.isScaleRulerEnabled() ? View.VISIBLE : View.GONE);
        measurement.onViewCreate();
        mainToolBar.onViewCreate();

        fullScreenButton = findViewById(R.id.fullScreenButton);
        if (fullScreenButton != null) fullScreenButton.setOnClickListener(this);

        gpsButton = findViewById(R.id.gpsButton);
        if (gpsButton != null) gpsButton.setOnClickListener(this);

        dgpsButton = findViewById(R.id.dgpsButton);
        if (dgpsButton != null) dgpsButton.setOnClickListener(this);

        tdButton = findViewById(R.id.trafficDirectionButton);
        if (tdButton != null) tdButton.setOnClickListener(this);

        compassButton = findViewById(R.id.compassButton);
        if (compassButton != null) {
            compassButton.setOnClickListener(this);
            if (Settings.isCompassEnabled())
                compassButton.setImageResource(R.drawable.ic_compass);
            else compassButton.setImageBitmap(null);
        }

        disconnectedIndicator = findViewById(R.id.disconnectedIndicator);
        if (disconnectedIndicator != null) {
            disconnectedIndicator.setOnClickListener(this);
            disconnectedIndicator.setVisibility(Network.isConnected() ? View.GONE : View.VISIBLE);
        }
        route.initRouteView(findViewById(R.id.container));
        layout.onActivityCreated();

        didShowFeaturesUpdateToast = false;
        didShowOfflineMapUpdateToast = false;

        // Notification and key-value observers are registered here. onDestroy removes the
        // key-value observers and the two NotificationCenter observers.
        observe(ConnectivityManager.CONNECTIVITY_ACTION, false);
        observe("MapShouldReload", false);
        observe("MapViewShouldRefreshRoute", false);
        observe("MapScaleDidChange", false);
        observe("CalloutShouldBeClosed", false);
        observe("BusRouteShouldBeCleared", false);
        observe("StartPointShouldBeCleared", false);
        observe("EndPointShouldBeCleared", false);
        Settings.kvo.addWeakObserver("offlineMapEnabled", kvoOnOfflineMapEnabled, false);
        Settings.kvo.addWeakObserver("activeOfflineMap", kvoOnActiveOfflineMap, false);
        GGOfflineMapStore.defaultStore().kvo.addWeakObserver("offlineMaps", kvoOnOfflineMaps, false);
        NotificationCenter.getDefaultNotificationCenter().addObserver("DidDownloadFeatureCategoriesNotification", this);
        NotificationCenter.getDefaultNotificationCenter().addObserver("GGOfflineMapsDidLoadNotification", this);

        news.onCreate();

        // A center extra turns into a shared-location pin. The pin is named by the
        // sharedLocationName extra, or a default string when that is empty. It is held in
        // shouldShowFeature until the base layer loads.
        final Point p = GGUtil.pointFromString(getIntent().getStringExtra("center"));
        if (p != null) {
            final String sharedLocationName = getIntent().getStringExtra("sharedLocationName");
            final String finalName = TextUtils.isEmpty(sharedLocationName) ? Strings.getString("share.sharedLocation") : sharedLocationName;
            MapActivity.setShouldShowFeature(new GGPin() {
                @Override
                public GGString getCalloutTitle() {
                    return GGString.create(finalName);
                }

                @Override
                public Point getPoint() {
                    return p;
                }

                @Override
                public Symbol getSymbol() {
                    return PinSymbol.getSymbol(R.drawable.ic_pin_shared, 36);
                }
            });
        }
        // Stores this activity weakly in GeoGuide; onDestroy clears it.
        GeoGuide.mapActivityRef.setWeak(this);

        // Update checks do network work, so they run on the small-task executor instead of the
        // main thread.
        ThreadUtil.smallTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                checkForUpdates();
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only the measurement result view gets a context menu, with the unit choices.
        if (v == measurement.resultViewGroup) measurement.onCreateUnitContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Lets the route module add its items, then returns false, which tells Android not to
        // display the options menu.
        route.onCreateOptionMenu(menu);
        return false;
    }

    protected void onDestroy() {
        super.onDestroy();

        // Clears the GeoGuide reference first, then stops the location service if it is running.
        GeoGuide.mapActivityRef.setNull();

        if (mapView != null) {
            final GGLocationService gpsService = mapView.getGGLocationService();
            if (gpsService.isStarted()) gpsService.stop();
        }
        mapLayer = null;
        // Observers are removed, and the offline map and version are set to null to detach their
        // key-value observers before the map view is disposed.
        Settings.kvo.removeObserver("offlineMapEnabled", kvoOnOfflineMapEnabled);
        Settings.kvo.removeObserver("activeOfflineMap", kvoOnActiveOfflineMap);
        GGOfflineMapStore.defaultStore().kvo.removeObserver("offlineMaps", kvoOnOfflineMaps);
        NotificationCenter.getDefaultNotificationCenter().removeObserver("DidDownloadFeatureCategoriesNotification", this);
        NotificationCenter.getDefaultNotificationCenter().removeObserver("GGOfflineMapsDidLoadNotification", this);
        setOfflineMap(null, false);
        setOfflineMapVersion(null);

        // mapView is unchecked here, and it is disposed and set to null last.
        mapView.dispose();
        mapView = null;

        // The contents of the BusStops cache directory are deleted on exit.
        final File cacheDir = getCacheDir();
        final File busStopCacheDir = new File(cacheDir, "BusStops");
        IOUtil.deleteDirectoryContents(busStopCacheDir);
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        if (intent == null) return;
        boolean shouldClearCallout = true;
        // A pending pin is honoured only when the intent asks for it. While a route is being
        // planned, the pin becomes a route stop instead of a callout, and shouldShowFeature is
        // cleared either way.
        if (intent.getBooleanExtra("showFeature", false) && shouldShowFeature != null) {
            if (route.isActive())
                route.addStop(shouldShowFeature.getPoint(), shouldShowFeature.getCalloutTitle());
            else callout.showCallout(shouldShowFeature, true, true);
            shouldShowFeature = null;
            shouldClearCallout = false;
        } else if (intent.getStringExtra("bookmark") != null) {
            // A bookmark is passed as a key into GeoGuide's shared data; a null result leaves the
            // callout to be cleared.
            final GGBookmark bookmark = (GGBookmark) GeoGuide.popSharedData(intent.getStringExtra("bookmark"));
            if (bookmark != null) {
                if (route.isActive())
                    route.addStop(bookmark.getPoint(), bookmark.getCalloutTitle());
                else callout.showCallout(bookmark);
                shouldClearCallout = false;
            }
        }
        // When no pin or bookmark was shown, the callout is removed on a later main-thread pass.
        if (shouldClearCallout) {
            ThreadUtil.postOnMainThread(new Runnable() {
                public void run() {
                    callout.removeCallout();
                }
            });
        }

        features.refresh();

        // Zoom-to-fit runs only if nothing was shown. The flag is reset regardless.
        if (shouldZoomFitFeatures && shouldClearCallout) features.zoomFitAllFeatures();

        shouldZoomFitFeatures = false;
    }

    protected void onPause() {
        super.onPause();

        mapView.pause();
        gps.onPause();

        dgps.onPause();

        // Set last, after the map and GPS modules pause. Later reload requests and toasts then
        // wait for onResume.
        isPaused = true;
    }

    protected void onResume() {
        super.onResume();

        isPaused = false;

        // A reload deferred while paused runs here, before the map view resumes.
        if (shouldReloadMapLayerOnResume) {
            shouldReloadMapLayerOnResume = false;
            reloadMapLayer();
        }

        mapView.resume();

        features.refresh();
        callout.refresh();
        news.onResume();
        // Both line-width recalculations wait 250 ms, and the traffic-direction button check waits
        // 1000 ms.
        ThreadUtil.postOnMainThreadDelayed(new Runnable() {
            public void run() {
                bus.busRouteRecalculate();
            }
        }, 250);
        ThreadUtil.postOnMainThreadDelayed(new Runnable() {
            public void run() {
                pedLineRecalculate();
            }
        }, 250);
        ThreadUtil.postOnMainThreadDelayed(new CheckTDButton(this), 1000);
        if (shouldShowFeaturesUpdateToastWhenResumed) showFeaturesUpdateToast();
        if (shouldShowOfflineMapUpdateToastWhenResumed) showOfflineMapUpdateToast();

        gps.onResume();
        dgps.onResume();
    }

    // Distance from point (xp, yp) to the segment (x0, y0)-(x1, y1)
    double p2l_distance(double xp, double yp, double x0, double y0, double x1, double y1) {
        final double dx = x1 - x0;
        final double dy = y1 - y0;
        // u / l2 is the projection parameter t along the segment, clamped to its ends. For segment
        // (0,0)-(10,0) and point (5,3): u = 50, l2 = 100, t = 0.5, closest point (5,0), distance
        // 3. For point (-4,3): t = -0.4, so it uses (0,0) and gives 5.
        double u = (xp - x0) * dx + (yp - y0) * dy;
        final double l2 = dx * dx + dy * dy;
        // A zero-length segment gives t = -1, so the distance is measured to (x0, y0).
        final double t = (l2 != 0.0) ? (u / l2) : (-1.0);
        if (t < 0.0) {
            x1 = x0;
            y1 = y0;
        } else if (t > 1.0) {
            x0 = x1;
            y0 = y1;
        } else {
            x0 = x0 + t * dx;
            y0 = y0 + t * dy;
        }
        u = xp - x0;
        final double v = yp - y0;
        return Math.sqrt(u * u + v * v);
    }

    private void pedLineRecalculate() {
        if (P2PLayer == null) return;
        // Width is half a density-independent pixel expressed in map units, capped at 10. With
        // density 2, resolution 0.25 gives 4, while resolution 0.05 gives 20, which is capped to
        // 10.
        float width = (float) ((getResources().getDisplayMetrics().density * 0.5) / mapView.getResolution());
        if (width > 10) width = 10.0f;
        for (Graphic g : P2PLayer.getGraphics()) {
            try {
                // Graphics without a LineSymbol, such as the picture-marker pins that
                // resetP2PLayer adds, fail the cast and are skipped.
                final LineSymbol symbol = (LineSymbol) g.getSymbol();
                symbol.setWidth(width);
                g.setSymbol(symbol);
            } catch (Exception e) {
            }
        }
    }

    private void reloadMapLayer() {
        // While paused, the reload only sets a flag, and onResume runs it.
        if (isPaused) {
            shouldReloadMapLayerOnResume = true;
            return;
        }
        if (mapView == null) return;
        GGOfflineMap newOfflineMap = null;
        GGOfflineMapVersion newOfflineMapVersion = null;
        // Old overlays and the base layer are taken off the view before new ones load. Removal
        // errors are ignored so the reload always continues.
        if (mapLayer != null) {
            if (streetLayer != null) {
                try {
                    mapView.removeLayer(streetLayer);
                } catch (Exception e) {
                }
                streetLayer = null;
            }
            if (streetNameLayer != null) {
                try {
                    mapView.removeLayer(streetNameLayer);
                } catch (Exception e) {
                }
                streetNameLayer = null;
            }
            if (trafficDirLayer != null) {
                try {
                    mapView.removeLayer(trafficDirLayer);
                } catch (Exception e) {
                }
                trafficDirLayer = null;
            }
            try {
                mapView.setBaseLayer(null);
            } catch (Exception e) {
            }
            mapLayer = null;
        }
        mapLayer = null;
        streetLayer = null;
        streetNameLayer = null;
        trafficDirLayer = null;
        mapView.setLoading(true);
        // Branch order: the aerial map needs both its setting and a connection, then the offline
        // map if enabled, otherwise the street map.
        if (Settings.isAerialPhotoMapEnabled() && Network.isConnected()) {
            currentMapType = GGMapType.AeroPhoto;
            final String mapURL = Config.getAerophotoMapServer();
            Log.i("DSCC", "Loading Aerophoto map at " + mapURL);
            GGTiledMapServiceLayer.loadLayer(mapURL, new GGTiledMapServiceLayer.GGOnLayerReadyListener() {
                public void onLayerReady(GGTiledMapServiceLayer baseLayer) {
                    mapLayer = baseLayer;
                    baseLayer.setAerialPhotoOnOff(true);
                    if (mapView != null) mapView.setBaseLayer(mapLayer);
                    final String streetLayerURL = Config.getAeroStreetMapServer();
                    Log.i("DSCC", "Loading street map at " + streetLayerURL);
                    // Both street overlays load from the same aero street URL. Type 1 is drawn at
                    // half opacity and type 2 carries names, and each visibility follows its own
                    // setting. They are added only after the aerial base layer is ready.
                    GGTiledMapServiceLayer.loadLayer(streetLayerURL, new GGTiledMapServiceLayer.GGOnLayerReadyListener() {
                        public void onLayerReady(GGTiledMapServiceLayer layer) {
                            streetLayer = layer;
                            streetLayer.setAerialStreetType(1);
                            streetLayer.setOpacity(0.5f);
                            streetLayer.setVisible(Settings.isAeroStreetMapEnabled());
                            if (mapView != null) mapView.addLayer(streetLayer);
                        }
                    });
                    GGTiledMapServiceLayer.loadLayer(streetLayerURL, new GGTiledMapServiceLayer.GGOnLayerReadyListener() {
                        public void onLayerReady(GGTiledMapServiceLayer layer) {
                            Log.i("DSCC", "Loading street name map at " + streetLayerURL);
                            streetNameLayer = layer;
                            streetNameLayer.setAerialStreetType(2);
                            streetNameLayer.setVisible(Settings.isAeroStreetNameMapEnabled());
                            if (mapView != null) mapView.addLayer(streetNameLayer);
                        }
                    });
                }
            });
        } else if (Settings.isOfflineMapEnabled()) {
            currentMapType = GGMapType.Offline;
            final GGOfflineMapStore store = GGOfflineMapStore.defaultStore();
            // If the offline list is not loaded yet, the store is asked to load it, and
            // kvoOnOfflineMaps reloads once it arrives.
            if (store.getOfflineMaps() != null) {
                final GGOfflineMap activeOfflineMap = store.getActiveOfflineMap();
                if (activeOfflineMap != null) newOfflineMapVersion = activeOfflineMap.getCurrentVersion();
                // With no active map or current version, offline mode is switched off. That
                // setting change fires kvoOnOfflineMapEnabled, which sets a reload for the next
                // resume.
                if (newOfflineMapVersion == null) Settings.setOfflineMapEnabled(false);
                else {
                    Log.i("DSCC", "Loading offline map " + newOfflineMapVersion);
                    final GGOfflineMapServiceLayer offlineLayer = GGOfflineMapServiceLayer.loadLayer(newOfflineMapVersion);
                    mapLayer = offlineLayer;
                    if (mapView != null) mapView.setBaseLayer(offlineLayer);
                    newOfflineMap = activeOfflineMap;
                }
            } else store.loadOfflineMaps();
        } else {
            // Online and Cached load the same server; offline with aerial photos enabled also
            // shows a no-internet toast.
            if (Network.isConnected())
                currentMapType = GGMapType.Online;
            else if(Settings.isAerialPhotoMapEnabled()){
                currentMapType = GGMapType.Cached;
                Toast.makeText(this,Strings.getString("msg.noInternet"),Toast.LENGTH_SHORT).show();
            }  else
                currentMapType = GGMapType.Cached;
            final String mapURL = Config.getMacauMapServer();
            Log.i("DSCC", "Loading map at " + mapURL);
            GGTiledMapServiceLayer.loadLayer(mapURL, new GGTiledMapServiceLayer.GGOnLayerReadyListener() {
                public void onLayerReady(GGTiledMapServiceLayer layer) {
                    mapLayer = layer;
                    if (mapView != null) mapView.setBaseLayer(layer);
                }
            });
        }
        // The traffic-direction layer is loaded in every branch.
        GGTiledMapServiceLayer.loadLayer(Config.getTrafficDirectionMapServer(), new GGTiledMapServiceLayer.GGOnLayerReadyListener() {
            public void onLayerReady(GGTiledMapServiceLayer layer) {
                // If an earlier reload's traffic layer is still attached, it is removed, so only
                // one remains when callbacks overlap.
                if (trafficDirLayer != null && mapView != null) {
                    try {
                        mapView.removeLayer(trafficDirLayer);
                    } catch (Exception e) {
                    }
                }
                trafficDirLayer = layer;
                layer.setIsTDMap();
                if (mapView != null) mapView.addLayer(trafficDirLayer);
                trafficDirLayer.setVisible(Settings.isTrafficDirectionMapEnabled());
            }
        });
        // Swaps the offline map observers. For non-offline maps both values are null, which hides
        // the offline icon and progress disc.
        setOfflineMap(newOfflineMap, false);
        setOfflineMapVersion(newOfflineMapVersion);

        // The graphics overlays are added again after the base layer is requested.
        if (busRouteLayer != null) mapView.addLayer(busRouteLayer);
        features.onReloadLayers();
        if (pinLayer != null) mapView.addLayer(pinLayer);
        mapView.addLayer(mapView.getGGLocationService().getLayer());
        if (measurementLayer != null) mapView.addLayer(measurementLayer);
        if (measurementLayerEditing != null) mapView.addLayer(measurementLayerEditing);
    }

    /**
     * Clears the bus route line, both mark points and the feature layers, and tells GeoGuide no
     * features are shown.
     */
    void removeAllPinsAndBusStops() {
        resetBusRouteLine();
        markPoints[0]= null;
        markPoints[1] = null;
        resetP2PLayer();
        features.onResetLayers();
        GeoGuide.getInstance().setShowingFeatures(null);
    }

    private void resetBusRouteLine() {
        // Incremented on each reset along with clearing the overlay and resetting
        // currentMarkIndex.
        currentMarkID = (currentMarkID + 1) & 0xFFFFFFFF;
        if (busRouteLayer != null) {
            final GraphicsOverlay graphicsLayer = busRouteLayer;
            graphicsLayer.getGraphics().clear();
        }
        currentMarkIndex = 0;
    }

    /**
     * Redraws the P2P overlay from markPoints: a start icon for slot 0 and an end icon for slot 1,
     * skipping null slots.
     */
    void resetP2PLayer() {
        if (P2PLayer == null) return;
        final GraphicsOverlay graphicsLayer = P2PLayer;
        graphicsLayer.getGraphics().clear();
        for (int i = 0; i < 2; i++) {
            if (markPoints[i] != null) {
                final PictureMarkerSymbol symbol = PinSymbol.getSymbol(i == 0 ? R.drawable.ic_pin_p2p_mark : R.drawable.ic_pin_p2p_mark_end, 36);
                final Graphic pin = new Graphic(markPoints[i], symbol);
                P2PLayer.getGraphics().add(pin);
            }
        }
    }

    /**
     * Returns without moving the map when the map view, spatial reference, saved extent or initial
     * envelope is missing.
     */
    private void restoreExtent() {
        if (mapView == null) return;
        final SpatialReference sr = getSpatialReference();
        if (sr == null) return;
        final Envelope lastExtent = Settings.getLastMapExtent();
        if (lastExtent == null) return;
        final Envelope initialEnvelope = ensureSpatialReference(Config.getInitialEnvelope());
        if (initialEnvelope == null) return;
        final Envelope extentToRestore;
        // The saved extent is used unless it misses the initial envelope or is more than twice its
        // width; an UNKNOWN result keeps the saved extent. The jump is not animated.
        if (testBoundary(lastExtent, initialEnvelope) == OUTSIDE) extentToRestore = initialEnvelope;
        else extentToRestore = lastExtent;
        Log.i("DSCC", "Restoring map envelope lastExtent " + GGUtil.stringFromEnvelope(extentToRestore));
        mapView.setExtentAnimated(extentToRestore, false);
    }

    /**
     * Writes only non-null slots. With no marks the stored object is empty, and
     * loadSavedMarkPoints reads that back as two nulls. commit writes synchronously, and errors
     * are ignored.
     */
    private void saveMarkPoints() {
        try {
            JSONObject jsonObject = new JSONObject();
            for (int i = 0; i < 2; i++) {
                if (markPoints[i] != null) {
                    jsonObject.put("x" + i, markPoints[i].getX());
                    jsonObject.put("y" + i, markPoints[i].getY());
                }
            }
            final SharedPreferences preferences = getSharedPreferences(getPackageName(), 0);
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putString("savedMarks", jsonObject.toString());
            editor.commit();
        } catch (Exception e) {
        }
    }

    /**
     * Compares by identity, so setting the same map twice does nothing. reloadLayers is false at
     * both call sites shown.
     */
    private void setOfflineMap(GGOfflineMap v, boolean reloadLayers) {
        if (offlineMap == v) return;
        if (offlineMap != null) offlineMap.kvo.removeObserver("currentVersion", kvoOnOfflineMapCurrentVersion);
        this.offlineMap = v;
        if (offlineMap != null) offlineMap.kvo.addWeakObserver("currentVersion", kvoOnOfflineMapCurrentVersion, false);
        if (reloadLayers) reloadMapLayer();
    }

    /**
     * Moves the status and progress observers to the new version, then redraws the indicator.
     */
    private void setOfflineMapVersion(GGOfflineMapVersion v) {
        if (offlineMapVersion == v) return;
        if (offlineMapVersion != null) {
            offlineMapVersion.kvo.removeObserver("downloadStatus", kvoOnOfflineMapVersionDownloadStatus);
            offlineMapVersion.kvo.removeObserver("downloadProgress", kvoOnOfflineMapVersionDownloadProgress);
        }
        this.offlineMapVersion = v;
        if (offlineMapVersion != null) {
            offlineMapVersion.kvo.addWeakObserver("downloadStatus", kvoOnOfflineMapVersionDownloadStatus, false);
            offlineMapVersion.kvo.addWeakObserver("downloadProgress", kvoOnOfflineMapVersionDownloadProgress, false);
        }
        updateOfflineMapDownloadProgress();
    }

    public void showBookmarks() {
        startActivity(new Intent(this, BookmarksActivity.class));
    }

    /**
     * Shown at most once per activity instance; onCreate resets the flag. If paused, it records
     * shouldShowFeaturesUpdateToastWhenResumed instead of showing.
     */
    private void showFeaturesUpdateToast() {
        if (didShowFeaturesUpdateToast) return;
        didShowFeaturesUpdateToast = true;
        ThreadUtil.runOrPostOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (isPaused) shouldShowFeaturesUpdateToastWhenResumed = true;
                else {
                    shouldShowFeaturesUpdateToastWhenResumed = false;
                    Toast.makeText(MapActivity.this, Strings.getString("msg.featuresUpdateAvailable"), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Same once-only rule as the features toast, using the offline map flags.
     */
    private void showOfflineMapUpdateToast() {
        if (didShowOfflineMapUpdateToast) return;
        didShowOfflineMapUpdateToast = true;
        ThreadUtil.runOrPostOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (isPaused) shouldShowOfflineMapUpdateToastWhenResumed = true;
                else {
                    shouldShowOfflineMapUpdateToastWhenResumed = false;
                    Toast.makeText(MapActivity.this, Strings.getString("msg.offlineMapUpdateAvailable"), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void showSearchInterface() {
        // Pins and bus stops are cleared before the spatial reference check, so they are cleared
        // even when search does not start.
        removeAllPinsAndBusStops();
        final SpatialReference sr = getSpatialReference();
        if (sr == null) return;
        SearchCategoriesActivity.startSearchCategoryActivity(this, sr);
    }

    /**
     * Tests the current map envelope against the given envelope.
     */
    private int testBoundary(final Envelope viewingEnvelope) {
        if (mapView == null) return UNKNOWN;
        return testBoundary(getMapEnvelope(), viewingEnvelope);
    }

    private int testBoundary(final Envelope viewingEnvelope, final Envelope testBoundary) {
        if (mapView == null) return UNKNOWN;
        if (viewingEnvelope == null || viewingEnvelope.getSpatialReference() == null) return UNKNOWN;
        if (testBoundary == null || testBoundary.getSpatialReference() == null) return UNKNOWN;
        try {
            // The test needs an intersection and a view no wider than twice the boundary. With a
            // boundary 10000 units wide, a 25000-unit view is OUTSIDE even if it overlaps.
            final boolean isIntersects = GeometryEngine.intersects(testBoundary, viewingEnvelope);
            double width = testBoundary.getXMax() - testBoundary.getXMin();
            double gap = viewingEnvelope.getXMax() - viewingEnvelope.getXMin();
            if (gap > width * 2) return OUTSIDE;
            return isIntersects ? INSIDE : OUTSIDE;
        } catch (Exception e) {
        }
        return UNKNOWN;
    }

    private void updateOfflineMapDownloadProgress() {
        // The offline icon shows whenever a version is set. The progress disc animates and shows
        // only while downloading, and its progress is 0 without a version.
        final boolean hasVersion = offlineMapVersion != null;
        final boolean isDownloading = hasVersion && offlineMapVersion.getDownloadStatus() == GGOfflineMapVersion.DownloadStatus.Downloading;
        if (offlineMapIcon != null)
            offlineMapIcon.setVisibility(hasVersion ? View.VISIBLE : View.GONE);
        if (offlineMapProgressView != null) {
            offlineMapProgressView.setAnimating(isDownloading);
            offlineMapProgressView.setVisibility(isDownloading ? View.VISIBLE : View.GONE);
            offlineMapProgressView.setProgress(offlineMapVersion == null ? 0 : offlineMapVersion.getDownloadProgress());
        }
    }

    public void updateScaleRuler() {
        if (scaleView == null) return;
        if (mapView == null) return;
        final LinearUnit meter = Settings.getDistanceUnit();
        final double mapWidthMeters = mapView.getMapExtentWidth(meter);
        // The map width in the chosen distance unit is read here, and the redraw is queued on the
        // UI thread together with a traffic-direction button check.
        runOnUiThread(() -> scaleView.update(mapView.getMeasuredWidth(), mapWidthMeters, meter));
        runOnUiThread(new CheckTDButton(this));
        Log.v("HERE", "meter=" + meter + ", scale=" + mapView.getScale());
    }

    public void updateScaleRuler(int delayMillis) {
        // Delays a full ruler update by delayMillis on the main thread.
        ThreadUtil.postOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                updateScaleRuler();
            }
        }, delayMillis);
    }

    /*########################### Inner Class ###########################*/
    class GGMapOnTouchListener extends DefaultMapViewOnTouchListener {
        public GGMapOnTouchListener(Context c) {
            // Needs mapView already assigned, as onCreate does before creating this listener.
            super(c, mapView.getUnderlyingMapView());
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            final float psx = e.getX();
            final float psy = e.getY();
            final android.graphics.Point screenPoint = new android.graphics.Point(Math.round(psx), Math.round(psy));
            // A tap with no map position is not consumed.
            final Point mapPoint = mapView.toMapPoint(screenPoint);
            if (mapPoint == null) return false;
            // An active measurement takes every tap. Otherwise the route module gets the tap
            // first, then features, and identify runs only when neither consumed it.
            if (measurement.isActive()) measurement.onSingleTap(screenPoint, mapPoint);
            else {
                route.onSingleTap(screenPoint, (submitted, routeConsumed) -> {
                    if (!routeConsumed) {
                        features.onSingleTap(screenPoint, (p1, consumed) -> {
                            if (!consumed) identify.onSingleTap(mapPoint);
                        });
                    }
                });
            }
            return true;
        }

        @Override
        public boolean onRotate(MotionEvent event, double rotationAngle) {
            // Consumes the gesture without calling the default handler, so two-finger rotation
            // does not rotate the map.
            return true;
        }
    }

    class GGMapOnBaseLayerStatusChangeListener implements LoadStatusChangedListener {
        @Override
        public void loadStatusChanged(LoadStatusChangedEvent event) {
            final LoadStatus status = event.getNewLoadStatus();
            // On load, the map's spatial reference and boundary are published before the overlays
            // are inserted.
            if (status == LoadStatus.LOADED) {
                Log.i("DSCC", "Map initialized");
                GGLocationManager.mapSpatialReference = mapView.getSpatialReference();
                GeoGuide.getInstance().setMapBoundary(mapView.getMapEnvelope());

                final boolean isAerialPhotoMapEnabled = Settings.isAerialPhotoMapEnabled();
                // Overlay positions start at 1, above the base layer, and move up by one for each
                // enabled aerial street overlay. With both enabled, bus routes go to 3 and P2P to
                // 4; features take as many slots as addLayers returns, then the pins, location,
                // measurement and route layers follow.
                int layerIndex = 1;
                if (isAerialPhotoMapEnabled) {
                    if (Settings.isAeroStreetMapEnabled()) layerIndex++;
                    if (Settings.isAeroStreetNameMapEnabled()) layerIndex++;
                }

                mapView.addLayer(busRouteLayer, layerIndex++);
                mapView.addLayer(P2PLayer, layerIndex++);
                layerIndex = features.addLayers(layerIndex);
                mapView.addLayer(pinLayer, layerIndex++);
                mapView.addLayer(mapView.getGGLocationService().getLayer(), layerIndex++);
                mapView.addLayer(measurementLayer, layerIndex++);
                mapView.addLayer(measurementLayerEditing, layerIndex++);
                route.addLayers(layerIndex++);

                features.refresh();
                // A pending pin takes the callout once and is then cleared; otherwise the existing
                // callout refreshes.
                if (shouldShowFeature == null) callout.refresh();
                else {
                    callout.showCallout(shouldShowFeature, true, true);
                    shouldShowFeature = null;
                }

                for (int i = 0; i < 2; i++) {
                    if (markPoints[i] != null) {
                        PictureMarkerSymbol symbol = PinSymbol.getSymbol(i == 0 ? R.drawable.ic_pin_p2p_mark : R.drawable.ic_pin_p2p_mark_end, 36);
                        // Mark points restored from preferences are converted to the map's spatial
                        // reference before drawing.
                        final Graphic pin = new Graphic(GGUtil.ensureSpatialReference(markPoints[i], mapView.getSpatialReference()), symbol);
                        P2PLayer.getGraphics().add(pin);
                    }
                }

                // The saved extent is restored only after the map has loaded, then the ruler is
                // drawn.
                restoreExtent();
                updateScaleRuler();
            } else if (status == LoadStatus.FAILED_TO_LOAD) {
                // A failed base map load shows a dialog whose OK button only closes it.
                final AlertDialog.Builder builder = new AlertDialog.Builder(MapActivity.this);
                builder.setTitle(R.string.common_appName);
                builder.setMessage(GeoGuide.getContext().getResources().getString(R.string.msg_failedToLoadMap));
                builder.setPositiveButton(Strings.getString("common.ok"), (dialog, which) -> {
                });
                builder.show();
            }
        }

    }
}
