/*
 * Shows the device position on an ArcGIS map as a marker dot and an accuracy circle in its own
 * graphics overlay, fed by Android LocationManager fixes from the network and GPS providers.
 * start() greys out any saved dot, registers for updates through requestLocationUpdate and shows
 * the overlay. Location callbacks then filter fixes through isLocationBetter and pass accepted
 * ones to updateLocation, which redraws the circle and dot and pans the map when the dot leaves
 * the view. The fields location, point, inactive and angle carry the current fix and marker state
 * between these calls, and shutdownGps or recycle remove the listener.
 */
package mo.gov.dscc.map64;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.Polygon;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay;
import com.esri.arcgisruntime.symbology.MarkerSymbol;
import com.esri.arcgisruntime.symbology.PictureMarkerSymbol;
import com.esri.arcgisruntime.symbology.SimpleFillSymbol;
import com.esri.arcgisruntime.symbology.SimpleLineSymbol;
import com.esri.arcgisruntime.symbology.SimpleMarkerSymbol;
import com.esri.arcgisruntime.symbology.Symbol;
import com.esri.arcgisruntime.symbology.TextSymbol;

import mo.gov.dscc.Notification;
import mo.gov.dscc.R;
import mo.gov.dscc.util.GGUtil;
import mo.gov.dscc.util.Log;
import mo.gov.dscc.util.NotificationCenter;
import mo.gov.dscc.util.UIUtil;

public class GpsLayer implements LocationListener {

	public static final String GPS_PROVIDER = "gps";
	public static final String NETWORK_PROVIDER = "network";

	/**
	 * When false, updateCircle returns before drawing or resizing the circle.
	 */
	boolean accuracyCircleOn = true;
	Symbol activeSymbol;
	/**
	 * Marker rotation in degrees, applied to both dot symbols each time they are fetched; only
	 * updateLocation changes it, and only while bearingOn is set.
	 */
	float angle = 0;
	/**
	 * When true, updateLocation recentres and zooms the map whenever the dot falls outside the
	 * visible view.
	 */
	boolean autoPan = true;
	/**
	 * When true, updateLocation sets angle to the bearing from the previous fix to the new one.
	 */
	boolean bearingOn = false;
	/**
	 * Symbol indicating a stale location
	 **/
	Symbol inactiveSymbol;
	/**
	 * Selects the grey symbol instead of the blue one; start() sets it, and updateLocation sets it
	 * to the opposite of its active argument.
	 */
	boolean inactive = false;
	/**
	 * Last accepted fix; null until the first one arrives, and the reference that isLocationBetter
	 * compares new fixes against.
	 */
	Location location;
	/**
	 * Map-space copy of location, used for the dot geometry, centring and the out-of-view test.
	 */
	Point point;

	/**
	 * Set by start() and cleared by shutdownGps(); recycle() and onNetworkStatusChanged() do
	 * nothing while it is false.
	 */
	boolean started = false;

	private Graphic circleGraphic;

	/**
	 * Cached visibility so setCircleVisible touches the graphic only when the value actually
	 * changes.
	 */
	private boolean circleVisible = true;

	/**
	 * Outline colour currently on the circle; updateCircle compares against it so the fill symbol
	 * is rebuilt only when the colour switches.
	 */
	private int lineColor = GGLocationService.lineColor;

	private LocationManager locationManager = null;

	/**
	 * Maximum accuracy circle size in meters
	 **/
	private float maxCircleSize = 100;

	/**
	 * Passed with minTime to requestLocationUpdates; zero for both asks Android for updates as
	 * often as the provider delivers them.
	 */
	private int minDistance = 0;

	private int minTime = 0;

	Graphic symbolGraphic;

	/**
	 * Holds both the dot and circle graphics; kept hidden until start() makes it visible.
	 */
	private GraphicsOverlay mOverlay;

	/**
	 * Time difference (millis) beyond which a location counts as
	 * significantly newer or stale
	 **/
	public static long LocationUpdateTimeout = (1000*60*2);

	/**
	 * Opaque red outline used once the accuracy radius is capped at maxCircleSize.
	 */
	final static int lineColor_lowAccuracy = Color.argb(255, 255, 0, 0);
	private final GGLocationService service;
	private GGMapView mapView;
	private Context mContext;

	/**
	 * The overlay starts hidden, and the LocationManager is taken from the map view's context
	 * rather than the context argument.
	 */
	GpsLayer(Context context, GGLocationService locationService, GGMapView mapView) {
		mContext = context;
		mOverlay = new GraphicsOverlay();
		service = locationService;
		this.mapView = mapView;
		mOverlay.setVisible(false);

		if (locationManager == null) {
			this.locationManager = (LocationManager) mapView.getContext()
					.getSystemService(Context.LOCATION_SERVICE);
		}
	}

	/**
	 * Draws a 20 by 20 radial-gradient oval into a 20 by 22 bitmap; the bounds start at y 2, so
	 * the top two pixel rows stay transparent.
	 */
	private static PictureMarkerSymbol createPicutreMarkerSymbol(
			int[] gradientColors) {
		GradientDrawable markerDrawable = new GradientDrawable(
				GradientDrawable.Orientation.TL_BR, gradientColors);
		markerDrawable.setShape(GradientDrawable.OVAL);
		markerDrawable.setGradientRadius(9);
		markerDrawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
		markerDrawable.setGradientCenter(0.5f, 0.2f);
		markerDrawable.setBounds(0, 2, 20, 22);
		Bitmap markerBitmap = Bitmap.createBitmap(markerDrawable.getBounds()
				.width(), markerDrawable.getBounds().height() + 2,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(markerBitmap);
		markerDrawable.draw(canvas);
		PictureMarkerSymbol picMarkerSymbol = new PictureMarkerSymbol(
				new BitmapDrawable(markerBitmap));
		return picMarkerSymbol;
	}

	/**
	 * Returns the same graphic so callers can store it in a field in one step.
	 */
	Graphic addGraphic(Graphic g) {
		mOverlay.getGraphics().add(g);
		return g;
	}

	/**
	 * Builds the blue dot once and reuses it; every call re-applies the current angle so the
	 * shared symbol follows the latest bearing.
	 */
	Symbol getActiveSymbol() {
		if (activeSymbol == null) {
			activeSymbol = createPicutreMarkerSymbol(new int[] {
					Color.rgb(255, 255, 255), Color.rgb(0, 0, 255),
					Color.rgb(0, 0, 205) });
		}
		if(activeSymbol instanceof MarkerSymbol) {
			((MarkerSymbol)activeSymbol).setAngle(angle);
		}
		return activeSymbol;
	}

	/**
	 * Same as getActiveSymbol but with grey gradient colours, for a fix not yet confirmed by a
	 * live update.
	 */
	Symbol getInactiveSymbol() {
		if (inactiveSymbol == null) {
			inactiveSymbol = createPicutreMarkerSymbol(new int[] {
					Color.rgb(255, 255, 255), Color.rgb(180, 180, 180),
					Color.rgb(130, 130, 130) });
		}
		if(inactiveSymbol instanceof MarkerSymbol) {
			((MarkerSymbol)inactiveSymbol).setAngle(angle);
		}
		return inactiveSymbol;
	}

	/**
	 * On API 23 and later returns null unless fine or coarse location permission is granted;
	 * otherwise the provider's cached fix is passed through mapView.getBetterLocation, and the
	 * result may be null.
	 */
	private Location getLastKnownLocation(String provider) {
		if (Build.VERSION.SDK_INT >= 23) {
			if(
					(mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) ||
							(mContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
					) {

				Location lastLocation = this.locationManager
						.getLastKnownLocation(provider);
				return mapView
						.getBetterLocation(provider, lastLocation);
			} else {
				return null;
			}
		}

		Location lastLocation = this.locationManager
				.getLastKnownLocation(provider);
		return mapView
				.getBetterLocation(provider, lastLocation);
	}

	float getMaxCircleSize() {
		return maxCircleSize;
	}

	void setMaxCircleSize(float maxCircleSize) {
		this.maxCircleSize = maxCircleSize;
	}

	public GraphicsOverlay getOverlay() {
		return mOverlay;
	}

	/**
	 * Returns false when the map has no spatial reference yet or the point cannot be mapped to the
	 * screen, so no auto-pan happens then.
	 */
	private boolean isDotOutOfSight() {
		SpatialReference sr = mapView.getSpatialReference();
		if(sr == null) {
			return false;
		}

		// Get the screen location of the dot
		android.graphics.Point cellLoc = mapView.toScreenPoint(point);
		if(cellLoc == null) {
			return false;
		}

		// Half the symbol's size is added on each side; for example a 20 pixel dot at screen x 5
		// gives left -5, which counts as out of sight.
		int symbolWidth = 0;
		int symbolHeight = 0;
		Symbol symbol = this.inactive ? getInactiveSymbol() : getActiveSymbol();
		if (symbol instanceof PictureMarkerSymbol) {
			symbolWidth = (int) ((PictureMarkerSymbol) symbol).getWidth();
			symbolHeight = (int) ((PictureMarkerSymbol) symbol).getHeight();
		}else if (symbol instanceof SimpleMarkerSymbol) {
			symbolWidth = (int) ((SimpleMarkerSymbol) symbol).getSize();
			symbolHeight = (int) ((SimpleMarkerSymbol) symbol).getSize();
		} else if (symbol instanceof TextSymbol) {
			symbolWidth = (int) (((TextSymbol) symbol).getText().length() * ((TextSymbol)symbol).getSize());
			symbolHeight = (int) ((TextSymbol) symbol).getSize();
		}

		double left = cellLoc.x - symbolWidth / 2.0f;
		double right = cellLoc.x + symbolWidth / 2.0f;
		double top = cellLoc.y - symbolHeight / 2.0f;
		double bottom = cellLoc.y + symbolHeight / 2.0f;

		int viewWidth = mapView.getWidth();
		int viewHeight = mapView.getHeight();

		 // Touching an edge counts as out, because the comparisons include equality.
		 boolean isOut = (left <= 0.0 || right >= viewWidth || top <= 0.0 || bottom >= viewHeight);

		return isOut;
	}

	/**
	 * Example with the two-minute timeout of 120000 ms: a fix 150000 ms newer is taken at once,
	 * one 130000 ms older is rejected, and within the window accuracy decides.
	 */
	private boolean isLocationBetter(Location newLocation) {
		boolean useThis = false;

		// See if it's worth even looking at the location
		// Determine if the new location has been cached too long
		long locationTimeDiff = 0;
		// The first fix is always accepted, so newLocation is not checked further here.
		if (this.location == null) {

			// There is no current location. Use the new one.
			useThis = true;

			return useThis;

		} else {

			// existing location; compare time and accuracy
			locationTimeDiff = newLocation.getTime() - location.getTime();
		}

		// Compare to see if this is a new location
		boolean isSignificantlyNewer = locationTimeDiff > LocationUpdateTimeout;
		boolean isStale = locationTimeDiff < -LocationUpdateTimeout;
		boolean isNewer = locationTimeDiff > 0;
		// If it's new enough, see if it's worth selecting
		if (isSignificantlyNewer) {

			// If it's been determined the location is significantly newer,
			// then use this one and move on.
			useThis = true;

			// Note the following cases in which this location
			// will not be used.

		} else if (isStale) {

			// If the location is stale and this location is not
			// significantly newer, then don't use it.
			return false;

		} else { // It's not stale and is within the update timeout period

			// Compare accuracy. Note lower accuracy is a higher number.
			int accuracyDelta = (int) (newLocation.getAccuracy() - location
					.getAccuracy());
			boolean isLessAccurate = accuracyDelta > 0;
			boolean isMoreAccurate = accuracyDelta < 0;
			// Example: current accuracy 20 m and new 30 m gives delta 10, less accurate but not
			// significantly, so a newer fix from the same provider is still used; a delta of 250
			// rejects it.
			boolean isSignificantlyLessAccurate = accuracyDelta > 200;

			// If the new location is more accurate, or newer and not less
			// accurate, use it; a newer one from the same provider is also
			// used unless it is significantly less accurate.
			if (isMoreAccurate || (isNewer && !isLessAccurate)) {
				useThis = true;
			} else if (TextUtils
					.equals(newLocation.getProvider(), location.getProvider())
					&& isNewer && !isSignificantlyLessAccurate) {
				useThis = true;
			}
		}
		// Everything's been taken into account. Return boolean decision
		// whether to use it.
		return useThis;
	}

	/**
	 * The fix delivered here is replaced by the provider's last known fix as refined by
	 * getBetterLocation, and that replacement is what gets logged, tested and drawn. A null
	 * argument skips the test and goes straight to updateLocation.
	 */
	@Override
	public final void onLocationChanged(Location location) {
		if (location != null) {
			location = getLastKnownLocation(location.getProvider());
			this.service.logLocation("location changed", location);
			if (!isLocationBetter(location))
				return;
		}
		// Accepted fixes are drawn as active, which turns a grey seeded dot blue.
		updateLocation(location, true);
		if (location != null) {
			// Only non-null fixes are broadcast, with the location service as the sender.
			NotificationCenter.getDefaultNotificationCenter().postNotification(
					"GGLocationDidUpdateNotification",		service, location);
		}

	}

	/**
	 * Re-registers only when start() has run, so a network change cannot begin tracking on its
	 * own.
	 */
	public void onNetworkStatusChanged() {
		if (this.started) {
			requestLocationUpdate();
		}
	}

	/**
	 * Any provider change re-runs requestLocationUpdate, which re-registers every enabled provider
	 * and may show the settings prompt again.
	 */
	@Override
	public final void onProviderDisabled(String provider) {
		// start again
		requestLocationUpdate();

	}

	@Override
	public final void onProviderEnabled(String provider) {

		requestLocationUpdate();

	}

	@Override
	public final void onStatusChanged(String provider, int status, Bundle extras) {
		// Other status values are ignored.
		if (status == LocationProvider.AVAILABLE) {
			// start again
			requestLocationUpdate();
		}
	}

	/**
	 * Failures while stopping are logged and swallowed, so callers can tear down without handling
	 * them.
	 */
	public void recycle() {
		if (!this.started)
			return;
		try {
			shutdownGps();
		} catch (Exception ex) {
			Log.e("DSCC","Location: Can not shutdown GPS", ex);
		}
	}

	/**
	 * Network is handled before GPS, so a cached GPS fix is then compared against any network fix
	 * already accepted. Cached fixes are drawn inactive (grey) until a live update arrives.
	 */
	private void requestLocationUpdate() {
		boolean gpsAvailable = this.locationManager.isProviderEnabled(GPS_PROVIDER);
		boolean networkAvailable = this.locationManager.isProviderEnabled(NETWORK_PROVIDER);
		// listen to every enabled provider, network first
		if (networkAvailable) {
			Location location = this.getLastKnownLocation(NETWORK_PROVIDER);
			if (location != null && this.isLocationBetter(location)) {
				this.service.logLocation("last location", location);
				this.updateLocation(location, false);
			}
			this.requestLocationUpdates(NETWORK_PROVIDER);
			Log
					.i("DSCC",
							"Location: Listening network location update");
		}
		if (gpsAvailable) {
			Location location = this.getLastKnownLocation(GPS_PROVIDER);
			if (location != null && this.isLocationBetter(location)) {
				this.service.logLocation("last location", location);
				this.updateLocation(location, false);
			}
			this.requestLocationUpdates(GPS_PROVIDER);
			Log.i("DSCC",
					"Location: Listening GPS location update");
		}
		// If either provider is off, the user is offered the location settings screen; choosing
		// skip leaves things as they are.
		if (!gpsAvailable || !networkAvailable) {
			Log
					.i("DSCC",
							"Location: Not all location providers are enabled");
			UIUtil
					.prompt(
							this.mapView.getContext(),
							0,
							R.string.msg_notAllLocationSourcesAreCurrentlyEnabled,
							R.string.common_settings, R.string.common_skip,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// show location settings
									Intent settingsIntent = new Intent(
											android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
									GpsLayer.this.mapView.getContext()
											.startActivity(settingsIntent);
								}
							}, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// do nothing
								}

							});
		}
	}

	/**
	 * On API 23 and later, without fine or coarse permission, it returns without registering and
	 * without any message.
	 */
	private void requestLocationUpdates(String provider) {
		if (Build.VERSION.SDK_INT >= 23) {
			if(
					(mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) ||
							(mContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
					) {
				this.locationManager.requestLocationUpdates(provider, minTime,
						minDistance, this);
			} else {
				return;
			}


		}else {
			this.locationManager.requestLocationUpdates(provider, minTime,
					minDistance, this);
		}


	}

	/**
	 * While the dot is inactive only the flag is stored; the circle becomes visible again when
	 * updateCircle next runs with an active fix.
	 */
	void setAccuracyCircleOn(boolean on) {
		this.accuracyCircleOn = on;
		if (!this.inactive) {
			this.setCircleVisible(on);
		}
	}

	private void setCircleVisible(boolean visible) {
		if (visible != this.circleVisible) {
			if (this.circleGraphic != null) {
				this.circleGraphic.setVisible(visible);
			}
			this.circleVisible = visible;
		}

	}

	private void setVisible(boolean visible) {
		// set visibility for the whole overlay
		this.mOverlay.setVisible(visible);
	}

	/**
	 * Reuses one graphic for the dot, replacing its geometry and symbol; with refreshLocation true
	 * the map is also centred on the point.
	 */
	private void showDot(boolean refreshLocation) {
		Symbol symbol = this.inactive ? this.getInactiveSymbol() : this
				.getActiveSymbol();
		if (this.symbolGraphic == null) {
			// Create a new graphic for the specified point
			this.symbolGraphic = addGraphic(new Graphic(
					this.point, symbol));
		} else {
			updateGraphic(symbolGraphic, this.point,
					symbol);
		}
		if (refreshLocation) {
			this.mapView.centerAt(point, true);
		}
	}

	/**
	 * The overlay is hidden only while the map view is still usable, but the listener is always
	 * removed and started cleared.
	 */
	void shutdownGps() {
		if (mapView != null && !mapView.isRecycled()) {
			this.setVisible(false);
		}
		this.locationManager.removeUpdates(this);
		this.started = false;
	}

	public void start() {
		if (mapView != null && !mapView.isRecycled()) {
			try {

				// Set before redrawing so the saved dot shows grey until a fresh fix arrives
				// through updateLocation.
				this.inactive = true;

				try {
					// Switch the old graphic, if it exists, to the inactive symbol.
					if (this.symbolGraphic != null) {
						updateGraphic(this.symbolGraphic, this
								.getInactiveSymbol());

					}
				} catch (Exception ex) {
					Log
							.e("DSCC",
									"Location: Could not update the inactive symbol",
									ex);
				}
				// if we have a saved position
				if (point != null) {
					try {
						// A missing circle is created at the saved point; updateCircle later
						// replaces its geometry with the accuracy polygon.
						if (circleGraphic == null) {
							circleGraphic = addGraphic(new Graphic(
									point,
									new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID, GGLocationService.symbolColor,
											new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, GGLocationService.lineColor,  1))));
						}
						this.showDot(false);
					} catch (Exception ex) {
						Log.e("DSCC",
								"Location: Could not add the inactive symbol",
								ex);
					}

					// The circle is hidden while the position is stale.
					this.setCircleVisible(false);
				}

				this.started = true;

				this.requestLocationUpdate();
				this.setVisible(true);
			} catch (NullPointerException ex) {

				// A NullPointerException is swallowed only when the map view is gone or recycled
				// during the call; otherwise it is rethrown.
				if (mapView == null || mapView.isRecycled()) {

				}else {
					throw ex;
				}
			}
		}

	}


	/**
	 * Update the circle using new location, max circle size, and current line
	 * color. Creates the circle if necessary.
	 **/
	void updateCircle() {
		// quit if we don't have all the required info
		if (!accuracyCircleOn || this.location == null
				|| !this.location.hasAccuracy()) {
			return;
		}

		// Example: accuracy 0.5 m returns here, so a previous circle stays as it was.
		float accuracy = this.location.getAccuracy();
		// quit if we don't have at least 1 meter accuracy
		if (accuracy < 1) {
			return;
		}

		// switch line color if the accuracy radius exceeds the max circle size
		float use = accuracy;
		// Example with maxCircleSize 100: accuracy 150 draws a 100 m circle with a red outline;
		// accuracy 80 draws 80 m with the normal colour. A maxCircleSize of 0 or less removes the
		// cap.
		if (this.maxCircleSize > 0 && use > this.maxCircleSize) {
			use = this.maxCircleSize;
			if (this.lineColor != lineColor_lowAccuracy) {
				this.lineColor = lineColor_lowAccuracy;
				if (this.circleGraphic != null) {
					SimpleFillSymbol fillSymbol = new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID, GGLocationService.symbolColor,
							new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, this.lineColor,1));
					this.updateGraphic(this.circleGraphic, fillSymbol);
				}
			}
		} else {
			// switch back to normal line color
			if (this.lineColor != GGLocationService.lineColor) {
				this.lineColor = GGLocationService.lineColor;
				if (this.circleGraphic != null) {
					SimpleFillSymbol fillSymbol = new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID, GGLocationService.symbolColor,
							new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, this.lineColor,1));
					this.updateGraphic(this.circleGraphic, fillSymbol);
				}
			}

		}

		// The polygon is built in the map's current spatial reference, so it lines up with the
		// dot.
		SpatialReference sr = this.mapView.getSpatialReference();
		Polygon circle = GGUtil.circle(this.location, use, 72, sr);

		if (this.circleGraphic == null) {
			this.circleGraphic = this.addGraphic(new Graphic(
					circle,
					new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID, GGLocationService.symbolColor,
							new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, this.lineColor,  1))));
		} else {
			// show the existing circle with the new polygon
			this.setCircleVisible(true);
			try {
				this.updateGraphic(this.circleGraphic, circle);
			} catch (Exception ex) {
				Log.e("DSCC",
						"Location: Could not update the accuracy circle symbol",
						ex);
			}
		}
	}

	/**
	 * Each updateGraphic overload removes the graphic before changing it and adds it back
	 * afterwards, which also moves it to the end of the overlay's graphics list.
	 */
	private void updateGraphic(Graphic graphic, Point geometry, Symbol symbol) {
		this.mOverlay.getGraphics().remove(graphic);
		graphic.setGeometry(geometry);
		graphic.setSymbol(symbol);
		this.mOverlay.getGraphics().add(graphic);
	}

	private void updateGraphic(Graphic graphic, Geometry geometry) {
		this.mOverlay.getGraphics().remove(graphic);
		graphic.setGeometry(geometry);
		this.mOverlay.getGraphics().add(graphic);
	}

	private void updateGraphic(Graphic graphic, Symbol symbol) {
		this.mOverlay.getGraphics().remove(graphic);
		graphic.setSymbol(symbol);
		this.mOverlay.getGraphics().add(graphic);
	}

	/**
	 * Swaps one graphic object for another; the old one is left unchanged.
	 */
	void updateGraphic(Graphic old, Graphic newGraphic) {
		this.mOverlay.getGraphics().remove(old);
		this.mOverlay.getGraphics().add(newGraphic);
	}

	/**
	 * wasAlreadyActive really means a previous fix exists; with none, the location counts as
	 * changed and the dot is fully redrawn and centred.
	 */
	public void updateLocation(Location location, boolean active) {
		try {
			boolean wasAlreadyActive = this.location != null;
			boolean wasInactive = this.inactive;
			this.inactive = !active;

			boolean locationChanged = false;
			boolean angleChanged = false;
			// The previous angle is kept so a bearing change can be detected; for example going
			// from 0 to 90 degrees marks angleChanged, while a new bearing of exactly 0 never
			// does.
			float angle = this.angle;

			if (wasAlreadyActive) {
				locationChanged = this.location.distanceTo(location) > 0;
				if (this.bearingOn)
					this.angle = this.location.bearingTo(location);
			} else {
				locationChanged = true;
			}

			if (this.angle != 0 && this.angle != angle) {
				angleChanged = true;
			}

			if (location != null) {
				this.location = location;
				// Create a point geometry with the location's coordinates
				this.point = GGUtil.toMapPoint(location);
			}

			try {
				// update the accuracy circle, creating it if necessary
				this.updateCircle();

				// A full redraw with centring happens after an inactive spell, on the first fix or
				// when the dot graphic is missing; otherwise the dot only moves if the distance is
				// greater than zero.
				if (wasInactive || !wasAlreadyActive
						|| this.symbolGraphic == null) {
					this.showDot(true);
				} else if (locationChanged) {
					this.updateGraphic(this.symbolGraphic, this.point);
				}

				// The blue symbol is re-applied so the graphic picks up the new rotation.
				if (angleChanged) {
					this.updateGraphic(this.symbolGraphic,
							this.getActiveSymbol());
				}
			} catch (Exception ex) {
				Log.e("DSCC",
						"Location: Could not update the active symbol", ex);
			}

			// re-center the map only if the current position is out of the
			// view
			if (this.autoPan && this.isDotOutOfSight()) {
				// After recentring, the map zooms to scale 2000 and MapScaleDidChange is posted so
				// listeners can react to the new scale.
				this.mapView.centerAt(this.point, true);
				this.mapView.zoomToScale(this.point,
						2000);
				Notification.postNotification(
						"MapScaleDidChange", null);
			}

		} catch (NullPointerException ex) {
			// As in start(), a NullPointerException is swallowed only when the map view is null or
			// recycled.
			if (this.mapView == null || this.mapView.isRecycled()) {

			}else {
				throw ex;
			}
		}
	}
}
