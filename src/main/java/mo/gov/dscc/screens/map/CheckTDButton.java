/*
 * Shows or hides the traffic direction button and layer to suit the current map type and zoom
 * level. Aerial photos always hide both. Offline maps show them from level 8 upward and other maps
 * from level 9 upward, with the layer then following the user setting. Until the map reports a
 * positive scale, the check reposts a fresh copy of itself on the main thread every second.
 */
package mo.gov.dscc.screens.map;

import android.view.View;

import mo.gov.dscc.Settings;
import mo.gov.dscc.util.ThreadUtil;

public class CheckTDButton implements Runnable {
    private MapActivity activity;

    CheckTDButton(MapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.mapView.getScale() > 0) {
            int traffic_sc = activity.getCurrentLevel();
            if (activity.currentMapType == MapActivity.GGMapType.AeroPhoto) {
                activity.tdButton.setVisibility(View.GONE);
                try {
                    activity.trafficDirLayer.setVisible(false);
                } catch (Exception e) {
                }
            } else if ((traffic_sc < 9 && activity.currentMapType != MapActivity.GGMapType.Offline)
                    || (traffic_sc <= 7 && activity.currentMapType == MapActivity.GGMapType.Offline)) {
                activity.tdButton.setVisibility(View.GONE);
                try {
                    activity.trafficDirLayer.setVisible(false);
                } catch (Exception e) {
                }
            } else {
                activity.tdButton.setVisibility(View.VISIBLE);
                try {
                    activity.trafficDirLayer.setVisible(Settings.isTrafficDirectionMapEnabled());
                } catch (Exception e) {
                }
            }
        } else {
            ThreadUtil.postOnMainThreadDelayed(
                    new CheckTDButton(activity), 1000);
        }
    }
}
