/*
 * Turns the map view's location service on and off for MapActivity together with the DGPS module,
 * and swaps the GPS button icon to match. enabled records the user's choice: start, stop and
 * toggle change it, while onPause and onResume stop and restart the service without touching it,
 * so tracking comes back only if it was on. The accessors return null or false while the map view
 * or its location service is missing.
 */
package mo.gov.dscc.screens.map;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;

import androidx.core.app.ActivityCompat;

import com.esri.arcgisruntime.geometry.Point;

import mo.gov.dscc.R;
import mo.gov.dscc.map64.GGLocationService;
import mo.gov.dscc.util.Log;

public class GGGpsModule {
  private MapActivity activity;
  /**
   * The user's on or off choice, kept across pause and resume.
   */
  private boolean enabled = false;

  GGGpsModule(MapActivity activity) {
    this.activity = activity;
  }

  public Location getLocation() {
    if (activity.mapView == null) {
      return null;
    }
    GGLocationService service = activity.mapView.getGGLocationService();
    if (service == null) {
      return null;
    }

    return service.getLocation();
  }

  public Point getPoint() {

    if (activity.mapView == null) {
      return null;
    }
    GGLocationService service = activity.mapView.getGGLocationService();
    if (service == null) {
      return null;
    }

    // While the service is not started, no point is returned.
    if(!service.isStarted()) {
      return null;
    }

    return service.getPoint();
  }

  private boolean isFineLocationPermissionDenied() {
    return ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED;
  }

  public boolean isStarted() {
    if (activity.mapView == null) {
      return false;
    }

    GGLocationService service = activity.mapView.getGGLocationService();
    if (service == null) {
      return false;
    }

    return service.isStarted();
  }

  public void onPause() {
    // Pausing stops the service but leaves enabled set, so onResume restarts it.
    stopInt();
  }

  public void onResume() {
    if (enabled) {
      startInt();
    }
  }

  public void start() {
    Log.i("DSCC", "Starting location service");
    enabled = true;
    startInt();
  }

  private void startInt() {
    // Without a map view nothing starts, DGPS included. Otherwise DGPS starts first and applies
    // its own resumed and enabled checks.
    if (activity.mapView == null) {
      return;
    }

    // DGPS
    activity.dgps.start();

    GGLocationService service = activity.mapView.getGGLocationService();
    if (service == null) {
      return;
    }

    // Auto-pan is switched on again at every start.
    service.setAutoPan(true);
    service.start();

    if(activity.gpsButton != null) {
      activity.gpsButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_current_location_enabled));
    }
  }

  public void stop() {
    Log.i("DSCC", "Stoping location service");
    enabled = false;
    stopInt();
  }

  private void stopInt() {
    // Without a map view nothing stops, DGPS included, and the icon, map visibility and scale
    // ruler are left untouched.
    if (activity.mapView == null) {
      return;
    }

    // DGPS
    activity.dgps.stop();

    GGLocationService service = activity.mapView.getGGLocationService();
    if (service == null) {
      return;
    }

    service.stop();

    if(activity.gpsButton != null) {
      activity.gpsButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_current_location_disabled));
    }

    activity.ensureMapVisible();
    activity.updateScaleRuler(1000);
  }

  /*
   * Toggle location service.
   */

  public void toggle() {
    if (enabled) {
      stop();
    } else {
      start();
    }
  }
}
