/*
 * Shows the GeoGuide singleton's current feature pins as graphics in a map overlay, opens a pin's
 * callout when its graphic is tapped, and zooms the map to fit the pins. refresh builds a new
 * Graphic for each pin, stores it back on the pin, then replaces the overlay contents in one
 * main-thread task. It also redraws the bus route when the selected route differs from the last
 * one drawn. The overlay exists only after addLayers runs, onActivityCreated drops it, and most
 * methods return early while it is null.
 */
package mo.gov.dscc.screens.map;

import android.graphics.Point;

import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay;
import com.esri.arcgisruntime.symbology.Symbol;

import java.util.ArrayList;
import java.util.List;

import mo.gov.dscc.GeoGuide;
import mo.gov.dscc.model.GGPin;
import mo.gov.dscc.util.GGUtil;
import mo.gov.dscc.util.Log;
import mo.gov.dscc.util.ThreadUtil;

public class GGFeaturesModule {
  private MapActivity activity;

  private GraphicsOverlay featureLayer;

  GGFeaturesModule(MapActivity activity) {
    this.activity = activity;
  }

  /**
   * Inserts the overlay at layerIndex and returns the next free index so modules can be chained;
   * for example, passing 3 returns 4.
   */
  public int addLayers(int layerIndex) {
    featureLayer = new GraphicsOverlay();
    activity.mapView.addLayer(featureLayer, layerIndex++);
    return layerIndex;
  }

  boolean isLayerReady() {
    return featureLayer != null;
  }

  private Graphic makeGraphic(GGPin pin) {
    // Returning null for a missing point or overlay makes refresh skip that pin.
    if (pin == null || pin.getPoint() == null || featureLayer == null) {
      return null;
    }

    Symbol symbol = pin.getSymbol();
    // The pin's point is converted to the map's spatial reference before display.
    Graphic g = new Graphic(activity.ensureSpatialReference(pin.getPoint()), symbol);
    return g;
  }

  public void onActivityCreated() {
    // Until addLayers runs again, refresh and taps do nothing.
    featureLayer = null;
  }

  public void onReloadLayers() {
    if (featureLayer != null) {
      // Re-adds the same overlay, with its graphics, without a layer index.
      activity.mapView.addLayer(featureLayer);
    }
  }

  public void onResetLayers() {
    if (featureLayer != null) {
      featureLayer.getGraphics().clear();
    }
  }

  /**
   * The callback gets true only after a tapped graphic matched a showing pin and its callout was
   * opened; an error, a missing overlay or no features all give false.
   */
  public void onSingleTap(Point screenPoint, GGUtil.BooleanCallback callback) {
    if (featureLayer == null) {
      callback.invoke(null, false);
      return;
    }

    activity.mapView.identifyGraphics(featureLayer, screenPoint, (error, graphics) -> {
      if (error != null || graphics == null) {
        callback.invoke(error, false);
        return;
      }

      List<GGPin> features = GeoGuide.getInstance().getShowingFeatures();
      if (features == null || features.size() == 0) {
        callback.invoke(null, false);
        return;
      }

      for (GGPin pin : features) {
        if (pin.getGraphic() == graphics) {
          // Feature callouts are dismissed and rebuilt but not recentred.
          activity.callout.showCallout(pin, true, false);
          callback.invoke(null, true);
          return;
        }
      }

      callback.invoke(null, false);
    });
  }

  public void refresh() {
    if (featureLayer == null) {
      return;
    }

    List<GGPin> features = GeoGuide.getInstance().getShowingFeatures();
    if (features == null) {
      return;
    }

    // Only pins that got a graphic are kept, so pins without a point disappear from the overlay.
    List<GGPin> needRefresh = new ArrayList<>();
    for (GGPin feature: features) {
      Graphic graphic = makeGraphic(feature);
      if (graphic != null) {
        feature.setGraphic(graphic);
        needRefresh.add(feature);
      }
    }

    replaceGraphics(needRefresh);
    // 重繪巴士路線
    String sBusRouteCode = GeoGuide.getInstance().getSelectedBusRouteNo();
    // The route is redrawn only when the selected route code differs, compared case-insensitively.
    if (!activity.LastShowBusRoutes.equalsIgnoreCase(sBusRouteCode)) {
      activity.drawBusRoute(sBusRouteCode);
    }
  }

  private void replaceGraphics(List<? extends GGPin> features) {
    if (features != null && features.size() > 0) {
      replaceGraphics(features, features.size());
    }
  }

  private void replaceGraphics(List<? extends GGPin> features, int delay) {
    if (features == null || features.size() == 0) {
      return;
    }

    // Clearing and re-adding happen together in one main-thread task, so the overlay is rebuilt in
    // a single step.
    ThreadUtil.postOnMainThreadDelayed(() -> {
      featureLayer.getGraphics().clear();

      List<Graphic> graphics = new ArrayList<Graphic>();
      for (GGPin feature: features) {
        Graphic graphic = feature.getGraphic();
        if (graphic != null) {
          graphics.add(graphic);
        }
      }
      featureLayer.getGraphics().addAll(graphics);
    }, 1);
  }

  public void zoomFitAllFeatures() {
    double minx, miny, maxx, maxy;

    List<GGPin> features = GeoGuide.getInstance().getShowingFeatures();

    if (features == null) {
      return;
    }

    // Two or more pins are fitted to an envelope around their bounds, and a single pin is centred
    // on. An empty list leaves the view unchanged, though the scale ruler is still updated.
    if (features.size() > 1) {
      maxx = Double.MIN_VALUE;
      minx = Double.MAX_VALUE;
      miny = Double.MAX_VALUE;
      maxy = Double.MIN_VALUE;

      for (GGPin feature: features) {
        try {
          com.esri.arcgisruntime.geometry.Point point = feature.getPoint();
          double x = point.getX();
          double y = point.getY();

          // Points at exactly (0, 0) are skipped, and the catch skips any pin whose point throws,
          // such as a null point.
          if (x == 0 && y == 0) {
            continue;
          }

          if (x < minx) {
            minx = x;
          }

          if (x > maxx) {
            maxx = x;
          }

          if (y < miny) {
            miny = y;
          }

          if (y > maxy) {
            maxy = y;
          }
        } catch (Exception ex) {

        }
      }

      Log.v("HERE", "minx=" + minx + ", miny=" + miny + ", maxx=" + maxx + ", maxy=" + maxy);

      SpatialReference sr = activity.getSpatialReference();
      // Each edge gets a margin of 10% of the smaller side; for example, a 1000 by 400 box gains
      // 40 on every side.
      double margin = Math.min(maxx - minx, maxy - miny) * 0.10;
      Envelope env = new Envelope(minx - margin, miny - margin, maxx + margin, maxy + margin, sr);
      activity.mapView.setExtentAnimated(env, true);
    } else if (features.size() == 1) {
      activity.mapView.centerAt(features.get(0).getPoint(), true);
    }

    activity.updateScaleRuler(2000);
  }
}
