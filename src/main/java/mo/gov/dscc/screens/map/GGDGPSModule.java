/*
 * Feeds GPS fixes from the Android LocationManager into a DGPS core. When the core has a usable
 * server correction, modifyLocation swaps the corrected latitude and longitude into GPS-provider
 * locations. The enabled flag is persisted in Settings, and start runs only while the activity is
 * resumed and the module is enabled, with fine-location permission and a configured DGPS server.
 * onResume, onPause and setEnabled drive start and stop, and onActivityCreated must run before
 * start because it obtains the LocationManager. A new core is built on each start and released on
 * stop.
 */
package mo.gov.dscc.screens.map;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import dgps.sdk.core.DGPS_Result;
import dgps.sdk.core.DgpsCore;
import dgps.sdk.core.DgpsCoreConfig;

import java.util.ArrayList;

import mo.gov.dscc.Config;
import mo.gov.dscc.Settings;
import mo.gov.dscc.map64.LocationModifier;

public class GGDGPSModule implements LocationModifier {
  private final static boolean ShowsDebugMessage = false;

  private final int REQUEST_PREMISSION_CODE = 1010;
  private DgpsCore core;
  private boolean started;
  /**
   * The constructor overwrites this default with the saved setting.
   */
  private boolean enabled = true;
  /**
   * True only between onResume and onPause; start does nothing outside that window.
   */
  private boolean activityActive;

  private MapActivity activity;
  private LocationManager locMan;
  /**
   * Set by each GPS-provider modifyLocation call; null when no correction was available.
   */
  Location correctedLocation;

  GGDGPSModule(MapActivity activity) {
    this.enabled = Settings.isDGPSEnabled();
    this.activity = activity;
  }

  public boolean isEnabled() {
    return enabled;
  }

  /**
   * Enables or disables the DGPS
   */

  void setEnabled(boolean enabled) {
    // Enabling without fine-location permission is silently refused and the saved setting stays as
    // it was, while disabling always proceeds.
    if (enabled && isFineLocationPermissionDenied()) {
      return;
    }

    Settings.setDGPSEnabled(enabled);
    this.enabled = enabled;

    // Enabling while paused only saves the flag; onResume starts the core later.
    if (enabled) {
      if (activityActive) {
        start();
      }
    } else {
      stop();
    }
  }

  private boolean isFineLocationPermissionDenied() {
    return ActivityCompat.checkSelfPermission(this.activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED;
  }

  boolean isStarted() {
    return started;
  }

  @Override
  public Location modifyLocation(String provider, Location location) {
    // Only GPS-provider fixes are corrected, and other providers pass through unchanged.
    if (LocationManager.GPS_PROVIDER.equals(provider)) {
      updateCorrectedLocation();
      if (correctedLocation == null) {
        return location;
      }
      // A copy is modified so the caller's Location is left alone, and only latitude and longitude
      // are replaced; accuracy, time and other fields come from the original fix.
      location = new Location(location);
      location.setLatitude(correctedLocation.getLatitude());
      location.setLongitude(correctedLocation.getLongitude());
    }

    return location;
  }

  void onActivityCreated() {
    // locMan must be set here before start or stop use it.
    locMan = (LocationManager) (activity.getSystemService(Context.LOCATION_SERVICE));
    requestPermissions();
  }

  void onResume() {
    activityActive = true;

    if (enabled) {
      start();
    }
  }

  void onPause() {
    activityActive = false;

    stop();
  }

  private void requestPermissions() {
    // Runtime permissions exist from API 23 on; only the permissions not yet granted are
    // requested, and the result comes back to the activity under REQUEST_PREMISSION_CODE.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      ArrayList<String> permissions = new ArrayList<>();
      permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
      permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
      permissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
      permissions.add(Manifest.permission.READ_PHONE_STATE);
      permissions.add(Manifest.permission.ACCESS_WIFI_STATE);
      permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
      permissions.add(Manifest.permission.INTERNET);

      ArrayList<String> requestingPermissions = new ArrayList<String>();
      for (String permission : permissions) {
        if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
          requestingPermissions.add(permission);
        }
      }

      if (requestingPermissions.size() > 0) {
        activity.requestPermissions((String[])requestingPermissions.toArray(new String[0]), REQUEST_PREMISSION_CODE);
      }
    }
  }

  void start() {
    if (!activityActive || !enabled) {
      return;
    }

    if (isFineLocationPermissionDenied()) {
      return;
    }

    // A missing or empty server setting leaves the module stopped without error, and started stays
    // false.
    String dgpsServer = Config.getDGPSServer();
    if (dgpsServer == null || dgpsServer.length() == 0) {
      return;
    }

    DgpsCoreConfig config = new DgpsCoreConfig();
    config.SetRemoteSvrIPandPort(Config.getDGPSServer(), Config.getDGPSPort());
    config.SetUserNamePassword(Config.getDGPSUser(), Config.getDGPSPassword());
    config.SetDeviceIdentity(activity);
    config.SetSDKLogConfig(true, true, true, true);

    core = new DgpsCore(config);

    // The core receives both raw NMEA sentences and GPS updates at the fastest rate, with 0 ms and
    // 0 m thresholds.
    if (ActivityCompat.checkSelfPermission(this.activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
      String locationProvider = LocationManager.GPS_PROVIDER;
      locMan.addNmeaListener(core);
      locMan.requestLocationUpdates(locationProvider, 0, 0, core);
    }

    core.StartDGPS();
    started = true;
  }

  void stop() {
    // When no core exists, only started is reset.
    if (core != null) {
      locMan.removeUpdates(core);
      locMan.removeNmeaListener(core);
      core.StopDGPS();
      core = null;
    }

    started = false;
  }

  /**
   * Toggles the DGPS
   */
  void toggle() {
    if (enabled) {
      setEnabled(false);
    } else {
      setEnabled(true);
    }
  }

  /**
   * The do-while(false) lets each failed check break out with correctedLocation left null, so
   * stale corrections are never reused.
   */
  private void updateCorrectedLocation() {
    correctedLocation = null;
    do {
      if (!enabled || core == null) {
        break;
      }

      DGPS_Result dgps = core.GetLastDGPSResult();
      if (dgps == null) {
        break;
      }

      // A result not yet updated from the server, or one with insufficient server response, gives
      // no correction.
      if (!dgps.IsAlreadyUpdatedFromDGPSServer()) {
        break;
      }

      if (dgps.IsInsufficientResponseFromServer()) {
        break;
      }

      double latitude;
      double longitude;
      // In delta mode the server values are offsets added to the original fix, so 22.19 plus
      // 0.0001 gives 22.1901; otherwise they are absolute coordinates.
      if (dgps.IsDeltaCorrectionFromServer()) {
        latitude = dgps.GetOriginalFix_Latitude() + dgps.GetCorrected_Latitude();
        longitude = dgps.GetOriginalFix_Longitude() + dgps.GetCorrected_Longitude();
      } else {
        latitude = dgps.GetCorrected_Latitude();
        longitude = dgps.GetCorrected_Longitude();
      }

      correctedLocation = new Location("dgps");
      correctedLocation.setLatitude(latitude);
      correctedLocation.setLongitude(longitude);
    } while (false);
  }
}
