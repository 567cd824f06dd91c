/*
 * Handles a single map tap outside measurement. If a callout is already open, the tap only closes
 * it. Otherwise the zoom level, map type and resolution decide whether to run an identify query.
 * When it runs, a Loading callout info is stored in the shared GeoGuide instance, the map is
 * recentred and a GGIdentifyTask is started. The task's callback goes through didReturnResults,
 * which shows the result callout no sooner than 750 ms after the tap. Only the latest task is
 * kept, and a new tap cancels the previous one.
 */
package mo.gov.dscc.screens.map;

import com.esri.arcgisruntime.geometry.Point;

import mo.gov.dscc.GeoGuide;
import mo.gov.dscc.model.GGCalloutInfo;
import mo.gov.dscc.model.GGIdentifyResult;
import mo.gov.dscc.task.GGIdentifyTask;
import mo.gov.dscc.util.Log;
import mo.gov.dscc.util.ThreadUtil;

public class GGIdentifyModule {

    /**
     * Compared against the map view's resolution in onSingleTap; at resolutions below this value
     * no identify is run.
     */
    public static final double BUILDING_LAYER_RESOLUTION_THRESHOLD_ANDROID = 0.736;
    /**
     * Most recent identify task, kept so that the next identifying tap can cancel it before
     * starting another.
     */
    GGIdentifyTask task;
    private MapActivity activity;

    GGIdentifyModule(MapActivity _activity) {
        activity = _activity;
    }

    /**
     * Holds the result callout until at least 750 ms have passed since startedAt, so the Loading
     * callout stays visible that long. Example: results arriving after 300 ms give time = 450, so
     * the callout is posted 450 ms later on the main thread. Results after 900 ms give -150, so
     * the callout is shown at once.
     */
    void didReturnResults(final Point mapPoint, final GGIdentifyResult result, final long startedAt) {
        long time = 750L - (System.currentTimeMillis() - startedAt);

        if (time <= 0) {
            activity.callout.showCallout(mapPoint, result);
        } else {
            ThreadUtil.postOnMainThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.callout.showCallout(mapPoint, result);
                }
            }, time);
        }
    }

    public void onSingleTap(final Point mapPoint) {
        if (activity.mapView == null) {
            Log.e("DSCC", "Could not identify point, map view is null!");
            return;
        }

        double scale = activity.mapView.getResolution();

        if (GeoGuide.getInstance().getCalloutInfo() != null) {
            activity.callout.removeCallout();
        } else {
            boolean identify = false;
            // Identify needs a level below 9, a resolution not below the threshold, and either a
            // level below 7 or a map type other than Offline. Example: level 8 on an Offline map
            // is refused, while level 8 online at resolution 1.0 is accepted.
            if (activity.getCurrentLevel() < 9 && ((activity.getCurrentLevel() < 7 || activity.currentMapType != MapActivity.GGMapType.Offline) && !(scale < BUILDING_LAYER_RESOLUTION_THRESHOLD_ANDROID))) {
                identify = true;
            }

            if (identify) {
                final GGCalloutInfo calloutInfo = new GGCalloutInfo();
                calloutInfo.spatialReference = activity.mapView.getSpatialReference();
                calloutInfo.type = GGCalloutInfo.Type.Loading;
                calloutInfo.mapPoint = mapPoint;
                // The info is published before refresh so the callout can draw the Loading state.
                // It also makes the next tap take the removeCallout branch.
                GeoGuide.getInstance().setCalloutInfo(calloutInfo);

                activity.callout.refresh();
                activity.mapView.centerAt(mapPoint, 0, -150, 0, 20, true);

                // Start time handed to didReturnResults to work out the minimum display delay.
                final long t = System.currentTimeMillis();

                GGIdentifyTask.IdentifyParameters params = new GGIdentifyTask.IdentifyParameters();

                // set the tolerance
                params.setTolerance(0);

                // add the layers to perform the identify operation on
                params.setDPI(98);
                params.setLayers(new int[]{0});
                params.setLayerMode(0);

                // set the geometry to query
                params.setGeometry(mapPoint);

                // Set the spatial reference of the geometry
                params.setSpatialReference(activity.mapView.getSpatialReference());

                // set the height and width of the map view, in pixels
                params.setMapHeight(activity.mapView.getHeight());
                params.setMapWidth(activity.mapView.getWidth());
                params.setReturnGeometry(false);

                // set the extent of the map
                params.setMapExtent(activity.mapView.getMapEnvelope());

                // cancel any identify task still running
                if (task != null) {
                    task.cancel(true);
                }

                // The callback forwards the tapped point, the result and the start time to
                // didReturnResults.
                task = new GGIdentifyTask(params, (throwable, result) -> didReturnResults(mapPoint, result, t));

                // results are delivered to didReturnResults()
                task.execute();

            } else {
                // When identify is not allowed, a callout is still shown for the point, but
                // without an identify result.
                activity.callout.showCallout(mapPoint);
            }
        }

    }

}
