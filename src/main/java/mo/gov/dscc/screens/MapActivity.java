/*
 * Runs the main map screen. It picks a base tile layer (aerial, offline, online or cached) and
 * adds a traffic-direction overlay. Above it sit graphics layers for bus routes, point-to-point
 * marks and walking lines, features, the callout pin, the location display and measurement. Single
 * taps go to measurement when it is active; otherwise a feature hit-test runs first and a server
 * identify or nearby-search callout second. The inner module objects share the activity's layer
 * fields and map view, and those graphics layers only exist after the map view reports
 * INITIALIZED. Background threads build walking lines over pedestrian shapes and bus route lines
 * from the CSV, DBF and shape tables, then hand their graphics back through runOnUiThread.
 * Preference, connectivity and offline-map observers reload the base layer, and the reload waits
 * for onResume while the activity is paused.
 */
package mo.gov.dscc.screens;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.GGLocationManager;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.esri.android.map.Callout;
import com.esri.android.map.CalloutStyle;
import com.esri.android.map.GGLocationService;
import com.esri.android.map.GGMapView;
import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapOnTouchListener;
import com.esri.android.map.MapView;
import com.esri.android.map.TiledServiceLayer;
import com.esri.android.map.ags.ArcGISTiledMapServiceLayer;
import com.esri.android.map.ags.GGOfflineMapServiceLayer;
import com.esri.android.map.ags.GGTiledMapServiceLayer;
import com.esri.android.map.event.OnPanListener;
import com.esri.android.map.event.OnPinchListener;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.event.OnZoomListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.LinearUnit;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;
import com.esri.core.io.EsriServiceException;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.LineSymbol;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.esri.core.symbol.Symbol;
import com.esri.core.tasks.identify.IdentifyParameters;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import mo.gov.dscc.Config;
import mo.gov.dscc.GGActivity;
import mo.gov.dscc.GeoGuide;
import mo.gov.dscc.R;
import mo.gov.dscc.Settings;
import mo.gov.dscc.Strings;
import mo.gov.dscc.bookmark.BookmarkEditActivity;
import mo.gov.dscc.bookmark.BookmarksActivity;
import mo.gov.dscc.bookmark.GGBookmark;
import mo.gov.dscc.model.GGCalloutInfo;
import mo.gov.dscc.model.GGFeatureStore;
import mo.gov.dscc.model.GGIdentifyResult;
import mo.gov.dscc.model.GGNews;
import mo.gov.dscc.model.GGNewsStore;
import mo.gov.dscc.model.GGPin;
import mo.gov.dscc.model.GGString;
import mo.gov.dscc.model.bus.GGBusRouteDirection;
import mo.gov.dscc.model.bus.GGBusRouteResult;
import mo.gov.dscc.model.bus.GGBusRouteResultStep;
import mo.gov.dscc.model.bus.GGBusRouteStop;
import mo.gov.dscc.model.bus.GGBusRouteStore;
import mo.gov.dscc.model.bus.GGBusStop;
import mo.gov.dscc.offlineMap.GGOfflineMap;
import mo.gov.dscc.offlineMap.GGOfflineMapStore;
import mo.gov.dscc.offlineMap.GGOfflineMapVersion;
import mo.gov.dscc.offlineMap.OfflineMapListActivity;
import mo.gov.dscc.screens.bus.BusRouteResultsActivity;
import mo.gov.dscc.screens.bus.BusRouteTabActivity;
import mo.gov.dscc.screens.bus.BusRoutesActivity;
import mo.gov.dscc.screens.bus.BusStates;
import mo.gov.dscc.screens.bus.BusStates.Tab;
import mo.gov.dscc.screens.search.SearchCategoriesActivity;
import mo.gov.dscc.screens.search.SearchNearbyActivity;
import mo.gov.dscc.sharing.ShareActivity;
import mo.gov.dscc.task.GGIdentifyTask;
import mo.gov.dscc.util.AnimationUtil;
import mo.gov.dscc.util.BusRouteCsvFile;
import mo.gov.dscc.util.CryptoUtil;
import mo.gov.dscc.util.DbfFile;
import mo.gov.dscc.util.GGUtil;
import mo.gov.dscc.util.HttpUtil;
import mo.gov.dscc.util.IOUtil;
import mo.gov.dscc.util.KvoObserver;
import mo.gov.dscc.util.Log;
import mo.gov.dscc.util.MapUtil;
import mo.gov.dscc.util.Network;
import mo.gov.dscc.util.NotificationCenter;
import mo.gov.dscc.util.NotificationCenter.NotificationObserver;
import mo.gov.dscc.util.OnlineConfig;
import mo.gov.dscc.util.ShapeFile;
import mo.gov.dscc.util.StringUtil;
import mo.gov.dscc.util.ThreadUtil;
import mo.gov.dscc.util.UIUtil;
import mo.gov.dscc.view.GGCalloutView;
import mo.gov.dscc.view.GGScaleView;
import mo.gov.dscc.view.progress.ProgressDiscView;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.json.JSONObject;

/**
 * Acts as the click listener for the overlay buttons (traffic direction, GPS, full screen,
 * compass, disconnected indicator). It also observes notifications in two forms: a Bundle form for
 * string keys such as preference and connectivity changes, and an object form for the
 * feature-category and offline-map load notifications.
 */
@SuppressLint("ShowToast")
public class MapActivity extends GGActivity implements OnClickListener, NotificationObserver {
	
	/**
	 * Records which base layer reloadMapLayer chose. The connectivity handler compares it with the
	 * new connection state to decide whether a reload is needed. CheckTDButton uses it to pick the
	 * zoom level at which the traffic-direction button appears, and hides that button for
	 * AeroPhoto.
	 */
	public enum GGMapType { Cached, Offline, Online,AeroPhoto };
	
	/**
	 * Both methods can preselect a tab on the shared BusStates before opening the bus screen. A
	 * null tab leaves the current tab unchanged. The Top variant also sets the toTop extra; it is
	 * the one the callout uses.
	 */
	class GGBusModule {
		public void showBusInterface(Tab tab) {
			if (tab != null) {
				BusStates.current.setCurrentTab(tab);
			}
			Intent intent = new Intent(MapActivity.this, BusRouteTabActivity.class);
			MapActivity.this.startActivity(intent);
		}
		
		public void showBusInterfaceTop(Tab tab) {
			if (tab != null) {
				BusStates.current.setCurrentTab(tab);
			}
			Intent intent = new Intent(MapActivity.this, BusRouteTabActivity.class);
			intent.putExtra("toTop", true);
			MapActivity.this.startActivity(intent);
		}
	}
	
	/**
	 * Owns the single map callout and its pin. The callout's content lives in GeoGuide's shared
	 * callout info: the show methods write that info, refresh() rebuilds the view from it, and
	 * removeCallout() clears it together with the pin and the map callout. pinId is the pin's
	 * graphic id in pinLayer, and 0 means no pin was added yet. The clear-animation listener in
	 * onCreate reads shouldRefreshAfterAnimation.
	 */
	class GGCalloutModule implements GGCalloutView.GGCalloutViewDelegate {
		int pinId;
		Point pinLocation;
		boolean shouldRefreshAfterAnimation = false;
		
		@Override
		public boolean calloutViewShouldDismiss(GGCalloutView co) {
			removeCallout();
			return true;
		}
		
		@Override
		public boolean calloutViewShouldShareLocation(GGCalloutInfo calloutInfo) {
			boolean result;
			// There is nothing to share without a map point, so false is returned. Otherwise the
			// raw map X/Y and the callout title are passed to the share screen as extras.
			if (calloutInfo == null || calloutInfo.mapPoint == null) {
				result = false;
			}
			else {
				Intent intent = new Intent(MapActivity.this, ShareActivity.class);
				intent.putExtra("x", calloutInfo.mapPoint.getX());
				intent.putExtra("y", calloutInfo.mapPoint.getY());
				intent.putExtra("name", calloutInfo.getTitle());
				MapActivity.this.startActivity(intent);
				result = true;
			}
			return result;
		}
		
		@Override
		public void calloutViewShouldShowBusInterface(GGCalloutView co, Tab tab) {
			bus.showBusInterfaceTop(tab);
		}
		
		@Override
		public boolean calloutViewShouldShowInfo(GGCalloutView co) {
			GGCalloutInfo info = co.getInfo();
			if (info != null) {
				// A callout for a bus stop opens that stop's route list by stop id. Any other
				// callout opens the feature info screen with no extras. The method returns true
				// even when the callout has no info.
				GGBusStop bs = info.getBusStop();
				if (bs != null) {
					BusRoutesActivity.startActivity(MapActivity.this, bs.getSid());
				}
				else {
					Intent intent = new Intent(MapActivity.this, FeatureInfoActivity.class);
					MapActivity.this.startActivity(intent);
				}
			}
			return true;
		}
		
		@Override
		public boolean calloutShouldAddMark(int which, Point mapPoint) {
			boolean result;
			if (mapView == null) {
				result = false;
			}
			else {
				markPoints[which] = mapPoint;
				resetP2PLayer();
				removeCallout();
				result = true;
			}
			return result;
		}
		
		@Override
		public boolean calloutViewShouldAddMark(GGCalloutView ggCallView, Point mapPoint) {
			boolean result;
			if (mapView == null || mapView.getSpatialReference() == null) {
				result = false;
			}
			else {
				markPoints[currentMarkIndex] = mapPoint;
				
				// Starting a new pair wipes the previous walking lines and mark icons, any drawn
				// bus route and all shown feature graphics. Without this, lines from an older pair
				// would stay under the new marks.
				if(currentMarkIndex==0) {
					P2PLayer.removeAll();
					busRouteLayer.removeAll();
					featureLayer.removeAll();
				}  
				// Both taps draw the start icon here. The end icon is only used when the layer is
				// rebuilt from markPoints, as resetP2PLayer and the map status listener do.
				PinSymbol icon = PinSymbol.getSymbol(R.drawable.ic_pin_p2p_mark, Config.MapPinIconSizeDip);
				Graphic g = new Graphic(mapPoint, icon);
				P2PLayer.addGraphic(g);
				if(currentMarkIndex>=1) {
					// Each build takes a fresh id. A running tryBuildP2P compares its own id with
					// currentMarkID and stops its loops once a newer build, a cleared mark or a
					// bus route reset has bumped the counter.
					currentMarkID++;
					currentMarkID &= 0xFFFFFFFF;
					tryBuildP2P p = new tryBuildP2P(currentMarkID,getResources().getDisplayMetrics().density);
					(new Thread(p)).start();		
					currentMarkIndex=0;
				}
				else {
					currentMarkIndex++;
				}
				
				removeCallout();
				result = true;
			}
			return result;
		}
		
		@Override
		public boolean calloutViewShouldShowNearbySearch(GGCalloutView ggCalloutView, Point mapPoint) {
			boolean result;
			if (mapView == null || mapView.getSpatialReference() == null) {
				result = false;
			}
			else {
				Intent intent = new Intent(MapActivity.this, SearchNearbyActivity.class);
				intent.putExtra("pointX", mapPoint.getX());
				intent.putExtra("pointY", mapPoint.getY());
				intent.putExtra("SR", GeoGuide.putSharedData(mapView.getSpatialReference()));
				MapActivity.this.startActivity(intent);
				result = true;
			}
			return result;
		}

		@Override
		public boolean calloutViewShouldStartBookmarkEditActivity(GGCalloutView co) {
			boolean result = true;
			if (co == null || co.getInfo() == null) {
				result = false;
			} else {
				GGCalloutInfo info = co.getInfo();
				Intent intent = new Intent(MapActivity.this, BookmarkEditActivity.class);
				intent.putExtra("infoKey", GeoGuide.putSharedData(info));
				intent.putExtra("editMode", true);
				MapActivity.this.startActivity(intent);
			}
			return result;
		}
		
		/**
		 * Ignores null points and any point whose X or Y is exactly 0. If the existing pin already
		 * sits at an equal point, nothing is redrawn. Otherwise the old pin graphic is removed
		 * before the new one is added, so at most one pin graphic exists, and pinId holds its id.
		 * pinLocation is recorded even when pinLayer does not exist yet.
		 */
		public void dropPinAt(Point mapPoint) {
			if (mapPoint != null && mapPoint.getX() != 0 && mapPoint.getY() != 0) { 
				pinLocation = mapPoint;
				if (pinLayer != null) {
					Log.i("DSCC", "Dropping pin at " + mapPoint.getX() + ", " + mapPoint.getY());
					if (pinId > 0) {
						Graphic oldPin = pinLayer.getGraphic(pinId);
						if (oldPin != null) {
							Geometry oldPinPoint = oldPin.getGeometry();
							if (oldPinPoint != null && oldPinPoint.equals(mapPoint)) {
								return;
							}
						}
						pinLayer.removeGraphic(pinId);
					}
					PinSymbol pinSymbol = PinSymbol.getSymbol(R.drawable.ic_pin, Config.MapPinIconSizeDip);
					Graphic pin = new Graphic(mapPoint, pinSymbol);
					pinId = pinLayer.addGraphic(pin);
				}
			}
		}
		
		/**
		 * Reads the shared info rather than the map's callout. It is therefore true while the
		 * callout is briefly hidden during a pan.
		 */
		public boolean isShowingCallout() {
			GGCalloutInfo info = GeoGuide.getInstance().getCalloutInfo();
			return info != null;
		}
		
		/**
		 * Builds a new callout view from the shared info on every call. With no info, it hides the
		 * map callout and removes the pin. Clearing shouldRefreshAfterAnimation first stops the
		 * clear-animation listener from rebuilding the same callout again. The view holds this
		 * module only as a weak delegate.
		 */
		public void refresh() {
			shouldRefreshAfterAnimation = false;
			if (mapView != null) {
				Log.i("DSCC", "Refreshing callout");
				GGCalloutInfo info = GeoGuide.getInstance().getCalloutInfo();
				if (info == null) {
					mapView.getCallout().hide();
					removePin();
				}
				else {
					GGCalloutView calloutView = GGCalloutView.create(
							MapActivity.this, 
							info.type == GGCalloutInfo.Type.NearbySearch ? R.layout.map_callout_nearby_search_only : R.layout.map_callout
					);
					calloutView.delegate.setWeak(this);
					calloutView.setInfo(info);
					dropPinAt(info.mapPoint);
					// Normal callouts are sized to 80% of the shorter map side. For example, a
					// 1080 × 1920 view gives 1080 × 8 / 10 = 864 pixels. The nearby-search-only
					// layout gets a fixed 64 dp width.
					int W = mapView.getWidth(), H = mapView.getHeight();
					int e = Math.min(W, H) * 8 / 10;
					calloutView.suggestDimension(info.type == GGCalloutInfo.Type.NearbySearch ? GeoGuide.toPixels(64.0f) : e, 0 );
					// A transparent background and frame leave only the custom view visible. The
					// offset raises the view 44 dp above its anchor point.
					CalloutStyle cs = new CalloutStyle();
					cs.setBackgroundColor(0x00000000);
					cs.setBackgroundAlpha(0xFF);
					cs.setFrameColor(0x00000000);
					
					Callout co = mapView.getCallout();
					co.setStyle(cs);
					co.setOffset(0,(int)UIUtil.convertDipToPixels(44.0f));
					co.show(info.mapPoint, calloutView);
				}
			}
		}
		
		/**
		 * With shouldPan, the callout is hidden at once. One main-loop tick later, the posted task
		 * rebuilds it and then centers the map on the point with the callout offset and safe
		 * margin. The flag set here lets the clear-animation listener rebuild the callout if an
		 * animation ends before that task runs; the task's refresh() clears the flag again. Both
		 * pan branches do the same work. shouldZoom without shouldPan falls to the plain rebuild.
		 */
		public void refresh(final Point location, boolean shouldPan, boolean shouldZoom) {
			if (shouldPan && shouldZoom) {
				shouldRefreshAfterAnimation = true;
				mapView.getCallout().hide();
				ThreadUtil.postOnMainThreadDelayed(new Runnable() {@Override public void run() {
					refresh();
					mapView.centerAt(location, 0.0f, Config.MapCalloutOffsetY, 0.0f, Config.MapCalloutSafeMarginY, true);
				}}, 1);
			}
			else if (shouldPan) {
				shouldRefreshAfterAnimation = true;
				mapView.getCallout().hide();
				ThreadUtil.postOnMainThreadDelayed(new Runnable() {@Override public void run() {
					refresh();
					mapView.centerAt(location, 0.0f, Config.MapCalloutOffsetY, 0.0f, Config.MapCalloutSafeMarginY, true);
				}}, 1);
			}
			else {
				refresh();
			}
		}
		
		/**
		 * Clearing the shared info is what keeps later refresh() calls, from resume, zoom or
		 * animation end, from showing the callout again. mapView must already exist.
		 */
		public void removeCallout() {
			Log.i("DSCC", "Removing callout");
			GeoGuide.getInstance().setCalloutInfo(null);
			removePin();
			mapView.getCallout().hide();
		}
		
		/**
		 * Does nothing until pinLayer exists. pinId keeps its old value after the graphic is
		 * removed.
		 */
		public void removePin() {
			if (pinLayer != null) {
				if (pinId > 0) {
					pinLayer.removeGraphic(pinId);
				}
				pinLocation = null;
			}
		}
		
		/**
		 * A null bookmark or a bookmark without a location closes any callout. Otherwise the
		 * shared info is set through setCallout and the map pans to the bookmark.
		 */
		public void showCallout(GGBookmark bookmark) {
			if (bookmark == null || bookmark.getLocation() == null) {
				removeCallout();
			}
			else {
				setCallout(bookmark);
				refresh(bookmark.getLocation(), true, true);
			}
		}
		
		/**
		 * The feature's own point anchors the callout, and the two flags go straight to the
		 * animated refresh. A null feature closes any callout instead.
		 */
		public void showCallout(GGPin feature, boolean shouldPan, boolean shouldZoom) {
			if (feature == null) {
				removeCallout();
			}
			else {
				GGCalloutInfo calloutInfo = new GGCalloutInfo();
				calloutInfo.spatialReference = mapView.getSpatialReference();
				calloutInfo.type = GGCalloutInfo.Type.Feature;
				calloutInfo.mapPoint = feature.getPoint();
				calloutInfo.feature = feature;
				GeoGuide.getInstance().setCalloutInfo(calloutInfo);
				refresh(feature.getPoint(), shouldPan, shouldZoom);
			}
		}
		
		/**
		 * Used by the identify module when the map is too zoomed out for a server identify. The
		 * NearbySearch type selects the compact nearby-search layout in refresh().
		 */
		public void showCallout(Point mapPoint) {
			if (mapPoint == null) {
				removeCallout();
			}
			else {
				GGCalloutInfo calloutInfo = new GGCalloutInfo();
				calloutInfo.spatialReference = mapView.getSpatialReference();
				calloutInfo.type = GGCalloutInfo.Type.NearbySearch;
				calloutInfo.mapPoint = mapPoint;
				GeoGuide.getInstance().setCalloutInfo(calloutInfo);
				refresh();
			}
		}
		
		/**
		 * The identify result is attached as-is and may be null when the request failed. The
		 * callout view decides what to show.
		 */
		public void showCallout(Point mapPoint, GGIdentifyResult identifyResult) {
			if (mapPoint == null) {
				removeCallout();
			}
			else {
				GGCalloutInfo calloutInfo = new GGCalloutInfo();
				calloutInfo.spatialReference = mapView.getSpatialReference();
				calloutInfo.type = GGCalloutInfo.Type.Identify;
				calloutInfo.mapPoint = mapPoint;
				calloutInfo.identifyResult = identifyResult;
				GeoGuide.getInstance().setCalloutInfo(calloutInfo);
				refresh();
			}
		}
	}
	
	/**
	 * Keeps featureLayer in step with GeoGuide's showing-features list. Before it is added, a
	 * GGPin carries a pending Graphic and graphic id -1. Afterwards it carries only the id
	 * returned by the layer. refresh() compares those ids with the ids on the layer, adds the
	 * missing pins and removes the unclaimed graphics. A tapped graphic is mapped back to its pin
	 * by that id.
	 */
	class GGFeaturesModule {
		private void addToMap(List<? extends GGPin> featuresToAdd) {
			if (featuresToAdd != null && featuresToAdd.size() > 0) {
				addToMap(featuresToAdd, featuresToAdd.size());
			}
		}
		
		/**
		 * Runs on the main thread, taking at most batchSize pins per pass and reposting itself
		 * while more remain. For example, with batchSize 2 and 5 pins, the passes add 2, 2 and 1.
		 * Added pins are taken out of featuresToAdd through the iterator, so the list must be a
		 * mutable list owned by the caller. newGids comes back in the order of batchGraphic, which
		 * matches batchFeature, so index i links a pin to its new id. Pins whose pending graphic
		 * is null are neither added nor counted.
		 */
		private void addToMap(final List<? extends GGPin> featuresToAdd, final int batchSize) {
			if (featuresToAdd == null || featuresToAdd.size() == 0) return;
			ThreadUtil.postOnMainThreadDelayed(new Runnable() { public void run() {
				ArrayList<Graphic> batchGraphic = new ArrayList<Graphic>();
				ArrayList<GGPin> batchFeature = new ArrayList<GGPin>();
				Iterator<? extends GGPin> itrFeature = featuresToAdd.iterator();
				int n = 0;
				boolean hasMore = false;
				while (itrFeature.hasNext()) {
					GGPin f = itrFeature.next();
					if (f.getGraphic() != null) {
						if (n < batchSize) {
							batchFeature.add(f);
							batchGraphic.add(f.getGraphic());
							itrFeature.remove();
							n++;
						}
						else {
							hasMore = true;
						}
					}
				}
				if (batchGraphic.size() > 0) {
					int[] newGids = featureLayer.addGraphics(batchGraphic.toArray(new Graphic[batchGraphic.size()]));
					for (int i = 0; i < newGids.length; i++) {
						GGPin f = batchFeature.get(i);
						f.setGraphicId(newGids[i]);
						f.setGraphic(null);
					}
				}
				if (hasMore) {
					ThreadUtil.postOnMainThreadDelayed(this, 1);
				}
			}}, 1);
		}
		
		/**
		 * Returns null when the pin or its point is missing, or before featureLayer exists.
		 * refresh() then skips that pin, leaving its old graphic id untouched.
		 */
		private Graphic makeGraphic(GGPin f) {
			Graphic g;
			if (f == null || f.getPoint() == null || featureLayer == null) {
				g = null;
			}
			else {
				Symbol symbol = f.getSymbol();
				g = new Graphic(f.getPoint(), symbol);
			}
			return g;
		}
		
		/**
		 * Hit-tests at most one graphic within 24 dp of the touch and finds its pin by scanning
		 * the showing list for a matching graphic id. It returns true only on a match, so the
		 * touch listener falls through to identify otherwise. A matched pin's callout pans but
		 * does not zoom.
		 */
		public boolean onSingleTap(MotionEvent e) {
			boolean result = false;
			if (featureLayer != null) {
				int[] gids = featureLayer.getGraphicIDs(e.getX(), e.getY(), GeoGuide.toPixels(24.0f), 1);
				if (gids != null && gids.length != 0) {
					int gid = gids[0];
					List<? extends GGPin> list = GeoGuide.getInstance().getShowingFeatures();
					if (list != null) {
						for (GGPin f : list) {
							if (f.getGraphicId() == gid) {
								callout.showCallout(f, true, false);
								result = true;
								break;
							}
						}
					}
				}
			}
			return result;
		}
		
		/**
		 * A pin whose stored id is still on the layer keeps its graphic. Every other pin gets a
		 * new graphic and id -1 and is queued for adding. Layer ids that no pin claims are removed
		 * afterwards, so a null list clears the whole layer. Removal only checks the ids captured
		 * before adding, so graphics added by the posted batches are never removed by this call.
		 * Bus route lines are redrawn only when the selected route string differs from the last
		 * one drawn.
		 */
		public void refresh() {
			if (featureLayer != null) {
				List<? extends GGPin> featuresToShow = GeoGuide.getInstance().getShowingFeatures();
				Set<Integer> preExistingIds = new HashSet<Integer>();
				int[] gids = featureLayer.getGraphicIDs();
				if (gids != null) {
					for (int gid : gids) {
						preExistingIds.add(gid);
					}
				}
				Set<Integer> shouldHaveIds = new HashSet<Integer>();
				if (featuresToShow != null) {
					ArrayList<GGPin> featuresToAdd = new ArrayList<GGPin>();
					for (GGPin featureToShow : featuresToShow) {
						int gid = featureToShow.getGraphicId();
						if (preExistingIds.contains(gid)) {
							shouldHaveIds.add(gid);
						} else {
							Graphic g = makeGraphic(featureToShow);
							if (g != null) {
								featureToShow.setGraphic(g);
								featureToShow.setGraphicId(-1);
								featuresToAdd.add(featureToShow);
							}
						}
					}
					
					addToMap(featuresToAdd);
					
					String routes = GeoGuide.getInstance().getSelectedBusRouteNo();
					if(LastShowBusRoutes.equalsIgnoreCase(routes) == false) {
						drawBusRoute(routes);
					}
				}
				removeGraphics(shouldHaveIds, preExistingIds);
			}
		}
		
		private void removeGraphics(Set<Integer> shouldHaveIds, Set<Integer> existingIds) {
			for (Integer gid : existingIds) {
				if (!shouldHaveIds.contains(gid)) {
					featureLayer.removeGraphic(gid);
				}
			}
		}
		
		/**
		 * With several pins, fits an envelope around all their points with 200 px padding. A pin
		 * at exactly (0, 0), or one whose point access throws, is skipped. For example, pins at
		 * (10, 20) and (30, 5) give the envelope 10, 5 to 30, 20. With one pin the map just
		 * centers on it. The ruler update is scheduled 2000 ms later, after the extent change has
		 * started.
		 */
		public void zoomFitAllFeatures() {
			List<? extends GGPin> features = GeoGuide.getInstance().getShowingFeatures();
			if (features != null) {
				if (features.size() > 1) {
					double minx = Double.MAX_VALUE, 
							miny = Double.MAX_VALUE, 
							maxx = Double.MIN_VALUE, 
							maxy = Double.MIN_VALUE;
					for (GGPin f : features) {
						try {
							Point pt = f.getPoint();
							double x = pt.getX(), y = pt.getY();
							if (x == 0 && y == 0) {
								continue;
							}
							if (x < minx) minx = x;
							if (x > maxx) maxx = x;
							if (y < miny) miny = y;
							if (y > maxy) maxy = y;
						} catch (Exception e) { }
					}
					Log.v("HERE", "minx="+minx+", miny="+miny+", maxx="+maxx+", maxy="+maxy);
					Envelope env = new Envelope(minx, miny, maxx, maxy);
					mapView.setExtent(env, 200);
				}
				else if (features.size() == 1) {
					mapView.centerAt(features.get(0).getPoint(), true);
				}
				updateScaleRuler(2000);
			}
		}
	}
	
	/**
	 * Wraps the map view's location service and keeps the GPS button icon in step with it. Every
	 * method quietly does nothing when the view or its service is missing.
	 */
	public class GGGpsModule {
		public Location getLocation() {
			Location location = null;
			if (mapView != null) {
				GGLocationService ls = mapView.getGGLocationService();
				if (ls != null) {
					location = ls.getLocation();
				}
			}
			return location;
		}
		
		public boolean isStarted() {
			boolean result = false;
			if (mapView != null) {
				GGLocationService ls = mapView.getGGLocationService();
				if (ls != null) {
					result = ls.isStarted();
				}
			}
			return result;
		}
		
		/**
		 * Auto-pan is switched on at each start. The pan listeners in onCreate switch it off again
		 * once the user drags the map.
		 */
		public void start() {
			Log.i("DSCC", "Starting location service");
			if (mapView != null) {
				GGLocationService ls = mapView.getGGLocationService();
				if (ls != null) {
					ls.setAutoPan(true);
					ls.start();
					if (gpsButton != null) {
						gpsButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_current_location_enabled));
					}
				}
			}
		}
		
		/**
		 * After stopping, the map is pulled back to the initial envelope if it ended up wholly
		 * outside it, and the ruler is refreshed after 1000 ms.
		 */
		public void stop() {
			Log.i("DSCC", "Stoping location service");
			if (mapView != null) {
				GGLocationService ls = mapView.getGGLocationService();
				if (ls != null) {
					ls.stop();
					if (gpsButton != null) {
						gpsButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_current_location_disabled));
					}
					ensureMapVisible();
					updateScaleRuler(1000);
				}
			}
		}
		
		public void toggle() {
			if (isStarted()) {
				stop();
			}
			else {
				start();
			}
		}
	}
	
	/**
	 * Handles a tap that hit no feature. If a callout is open, the tap only closes it. Otherwise
	 * the current map resolution decides between a server identify request and a nearby-search
	 * callout. Identify results open a callout no earlier than Config.MapCalloutDelay after the
	 * centering animation began.
	 */
	class GGIdentifyModule {
		/**
		 * Resolutions strictly below this value run an identify request. At or above it, the tap
		 * only opens the nearby-search callout.
		 */
		public static final double BUILDING_LAYER_RESOLUTION_THRESHOLD_ANDROID = 0.736;
		
		/**
		 * Holds the request in flight. Each new identify tap cancels it before starting its own.
		 */
		GGIdentifyTask task;
		
		/**
		 * Waits out whatever remains of the callout delay, measured from when centering began. For
		 * example, with a 500 ms delay and results arriving after 320 ms, the callout opens 180 ms
		 * later. If the results arrive after the delay, it opens at once.
		 */
		void didReturnResults(final Point mapPoint, final GGIdentifyResult identifyResult, long centerAnimationStartTime) {
			long elapsed = System.currentTimeMillis() - centerAnimationStartTime;
			long delay = Config.MapCalloutDelay - elapsed;
			if (delay <= 0) {
				callout.showCallout(mapPoint, identifyResult);
			}
			else {
				ThreadUtil.postOnMainThreadDelayed(new Runnable() {
					@Override
					public void run() {
						callout.showCallout(mapPoint, identifyResult);
					}
				}, delay);
			}
		}
		
		/**
		 * Converts the touch to map coordinates first and logs instead of acting when the view or
		 * the conversion is missing. When zoomed in, the pin is dropped and the map is centered
		 * right away, so the tap gets feedback while the request runs.
		 */
		public void onSingleTap(MotionEvent e) {
			if (mapView == null) {
				Log.e("DSCC", "Could not identify point, map view is null!");
			}
			else {
				final Point mapPoint = mapView.toMapPoint(new Point(e.getX(), e.getY()));
				if (mapPoint == null) {
					Log.e("DSCC", "Could not identify point, failed to convert to map point");
				}
				else {
					double res = mapView.getResolution();
					GGCalloutInfo calloutInfo = GeoGuide.getInstance().getCalloutInfo();
					if (calloutInfo != null) {
						callout.removeCallout();
					}
					else if (res < BUILDING_LAYER_RESOLUTION_THRESHOLD_ANDROID) {
						callout.dropPinAt(mapPoint);
						mapView.centerAt(mapPoint, 0.0f, Config.MapCalloutOffsetY, 0.0f, Config.MapCalloutSafeMarginY, true);
						final long centerAnimationStartTime = System.currentTimeMillis();
						IdentifyParameters params = new IdentifyParameters();
						// The request uses zero tolerance, a fixed DPI, layer mode 0 and a layer
						// list holding only index 0, with no geometry returned. The current extent
						// and pixel size are sent along, so the server relates the point to the
						// visible map.
						params.setTolerance(0);
						params.setDPI(98);
						params.setLayers(new int[1]);
						params.setLayerMode(0);
						params.setGeometry(mapPoint);
						params.setSpatialReference(mapView.getSpatialReference());
						params.setMapHeight(mapView.getHeight());
						params.setMapWidth(mapView.getWidth());
						params.setReturnGeometry(false);
						Envelope env = new Envelope();
						mapView.getExtent().queryEnvelope(env);
						params.setMapExtent(env);
						if (task != null) {
							task.cancel(true);
						}
						// The anonymous task captures the tapped point and the centering start
						// time. The callout therefore opens at the tapped point, even if the map
						// has moved since.
						task = new GGIdentifyTask(params) {
							@Override
							protected void onPostExecute(HttpResponse result) {
								super.onPostExecute(result);
								didReturnResults(mapPoint, getIdentifyResult(), centerAnimationStartTime);
							}
						};
						task.execute();
					}
					else {
						callout.showCallout(mapPoint);
					}
				}
			}
		}
	}
	
	/**
	 * Fires when the base tile layer changes status. Once it initializes, zoom limits taken from
	 * its tile scheme are applied and the current zoom is clamped into them.
	 */
	class GGMapLayerOnStatusChangedListener implements OnStatusChangedListener {
		private static final long serialVersionUID = 186590744531756224L;
		@Override
		public void onStatusChanged(Object obj, STATUS status) {
			Log.i("DSCC", "Map layer status = " + status);
			if (status == STATUS.INITIALIZED) {
				limitZoom(true);
			}
		}
	}
	
	/**
	 * Fires when the map view itself changes status. On initialization, every graphics layer is
	 * created, stacked and filled. Code that draws before this point finds null layers and skips
	 * its work. A failed initialization only shows an alert.
	 */
	class GGMapOnStatusChangeListener implements OnStatusChangedListener {
		private static final long serialVersionUID = -2652998463234278568L;
		
		@Override
		public void onStatusChanged(Object source, STATUS status) {
			if (source == mapView) {
				if (status == STATUS.INITIALIZED) {
					Log.i("DSCC", "Map initialized");
					GGLocationManager.mapSpatialReference = mapView.getSpatialReference();
					GeoGuide.getInstance().setMapBoundary(mapView.getMapBoundaryExtent());
					featureLayer = new GraphicsLayer();
					pinLayer = new GraphicsLayer();
					measurementLayer = new GraphicsLayer();
					measurementLayerEditing = new GraphicsLayer();
					busRouteLayer = new GraphicsLayer();
					P2PLayer = new GraphicsLayer();
					
					// Layer 0 is the base layer from reloadMapLayer. In aerial mode, each enabled
					// street overlay adds one slot above it, so the graphics layers start after
					// the overlays. For example, with aerial mode and both overlays on, bus routes
					// are inserted at index 3.
					int layerIndex = 1;
					if (Settings.isAerophotoMapEnabled()) {
						if (Settings.isAeroStreetMapEnabled()) {
							layerIndex += 1;
						}
						if (Settings.isAeroStreetNameMapEnabled()) {
							layerIndex += 1;
						}
					}
					// The insertion order fixes the drawing stack: bus routes lowest, then
					// point-to-point marks and lines, features, the callout pin, the location
					// display, and the two measurement layers on top.
					mapView.addLayer(busRouteLayer, layerIndex++);
					mapView.addLayer(P2PLayer, layerIndex++);
					mapView.addLayer(featureLayer, layerIndex++);
					mapView.addLayer(pinLayer, layerIndex++);
					mapView.addLayer(mapView.getGGLocationService().getLayer(), layerIndex++);
					mapView.addLayer(measurementLayer, layerIndex++);
					mapView.addLayer(measurementLayerEditing, layerIndex++);
					
					// Work that waited for the layers runs now. Features are drawn, and then
					// either the queued shouldShowFeature (from a shared-location intent or
					// setShouldShowFeature) is shown with pan and zoom and cleared, or the saved
					// shared callout is restored.
					features.refresh();
					if (shouldShowFeature == null) {
						callout.refresh();
					}
					else {
						callout.showCallout(shouldShowFeature, true, true);
						shouldShowFeature = null;
					}
					
					// Marks restored from preferences in onCreate are drawn here, because P2PLayer
					// only exists from this point. Index 0 gets the start icon and index 1 the end
					// icon.
					for(int i=0;i<2;i++) {
						if(markPoints[i]!=null) {
							PinSymbol icon = PinSymbol.getSymbol(i==0?R.drawable.ic_pin_p2p_mark:R.drawable.ic_pin_p2p_mark_end,
									Config.MapPinIconSizeDip);
							Graphic g = new Graphic(markPoints[i], icon);
							P2PLayer.addGraphic(g);
						}
					}
					
					updateScaleRuler();
				}
				else if (status == STATUS.INITIALIZATION_FAILED) {
					AlertDialog.Builder alert = new AlertDialog.Builder(MapActivity.this);
					alert.setTitle(R.string.common_appName);
					alert.setMessage(GeoGuide.getContext().getResources().getString(R.string.msg_failedToLoadMap));
			    	alert.setPositiveButton(Strings.getString("common.ok"), new DialogInterface.OnClickListener() {
			    	  public void onClick(DialogInterface dialog, int whichButton) {
			    	  }
			    	});
			    	alert.show();
				}
			}
		}
	}
	
	/**
	 * Every single tap is consumed. Measurement mode takes all taps; otherwise a feature hit wins,
	 * and only a miss reaches identify.
	 */
	class GGMapOnTouchListener extends MapOnTouchListener {
		public GGMapOnTouchListener(Context context, MapView view) {
			super(context, view);
		}
		
		@Override
		public boolean onSingleTap(MotionEvent e) {
			if (measurement.isActive()) {
				measurement.onSingleTap(e);
			}
			else {
				if (!features.onSingleTap(e)) {
					identify.onSingleTap(e);
				}
			}
			return true;
		}
	}
	
	/**
	 * Lets the user draw a polyline (distance) or polygon (area) by tapping. points holds the
	 * vertices in order, and midPoints is recomputed on every refresh between neighbouring
	 * vertices. A tap near a midpoint or vertex selects it, and the next tap inserts after that
	 * midpoint or moves that vertex. Each edit pushes a full copy of the state onto undoStack.
	 * refresh() clears both measurement layers, redraws everything and recomputes the result.
	 */
	class GGMeasurementModule {
		static final int TYPE_DISTANCE = 0, TYPE_AREA = 1;
		int graphicId = 0;
		int type;
		View topBar, bottomBar;
		Button areaButton, distanceButton, measurementUnitButton;
		TextView resultLabel, unitLabel;
		ViewGroup resultViewGroup;
		ImageButton undoButton, deleteVertexButton, backButton, clearButton;
		boolean active;
		
		boolean midPointSelected = false;
		boolean vertexSelected = false;
		
		ArrayList<Point> midPoints = new ArrayList<Point>();
		ArrayList<Point> points = new ArrayList<Point>();
		ArrayList<EditingStates> undoStack = new ArrayList<EditingStates>();
		/**
		 * Holds the index of the selected midpoint or vertex. For midpoint i, the new point is
		 * inserted at i + 1, between vertices i and i + 1.
		 */
		int insertingindex;
		
		Polyline polyline;
		Polygon polygon;
		
		/**
		 * The ring is simplified in the map's spatial reference. The planar area is then converted
		 * to the chosen unit indirectly: its square root is the side of an equal-area square in
		 * map units, a horizontal line of that length from the first vertex is measured
		 * geodesically in the unit, and the result is squared. For example, 1,000,000 square map
		 * units gives a 1000-unit side; if that line measures 1.0 in the unit, the area shows as
		 * 1.0 squared units. Any failure hides the result.
		 */
		private void calculateArea(Geometry polypath) {
			if (polypath == null) {
				setResult(null, null);
			}
			else {
				try {
					Geometry simpGeom = GeometryEngine.simplify(polypath, mapView.getSpatialReference());
					double area = Math.abs(simpGeom.calculateArea2D());
					area = Math.sqrt(area);
					LinearUnit unit = Settings.getAreaUnit();
					Map<String, Object> unitInfo = Config.getAreaUnitInfo(unit.getID());
					String symbol = MapUtil.getString(unitInfo, "symbol", "");
					String format = MapUtil.getString(unitInfo, "decimalFormat", "#,###,###");
					Point p1 = points.get(0);
					Point p2 = new Point(p1.getX() + area, p1.getY());
					Polyline pl = new Polyline();
					pl.startPath(p1);
					pl.lineTo(p2);
					area = GeometryEngine.geodesicLength(pl, mapView.getSpatialReference(), unit);
					setResult(StringUtil.formatDouble(area * area, format), symbol);
				}
				catch (Exception e) {
					Log.e("DSCC", "Failed to calculate distance", e);
					setResult(null, null);
				}
			}
		}
		
		/**
		 * Measures geodesic length in the distance unit chosen in settings. The value is formatted
		 * with that unit's decimal format, falling back to "#,###,###" and an empty symbol when
		 * the config lacks them. An empty symbol hides the result group.
		 */
		private void calculateDistance(MultiPath polypath) {
			if (polypath == null) {
				setResult(null, null);
			}
			else {
				try {
					LinearUnit unit = Settings.getDistanceUnit();
					Map<String, Object> unitInfo = Config.getDistanceUnitInfo(unit.getID());
					String symbol = MapUtil.getString(unitInfo, "symbol", "");
					String format = MapUtil.getString(unitInfo, "decimalFormat", "#,###,###");
					double distance = GeometryEngine.geodesicLength(polypath, mapView.getSpatialReference(), unit);
					setResult(StringUtil.formatDouble(distance, format), symbol);
				}
				catch (Exception e) {
					Log.e("DSCC", "Failed to calculate distance", e);
					setResult(null, null);
				}
			}
		}
		
		/**
		 * The clear button keeps the undo history, so a clear can be undone. Leaving measurement
		 * mode passes true and drops the history as well.
		 */
		private void clear(boolean clearUndoStack, boolean refresh) {
			if (clearUndoStack) {
				undoStack.clear();
			}
			points.clear();
			midPoints.clear();
			midPointSelected = false;
			vertexSelected = false;
			insertingindex = 0;
			if (refresh) {
				refresh();
			}
		}
		
		/**
		 * Adds one midpoint per edge: n vertices give n - 1 for a line and n for a polygon, the
		 * last being the closing edge from the last vertex back to the first. For example, 3
		 * vertices give 2 midpoints when measuring distance and 3 when measuring area. The
		 * selected midpoint is drawn large and red, the others small and green.
		 */
		private void drawMidPoints() {
			midPoints.clear();
			if (measurementLayerEditing != null && points.size() > 1) {
				for (int i = 1; i < points.size(); i++) {
					Point p1 = points.get(i-1);
					Point p2 = points.get(i);
					midPoints.add(new Point((p1.getX()+p2.getX())/2.0, (p1.getY()+p2.getY())/2.0));
				}
				if (type == TYPE_AREA) {
					Point p1 = points.get(0);
					Point p2 = points.get(points.size() - 1);
					midPoints.add(new Point((p1.getX()+p2.getX())/2.0, (p1.getY()+p2.getY())/2.0));
				}
				int index = 0;
				for (Point pt : midPoints) {
					Graphic graphic;
					if (midPointSelected && insertingindex == index) {
						graphic = new Graphic(	pt, 
												new SimpleMarkerSymbol(	Color.RED, 
																		20, 
																		SimpleMarkerSymbol.STYLE.CIRCLE));
					}
					else {
						graphic = new Graphic(	pt, 
												new SimpleMarkerSymbol(	Color.GREEN, 
																		15, 
																		SimpleMarkerSymbol.STYLE.CIRCLE));
					}
					measurementLayerEditing.addGraphic(graphic);
					index++;
				}
			}
		}
		
		/**
		 * Builds the path in tap order; a Polygon closes the ring without repeating the first
		 * vertex. Returns null with fewer than two points or before the editing layer exists. The
		 * caller then shows no result.
		 */
		private MultiPath drawPolyline() {
			MultiPath multipath = null;
			if (measurementLayerEditing != null && points.size() > 1) {
				if (type == TYPE_DISTANCE) {
					multipath = new Polyline();
				}
				else {
					multipath = new Polygon();
				}
				multipath.startPath(points.get(0));
				for (int i = 1; i < points.size(); i++) {
					multipath.lineTo(points.get(i));
					Log.v("DSCC", "i="+i +" x=" + points.get(i).getX()+", y="+points.get(i).getY());
				}

				Graphic graphic;
				if (type == TYPE_DISTANCE) {
					graphic = new Graphic(multipath, new SimpleLineSymbol(Color.BLACK, 4.0f));
				}
				else {
					SimpleFillSymbol simpleFillSymbol = new SimpleFillSymbol(Color.YELLOW);
					simpleFillSymbol.setAlpha(100);
					simpleFillSymbol.setOutline(new SimpleLineSymbol(Color.BLACK, 4.0f));
					graphic = new Graphic(multipath, simpleFillSymbol);
				}
				measurementLayerEditing.addGraphic(graphic);
			}
			return multipath;
		}
		
		/**
		 * A selected vertex is drawn large and red. With nothing selected, the last vertex is red
		 * and goes on measurementLayer, which lies below the editing layer. All other vertices are
		 * black on measurementLayerEditing.
		 */
		private void drawVertices() {
			int index = 0;
			if (measurementLayerEditing != null && measurementLayer != null) {
				for (Point pt : points) {
					Graphic graphic;
					if (vertexSelected && index == insertingindex) {
						graphic = new Graphic(	pt, 
												new SimpleMarkerSymbol(	Color.RED, 
																		20, 
																		SimpleMarkerSymbol.STYLE.CIRCLE));
						measurementLayerEditing.addGraphic(graphic);
					}
					else if (index == points.size() - 1 && !midPointSelected && !vertexSelected) {
						graphic = new Graphic(	pt, 
												new SimpleMarkerSymbol(	Color.RED, 
																		20, 
																		SimpleMarkerSymbol.STYLE.CIRCLE));
						measurementLayer.addGraphic(graphic);
					}
					else {
						graphic = new Graphic(	pt, 
												new SimpleMarkerSymbol(	Color.BLACK, 
																		20, 
																		SimpleMarkerSymbol.STYLE.CIRCLE));
						measurementLayerEditing.addGraphic(graphic);
					}
					
					index++;
				}
			}
		}
		
		public int getType() {
			return type;
		}
		
		public boolean isActive() {
			return active;
		}
		
		/**
		 * Completes the selection made by the previous tap. A selected midpoint inserts the new
		 * point after insertingindex. A selected vertex is replaced through a rebuilt list,
		 * keeping the list order. A state is pushed only when one of these happened, and the
		 * selection is cleared either way.
		 */
		private void movePoint(Point point) {
			if (midPointSelected) {
				points.add(insertingindex + 1, point);
				undoStack.add(new EditingStates(points, midPointSelected, vertexSelected, insertingindex));
			}
			else if (vertexSelected) {
				ArrayList<Point> temp = new ArrayList<Point>();
				for (int i = 0; i < points.size(); i++) {
					if (i == insertingindex) {
						temp.add(point);
					} else {
						temp.add(points.get(i));
					}
				}
				points.clear();
				points.addAll(temp);
				undoStack.add(new EditingStates(points, midPointSelected, vertexSelected, insertingindex));
			}
			midPointSelected = false;
			vertexSelected = false;
		}
		
		/**
		 * The menu item id is the unit id itself, as added in onCreateUnitContextMenu. An id the
		 * config knows for the current type is saved as that unit, and the result is recalculated.
		 * An unknown id changes nothing but is still reported as handled.
		 */
		public boolean onContextItemSelected(MenuItem item) {
			boolean handled = true;
			final int unitId = item.getItemId();
			Log.i("DSCC", "Menu item "+ unitId + " clicked");
			if (type == TYPE_AREA) {
				Map<String, Object> unitInfo = Config.getAreaUnitInfo(unitId);
				if (unitInfo != null) {
					Settings.setAreaUnitId(unitId);
					refresh();
				}
			}
			else if (type == TYPE_DISTANCE) {
				Map<String, Object> unitInfo = Config.getDistanceUnitInfo(unitId);
				if (unitInfo != null) {
					Settings.setDistanceUnitId(unitId);
					refresh();
				}
			}
			else {
				handled = MapActivity.super.onOptionsItemSelected(item);
			}
			return handled;

		}
		
		/**
		 * Adds one checkable item per configured unit that has a nonzero SRUnit id and a name in
		 * the current language code (key "name_" + code). The current unit is checked. Units
		 * without a name for the language are left out, and sequence numbers count only the items
		 * added.
		 */
		public void onCreateUnitContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			int groupId;
			List<Object> list;
			int currentUnitId;
			if (type == TYPE_DISTANCE) {
				groupId = MENU_GROUP_DISTANCE_UNIT;
				menu.setGroupCheckable(groupId, true, true);
				menu.setHeaderTitle(Strings.getString("common.units"));
				list = Config.getDistanceUnitInfoList();
				currentUnitId = Settings.getDistanceUnitId();
			}
			else if (type == TYPE_AREA) {
				groupId = MENU_GROUP_AREA_UNIT;
				menu.setGroupCheckable(groupId, true, true);
				menu.setHeaderTitle(Strings.getString("common.units"));
				list = Config.getAreaUnitInfoList();
				currentUnitId = Settings.getAreaUnitId();
			}
			else {
				return;
			}
			int seq = 0;
			if (list != null) {
				for (Object obj : list) {
					if (obj instanceof Map) {
						@SuppressWarnings("unchecked")
						Map<String, Object> info = (Map<String, Object>) obj;
						int unitId = MapUtil.getInt(info, "SRUnit", 0, null);
						if (unitId != 0) {
							String title = MapUtil.getString(info, "name_" + Settings.getLanguageCode(), null);
							if (title != null) {
								MenuItem mi = menu.add(groupId, unitId, seq++, title);
								mi.setCheckable(true);
								mi.setChecked(currentUnitId == unitId);
							}
						}
					}
				}
			}
		}
		
		/**
		 * A pending selection is completed first. Otherwise midpoints are tested before vertices,
		 * using getSelectedIndex's 40-pixel radius, so a tap near both selects the midpoint. Only
		 * a tap away from all of them appends a vertex and records an undo state. A tap that only
		 * selects something pushes no state.
		 */
		public void onSingleTap(MotionEvent e) {
			Point mapPoint = mapView.toMapPoint(new Point(e.getX(), e.getY()));
			if (midPointSelected || vertexSelected) {
				movePoint(mapPoint);
			} else {
				int midIndex = getSelectedIndex(e.getX(), e.getY(), midPoints, mapView);
				if (midIndex != -1) {
					midPointSelected = true;
					insertingindex = midIndex;
				}

				if (!midPointSelected) {
					int vertexIndex = getSelectedIndex(e.getX(), e.getY(), points, mapView);
					if (vertexIndex != -1) {
						vertexSelected = true;
						insertingindex = vertexIndex;
					}
				}

				if (!midPointSelected && !vertexSelected) {
					points.add(mapPoint);
					undoStack.add(new EditingStates(points, midPointSelected, vertexSelected, insertingindex));
				}
			}
			
			refresh();
		}

		/**
		 * Must run after setContentView, since it looks up the bars and buttons. The bars start
		 * hidden and the type starts as distance. The initial refresh runs before any measurement
		 * layer exists, so it only sets the buttons and the result.
		 */
		public void onViewCreate() {
			active = false;
			topBar = findViewById(R.id.measurementTopBar);
			topBar.setVisibility(View.GONE);
			bottomBar = findViewById(R.id.measurementBottomBar);
			bottomBar.setVisibility(View.GONE);
			resultViewGroup = (ViewGroup) findViewById(R.id.measurementResultGroup);
			resultLabel = (TextView) findViewById(R.id.measurementResultLabel);
			unitLabel = (TextView) findViewById(R.id.measurementUnitLabel);
			registerForContextMenu(resultViewGroup);
			setMeasurementUnitButton((Button) findViewById(R.id.measurementUnitButton));
			setBackButton((ImageButton) findViewById(R.id.measurementBackButton));
			setDistanceButton((Button) findViewById(R.id.measurementTypeDistanceButton));
			setAreaButton((Button) findViewById(R.id.measurementTypeAreaButton));
			setUndoButton((ImageButton) findViewById(R.id.measurementUndoButton));
			setDeleteVertexButton((ImageButton) findViewById(R.id.measurementDeleteVertexButton));
			setClearButton((ImageButton) findViewById(R.id.measurementClearButton));
			
			setType(TYPE_DISTANCE);
			refresh();
		}
		
		/**
		 * A result needs at least two points for distance and three for area; fewer hide the
		 * result group. Delete stays disabled while a midpoint is selected, and undo is enabled
		 * whenever the stack holds a state.
		 */
		public void refresh() {
			if (measurementLayer != null) {
				measurementLayer.removeAll();
			}
			if (measurementLayerEditing != null) {
				measurementLayerEditing.removeAll();
			}
			
			MultiPath geometry = drawPolyline();
			drawMidPoints();
			drawVertices();
			
			clearButton.setEnabled(points.size() > 0);
			deleteVertexButton.setEnabled(points.size() > 0 && !midPointSelected);
			undoButton.setEnabled(undoStack.size() > 0);
			
			if (type == TYPE_DISTANCE) {
				if (points.size() > 1) {
					calculateDistance(geometry);
				}
				else {
					setResult(null, null);
				}
			}
			else if (type == TYPE_AREA) {
				if (points.size() > 2) {
					calculateArea(geometry);
				}
				else {
					setResult(null, null);
				}
			}
			else {
				setResult(null, null);
			}
		}
		
		/**
		 * Turning measurement on relabels the bars in the current language, closes any callout and
		 * animates both bars in. layout moves the main toolbar off screen. Turning it off animates
		 * the bars out and clears the points and the undo history.
		 */
		public void setActive(boolean active) {
			this.active = active;
			layout.setLayout(null, active);
			if (active) {
				UIUtil.setText(MapActivity.this, R.id.measurementTitleLabel, Strings.getString("menu.measurement"));
				UIUtil.setText(MapActivity.this, R.id.measurementTypeDistanceButton, Strings.getString("common.measurement.distance"));
				UIUtil.setText(MapActivity.this, R.id.measurementTypeAreaButton, Strings.getString("common.measurement.area"));
				callout.removeCallout();
				AnimationUtil.slideDownAndFadeIn(topBar, 250);
				AnimationUtil.slideUpAndFadeIn(bottomBar, 250);			
			} else {
				AnimationUtil.slideUpAndFadeOut(topBar, 250);
				AnimationUtil.slideDownAndFadeOut(bottomBar, 250);
				clear(true, true);
			}
		}
		
		public void setAreaButton(Button btn) {
			areaButton = btn;
			if (btn != null) {
				btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) { setType(TYPE_AREA); }
				});
			}
		}
		
		public void setBackButton(ImageButton btn) {
			backButton = btn;
			if (btn != null) {
				btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						setActive(false);
					}
				});
			}
		}
		
		public void setClearButton(ImageButton btn) {
			clearButton = btn;
			if (btn != null) {
				btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						clear(false, true);
					}
				});
			}
		}
		
		
		/**
		 * With no vertex selected, the last vertex is removed. With one selected, that vertex is
		 * removed if the index is in range. The selection is cleared and a state pushed, even when
		 * the list was already empty.
		 */
		public void setDeleteVertexButton(ImageButton btn) {
			deleteVertexButton = btn;
			if (btn != null) {
				btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
					  if(!vertexSelected) {
						  if (points.size() > 0) {
							  points.remove(points.size()-1);
						  }
					  }
					  else if (insertingindex >= 0 && points.size() > insertingindex) {
							  points.remove(insertingindex);
					  }
						
					  midPointSelected = false;
					  vertexSelected = false;
					  undoStack.add(new EditingStates(points, midPointSelected, vertexSelected, insertingindex));
					  refresh();
					}
				});
			}
		}
		
		public void setDistanceButton(Button btn) {
			distanceButton = btn;
			if (btn != null) {
				btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) { setType(TYPE_DISTANCE); }
				});
			}
		}
		
		public void setMeasurementUnitButton(Button btn) {
			measurementUnitButton = btn;
			if (btn != null) {
				btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (resultViewGroup != null) {
							openContextMenu(resultViewGroup);
						}
					}
				});
			}
		}
		
		/**
		 * Visibility follows the unit text, not the number. A null or empty unit hides the whole
		 * group, which is how every calculation failure clears the display.
		 */
		public void setResult(String result, String unit) {
			resultLabel.setText(result);
			unitLabel.setText(unit);
			if (unit == null || unit.length() == 0) {
				resultViewGroup.setVisibility(View.GONE);
			}
			else {
				resultViewGroup.setVisibility(View.VISIBLE);
			}
		}
		
		/**
		 * Switching type keeps the points and reinterprets them. The same three taps become a line
		 * or a closed area, and refresh recomputes the result.
		 */
		public void setType(int type) {
			this.type = type;
			if (type == TYPE_DISTANCE) {
				distanceButton.setSelected(true);
				areaButton.setSelected(false);
			}
			else {
				distanceButton.setSelected(false);
				areaButton.setSelected(true);
			}
			refresh();
		}
		
		/**
		 * The top of undoStack is the state now shown, so undo pops it and restores the entry
		 * beneath. Popping the only entry empties the drawing. For example, with the stack [A, B,
		 * C] and C shown, undo shows B's points and leaves [A, B].
		 */
		public void setUndoButton(ImageButton btn) {
			undoButton = btn;
			if (btn != null) {
				btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (undoStack.size() != 0) {
							undoStack.remove(undoStack.size() - 1);
							EditingStates state = null;
							if (undoStack.size() > 0) {
								state = undoStack.get(undoStack.size() - 1);
							}
							points.clear();
							if (state != null) {
								points.addAll(state.points);
							}
							midPointSelected = (state == null ? false : state.midpointselected1);
							vertexSelected = (state == null ? false : state.vertexSelected);
							insertingindex = (state != null ? state.insertingIndex : 0);
							refresh();
						}
					}
				});
			}
		}
		
		/**
		 * Copies the point list, so later edits to points do not change a stored state. The Point
		 * objects themselves are shared.
		 */
		class EditingStates {
			ArrayList<Point> points = new ArrayList<Point>();
			boolean midPointSelected = false;
			boolean vertexSelected = false;
			int insertingIndex;

			protected boolean midpointselected1;

			public EditingStates(ArrayList<Point> points, boolean midPointSelected, boolean vertexSelected,
					int insertingIndex) {
				this.points.addAll(points);
				this.midPointSelected = midPointSelected;
				this.vertexSelected = vertexSelected;
				this.insertingIndex = insertingIndex;
			}
		}
	}
	
	/**
	 * Gets news from the news store notification and opens the news screen for it. While the
	 * activity is paused, the news is only kept in pendingToShow, and onResume shows it. A second
	 * notification before resume replaces the pending item.
	 */
	class GGNewsModule implements NotificationObserver {
		GGNews pendingToShow;
		
		
		public void loadNews() {
			GeoGuide.getNewsStore().loadNews();
		}
		
		@Override
		public boolean observeNotification(String notificationName, Object source, Object info) {
			// The notification's info is cast straight to GGNews.
			GGNews news = (GGNews) info;
			pendingToShow = news;
			if (!isPaused) {
				showNews();
			}
			return true;
		}
		
		public void onCreate() {
			NotificationCenter.getDefaultNotificationCenter().addObserver(GGNewsStore.GotNewsNotification, this);
			loadNews();
		}
		
		public void onResume() {
			showNews();
		}
		
		public void showNews() {
			if (pendingToShow != null) {
				Intent intent = new Intent(MapActivity.this, NewsActivity.class);
				intent.putExtra("newsId", pendingToShow.getNewsId());
				MapActivity.this.startActivity(intent);
				pendingToShow = null;
			}
		}
	}
	
	/**
	 * Tracks full-screen and measurement modes. A null argument leaves that mode as it was. Either
	 * mode hides the main toolbar below the bottom edge. The scale ruler stays clear of whichever
	 * bottom bar is showing.
	 */
	class Layout {
		boolean fullScreen;
		boolean measurementMode;
		void setLayout(Boolean fullScreen, Boolean measurementMode) {
			if (fullScreen != null) {
				this.fullScreen = fullScreen;
			}
			if (measurementMode != null) {
				this.measurementMode = measurementMode;
			}
			update();
		}
		void update() {
			Resources res = getResources();
			float scale = res.getDisplayMetrics().density;
			float bottomBarHeight = 44;
			float gap = 8;
			
			if (fullScreenButton != null) {
				fullScreenButton.setImageResource(fullScreen ? R.drawable.ic_min_screen : R.drawable.ic_max_screen);
			}
			
			if (scaleView != null) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) scaleView.getLayoutParams();
				// At density 2, the ruler sits (44 + 8) × 2 = 104 px up when a bottom bar shows,
				// and 8 × 2 = 16 px up in plain full screen.
				lp.bottomMargin = (int) ((measurementMode || !fullScreen ? (bottomBarHeight + gap) : gap) * scale);
				scaleView.setLayoutParams(lp);
			}
			
			if (mainToolBar.view != null) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mainToolBar.view.getLayoutParams();
				// A negative margin the size of the bar pushes the toolbar off screen, for example
				// -88 px at density 2. A margin of 0 shows it.
				lp.bottomMargin = (int) ((measurementMode || fullScreen ? -bottomBarHeight : 0) * scale);
				mainToolBar.view.setLayoutParams(lp);
			}
		}
	}
	
	/**
	 * Wires the five toolbar buttons. Measurement and search first clear the marks, route lines
	 * and shown features through resetNewLayer.
	 */
	class MainToolBar {
		View view;
		
		ImageButton measurementButton;
		ImageButton searchButton;
		ImageButton bookmarkButton;
		ImageButton busRouteButton;
		ImageButton settingsButton;
		
		public void setMeasurementButton(ImageButton btn) {
			measurementButton = btn;
			if (btn != null) {
				btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						resetNewLayer();
						measurement.setActive(true);
					}
				});
			}
		}
		
		public void setSearchButton(ImageButton btn) {
			searchButton = btn;
			if (btn != null) {
				btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						resetNewLayer();
						startActivity(new Intent(MapActivity.this, SearchCategoriesActivity.class));
					}
				});
			}
		}
		
		public void setBookmarkButton(ImageButton btn) {
			bookmarkButton = btn;
			if (btn != null) {
				btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(MapActivity.this, BookmarksActivity.class));
					}
				});
			}
		}
		
		public void setBusRouteButton(ImageButton btn) {
			busRouteButton = btn;
			if (btn != null) {
				btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						bus.showBusInterface(null);
					}
				});
			}
		}
		
		public void setSettingsButton(ImageButton btn) {
			settingsButton = btn;
			if (btn != null) {
				btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(MapActivity.this, SettingsActivity.class));
					}
				});
			}
		}
		
		public void onViewCreate() {
			view = findViewById(R.id.mainToolBar);
			view.setVisibility(View.VISIBLE);
			setMeasurementButton((ImageButton) findViewById(R.id.measurementButton));
			setSearchButton((ImageButton) findViewById(R.id.searchButton));
			setBookmarkButton((ImageButton) findViewById(R.id.bookmarkButton));
			setBusRouteButton((ImageButton) findViewById(R.id.busRouteButton));
			setSettingsButton((ImageButton) findViewById(R.id.settingsButton));
		}
	}
	
	/**
	 * These are inner-class instances that read and write the activity's fields directly.
	 */
	public final GGBusModule bus = new GGBusModule();
	public final GGCalloutModule callout = new GGCalloutModule();
	public final GGFeaturesModule features = new GGFeaturesModule();
	public final GGGpsModule gps = new GGGpsModule();
	public final GGIdentifyModule identify = new GGIdentifyModule();
	
	public static final int MENU_GROUP_AREA_UNIT = 2008;			// Area measurement unit menu
	public static final int MENU_GROUP_DISTANCE_UNIT = 2009; 	// Distance measurement unit menu
	
	GGMapType currentMapType;
	
	GGMapView mapView;
	
	ProgressDiscView offlineMapProgressView;
	ImageButton offlineMapIcon;
	GGScaleView scaleView;
	ImageButton fullScreenButton, gpsButton, compassButton, tdButton;
	ImageButton disconnectedIndicator;
	/**
	 * Every getMapEnvelope call reuses and overwrites this envelope.
	 */
	private Envelope mapEnvelope;
	
	ArcGISTiledMapServiceLayer mapLayer;
	ArcGISTiledMapServiceLayer streetLayer;
	ArcGISTiledMapServiceLayer streetNameLayer;
	ArcGISTiledMapServiceLayer trafficDirLayer;
	GraphicsLayer featureLayer;
	GraphicsLayer pinLayer;
	GraphicsLayer busRouteLayer;
	GraphicsLayer P2PLayer;
	
	GGOfflineMap offlineMap;
	private GGOfflineMapVersion offlineMapVersion;
	boolean didShowFeaturesUpdateToast = false;
	boolean didShowOfflineMapUpdateToast = false;
	
	/**
	 * Holds the point-to-point start (index 0) and end (index 1); either may be null. The marks
	 * are saved to preferences before the activity finishes on a map-mode switch, and restored in
	 * onCreate.
	 */
	Point[] markPoints = new Point[2];
	String p2pLocationName = null;
	int currentMarkIndex = 0;
	/**
	 * A generation counter for background point-to-point work. It is bumped whenever the marks or
	 * route lines are reset, so older threads notice and stop.
	 */
	int currentMarkID = 0;
	/**
	 * Starts true, so work requested before the first onResume is deferred: the base layer reload,
	 * news and toasts.
	 */
	boolean isPaused = true;
	/**
	 * Records the scale before each zoom gesture. The zoom listener uses it to detect a zoom that
	 * left the scale unchanged.
	 */
	double scaleBeforeZoom = 0;
	
	@Override
	public Object getSystemService(String name) {
		Object ret;
		ret = super.getSystemService(name);
		return ret;
	}
	
	/**
	 * Runs on a small-task executor thread from onCreate and does nothing offline. It refreshes
	 * the online config if its last refresh is older than the interval of 60, asks the feature,
	 * offline-map, bus-route and other stores to check for updates, and starts the bus-route file
	 * check. Their results come back through notifications and KVO observers.
	 */
	protected void checkForUpdates() {
		if (Network.isConnected()) {
			OnlineConfig cfg = OnlineConfig.getDefault();
			if (cfg != null) {
				cfg.refreshIfTimeIntervalSinceLastRefreshExceeds(60, ThreadUtil.downloadExecutor.getExecutor());
			}
			GGFeatureStore store = GGFeatureStore.defaultStore();
			store.getFeatureCategories();
			store.refreshCatalog();
			GGOfflineMapStore omStore = GGOfflineMapStore.defaultStore();
			omStore.loadOfflineMaps();
			GGBusRouteStore.defaultStore().checkForUpdates();
			GeoGuide.getSmtStore().checkForUpdates();
			checkShapeFileUpdate();
		}
	}
	
	/**
	 * If the current extent lies wholly outside the initial envelope, the map jumps back to that
	 * envelope, and it is saved as the last extent. Nothing happens before the map initializes,
	 * because getMapEnvelope returns null until featureLayer exists.
	 */
	public void ensureMapVisible() {
		if (mapView != null) {
			Envelope env = getMapEnvelope();
			if (env != null) {
				Envelope boundary = Config.getInitialEnvelope();
				if (boundary != null) {
					if (!boundary.isIntersecting(env)) {
						env = Config.getInitialEnvelope();
						mapView.setExtent(env);
						Settings.setLastMapExtent(env);
					}
				}
			}
		}
	}
	
	/**
	 * Returns null until the map has initialized, as featureLayer is created then.
	 */
	public Envelope getMapEnvelope() {
		Envelope envelope = null;
		if (mapView != null && featureLayer != null) {
			if (mapEnvelope == null) {
				mapEnvelope = new Envelope();
			}
			mapView.getExtent().queryEnvelope(mapEnvelope);
			envelope = mapEnvelope;
		}
		return envelope;
	}
	
	public Point[] getMarks() {
		return markPoints;
	}
	
	public GGMapView getMapView() {
		return mapView;
	}
	
	public GGOfflineMap getOfflineMap() {
		return offlineMap;
	}
	
	public GGOfflineMapVersion getOfflineMapVersion() {
		return offlineMapVersion;
	}
	
	/**
	 * The tile layer's first scale and resolution are the most zoomed-out and the last are the
	 * most zoomed-in. Resolution may go 10% below the finest level; for example, a finest
	 * resolution of 0.5 allows 0.45. With adjustCurrentZoomLevel, an out-of-range view is zoomed
	 * back into range around its center. The view's scale limits are set only when they differ, so
	 * repeat calls change nothing.
	 */
	protected void limitZoom(boolean adjustCurrentZoomLevel) {
		if (mapView != null && mapLayer != null) {
			Point ctr = mapView.getCenter();
			if (ctr != null) {
				double currRes = mapView.getResolution();
				TiledServiceLayer.TileInfo tileInfo = mapLayer.getTileInfo();
				if (tileInfo != null) {
					double[] scales = tileInfo.getScales();
					double[] res = tileInfo.getResolutions();
					if (scales != null && scales.length != 0 && res != null && res.length != 0) {
						double minScale = scales[0];
						double maxScale = scales[scales.length - 1];
						double maxRes = res[0];
						double minRes = res[res.length - 1] * 0.9;
						if (adjustCurrentZoomLevel) {
							if (currRes > maxRes) {
								mapView.zoomToResolution(ctr, maxRes);
								updateScaleRuler(2000);
							}
							else if (currRes < minRes) {
								mapView.zoomToResolution(ctr, minRes);
								updateScaleRuler(2000);
							}
						}
						if (mapView.getMaxScale() != maxScale) {
							mapView.setMaxScale(maxScale);
						}
						if (mapView.getMinScale() != minScale) {
							mapView.setMinScale(minScale);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Called after every pan, pinch, zoom and animation end, so the restored extent on the next
	 * launch matches the last view.
	 */
	public void mapExtentDidChange() {
		Envelope env = getMapEnvelope();
		Settings.setLastMapExtent(env);
		updateScaleRuler();
	}
	
	/**
	 * Handles preference changes and map events. Changing the language reloads the base layer.
	 * Turning aerial mode on or off saves the marks and finishes the activity. The aerial street
	 * overlays only flag a reload for the next resume.
	 */
	@Override
	public void observeNotification(String notificationKey, Bundle userInfo) {
		if ("PreferenceDidChange".equals(notificationKey)) {
			if (userInfo != null) {
				String key = userInfo.getString("key");
				if (key != null) {
					Log.i("DSCC", "GeoGuideActivity: Preference " + key + " did change");
					if ("lang".equals(key)) {
						Settings.updateLocale(this);
						reloadMapLayer();
					}
					else if ("areaUnit".equals(key) || "distanceUnit".equals(key)) {
						measurement.refresh();
						updateScaleRuler();
					}
					else if ("compassEnabled".equals(key)) {
						if (compassButton != null) {
							if (Settings.isCompassEnabled()) {
								compassButton.setImageResource(R.drawable.ic_compass);
							} else {
								compassButton.setImageBitmap(null);
							}
						}
					}
					else if ("scaleRulerEnabled".equals(key)) {
						if (scaleView != null) {
							scaleView.setVisibility(Settings.isScaleRulerEnabled() ? View.VISIBLE : View.GONE);
						}
					} 
					else if("aerophotoMapEnabled".equals(key)) {
						saveMarkPoints();
						finish();
					} else if ("aeroStreetMapEnabled".equals(key) || "aeroStreetNameMapEnabled".equals(key)) {
						shouldReloadMapLayerOnResume = true;
					}
				}
			}
		}
		else if ("MapViewScaleChange".equals(notificationKey)) {
			updateScaleRuler(1000);
		}
		else if ("MapViewShouldRefreshRoute".equals(notificationKey)) {
			String routes = GeoGuide.getInstance().getSelectedBusRouteNo();
			drawBusRoute(routes);
		}
		else if ("MapViewShouldShowFeatures".equals(notificationKey)) {
			features.refresh();
		}
		else if ("CalloutShouldBeClosed".equals(notificationKey)) {
			callout.removeCallout();
		}
		else if ("BusRouteShouldBeCleared".equals(notificationKey)) {
			resetBusRouteLine();
		}
		else if("StartPointShouldBeCleared".equals(notificationKey)) {
			// Clearing a mark bumps currentMarkID so a running build stops, then redraws the mark
			// that remains.
			currentMarkID++;
			currentMarkID &= 0xFFFFFFFF;
			markPoints[0] = null;
			resetP2PLayer();
		}
		else if("EndPointShouldBeCleared".equals(notificationKey)) {
			currentMarkID++;
			currentMarkID &= 0xFFFFFFFF;
			markPoints[1] = null;
			resetP2PLayer();
		}
		else if ("android.net.conn.CONNECTIVITY_CHANGE".equals(notificationKey)) {
			boolean isConnected = Network.isConnected();
			Log.i("DSCC", new StringBuilder("Connectivity: ").append(isConnected ? "Connected" : "Disconnected").toString());
			if (currentMapType == GGMapType.Offline) {
				if (disconnectedIndicator != null) {
					disconnectedIndicator.setVisibility(isConnected ? View.GONE : View.VISIBLE);
				}
			}
			else {
				if ((isConnected && currentMapType == GGMapType.Cached) || (!isConnected && currentMapType == GGMapType.Online)) {
					Log.i("DSCC", "Reloading map layer");
					reloadMapLayer();
				}
				else if( !isConnected && currentMapType == GGMapType.AeroPhoto ){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), Strings.getString("msg.failedToLoadMap"), Toast.LENGTH_LONG ).show();
						}
					});
				}
				if (disconnectedIndicator != null) {
					disconnectedIndicator.setVisibility(isConnected ? View.GONE : View.VISIBLE);
				}
			}
			GGLocationService ls = mapView.getGGLocationService();
			ls.onNetworkStatusChanged();
		}
	}
	
	/**
	 * handled is assigned inside each test, so it is true only for the two names handled here.
	 * Each update toast shows at most once per activity instance.
	 */
	@Override
	public boolean observeNotification(String notificationName, Object source, Object info) {
		boolean handled ;
		if ( handled = "DidDownloadFeatureCategoriesNotification".equals(notificationName) ) {
			GGFeatureStore store = GGFeatureStore.defaultStore();
			if (store.hasUpdates()) {
				showFeaturesUpdateToast();
			}
		} else if ( handled = "GGOfflineMapsDidLoadNotification".equals(notificationName) ){
			GGOfflineMapStore store = GGOfflineMapStore.defaultStore();
			if (store.hasUpdates()) {
				showOfflineMapUpdateToast();
			}
		}
		return handled;
	}
	
	/**
	 * The first back press outside measurement shows a toast and records the time. A second press
	 * within 2000 ms exits. While measuring, back only leaves measurement mode.
	 */
	long lastBackPressed = 0;
	@Override
	public void onBackPressed() {
		if (measurement.isActive()) {
			measurement.setActive(false);
		}
		else {
			long now = System.currentTimeMillis();
			if (now - lastBackPressed > 2000) {
				Toast.makeText(this, Strings.getString("msg.backAgainToExit"), Toast.LENGTH_SHORT).show();
				lastBackPressed = now; 
			}
			else {
				super.onBackPressed();
			}
		}
	}
	
	/**
	 * The traffic-direction button flips the saved setting, its icon and the overlay's visibility.
	 * The overlay may not exist yet, and the exception is then ignored. The full-screen button
	 * flips only that mode and leaves measurement mode unchanged.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			if (v == tdButton) {
				boolean enabled = !Settings.isTrafficDirectionMapEnabled();
				Settings.setTrafficDirectionMapEnabled(enabled);
				if(enabled)
					tdButton.setImageResource(R.drawable.traffic_direction_on);
				else
					tdButton.setImageResource(R.drawable.traffic_direction_off);
				try {
					trafficDirLayer.setVisible(enabled);
				}catch ( Exception ex ){};
			}
			else if (v == gpsButton) {
				gps.toggle();
			}
			else if (v == fullScreenButton) {
				layout.setLayout(!layout.fullScreen, null);
			}
			else if (v == compassButton) {
				Settings.setCompassEnabled(!Settings.isCompassEnabled());
			}
			else if (v == disconnectedIndicator) {
				AlertDialog alertDialog = new AlertDialog.Builder(this).create();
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
	}
	
	/**
	 * The two unit groups belong to the measurement menu. All other items go to the default
	 * handling.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getGroupId() == MENU_GROUP_AREA_UNIT || item.getGroupId() == MENU_GROUP_DISTANCE_UNIT) {
			return measurement.onContextItemSelected(item);
		}
		else {
			return super.onContextItemSelected(item);
		}
	}
	
    /**
     * These tables are built in onCreate from the shape/ paths and rebuilt after a bus-route
     * download. drawbusroute_thread waits until the route table, the route shapes and the CSV
     * table report ready.
     */
    BusRouteCsvFile networkIDTable = null;
    DbfFile routeTable = null,poleTable = null;
    ShapeFile  ped_shapes = null,pole_shapes = null,route_shapes = null;
    private void loadDBF() {
		routeTable = new DbfFile(this,"shape/route.dbf","NETWORK_ID,*ROUTE_NOS");
		poleTable = new DbfFile(this,"shape/bus_pole.dbf","POLD_ID,*ROUTE_NOS");
    }
    
    private void loadAllShape() {
       	route_shapes = new ShapeFile(this,"shape/route.shp");
    	pole_shapes = new ShapeFile(this,"shape/bus_pole.shp");
    	ped_shapes = new ShapeFile(this,"shape/pedestrian.shp");
    }
	
	/**
	 * Order matters here. The seed date is stored before any update check reads it, and the layout
	 * is set before any view lookup. The tables start loading before routes can be drawn. Saved
	 * marks are restored before the map initializes and draws them. Because isPaused is still
	 * true, reloadMapLayer only flags the reload for onResume.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // On first run, busroute_date is seeded from the config's creation date. The download
        // check then compares the server file with that date.
        SharedPreferences sh = getSharedPreferences( getPackageName(), Context.MODE_PRIVATE);
        String s = sh.getString("busroute_date","");
        if("".equals(s)) {
        	SharedPreferences.Editor ed = sh.edit();
        	String defDate = Config.getConfigString("BUS_ROUTE.create_date","");
        	ed.putString("busroute_date", defDate);
        	ed.commit();
        }
        
		Settings.updateLocale(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		findViewById(android.R.id.content).setFitsSystemWindows(true);

		networkIDTable = new BusRouteCsvFile(this,"shape/BUS_ROUTE_SEQ.csv");
		loadDBF();
		loadAllShape();
		
		loadSavedMarkPoints();
		mapView = (GGMapView) findViewById(R.id.map);
		mapView.setMapBackground(0xFFB5D0EA, 0x00FFFFFF, 0, 0);
		mapView.setOnTouchListener(new GGMapOnTouchListener(this, mapView));
		mapView.setOnStatusChangedListener(new GGMapOnStatusChangeListener());
		// Runs when a map animation ends. It rebuilds the callout only when a pan asked for it,
		// and always saves the new extent.
		mapView.setOnClearAnimationListener(new GGMapView.GGOnClearAnimationListener() {
			@Override
			public void onClearAnimation() {
				if (callout.shouldRefreshAfterAnimation) {
					callout.refresh();
				}
				mapExtentDidChange();
			}
		});
		// Dragging saves the extent and turns auto-pan off, so a running location service stops
		// pulling the view back to the user's position.
		mapView.setOnPanListener(new OnPanListener() {
			private static final long serialVersionUID = -5997111425127518468L;
			@Override public void postPointerMove(float x1, float y1, float x2, float y2) {
				mapExtentDidChange();
				GGLocationService ls = mapView.getGGLocationService();
				if (ls.isStarted()) {
					ls.setAutoPan(false);
				}
			}
			@Override public void postPointerUp(float x1, float y1, float x2, float y2) { 
				mapExtentDidChange();
				GGLocationService ls = mapView.getGGLocationService();
				if (ls.isStarted()) {
					ls.setAutoPan(false);
				}
			}
			@Override public void prePointerMove(float x1, float y1, float x2, float y2) { }
			@Override public void prePointerUp(float x1, float y1, float x2, float y2) { }
		});
		mapView.setOnPinchListener(new OnPinchListener() {
			private static final long serialVersionUID = -8902859047882950963L;
			@Override public void postPointersDown(float p1x, float p1y, float p2x, float p2y, double diffDistance) {}
			@Override public void postPointersMove(float p1x, float p1y, float p2x, float p2y, double diffDistance) {}
			@Override public void postPointersUp(float pt, float pt2, float pt3, float pt4, double pinchDistance) {
				mapExtentDidChange();
			}
			@Override public void prePointersDown(float p1x, float p1y, float p2x, float p2y, double diffDistance) {}
			@Override public void prePointersMove(float p1x, float p1y, float p2x, float p2y, double diffDistance) {}
			@Override public void prePointersUp(float pt, float pt2, float pt3, float pt4, double pinchDistance) {}
		});
		// After each zoom, the extent is saved, the callout is rebuilt, the scale limits are
		// re-applied without snapping, and the walking and route line widths are recomputed for
		// the new resolution. In aerial mode, a zoom that left the scale unchanged at or below 800
		// resets it to 800 and shows a toast.
		mapView.setOnZoomListener(new OnZoomListener() {
			private static final long serialVersionUID = -902196807524758918L;
			@Override public void postAction(float x, float y, double factor) {
				mapExtentDidChange();
				callout.refresh();
				limitZoom(false);
				pedLineRecalculate();
				busRouteRecalculate();
				
				// prevent excessive zoom in with AeroPhoto map
				if (  Settings.isAerophotoMapEnabled() && scaleBeforeZoom == mapView.getScale() ){
					if( mapView.getScale() <= 800 ) {
						mapView.setScale(800);
						Toast.makeText(getApplicationContext(), Strings.getString("aerial.excess.scale"), Toast.LENGTH_SHORT).show();			
					}
				}
				
				runOnUiThread(new CheckTDButton());
			}
			@Override public void preAction(float x, float y, double factor) {
				scaleBeforeZoom = mapView.getScale();				
			}
		});
		offlineMapProgressView = (ProgressDiscView) findViewById(R.id.progressView);
		
		offlineMapIcon = (ImageButton) findViewById(R.id.offlineMapIcon);
		if (offlineMapIcon != null) {
			offlineMapIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(MapActivity.this, OfflineMapListActivity.class);
					startActivity(i);
				}
			});
		}
		
		// The graphics layers stay null until the map status listener creates them, so
		// reloadMapLayer does not add them on this first load.
		featureLayer = null;
		pinLayer = null;
		reloadMapLayer();
		
		// Restores the last saved extent before the map initializes, so it opens where the user
		// left it.
		Envelope extent = Settings.getLastMapExtent();
		if (extent != null) {
			Log.i("DSCC", "Restoring map envelope " + GGUtil.stringFromEnvelope(extent));
			mapView.setExtent(extent);
		}
		
		scaleView = (GGScaleView) findViewById(R.id.scaleView);
		if (scaleView != null) {
			scaleView.setVisibility(Settings.isScaleRulerEnabled() ? View.VISIBLE : View.GONE);
		}
		
		measurement.onViewCreate();
		mainToolBar.onViewCreate();
		fullScreenButton = (ImageButton) findViewById(R.id.fullScreenButton);
		if (fullScreenButton != null) {
			fullScreenButton.setOnClickListener(this);
		}
		
		gpsButton = (ImageButton) findViewById(R.id.gpsButton);
		if (gpsButton != null) {
			gpsButton.setOnClickListener(this);
		}
		
		tdButton = (ImageButton) findViewById(R.id.trafficDirectionButton);
		if (tdButton != null) {
			tdButton.setOnClickListener(this);
		}
		if( Settings.isTrafficDirectionMapEnabled()) 
			tdButton.setImageResource(R.drawable.traffic_direction_on);
		else
			tdButton.setImageResource(R.drawable.traffic_direction_off);
	
		
		compassButton = (ImageButton) findViewById(R.id.compassButton);
		if (compassButton != null) {
			compassButton.setOnClickListener(this);
			if (Settings.isCompassEnabled()) {
				compassButton.setImageResource(R.drawable.ic_compass);
			} else {
				compassButton.setImageBitmap(null);
			}
		}
		
		disconnectedIndicator = (ImageButton) findViewById(R.id.disconnectedIndicator);
		if (disconnectedIndicator != null) {
			disconnectedIndicator.setOnClickListener(this);
			disconnectedIndicator.setVisibility(Network.isConnected() ? View.GONE : View.VISIBLE);
		}
		
		layout.update();
		
		didShowFeaturesUpdateToast = false;
		didShowOfflineMapUpdateToast = false;
		// Each observed key is handled by the Bundle form of observeNotification.
		observe("android.net.conn.CONNECTIVITY_CHANGE", false);
		observe("MapViewShouldRefreshRoute", false);
		observe("MapViewScaleChange", false);
		observe("CalloutShouldBeClosed", false);
		
		observe("BusRouteShouldBeCleared", false);
		observe("StartPointShouldBeCleared", false);
		observe("EndPointShouldBeCleared", false);
		
		// These KVO registrations are weak. The observers are fields, so they last as long as the
		// activity, and onDestroy removes each one.
		Settings.kvo.addWeakObserver("offlineMapEnabled", kvoOnOfflineMapEnabled, false);
		Settings.kvo.addWeakObserver("activeOfflineMap", kvoOnActiveOfflineMap, false);
		GGOfflineMapStore.defaultStore().kvo.addWeakObserver("offlineMaps", kvoOnOfflineMaps, false);
		NotificationCenter.getDefaultNotificationCenter().addObserver("DidDownloadFeatureCategoriesNotification", this);
		NotificationCenter.getDefaultNotificationCenter().addObserver("GGOfflineMapsDidLoadNotification", this);
		
		news.onCreate();
		
		// A shared location arrives as a point string in the center extra. It becomes a pin that
		// exists only in memory, held in shouldShowFeature and shown with its own icon once the
		// map initializes. A missing name falls back to the localized "shared location" string.
		final Point center = GGUtil.pointFromString(getIntent().getStringExtra("center"));
		if (center != null) {
			String name = getIntent().getStringExtra("sharedLocationName");
			if (TextUtils.isEmpty(name)) {
				name = Strings.getString("share.sharedLocation");
			}
			final String finalName = name;
			shouldShowFeature = new GGPin() {
				@Override public GGString getCalloutTitle() {
					return GGString.create(finalName);
				}
				@Override public Point getPoint() {
					return center;
				}
				@Override public Symbol getSymbol() {
					return PinSymbol.getSymbol(R.drawable.ic_pin_shared, Config.MapPinIconSizeDip);
				}
			};
		}
		
		// Registers this activity as GeoGuide's weak map-activity reference, which onDestroy
		// clears again.
		GeoGuide.mapActivityRef.setWeak(MapActivity.this);
		ThreadUtil.smallTaskExecutor.execute(new Runnable() { public void run() {
			checkForUpdates();
		}});
	}
	
	@Override
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (v == measurement.resultViewGroup) {
			measurement.onCreateUnitContextMenu(menu, v, menuInfo);
		}
	}
	
	/**
	 * Undoes the registrations from onCreate, stops location tracking and detaches the offline map
	 * observers through the two setters. It then empties the BusStops directory under the cache.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		GeoGuide.mapActivityRef.setNull();
		if (mapView != null) {
			GGLocationService ls = mapView.getGGLocationService();
			if (ls.isStarted()) {
				ls.stop();
			}
		}
		mapLayer = null;
		Settings.kvo.removeObserver("offlineMapEnabled", kvoOnOfflineMapEnabled);
		Settings.kvo.removeObserver("activeOfflineMap", kvoOnActiveOfflineMap);
		GGOfflineMapStore.defaultStore().kvo.removeObserver("offlineMaps", kvoOnOfflineMaps);
		NotificationCenter.getDefaultNotificationCenter().removeObserver("DidDownloadFeatureCategoriesNotification", this);
		NotificationCenter.getDefaultNotificationCenter().removeObserver("GGOfflineMapsDidLoadNotification", this);
		NotificationCenter.getDefaultNotificationCenter().removeObserver(GGNewsStore.GotNewsNotification, news);
		setOfflineMap(null, false);
		setOfflineMapVersion(null);
        File cDir = getCacheDir();
		File dir = new File(cDir,"BusStops");
		IOUtil.deleteDirectoryContents(dir);
	}
	
	/**
	 * Handles relaunches that reuse this activity. A pending shouldShowFeature (with the
	 * showFeature extra) or a bookmark key picks the callout to show. Otherwise the callout is
	 * closed on the next main-loop pass. Features are refreshed, and they are zoomed to fit only
	 * when requested and no callout was opened. The zoom-fit request is always reset.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			boolean calloutShown = false;
			if (intent.getBooleanExtra("showFeature", false) && shouldShowFeature != null) {
				callout.showCallout(shouldShowFeature, true, true);
				calloutShown = true;
				shouldShowFeature = null;
			}
			else if (intent.getStringExtra("bookmark") != null) {
				GGBookmark bookmark = (GGBookmark) GeoGuide.popSharedData(intent.getStringExtra("bookmark"));
				if (bookmark != null) {
					callout.showCallout(bookmark);
					calloutShown = true;
				}
			}
			
			if (!calloutShown) {
				ThreadUtil.postOnMainThread(new Runnable() {
					@Override
					public void run() {
						callout.removeCallout();
					}
				});
			}
			
			features.refresh();
			if (shouldZoomFitFeatures && !calloutShown) {
				features.zoomFitAllFeatures();
			}
			shouldZoomFitFeatures = false;
		}
	}
	
	/**
	 * Redraws only the two mark icons, start and end, so any walking lines are dropped.
	 */
	private void resetP2PLayer() {
		if( P2PLayer != null ) {
			P2PLayer.removeAll();
			for(int i=0;i<2;i++) {
				if(markPoints[i] != null) {
					PinSymbol icon = PinSymbol.getSymbol(i==0?R.drawable.ic_pin_p2p_mark:R.drawable.ic_pin_p2p_mark_end,
							Config.MapPinIconSizeDip);
					Graphic g = new Graphic(markPoints[i], icon);
					P2PLayer.addGraphic(g);
				}
			}
		}
	}
	
	/**
	 * Bumps currentMarkID so background builds stop, clears the route lines and restarts the
	 * two-tap mark sequence at the start mark.
	 */
	private void resetBusRouteLine() {
		this.currentMarkID++;
		this.currentMarkID &= 0xFFFFFFFF;
		if (busRouteLayer != null) {
			busRouteLayer.removeAll();
		}
		currentMarkIndex = 0;
	}
	
	/**
	 * Clears everything drawn on the map by marks, routes and searches, and the shared feature
	 * list. featureLayer must exist.
	 */
	private void resetNewLayer() {
		resetBusRouteLine();
		markPoints[0] = null;
		markPoints[1] = null;
		resetP2PLayer();
		featureLayer.removeAll();
		GeoGuide.getInstance().setShowingFeatures(null);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mapView.pause();
		isPaused = true;
	}
	
	/**
	 * Runs the deferred work: a pending base layer reload, feature and callout refresh and pending
	 * news. Line widths are recomputed after 250 ms and the traffic-direction state after 1000 ms.
	 * Update toasts are attempted when flagged while paused.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		isPaused = false;
		if (shouldReloadMapLayerOnResume) {
			shouldReloadMapLayerOnResume = false;
			reloadMapLayer();
		}
		mapView.unpause();
		features.refresh();
		callout.refresh();
		news.onResume();
		ThreadUtil.postOnMainThreadDelayed(new Runnable() { public void run () {
			busRouteRecalculate();
		}}, 250);
		ThreadUtil.postOnMainThreadDelayed(new Runnable() { public void run () {
			pedLineRecalculate();
		}}, 250);
		ThreadUtil.postOnMainThreadDelayed(new CheckTDButton(), 1000);
		if (shouldShowFeaturesUpdateToastWhenResumed) {
			showFeaturesUpdateToast();
		}
		if (shouldShowOfflineMapUpdateToastWhenResumed) {
			showOfflineMapUpdateToast();
		}
	}
	
	/**
	 * While paused, only the flag is set, and onResume calls this again. Otherwise the base layer
	 * and its overlays are removed and a new base is chosen: aerial when enabled and online, else
	 * the active offline map version, else the standard tile service (Online when connected,
	 * Cached otherwise). A new traffic-direction layer is created each time. The base goes in at
	 * index 0, and the overlays and existing graphics layers are appended above it.
	 */
	private void reloadMapLayer() {
		if ( isPaused ) {
			shouldReloadMapLayerOnResume = true;
		}
		else if ( mapView != null ) {
			if (mapLayer != null) {
				if ( streetLayer != null ){
					try {
						mapView.removeLayer(streetLayer);
					}catch( Exception ex ){};
					streetLayer = null;
				}
				if ( streetNameLayer != null ){
					try {
						mapView.removeLayer(streetNameLayer);
					}catch( Exception ex ){};
					streetNameLayer = null;
				}
				if( trafficDirLayer != null ){
					try {
						mapView.removeLayer(trafficDirLayer);
					}catch( Exception ex ){};
					trafficDirLayer = null;
				}
				{
					try {
						mapView.removeLayer(mapLayer);
					}catch( Exception ex ){};
					mapLayer = null;
				}
			}
			
			GGOfflineMap om = null;
			GGOfflineMapVersion omv = null;
			mapLayer = null;
			streetLayer = null;
			streetNameLayer = null;
			trafficDirLayer = null;
			
			// Aerial mode needs a connection. Both street overlays are always built, with their
			// visibility taken from settings, but they are added to the map only when enabled.
			if (  Settings.isAerophotoMapEnabled() && Network.isConnected() ){
				currentMapType = GGMapType.AeroPhoto;
				{
					String mapUrl = Config.getAerophotoMapServer();
					Log.i("DSCC", "Loading Aerophoto map at " + mapUrl);
					mapLayer = new GGTiledMapServiceLayer(mapUrl);
					((GGTiledMapServiceLayer)mapLayer).setAerialPhotoOnOff(true);
				}
				if (mapLayer != null) {
					{
						String streetURL = Config.getAeroStreetMapServer();
						Log.i("DSCC", "Loading street map at " + streetURL);
						streetLayer = new GGTiledMapServiceLayer(streetURL);
						((GGTiledMapServiceLayer)streetLayer).setAerialStreetType(1);
						streetLayer.setOpacity(0.5f);
						streetLayer.setVisible(Settings.isAeroStreetMapEnabled());
					}
					{
						String streetURL = Config.getAeroStreetNameMapServer();
						Log.i("DSCC", "Loading street name map at " + streetURL);
						streetNameLayer = new GGTiledMapServiceLayer(streetURL);
						((GGTiledMapServiceLayer)streetNameLayer).setAerialStreetType(2);
						streetNameLayer.setVisible(Settings.isAeroStreetNameMapEnabled());
					}
				}
			} else {
				// If the offline list is not loaded yet, loading starts and no base layer is
				// created. kvoOnOfflineMaps then reloads, because mapLayer is still null. An
				// active map with no current version switches offline mode off and leaves no base
				// layer.
				if (Settings.isOfflineMapEnabled()) {
					currentMapType = GGMapType.Offline;
					GGOfflineMapStore store = GGOfflineMapStore.defaultStore();
					if (store.getOfflineMaps() == null) {
						store.loadOfflineMaps();
					}
					else {
						om = store.getActiveOfflineMap();
						omv = om == null ? null : om.getCurrentVersion();
						if (omv == null) {
							om = null;
							Settings.setOfflineMapEnabled(false);
						}
						else {
							Log.i("DSCC", "Loading offline map " + omv);
							mapLayer = new GGOfflineMapServiceLayer(omv);
						}
					}
				}
				else {
					if (Network.isConnected()) {
						currentMapType = GGMapType.Online;
					}
					else {
						// With no connection, Cached is used; with the aerial setting on, a
						// no-internet toast is shown too. The connectivity handler uses this type
						// to reload when the connection returns.
						if( Settings.isAerophotoMapEnabled() ) {
							currentMapType = GGMapType.Cached;
							Toast.makeText(this, Strings.getString("msg.noInternet"), Toast.LENGTH_SHORT).show();
						} else {
							currentMapType = GGMapType.Cached;
						}
					}
					String mapUrl = Config.getMacauMapServer();
					Log.i("DSCC", "Loading map at " + mapUrl);
					mapLayer = new GGTiledMapServiceLayer(mapUrl);
				}
			}
			
			String tfDirURL = Config.getTrafficDirectionMapServer();
			trafficDirLayer =  new GGTiledMapServiceLayer(tfDirURL);
			((GGTiledMapServiceLayer)trafficDirLayer).setIsTDMap();
								
			// Passing false keeps setOfflineMap from calling back into this method. A null map or
			// version detaches their observers and hides the offline icon.
			setOfflineMap(om, false);
			setOfflineMapVersion(omv);
			if (mapLayer != null) {
				mapLayer.setOnStatusChangedListener(new GGMapLayerOnStatusChangedListener());
				mapView.addLayer(mapLayer, 0);
				// The overlays are appended after the base only when aerial mode was actually
				// chosen, with the same aerial and connectivity test as above.
				if( Settings.isAerophotoMapEnabled() && Network.isConnected() ) {
					if( Settings.isAeroStreetMapEnabled() && streetLayer != null ){
						mapView.addLayer(streetLayer);
					}
					if( Settings.isAeroStreetNameMapEnabled() && streetNameLayer != null ){
						mapView.addLayer(streetNameLayer);
					}
				}
				// The traffic-direction layer is always added, and hidden when its setting is off.
				// CheckTDButton adjusts it later by zoom level.
				mapView.addLayer(trafficDirLayer);
				if( !Settings.isTrafficDirectionMapEnabled() )
					trafficDirLayer.setVisible(false);
			}
			// Re-adding the graphics layers after the base keeps them drawn above it.
			if( this.busRouteLayer != null )
				mapView.addLayer(this.busRouteLayer);
			if( this.featureLayer != null) {
				mapView.addLayer(this.featureLayer);
			}
			if( pinLayer != null ) {
				mapView.addLayer(pinLayer);
			}
			mapView.addLayer(mapView.getGGLocationService().getLayer());
			if( measurementLayer != null ) {
				mapView.addLayer(measurementLayer);
			}
			if( measurementLayerEditing != null ) {
				mapView.addLayer(measurementLayerEditing);
			}
		}
	}
	
	boolean shouldReloadMapLayerOnResume = false;
	boolean shouldShowFeaturesUpdateToastWhenResumed = false;
	boolean shouldShowOfflineMapUpdateToastWhenResumed = false;
	
	/**
	 * KVO callbacks may arrive on any thread, so each observer runs or posts its work on the main
	 * thread.
	 */
	KvoObserver kvoOnActiveOfflineMap = new KvoObserver() { public void onChange(Object object, String key, Object oldValue, Object newValue, boolean isPrior) {
		ThreadUtil.runOrPostOnMainThread(new Runnable() { public void run() {
			reloadMapLayer();
		}});
	}};
	KvoObserver kvoOnOfflineMapCurrentVersion = new KvoObserver() { public void onChange(Object object, String key, Object oldValue, Object newValue, boolean isPrior) {
		ThreadUtil.runOrPostOnMainThread(new Runnable() { public void run() {
			reloadMapLayer();
		}});
	}};
	/**
	 * Switching offline mode saves the marks and finishes the activity rather than reloading in
	 * place.
	 */
	KvoObserver kvoOnOfflineMapEnabled = new KvoObserver() { public void onChange(Object object, String key, Object oldValue, Object newValue, boolean isPrior) {
		ThreadUtil.runOrPostOnMainThread(new Runnable() { public void run() {
			shouldReloadMapLayerOnResume = true;
			saveMarkPoints();
			finish();
		}});
	}};
	/**
	 * Reloads only when no base layer exists, which is the case when the first offline load was
	 * waiting for the map list.
	 */
	KvoObserver kvoOnOfflineMaps = new KvoObserver() { public void onChange(Object object, String key, Object oldValue, Object newValue, boolean isPrior) {
		ThreadUtil.runOrPostOnMainThread(new Runnable() { public void run() {
			if (mapLayer == null) {
				reloadMapLayer();
			}
		}});
	}};
	KvoObserver kvoOnOfflineMapVersionDownloadProgress = new KvoObserver() { public void onChange(Object object, String key, Object oldValue, Object newValue, boolean isPrior) {
		ThreadUtil.runOrPostOnMainThread(new Runnable() { public void run() {
			updateOfflineMapDownloadProgress();
		}});
	}};
	/**
	 * The progress UI is refreshed on every status change. When a download leaves the Downloading
	 * state while the offline map is shown, the layer is reloaded so the new version is picked up.
	 */
	KvoObserver kvoOnOfflineMapVersionDownloadStatus = new KvoObserver() { public void onChange(Object object, String key, final Object oldValue, final Object newValue, boolean isPrior) {
		ThreadUtil.runOrPostOnMainThread(new Runnable() { public void run() {
			updateOfflineMapDownloadProgress();
			GGOfflineMapVersion.DownloadStatus oldStatus = (GGOfflineMapVersion.DownloadStatus) oldValue;
			GGOfflineMapVersion.DownloadStatus newStatus = (GGOfflineMapVersion.DownloadStatus) newValue;
			if (oldStatus == GGOfflineMapVersion.DownloadStatus.Downloading && newStatus != GGOfflineMapVersion.DownloadStatus.Downloading && currentMapType == GGMapType.Offline) {
				reloadMapLayer();
			}
		}});
	}};
	
	/**
	 * Moves the currentVersion observer from the old map to the new one. Passing the map already
	 * set changes nothing.
	 */
	private void setOfflineMap(GGOfflineMap offlineMap, boolean reload) {
		if (this.offlineMap != offlineMap) {
			if (this.offlineMap != null) {
				this.offlineMap.kvo.removeObserver("currentVersion", kvoOnOfflineMapCurrentVersion);
			}
			this.offlineMap = offlineMap;
			if (this.offlineMap != null) {
				this.offlineMap.kvo.addWeakObserver("currentVersion", kvoOnOfflineMapCurrentVersion, false);
			}
			if (reload) {
				reloadMapLayer();
			}
		}
	}
	
	/**
	 * Moves the status and progress observers to the new version and refreshes the progress UI.
	 * Passing the version already set changes nothing.
	 */
	private void setOfflineMapVersion(GGOfflineMapVersion offlineMapVersion) {
		if (this.offlineMapVersion != offlineMapVersion) {
			if (this.offlineMapVersion != null) {
				this.offlineMapVersion.kvo.removeObserver("downloadStatus", kvoOnOfflineMapVersionDownloadStatus);
				this.offlineMapVersion.kvo.removeObserver("downloadProgress", kvoOnOfflineMapVersionDownloadProgress);
			}
			this.offlineMapVersion = offlineMapVersion;
			if (this.offlineMapVersion != null) {
				this.offlineMapVersion.kvo.addWeakObserver("downloadStatus", kvoOnOfflineMapVersionDownloadStatus, false);
				this.offlineMapVersion.kvo.addWeakObserver("downloadProgress", kvoOnOfflineMapVersionDownloadProgress, false);
			}
			updateOfflineMapDownloadProgress();
		}
	}
	
	/**
	 * The flag limits the toast to one attempt per activity instance. While paused, it records a
	 * request in shouldShowFeaturesUpdateToastWhenResumed instead of showing the toast.
	 */
	private void showFeaturesUpdateToast() {
		if (!didShowFeaturesUpdateToast) {
			didShowFeaturesUpdateToast = true;
			ThreadUtil.runOrPostOnMainThread(new Runnable() {
				@Override
				public void run() {
					if (isPaused) {
						shouldShowFeaturesUpdateToastWhenResumed = true;
					}
					else {
						shouldShowFeaturesUpdateToastWhenResumed = false;
						Toast.makeText(MapActivity.this, Strings.getString("msg.featuresUpdateAvailable"), Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}
	
	/**
	 * Same pattern as the features toast, for offline map updates.
	 */
	private void showOfflineMapUpdateToast() {
		if (!didShowOfflineMapUpdateToast) {
			didShowOfflineMapUpdateToast = true;
			ThreadUtil.runOrPostOnMainThread(new Runnable() {
				@Override
				public void run() {
					if (isPaused) {
						shouldShowOfflineMapUpdateToastWhenResumed = true;
					}
					else {
						shouldShowOfflineMapUpdateToastWhenResumed = false;
						Toast.makeText(MapActivity.this, Strings.getString("msg.offlineMapUpdateAvailable"), Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}

	/**
	 * The offline icon shows whenever an offline version is in use. The progress disc shows and
	 * animates only while that version is downloading, and its progress is 0 with no version.
	 */
	private void updateOfflineMapDownloadProgress() {
		boolean isUsingOfflineMap = offlineMapVersion != null;
		boolean isDownloading = isUsingOfflineMap && offlineMapVersion.getDownloadStatus() == GGOfflineMapVersion.DownloadStatus.Downloading;
		if (offlineMapIcon != null) {
			offlineMapIcon.setVisibility(isUsingOfflineMap ? View.VISIBLE : View.GONE);
		}
		if (offlineMapProgressView != null) {
			offlineMapProgressView.setAnimating(isDownloading);
			offlineMapProgressView.setVisibility(isDownloading ? View.VISIBLE : View.GONE);
			offlineMapProgressView.setProgress(offlineMapVersion == null ? 0 : offlineMapVersion.getDownloadProgress());
		}
	}
	
	/**
	 * The base map level is logged when mapLayer is set.
	 */
	public void updateScaleRuler() {
		// The map's width in the distance unit, against the view's pixel width, gives the ruler
		// its ratio. Each update also rechecks the traffic-direction button for the new level.
		if (scaleView != null && mapView != null) {
			LinearUnit unit = Settings.getDistanceUnit();
			double width = mapView.getMapExtentWidth(unit);
			scaleView.update(mapView.getMeasuredWidth(), width, unit);
			runOnUiThread(new CheckTDButton());
			
			String s = "level="+(mapLayer == null ? "" : String.valueOf(mapLayer.getCurrentLevel()));
			Log.v("HERE", "meter="+ unit + ", scale="+mapView.getScale() +", layer="+s);
		}
	}
	
	/**
	 * Waits delayMillis before updating, so the ruler reflects the extent after an animation
	 * rather than before it.
	 */
	public void updateScaleRuler(final int delayMillis) {
		ThreadUtil.postOnMainThreadDelayed(new Runnable() {
			@Override
			public void run() {
				updateScaleRuler();
			}
		}, delayMillis);
	}
	
	/**
	 * Both layers stay null until the map initializes. Vertices and lines go on the editing layer,
	 * and only the last-vertex marker uses the lower layer.
	 */
	GraphicsLayer measurementLayer = null;
	GraphicsLayer measurementLayerEditing = null;
	GGMeasurementModule measurement = new GGMeasurementModule();
	
	public final GGNewsModule news = new GGNewsModule();
	
	final Layout layout = new Layout();
	MainToolBar mainToolBar = new MainToolBar();
	
	// Index of the point nearest to the screen position, or -1 when none lies within 40 pixels
	static int getSelectedIndex(double x, double y, ArrayList<Point> points, MapView map) {
		if (points == null || points.size() == 0)
			return -1;
		int index = -1;
		double smallestDistSq = Double.MAX_VALUE;
		for (int i = 0; i < points.size(); i++) {
			Point p = map.toScreenPoint(points.get(i));
			if (p != null) {
				double dx = p.getX() - x;
				double dy = p.getY() - y;
				double distSq = dx * dx + dy * dy;
				if (distSq < smallestDistSq) {
					index = i;
					smallestDistSq = distSq;
				}
			}
		}
		// For example, a vertex 30 px right and 20 px down from the touch gives 900 + 400 = 1300,
		// which is under 1600, so it is selected. One exactly 40 px away gives 1600 and is
		// rejected.
		if (!(smallestDistSq < 1600.0))
			index = -1;
		return index;
	}
	
	/**
	 * Carries a finished walking polyline to the UI thread and adds it to P2PLayer with the given
	 * symbol.
	 */
	private class addPedLines implements Runnable {
		private Polyline allLines;
		private SimpleLineSymbol lsym;
		
		public addPedLines(Polyline l, SimpleLineSymbol sb) {
			allLines = l;
			lsym = sb;
		}
		@Override
		public void run() {
			Graphic g = new Graphic(allLines, lsym);
			P2PLayer.addGraphic(g);
		}
	}
	
	/**
	 * Searches for a walking line from a mark to a bus stop point using the same two-direction
	 * walk as tryBuildP2P, but without generation checks. The result is posted to the UI thread.
	 */
	private class tryToAddPed implements Runnable {
		private Point markPoint = null;
		private Point bsPoint = null;
		private float density = 1.0f;
		
		public tryToAddPed(Point mp,Point bs,float d) {
			markPoint = mp;
			bsPoint = bs;
			density = d;
		}
		@Override
		public void run() {
			Polyline pt = closestPedShape(markPoint);
			Polyline pt1 = closestPedShape(bsPoint);
			// Width is half the screen density divided by the map resolution, capped at 10. For
			// example, density 2 at resolution 0.25 gives 4, while resolution 0.05 would give 20
			// and is capped.
			float w = (float)(density * 0.5 / mapView.getResolution());
			if(w>10.0) w = 10.0f;
			SimpleLineSymbol lsym = new SimpleLineSymbol(Color.argb(127,17,119,17), w);
			Polyline allLines = new Polyline();
			if(pt != null) {
				Polyline fromTop = new Polyline();
				Polyline fromBottom = new Polyline();
				fromTop.add(pt, false);
				fromBottom.add(pt, false);
				// A greedy walk from the first end of the start line. Among lines not yet in the
				// walk that touch the current point, it takes the one whose straight end-to-end
				// segment lies closest to the target, and steps to that line's far end. It stops
				// on reaching the target's line or when no line qualifies.
				Point p = pt.getPoint(0);

				boolean bArrival = false;
				boolean bBlocked = false;
				while(!bArrival && !bBlocked) {
					List<Polyline> lines = ped_shapes.getLinesAtGroupX(p.getX(), p.getY());
					if(lines == null) {
						bBlocked = true;
						continue;
					}
					boolean bFound = false;
					double dist = 99999999.0;
					Polyline tPl = null;
					Point nextPt = null;

					for(Polyline pl : lines) {
						if(GeometryEngine.contains(fromTop, pl, mapView.getSpatialReference()) == false &&
							GeometryEngine.touches(p, pl, mapView.getSpatialReference())) {
							Point p0 = pl.getPoint(0);
							Point p1 = pl.getPoint(pl.getPointCount()-1);
							double ds = p2l_distance(bsPoint.getX(), bsPoint.getY(), p0.getX(), p0.getY(), p1.getX(), p1.getY());
							if(ds<dist) {
								dist = ds;
								tPl = pl;
								if(p0.equals(p))
									nextPt = p1;
								else
									nextPt = p0;
								bFound = true;
							}
						}
					}
					if(bFound==false)
						bBlocked = true;
					else {
						fromTop.add(tPl, false);
						p = nextPt;
						if(pt1.equals(tPl)) {
							bArrival = true;
						}
					}
				}
		
				// The second walk repeats the search from the other end of the start line, so both
				// directions along it are tried.
				p = pt.getPoint(pt.getPointCount()-1);
				bArrival = false;
				bBlocked = false;
				while(!bArrival && !bBlocked) {
					List<Polyline> lines = ped_shapes.getLinesAtGroupX(p.getX(), p.getY());
					if(lines == null) {
						bBlocked = true;
						continue;
					}
					boolean bFound = false;
					double dist = 99999999.0;
					Polyline tPl = null;
					Point nextPt = null;

					for(Polyline pl : lines) {
						if(GeometryEngine.contains(fromBottom, pl, mapView.getSpatialReference()) == false && 
							GeometryEngine.touches(p, pl, mapView.getSpatialReference())) {
							Point p0 = pl.getPoint(0);
							Point p1 = pl.getPoint(pl.getPointCount()-1);
							double ds = p2l_distance(bsPoint.getX(), bsPoint.getY(), p0.getX(), p0.getY(), p1.getX(), p1.getY());
							if(ds<dist) {
								dist = ds ;
								tPl = pl;
								if(p0.equals(p))
									nextPt = p1;
								else
									nextPt = p0;
								bFound = true;
							}
						}
					}
					if(bFound==false)
						bBlocked = true;
					else {
						fromBottom.add(tPl, false);
						p = nextPt;
						if(pt1.equals(tPl)) {
							bArrival = true;
						}
					}
				}
				// Each walk's length, less the distance from the mark to the end it started from,
				// is compared, and the walk with the smaller result is drawn.
				double topLength = GeometryEngine.distance(markPoint, pt.getPoint(pt.getPointCount()-1), mapView.getSpatialReference());
				double bottomLength = GeometryEngine.distance(markPoint, pt.getPoint(0), mapView.getSpatialReference()); 
				
				LinearUnit unit = Settings.getDistanceUnit();
				if((GeometryEngine.geodesicLength(fromTop, mapView.getSpatialReference(),unit)-topLength)
					> (GeometryEngine.geodesicLength(fromBottom, mapView.getSpatialReference(), unit)-bottomLength)) {
					allLines.add(fromBottom, false);
				}
				else {
					allLines.add(fromTop,false);
				}
				
				runOnUiThread(new addPedLines(allLines, lsym));
			}
		}
	}
	
	
	/**
	 * Adds all route lines in one call. Widths are recomputed 250 ms later, in case the map
	 * resolution changed while the thread ran.
	 */
	private class addBusRouteGraphics implements Runnable {
		
		Graphic[] allG = null;
		
		public addBusRouteGraphics( List<Graphic> ag ){
			allG = new Graphic[ag.size()];
			ag.toArray(allG);
		}
	
		@Override
		public void run() {
			busRouteLayer.addGraphics(allG);
			mapView.invalidate();
			ThreadUtil.postOnMainThreadDelayed(new Runnable() {
				@Override
				public void run() {
					busRouteRecalculate();
				}
			}, 250);
		}
		
	}
	
	/**
	 * Runs on its own thread once both marks are set. If the marks are more than 500 map units
	 * apart, it finds the bus stop nearest each mark within the search radius, and when both exist
	 * it prepares a point-to-point bus request and opens the results screen. It then walks the
	 * pedestrian network from each mark toward the other mark, or toward that mark's stop in bus
	 * mode. The combined lines are posted to the UI thread.
	 */
	private class tryBuildP2P implements Runnable {
		private int thisMarkID=0;
		private float density = 1.0f;
		
		public tryBuildP2P(int n,float d) {
			thisMarkID = n;
			density = d;
		}
		
		@Override
		public void run() {
		    // Width follows the same half-density-over-resolution rule as the ped line
		    // recalculation, capped at 10.
		    float w = (float)(density * 0.5 / mapView.getResolution());
			if(w>10.0) w = 10.0f;
		    SimpleLineSymbol lsym = new SimpleLineSymbol(Color.argb(127,17,119,17), w);
			GGBusRouteStore.defaultStore().updateBusRouteDataIfNotAvailable();
			int[] closestStop = new int[2];
			List<List<GGBusStop>> stops = new ArrayList<List<GGBusStop>>();
			closestStop[0] = -1;
			closestStop[1] = -1;
			double[] distfromStop = new double[2];
			distfromStop[0] = 999999999;
			distfromStop[1] = 999999999;
			boolean bP2PbyBus = false;

			Polyline allLines = new Polyline();
			// Marks this close together get walking lines only, straight between them, with no
			// stop search.
			if(GeometryEngine.distance(markPoints[0], markPoints[1], mapView.getSpatialReference()) > 500.0) {
				bP2PbyBus = true;
				for(int idx=0;idx<2;idx++) {
					Polygon polygon = GGUtil.buffer(markPoints[idx], mapView.getSpatialReference(), Settings.getSearchRadius());
					List<GGBusStop> bStops = GGBusRouteStore.defaultStore().getBusStops(polygon, mapView.getSpatialReference());
					stops.add(bStops);
					for(int j=0;j<bStops.size();j++) {
						// The generation is checked inside the stop scan, so a reset during a long
						// search returns before any bus request is made.
						if(thisMarkID!=currentMarkID)
							return;
						double d = GeometryEngine.distance(bStops.get(j).getPoint(), markPoints[idx], mapView.getSpatialReference());
						if(d<distfromStop[idx]) {
							closestStop[idx] = j;
							distfromStop[idx] = d;
						}
					}
				}
			}
			// A bus request needs a stop near each mark. Otherwise the code falls through to
			// walking lines between the marks.
			if(bP2PbyBus == true && closestStop[0] != -1 && closestStop[1] != -1) {
				BusStates.current.setCurrentTab(BusStates.Tab.pointToPoint);
				List<GGBusStop> bStops1 = stops.get(0);
				List<GGBusStop> bStops2 = stops.get(1);
				
				BusStates.current.setStartStop(bStops1.get(closestStop[0]).getSid());
				BusStates.current.setEndStop(bStops2.get(closestStop[1]).getSid());
				BusStates.current.makePointToPointRequest(bStops1.get(closestStop[0]).getSid(), bStops2.get(closestStop[1]).getSid());
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						BusStates.current.setSearchRouteResults(null);
						BusRouteResultsActivity.startActivity(MapActivity.this, true);						
					}
				});

			}
			
			for(int idx=0;idx<2;idx++) {
				if(thisMarkID!=currentMarkID)
					break;
				Polyline pt = closestPedShape(markPoints[idx]);
				// (idx + 1) % 2 picks the other mark: 0 gives 1 and 1 gives 0.
				Point endp = markPoints[(idx+1)%2];
				if(bP2PbyBus == true) {
					List<GGBusStop> bStops = stops.get(idx);
					if(bStops.size()>0) {
						// In bus mode, a mark with no stop nearby gets no walking line at all.
						if(closestStop[idx] == -1)
							continue;
						endp = bStops.get(closestStop[idx]).getPoint();
					} else
						continue;
				}					
				
				// pt1 is the pedestrian line nearest the target. Reaching it ends a walk, so no
				// walk is made when it is null.
				Polyline pt1 = closestPedShape(endp);
				if(pt != null && pt1 != null) {
					Polyline fromTop = new Polyline();
					Polyline fromBottom = new Polyline();
					fromTop.add(pt, false);
					fromBottom.add(pt, false);
					// Greedy walk from the first end of the mark's line. It takes the unvisited
					// touching line whose end-to-end segment is nearest the target and moves to
					// that line's far end. It ends on reaching the target's line, on a dead end,
					// or on a generation change.
					Point p = pt.getPoint(0);

					boolean bArrival = false;
					boolean bBlocked = false;
					while(!bArrival && !bBlocked) {
						if(thisMarkID!=currentMarkID)
							break;
						List<Polyline> lines = ped_shapes.getLinesAtGroupX(p.getX(), p.getY());
						if(lines == null) {
							bBlocked = true;
							continue;
						}
						boolean bFound = false;
						double dist = 99999999.0;
						Polyline tPl = null;
						Point nextPt = null;
						
						for(int i=0;i<lines.size();i++) {
							Polyline pl = lines.get(i);
							if(GeometryEngine.contains(fromTop, pl, mapView.getSpatialReference()) == false &&
								GeometryEngine.touches(p, pl, mapView.getSpatialReference())) {
								Point p0 = pl.getPoint(0);
								Point p1 = pl.getPoint(pl.getPointCount()-1);
								double ds = p2l_distance(endp.getX(), endp.getY(), p0.getX(), p0.getY(), p1.getX(), p1.getY());
								if(ds<dist) {
									dist = ds;
									tPl = pl;
									if(p0.equals(p))
										nextPt = p1;
									else
										nextPt = p0;
									bFound = true;
								}
							}
						}
						if(bFound==false)
							bBlocked = true;
						else {
							fromTop.add(tPl, false);
							p = nextPt;
							if(pt1.equals(tPl)) {
								bArrival = true;
							}
						}
					}
			
					// The same search is repeated from the other end of the mark's line.
					p = pt.getPoint(pt.getPointCount()-1);
					bArrival = false;
					bBlocked = false;
					while(!bArrival && !bBlocked) {
						if(thisMarkID!=currentMarkID)
							break;
						List<Polyline> lines = ped_shapes.getLinesAtGroupX(p.getX(), p.getY());
						if(lines == null) {
							bBlocked = true;
							continue;
						}
						boolean bFound = false;
						double dist = 99999999.0;
						Polyline tPl = null;
						Point nextPt = null;

						for(int i=0;i<lines.size();i++) {
							Polyline pl = lines.get(i);
							if(GeometryEngine.contains(fromBottom, pl, mapView.getSpatialReference()) == false && 
								GeometryEngine.touches(p, pl, mapView.getSpatialReference())) {
								Point p0 = pl.getPoint(0);
								Point p1 = pl.getPoint(pl.getPointCount()-1);
								double ds = p2l_distance(endp.getX(), endp.getY(), p0.getX(), p0.getY(), p1.getX(), p1.getY());
								if(ds<dist) {
									dist = ds ;
									tPl = pl;
									if(p0.equals(p))
										nextPt = p1;
									else
										nextPt = p0;
									bFound = true;
								}
							}
						}
						if(bFound==false)
							bBlocked = true;
						else {
							fromBottom.add(tPl, false);
							p = nextPt;
							if(pt1.equals(tPl)) {
								bArrival = true;
							}
						}
					}
					if(thisMarkID!=currentMarkID)
						break;
					// topLength and bottomLength are the distances from markPoints[idx] to the two
					// ends of pt. Each is subtracted from the length of the walk before the two
					// walks are compared, and the walk with the smaller result is drawn.
					double topLength = GeometryEngine.distance(markPoints[idx], pt.getPoint(pt.getPointCount()-1), mapView.getSpatialReference());
					double bottomLength = GeometryEngine.distance(markPoints[idx], pt.getPoint(0), mapView.getSpatialReference()); 
					
					LinearUnit unit = Settings.getDistanceUnit();
					if((GeometryEngine.geodesicLength(fromTop, mapView.getSpatialReference(),unit)-topLength)
						> (GeometryEngine.geodesicLength(fromBottom, mapView.getSpatialReference(), unit)-bottomLength)) {
						allLines.add(fromBottom, false);
					}
					else {
						allLines.add(fromTop,false);
					}
				}
			}
			
			runOnUiThread(new addPedLines(allLines, lsym));
			
		}
	}
	
	
	/**
	 * Uses a Manhattan tolerance. For example, points 0.0001 apart in both X and Y sum to 0.0002
	 * and count as touching.
	 */
	private boolean TwoPointIsTouch(Point p, Point p1) {
		double d = Math.abs(p.getX()-p1.getX()) + Math.abs(p.getY()-p1.getY());
		if(d<=0.0002)	
			return true;
		else
			return false;
	}
	
	
	/**
	 * Among lines with an end touching p, tLine excluded, returns the one whose opposite end lies
	 * nearest bsp, or null when none touch.
	 */
	private Polyline connectedLine(List<Polyline> list, Point p,Polyline tLine,Point bsp) {
		
		Polyline op = null;
		double dist = 1000000000;
		double d;
		for(int i=0;i<list.size();i++) {
			if(TwoPointIsTouch(list.get(i).getPoint(0), p) || 
				TwoPointIsTouch(list.get(i).getPoint(list.get(i).getPointCount()-1), p) ) {
				if(tLine.equals(list.get(i))==false) {
					if(TwoPointIsTouch(list.get(i).getPoint(0), p))
						d = GeometryEngine.distance(bsp, list.get(i).getPoint(list.get(i).getPointCount()-1), mapView.getSpatialReference());
					else
						d = GeometryEngine.distance(bsp, list.get(i).getPoint(0), mapView.getSpatialReference());
					if(d<dist) {
						dist = d;
						op = list.get(i);
					}
				}
			}
		}
		return op;
	}
	
	/**
	 * Returns the first line other than tLine with an end touching p. The reverse scan runs from
	 * the last index down to index 1; the forward scan starts at 0.
	 */
	private Polyline connectedLine(List<Polyline> list,Point p,Polyline tLine, boolean reverse) {
		if(reverse) {
			for(int i=list.size()-1;i>0;i--) {
				if(TwoPointIsTouch(list.get(i).getPoint(0), p) ||
					TwoPointIsTouch(list.get(i).getPoint(list.get(i).getPointCount()-1), p) ) {
					if(tLine.equals(list.get(i)) == false) {
						Log.v("HERE","PATH "+i);
						return list.get(i);
					}
				}
			}
		}
		else {
			for(int i=0;i<list.size();i++) {
				if(TwoPointIsTouch(list.get(i).getPoint(0), p) ||
					TwoPointIsTouch(list.get(i).getPoint(list.get(i).getPointCount()-1), p) ) {
					if(tLine.equals(list.get(i)) == false) {
						Log.v("HERE","PATH "+i);
						return list.get(i);
					}
				}
			}
			
		}
		return null;
	}
	
	/**
	 * Turns a comma-separated list of route numbers into one coloured polyline per route. With a
	 * selected route result, only network segments whose sequence lies between the ridden start
	 * and end stops are drawn. Otherwise the whole route in the selected direction is drawn. The
	 * CSV table gives id|seq pairs per route and direction, the DBF maps network ids to shape
	 * records, and the shape file supplies the geometry.
	 */
	private class drawbusroute_thread implements Runnable {
		private String route = "";
		/**
		 * The random generator is seeded with the current time, so the colour shades differ
		 * between runs.
		 */
		Random rnd = null;
		
		public drawbusroute_thread(String r) {
			route = r;
			rnd = new Random(System.currentTimeMillis());
		}
		
		/**
		 * Walk steps are skipped. Any other stop that has no network ids for this route and
		 * direction fails the check. With a result present, the list entries are cast both to
		 * result steps and to route stops.
		 */
		private boolean checkStopsAllConnected(GGBusRouteResult bresult, List<? extends GGPin> stops, String rnos, String dirText) {
			for (int i=0;i<stops.size();i++) {
				GGBusRouteStop bs = (GGBusRouteStop)stops.get(i);
				boolean bSkip = false;
				if (bresult != null) {
					GGBusRouteResultStep bb = (GGBusRouteResultStep) stops.get(i);
					if (bb.isWalk()) {
						bSkip = true;
					}
				}
				if (bSkip == true) {
					continue;
				}
				String networkids = networkIDTable.getRouteNetworkIDs(rnos, Integer.toString(bs.getSid()), dirText);
				if (networkids.length()<=0) {
					return false;
				}
			}

			return true;
		}
		
		/**
		 * Returns "start,end,direction", with -1 for any sequence not found. In direction A or B,
		 * a stop missing from the table ends the start search. In other directions, missing stops
		 * are skipped and counted, and the found stop id is then replaced that many times with
		 * getKeyByNext. If A or B found no start, the search is repeated in the opposite letter,
		 * and that letter is what gets returned.
		 */
		private String getStartEndSeqInDirection(GGBusRouteResult bresult, List<? extends GGPin> stops, String rnos, String dirText,boolean lastRoute) {
			int startp = 0;
			int endp = stops.size()-1;
			String nnid;
			int startseq = -1,secondStartSeq=-1,endseq=-1;
			int startlseq=-1;
			String s="";
			String bDirection = dirText;
			if (bresult != null) {
				GGBusRouteResultStep bb = (GGBusRouteResultStep) stops.get(startp);
				if (bb.isWalk()) {
					startp++;
				}
			}

			int missing = 0;
			while (startp < stops.size()) {
				GGBusRouteStop bs = (GGBusRouteStop)stops.get(startp);
				
				boolean bSkip = false;
				if (bresult != null) {
					GGBusRouteResultStep bb = (GGBusRouteResultStep) stops.get(startp);
					if (bb.isWalk()) {
						bSkip = true;
					}
				}
				
				Log.v("HERE", new StringBuilder("start ").append(rnos).append(",").append(bDirection).append(",").append(bs.getSid()).toString());
				
				if ( bSkip == true ) {
					startp++; 
					continue;
				}
				String networkids = networkIDTable.getRouteNetworkIDs(rnos, Integer.toString(bs.getSid()), bDirection);

				if (networkids.length()<=0) {
					if (bDirection.equals("A") || bDirection.equals("B")) {
						break;
					}
					startp++;
					missing++;
					continue;
				}

				// Each entry has the form id|seq, and field 1 is parsed as the sequence number.
				String[] ids = networkids.split(",");
				
				if (missing > 0) {
					String thisSID = Integer.toString(bs.getSid());
					while (missing > 0) {
						nnid = networkIDTable.getKeyByNext(rnos, thisSID, bDirection);
						if (nnid.length() <= 0) {
							break;
						} else {
							String vs[] = nnid.split("\\|");
							thisSID = vs[1];
							missing--;
						}
					}
					networkids = networkIDTable.getRouteNetworkIDs(rnos, thisSID, bDirection);
					ids = networkids.split(",");
				}
				
				// For C and D, a jump of more than 3 between consecutive sequences of the same
				// stop marks a second place the stop appears on the route. secondStartSeq keeps that
				// second sequence as another start candidate.
				if (bDirection.equalsIgnoreCase("C") || bDirection.equalsIgnoreCase("D")) {
					String[] ss;
					int prevseq=-1,seq;
					for (int i=0;i<ids.length;i++) {
						ss = ids[i].split("\\|");
						seq = Integer.parseInt(ss[1]);
						
						if (prevseq == -1) {
							prevseq = seq;
						} else {
							if (Math.abs(seq-prevseq) > 3) {
								secondStartSeq = seq;
								break;
							}
							prevseq = seq;
						}
					}
				}

				// startseq is the sequence of the stop's first entry and startlseq that of its
				// last. startlseq becomes the end when no earlier end stop exists.
				String ss[] = ids[0].split("\\|");
				try {
					startseq = Integer.parseInt(ss[1]);
				} catch (Exception e) {
				}
				ss = ids[ids.length - 1].split("\\|");
				try {
					startlseq = Integer.parseInt(ss[1]);
				} catch (Exception e) {
				}
				break;
			}
			
			// The retry starts again from the first stop, with missing reset, in the opposite
			// letter.
			if (startseq == -1 && (bDirection.equals("A") || bDirection.equals("B"))) {
				startp = 0;
				missing = 0;
				if (bDirection.equals("A")) {
					bDirection = "B";
				} else {
					bDirection = "A";
				}

				if (bresult != null) {
					GGBusRouteResultStep bb = (GGBusRouteResultStep) stops.get(startp);
					if (bb.isWalk()) {
						startp++;
					}
				}

				while (startp < stops.size()) {
					GGBusRouteStop bs = (GGBusRouteStop) stops.get(startp);

					boolean bSkip = false;
					if (bresult != null) {
						GGBusRouteResultStep bb = (GGBusRouteResultStep) stops.get(startp);
						if (bb.isWalk()) {
							bSkip = true;
						}
					}

					if (bSkip == true) {
						startp++;
						continue;
					}

					String networkids = networkIDTable.getRouteNetworkIDs(rnos, Integer.toString(bs.getSid()), bDirection);
					if (networkids.length() <= 0) {
						if (bDirection.equals("A") || bDirection.equals("B")) {
							break;
						}
						startp++;
						missing++;
						continue;
					}
					String[] ids = networkids.split(",");

					if (missing > 0) {
						String thisSID = Integer.toString(bs.getSid());
						while (missing > 0) {
							nnid = networkIDTable.getKeyByNext(rnos, thisSID, bDirection);
							if (nnid.length() <= 0) {
								break;
							} else {
								String vs[] = nnid.split("\\|");
								thisSID = vs[1];
								missing--;
							}
						}

						networkids = networkIDTable.getRouteNetworkIDs(rnos, thisSID, bDirection);
						ids = networkids.split(",");
					}

					String ss[] = ids[0].split("\\|");
					try {
						startseq = Integer.parseInt(ss[1]);
					} catch (Exception e) {
					}

					ss = ids[ids.length - 1].split("\\|");
					try {
						startlseq = Integer.parseInt(ss[1]);
					} catch (Exception e) {
					}
					break;
				}
			}

			// A trailing walk step is skipped, and the scan then starts one stop before the last,
			// so the final stop itself is never looked up. Missing stops are counted and replaced
			// through getKeyByPrevious. For a route of two stops, endp reaches 0 and the end
			// becomes startlseq.
			missing = 0;
			if (bresult != null) {
				GGBusRouteResultStep bb = (GGBusRouteResultStep) stops.get(endp);
				if (bb.isWalk()) {
					endp--;
				}
			}

			endp--;
			if (endp > 0) {
				while (endp > 0) {
					GGBusRouteStop bs = (GGBusRouteStop)stops.get(endp);
					String networkids = networkIDTable.getRouteNetworkIDs(rnos, Integer.toString(bs.getSid()), bDirection);

					if (networkids.length() > 0) {
						String[] ids = networkids.split(",");
						if (missing > 0) {
							String thisSID = Integer.toString(bs.getSid());
							while (missing > 0) {
								nnid = networkIDTable.getKeyByPrevious(rnos, thisSID, bDirection);
								if (nnid.length() <= 0) {
									break;
								} else {
									String vs[] = nnid.split("\\|");
									thisSID = vs[1];
									missing--;
								}
							}
							networkids = networkIDTable.getRouteNetworkIDs(rnos, thisSID, bDirection);
							ids = networkids.split(",");
						}
						String ss[] = ids[ids.length - 1].split("\\|");
						try {
							endseq = Integer.parseInt(ss[1]);
						} catch (Exception e) {
						}
						break;
					}
					endp--; 
					missing++;
				}
			} else {
				endseq = startlseq;
			}

			// When a stop occurs twice on the route, the start nearer the end sequence is used.
			// For example, start 3, second 40 and end 45 give |45 - 3| = 42 > |45 - 40| = 5, so
			// "40,45,C" is returned.
			if (secondStartSeq != -1) {
				if (Math.abs(endseq - startseq) > Math.abs(endseq - secondStartSeq)) {
					s = new StringBuilder(String.valueOf(secondStartSeq)).append(",").append(endseq).append(",").append(bDirection).toString();
				} else {
					s = new StringBuilder(String.valueOf(startseq)).append(",").append(endseq).append(",").append(bDirection).toString();
				}
			} else {
				s = new StringBuilder(String.valueOf(startseq)).append(",").append(endseq).append(",").append(bDirection).toString();
			}
			return s;
		}
		
		/**
		 * Wraps getStartEndSeqInDirection. For A or B, if no end was found or any non-walk stop lacks a
		 * network ID in that letter, it redoes the whole search in the opposite letter.
		 */
		private String getStartEndSeq(GGBusRouteResult bresult, List<? extends GGPin> stops, String rnos, String dirText,boolean lastRoute) {
			String seqs =getStartEndSeqInDirection(bresult,stops,rnos,dirText,lastRoute);
			if (dirText.equalsIgnoreCase("A") || dirText.equalsIgnoreCase("B")) {
				String[] bkseq = seqs.split(",");
				// An end of -1, or any ridden stop missing from the table in this letter, triggers
				// the retry in the opposite letter.
				int starts = Integer.parseInt(bkseq[0]);
				int ends = Integer.parseInt(bkseq[1]);
				Log.v("HERE", "starts=" + starts+", ends="+ends);
				boolean bNeedChange = false;
				if(ends == -1) {
					bNeedChange = true;
				} else {
					if(!checkStopsAllConnected(bresult,stops,rnos,dirText)) 
						bNeedChange = true;
				}
										
				if(bNeedChange) {
					String direction;
					if(dirText.equalsIgnoreCase("A")) {
						direction = "B";
					}
					else {
						direction = "A";
					}
					
					seqs = getStartEndSeqInDirection(bresult,stops,rnos,direction,lastRoute);
				}
				
			}
			
			return seqs;
		}
		
		/**
		 * Polls once a second until the route DBF, the route shapes and the CSV table are ready.
		 * Stops come from the showing features or, when those are null, from the selected route
		 * direction.
		 */
		@Override
		public void run() {
			while (routeTable.bIsReady() == false
				|| route_shapes.bReady == false 
				|| networkIDTable.bIsReady() == false) {
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
				}
			}
			List<? extends GGPin> stops = GeoGuide.getInstance().getShowingFeatures();
			if ( stops == null && GeoGuide.getInstance().getSelectedBusRouteDirection() != null )
				stops = GeoGuide.getInstance().getSelectedBusRouteDirection().getStops();
			String[] rnos = route.split(",");
			
			List<Graphic> allGraphic = new ArrayList<Graphic>();
			// Route width is the density divided by the resolution, capped at 20. For example,
			// density 3 at resolution 0.5 gives 6.
			float w = (float)(getResources().getDisplayMetrics().density / mapView.getResolution());
			if(w>20.0) w = 20.0f;
			GGBusRouteResult bresult = GeoGuide.getInstance().getSelectedBusRouteResult();
			GGBusRouteDirection bdir = GeoGuide.getInstance().getSelectedBusRouteDirection();
			for (int c = 0; c < rnos.length; c++) {
				MultiPath multipath = new Polyline();
				// The first route is dark blue. Later routes take (c - 1) & 3 to cycle through
				// red, green and blue families, with one random bright channel from 127 to 253.
				// Case 3, for c = 4, 8 and so on, keeps the dark blue.
				int r=0x11,g=0x11,b=0x99;
				
				if (c != 0) {
					switch ((c-1)&3) {
					case 0:
						r = rnd.nextInt(127)+127;
						g = 0x11;
						b = 0x11;
						break;
					case 1:
						r = 0x11;
						g = rnd.nextInt(127)+127;
						b = 0x11;
						break;
					case 2:
						r = 0x11;
						g = 0x11;
						b = rnd.nextInt(127)+127;
						break;
					}
				}
				// The direction comes from the first step. When that is missing, the code tries in
				// turn the route's c-th direction, the c-th step, the route's first direction and
				// then the first step, logging each failure.
				if (bresult != null) {
					List<? extends GGPin> steps = bresult.getRoutes().get(c).getSteps();
					String bDirection = ((GGBusRouteStop)steps.get(0)).getDirection();
					if ( bDirection == null ) {
						if ( bresult != null ) {
							try {
								bDirection = bresult.getRoutes().get(c).getRoute().getDirections().get(c).getDirection();
								Log.v("HERE", "route"+ bresult.getRoutes().get(c).getRno());
							}catch (Exception ex) {
								Log.v("DSCC", "route"+ rnos[c] + ", " + ex.toString());
							}
							if ( bDirection == null ) {
								try {
									bDirection = bresult.getRoutes().get(c).getSteps().get(c).getDirection();
								}catch (Exception ex) {
									Log.v("DSCC", "*route"+ rnos[c] + ", " + ex.toString());
								}
							}
							if ( bDirection == null ) {
								try {
									bDirection = bresult.getRoutes().get(c).getRoute().getDirections().get(0).getDirection();
								}catch (Exception ex) {
									Log.v("DSCC", "route"+ rnos[c] + ", " + ex.toString());
								}
								if ( bDirection == null ) {
									try {
										bDirection = bresult.getRoutes().get(c).getSteps().get(0).getDirection();
									}catch (Exception ex) {
										Log.v("DSCC", "*route"+ rnos[c] + ", " + ex.toString());
									}
								}
							}
						} else {
							bDirection = bdir.getDirection();
						}
					}
					if ( bDirection != null ) {
						String seqs = getStartEndSeq(bresult,steps,rnos[c],bDirection,c == (rnos.length-1));
						String[] bkseq = seqs.split(",");
						int starts = Integer.parseInt(bkseq[0]);
						int ends = Integer.parseInt(bkseq[1]);
						String dirtext = bkseq[2];

						// The sequences may come back in either order, so they are swapped to make
						// starts no greater than ends before filtering.
						if (starts > ends) {
							int x = starts;
							starts = ends;
							ends = x;
						}

						// Every network id of the route whose sequence lies in [starts, ends]
						// contributes all of its shape records to the route's polyline.
						if (starts != -1 && ends != -1) {
							String nnid = networkIDTable.getRouteAllNetworkIDs(rnos[c], dirtext);
							String[] nids = nnid.split(",");

							for (int nidIndex = 0; nidIndex < nids.length; nidIndex++) {
								String[] nid = nids[nidIndex].split("\\|");
								int seq = Integer.parseInt(nid[1]);
								if (seq >= starts && seq <= ends) {
									List<Integer> nlines = routeTable.getRecords("NETWORK_ID", nid[0]);
									for (int k = 0; k < nlines.size(); k++) {
										multipath.add(route_shapes.m_ObjList.get(nlines.get(k)),false);
									}
								}
							}
						}
					}
				} else {	//	simple bus route show
					// Without a route result, every network id of the route in the selected
					// direction is drawn.
					String bDirection = bdir.getDirection();
					
					String nnid = networkIDTable.getRouteAllNetworkIDs(rnos[c], bDirection);
					String[] nids = nnid.split(",");
					
					List<Integer> nlines;
					String[] nid;
					for (int nidIndex = 0; nidIndex < nids.length; nidIndex++) {
						nid = nids[nidIndex].split("\\|");
						
						nlines = routeTable.getRecords("NETWORK_ID", nid[0]);
						for (int k = 0; k < nlines.size(); k++) {
							multipath.add(route_shapes.m_ObjList.get(nlines.get(k)),false);
						}
					}
				}
								
				allGraphic.add(new Graphic(multipath, new SimpleLineSymbol(Color.rgb(r, g, b), w)));
			}
			
			runOnUiThread(new addBusRouteGraphics(allGraphic));
			
		}
	}
	
	/**
	 * Finds the distance from point P to segment L–L1 by projecting P onto the segment and
	 * clamping param to [0, 1]. For example, P = (1, 1) against (0, 0)–(2, 0) gives param = 2 / 4
	 * = 0.5, foot (1, 0) and distance 1. A zero-length segment keeps param = -1, so the distance
	 * is measured to L.
	 */
	private double p2l_distance(double px, double py, double lx, double ly, double lx1, double ly1) {
		
		double A = px - lx;
		double B = py - ly;
		double C = lx1 - lx;
		double D = ly1 - ly;

		double dot = A * C + B * D;
		double len_sq = C * C + D * D;
		double param = -1;
		if (len_sq != 0) //in case of 0 length line
		    param = dot / len_sq;

		double xx, yy;

		if (param < 0) {
		  xx = lx;
		  yy = ly;
		}
		else if (param > 1) {
		  xx = lx1;
		  yy = ly1;
		}
		else {
		  xx = lx + param * C;
		  yy = ly + param * D;
		}

		double dx = px - xx;
		double dy = py - yy;
		return Math.sqrt(dx * dx + dy * dy);
		
	}
	
	/**
	 * Sets the shared callout info without a spatial reference. The next callout refresh shows it.
	 */
	private static void setCallout(GGBookmark bookmark) {
		GGCalloutInfo calloutInfo = new GGCalloutInfo();
		calloutInfo.type = GGCalloutInfo.Type.Feature;
		calloutInfo.feature = bookmark;
		calloutInfo.mapPoint = bookmark.getLocation();
		GeoGuide.getInstance().setCalloutInfo(calloutInfo);
	}
	
	public static void setShouldShowFeature(GGPin f) {
		shouldShowFeature = f;
	}
	/**
	 * Static, so a feature queued by another screen survives until this activity's map initializes
	 * or a showFeature intent consumes it.
	 */
	static GGPin shouldShowFeature;

	public static void setShouldZoomFitFeatures(boolean value) {
		shouldZoomFitFeatures = value;
	}

	static boolean shouldZoomFitFeatures;
	
	/**
	 * With bringToTop, the map activity is started with CLEAR_TOP and the bookmark's shared-data
	 * key, and onNewIntent shows it. Otherwise only the shared callout info is set, for the next
	 * refresh.
	 */
	public static void showBookmark(Context ctx, GGBookmark bm, boolean bringToTop) {
		if (ctx != null && bm != null) {
			if (bringToTop) {
				Intent intent = new Intent(ctx, MapActivity.class);
				intent.putExtra("bookmark", GeoGuide.putSharedData(bm));
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				ctx.startActivity(intent);
			}
			else {
				setCallout(bm);
			}
		}
	}
	
	/**
	 * Returns the pedestrian line in the point's lookup group whose nearest segment lies closest
	 * to the point. Returns null when the group is missing or empty. Lines farther than 1,000,000
	 * units never qualify.
	 */
	private Polyline closestPedShape(Point mappoint) {
		List<Polyline> lines = ped_shapes.getLinesAtGroupX(mappoint.getX(), mappoint.getY());
		
		Polyline closept = null;
		if(lines == null)
			return closept;
		if(lines.size()>0) {
			double closeDist=1000000.0;
			for(int lineIndex=0;lineIndex<lines.size();lineIndex++) {
				Polyline pt = lines.get(lineIndex);
				double dist = 1000000.0;
				for(int i=1;i<pt.getPointCount();i++) {
					Point p1 = pt.getPoint(i-1);
					Point p2 = pt.getPoint(i);
					
					double d = p2l_distance(mappoint.getX(), mappoint.getY(), p1.getX(), p1.getY(), p2.getX(), p2.getY());
					if(d<dist)
						dist = d;
				}
				if(dist<closeDist) {
					closeDist = dist;
					closept = pt;
				}
			}
		}
		return closept;
		
	}
	
	/**
	 * A line touching the point is returned at once. Otherwise the line with the nearest segment
	 * wins.
	 */
	private Polyline closestPolyline(List<Polyline> ary,Point mappoint) {
		Polyline closePt = null;
		if(ary.size()>0) {
			double closeDist=10000000.0;
			for(int lineIndex=0;lineIndex<ary.size();lineIndex++) {
				Polyline pt = ary.get(lineIndex);
				if(GeometryEngine.touches(pt, mappoint, mapView.getSpatialReference()))
					return pt;
				double dist = 10000000.0;
				for(int i=1;i<pt.getPointCount();i++) {
					Point p1 = pt.getPoint(i-1);
					Point p2 = pt.getPoint(i);
					
					double d = p2l_distance(mappoint.getX(), mappoint.getY(), p1.getX(), p1.getY(), p2.getX(), p2.getY());
					if(d<dist)
						dist = d;
				}
				if(dist<closeDist) {
					closeDist = dist;
					closePt = pt;
				}
			}
		}
		return closePt;
		
	}
	
	/**
	 * Same nearest-segment search as closestPedShape over a given list, returning the index, or -1
	 * for an empty list.
	 */
	private int closestPolylineIndex(List<Polyline> ary,Point mappoint) {
		
		int closePt = -1;
		if(ary.size()>0) {
			double closeDist=10000000.0;
			for(int lineIndex=0;lineIndex<ary.size();lineIndex++) {
				Polyline pt = ary.get(lineIndex);
				double dist = 10000000.0;
				for(int i=1;i<pt.getPointCount();i++) {
					Point p1 = pt.getPoint(i-1);
					Point p2 = pt.getPoint(i);
					
					double d = p2l_distance(mappoint.getX(), mappoint.getY(), p1.getX(), p1.getY(), p2.getX(), p2.getY());
					if(d<dist)
						dist = d;
				}
				if(dist<closeDist) {
					closeDist = dist;
					closePt = lineIndex;
				}
			}
		}
		return closePt;
		
	}
	
	
	/**
	 * Rescales every route symbol to the current resolution with the density-over-resolution rule,
	 * capped at 20. Graphics whose symbol is not a LineSymbol fail the cast and are skipped.
	 */
	private void busRouteRecalculate() {
		if(busRouteLayer == null)
			return;
		int[] ids = busRouteLayer.getGraphicIDs();
		if(ids == null)
			return;
		Log.v("DSCC", "resolution="+mapView.getResolution());
		float w = (float)(getResources().getDisplayMetrics().density / mapView.getResolution());
		if(w>20.0) w = 20.0f;
		for(int i=0;i<ids.length;i++) {
			Graphic grp = busRouteLayer.getGraphic(ids[i]);
			try {
				LineSymbol sym = (LineSymbol)grp.getSymbol();
				sym.setWidth(w);
				busRouteLayer.updateGraphic(ids[i], sym);
			}catch(Exception e) {}
		}
	}
		
	/**
	 * Uses the half-density rule, capped at 10. The mark icons in the same layer fail the
	 * LineSymbol cast and are left unchanged.
	 */
	private void pedLineRecalculate() {
		if(P2PLayer == null)
			return;
		int[] ids = P2PLayer.getGraphicIDs();
		if(ids == null)
			return;
		float w = (float)(getResources().getDisplayMetrics().density * 0.5 / mapView.getResolution());
		if(w>10.0) w = 10.0f;
		for(int i=0;i<ids.length;i++) {
			Graphic grp = P2PLayer.getGraphic(ids[i]);
			try {
				LineSymbol sym = (LineSymbol)grp.getSymbol();
				sym.setWidth(w);
				P2PLayer.updateGraphic(ids[i], sym);
			}catch(Exception e) {}
		}
	}
	
	/**
	 * Starts a background check of the server bus-route file against the stored busroute_date. The
	 * default applies only if the date was never seeded.
	 */
	public void checkShapeFileUpdate() {
		
		String fname = "busroute.bin";
		String url = Config.getConfigString("Server_File_BUS_ROUTE.bin", "");
		SharedPreferences sh = getSharedPreferences( getPackageName(), Context.MODE_PRIVATE);
		String s = sh.getString("busroute_date","2015-11-30 00:00:00");
		(new Thread(new syncShapeZipFile(MapActivity.this,s,fname,url))).start();
	}
	
	/**
	 * Sends a HEAD request first and downloads only when the Last-Modified time is newer than
	 * currentDate. The body is decrypted with the bus-route key, written to the cache and unzipped
	 * into cache/shape. The two base names are then renamed to the names the loaders open, the new
	 * date is stored and the tables are rebuilt. Any exception is logged and leaves the stored
	 * date unchanged, so the next check tries again.
	 */
	private class syncShapeZipFile implements Runnable {
		private Context mContext=null;
		private String targetFileName = "";
		private String requestURL = "";
		private String currentDate;
		
		public syncShapeZipFile(Context c,String rDate,String fname,String URL) {
			mContext = c;
			currentDate = rDate;
			targetFileName = fname;
			requestURL = URL;
		}
		
		/**
		 * Renames every file whose base name equals frname to toname, keeping its extension and
		 * replacing an existing target. Files without an extension are skipped. For example,
		 * BUS_POLE.dbf becomes bus_pole.dbf.
		 */
		private void renameFiles(String frname,String toname){
			File cDir = mContext.getCacheDir();
			File dir = new File(cDir.getPath()+"/shape/");
			File[] filelist = dir.listFiles();
			for (int i=0;i<filelist.length;i++) {
				String fname = filelist[i].getName();
				int pos = fname.lastIndexOf(".");
				String ext = "";
				if ( pos != -1 ) {
					ext = fname.substring(pos);
					fname = fname.substring(0,pos);
				}
				if ( ext.length() > 0 ) {
					if ( fname.equals(frname) ) {
						// change the file's name
						File oFile = new File(cDir.getPath()+"/shape/"+toname+ext);
						if (oFile.exists())
							oFile.delete();
						filelist[i].renameTo(oFile);
					}
				}
			}
		}
		
		@Override
		public void run() {
			try {
				SharedPreferences sh = getSharedPreferences( getPackageName(), Context.MODE_PRIVATE);
				
				HttpResponse headRes = HttpUtil.getHead(URI.create(requestURL));
				if (headRes != null) {
					if (headRes.getStatusLine().getStatusCode() == 200) {
						String tdate = HttpUtil.getFirstHeaderString(headRes, "Last-Modified");
						if (tdate != null) {
							// Last-Modified uses the HTTP date format, with English day and month
							// names, so the locale is fixed.
							SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z",Locale.ENGLISH);
							Date sdate = format.parse(tdate);
							File cDir = mContext.getCacheDir();
							File cFile = new File(cDir.getPath()+"/"+targetFileName);
							File dir = new File(cDir.getPath()+"/shape/");
							if ( cFile.exists() ) {
								cFile.delete();
							}

							// busroute_date is stored in this pattern, both when seeded and after
							// a download.
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							Date fdate = sdf.parse(currentDate);
							if ( sdate.compareTo(fdate) > 0 ) {
								HttpResponse tileRes = HttpUtil.request(HttpUtil.Method.Get, URI.create(requestURL), null, Config.getServiceHttpReferer());
								if (tileRes == null) {
									throw new EsriServiceException("Could not get tile image response. URL=" + requestURL);
								}
								int resCode = tileRes.getStatusLine().getStatusCode();
								if (resCode >= 400 || tileRes.getEntity() == null) {
									throw new EsriServiceException(resCode, tileRes.getStatusLine().getReasonPhrase());
								}
								if (resCode == 301 || resCode == 302) {
									throw new EsriServiceException(resCode, HttpUtil.getFirstHeaderString(tileRes, "Location"));
								}
								if ( resCode  == 200 ) {
									byte[] ret = IOUtil.read(tileRes.getEntity().getContent());
									byte[] des = CryptoUtil.decrypt(CryptoUtil.busRouteKey, ret);
									FileOutputStream of = new FileOutputStream(cFile);
									try {
										of.write(des);
									} finally {
										of.close();
									}
									// The date and the tables change only after a successful
									// unzip, so a corrupt download leaves the old data in use.
									if ( IOUtil.unzip(cFile, dir, null) == true ) {
										renameFiles("BUS_POLE","bus_pole");
										renameFiles("ROUTE_NETWORK","route");
										
										SharedPreferences.Editor ed = sh.edit();
										ed.putString("busroute_date", sdf.format(sdate));
										ed.commit();
										
										networkIDTable = new BusRouteCsvFile(mContext,"shape/BUS_ROUTE_SEQ.csv");
										loadDBF();
								    	loadAllShape();
										
										cFile.delete();
									}
								}
							}
						}
					}
				}	
			}catch( Exception ex ) {Log.v("DSCC", "sync bus route:" + ex.toString());}
		}
	}
	
	/**
	 * Downloads a single file when the server's Last-Modified is newer than the cached file's
	 * modification time, or than a fixed fallback when no file exists. An empty body throws, and
	 * every exception is ignored.
	 */
	private class syncShapeFile implements Runnable {
		private Context mContext=null;
		private String targetFileName = "";
		private String requestURL = "";
		
		public syncShapeFile(Context c,String fname,String URL) {
			mContext = c;
			targetFileName = fname;
			requestURL = URL;
		}
		
		@Override
		public void run() {
			try {
				HttpResponse headRes = HttpUtil.getHead(URI.create(requestURL));
				if (headRes != null) {
					if (headRes.getStatusLine().getStatusCode() == 200) {
						String tdate = HttpUtil.getFirstHeaderString(headRes, "Last-Modified");
						if (tdate != null) {
							SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
							Date sdate = format.parse(tdate);
							File cDir = mContext.getCacheDir();
							File cFile = new File(cDir.getPath()+targetFileName);
							
							Date fdate = null;
							if ( cFile.exists() ) {
								fdate = new Date( cFile.lastModified());
							} else {
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								fdate = sdf.parse("2015-11-30 00:00:00");
							}
							if ( sdate.compareTo(fdate) > 0 ) {
								HttpResponse tileRes = HttpUtil.request(HttpUtil.Method.Get, URI.create(requestURL), null, Config.getServiceHttpReferer());
								if (tileRes == null) {
									throw new EsriServiceException("Could not get tile image response. URL=" + requestURL);
								}
								int resCode = tileRes.getStatusLine().getStatusCode();
								if (resCode >= 400 || tileRes.getEntity() == null) {
									throw new EsriServiceException(resCode, tileRes.getStatusLine().getReasonPhrase());
								}
								if (resCode == 301 || resCode == 302) {
									throw new EsriServiceException(resCode, HttpUtil.getFirstHeaderString(tileRes, "Location"));
								}
								if ( resCode  == 200 ) {
									HttpEntity tileEntity = tileRes.getEntity();
									byte[] ret = IOUtil.read(tileEntity.getContent());
									if (ret == null || ret.length == 0) {
										throw new EsriServiceException("Invalid tile image. URL=" + requestURL);
									}
									FileOutputStream of = new FileOutputStream(cFile);
									of.write(ret);
									of.close();
								}
							}
						}
					}
				}
			} catch (Exception e) {
				
			}

		}
	}
	
	/**
	 * filenames and keys are parallel arrays, and one download thread starts per file.
	 */
	public void checkSyncFiles(String path,String[] filenames,String[] keys) {
		for (int i=0;i<filenames.length;i++) {
			try {
				String fname = path+"/"+filenames[i];
				String url = Config.getConfigString(keys[i], "");
				(new Thread(new syncShapeFile(MapActivity.this,fname,url))).start();
			}catch(Exception e) {}
		}
	}
	
	/**
	 * Clears the current lines at once, and an empty string leaves them cleared. The string is
	 * remembered, so features.refresh redraws only when the selection changes.
	 */
	private void drawBusRoute(String route) {
		if (busRouteLayer == null) 
			return;
		busRouteLayer.removeAll();
		if (route.length() != 0) {
			Thread t = new Thread(new drawbusroute_thread(route));
			t.start();
		}
		LastShowBusRoutes = route;
	}
	
	private String LastShowBusRoutes = "";
	
	/**
	 * Retries every second until the map reports a scale. Aerial maps hide both the button and the
	 * layer. Online and cached maps show them from level 9 up, offline maps from level 8 up. The
	 * layer's visibility then follows the setting.
	 */
	private class CheckTDButton implements Runnable {

		@Override
		public void run() {
			if (mapView.getScale() > 0) {
				if ( currentMapType == GGMapType.AeroPhoto ){
					tdButton.setVisibility(View.GONE);
					try {
						trafficDirLayer.setVisible(false);
					} catch ( Exception ex){};
				} else if ( (mapLayer.getCurrentLevel() >= 9 || currentMapType == GGMapType.Offline)
						&& (mapLayer.getCurrentLevel() > 7 || currentMapType != GGMapType.Offline ) ) {
					tdButton.setVisibility(View.VISIBLE);
					try {
						trafficDirLayer.setVisible(Settings.isTrafficDirectionMapEnabled());
					}catch(Exception ex) {}
				}
				else {
					tdButton.setVisibility(View.GONE);
					try{
						trafficDirLayer.setVisible(false);
					}catch (Exception ex ) {}
				}
			}
			else {
				ThreadUtil.postOnMainThreadDelayed(new CheckTDButton(), 1000);
			}
		}

	}
	
	/**
	 * Stores x0/y0 and x1/y1 only for the marks that exist. It is used just before finish() on
	 * map-mode switches, and errors are ignored.
	 */
	private void saveMarkPoints() {
		try {
			JSONObject o = new JSONObject();
			for(int i=0;i<2;i++) {
				if(markPoints[i] != null ) {
					o.put("x"+i, markPoints[i].getX());
					o.put("y"+i, markPoints[i].getY());
				}
			}
			SharedPreferences sh = getSharedPreferences( getPackageName(), Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = sh.edit();
			ed.putString("savedMarks", o.toString());
			ed.commit();
			
		}catch( Exception ex ) {}		
	}
	
	/**
	 * The saved marks are deleted as soon as they are read, so they are restored only once. A
	 * missing coordinate pair leaves that mark null, and a parse error keeps whatever was set
	 * before it.
	 */
	private void loadSavedMarkPoints() {
		SharedPreferences sh = getSharedPreferences( getPackageName(), Context.MODE_PRIVATE);
		if(sh.contains("savedMarks")==false)
			return;
		String s = sh.getString("savedMarks", "");
		SharedPreferences.Editor ed = sh.edit();
		ed.remove("savedMarks");
		ed.commit();
		
		try {
			JSONObject o = new JSONObject(s);
			for(int i=0;i<2;i++) {
				if(o.has("x"+i)==false || o.has("y"+i)==false) {
					markPoints[i] = null;
					continue;
				}
				double x = o.getDouble("x"+i);
				double y = o.getDouble("y"+i);
				markPoints[i] = new Point(x,y);
			}
		}catch(Exception ex) {}
	}
}
