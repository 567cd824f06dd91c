/*
 * Exposes the GPS layer of a GGMapView: most getters and setters read or write fields of the
 * GpsLayer built in the constructor, while start and stop drive its lifecycle. The two symbol
 * setters also redraw the position marker at once when the layer is in the matching active or
 * inactive state and already has a point. Both setters reuse one marker graphic, adding it on
 * first use and updating it afterwards.
 */
package mo.gov.dscc.map64;

import android.graphics.Color;
import android.location.Location;

import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay;
import com.esri.arcgisruntime.symbology.Symbol;

import mo.gov.dscc.util.Log;

public class GGLocationService {
    public static final String GGLocationDidUpdateNotification = "GGLocationDidUpdateNotification";

    static final int lineColor = Color.argb(0xff, 129, 172, 229);
    static final int symbolColor = Color.argb(0x58, 139, 195, 226);

    final GpsLayer gpsLayer;
    private GGMapView mapView;

    GGLocationService(GGMapView m) {
        gpsLayer = new GpsLayer(m.getContext(), this, m);
        mapView = m;
    }

    public GraphicsOverlay getLayer() {
        return gpsLayer.getOverlay();
    }

    public Location getLocation() {
        // Hands out a copy made by Location's copy constructor, so callers can't change the
        // layer's stored fix; null when the layer holds none.
        return (gpsLayer.location == null)? null: new Location(gpsLayer.location);
    }

    public float getMaxAccuracyCircleSize() {
        return gpsLayer.getMaxCircleSize();
    }

    public void setMaxAccuracyCircleSize(float f) {
        gpsLayer.setMaxCircleSize(f);
    }

    public Point getPoint() {
        return gpsLayer.point;
    }

    public Symbol getSymbol() {
        return gpsLayer.getActiveSymbol();
    }

    public void setSymbol(Symbol sym) {
        // The symbol is stored even when not shown; the marker is drawn only if the layer is
        // active and has a point, creating the graphic on first use and updating it afterwards.
        gpsLayer.activeSymbol = sym;
        if (!gpsLayer.inactive && gpsLayer.point != null) {
            Graphic g = new Graphic(mapView.ensureSpatialReference(gpsLayer.point), gpsLayer.getActiveSymbol());
            if (gpsLayer.symbolGraphic == null) {
                gpsLayer.symbolGraphic = gpsLayer.addGraphic(g);
            } else {
                gpsLayer.updateGraphic(gpsLayer.symbolGraphic, g);
            }
        }
    }

    public boolean isAccuracyCircleOn() {
        return gpsLayer.accuracyCircleOn;
    }
    public void setAccuracyCircleOn(boolean b) {
        gpsLayer.setAccuracyCircleOn(b);
    }

    public boolean isAutoPan() {
        return gpsLayer.autoPan;
    }

    public void setAutoPan(boolean b) {
        gpsLayer.autoPan = b;
    }

    public boolean isBearingOn() {
        return gpsLayer.bearingOn;
    }



    public boolean isStarted() {
        return gpsLayer.started;
    }

    void logLocation(String title, Location location) {
        // The pattern uses indexed MessageFormat-style placeholders: accuracy to one decimal,
        // latitude and longitude to six.
        Log.i("DSCC",  "Location: {0}: {1} provider, accuracy {2,number,#.#}, lat/lng: {3,number,#.######}, {4,number,#.######}",
                title, location.getProvider(), location.getAccuracy(), location.getLatitude(), location.getLongitude());
    }

    public void onNetworkStatusChanged() {
        gpsLayer.onNetworkStatusChanged();
    }

    public void setInactiveSymbol(Symbol sym) {
        // Mirror of setSymbol for the inactive state: the marker redraws only while the layer is
        // inactive.
        gpsLayer.inactiveSymbol = sym;
        if (gpsLayer.inactive && gpsLayer.point != null) {
            Graphic g = new Graphic(mapView.ensureSpatialReference(gpsLayer.point), gpsLayer.getInactiveSymbol());
            if (gpsLayer.symbolGraphic == null) {
                gpsLayer.symbolGraphic = gpsLayer.addGraphic(g);
            } else {
                gpsLayer.updateGraphic(gpsLayer.symbolGraphic, g);
            }
        }
    }

    public void start() {
        gpsLayer.start();
    }

    public void stop() {
        gpsLayer.shutdownGps();
    }
}
