package com.esri.android.map;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.MarkerSymbol;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.TextSymbol;

import mo.gov.dscc.Notification;
import mo.gov.dscc.R;
import mo.gov.dscc.util.GGUtil;
import mo.gov.dscc.util.Log;
import mo.gov.dscc.util.NotificationCenter;
import mo.gov.dscc.util.UIUtil;

/**
 * Location service that shows the device location on a graphics layer of the
 * map.
 * 
 * <ul>
 * <li>Listens to both the network and the GPS location providers.</li>
 * <li>Decides whether a new location fix is better than the current one.</li>
 * <li>Puts a default dot symbol in.</li>
 * </ul>
 */
public class GGLocationService {
	/**
	 * Broadcasted when a new location is received.<br>
	 * userInfo will be the new location information.
	 */
	public static final String GGLocationDidUpdateNotification = "GGLocationDidUpdateNotification";

	public static final String GPS_PROVIDER = LocationManager.GPS_PROVIDER;
	public static final String NETWORK_PROVIDER = LocationManager.NETWORK_PROVIDER;

	static final int red = Color.RED;
	static final int lineColor = Color.argb(0xFF, 0x81, 0xAC, 0xE5);
	static final int lineColor_lowAccuracy = Color.argb(0xFF, 0xFF, 0, 0);
	/**
	 * Two minutes (6 * 20 * 1000 = 120000 ms). A fix more than this much newer than the current
	 * one always wins, and one more than this much older always loses. This is public and mutable,
	 * so changing it affects every instance.
	 */
	public static long LocationUpdateTimeout = 6 * 20 * 1000;

	static final int symbolColor = Color.argb(0x58, 0x8B, 0xC3, 0xE2);
	/**
	 * Bounds 0,2,20,22 give a 20x20 oval drawn 2 px down into a 20x22 bitmap, leaving a 2 px empty
	 * strip at the top. The gradient centre at 0.2 height puts the lightest colour near the top.
	 */
	private static PictureMarkerSymbol createPicutreMarkerSymbol(int[] colors) {
		GradientDrawable gd = new GradientDrawable(
				GradientDrawable.Orientation.TL_BR, colors);
		gd.setShape(GradientDrawable.OVAL);
		gd.setGradientRadius(9);
		gd.setGradientType(GradientDrawable.RADIAL_GRADIENT);
		gd.setGradientCenter(0.5f, 0.2f);
		gd.setBounds(0, 2, 20, 22);

		// Draw the drawable into a bitmap
		Bitmap bitmap = Bitmap.createBitmap(gd.getBounds().width(),
				gd.getBounds().height() + 2, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		gd.draw(canvas);
		return new PictureMarkerSymbol(new BitmapDrawable(bitmap));
	}
	
	GpsLayer gpsLayer;

	GGLocationService(MapView view) {
		gpsLayer = new GpsLayer(view);
	}

	/**
	 * Gets the GPS layer that is using this service.
	 * 
	 * @return the GPS layer
	 */
	public GpsLayer getLayer() {
		return gpsLayer;
	}
	
	/**
	 * Gets the last received location from the GPS.
	 * 
	 * @return Last location of the GPS.
	 */
	public Location getLocation() {
		// Returns a copy, so callers cannot change the layer's stored fix.
		return gpsLayer.location == null ? null : new Location(gpsLayer.location);
	}

	/**
	 * Returns the maximum circle size.
	 * 
	 * @return the currently set maximum circle size.
	 */
	public float getMaxAccuracyCircleSize() {
		return gpsLayer.getMaxCircleSize();
	}

	/**
	 * Returns the map point of the current location.
	 * 
	 * @return the map point associated with the current location
	 */
	public Point getPoint() {
		return gpsLayer.point;
	}

	/**
	 * Gets the currently active symbol for the GPS.
	 * 
	 * @return Current active symbol for the GPS.
	 */
	public Symbol getSymbol() {
		return gpsLayer.getActiveSymbol();
	}

	/**
	 * Shows or hides the accuracy circle.
	 * 
	 * @return true if the accuracy circle is enabled; otherwise false.
	 */
	public boolean isAccuracyCircleOn() {
		return gpsLayer.accuracyCircleOn;
	}

	/**
	 * keep the location dot in view when panning
	 * 
	 * return true if autoPan is enable; otherwise false
	 */
	public boolean isAutoPan() {
		return gpsLayer.autoPan;
	}

	/**
	 * Gets whether the bearing is currently on.
	 * 
	 * @return True if the bearing is currently on; otherwise false.
	 */
	public boolean isBearingOn() {
		return gpsLayer.bearingOn;
	}

	/**
	 * Indicates if the layer is started or not.
	 * 
	 * @return true if the layer is started; otherwise false.
	 */
	public boolean isStarted() {
		return gpsLayer.started;
	}

	/**
	 * Any graphic of this layer within tolerance counts, including the accuracy circle.
	 */
	public boolean isSymbolFound(float x, float y, int tolerance) {
		if (gpsLayer.point == null)
			return false;

		int[] list = gpsLayer.getGraphicIDs(x, y, tolerance);
		return list != null && list.length > 0;
	}

	private void logLocation(String msg, Location loc) {
		Log.i("DSCC",
				"Location: {0}: {1} provider, accuracy {2,number,#.#}, lat/lng: {3,number,#.######}, {4,number,#.######}",
				msg,
				loc.getProvider(),
				loc.getAccuracy(),
				loc.getLatitude(),
				loc.getLongitude());
	}
	
	public void onNetworkStatusChanged() {
		gpsLayer.onNetworkStatusChanged();
	}

	/**
	 * Sets whether or not the GPS accuracy circle is displayed around the GPS
	 * position on the map.
	 * 
	 * @param accuracyCircleOn
	 *            true to display the circle; otherwise false.
	 */
	public void setAccuracyCircleOn(boolean accuracyCircleOn) {
		gpsLayer.setAccuracyCircleOn(accuracyCircleOn);
	}

	/**
	 * Sets whether or not to keep the location dot in view when panning.
	 * 
	 * @param autoPan
	 *            true to keep the location dot in view; otherwise false.
	 */
	public void setAutoPan(boolean autoPan) {
		gpsLayer.autoPan = autoPan;
	}

	/**
	 * Sets whether or not the bearing should be on. If enabled, the bearing
	 * between successive locations will be used to rotate a symbol that
	 * supports rotation.
	 * 
	 * @param bearing
	 *            When true, enables the bearing.
	 */
	public void setBearing(boolean bearing) {
		gpsLayer.bearingOn = bearing;
		if (!bearing) {
			// Redraws only when a rotation is actually being removed.
			if (gpsLayer.angle != 0) {
				gpsLayer.angle = 0;
				gpsLayer.updateGraphic(gpsLayer.symbolGraphicId,
						gpsLayer.inactive ? gpsLayer.getInactiveSymbol()
								: gpsLayer.getActiveSymbol());
			}
		}
	}

	/**
	 * Sets the symbol to be used by the GPS when the position is out of date.
	 * 
	 * @param symbol
	 *            the symbol to be used by the GPS when the position is out of
	 *            date.
	 */
	public void setInactiveSymbol(Symbol symbol) {
		gpsLayer.inactiveSymbol = symbol;
		// The symbol is stored either way, but it is only redrawn now if it is the one currently
		// shown.
		if (gpsLayer.inactive && gpsLayer.point != null) {
			Graphic g = new Graphic(gpsLayer.point , gpsLayer.getInactiveSymbol());
			if (gpsLayer.symbolGraphicId == -1) {
				gpsLayer.symbolGraphicId = gpsLayer.addGraphic(g);
			} else {
				gpsLayer.updateGraphic(gpsLayer.symbolGraphicId, g);
			}
		}
	}

	public void setMaxAccuracyCircleSize(float maxSize) {
		gpsLayer.setMaxCircleSize(maxSize);
	}

	/**
	 * Sets the symbol to be used by the GPS when the position is current.
	 * 
	 * @param symbol
	 *            Symbol used by the GPS when the position is current.
	 */
	public void setSymbol(Symbol symbol) {
		gpsLayer.activeSymbol = symbol;
		// As with the inactive symbol, it is redrawn only while the position is current and a
		// point exists.
		if (!gpsLayer.inactive && gpsLayer.point != null) {
			Graphic g = new Graphic(gpsLayer.point, gpsLayer.getActiveSymbol());
			if (gpsLayer.symbolGraphicId == -1) {
				gpsLayer.symbolGraphicId = gpsLayer.addGraphic(g);
			} else {
				gpsLayer.updateGraphic(gpsLayer.symbolGraphicId, g);
			}
		}
	}

	/**
	 * Starts the GPS service.
	 */
	public void start() {
		gpsLayer.start();
	}

	/**
	 * Stops the GPS service.
	 */
	public void stop() {
		gpsLayer.shutdownGps();
	}

	/**
	 * The GPS layer that maintains the GPS location symbol.
	 */
	class GpsLayer extends GraphicsLayer implements LocationListener {
		private MapView mapView;

		private boolean accuracyCircleOn = true;
		private Symbol activeSymbol;
		private float angle = 0;
		private boolean autoPan = true;
		private boolean bearingOn = false;
		private int circleGraphicId = -1;
		/**
		 * Starts equal to accuracyCircleOn so that setCircleVisible only touches the graphic on a
		 * real change.
		 */
		private boolean circleVisible = accuracyCircleOn;
		private boolean inactive = false;
		private Symbol inactiveSymbol;
		private int lineColor = GGLocationService.lineColor;
		private Location location;
		private LocationManager locationManager = null;
		private float maxCircleSize = 100f;
		private int minDistance = 0;
		private int minTime = 0;
		private Point point;
		private boolean started = false;
		private int symbolGraphicId = -1;

		public GpsLayer(MapView view) {
			this.mapView = view;
			// The layer stays hidden until start().
			setVisible(false);

			// Get the LocationManager
			if (locationManager == null) {
				locationManager = (LocationManager) this.mapView.getContext()
						.getSystemService(Context.LOCATION_SERVICE);
			}
		}

		private Symbol getActiveSymbol() {
			if (activeSymbol == null)
				activeSymbol = createPicutreMarkerSymbol(new int[] {
						Color.rgb(0xFF, 0xFF, 0xFF), Color.rgb(0, 0, 0xFF),
						Color.rgb(0, 0, 0xCD) });
			// The angle is written into the symbol object on every fetch, including a
			// caller-supplied symbol, so the rotation follows the bearing.
			if (activeSymbol instanceof MarkerSymbol) {
				((MarkerSymbol) activeSymbol).setAngle(angle);
			}
			return activeSymbol;
		}

		private Symbol getInactiveSymbol() {
			if (inactiveSymbol == null) {
				inactiveSymbol = createPicutreMarkerSymbol(new int[] {
						Color.rgb(0xFF, 0xFF, 0xFF), Color.rgb(0xB4, 0xB4, 0xB4),
						Color.rgb(0x82, 0x82, 0x82) });
			}
			if (inactiveSymbol instanceof MarkerSymbol) {
				((MarkerSymbol) inactiveSymbol).setAngle(angle);
			}
			return inactiveSymbol;
		}

		private float getMaxCircleSize() {
			return maxCircleSize;
		}

		/**
		 * Returns false when the point cannot be projected. Touching an edge counts as out of
		 * sight: a 20 px wide dot at x = 8 has its left side at -2.
		 */
		private boolean isDotOutOfSight() {
			Point screenPos = mapView.toScreenPoint(point);
			if (screenPos == null || screenPos.isEmpty())
				return false;

			Symbol symbol = inactive ? getInactiveSymbol() : getActiveSymbol();
			int width;
			int height;
			if (symbol instanceof MarkerSymbol) {
				width = (int) ((MarkerSymbol) symbol).getWidth();
				height = (int) ((MarkerSymbol) symbol).getHeight();
			} else {
				// Any non-marker symbol is assumed to be a TextSymbol, with width estimated as
				// character count times size.
				width = (int) (((TextSymbol) symbol).getText().length() * ((TextSymbol) symbol)
						.getSize());
				height = (int) ((TextSymbol) symbol).getSize();
			}

			double screenPosXLeft = screenPos.getX() - width / 2f;
			double screenPosXRight = screenPos.getX() + width / 2f;

			double screenPosYUp = screenPos.getY() - height / 2f;
			double screenPosYDown = screenPos.getY() + height / 2f;

			int upperX = mapView.getWidth();
			int upperY = mapView.getHeight();

			return screenPosXLeft <= 0 || screenPosXRight >= upperX
					|| screenPosYUp <= 0 || screenPosYDown >= upperY;
		}

		/** Determines whether one Location reading is better than the current Location fix
		  * @param newLocation  The new Location that you want to evaluate
		  */
		private boolean isLocationBetter(Location newLocation) {
			Location currentBestLocation = location;
		    if (currentBestLocation == null) {
		        // A new location is always better than no location
		        return true;
		    }

		    // Check whether the new location fix is newer or older
		    long timeDelta = newLocation.getTime() - currentBestLocation.getTime();
		    boolean isSignificantlyNewer = timeDelta > LocationUpdateTimeout;
		    boolean isSignificantlyOlder = timeDelta < -LocationUpdateTimeout;
		    boolean isNewer = timeDelta > 0;

		    // If it's been more than LocationUpdateTimeout since the current location, use the new location
		    if (isSignificantlyNewer) {
		        return true;
		    // If the new location is more than LocationUpdateTimeout older, it must be worse
		    } else if (isSignificantlyOlder) {
		        return false;
		    }

		    // Check whether the new location fix is more or less accurate
		    int accuracyDelta = (int) (newLocation.getAccuracy() - currentBestLocation.getAccuracy());
		    boolean isLessAccurate = accuracyDelta > 0;
		    boolean isMoreAccurate = accuracyDelta < 0;
		    // A newer fix from the same provider is still rejected when it is more than 200 m
		    // worse. For example, 260 against 50 gives a delta of 210.
		    boolean isSignificantlyLessAccurate = accuracyDelta > 200;

		    // Check if the old and new location are from the same provider
		    boolean isFromSameProvider = TextUtils.equals(newLocation.getProvider(), currentBestLocation.getProvider());

		    // Determine location quality using a combination of timeliness and accuracy
		    if (isMoreAccurate) {
		        return true;
		    } else if (isNewer && !isLessAccurate) {
		        return true;
		    } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
		        return true;
		    }
		    return false;
		}

		/**
		 * Fires when the supplied provider has successfully obtained a location
		 * fix.
		 * 
		 * @param location
		 *            The location data used to update the GPS operations.
		 */
		@Override
		public final void onLocationChanged(Location location) {
			if (location != null) {
				String provider = location.getProvider();
				// The delivered fix from this provider is what gets evaluated, stored and posted.
				
				logLocation("location changed", location);
				
				// A rejected fix neither moves the dot nor posts a notification.
				if (!isLocationBetter(location)) return;
			}
			
			
			updateLocation(location, true);
			// Only non-null locations are broadcast.
			if (location != null)
				NotificationCenter.getDefaultNotificationCenter().postNotification(GGLocationDidUpdateNotification, GGLocationService.this, location);
		}

		/**
		 * Requests location updates again if the layer is started.
		 */
		public void onNetworkStatusChanged() {
			// This is ignored while stopped, so a network change never starts listening on its
			// own.
			if (started)
				requestLocationUpdate();
		}

		/**
		 * Fires when the supplied provider is disabled by the user.
		 * 
		 * @param provider
		 *            The name of the location provider that has been disabled.
		 */
		@Override
		public final void onProviderDisabled(String provider) {
			requestLocationUpdate();
		}

		/**
		 * Fires when the supplied provider is enabled by the user.
		 * 
		 * @param provider
		 *            The name of the location provider that has been enabled.
		 */
		@Override
		public final void onProviderEnabled(String provider) {
			requestLocationUpdate();
		}

		/**
		 * Fires when the GPS status has changed.
		 * 
		 * @param provider
		 *            The name of the location provider.
		 * @param status
		 *            The current status that changed.
		 * @param extras
		 *            A Bundle object with strings that relate to the new event.
		 */
		@Override
		public final void onStatusChanged(String provider, int status,
				Bundle extras) {
			// Losing a provider keeps the current registration. Only AVAILABLE re-registers.
			switch (status) {
			case LocationProvider.OUT_OF_SERVICE:
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				break;
			case LocationProvider.AVAILABLE:
				requestLocationUpdate();
				break;
			}
		}

		/**
		 * Shuts down the GPS when the layer is recycled.
		 */
		@Override
		public void recycle() {
			// Errors are only logged so that recycling can continue.
			if (started) {
				try {
					shutdownGps();
				} catch (Exception e) {
					Log.e("DSCC",
							"Location: Can not shutdown GPS", e);
				}
			}
			super.recycle();
		}

		/**
		 * Cached fixes are applied network first and then GPS, each through isLocationBetter, so a
		 * better GPS fix can replace the network one. With minTime and minDistance at 0, every
		 * update is delivered.
		 */
		private void requestLocationUpdate() {
			boolean gpsIsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			boolean networkIsEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			if (networkIsEnabled) {
				Location last = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if (last != null && isLocationBetter(last)) {
					logLocation("last location", last);
					updateLocation(last, false);
				}
				locationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER,
						minTime,
						minDistance, this);
				Log
						.i("DSCC",
								"Location: Listening network location update");
			}
			if (gpsIsEnabled) {
				Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (last != null && isLocationBetter(last)) {
					logLocation("last location", last);
					updateLocation(last, false);
				}
				locationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER,
						minTime,
						minDistance, this);
				Log
						.i("DSCC",
								"Location: Listening GPS location update");
			}
			// The prompt appears on every call while either provider is off, including calls from
			// provider and network change callbacks.
			if (!gpsIsEnabled || !networkIsEnabled) {
				Log
						.i("DSCC",
								"Location: Not all location providers are enabled");
				Context context = mapView.getContext();
				UIUtil.prompt(context,
						0,
						R.string.msg_notAllLocationSourcesAreCurrentlyEnabled,
						R.string.common_settings,
						R.string.common_skip,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						mapView.getContext().startActivity(intent);
					}
				},
						new DialogInterface.OnClickListener() {
					// Skip only dismisses the dialog.
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}
				);
			}
		}

		/**
		 * While inactive, only the flag is stored. The circle reappears on the next accepted fix.
		 */
		private void setAccuracyCircleOn(boolean accuracyCircleOn) {
			this.accuracyCircleOn = accuracyCircleOn;
			if (!inactive)
				setCircleVisible(accuracyCircleOn);
		}

		private void setCircleVisible(boolean v) {
			if (v != circleVisible) {
				setGraphicVisible(circleGraphicId, v);
				circleVisible = v;
			}
		}

		private void setMaxCircleSize(float maxCircleSize) {
			this.maxCircleSize = maxCircleSize;
		}

		/**
		 * The first call adds the graphic. Later calls update its geometry and then its symbol.
		 */
		private void showDot(boolean center) {
			Symbol symbol = inactive ? getInactiveSymbol()
					: getActiveSymbol();
			if (symbolGraphicId == -1) {
				Graphic g = new Graphic(point, symbol);
				symbolGraphicId = addGraphic(g);
			} else {
				updateGraphic(symbolGraphicId, point);
				updateGraphic(symbolGraphicId, symbol);
			}
			if (center)
				mapView.centerAt(point, true);
		}

		/**
		 * Hides the layer and stops listening to location updates.
		 */
		private void shutdownGps() {
			if (mapView != null && !mapView.isRecycled()) {
				setVisible(false);
			}
			// Updates are removed even when the map view is already recycled.
			locationManager.removeUpdates(this);
			started = false;
		}

		/**
		 * Starts listening to location updates and updates all of the required
		 * components.
		 * 
		 */
		public void start() {
			// Starts inactive: the last known point is shown with the inactive symbol and the
			// stale circle is hidden until a fresh fix arrives.
			try {
				if (mapView != null && !mapView.isRecycled()) {
					inactive = true;
					try {
						if (symbolGraphicId != -1)
							updateGraphic(symbolGraphicId, getInactiveSymbol());
					} catch (Exception e) {
						Log
								.e("DSCC",
										"Location: Could not update the inactive symbol",
										e);
					}
					if (point != null) {
						try {
							// The placeholder circle takes the point as its geometry, and
							// updateCircle replaces it with a polygon later.
							if (circleGraphicId == -1) {
								SimpleFillSymbol symbol = new SimpleFillSymbol(
										symbolColor);
								symbol
										.setOutline(new SimpleLineSymbol(
												GGLocationService.lineColor, 1f));
								Graphic g = new Graphic(point, symbol);
								circleGraphicId = addGraphic(g);
							}
							showDot(false);
						} catch (Exception e) {
							Log
									.e("DSCC",
											"Location: Could not add the inactive symbol",
											e);
						}

						setCircleVisible(false);
					}

					// This is set before registering so that onNetworkStatusChanged re-registers
					// from this point on.
					started = true;
					requestLocationUpdate();

					setVisible(true);
				}
			} catch (NullPointerException e) {
				// Ignored once the map view has been recycled
				if (mapView != null && !mapView.isRecycled())
					throw e;
			}
		}

		/**
		 * Does nothing when the circle is off, when there is no fix, or when accuracy is missing
		 * or below 1 m.
		 */
		void updateCircle() {
			if (accuracyCircleOn
					&& location != null
					&& location.hasAccuracy()) {
				float accuracy = location.getAccuracy();
				if (accuracy < 1) 
					return;

				// Clamps the radius. With maxCircleSize 100, an accuracy of 250 draws a 100 m
				// circle with the red outline, while 50 keeps the normal outline. A value of 0 or
				// less disables clamping.
				if (maxCircleSize > 0 && accuracy > maxCircleSize) {
					accuracy = maxCircleSize;
					
					// The symbol is rebuilt only when the outline colour actually switches.
					if (lineColor != lineColor_lowAccuracy) {
						lineColor = lineColor_lowAccuracy;
						if (circleGraphicId != -1) {
							SimpleFillSymbol symb = new SimpleFillSymbol(
									symbolColor);
							symb.setOutline(new SimpleLineSymbol(
									lineColor, 1f));
							updateGraphic(circleGraphicId, symb);
						}
					}
				} else if (lineColor != GGLocationService.lineColor) {
					lineColor = GGLocationService.lineColor;
					if (circleGraphicId != -1) {
						SimpleFillSymbol symb = new SimpleFillSymbol(
								symbolColor);
						symb.setOutline(new SimpleLineSymbol(
								lineColor, 1f));
						updateGraphic(circleGraphicId, symb);
					}
				}
				Polygon polygon = GGUtil.circle(location, accuracy, 72);
				if (circleGraphicId == -1) {
					SimpleFillSymbol symbol = new SimpleFillSymbol(
							symbolColor);
					symbol.setOutline(new SimpleLineSymbol(lineColor,
							1f));
					Graphic g = new Graphic(polygon, symbol);
					circleGraphicId = addGraphic(g);
				} else {
					setCircleVisible(true);
					try {
						updateGraphic(circleGraphicId, polygon);
					} catch (Exception e) {
						Log
								.e("DSCC",
										"Location: Could not update the accuracy circle symbol",
										e);
					}
				}
			}
		}

		/**
		 * Updates the user's location on the map's GPS layer.
		 * 
		 * @param newLocation
		 *            Location to add to the map.
		 * @param locationIsUpToDate
		 *            true if the location is current; otherwise false.
		 */
		public void updateLocation(Location newLocation, boolean locationIsUpToDate) {
			try {
				boolean move = false;
				boolean imgOrientationChanged = false;
				boolean hadPrevLoc = location != null;
				float lasth = this.angle;
				boolean wasInactive = this.inactive;
				// Cached fixes from requestLocationUpdate pass false and show the inactive symbol.
				// Listener fixes pass true.
				this.inactive = !locationIsUpToDate;

				// Distance and bearing are taken from the previous fix before it is overwritten
				// below.
				if (hadPrevLoc) {
					move = location.distanceTo(newLocation) > 0;
					if (bearingOn)
						angle = location.bearingTo(newLocation);
				}

				// A redraw happens only when the new angle is non-zero and differs from the last
				// one. Returning to exactly 0 does not trigger one here.
				if (this.angle != 0 && this.angle != lasth)
					imgOrientationChanged = true;

				if (newLocation != null) {
					location = newLocation;
					point = GGUtil.toMapPoint(newLocation);
				}

				try {
					updateCircle();
					// The dot is only moved in place when it was already active and had a prior
					// location and graphic. After a cached fix, on the first fix, or with no
					// graphic yet, the full symbol is redrawn and the map is centred.
					if (!wasInactive && hadPrevLoc
							&& symbolGraphicId != -1) {
						if (move) {
							updateGraphic(symbolGraphicId, point);
						}
					} else {
						showDot(true);
					}
					if (imgOrientationChanged) {
						updateGraphic(symbolGraphicId, getActiveSymbol());
					}
				} catch (Exception e) {
					Log
							.e("DSCC",
									"Location: Could not update the active symbol",
									e);
				}
				// Once the dot touches a view edge, the map is recentred and zoomed to scale 2000,
				// and listeners are told the scale changed.
				if (autoPan && isDotOutOfSight()) {
					mapView.centerAt(point, true);
					mapView.zoomToScale(point,
							2000.0);
					Notification.postNotification("MapViewScaleChange", null);
				}

			} catch (NullPointerException e) {
				// Ignored once the map view has been recycled
				if (mapView != null && !mapView.isRecycled())
					throw e;

			}
		}
	}
}
