/*
 * Drives the map callout bubble and its pin marker for MapActivity, and handles the callout view's
 * button requests by opening other screens or calling the route module. Each showCallout overload
 * builds a GGCalloutInfo, stores it in the GeoGuide singleton, then calls refresh. refresh reads
 * that shared info back, picks a layout by info type, reuses or creates the callout view, drops
 * the pin, and shows the callout anchored to the pin. removeCallout clears the shared info, the
 * pin and the bubble together, so the singleton and the map stay in step.
 */
package mo.gov.dscc.screens.map;

import android.content.Intent;
import android.graphics.Color;

import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.mapping.view.Callout;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.symbology.PictureMarkerSymbol;

import mo.gov.dscc.GeoGuide;
import mo.gov.dscc.R;
import mo.gov.dscc.bookmark.BookmarkEditActivity;
import mo.gov.dscc.bookmark.GGBookmark;
import mo.gov.dscc.model.GGCalloutInfo;
import mo.gov.dscc.model.GGIdentifyResult;
import mo.gov.dscc.model.GGPin;
import mo.gov.dscc.model.bus.GGBusStop;
import mo.gov.dscc.screens.FeatureInfoActivity;
import mo.gov.dscc.screens.bus.BusRoutesActivity;
import mo.gov.dscc.screens.search.SearchNearbyActivity;
import mo.gov.dscc.sharing.ShareActivity;
import mo.gov.dscc.util.GGUtil;
import mo.gov.dscc.util.Log;
import mo.gov.dscc.util.ThreadUtil;
import mo.gov.dscc.view.GGCalloutView;

public class GGCalloutModule implements GGCalloutView.GGCalloutViewDelegate {
  private MapActivity activity;
  /**
   * The point last passed to dropPinAt after spatial-reference conversion; it is set even when no
   * pin layer exists, and removePin clears it.
   */
  Point pinLocation;
  /**
   * Graphic this module put in activity.pinLayer, or null; dropPinAt removes the old one before
   * adding a new one, so at most one pin from this module sits in the layer.
   */
  Graphic pin;
  /**
   * Set true by the three-argument refresh before it posts its deferred work, and reset at the
   * start of every refresh().
   */
  boolean shouldRefreshAfterAnimation = false;

  GGCalloutModule(MapActivity activity) {
    this.activity = activity;
  }

  @Override
  public boolean calloutViewShouldAddRouteStop(GGCalloutView calloutView, GGCalloutInfo info) {
    activity.route.onClickAddButton(info);
    return true;
  }

  @Override
  public boolean calloutViewShouldDismiss(GGCalloutView calloutView) {
    // Dismissing goes through removeCallout, so the shared callout info and the pin are cleared
    // along with the bubble.
    removeCallout();
    return true;
  }

  @Override
  public boolean calloutViewShouldRemoveRouteStop(GGCalloutView calloutView, GGCalloutInfo info) {
    activity.route.onClickRemoveButton(info);
    return true;
  }

  @Override
  public boolean calloutViewShouldShareLocation(GGCalloutInfo info) {
    // Without a map point there is nothing to share, and false reports the request as not handled.
    if (info == null || info.mapPoint == null) {
      return false;
    }
    Intent intent = new Intent(activity, ShareActivity.class);
    // ShareActivity receives the point's raw x and y with no spatial reference attached, plus the
    // callout title.
    intent.putExtra("x", info.mapPoint.getX());
    intent.putExtra("y",info.mapPoint.getY());
    intent.putExtra("name", info.getTitle());
    activity.startActivity(intent);
    return true;
  }

  @Override
  public boolean calloutViewShouldShowInfo(GGCalloutView calloutView) {
    GGCalloutInfo info = calloutView.getInfo();
    // There is nothing to show, but true still marks the tap as handled.
    if (info == null) {
      return true;
    }

    GGBusStop stop = info.getBusStop();
    // A bus stop opens its route list by stop id; any other callout opens the feature info screen
    // with no extras.
    if (stop == null) {
      Intent intent = new Intent(activity, FeatureInfoActivity.class);
      activity.startActivity(intent);
    }
    else {
      BusRoutesActivity.startActivity(activity, stop.getSid());
    }

    return true;
  }

  @Override
  public boolean calloutViewShouldShowNearbySearch(GGCalloutView calloutView, Point mapPoint) {
    // Nearby search needs the map's spatial reference, so it is refused until the map view exists
    // and has one.
    if (activity.mapView == null || activity.mapView.getSpatialReference() == null){
      return false;
    }
    SearchNearbyActivity.startSearchNearbyActivity(activity, activity.getSpatialReference(), mapPoint);
    return true;
  }

  @Override
  public boolean calloutViewShouldStartBookmarkEditActivity(GGCalloutView calloutView) {
    if (calloutView == null || calloutView.getInfo() == null) {
      return false;
    }
    GGCalloutInfo info = calloutView.getInfo();
    Intent intent = new Intent(activity, BookmarkEditActivity.class);
    // The info object goes through GeoGuide's shared-data store, and only the returned key is put
    // in the intent.
    intent.putExtra("infoKey", GeoGuide.putSharedData(info));
    intent.putExtra("editMode", true);
    activity.startActivity(intent);

    return true;
  }

  public void dropPinAt(Point mapPoint) {

    // A null point, or one with either coordinate exactly zero, is ignored and leaves pin and
    // pinLocation unchanged.
    if (mapPoint == null || mapPoint.getX() == 0 || mapPoint.getY() == 0) {
      return;
    }

    Point pt = activity.ensureSpatialReference(mapPoint);
    pinLocation = pt;

    if (activity.pinLayer == null) {
      return;
    }

    Log.i("DSCC", "Dropping pin at " + pt.getX() + ", " + pt.getY());

    // A pin already at the same point is kept as is; otherwise the old graphic is removed before
    // the new one is added.
    if(pin != null) {
      Point g = (Point) pin.getGeometry();
      if (g != null && GGUtil.samePoint(g, pt)) {
        return;
      }
      activity.pinLayer.getGraphics().remove(pin);
      pin = null;
    }

    PictureMarkerSymbol symbol = SymbolUtil.makePinSymbol();
    Graphic g = new Graphic(pt, symbol);
    pin = g;
    activity.pinLayer.getGraphics().add(g);
  }

  public void refresh() {
    shouldRefreshAfterAnimation = false;

    if (activity.mapView == null) {
      return;
    }

    Log.i("DSCC","Refreshing callout");

    Callout callout = activity.mapView.getCallout();

    // The content always comes from GeoGuide's shared info rather than from arguments, so callers
    // must set that info first.
    GGCalloutInfo info = GeoGuide.getInstance().getCalloutInfo();
    if (info == null) {
      callout.dismiss();
      removePin();
    }
    else {
      int layoutId;
      // Loading and NearbySearch get their own layouts; Feature, Identify and every other type use
      // the full callout layout.
      switch (info.type){
        case Loading:
          layoutId = R.layout.map_callout_loading;
          break;
        case NearbySearch:
          layoutId = R.layout.map_callout_nearby_search_only;
          break;
        default:
          layoutId = R.layout.map_callout;
          break;
      }

      GGCalloutView calloutView = null;
      // The current view is reused only if it was built from the same layout; switching from
      // Loading to Feature, for example, creates a new view.
      if (callout.getContent() instanceof GGCalloutView) {
        calloutView = (GGCalloutView) callout.getContent();
        if (calloutView.getLayoutResourceId() != layoutId) {
          calloutView = null;
        }
      }

      if (calloutView == null) {
        calloutView = GGCalloutView.create(activity, layoutId);
      }
      // The delegate and info are set on every refresh, including on a reused view.
      calloutView.delegate.setWeak(this);
      calloutView.setInfo(info);
      // Dropping the pin here lets the show call below anchor the bubble to the pin graphic.
      dropPinAt(info.mapPoint);

      if (info.type == GGCalloutInfo.Type.Loading) {
        calloutView.suggestDimension(GeoGuide.toPixels(96), 0);
      }
      else {
        // Full callouts are capped at 80% of the map's shorter side using integer math; for
        // example, a 1080x1920 map gives 1080*8/10 = 864 pixels.
        int maxDimension = Math.min(activity.mapView.getWidth(), activity.mapView.getHeight()) * 8 / 10;
        calloutView.suggestDimension(
          info.type == GGCalloutInfo.Type.NearbySearch ?
            GeoGuide.toPixels(64) : maxDimension,
          0
        );
      }

      Callout.Style style = new Callout.Style(activity);
      style.setBackgroundColor(Color.BLACK);
      style.setBorderColor(Color.BLACK);
      callout.setStyle(style);

      // The bubble is anchored to the raw map point when dropPinAt returned early, such as for a
      // zero coordinate or a missing pin layer.
      if (pin != null) {
        callout.show(calloutView, pin, null);
      } else{
        callout.show(calloutView, info.mapPoint);
      }
    }
  }

  /**
   * With autoDismissAndShow, the bubble is hidden now and then, 1 ms later on the main thread,
   * rebuilt by refresh() before centerAt is called on the point. Without it, the callout refreshes
   * immediately and the map does not move.
   */
  public void refresh(Point mapPoint, boolean autoDismissAndShow, boolean shouldCenter) {
    if (autoDismissAndShow && shouldCenter) {
      shouldRefreshAfterAnimation = true;
      Point location = mapPoint;
      activity.mapView.getCallout().dismiss();
      ThreadUtil.postOnMainThreadDelayed(new Runnable() {
        @Override
        public void run() {
          refresh();
          activity.mapView.centerAt(location, 0f, -150f, 0f, 20f, true);
        }
      }, 1);
    }
    else if (autoDismissAndShow) {
      shouldRefreshAfterAnimation = true;
      activity.mapView.getCallout().dismiss();
      ThreadUtil.postOnMainThreadDelayed(new Runnable() {
        @Override
        public void run() {
          refresh();
          activity.mapView.centerAt(mapPoint, 0f, -150f, 0f, 20f, true);
        }
      }, 1);
    }
    else {
      refresh();
    }
  }

  public void removeCallout() {
    Log.i("DSCC", "Removing callout");
    // The shared info is cleared first so that a later refresh() finds nothing and keeps the
    // callout hidden.
    GeoGuide.getInstance().setCalloutInfo(null);
    removePin();
    activity.mapView.getCallout().dismiss();
  }

  public void removePin() {
    if(pin != null) {
      // The pin reference is dropped even when the layer is gone, and pinLocation is always
      // cleared.
      if (activity.pinLayer != null) {
        activity.pinLayer.getGraphics().remove(pin);
      }
      pin = null;
    }

    pinLocation = null;
  }

  public void showCallout(GGBookmark bookmark) {
    if (bookmark == null || bookmark.getLocation() == null) {
      removeCallout();
      return;
    }

    // MapActivity turns the bookmark into the shared callout info, which the deferred refresh then
    // shows centred on the bookmark's location.
    MapActivity.setCallout(bookmark);
    refresh(bookmark.getLocation(), true, true);
  }

  public void showCallout(GGPin pin, boolean autoDismissAndShow, boolean shouldCenter) {
    if (pin == null) {
      removeCallout();
      return;
    }

    // A tapped feature callout stores the pin itself as the info's feature, with type Feature.
    GGCalloutInfo info = new GGCalloutInfo();
    info.spatialReference = activity.mapView.getSpatialReference();
    info.type = GGCalloutInfo.Type.Feature;
    info.mapPoint = pin.getPoint();
    info.feature = pin;
    GeoGuide.getInstance().setCalloutInfo(info);
    refresh(pin.getPoint(), autoDismissAndShow, shouldCenter);
  }

  public void showCallout(Point mapPoint) {
    if (mapPoint == null) {
      removeCallout();
      return;
    }

    // A bare point gives a NearbySearch callout that is refreshed at once without moving the map.
    GGCalloutInfo info = new GGCalloutInfo();
    info.spatialReference = activity.mapView.getSpatialReference();
    info.type = GGCalloutInfo.Type.NearbySearch;
    info.mapPoint = mapPoint;
    GeoGuide.getInstance().setCalloutInfo(info);
    refresh();
  }

  public void showCallout(Point mapPoint, GGIdentifyResult identifyResult) {
    if (mapPoint == null) {
      removeCallout();
      return;
    }

    GGCalloutInfo info = new GGCalloutInfo();
    info.spatialReference = activity.mapView.getSpatialReference();
    info.type = GGCalloutInfo.Type.Identify;
    info.mapPoint = mapPoint;
    // The identify result is stored without a null check.
    info.identifyResult = identifyResult;
    GeoGuide.getInstance().setCalloutInfo(info);
    refresh();
  }
}
