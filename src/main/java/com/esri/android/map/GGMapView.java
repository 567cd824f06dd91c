package com.esri.android.map;

import android.content.Context;
import android.util.AttributeSet;

import com.esri.android.map.event.OnMapEventListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GGSpatialReference;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.LinearUnit;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polyline;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.portal.BaseMap;
import com.esri.core.portal.WebMap;
import com.esri.core.symbol.PictureMarkerSymbol;

import mo.gov.dscc.R;
import mo.gov.dscc.util.UIUtil;

/**
 * MapView with an offset-aware centering, a location service with default GPS
 * symbols and a listener for clearAnimation calls.
 */
public class GGMapView extends MapView {

	/**
	 * Picture marker built from a drawable resource and sized to w by h.
	 */
	static class GGGpsSymbol extends PictureMarkerSymbol {
		private static final long serialVersionUID = 4016337387952119356L;

		public GGGpsSymbol(int resId, float w, float h) {
			super(UIUtil.getDrawable(resId));

			super.setWidth(w);
			super.setHeight(h);
		}
	}

	/**
	 * This interface provides callbacks for handling the content of the
	 * onClearAnimation method.
	 */
	public interface GGOnClearAnimationListener {
		public void onClearAnimation();
	}

	GGLocationService locationService = null;
	GGOnClearAnimationListener onClearAnimationListener = null;

	/**
	 * Called by the Android Framework when the MapView control is created
	 * statically in the definition of a XML resource layout file.
	 */
	public GGMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Called by the Android Framework when the MapView control is created
	 * statically in the definition of a XML resource layout file.
	 */
	public GGMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GGMapView(Context context) {
		super(context);
	}

	/**
	 * Creates a map view with the given spatial reference and extent.
	 * 
	 * @param context
	 * @param spatialReference
	 * @param extent
	 */
	public GGMapView(Context context, SpatialReference spatialReference, Envelope extent) {
		super(context, spatialReference, extent);
	}

	/**
	 * Creates a map view from a WebMap with the given basemap.
	 * 
	 * @param context
	 *            The context of the application.
	 * @param webMap
	 *            The WebMap.
	 * @param basemap
	 *            The basemap.
	 * @param username
	 *            The user name for the WebMap.
	 * @param mapEventListener
	 *            The map event listener.
	 */
	public GGMapView(Context context, WebMap webMap, BaseMap basemap, String username,
			OnMapEventListener mapEventListener) {
		super(context, webMap, basemap, username, mapEventListener);
	}

	/**
	 * Creates a map view from a WebMap.
	 * 
	 * @param context
	 * @param webMap
	 *            The WebMap.
	 * @param username
	 *            The user name to access the WebMap.
	 * @param mapEventListener
	 *            The map event listener.
	 */
	public GGMapView(Context context, WebMap webMap, String username, OnMapEventListener mapEventListener) {
		super(context, webMap, username, mapEventListener);
	}

	public GGMapView(Context context, String mapServiceUrl, String spatialReferenceId, String initialExtentId) {
		super(context, mapServiceUrl, spatialReferenceId, initialExtentId);
	}

	public GGMapView(Context context, String mapServiceUrl, String spatialReferenceId, String initialExtentId,
			String mapLoginToken) {
		super(context, mapServiceUrl, spatialReferenceId, initialExtentId, mapLoginToken);
	}

	public GGMapView(Context context, String mapServiceUrl, String spatialReferenceId, String initialExtentId,
			String mapLoginToken, OnMapEventListener mapEventListener) {
		super(context, mapServiceUrl, spatialReferenceId, initialExtentId, mapLoginToken, mapEventListener);
	}

	/**
	 * Centers the map so that the given location appears shifted by the given
	 * offset (in dip) from the screen center, keeping it within the safe margins.
	 */
	public void centerAt(com.esri.core.geometry.Point toLocation, float offsetX, float offsetY,
			float safeMarginX, float safeMarginY, boolean animate) {

		// Don't allow the offset to exceed the safe margin
		double offX = (int) UIUtil.convertDipToPixels(offsetX);
		// Offsets are converted from dip to pixels and truncated to whole pixels. The safe margins
		// below are used as passed, in the same units as getWidth().
		double offY = (int) UIUtil.convertDipToPixels(offsetY);
		double w = getWidth();
		double h = getHeight();
		// Clamp range for the offset. For example, w = 1080 and safeMarginX = 100 give -440..440.
		// If a margin exceeds half the size, xMin > xMax and the result is always xMax: w = 100
		// and margin 80 give 30 and -30, so -30.
		double xMin = -(w / 2.0) + safeMarginX;
		double xMax = (w / 2.0) - safeMarginX;
		double yMin = -(h / 2.0) + safeMarginY;
		double yMax = (h / 2.0) - safeMarginY;
		offX = Math.min(Math.max(xMin, offX), xMax);
		offY = Math.min(Math.max(yMin, offY), yMax);

		// If the location cannot be mapped to the screen, the map does not move.
		com.esri.core.geometry.Point screenCenter = toScreenPoint(toLocation);
		if (screenCenter != null) {
			// Centering on the location shifted by (offX, offY) leaves the location at screen
			// center minus that offset. Screen y grows downward, so offY = 100 leaves it 100 px
			// above the center.
			double newX = screenCenter.getX() + offX;
			double newY = screenCenter.getY() + offY;
			screenCenter.setX(newX);
			screenCenter.setY(newY);
			
			com.esri.core.geometry.Point mapCenter = toMapPoint(screenCenter);
			centerAt(mapCenter, animate);
		}
	}

	@Override
	public void clearAnimation() {
		// The listener runs after the superclass call, on every clearAnimation call.
		super.clearAnimation();
		if (onClearAnimationListener != null)
			onClearAnimationListener.onClearAnimation();
	}

	public GGLocationService getGGLocationService() {
		// Created once on first use. The default symbols are set only here, so symbols set later
		// by callers are kept.
		if (locationService == null) {
			locationService = new GGLocationService(this);

			// Default GPS symbol
			locationService.setSymbol(new GGGpsSymbol(R.drawable.map_gps_dot, 16, 16));
			locationService.setInactiveSymbol(new GGGpsSymbol(R.drawable.map_gps_dot_inactive, 16, 16));
		}
		return locationService;
	}

	/**
	 * Get the map's extent width in the unit specified
	 * 
	 * @param lengthUnit
	 *            The unit of the returned width.
	 * @return The geodesic width along the bottom edge of the view in the
	 *         specified unit, or 0 if the unit or spatial reference is missing
	 *         or the view has no width.
	 */
	public double getMapExtentWidth(LinearUnit lengthUnit) {
		// The do/while(false) block is used only to allow break. Every failed check leaves the
		// result at 0.
		double ret = 0;
		do {
			if (lengthUnit == null)
				break;

			SpatialReference sr = getSpatialReference();
			if (sr == null)
				break;

			int h = getHeight();
			int w = getWidth();

			if (w == 0)
				break;

			// Origin of the screen is at the top left
			Point pt1 = toMapPoint(0, h);
			Point pt2 = toMapPoint(w, h);
			Polyline line = new Polyline();
			line.startPath(pt1);
			line.lineTo(pt2);
			ret = GeometryEngine.geodesicLength(line, sr, lengthUnit);
		} while (false);
		return ret;
	}

	public GGOnClearAnimationListener getOnClearAnimationListener() {
		return onClearAnimationListener;
	}

	/**
	 * Gets the current spatial reference of the map view, wrapped by
	 * {@link GGSpatialReference}.
	 * 
	 * @return The current spatial reference of the map.
	 */
	@Override
	public SpatialReference getSpatialReference() {
		// Every caller, including getMapExtentWidth, gets the GGSpatialReference wrapper.
		return GGSpatialReference.createFromSpatialReference(super.getSpatialReference());
	}

	public void setOnClearAnimationListener(GGOnClearAnimationListener onClearAnimationListener) {
		this.onClearAnimationListener = onClearAnimationListener;
	}
}
