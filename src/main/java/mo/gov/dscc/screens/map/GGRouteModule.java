/*
 * Drives the map screen's routing mode. Two React Native root views, one at the top and one at the
 * bottom, share one React instance and hold the routing UI. Map actions are forwarded to them as
 * device events, and the stops and route results they return are drawn on the map. Stops come in
 * through setStops and are drawn on the stop overlay as pins or numbered circles. A route result
 * comes in through setResult; its segments' lines and markers are drawn on the main and marker
 * overlays, and the map then zooms to them. addLayers must run before anything is drawn, because
 * each refresh does nothing while its overlays are null, and the active flag controls both the
 * activity layout and the routingMode prop.
 */
package mo.gov.dscc.screens.map;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.PointCollection;
import com.esri.arcgisruntime.geometry.Polyline;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay;
import com.esri.arcgisruntime.symbology.CompositeSymbol;
import com.esri.arcgisruntime.symbology.SimpleLineSymbol;
import com.esri.arcgisruntime.symbology.SimpleMarkerSymbol;
import com.esri.arcgisruntime.symbology.Symbol;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.shell.MainReactPackage;
import com.horcrux.svg.SvgPackage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mo.gov.dscc.Config;
import mo.gov.dscc.GeoGuide;
import mo.gov.dscc.Settings;
import mo.gov.dscc.Strings;
import mo.gov.dscc.model.GGCalloutInfo;
import mo.gov.dscc.model.GGRouteMarker;
import mo.gov.dscc.model.GGRouteStop;
import mo.gov.dscc.model.GGString;
import mo.gov.dscc.model.bus.GGBusRouteResultStep;
import mo.gov.dscc.model.bus.GGBusStop;
import mo.gov.dscc.util.ArrayReader;
import mo.gov.dscc.util.ColorUtil;
import mo.gov.dscc.util.GGUtil;
import mo.gov.dscc.util.MapReader;

public class GGRouteModule {

    private static final boolean EnableRouteViews = true;

    private MapActivity activity;
    /**
     * These four overlays are created by addLayers. mainLayer holds route lines, markerLayer holds
     * route markers, stopLayer holds stops, and directionLayer holds what showDirectionMarker
     * draws.
     */
    private GraphicsOverlay mainLayer;
    private GraphicsOverlay markerLayer;
    private GraphicsOverlay stopLayer;
    private GraphicsOverlay directionLayer;

    /**
     * This is the stop list last passed to setStops. Each entry is read for type, key, x, y and
     * number, and the list also goes back to the top view as its stops prop.
     */
    private ArrayReader stops;
    /**
     * This is the route result last passed to setResult. Its segments array holds lines and
     * markers, and it is also sent as the result prop.
     */
    private MapReader result;
    /**
     * This is true while routing mode is shown. findBusRoute and onClickAddButton set it, dismiss
     * clears it, and it is passed to the activity layout and the routingMode prop.
     */
    private boolean active = false;

    ReactRootView topView;
    /**
     * This is the height last reported for the top view. Only a changed value triggers
     * requestLayout.
     */
    int topViewHeight;

    ReactRootView bottomView;
    int bottomViewHeight;

    /**
     * Both root views share this one React host. sendReactEvent goes through its current context,
     * so events sent before initRouteView runs, or before that context exists, are dropped.
     */
    private ReactInstanceManager mReactInstanceManager;


    GGRouteModule(MapActivity activity) {
        this.activity = activity;
    }

    /**
     * Creates the four overlays and inserts them at consecutive positions starting at index. It
     * returns the next free index so the caller can stack more layers; for example, index 3 fills
     * positions 3 to 6 and returns 7.
     */
    int addLayers(int index) {
        mainLayer = new GraphicsOverlay();
        activity.mapView.addLayer(mainLayer, index++);
        markerLayer = new GraphicsOverlay();
        activity.mapView.addLayer(markerLayer, index++);
        stopLayer = new GraphicsOverlay();
        activity.mapView.addLayer(stopLayer, index++);
        directionLayer = new GraphicsOverlay();
        activity.mapView.addLayer(directionLayer, index++);

        return index;
    }

    /**
     * Appends each [x, y] pair to points. Only elements 0 and 1 of each inner array are read, and
     * nothing happens if either argument is null.
     */
    void addPath(ArrayReader coordinates, PointCollection points) {
        if (points == null || coordinates == null) return;

        for (int i = 0; i < coordinates.size(); i++) {
            ArrayReader coords = coordinates.getArray(i);
            double x = coords.getDouble(0);
            double y = coords.getDouble(1);
            points.add(x, y);
        }
    }

    /**
     * First clears the pins and bus stops the activity is showing, then sends an AddStop event.
     * The event's stop is a pin keyed by its coordinates, and its currentLocation is the GPS fix,
     * or null when there is none. A null point returns right after the clear, without sending
     * anything.
     */
    void addStop(Point mapPoint, GGString label) {
        activity.removeAllPinsAndBusStops();

        if (mapPoint == null) return;

        double x = mapPoint.getX();
        double y = mapPoint.getY();

        WritableMap data = Arguments.createMap();

        WritableMap stop = Arguments.createMap();
        stop.putDouble("x", x);
        stop.putDouble("y", y);
        stop.putString("type", "pin");
        // The key is the two doubles joined by a comma; for example, x 1.5 and y 2.0 give
        // "1.5,2.0".
        stop.putString("key", x + "," + y);
        stop.putMap("label", label == null ? null : label.toWritableMap());

        data.putMap("stop", stop);

        Point gpsPoint = activity.gps.getPoint();

        WritableMap gps = null;
        if (gpsPoint != null) {
            gps = Arguments.createMap();
            gps.putDouble("x", gpsPoint.getX());
            gps.putDouble("y", gpsPoint.getY());
            gps.putString("type", "gps");
            gps.putString("key", "gps");
        }
        data.putMap("currentLocation", gps);

        sendReactEvent("AddStop", data);
    }

    /**
     * Closes the callout only when it is showing a route stop with this key. Callouts for other
     * features, or for other stops, stay open.
     */
    void blurRouteStop(String key) {
        GGCalloutInfo info = GeoGuide.getInstance().getCalloutInfo();

        if (info == null) return;

        if (!(info.feature instanceof GGRouteStop)) return;

        GGRouteStop stop = (GGRouteStop) info.feature;

        if (TextUtils.equals(stop.getKey(), key)) {
            dismissCallout();
        }
    }

    /**
     * Leaves routing mode. Clearing stops and result empties the stop, route, marker and direction
     * overlays; then the layout is recomputed with active false, and the top view gets the emptied
     * props.
     */
    void dismiss() {
        stops = null;
        refreshStopLayer();

        result = null;
        refreshRoute();

        active = false;
        requestLayout();
        setProps();
    }

    void dismissCallout() {
        activity.callout.removeCallout();
    }

    /**
     * Turns routing mode on and sends a FindBusRoute event asking the React side to plan a route
     * between two bus stops. Each stop is sent as a pin keyed by its feature key, and nothing
     * changes if either stop is null.
     */
    public void findBusRoute(GGBusStop start, GGBusStop end) {
        if (start == null || end == null) return;
        activity.removeAllPinsAndBusStops();

        active = true;
        requestLayout();

        WritableMap data = Arguments.createMap();

        WritableMap startStop = Arguments.createMap();
        startStop.putDouble("x", start.getX());
        startStop.putDouble("y", start.getY());
        startStop.putString("type", "pin");
        startStop.putString("key", start.getFeatureKey());
        GGString startLabel = start.getCalloutTitle();
        startStop.putMap("label", startLabel == null ? null : startLabel.toWritableMap());

        data.putMap("start", startStop);

        WritableMap endStop = Arguments.createMap();
        endStop.putDouble("x", end.getX());
        endStop.putDouble("y", end.getY());
        endStop.putString("type", "pin");
        endStop.putString("key", end.getFeatureKey());
        GGString endLabel = end.getCalloutTitle();
        endStop.putMap("label", endLabel == null ? null : endLabel.toWritableMap());

        data.putMap("end", endStop);

        sendReactEvent("FindBusRoute", data);
    }

    /**
     * Searches every segment's markers in the current result, in order, and returns the first
     * entry whose key matches. Only markers are searched, not lines; null entries are skipped, and
     * null is returned when there is no result or no match.
     */
    MapReader findRouteMarker(String key) {
        if (result == null) return null;

        ArrayReader segments = result.getArray("segments");
        if (segments == null) return null;

        for (int i = 0; i < segments.size(); i++) {

            MapReader segment = segments.getMap(i);

            if (segment == null) continue;

            ArrayReader markers = segment.getArray("markers");
            if (markers == null) continue;

            for (int j = 0; j < markers.size(); j++) {

                MapReader marker = markers.getMap(j);

                if (marker == null) continue;

                if (TextUtils.equals(marker.getString("key"), key)) {
                    return marker;
                }
            }
        }

        return null;
    }

    /**
     * Returns the first stop entry whose key matches, skipping null entries. It returns null when
     * no stops are set or none match.
     */
    MapReader findRouteStop(String key) {
        if (stops == null) return null;

        for (int i = 0; i < stops.size(); i++) {

            MapReader stop = stops.getMap(i);

            if (stop == null) continue;

            if (TextUtils.equals(stop.getString("key"), key)) {
                return stop;
            }
        }

        return null;
    }

    /**
     * Wraps the matching marker entry in a GGRouteMarker using the map's spatial reference and
     * shows it in the callout. An unknown key shows nothing.
     */
    void focusRouteMarker(String key, boolean allowAdd, boolean showAction) {

        MapReader data = findRouteMarker(key);
        if (data == null) return;

        GGRouteMarker marker = new GGRouteMarker(data, activity.getSpatialReference());

        activity.callout.showCallout(marker, showAction, allowAdd);
    }

    /**
     * Does the same for a stop entry, wrapping it in a GGRouteStop; an unknown key shows nothing.
     */
    void focusRouteStop(String key, boolean allowAdd, boolean showAction) {

        MapReader data = findRouteStop(key);
        if (data == null) return;

        GGRouteStop stop = new GGRouteStop(data, activity.getSpatialReference());

        activity.callout.showCallout(stop, showAction, allowAdd);
    }

    /**
     * Builds the top view's props: language, route server from config, routingMode from active,
     * and the current stops and result converted to a list and a bundle. When stops or result is
     * unset, null is passed to the converter.
     */
    Bundle getProps() {
        Bundle props = new Bundle();
        props.putString("lang", Settings.getLanguageCode());
        props.putString("routeServer", Config.getConfigString("routeServer", null));
        props.putBoolean("routingMode", active);

        props.putSerializable("stops", Arguments.toList(stops == null ? null : stops.unwrap()));
        props.putBundle("result", Arguments.toBundle(result == null ? null : result.unwrap()));

        return props;
    }

    /**
     * Builds one React instance with the main, routing and SVG packages; it loads the bundled
     * asset, with developer support off. Two root views are mounted on it: JCRouteTopView pinned
     * to the top of layout with getProps, and JCRouteBottomView pinned to the bottom with no
     * initial props.
     */
    void initRouteView(RelativeLayout layout) {
        mReactInstanceManager = ReactInstanceManager.builder()
                .setApplication(activity.getApplication())
                .setCurrentActivity(activity)
                .setBundleAssetName("index.android.bundle")
                .setJSMainModulePath("index.android")
                .addPackage(new MainReactPackage())
                .addPackage(new RoutingPackage())
                .addPackage(new SvgPackage())
                .setUseDeveloperSupport(false)
                .setInitialLifecycleState(LifecycleState.RESUMED)
                .build();

        topView = new ReactRootView(activity);
        topView.startReactApplication(mReactInstanceManager, "JCRouteTopView", getProps());
        topView.setId(View.generateViewId());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        layout.addView(topView, params);

        bottomView = new ReactRootView(activity);
        bottomView.startReactApplication(mReactInstanceManager, "JCRouteBottomView", null);
        bottomView.setId(View.generateViewId());
        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        layout.addView(bottomView, params);
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Turns a coordinate array into a polyline graphic. A null sr falls back to the map's spatial
     * reference, and a null path gives a polyline with no points because addPath returns early.
     */
    private Graphic makeGraphic(ArrayReader path, Symbol symbol, Map<String, Object> attrs, SpatialReference sr) {

        if (sr == null) {
            sr = activity.getSpatialReference();
        }

        PointCollection pc = new PointCollection(sr);
        addPath(path, pc);

        Polyline polyline = new Polyline(pc, sr);

        return new Graphic(polyline, attrs, symbol);
    }

    private Symbol makeLineSymbol(int lineColor, float lineWidth, int outlineColor, float outlineWidth, SimpleLineSymbol.Style style) {
        List<Symbol> symbols = new ArrayList<>();

        if (outlineWidth > 0 && outlineColor != Color.TRANSPARENT) {
            Symbol outlineSymbol = new SimpleLineSymbol(style, outlineColor, lineWidth + outlineWidth + outlineWidth);
            symbols.add(outlineSymbol);
        }

        Symbol lineSymbol = new SimpleLineSymbol(style, lineColor, lineWidth);
        symbols.add(lineSymbol);

        return new CompositeSymbol(symbols);
    }

    /**
     * Converts one marker entry into a graphic whose attributes hold module routing, its type and
     * its key; tap handling later reads that key. A line entry becomes a styled polyline, and any
     * other entry becomes a point whose symbol depends on its type. Unknown types, empty
     * coordinate lists and points at 0,0 return null, and callers skip those.
     */
    Graphic makeMarkerGraphic(MapReader marker) {
        if (marker == null) return null;

        SpatialReference sr = activity.getSpatialReference();

        String type = marker.getString("type");
        String key = marker.getString("key");

        Map<String, Object> attrs = new HashMap<>();
        attrs.put("module", "routing");
        attrs.put("type", type);
        attrs.put("key", key);

        if ("line".equals(type)) {

            // The coordinates come from line, falling back to points when line is missing or
            // empty.
            ArrayReader coordinates = marker.getArray("line");
            if (coordinates == null || coordinates.size() == 0) {
                coordinates = marker.getArray("points");
            }
            if (coordinates == null || coordinates.size() == 0) return null;

            int lineColor = ColorUtil.parse(marker.getString("color"));
            // Width defaults to 8 and outline width to 0, so an entry without outlineWidth is
            // drawn with no outline.
            float lineWidth = marker.hasKey("width") ? (float) marker.getDouble("width") : 8;

            int outlineColor = ColorUtil.parse(marker.getString("outlineColor"));
            float outlineWidth = marker.hasKey("outlineWidth") ? (float) marker.getDouble("outlineWidth") : 0;

            String styleStr = marker.getString("style");
            // A missing or unrecognised style name stays solid.
            SimpleLineSymbol.Style style = SimpleLineSymbol.Style.SOLID;
            if ("dash".equals(styleStr)) {
                style = SimpleLineSymbol.Style.DASH;
            }
            else if ("dot".equals(styleStr)) {
                style = SimpleLineSymbol.Style.DOT;
            }
            else if ("dash-dot".equals(styleStr)) {
                style = SimpleLineSymbol.Style.DASH_DOT;
            }
            else if ("dash-dot-dot".equals(styleStr)) {
                style = SimpleLineSymbol.Style.DASH_DOT_DOT;
            }
            else if ("null".equals(styleStr)) {
                style = SimpleLineSymbol.Style.NULL;
            }
            else if ("solid".equals(styleStr)) {
                style = SimpleLineSymbol.Style.SOLID;
            }

            Symbol symbol = makeLineSymbol(lineColor, lineWidth, outlineColor, outlineWidth, style);

            return makeGraphic(coordinates, symbol, attrs, sr);
        }


        double x = marker.getDouble("x");
        double y = marker.getDouble("y");
        // An exact 0,0 position counts as having no location, and no graphic is made.
        if (x == 0 && y == 0) return null;

        Point pt = new Point(x, y, sr);
        Symbol symbol = null;

        String text = marker.getString("label");

        // The bus types map to the bus module's stop marker styles and use the label as text. The
        // text type builds its symbol from the whole entry, and the image type loads from url at
        // 36 by 36 unless width or height is given.
        if ("busGetOn".equals(type)) {
            symbol = GGBusModule.makeSymbol(GGBusRouteResultStep.GGBusStopMarkerSymbolStyle.GetOn, text);
        }
        else if ("busGetOff".equals(type)) {
            symbol = GGBusModule.makeSymbol(GGBusRouteResultStep.GGBusStopMarkerSymbolStyle.GetOff, text);
        }
        else if ("busChange".equals(type)) {
            symbol = GGBusModule.makeSymbol(GGBusRouteResultStep.GGBusStopMarkerSymbolStyle.Change, text);
        }
        else if ("busWalk".equals(type)) {
            symbol = GGBusModule.makeSymbol(GGBusRouteResultStep.GGBusStopMarkerSymbolStyle.Walk, text);
        }
        else if ("busStop".equals(type)) {
            symbol = GGBusModule.makeSymbol(GGBusRouteResultStep.GGBusStopMarkerSymbolStyle.Bus, text);
        }
        else if ("text".equals(type)) {
            symbol = SymbolUtil.makeSymbol(marker);
        }
        else if ("image".equals(type)) {
            String url = marker.getString("url");
            int width = marker.getInt("width", 36);
            int height = marker.getInt("height", 36);

            symbol = ImageSymbol.makeUrlImageSymbol(url, width, height);
        }

        return symbol == null ? null : new Graphic(pt, attrs, symbol);
    }

    /**
     * Handles the callout's add action: sends the tapped point and its label as a new stop, then
     * turns routing mode on.
     */
    void onClickAddButton(GGCalloutInfo info) {
        if (info == null) return;

        addStop(info.mapPoint, info.getLabel());
        active = true;
        requestLayout();
    }

    /**
     * Asks the React side to remove the callout's stop, identified by key, and ignores callouts
     * that are not showing a route stop. The local stop list does not change here; it changes only
     * through setStops.
     */
    void onClickRemoveButton(GGCalloutInfo info) {
        if (info == null) return;

        if (!(info.feature instanceof GGRouteStop)) return;

        GGRouteStop stop = (GGRouteStop) info.feature;

        String key = stop.getKey();

        WritableMap data = Arguments.createMap();
        data.putString("key", key);

        sendReactEvent("RemoveStop", data);
    }

    public void onCreateOptionMenu(Menu menu) {

    }

    /**
     * Resolves a tap in two steps. A hit on stopLayer focuses that stop and reports true;
     * otherwise onSingleTapStep2 tries markerLayer. Each path ends in exactly one callback call,
     * reporting whether routing handled the tap.
     */
    public void onSingleTap(android.graphics.Point screenPoint, GGUtil.BooleanCallback callback) {

        if (stopLayer != null) {
            activity.mapView.identifyGraphics(stopLayer, screenPoint, (e, graphic) -> {
                if (graphic != null) {
                    Map<String, Object> attrs = graphic.getAttributes();
                    // A callout opened by a tap shows the action but never offers the add option.
                    focusRouteStop((String) attrs.get("key"), false, true);

                    callback.invoke(null, true);
                }
                else {
                    onSingleTapStep2(screenPoint, callback);
                }
            });
        }
        else {
            onSingleTapStep2(screenPoint, callback);
        }
    }

    /**
     * Runs the same hit test on the marker layer. A miss, or a missing layer, reports false.
     */
    private void onSingleTapStep2(android.graphics.Point screenPoint, GGUtil.BooleanCallback callback) {
        if (markerLayer != null) {
            activity.mapView.identifyGraphics(markerLayer, screenPoint, (e, graphic) -> {
                if (graphic != null) {
                    Map<String, Object> attrs = graphic.getAttributes();
                    focusRouteMarker((String) attrs.get("key"), false, true);

                    callback.invoke(null, true);
                }
                else {
                    callback.invoke(null, false);
                }
            });
        }
        else {
            callback.invoke(null, false);
        }
    }

    /**
     * Redraws the route from result. All three route overlays, including the direction overlay,
     * are cleared first, so a null result or missing segments leaves them empty. Each segment's
     * lines then go to mainLayer and its markers to markerLayer, and any entry makeMarkerGraphic
     * rejects is dropped; the stop overlay is not touched.
     */
    void refreshRoute() {

        if (mainLayer == null || markerLayer == null || directionLayer == null) {
            return;
        }

        mainLayer.getGraphics().clear();
        markerLayer.getGraphics().clear();
        directionLayer.getGraphics().clear();

        if (result != null) { // route

            ArrayReader segments = result.getArray("segments");
            if (segments == null) return;

            for (int i = 0; i < segments.size(); i++) {

                MapReader segment = segments.getMap(i);
                if (segment == null) continue;

                ArrayReader lines = segment.getArray("lines");
                if (lines != null) {
                    for (int j = 0; j < lines.size(); j++) {
                        Graphic graphic = makeMarkerGraphic(lines.getMap(j));
                        if (graphic != null) {
                            mainLayer.getGraphics().add(graphic);
                        }
                    }
                }

                ArrayReader markers = segment.getArray("markers");
                if (markers != null) {
                    for (int j = 0; j < markers.size(); j++) {
                        Graphic graphic = makeMarkerGraphic(markers.getMap(j));
                        if (graphic != null) {
                            markerLayer.getGraphics().add(graphic);
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the stop overlay from stops. Entries with no type or no key, entries of type blank,
     * and entries at exactly 0,0 are skipped.
     */
    void refreshStopLayer() {

        if (stopLayer == null) return;

        stopLayer.getGraphics().clear();

        SpatialReference sr = activity.getSpatialReference();

        if (stops != null) {
            for (int i = 0; i < stops.size(); i++) {

                MapReader stop = stops.getMap(i);

                String type = stop.getString("type");
                String key = stop.getString("key");

                if (TextUtils.isEmpty(type) || "blank".equals(type) || TextUtils.isEmpty(key)) {
                    continue;
                }

                double x = stop.getDouble("x");
                double y = stop.getDouble("y");
                if (x == 0 && y == 0) continue;

                Point pt = new Point(x, y, sr);

                // numbered stops get a circle with the number, others a pin
                int number = stop.getInt("number");
                // Any number above zero, for example 3, is drawn as the text "3" inside a circle.
                Symbol symbol = number > 0
                        ? SymbolUtil.makeSymbol(SimpleMarkerSymbol.Style.CIRCLE, 0xFFFFFFFF, 0xFF000000, 36, 2, 14, String.valueOf(number), 0)
                        : SymbolUtil.makePinSymbol();

                // These are the same attribute keys that marker graphics use, so the tap handlers
                // can read key back from either layer.
                Map<String, Object> attrs = new HashMap<>();
                attrs.put("module", "routing");
                attrs.put("type", type);
                attrs.put("key", key);

                Graphic graphic = new Graphic(pt, attrs, symbol);
                stopLayer.getGraphics().add(graphic);
            }
        }
    }

    /**
     * Passes only the active flag to the activity layout; the stored view heights are not passed
     * here.
     */
    void requestLayout() {
        activity.layout.setLayout(null, null, active);
    }

    /**
     * Emits a device event to JavaScript. The event is dropped without any error when the React
     * instance, its current context or the emitter is not available, for example before
     * initRouteView has run.
     */
    void sendReactEvent(String key, Object value) {
        if (mReactInstanceManager == null) return;

        ReactContext reactContext = mReactInstanceManager.getCurrentReactContext();
        if (reactContext == null) return;

        DeviceEventManagerModule.RCTDeviceEventEmitter emitter = reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
        if (emitter == null) return;

        emitter.emit(key, value);
    }

    /**
     * Only a changed height triggers a relayout, so repeated reports of the same size are ignored.
     */
    void setBottomViewHeight(int height) {
        if (bottomViewHeight == height) return;

        bottomViewHeight = height;
        requestLayout();
    }

    /**
     * Pushes fresh props to the top view only; the bottom view was started without props and is
     * never updated. It does nothing before initRouteView.
     */
    void setProps() {
        if (topView == null) return;

        topView.setAppProperties(getProps());
    }

    /**
     * Installs a new route result: redraws it, closes any open callout (which may belong to the
     * previous result), then fits the map to the new route.
     */
    void setResult(MapReader result) {
        this.result = result;
        refreshRoute();

        dismissCallout();

        zoomToRoute();
    }

    /**
     * Stores the new stop list, sends it to the top view's props, and redraws the stop overlay.
     */
    void setStops(ArrayReader stops) {
        this.stops = stops;

        setProps();
        refreshStopLayer();
    }

    void setTopViewHeight(int height) {
        if (topViewHeight == height) return;

        topViewHeight = height;
        requestLayout();
    }

    /**
     * Replaces the direction overlay with graphics built from the items array of the map passed
     * in, which is the argument and not the stored route result. Passing null just clears the
     * overlay.
     */
    void showDirectionMarker(MapReader result) {
        if (directionLayer == null) return;

        directionLayer.getGraphics().clear();
        if (result == null) return;

        ArrayReader items = result.getArray("items");
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                Graphic graphic = makeMarkerGraphic(items.getMap(i));
                if (graphic != null) {
                    directionLayer.getGraphics().add(graphic);
                }
            }
        }
    }

    /**
     * Offers two ways to add a stop. Index 0 opens the activity's search and index 1 opens its
     * bookmarks, while cancel only closes the dialog.
     */
    void showSearchInterface() {
        final String title = Strings.getString("p2p.addStop");
        final String cancel = Strings.getString("common.cancel");
        final String search = Strings.getString("menu.search");
        final String bookmark = Strings.getString("common.bookmark");

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);

        final String[] labels = new String[] { search, bookmark  };
        builder.setItems(labels, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    activity.showSearchInterface();
                }
                else if (which == 1) {
                    activity.showBookmarks();
                }
            }
        });

        builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // do nothing
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Converts the geometry to the map's spatial reference, then zooms with the padding truncated
     * to an int.
     */
    public void zoomToGeometry(Geometry geometry, double padding, boolean zoom) {
        Geometry geo = activity.ensureSpatialReference(geometry);
        activity.mapView.zoomToGeometry(geo, (int)padding);
    }

    /**
     * Fits the map to the union of every route line and marker extent, widened by a quarter of the
     * total width and height on each side. For example, an x range of 100 to 200 becomes 75 to
     * 225. Nothing moves when there are no line graphics.
     */
    void zoomToRoute() {
        if (mainLayer == null || mainLayer.getGraphics().size() == 0) return;

        // Starting min at MAX_VALUE and max at -MAX_VALUE lets the first extent set all four
        // bounds.
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;

        for (Graphic graphic : mainLayer.getGraphics()) {
            Envelope extent = graphic.getGeometry().getExtent();

            minX = Math.min(minX, extent.getXMin());
            maxX = Math.max(maxX, extent.getXMax());
            minY = Math.min(minY, extent.getYMin());
            maxY = Math.max(maxY, extent.getYMax());
        }

        for (Graphic graphic : markerLayer.getGraphics()) {
            Envelope extent = graphic.getGeometry().getExtent();

            minX = Math.min(minX, extent.getXMin());
            maxX = Math.max(maxX, extent.getXMax());
            minY = Math.min(minY, extent.getYMin());
            maxY = Math.max(maxY, extent.getYMax());
        }

        double dx = (maxX - minX) * 0.25;
        double dy = (maxY - minY) * 0.25;

        SpatialReference sr = activity.getSpatialReference();

        Envelope envelope = new Envelope(minX - dx, minY - dy, maxX + dx, maxY + dy, sr);

        activity.mapView.setExtentAnimated(envelope, true);
    }
}
