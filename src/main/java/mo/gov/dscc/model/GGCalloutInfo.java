/*
 * Describes what a map callout shows: a feature pin, an identify result or a nearby-search
 * location, chosen by type. getFeature and getTitle branch on that type, while getBookmark and
 * getBusStop read the feature field whatever the type and narrow it to a specific pin class.
 */
package mo.gov.dscc.model;

import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;

import mo.gov.dscc.Settings;
import mo.gov.dscc.bookmark.GGBookmark;
import mo.gov.dscc.model.bus.GGBusRouteStop;
import mo.gov.dscc.model.bus.GGBusStop;

public class GGCalloutInfo {

	public enum Type {
		Feature, Identify, NearbySearch
	}

	public GGPin feature;
	public Type type;
	public Point mapPoint;
	public SpatialReference spatialReference = null;
	public GGIdentifyResult identifyResult;

	public GGBookmark getBookmark() {
		return (feature instanceof GGBookmark ? (GGBookmark) feature : null);
	}

	/**
	 * A bus route stop is unwrapped to its bus stop, so callers get a GGBusStop for either kind of
	 * pin; any other feature gives null.
	 */
	public GGBusStop getBusStop() {
		GGBusStop ret = null;
		if (feature instanceof GGBusStop)
			ret = (GGBusStop) feature;
		else if (feature instanceof GGBusRouteStop) {
			GGBusRouteStop brs = (GGBusRouteStop) feature;
			ret = brs.getBusStop();
		}
		return ret;
	}

	public GGPin getFeature() {
		GGPin ret = null;

		// For NearbySearch, or when type is unset, no feature is returned.
		if (this.type == Type.Identify) {
			if (this.identifyResult != null) {
				ret = this.identifyResult.getAttributes();
			}
		} else if (this.type == Type.Feature) {
			ret = feature;
		}

		return ret;
	}

	public String getTitle() {
		String title = null;

		if (this.type == Type.Identify) {
			if (this.identifyResult != null) {
				// The identify title is taken in the language currently chosen in Settings.
				title = this.identifyResult.getTitle(Settings.getLanguage());
			}
		} else if (this.type == Type.Feature) {
			// A null feature or a null callout title leaves the title null.
			if (feature != null && feature.getCalloutTitle() != null)
				title = feature.getCalloutTitle().getValue();
		}

		return title;
	}
}
