/*
 * Wraps an existing LocationManager so that code expecting a LocationManager can be handed this
 * subclass, and passes each overridden call straight to the wrapped instance with its arguments
 * and results unchanged. Callers obtain instances through createFromLocationManager, which turns a
 * null manager into a null result rather than an exception. The class also holds two static
 * spatial references shared by every instance. Equality, hashing and text output all come from the
 * wrapped manager.
 */
package android.location;

import android.app.PendingIntent;
import android.os.Bundle;
import android.os.Looper;

import com.esri.core.geometry.SpatialReference;

import java.util.List;

public class GGLocationManager extends LocationManager {

	/**
	 * Built once when the class loads from ID 4326 and shared by all instances.
	 */
	public static SpatialReference sr4326 = SpatialReference.create(4326);

	/**
	 * Starts as null; nothing in this class assigns it, so readers must expect null until some
	 * caller sets it.
	 */
	public static SpatialReference mapSpatialReference;

	/**
	 * Returns null for a null argument, so callers get no NullPointerException here but must check
	 * the result before use.
	 */
	public static GGLocationManager createFromLocationManager(LocationManager locMan) {
		if (locMan == null) {
			return null;
		}
		return new GGLocationManager(locMan);
	}

	/**
	 * Target of every forwarding override below; the constructor sets it and it is non-null once
	 * construction succeeds.
	 */
	LocationManager locMan;

	protected GGLocationManager(LocationManager locMan) {
		// The base part gets a ContextWrapper around a null context and a default
		// ILocationManager, so its own state is not meant for real work; the overrides below use
		// locMan instead.
		super(new android.content.ContextWrapper(null), new ILocationManager.Default());
		// The check runs after the base constructor, so a null argument is rejected only once the base part
		// has been built.
		if (locMan == null) {
			throw new NullPointerException("LocationManager must not be null");
		}
		this.locMan = locMan;
	}

	/**
	 * The boolean is whatever the wrapped manager reports for the registration.
	 */
	@Override
	public boolean addGpsStatusListener(GpsStatus.Listener listener) {
		return locMan.addGpsStatusListener(listener);
	}

	@Override
	public boolean addNmeaListener(GpsStatus.NmeaListener listener) {
		return locMan.addNmeaListener(listener);
	}

	@Override
	public void addProximityAlert(double latitude, double longitude, float radius, long expiration, PendingIntent intent) {
		locMan.addProximityAlert(latitude, longitude, radius, expiration, intent);
	}

	@Override
	public void addTestProvider(String name, boolean requiresNetwork,
			boolean requiresSatellite, boolean requiresCell, boolean hasMonetaryCost,
			boolean supportsAltitude, boolean supportsSpeed, boolean supportsBearing,
			int powerRequirement, int accuracy) {
		locMan.addTestProvider(name, requiresNetwork, requiresSatellite, requiresCell, hasMonetaryCost,
				supportsAltitude, supportsSpeed, supportsBearing, powerRequirement, accuracy);

	}

	@Override
	public void clearTestProviderEnabled(String provider) {
		locMan.clearTestProviderEnabled(provider);

	}

	@Override
	public void clearTestProviderLocation(String provider) {
		locMan.clearTestProviderLocation(provider);

	}

	@Override
	public void clearTestProviderStatus(String provider) {
		locMan.clearTestProviderStatus(provider);

	}

	@Override
	public boolean equals(Object o) {
		// Two wrappers are equal when their wrapped managers are equal; any other object is
		// compared against the wrapped manager directly, so a wrapper can equal the plain manager
		// it holds.
		if (o instanceof GGLocationManager) {
			return locMan.equals(((GGLocationManager) o).locMan);
		}
		return locMan.equals(o);
	}

	@Override
	public List<String> getAllProviders() {
		return locMan.getAllProviders();
	}

	@Override
	public String getBestProvider(Criteria criteria, boolean enabledOnly) {
		return locMan.getBestProvider(criteria, enabledOnly);
	}

	/**
	 * The status object is passed through untouched, and the result is the wrapped manager's
	 * return value, whether it reuses that object or not.
	 */
	@Override
	public GpsStatus getGpsStatus(GpsStatus status) {
		return locMan.getGpsStatus(status);
	}

	@Override
	public Location getLastKnownLocation(String provider) {
		return locMan.getLastKnownLocation(provider);
	}

	@Override
	public LocationProvider getProvider(String name) {
		return locMan.getProvider(name);
	}

	@Override
	public List<String> getProviders(boolean enabledOnly) {
		return locMan.getProviders(enabledOnly);
	}

	@Override
	public List<String> getProviders(Criteria criteria, boolean enabledOnly) {
		return locMan.getProviders(criteria, enabledOnly);
	}

	/**
	 * Uses the wrapped manager's hash so that wrappers which compare equal through their wrapped
	 * managers also hash alike.
	 */
	@Override
	public int hashCode() {
		return locMan.hashCode();
	}

	@Override
	public boolean isProviderEnabled(String provider) {
		return locMan.isProviderEnabled(provider);
	}

	@Override
	public void removeGpsStatusListener(GpsStatus.Listener listener) {
		locMan.removeGpsStatusListener(listener);

	}

	@Override
	public void removeNmeaListener(GpsStatus.NmeaListener listener) {
		locMan.removeNmeaListener(listener);

	}

	@Override
	public void removeProximityAlert(PendingIntent intent) {
		locMan.removeProximityAlert(intent);

	}

	@Override
	public void removeTestProvider(String provider) {
		locMan.removeTestProvider(provider);

	}

	/**
	 * The listener was registered with the wrapped manager, so removal works when given the same
	 * listener through this wrapper or through that manager.
	 */
	@Override
	public void removeUpdates(LocationListener listener) {
		locMan.removeUpdates(listener);

	}

	@Override
	public void removeUpdates(PendingIntent intent) {
		locMan.removeUpdates(intent);

	}

	/**
	 * Updates go to the wrapped manager, so the listener is called on the given looper as that
	 * manager arranges, and removeUpdates must receive the same listener to stop them.
	 */
	@Override
	public void requestLocationUpdates(long minTime, float minDistance,
			Criteria criteria, LocationListener listener, Looper looper) {
		locMan.requestLocationUpdates(minTime, minDistance, criteria, listener, looper);
	}

	@Override
	public void requestLocationUpdates(long minTime, float minDistance,
			Criteria criteria, PendingIntent intent) {
		locMan.requestLocationUpdates(minTime, minDistance, criteria, intent);
	}

	@Override
	public void requestLocationUpdates(String provider, long minTime,
			float minDistance, LocationListener listener) {
		locMan.requestLocationUpdates(provider, minTime, minDistance, listener);
	}

	@Override
	public void requestLocationUpdates(String provider, long minTime, float minDistance,
			LocationListener listener, Looper looper) {
		locMan.requestLocationUpdates(provider, minTime, minDistance, listener, looper);
	}

	@Override
	public void requestLocationUpdates(String provider, long minTime,
			float minDistance, PendingIntent intent) {
		locMan.requestLocationUpdates(provider, minTime, minDistance, intent);
	}

	@Override
	public void requestSingleUpdate(Criteria criteria,
			LocationListener listener, Looper looper) {
		locMan.requestSingleUpdate(criteria, listener, looper);
	}

	@Override
	public void requestSingleUpdate(Criteria criteria, PendingIntent intent) {
		locMan.requestSingleUpdate(criteria, intent);
	}

	@Override
	public void requestSingleUpdate(String provider,
			LocationListener listener, Looper looper) {
		locMan.requestSingleUpdate(provider, listener, looper);
	}

	@Override
	public void requestSingleUpdate(String provider, PendingIntent intent) {
		locMan.requestSingleUpdate(provider, intent);
	}

	@Override
	public boolean sendExtraCommand(String provider, String command,
			Bundle extras) {
		return locMan.sendExtraCommand(provider, command, extras);
	}

	@Override
	public void setTestProviderEnabled(String provider, boolean enabled) {
		locMan.setTestProviderEnabled(provider, enabled);
	}

	@Override
	public void setTestProviderLocation(String provider, Location loc) {
		locMan.setTestProviderLocation(provider, loc);
	}

	@Override
	public void setTestProviderStatus(String provider, int status,
			Bundle extras, long updateTime) {
		locMan.setTestProviderStatus(provider, status, extras, updateTime);
	}

	@Override
	public String toString() {
		// Returns the wrapped manager's text, so output gives no sign that this wrapper sits in
		// front of it.
		return locMan.toString();
	}

}
